package zenratia.client.view.object;

import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.SafeCellData;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import zenratia.assembly.AssemblyShape;
import zenratia.assembly.Joint;
import zenratia.assembly.MixControl;
import zenratia.assembly.PartJointController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Encapsulate the business of making a spatial
 *  from a physics shape.
 */
public class SpatialFactory {

    static Logger log = LoggerFactory.getLogger(SpatialFactory.class);
 
    private GeometryFactory geomFactory;
    private Predicate<Geometry> carveIncludes;
    private boolean debugJoints;

    public SpatialFactory( GeometryFactory geomFactory, Predicate<Geometry> carveIncludes ) {
        this.geomFactory = geomFactory; 
        this.carveIncludes = carveIncludes;
    }
 
    public Spatial createSpatial( MBlockShape shape ) {
        
        MixControl mix = null;
        Map<Part, Joint> jointIndex = null;
 
        // If we have an assembly shape then we have some
        // special pre-fab work to do while we're building
        // the spatial.
        if( shape instanceof AssemblyShape ) {
            // MixControl collects joint nodes found while building the tree. It is attached only
            // if at least one joint was found.
            mix = new MixControl();
            
            // For building _parts_ into the spatial when they are
            // encountered, we'll need a quick index of joints to
            // parts
            jointIndex = new HashMap<Part, Joint>();
            AssemblyShape asmShape = (AssemblyShape)shape;
            for( PartJointController controller : asmShape.getJoints() ) {
                // Keys are target parts. createGroupPart looks up each Group by identity of
                // equals, so only Group targets ever match.
                jointIndex.put((Part)controller.getTarget(), controller.getJoint());
            }
        }
 
        Part part = shape.getPart();
        Spatial result = createPartSpatial( part, mix, jointIndex );
        
        // If we've been building joints as we were going along
        // then add them to the spatial too. 
        if( mix != null && mix.hasJoints() ) {
            // A control added to the root is carried along when SpatialCache clones this spatial.
            result.addControl(mix);
        }
        
        return result;
    }
 
    protected Spatial createPartSpatial( Part part, MixControl mix, Map<Part, Joint> jointIndex ) {
        if( part instanceof CellArrayPart ) {
            return createCellArrayPart((CellArrayPart)part);
        } else if( part instanceof Group ) {
            return createGroupPart((Group)part, mix, jointIndex);
        } else {
            // Any part that is neither a CellArrayPart nor a Group aborts the whole spatial build.
            throw new IllegalArgumentException( "Unhandled part type:" + part );
        }
    }
 
    protected Spatial createCellArrayPart( CellArrayPart part ) {
        if( part.getType() == CellArrayPart.Type.Sphere ) {
            // Sphere-type parts are drawn as a red sphere of the mass radius, and the part's
            // position, rotation and scale are ignored.
            return SpatialUtils.createDebugSphere("sphere:" + part.getName(), (float)part.getMass().getRadius(), ColorRGBA.Red, null); 
        }
        Node parts = new Node("parts:" + part.getName());
        CellArray cells = part.getCells();

        CellArray lights = new CellArray(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ());
        // Lighting is computed over the whole array from the array's own cells only, with no
        // neighbouring world light.
        LightUtils.recalculateLighting(cells, lights, 0, 0, 0, lights.getSizeX(), lights.getSizeY(), lights.getSizeZ());
        // Reads outside the lights array fall back to direct sun, so edge faces are lit fully.
        CellData safeLights = new SafeCellData(lights, LightUtils.DIRECT_SUN);
        
        geomFactory.generateBlocks(parts, cells, safeLights, true);
         
        // Set up the CSG scale.  This is used if the shape is being
        // CSG'd by the fragment shader.  CSG params are in block coordinates
        // so we need parts that will really be subject to it to 
        // account for the object scale.
        if( SpatialUtils.isCarved(part.getName()) ) {
            log.info( "Carving part:" + part.getName() );
            // This cancels the node scale for shader CSG in block units; for example, a scale of
            // 0.25 gives a CarveScale of 4. A zero scale would give infinity.
            float carveScale = (float)(1 / part.getScale());
            parts.addMatParamOverride(new MatParamOverride(VarType.Float, "CarveScale", carveScale));
        }
        parts.setLocalScale((float)part.getScale());
        parts.setLocalTranslation(part.getLocalPosition().toVector3f());
        parts.setLocalRotation(part.getLocalOrientation().toQuaternion());
        parts.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);

        if( debugJoints ) {
            parts.attachChild(SpatialUtils.createDebugBox("box:" + part.getName(), 0.01f, ColorRGBA.Pink));
        }
        
        return parts;
    }
    
    protected Spatial createGroupPart( Group group, MixControl mix, Map<Part, Joint> jointIndex ) {
        Node node = new Node(group.getName());
 
        // Add all of the children
        for( Part part : group.getChildren() ) {
            Spatial child = createPartSpatial(part, mix, jointIndex);
            node.attachChild(child);
        }
        
        // Check to see if this group is a joint so that we can
        // add it to the mix
        if( mix != null ) {
            // jointIndex is non-null whenever mix is non-null, because both are set together for
            // assembly shapes.
            Joint joint = jointIndex.get(group);
            log.info( "Found joint:" + joint );
            if( joint != null ) {
                // Children are attached before the joint is registered, so the joint node already
                // holds its full subtree.
                mix.addJoint(joint, node);
                
                // Add a visual indicator for debugging
                if( debugJoints ) {
                    node.attachChild(SpatialUtils.createDebugBox("box:" + group.getName(), 0.01f, ColorRGBA.Orange));
                } 
            } 
        }
 
        // Finally, set the local positioning of the group itself just
        // as we would for a normal part.
        node.setLocalTranslation( group.getLocalPosition().toVector3f() );
        node.setLocalRotation( group.getLocalOrientation().toQuaternion() );

        // Add a visual indicator for debugging
        if( debugJoints ) {
            node.attachChild(SpatialUtils.createDebugBox("box:" + group.getName(), 0.01f, ColorRGBA.Green));
        } 
 
        return node;
    }
     
}
