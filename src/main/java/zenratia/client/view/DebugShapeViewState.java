/*
 * Shows arrow geometry for DebugShape entities near the player's avatar, placed relative to the
 * origin of the physics grid cell the avatar is in. An entity container tracks entities with
 * DebugShape and SpawnPosition whose spawn bin lies in a square of cells around the avatar's
 * column. Each such entity gets a ShapeView that builds, places and removes its spatial. When the
 * avatar changes cell, all shapes are re-based onto the new cell origin, and a change in X or Z
 * also rebuilds the container filter. The state starts disabled, and its root node is in the scene
 * only while enabled.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.debug.Arrow;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.es.debug.DebugShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugShapeViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(DebugShapeViewState.class);

    private EntityData ed;
    private VersionedReference<Vec3d> posRef;
    
    /**
     * Both the avatar's cell lookup and the bin ids in the filters come from this grid, so they
     * always agree.
     */
    private Grid grid = GameConstants.PHYSICS_GRID;

    private Node root;
    private Vec3i centerCell = new Vec3i(0,-10000,0);
    private Vec3i centerWorld; // set by updateViewPosition

    private ShapeContainer shapes;
    
    // Model shape information
    private Vec3i shapeCenter = new Vec3i();
    /**
     * With a radius of 2 the filter covers a 5 by 5 square of cells, 25 bins in all.
     */
    private int shapeGridRadius = 2;
    private ComponentFilter[][] gridFilters;

    public DebugShapeViewState() {
        setEnabled(false);
    }

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();        
    }
    
    @Override
    protected void initialize( Application app ) {

        this.ed = getState(GameSessionState.class).getEntityData();
        this.root = new Node( "areaRoot" );
        this.shapes = new ShapeContainer(ed);
        
        // Prepopulate the model filter with a base position
        resetModelFilter();

        // The position has to be known before shapes.start(), because adding a shape places it
        // with updateRelativePosition, which subtracts centerWorld.
        this.posRef = getState(AvatarState.class).createPositionReference();
        updateViewPosition( posRef.get(), true );
                
        // Start looking for models... now that the filter is good.
        shapes.start();
    }

    @Override
    protected void cleanup( Application app ) {
        this.shapes.stop();
    }

    @Override
    protected void onEnable() {
        getRoot().attachChild(root);
    }
    
    @Override
    public void update( float tpf ) {

        // posRef.update() is true only when the avatar position changed since the last check, so
        // standing still skips the cell test.
        if( posRef.update() ) {
            updateViewPosition( posRef.get(), false );
        }
        
        // Applies pending entity changes, which calls addObject, updateObject and removeObject on
        // the container below.
        shapes.update();
    }
    
    @Override
    protected void onDisable() {
        root.removeFromParent();
    }

    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {
        
        Vec3i newCenter = grid.worldToCell(center);
        // Moving inside the same cell leaves every shape where it is, unless forceUpdate is set.
        if( !forceUpdate && newCenter.equals(centerCell) ) {
            return;
        }
        centerCell.set(newCenter);        
        // Every shape spatial is placed at its spawn location minus this cell origin.
        centerWorld = grid.cellToWorld(centerCell);
        log.info( "centerWorld:" + centerWorld );
        
        resetRelativeCoordinates();
        
        // Bins are built with y 0, so the filters ignore height; moving only up or down re-bases
        // the shapes but keeps the filter.
        if( shapeCenter.x != centerCell.x || shapeCenter.z != centerCell.z ) {
            shapeCenter.x = centerCell.x;
            shapeCenter.z = centerCell.z;
            resetModelFilter();
            
            // Changing filters will clear everything and
            // re-add all of the models so we should already
            // be up to date.
        }
    }
    
    protected void resetRelativeCoordinates() {
        // We simply iterate through all of the shapes and update.
        // A bit wasteful to do them all but.. whatever.
        for( ShapeView view : shapes.getArray() ) {
            view.updateRelativePosition();
        }
    }

    protected void resetModelFilter() {

        // Create a grid of filters based on the center X, Z
        int size = shapeGridRadius * 2 + 1;        
        gridFilters = new ComponentFilter[size][size];
        
        // Each filter goes both into the 2D array by grid offset and into a flat array for the OR
        // filter; for example, shapeCenter x 3 and z -1 give offsets 1 and -3, which cover cells x
        // 1 to 5 and z -3 to 1.
        ComponentFilter[] filters = new ComponentFilter[size*size]; 
                
        int xOffset = shapeCenter.x - shapeGridRadius;
        int zOffset = shapeCenter.z - shapeGridRadius;
        int index = 0;
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                long id = grid.cellToId( xOffset + x, 0, zOffset + z );                
                ComponentFilter filter = Filters.fieldEquals(SpawnPosition.class, "binId", id);
                gridFilters[x][z] = filter;
                filters[index++] = filter;
            }
        }
        
        // The container matches an entity when its SpawnPosition binId equals any one of these
        // ids.
        shapes.setFilter(Filters.or(SpawnPosition.class, filters));
    }

    private Spatial createSpatial( EntityId id, DebugShape shape ) {
        
        // The last argument of createMaterial is set from shape.hasStyle(STYLE_TRANSPARENT).
        Material mat = GuiGlobals.getInstance().createMaterial(shape.getColor(), shape.hasStyle(DebugShape.STYLE_TRANSPARENT)).getMaterial(); 

        Geometry geom = null;
        // Only TYPE_ARROW builds a geometry; any other type returns null and is not shown.
        switch( shape.getType() ) {
            case DebugShape.TYPE_ARROW: {
                // Arrow shape
                Arrow arrow = new Arrow(shape.getSize().toVector3f());                
                // The entity id in the name tells the arrows apart in the scene graph.
                geom = new Geometry("arrow:" + id, arrow);
                geom.setMaterial(mat);                
                break;
            }
            default:
                break;
        }
        
        return geom;
    } 

    private class ShapeView {
        private Entity entity;
        private SpawnPosition pos;
        private DebugShape shape;
        private Spatial spatial;
        
        public ShapeView( Entity entity ) {
            this.entity = entity;
        }
        
        /**
         * Rebuilds from scratch on every change: the old spatial is detached first, so no stale
         * copy stays under root, and then the shape, spatial and position are read fresh from the
         * entity.
         */
        public void update() {
            if( spatial != null ) {
                spatial.removeFromParent();
            }
            this.shape = entity.get(DebugShape.class);
            this.spatial = createSpatial(entity.getId(), shape);
            this.pos = entity.get(SpawnPosition.class);
            // Placement reads pos, so it must come after pos is set above.
            updateRelativePosition();
            if( spatial != null ) {
                root.attachChild(spatial);
            }
        }
        
        public void updateRelativePosition() {
            // Shape types without a geometry have nothing to place
            if( spatial == null ) {
                return;
            }
            Vec3d loc = pos.getLocation();
            // For example, a location of (105, 2, 40) with a cell origin of (96, 0, 32) puts the
            // spatial at (9, 2, 8) under root.
            loc = loc.subtract(centerWorld);
            spatial.setLocalTranslation(loc.toVector3f());
        }
        
        /**
         * Clearing spatial makes any later updateRelativePosition on this view return at once.
         */
        public void release() {
            if( spatial != null ) {
                spatial.removeFromParent();
                spatial = null;
            }
        }
    }

    private class ShapeContainer extends EntityContainer<ShapeView> {

        public ShapeContainer( EntityData ed ) {
            super( ed, DebugShape.class, SpawnPosition.class );
        }
        
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public ShapeView[] getArray() {
            return super.getArray();
        }
 
        @Override
        protected ShapeView addObject( Entity e ) {
            log.info( "add shape for:" + e.getId() + "  e:" + e );
            ShapeView object = new ShapeView(e);
            // New views are built at once through updateObject, so an added entity and a changed
            // one take the same path.
            updateObject(object, e);
            return object;
        }
        
        @Override
        protected void updateObject( ShapeView object, Entity e ) {
            log.info( "updateShapeView(" + e.getId() + ") pos:" + e.get(SpawnPosition.class) );
            object.update();
        }
        
        @Override
        protected void removeObject( ShapeView object, Entity e ) {
            log.info( "remove shape for:" + e.getId() );
            object.release();
        }        
    }

}
