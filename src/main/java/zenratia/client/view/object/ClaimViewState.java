/*
 * Client-side app state that shows claim markers near the avatar and the claim areas they point
 * to, and answers permission queries for a block location. A spatial entity container tracks
 * entities that have both SpawnPosition and ClaimMarker around the avatar's current grid cell.
 * Each marker acquires a reference-counted AreaView for its claim entity, and that view watches
 * the claim's SpawnPosition, ClaimArea and OwnedBy and builds an AreaField under a private root
 * node. Each update re-centers on avatar cell changes, refreshes markers, then refreshes every
 * area view. Area geometry is placed relative to the world origin of the avatar's cell, and marker
 * views exist only while the state is enabled.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.SpatialEntityContainer;
import com.simsilica.es.SpawnPositionIndex;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mphys.DynArray;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.view.AvatarState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.ClaimPermissions;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClaimViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClaimViewState.class);

    /**
     * Returned by getPerms when no known area contains the location; built with a null claim and
     * the listed permission values.
     */
    private static ClaimPermissions DEFAULT_PERMS = 
            new ClaimPermissions(null, new int[] { ClaimPermissions.REMOVE_BLOCK, ClaimPermissions.ADD_BLOCK, 8, 16, 32, 64, 128, 256, 512, 1024 });

    private EntityData ed;
    private ModelViewState models;
    private VersionedReference<Vec3d> posRef;
    private Node root;

    private Grid grid = GameConstants.PHYSICS_GRID;
    /**
     * Overwritten by the forced updateViewPosition call in initialize before any relative position
     * is computed.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    /**
     * World origin of centerCell; AreaView subtracts it from its base position so translations
     * stay relative to the avatar's cell.
     */
    private Vec3i centerWorld;
    /**
     * Cell radius given to the SpawnPositionIndex; it is read only when MarkerContainer is built
     * in initialize, so later changes have no effect.
     */
    private int markerGridRadius = 2;
    private MarkerContainer markers;

    /**
     * Lookup by claim entity id for acquireAreaView; AreaView.release removes the entry at zero
     * uses, while releaseAreaView removes the same view from areaList.
     */
    private Map<EntityId, AreaView> areas = new HashMap<>();
    private DynArray<AreaView> areaList = new DynArray<>(AreaView.class);

    public ClaimViewState() {
        // Start out disabled
        setEnabled(false);
    }

    /**
     * Scans areaList in insertion order and uses the first area containing loc: owner permissions
     * if the claim's owner matches the local avatar, no access otherwise, DEFAULT_PERMS if none
     * match. Needs initialize to have run, because update reads posRef.
     */
    public ClaimPermissions getPerms( Vec3i loc ) {
        if( !isEnabled() ) {        
            // Make sure the areas are up to date even when the
            // state is not enabled and so not being updated.
            update( 0f );
        }
 
        // Find the first area that contains the location
        for( AreaView view : areaList.getArray() ) {
            if( view.area == null || !view.area.contains(loc) )
                continue;

            // owner is only set when updateFields found the claim owned by the local avatar, so
            // this compares against that remembered id.
            if( Objects.equals(view.owner, getState(AvatarState.class).getAvatarId()) ) 
                return ClaimPermissions.createOwnerPermissions(view.entityId);
            
            return ClaimPermissions.createNoAccess(view.entityId);
        }
 
        return DEFAULT_PERMS;
    }

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();
    }
 
    @Override   
    protected void initialize( Application app ) { 
 
        // Order matters: ed and root must exist before MarkerContainer creates areas, and the
        // forced updateViewPosition sets centerWorld before markers.start can build views that
        // read it.
        this.ed = getState(GameSessionState.class).getEntityData();
        
        this.root = new Node("areaRoot");                
        // The true flag makes BaseAppState throw if ModelViewState is not attached, since markers
        // need it for their temporary views.
        models = getState(ModelViewState.class, true);
        
        markers = new MarkerContainer(ed);
        
        posRef = getState(AvatarState.class).createPositionReference();
        updateViewPosition( posRef.get(), true );
        markers.start();
    }
    
    @Override
    protected void cleanup( Application app ) {
        markers.stop();
    }
       
    @Override   
    protected void onEnable() {
        // Attaching root shows all area geometry; resetVisibility then creates a temporary model
        // view for every tracked marker, and onDisable reverses both.
        getRoot().attachChild(root);

        // Turn on all of the markers then
        for( Marker marker : markers.getArray() ) {
            marker.resetVisibility();            
        }
    }

    @Override    
    protected void onDisable() {
        root.removeFromParent();

        for( Marker marker : markers.getArray() ) {
            marker.resetVisibility();            
        }
    }
 
    /**
     * Also called with 0 from getPerms while disabled, so area data keeps refreshing even when
     * nothing is shown.
     */
    @Override
    public void update( float tpf ) {
 
        // Check to see if our position needs to be updated
        if( posRef.update() ) {
            updateViewPosition( posRef.get(), false );
        }
 
        // Update any markers that may be moving        
        markers.update();
        
        // Update any visible claim areas            
        for( AreaView view : areaList.getArray() ) {
            view.update();
        }
    }
  
    /**
     * Skips work unless the avatar entered another grid cell or forceUpdate is set; on a change it
     * re-bases every area translation and moves the marker container's center.
     */
    protected void updateViewPosition( Vec3d center, boolean forceUpdate ) {
        
        // Check to see if we've actually moved a cell
        // and bail if not
        Vec3i newCenter = grid.worldToCell(center);
        if( !forceUpdate && newCenter.equals(centerCell) )
            return;
 
        // Remember the new cell position
        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);
        
        // Adjust our world relative coordinates
        resetRelativeCoordinates();

        // Re-center the marker view
        markers.setCenter(center, forceUpdate);
    }
    
    protected void resetRelativeCoordinates() {
        for( AreaView view : areaList.getArray() ) {
            view.updateRelativePosition();
        }
    }
    
    /**
     * Each Marker calls this once in its constructor, so useCount equals the number of live
     * markers pointing at the claim.
     */
    protected AreaView acquireAreaView( EntityId id ) {
        AreaView result = areas.get(id);
        if( result == null ) {
            result = new AreaView(id);
            areas.put(id, result);
            areaList.add(result);
        }
        
        result.acquire();
        return result;
    }
    
    /**
     * Example: two markers for one claim give useCount 2; the first release leaves 1 and the view
     * stays, the second drops it to 0 and the view leaves both collections.
     */
    protected void releaseAreaView( EntityId id ) {
        AreaView result = areas.get(id);
        if( result == null ) {
            return;
        }
        result.release();
        
        // Only drop the view once no marker uses it anymore
        if( result.useCount <= 0 ) {
            areaList.remove(result);
        }
    }
      
    /**
     * One tracked marker entity; it is visible exactly when tempView is non-null, and it holds one
     * use of its claim's AreaView from construction until release.
     */
    private class Marker {
 
        private Entity entity;
        private ClaimMarker claimMarker;
        private AreaView area;
        private TemporaryView tempView; 

        public Marker( Entity entity ) {
            this.entity = entity;
            this.claimMarker = entity.get(ClaimMarker.class);
            this.area = acquireAreaView(claimMarker.getClaim());
            resetVisibility();
        }

        protected boolean isVisible() {
            return tempView != null;
        }

        /**
         * The early return makes repeated calls no-ops, which lets onEnable and onDisable call
         * resetVisibility on every marker regardless of current state.
         */
        protected void setVisible( boolean visible ) {        
            if( visible == isVisible() )
                return;
 
            if( visible ) {            
                int typeId = claimMarker.getTypeId();
                tempView = models.createTemporaryView(entity.getId(), new ShapeInfo(typeId, 0.25));
                // Positions the new view immediately instead of waiting for the next container
                // update.
                update();            
            } else {
                // Release the view
                tempView.release();            
                tempView = null;
            }
        }

        public void resetVisibility() {
            setVisible(ClaimViewState.this.isEnabled());
        }

        public void update() {
            if( tempView != null ) {
                SpawnPosition pos = entity.get(SpawnPosition.class);
                tempView.setWorldPosition(pos.getLocation(), pos.getOrientation());
            }                
        } 

        /**
         * Called when the container drops the entity; gives back the AreaView use taken in the
         * constructor and frees any temporary view.
         */
        public void release() {
            releaseAreaView(claimMarker.getClaim());
            setVisible(false);
        }
    }
    
    /**
     * Keeps a Marker per entity with SpawnPosition and ClaimMarker whose position lies within
     * markerGridRadius cells of the center set through setCenter.
     */
    private class MarkerContainer extends SpatialEntityContainer<Marker, SpawnPosition> {
        public MarkerContainer( EntityData ed ) {
            super(new SpawnPositionIndex(GameConstants.PHYSICS_GRID, markerGridRadius), ed, SpawnPosition.class, ClaimMarker.class);
        }
  
        @Override                
        public Marker[] getArray() {
            return super.getArray();
        }
         
        @Override
        protected Marker addObject( Entity e ) {                
            if( log.isTraceEnabled() )
                log.trace("add marker for:" + e.getId());
            Marker marker = new Marker(e);
            updateObject(marker, e);
            return marker;
        }
 
        @Override
        protected void updateObject( Marker object, Entity e ) {
            object.update();
        }
        
        @Override
        protected void removeObject( Marker object, Entity e ) {
            if( log.isTraceEnabled() )
                log.trace("remove marker for:" + e.getId());
            object.release();
        }
    }
    
    /**
     * Per-claim view: field changes mark it invalid and the next update rebuilds the AreaField; it
     * is shared by all markers of that claim.
     */
    private class AreaView {
        
        private EntityId entityId;
        private WatchedEntity entity;
        
        private SpawnPosition pos;
        private ColorRGBA color;
        private ClaimArea area;
        private EntityId owner;
        private Vec3i basePos;
        private int yBase;
        private int useCount;
        private AreaField areaGeom;
        /**
         * Starts true so the first update builds geometry.
         */
        private boolean invalid = true;
        
        public AreaView( EntityId entityId ) {
            this.entityId = entityId;
            this.entity = ed.watchEntity(entityId, SpawnPosition.class, ClaimArea.class, OwnedBy.class);
            log.info("Created AreaView(" + entityId + "):" + entity);
            updateFields();
        }
        
        public void update() {            
            if( entity.applyChanges() ) {
                log.info("Area changed:" + entity);                
                updateFields();            
            }
            if( invalid ) {                
                updateGeometry();
            }
        }
        
        /**
         * Geometry is invalidated only when the floored spawn y or the ClaimArea changes; example:
         * y 12.7 floors to 12, moving to 12.9 keeps it, 13.1 triggers a rebuild. Color is cyan for
         * claims owned by the local avatar, red otherwise.
         */
        protected void updateFields() {
            SpawnPosition newPos = entity.get(SpawnPosition.class);
            
            int y = (int)Math.floor(newPos.getLocation().y);
            if( y != yBase ) {
                invalid = true;
            }
            pos = newPos;
            yBase = y;
            
            ClaimArea newArea = entity.get(ClaimArea.class);
            if( !Objects.equals(newArea, area) ) {
                area = newArea;
                invalid = true;
            }
            
            color = ColorRGBA.Red;            
            OwnedBy owned = entity.get(OwnedBy.class);
            if( owned != null ) {
                if( Objects.equals(owned.getOwner(), getState(AvatarState.class).getAvatarId()) ) {
                    color = ColorRGBA.Cyan;
                    owner = owned.getOwner();
                } else {
                    owner = null;
                }
            } else {
                owner = null;
            }
            
            if( areaGeom != null ) {
                areaGeom.setColor(color);
            }
        }
        
        /**
         * With a null area the method returns before clearing invalid, so it is retried and warned
         * about on every update.
         */
        protected void updateGeometry() {
            if( area == null ) {
                log.warn("area is null for:" + entityId);
                return;
            }
            
            // Figure out the area size and its base position
            basePos = area.getMin().clone();
            // Geometry spans from zero to max minus min and is then translated; example: min
            // (10,5,20), max (14,9,26) gives size (4,4,6) and base (10,yBase,20), so the field
            // sits at the claim's spawn height rather than its min y.
            Vec3i min = new Vec3i();
            Vec3i max = area.getMax().subtract(basePos);            
            basePos.y = yBase;
                               
            if( areaGeom == null ) {
                areaGeom = new AreaField(getApplication().getAssetManager(), min, max);
                areaGeom.setColor(color);
                root.attachChild(areaGeom);
            } else {
                areaGeom.setArea(min, max);
            }
            
            log.info("Updated geomtry for:" + entityId + " to:" + basePos + " -> + " + max);
            updateRelativePosition();
            invalid = false;
        }
        
        protected void acquire() {
            useCount++;
        }
        
        protected void release() {
            useCount--;
            // At zero the view leaves the lookup map, its entity watch is released and its
            // geometry is detached.
            if( useCount <= 0 ) {
                log.info("Releasing AreaView(" + entityId + ")");                
                areas.remove(entityId);
                entity.release();
                if( areaGeom == null ) {
                    log.warn("Removing area view that never had geometry:" + entityId);
                } else {
                    areaGeom.removeFromParent();
                }
            }
        }
        
        /**
         * Does nothing before a successful updateGeometry, which sets basePos and areaGeom.
         * Subtracting the cell origin keeps translations small near the avatar.
         */
        public void updateRelativePosition() {
            if( areaGeom == null ) {
                return;
            }
            Vec3i loc = basePos.clone();
            // Example: basePos (100,12,40) with centerWorld (96,0,32) gives a local translation of
            // (4,12,8).
            loc.subtractLocal(centerWorld);
            areaGeom.setLocalTranslation(loc.toVector3f());                   
        } 
    }
}
