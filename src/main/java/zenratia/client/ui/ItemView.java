package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.material.MatParamOverride;
import com.jme3.math.FastMath;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.io.BlocksFileFormat;

import zenratia.es.ContainerVolume;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  View for a game item.  This just supplies the 3D object and a position
 *  on the UI that can be used for an overlay.  Positioning and inventory
 *  is handled by other classes.
 */
public class ItemView extends Node {

    static Logger log = LoggerFactory.getLogger(ItemView.class);

    // Size of one inventory slot, in cm
    private int cellSize = 5; 

    /**
     * Owning container state; supplies the entity data, geometry factory, axis sorting and game
     * session used below.
     */
    private ContainerViewState parent;
    private Entity entity;
    private ItemType type;
    private Node model;
    private Vector3f overlayPosition = new Vector3f();
    private float overlayScale = 1;

    public ItemView( ContainerViewState parent, Entity entity ) {
        this.parent = parent;
        this.entity = entity;
        EntityData ed = parent.getEntityData();
        EntityId oid = entity.getId();

        // ShapeInfo and ObjectVolume are dereferenced without null checks, so every item shown
        // here must carry both components.
        ShapeInfo shape = ed.getComponent(oid, ShapeInfo.class);
        String shapeName = shape.getShapeName(ed);
        
        ObjectVolume outerVolume = ed.getComponent(oid, ObjectVolume.class);
        ContainerVolume innerVolume = ed.getComponent(oid, ContainerVolume.class);

        // Default label is shape name plus entity id; replaced by an ObjectName or, failing that,
        // a Name component.
        String modelName = shapeName + ":" + oid;
        
        // Check to see if we can find a more specific name
        ObjectName nameComponent = ed.getComponent(oid, ObjectName.class);
        if( nameComponent != null ) {
            modelName = nameComponent.getName(ed);   
        } else {
            Name nameComponent2 = ed.getComponent(oid, Name.class);
            if( nameComponent2 != null ) {
                modelName = nameComponent2.getName();
            }
        }
        
        CellArray cells = null;
        // Containers first try a "-notop" variant of the shape file; any failure there only logs
        // and falls through to the normal file.
        if( innerVolume != null ) {
            // Try to load the notop version first... fall back on the normal
            String altName = shapeName.replace(".blocks", "-notop.blocks");
            try {
                cells = BlocksFileFormat.loadCellArray(altName);
                log.info("loaded:" + cells + " for:" + altName);
            } catch( Exception e ) {
                log.warn("Error loading:" + altName + " falling back to real version");
            }
        }
        // Reached for non-containers, or when the notop load failed; failing here aborts
        // construction of the view.
        if( cells == null ) {
            try {
                cells = BlocksFileFormat.loadCellArray(shapeName);
                log.info("loaded:" + cells + " for:" + shapeName);
            } catch( Exception e ) {
                throw new RuntimeException("Error loading:" + shapeName, e);
            }
        }

        Quatd initialRotation = new Quatd();
        Vec3d initialTranslation = new Vec3d();
        double initialScale = 1;
        
        // Slot counts start at 1 and are clamped to at least 1 below, so an item never takes zero
        // slots.
        int xSlots = 1;
        int ySlots = 1;
                
        double areaScale = 1;
            
        log.info("modelName:" + shapeName);
        log.info("outerVolume:" + outerVolume);
        log.info("innerVolume:" + innerVolume);
       
        // Calculate some scaled outer dimensions that are used in
        // several places.  The size are in meters and we want them
        // in cm.  They also need to be multiplied by the shape scale
        // but we'll deal with that later.
        Vec3d outerDims = outerVolume.getSize().mult(100);
        log.info("scaled size:" + outerDims);
        // Bounding volume in cubic cm, e.g. a 0.1 x 0.2 x 0.05 m box gives 10 * 20 * 5 = 1000.
        double outerVolumeV = outerDims.x * outerDims.y * outerDims.z;
 
        if( innerVolume != null ) {
 
            // The size of a container is the size of the parent permiter but
            // the actual three dimensional volume can be quite different
            // especially for things like saddle bags where there may be a
            // hole through the middle.  But it's the maximum width and height
            // that matter... not the interior volume so much.

            //  x, z is the bag perimiter here 
            initialRotation.fromAngles(FastMath.PI/2, 0, 0);
            // Shifts by the unscaled height in meters to make up for the quarter turn about x.
            initialTranslation.z -= outerVolume.getSize().y;
              
            // Use the perimiter instead of the volume
            double area = outerDims.x * outerDims.z;
            // sqrt(volume / footprint) is the square root of the depth; e.g. 20 x 4 x 30 cm gives
            // sqrt(2400/600) = 2.
            areaScale = Math.sqrt((outerVolumeV/area));
 
            log.info("----- container areaScale:" + areaScale + "  depth:" + (outerVolumeV/area));
                    
            initialScale = shape.getScale() * areaScale * 100;
            
            // width and height, in cm
            double xCm = outerVolume.getSize().x * areaScale * 100;
            double yCm = outerVolume.getSize().z * areaScale * 100;
            log.info("width:" + (xCm/100) + " height:" + (yCm/100) + "  cellSize:" + cellSize);
            
            // Containers use floor, so a partial slot is dropped; 27 cm at 5 cm per slot gives 5
            // slots.
            xSlots = Math.max(1, (int)Math.floor(xCm/cellSize));
            ySlots = Math.max(1, (int)Math.floor(yCm/cellSize));
            
            log.info("container slots:" + xSlots + ", " + ySlots);
            
        } else {
         
            // Standard mostly-squarish objects
            double xCm = 0;
            double yCm = 0;        
            
            // The reason we sort the axes is so that we can scale as if
            // the object is elongated in some way.  Otherwise our rotations
            // move us into different scaling metrics.
            int[] axes = parent.sortAxes(outerDims);
            log.info("size:" + outerDims + "  axes:" + axes[0] + ", " + axes[1] + ", " + axes[2]);
            
            double area;
            if( axes[0] == 1 ) {
                // Highest dimension is y
               if( axes[1] == 0 ) {
                    area = outerDims.x * outerDims.y;
                    xCm = outerDims.x;
                    yCm = outerDims.y;
                } else {
                    // Like a sword... y, z rotated 90 around y
                    log.info("y,z rotate 90 around y");
                    initialRotation.fromAngles(0, FastMath.HALF_PI, 0);
                    area = outerDims.z * outerDims.y;
                    xCm = outerDims.z;
                    yCm = outerDims.y;

                    // Offset up a bit because of how the 90 degree rotation
                    // turns the model
                    initialTranslation.z += outerVolume.getSize().x;
                }
                // No matter what we move it down by its height
                initialTranslation.y -= outerVolume.getSize().y;
            } else if( axes[0] == 2 ) {
                // Highest dimension is z
                // Rotate z 90 around x                     
                log.info("z rotate 90 around x");
                initialRotation.fromAngles(-FastMath.HALF_PI, FastMath.PI, 0);

                if( axes[1] == 0 ) {
                    // Like a small boat... z to x, y to z
                    area = outerDims.x * outerDims.z;
                    xCm = outerDims.x;
                    yCm = outerDims.z;
                } else {
                    
                    // Like a large boat.
                    // z,y rotated 90 around y
                    log.info("z,y rotate 90 around y");
                    // Pre-multiplying applies the y quarter turn after the rotation already set
                    // for the z-longest case.
                    initialRotation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0)
                                        .mult(initialRotation);
                    area = outerDims.z * outerDims.y;
                    xCm = outerDims.y;
                    yCm = outerDims.z;
                }
            } else {
                // Highest dimension is x
                log.info("x rotate 90 around z");
                if( axes[1] == 1 ) {
                    // Do nothing... z stays z in viewing space and 
                    // x become y coming head forward.
                    // and keys and coins
                    area = outerDims.x * outerDims.y;
                    xCm = outerDims.y;
                    yCm = outerDims.x;
                } else {
                    // x,z rotated 90 around y
                    // as in a dagger
                    log.info("x,z rotate 90 around y");
                    // initialRotation is still the identity here, so this is just a quarter turn
                    // about y.
                    initialRotation = new Quatd().fromAngles(0, FastMath.HALF_PI, 0)
                                        .mult(initialRotation);
                    area = outerDims.x * outerDims.z;
                    xCm = outerDims.z;
                    yCm = outerDims.x;
                }
            }
            
            // Area adjusted by the shape scale
            double adjustedArea = area * (Math.round(shape.getScale() * 100));
            
            areaScale = Math.sqrt(outerVolumeV/adjustedArea);
            
            log.info("totalVolume:" + outerVolumeV + "  area:" + area 
                        + "  adjustedArea:" + adjustedArea
                        + "  areaScale:" + areaScale);
            
            xCm *= areaScale;
            yCm *= areaScale;
            
            initialScale = shape.getScale() * areaScale * 100;
            
            // Loose items round to the nearest slot rather than flooring, so they can take one
            // more slot than their scaled size; that is why the fit factor below is needed.
            xSlots = Math.max(1, (int)Math.round(xCm/cellSize));
            ySlots = Math.max(1, (int)Math.round(yCm/cellSize));
            
            log.info("width:" + xCm + "  height:" + yCm + "  itemScale:" + initialScale
                    + "  xSlots:" + xSlots + "  ySlots:" + ySlots);
                    
            // Additional size multiplier to address the roundup
            double targetX = xSlots * cellSize;
            double targetY = ySlots * cellSize;
            double scaleX = targetX / xCm;
            double scaleY = targetY / yCm;
            double threshScale = Math.min(scaleX, scaleY);
            initialScale *= threshScale;
             
            // Last thing we do is just shrink them down by an arbitrary factor
            // to make sure they never touch the edges exactly.
            initialScale *= 0.9f;  
        }

        type = new ItemType(xSlots, ySlots, initialScale, initialRotation, initialTranslation);

        Node parts = new Node("Parts:" + oid);
        parent.getGeomFactory().generateBlocks(parts, cells, 
                                               new ConstantCellData(LightUtils.DIRECT_SUN),
                                               true);    // fill the inside
        
        // Sort out some scaling...        
        // The shape scale will be the net block size without having 
        // any empty space at the edges.
        // But our scale also already accounts for the empty space in the item
        // definition.  So we need to carve out that empty space or our text
        // appears on the wrong block.
        log.info("shape scale:" + shape.getScale());
        // The shader receives the inverse shape scale so that the empty border in the block
        // definition is removed and overlays line up with the visible block.
        parts.addMatParamOverride(new MatParamOverride(VarType.Float, 
                                                       "CarveScale", 
                                                       (float)(1/shape.getScale())));
 
        // Scale and rotation must be set before reading the world bound below, because the offsets
        // are computed from that transformed box.
        parts.setLocalScale((float)initialScale);
        parts.setLocalRotation( initialRotation.toQuaternion() );

        double w = xSlots * cellSize;
        double h = ySlots * cellSize; 

        // This will make the bounds match the actual part instead of
        // generating it with the empty space above it.
        BoundingBox bbox = (BoundingBox)parts.getWorldBound();
        Vector3f boxCenter = bbox.getCenter();
        // Moves the box center to the center of the w x h slot area; the later -h shift puts the
        // item below the origin, filling rows downward.
        double halfX = (w*0.5-boxCenter.x);
        double halfY = (h*0.5-boxCenter.y);
        double zOffset = 0;
        // Containers rest against the maximum z of their box and other items against the minimum,
        // so each sits flush on the view plane.
        if( innerVolume != null ) {
            // Need to flip it up the other way for containers
            zOffset = -bbox.getMax(null).z;
        } else {
            zOffset = -bbox.getMin(null).z;
        }
        parts.move((float)halfX, (float)halfY, (float)zOffset);
        parts.move(0, (float)-h, 0);
                        
        // Place the item overlay at the center + depth
        overlayPosition.x = (float)(w * 0.5);
        overlayPosition.y = (float)(-h * 0.5);
        // Overlay z is twice the box half-extent, i.e. the model's full depth, so it is drawn in
        // front of the model.
        overlayPosition.z = bbox.getZExtent() * 2;

        // Text scale is the smaller slot count capped at 2; with the minimum of 1 slot the 0.1
        // fallback does not trigger.
        float textScale = Math.min(2, Math.min(xSlots, ySlots));
        if( textScale == 0 ) {
            overlayScale = 0.1f;
        } else {
            overlayScale = textScale;
        }
        
        Node object = new Node("Object:" + oid);
        object.attachChild(parts);
        // The entity id and display name are stored on the model so picking code can identify the
        // item.
        object.setUserData("oid", oid.getId());
 
        model = object;        
        model.setUserData("objectName", modelName);

        attachChild(model);
    }

    public Spatial getModel() {
        return model;
    }

    public ItemType getItemType() {
        return type;
    }

    /**
     * Size in cm of the slot footprint, e.g. 3 x 2 slots give 15 x 10.
     */
    public Vector2f getItemSize() {
        return new Vector2f( type.getXSlots() * cellSize,
                             type.getYSlots() * cellSize );
    }

    public void addOverlay( Spatial overlay ) {
        // No real reason to NOT overlay on top of the item, however,
        // the origin of the item is at the lower left and the
        // origin of the two-d overlay is the upper left.
        
        // prettymuch cancel out the diff between our perspective of
        // the item which only needs to be an icon and a three-d object.
        // Kind of like pictured on a sign.
        float scale = (overlayScale * cellSize) / 32;
        overlay.setLocalTranslation(overlayPosition);
        overlay.setLocalScale(scale);
        overlay.move(-16 * scale, 16 * scale, 0);
        
        model.attachChild(overlay);
    }
    
    public void removeOverlay( Spatial overlay ) {
        model.detachChild(overlay);
    }

    /**
     * Actions always target this view's entity on the server session.
     */
    public void runAction( String action, Object... parms ) {
        parent.getGameSession().runAction(entity.getId(), action, parms );
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this)
                + "[entity:" + entity + "]";
    }
}
