package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.MatParamOverride;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.debug.WireBox;
import com.jme3.scene.shape.Quad;
import com.jme3.shader.VarType;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.WorldGrids;
import com.simsilica.mworld.base.LightNeighborhood;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.ViewMask;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.GameSystemsState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.ZenratiaConfig;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles the client's world-viewing state.  
 */
public class WorldViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldViewState.class);
  
    private Node viewRoot;
 
    // Normal foreground workers
    private JobState workers;
    
    // High priority workers
    private JobState hiWorkers;
     
    private WorldClientService world;
    
    private long worldSeed;
    private VersionedReference<Vec3d> posRef; 

    private Grid leafGrid = WorldGrids.LEAF_GRID;
 
    // The center of the view mask... the leaf that the player
    // is in.    
    private Vec3i viewRadius = new Vec3i(3, 4, 3);
    private Vec3i centerCell = new Vec3i(0, -1000, 0);
    private Vec3i centerWorld = new Vec3i();
    private Vec3i minCorner = new Vec3i();
    private Vec3i maxCorner = new Vec3i();
    
    // max view radius is used only for the view mask sizing 
    // we keep it at a high number to avoid needless or bogus resets
    private Vec3i maxViewRadius = new Vec3i(7, 9, 7);    
    /**
     * Sized from maxViewRadius, not viewRadius, so changing the view radius at runtime never has
     * to rebuild the mask; only slot offsets up to viewRadius are ever marked.
     */
    private ViewMask viewMask;
    
    // And finally the max height of the world... this should probably
    // be determined differently for planet worlds vs flat worlds.
    private int maxBuildHeight = LeafId.SIZE * 21; 
    
    // Clamp range for the y position of the view center
    private float yMin = viewRadius.y * LeafId.SIZE;
    /**
     * With the default radius 3 the y radius is 4, so yMin = 128 and yMax = 672 - 128 - 32 = 512.
     * Clamping keeps the top and bottom of the view inside the buildable height.
     */
    private float yMax = maxBuildHeight - viewRadius.y * LeafId.SIZE - LeafId.SIZE;
 
    private Slot[] slots;    
    private Geometry debugCellTemplate;
    private ColorRGBA loadingColor = new ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f);
    private ColorRGBA emptyColor = new ColorRGBA(0.2f, 0.4f, 0.6f, 0.1f);
    private ColorRGBA filledColor = new ColorRGBA(1, 1, 0, 0.5f);
    
    private Map<LeafId,LeafView> viewCache = new HashMap<LeafId,LeafView>();    
    
    private LeafObserver leafObserver = new LeafObserver();
        
    private GeometryFactory geomFactory; 
    
    private FogSettings fogSettings;
    private VersionedReference<FogSettings> fogSettingsRef;
    
    // References to the leaves we need to update.
    private ConcurrentLinkedQueue<LeafId> updatedLeafIds = new ConcurrentLinkedQueue<LeafId>();
    
    private boolean wireframe = false;
    private boolean smoothLighting = true;
    private boolean wireDebug = false;
    private boolean showFlora = true;    
            
    // debug mask view
    private boolean maskDebugEnabled = false;
    private Spatial maskDebug;
    
    // this stuff was kind of an experiemnt... delete?
    private boolean debugTest = false;
 
    public WorldViewState() {
    }
   
    /**
     * Distance from v to the nearer of min and max. A negative result means v lies outside the
     * range.
     */
    private double minDist( double v, double min, double max ) {
    
        // Negative numbers indicate position is beyond
        // the extents.
        return Math.min( v - min, max - v );
    }
    
    /**
     * Distance from the position to the nearest face of the loaded box (minCorner to maxCorner).
     * Returns infinity when the position is outside the box on any axis, for example after y was
     * clamped in updateViewPosition.
     */
    public double getVisualRadius() {
    
        // Find the nearest side to us
        Vec3d pos = posRef.get();
        
        double x = minDist( pos.x, minCorner.x, maxCorner.x );
        if( x < 0 )
            return Double.POSITIVE_INFINITY;            
        double y = minDist( pos.y, minCorner.y, maxCorner.y );
        if( y < 0 )
            return Double.POSITIVE_INFINITY;  
        double z = minDist( pos.z, minCorner.z, maxCorner.z );
        if( z < 0 )
            return Double.POSITIVE_INFINITY;  
            
        return Math.min( x, Math.min( y, z ) );
    }
    
    /**
     * Distance to the nearest slot that has no rendered view yet, capped at the visual radius.
     * Returns 0 when the center slot itself is not rendered, or before initialization.
     */
    public double getNearestBlankDistance() {
    
        // track the blanks
        if( slots == null || posRef == null )
            return 0;
    
        // Cheat
        Vec3d pos = posRef.get();               
        // Player position relative to the middle of the center leaf, which spans 32 units, so its
        // middle is origin + 16.
        Vec3d offset = pos.subtract(centerWorld.add(16, 16, 16));
        
        // Starts as the squared visual radius, so an unloaded slot only counts if it is closer
        // than the nearest box face.
        double minDistSq = getVisualRadius();
        minDistSq *= minDistSq;
        for( Slot slot : slots ) {
            if( slot.leafView == null || !slot.leafView.rendered ) {    
                Vec3i cellOffset = slot.cellOffset;
                if( cellOffset.x == 0 && cellOffset.y == 0 && cellOffset.z == 0 ) {
                    return 0;
                }
                
                // Could calculate the world offset here
                Vec3d delta = slot.worldOffset.clone();
                // Offsets are only adjusted on axes where the slot is off center. A slot in the
                // center column on one axis is then measured at zero along that axis, whatever the
                // player's offset inside the center leaf.
                if( delta.x != 0 )            
                    delta.x -= offset.x;
                if( delta.y != 0 )            
                    delta.y -= offset.y;
                if( delta.z != 0 )            
                    delta.z -= offset.z;
                
                double dSq = delta.lengthSq();
                if( dSq < minDistSq ) {
                    minDistSq = dSq;
                }
            } 
        }
        
        return Math.sqrt(minDistSq);
    }
    
    public long getWorldSeed() {
        return worldSeed;
    }
    
    public void setShowGrid( boolean f ) {
        this.wireDebug = f;
        resetWireDebug();
    }
    
    public boolean getShowGrid() {
        return wireDebug;
    }
    
    public void setShowFlora( boolean f ) {
        log.info("setShowFlora(" + f + ")");
        this.showFlora = f;
        resetFlora();
    }
    
    public boolean getShowFlora() {
        return showFlora;
    }
    
    public void setDebugTestEnabled( boolean f ) {
    
        if( debugTest == f )
            return;
        debugTest = f;
    
        // Only set the ones that support the test mode
        for( Material m : getState(GameSessionState.class).getBlockMaterials().values() ) {
            if( m.getMaterialDef().getMaterialParam("TestMode") == null )
                continue;
            m.setBoolean("TestMode", f);
        }
    }
    
    public boolean getDebugTestEnabled() {
        return debugTest;
    }
    
    public void addCellChangeListener( CellChangeListener l ) {
        world.addCellChangeListener(l);
    }
    
    public void removeCellChangeListener( CellChangeListener l ) {
        world.removeCellChangeListener(l);
    }    
        
    public void setViewRadius( int radius ) {
        setViewRadius(radius, true);
    }
     
    public void setViewRadius( int radius, boolean updateConfig ) {
    
        log.info("setViewRadius(" + radius + ")");
    
        // The clamp uses the x component of maxViewRadius for all axes. The y radius is always one
        // more than x, so for radius 7 the y radius is 8, which still fits inside maxViewRadius.y
        // of 9.
        radius = Math.min(radius, maxViewRadius.x);
        radius = Math.max(0, radius);
        
        if( viewRadius.x == radius )
            return;            
    
        // Height gets one more leaf of radius than the horizontal axes. With radius 3 the slot
        // grid is 7 x 9 x 7 = 441 leaves.
        viewRadius.set(radius, radius+1, radius);
        log.info("new viewRadius:" + viewRadius);
        
        // Recalculate the clamp range for the view center's y position
        yMin = viewRadius.y * LeafId.SIZE;
        yMax = maxBuildHeight - viewRadius.y * LeafId.SIZE - LeafId.SIZE;
               
        // Force a center position refresh
        clearViewMask();
        resetSlotArray();
        // posRef is null on the first call made from initialize, because it is created at the end
        // of initialize.
        if( posRef != null )
            updateViewPosition(posRef.get(), true);
            
        if( updateConfig ) {
            ZenratiaConfig config = ZenratiaConfig.getInstance();
            log.info( "updating: WorldViewState.viewRadius  to: " + radius);
            config.getStartupSettings().put("WorldViewState.viewRadius", radius);
            ZenratiaConfig.save();
        }    
    }
    
    public int getViewRadius() {
        return viewRadius.x;
    }
    
    public void setSmoothLighting( boolean b ) {
        if( smoothLighting == b )
            return;
        smoothLighting = b;
        
        if( posRef != null )
            updateViewPosition(posRef.get(), true);
    }
    
    public boolean getSmoothLighting() {
        return smoothLighting;
    }

    public int getWorldLight( int x, int y, int z ) {
        // Negative y is below the world; -1 means "no light".
        if( y < 0 )
            return -1;
            
        LeafId id = LeafId.fromWorld(x, y, z);
        LightData light = world.getLight(id);
        if( light == null )
            return -1;    // Is there a nicer way?
        
        // Adjust the values to be local to the block
        Vec3i leafOrigin = id.getWorld(null);
        // Turns world coordinates into cell coordinates local to the leaf, as LightData.getCell
        // expects.
        x -= leafOrigin.x;
        y -= leafOrigin.y;
        z -= leafOrigin.z;
        
        return light.getCell(x, y, z);
    }
    
    /**
     *  Returns null if the light data is not loaded yet.
     */
    public Integer getWorldLightIfPresent( int x, int y, int z ) {
        // Below the world this returns -1, not null, so null only ever means the light data is not
        // loaded yet.
        if( y < 0 )
            return -1;
            
        LeafId id = LeafId.fromWorld(x, y, z);
        LightData light = world.getLightIfPresent(id);
        if( light == null )
            return null;
        
        // Adjust the values to be local to the block
        Vec3i leafOrigin = id.getWorld(null);
        x -= leafOrigin.x;
        y -= leafOrigin.y;
        z -= leafOrigin.z;
        
        return light.getCell(x, y, z);
    }
    
    protected long lookupWorldSeed() {
        WorldSeed seed = getState(GameSystemsState.class, true)
                                .get(WorldSeed.class);
        return seed.getSeed();
    }
 
    @Override
    protected void initialize( Application app ) {
    
        // Load any settings from the normal places
        log.info("initialize()");                            
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        setEnabled(config.getStartupSetting("WorldViewState.enabled", true));
        int viewRadius = config.getStartupSettingInt("WorldViewState.viewRadius", 3);
        log.info("viewRadius:" + viewRadius);
        // Called before slots, viewMask and posRef exist. It relies on the null checks in
        // setViewRadius and clearViewMask, and on resetSlotArray not touching the mask.
        setViewRadius(viewRadius, false);
        
        this.viewRoot = new Node("WorldViewRoot");
        this.viewMask = new ViewMask( leafGrid, maxViewRadius );
        
        // Let anyone doing geometry find the view mask
        Blackboard blackboard
            = getState("session", BlackboardState.class, true).getBlackboard();
        blackboard.set(ViewMask.class, viewMask);
        // The fog settings may arrive later than initialization. Until then fogSettingsRef stays
        // null, update() skips the fog refresh and fixFog() leaves the fog off; the arrival puts
        // the fog on everything in the view so far.
        blackboard.onInitialize(FogSettings.class, c -> {
            this.fogSettings = c;
            this.fogSettingsRef = c.createReference();
            resetFog();
        });
        
        this.workers = getState(JobState.class);
        this.hiWorkers = getState("priorityWorkers", JobState.class,  true);       
                
        this.world = (WorldClientService)getState(GameSessionState.class, true).getWorld();
        this.geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
        
        this.worldSeed = lookupWorldSeed();
        
        // Slightly smaller than half of a 32-unit leaf, so the boxes of neighboring leaves do not
        // overlap.
        WireBox box = new WireBox(15.9f, 15.9f, 15.9f);
        Geometry geom = new Geometry("debugBox", box);        
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(loadingColor, false).getMaterial());
        geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setQueueBucket(RenderQueue.Bucket.Transparent);        
        this.debugCellTemplate = geom;
        
        // Must be removed again in cleanup. Events arrive on other threads and are only queued
        // here.
        world.addLeafChangeListener(leafObserver);
        
        resetSlotArray();
        
        this.posRef = getState(AvatarState.class).createPositionReference();
    }

    // Not as simple as it seems... other states may be disabled
    // but this state may not have been initialized yet or it may not be its turn.  So
    // we need to track it here instead of just doing it on
    // detach.    
    public void setMaskDebug( boolean f ) {
        if( maskDebugEnabled == f )
            return; 
        this.maskDebugEnabled = f;
        resetMaskDebug();
    }
    
    public boolean getMaskDebug() {
        return maskDebugEnabled;
    }
    
    protected void resetMaskDebug() {
        // The debug view is shown only while both the flag and this state are enabled, so onEnable
        // and setMaskDebug both route through here.
        boolean visible = maskDebugEnabled && isEnabled();
        if( visible ) {
            if( maskDebug == null )
                createViewMaskDebugView();
            ((SimpleApplication)getApplication()).getGuiNode().attachChild(maskDebug);
            maskDebug.setLocalTranslation(0, 0, 0);
        } else if( maskDebug != null ) {
            maskDebug.removeFromParent();
        } 
    }     
                
    protected void createViewMaskDebugView() {
        Vec3i maskSize = viewMask.getSize();    
    
        Material mat = new Material(getApplication().getAssetManager(), "MatDefs/UnshadedArray.j3md");        
        mat.setTexture("ColorMap", viewMask.getMaskTextures());
        
        Node debug = new Node("maskDebug");
        for( int i = 0; i < maskSize.y; i++ ) {
            Quad quad = new Quad(maskSize.x, maskSize.z);
            quad.clearBuffer(VertexBuffer.Type.TexCoord);
            // Three-component texture coordinates. The third component selects layer i of the mask
            // texture array, one quad per mask y level, laid out left to right with a 2-unit gap.
            quad.setBuffer(VertexBuffer.Type.TexCoord, 3, new float[] { 0, 0, i,
                                                                        1, 0, i,
                                                                        1, 1, i,
                                                                        0, 1, i, });
            
            Geometry geom = new Geometry("maskTest", quad);
            geom.setMaterial(mat);
            geom.setLocalTranslation((maskSize.x + 2) * i, 5, 0);
            debug.attachChild(geom);
        }
        debug.setLocalScale(1);
        debug.move(1, 1, 0);
        
        this.maskDebug = debug;
    }

    @Override
    protected void cleanup( Application app ) {
        world.removeLeafChangeListener(leafObserver);        
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");     
        ((SimpleApplication)getApplication()).getRootNode().attachChild(viewRoot);
        // A forced update rebuilds the mask, which onDisable cleared, even if the center cell did
        // not change.
        updateViewPosition(posRef.get(), true);        
        resetMaskDebug();
    }

    @Override
    protected void onDisable() {
        viewRoot.removeFromParent();
        clearViewMask();
        if( maskDebug != null ) {
            maskDebug.removeFromParent();
        }    
    }
    
    public void update( float tpf ) {
    
        // Leaf updates are drained on the render thread, because listeners enqueue them from other
        // threads and scene changes must happen here.
        if( posRef.update() ) {
            updateViewPosition(posRef.get(), false);
        }
        
        if( fogSettingsRef != null && fogSettingsRef.update() ) {
            resetFog();
        }
        
        LeafId leafId = null;
        while( (leafId = updatedLeafIds.poll()) != null ) {      
            leafChanged(leafId);
        }
    }
    
    /**
     * Sorting by squared distance puts slot 0 at the center, since it is the only slot with
     * priority 0. Nearer leaves are therefore queued first. The sort does not fix the order among
     * slots at equal distance.
     */
    protected void resetSlotArray() {
        int xSize = viewRadius.x * 2 + 1;
        int ySize = viewRadius.y * 2 + 1;
        int zSize = viewRadius.z * 2 + 1;
        this.slots = new Slot[xSize * ySize * zSize];  
              
        // Setup the slots structure as a series of concentric rings
        // used to prioritize the leaf load requests
        int index = 0;        
        for( int x = -viewRadius.x; x <= viewRadius.x; x++ ) {
            for( int y = -viewRadius.y; y <= viewRadius.y; y++ ) {
                for( int z = -viewRadius.z; z <= viewRadius.z; z++ ) {
                    this.slots[index] = new Slot(x, y, z);
                    index++;
                }
            }
        }                
        Arrays.sort(slots);  
    }
    private Set<LeafId> working = new HashSet<LeafId>();
     
    public void updateViewPosition( Vec3d pos, boolean forced ) {
        
        Vec3d adjusted = pos.clone();
        // Only the center used for choosing leaves is clamped. The distances in getVisualRadius
        // still use the real position.
        if( adjusted.y < yMin ) {
            adjusted.y = yMin;
        } else if( adjusted.y > yMax ) {
            adjusted.y = yMax;
        }    
        Vec3i newCenter = leafGrid.worldToCell(adjusted);
        // Unforced calls do nothing while the player stays in the same leaf cell. centerCell
        // starts at y -1000 so that the first call always differs.
        if( !forced && newCenter.equals(centerCell) )
            return;                
        
        leafGrid.getContainingCell(pos).getWorldOrigin().toVec3d();
        log.debug("updateViewPosition(" + pos + ") newCenter:" + newCenter);
        centerCell.set(newCenter);
        
        // For geometry purposes, the Y center is always 
        // the top of the mask
        centerWorld = leafGrid.cellToWorld(centerCell);
                
        viewMask.setCenterWorld(centerWorld);
        
        // For radius 3 and y radius 4, the box runs from center - (96,128,96) to center +
        // (128,160,128). The extra 32 covers the far leaf's own size.
        minCorner.set(centerWorld).subtractLocal(viewRadius.mult(LeafId.SIZE));
        maxCorner.set(centerWorld).addLocal(viewRadius.mult(LeafId.SIZE));
        maxCorner.addLocal(LeafId.SIZE, LeafId.SIZE, LeafId.SIZE);
        
        log.debug("Refreshing local view, centerWorld:" + centerWorld + "   pos:" + pos);
    
        // Set all of the entries we care about to false.  As we refresh
        // the ones we see, we'll remove them.  Anything left over has 
        // left our view and needs to be released/removed.
        Set<LeafId> toRemove = new HashSet<LeafId>(viewCache.keySet());

        Vec3d world = new Vec3d();                        
        for( Slot e : slots ) {
        
            world.set(centerWorld).addLocal(e.worldOffset); 
            
            // Skipped slots have no cache entry, so near the bottom of the world the size check at
            // the end reports a mismatch.
            if( world.y < 0 ) {
                // Below the world
                log.warn("Skipping entry below the world:" + world);
                continue;
            }
            
            LeafId leafId = LeafId.fromWorld(world);                                                                                    
            toRemove.remove(leafId);
            
            // What does the view situation look like?
            LeafView view = viewCache.get(leafId);
            if( view == null ) {
                viewMask.setRendered(e.cellOffset, false);                 
                view = new LeafView(leafId);
                
                view.setSmoothLighting(smoothLighting);
                viewCache.put(leafId, view);
                
                // TODO: toRemove can make it so we don't remove that
                // ID from the cache but it's also off in some job.
                if( !working.add(leafId) ) {
                    log.warn("queuing but already working:" + leafId);
                }
                view.queued = true;
                this.workers.execute(view, e.basePriority);
            } else {
                viewMask.setRendered(e.cellOffset, view.rendered);
                                
                // Determine if it's a "lighting" update
                if( view.setSmoothLighting(smoothLighting) ) {
                    if( !working.add(leafId) ) {
                        log.warn("re-queuing but already working:" + leafId);
                    }
                    view.queued = true;
                    this.workers.execute(view, e.basePriority);
                }                
            }
             
            view.updateOffset(e.worldOffset); 
            view.setCenter(e.basePriority == 0);
            e.leafView = view;
        }
        
        // Make sure we're still tracking the center
        if( slots[0].leafView != null )
            slots[0].leafView.setCenter(true);
        
        // For everything that we no longer see,
        // we can remove.
        for( LeafId remove : toRemove ) {
            LeafView view = viewCache.remove(remove);
            if( view != null ) {
                // A job that is already running cannot be cancelled. It is left to finish, and
                // runOnUpdate ignores it because release() marks the view as released.
                if( view.queued && this.workers.cancel(view) ) {
                    working.remove(view.leafId);
                    view.queued = false;
                }
                view.release();
            }            
        }
        
        if( viewCache.size() != slots.length ) {
            log.error("*** Major data integrity error in view cache, cache size:" + viewCache.size() 
                        + "  should be:" + slots.length);
        }
    }
    
    /**
     * Several slots can share a leaf id, so every matching slot is marked.
     */
    protected void updateViewMask( LeafId leafId ) {
        // Find all of the rendered slots referencing this leafId
        // and it's rendered.
        
        for( Slot e : slots ) {
            if( e.leafView == null )
                continue;
            if( Objects.equals(e.leafView.leafId, leafId) )
                viewMask.setRendered(e.cellOffset, true);                
        }
    }
    
    protected void clearViewMask() {
        if( this.slots == null )
            return;
        for( Slot e : slots ) {
            viewMask.setRendered(e.cellOffset, false);
        }
    }
    
    protected void resetFog() {
        fixFog(viewRoot);
    }
    
    protected void resetWireDebug() {
        for( Slot e : slots ) {
            if( e.leafView == null )
                continue;
            e.leafView.resetWireDebug();                
        }
    }
    
    protected void resetFlora() {     
        log.info("resetFlora()");   
        for( Slot e : slots ) {
            if( e.leafView == null )
                continue;
            e.leafView.resetFlora();                
        }
    }
    
    /**
     * Runs on the update thread. Changes for leaves out of view are dropped. Priority -1 puts the
     * job ahead of every ring's base priority.
     */
    protected void leafChanged( LeafId leafId ) {
        // Find the view - if it's still active
        if( log.isTraceEnabled() )
            log.trace("leafChanged(" + leafId + ")");
        LeafView view = viewCache.get(leafId);
        if( log.isTraceEnabled() )
            log.trace("view:" + view);
        if( view != null ) {
            view.queued = true;
            
            // Put this on the hi priority queue
            this.hiWorkers.execute(view, -1);
        }
    }
  
    protected void fixFog( Spatial s ) {
        if( fogSettings == null ) {
            return;
        }
        // Set the fog distance
        float dist = (float)fogSettings.getFogDistance();
        float fadeDistance = viewRadius.x * LeafId.SIZE;
        updateFogDistance( s, dist, fadeDistance, fogSettings.getFogColor() );
    }
    
    /**
     *  There are two fog steps here that actually fight against each other.
     *  Fog distance by itself lets you modulate the distance of the fog but
     *  it is fixed by how many chunks you can see.  Fog fade distance cuts off
     *  the geometry anyway but if the fog is unlimited, then there is still
     *  extra work for the shader.  So the ultimate thing would be to turn on
     *  fog fade and make the fog density as high as possible while still giving
     *  a good user experience.
     */
    protected void updateFogDistance( Spatial s, float distance, float fadeDistance, ColorRGBA fogColor ) {
        s.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry g ) {
            
                // Note: the effect of this is influenced by the near and far clip distance
                // of the camera.  The bigger the ratio, the less precision and the less
                // subtle the effect.
                                
                Material mat = g.getMaterial();
                if( mat.getParam("UseFog") == null ) {
                    return;
                }
                                
                // Alright, if distance is > 0 Then we want to enable this fog stuff.
                if( distance > 0 ) {
                    mat.setBoolean("UseFog", true);
                    // Exponential fog density is the reciprocal of the distance. For example, a
                    // distance of 200 gives 0.005.
                    mat.setFloat("ExpFog", 1f/distance);
                    mat.setColor("FogColor", fogColor);                                    
                } else {
                    mat.setBoolean("UseFog", false);
                }
                
                // The fade distance equals the horizontal view radius in world units. For radius 3
                // that is 96.
                if( fadeDistance > 0 && mat.getParam("FadeDistance") != null ) {
                    mat.setFloat("FadeDistance", fadeDistance);
                }                                    
            }
        });
    }
         
    private class Slot implements Comparable<Slot> {
        Vec3i cellOffset;
        int basePriority;
        Vec3d worldOffset;
        LeafView leafView;
        
        public Slot( int x, int y, int z ) {
            this.cellOffset = new Vec3i(x, y, z);
            // The squared distance doubles as the load priority. For example, slot (1,2,0) gets 5.
            this.basePriority = x*x + y*y + z*z;
            this.worldOffset = new Vec3d(x * LeafId.SIZE, y * LeafId.SIZE, z * LeafId.SIZE);
        }
        
        /**
         * Only priority decides the order; equal priorities compare as 0.
         */
        public int compareTo( Slot other ) {
            if( this.basePriority < other.basePriority ) {
                return -1;
            } else if( this.basePriority > other.basePriority ) {
                return 1;
            }
            return 0;
        }
    }
    
    // For debugging fun 
    private static Set<String> floraTypes = new HashSet<String>(Arrays.asList( 
        "mesh:MaterialType{name=flowers, layer=9, geomReqs=[Sizes]}:Points",
        "mesh:MaterialType{name=dry-flowers, layer=9, geomReqs=[Sizes]}:Points",
        "mesh:MaterialType{name=grass-atlas, geomReqs=[IndexedNormals]}:Triangles",
        "mesh:MaterialType{name=dry-grass-atlas, geomReqs=[IndexedNormals]}:Triangles"
        
    ));
        
    private class LeafView implements Job {
        
        private LeafId leafId;
        private Node leafNode;
        private Geometry debugGeom;

        private LeafData leafData;
        private FluidData fluidData;
        private CellData lightData;
        private Node parts;
        private Node generatedParts;
           
        private boolean rendered = false;
        private boolean smoothLighting = false;        
        
        // Only accessed from the update thread
        private boolean released = false;
                
        private boolean center = false;
        private ColorRGBA boxColor = loadingColor;        
        
        // The queued field is an optimization to avoid trying to cancel
        // jobs that it knows are running already given the certainty of
        // seeing a "update complete" message for them later.
        private volatile boolean queued;
        
        public LeafView( LeafId leafId ) {
                        
            this.leafId = leafId;
            this.leafNode = new Node("leafNode:" + leafId);
            viewRoot.attachChild(leafNode);
            
            // Make sure we're not above the max y index... that would be bad
            Vec3i world = leafId.getWorld(null);
            // A leaf at or above the maximum build height throws an exception, before any wire box
            // is added. The leafNode has already been attached to viewRoot by then.
            if( world.y >= maxBuildHeight ) {
                throw new IllegalArgumentException("LeafID exceeds world height:" + maxBuildHeight
                                                    + "  y:" + world.y);
            }
            
            // Create a wire box if appropriate
            resetWireDebug();
        }
        
        public void resetWireDebug() {
            if( wireDebug ) {    
                // Each call attaches a new clone without removing an earlier one.
                this.debugGeom = debugCellTemplate.clone(false);
                debugGeom.move(16, 16, 16);
                leafNode.attachChild(debugGeom);        
                setBoxColor(boxColor);
            } else if( debugGeom != null ) {
                debugGeom.removeFromParent();
            }        
        }
        
        public void resetFlora() {
            // Locks the same monitor that runOnWorker uses to publish generatedParts.
            synchronized( this ) {
                leafNode.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                    @Override
                    public void visit( Geometry geom ) {
                        if( floraTypes.contains(geom.getName()) ) {                        
                                                        
                            // Update the visiblity of this geometry
                            if( showFlora ) {
                                geom.setCullHint(Spatial.CullHint.Inherit);
                            } else {
                                geom.setCullHint(Spatial.CullHint.Always);
                            }                                
                        }
                    }
                });            
            }
             
        }
        
        public void setCenter( boolean b ) {
            this.center = b;
            setBoxColor(boxColor);
        }
        
        public boolean setSmoothLighting( boolean b ) {
            if( smoothLighting == b )
                return false;
            smoothLighting = b;
            
            // We can't rebuild yet... we don't have the data.
            // We'll just assume we have to and let the rebuild 
            // determine what's actually dirty.
            rendered = false;            
            return true;
        }                
        
        public void updateOffset( Vec3d worldOffset ) {
            
            // Position the leaf relative to the view center, with the
            // y offset placed at the center's world height.
            leafNode.setLocalTranslation((float)worldOffset.x, 
                                         (float)(centerWorld.y + worldOffset.y), 
                                         (float)worldOffset.z);        
        }
        
        /**
         * Runs on a worker thread. It only builds a detached node; runOnUpdate attaches it on the
         * render thread.
         */
        public void runOnWorker() {
            queued = false;
            // Make calls to data store and such to load the cell and
            // put together the blocks        
            long start = System.nanoTime();
            this.leafData = world.getLeaf(leafId);
            long end = System.nanoTime();
            log.debug("Retrieved leaf data in:" + (end - start) / 1000000.0 + " ms");
            
            if( log.isTraceEnabled() )       
                log.trace("loaded(" + leafId + "):" + leafData);
            // If this returns early, generatedParts keeps its previous value and runOnUpdate still
            // marks the view as rendered.
            if( leafData == null ) {
                log.error("null leaf data for:" + leafId + " loc:" + leafId.getWorld(null));
                return;
            }
            Node temp;
            // The leaf data is locked while blocks and fluid are built from its raw cells.
            synchronized( leafData ) {
                start = System.nanoTime();
                this.fluidData = world.getFluid(leafId);
                end = System.nanoTime();
                log.debug("Retrieved fluid data in:" + (end - start) / 1000000.0 + " ms");
                if( fluidData == null ) {
                    log.error("null fluid data for:" + leafId + " loc:" + leafId.getWorld(null));
                    return;
                }
                // An empty leaf yields null parts. runOnUpdate then colors the box as empty but
                // still counts the leaf as rendered.
                if( leafData.isEmpty() && fluidData.isEmpty() ) {
                    generatedParts = null;
                    return;
                }
                                
                leafId.getWorld(null);
                start = System.nanoTime();
                LightData leafLight = WorldViewState.this.world.getLight(leafId);
                lightData = new LightNeighborhood(WorldViewState.this.world, leafLight);
                end = System.nanoTime(); 

                log.debug("loaded light data in:" + (end-start)/1000000.0 + " ms");           
                                 
                log.trace("loaded light data");
                
                temp = new Node("Parts:" + leafId);
                
                // Fluid geometry also reads the block cells, so leafData is passed even when it is
                // empty.
                if( !leafData.isEmpty() ) {
                    geomFactory.generateBlocks(temp, leafData.getRawCells(), 
                                               lightData, smoothLighting);
                }
                
                if( !fluidData.isEmpty() ) {
                    Node fluid = new Node("Fluid:" + leafId);
                    temp.attachChild(fluid);
                    geomFactory.generateFluid(fluid, fluidData.getRawCells(), leafData.getRawCells(),
                                              lightData, smoothLighting);
                }   
            }
            
            // Put the fog on the new parts to match the reset
            fixFog(temp);
            
            if( wireframe ) {
                temp.depthFirstTraversal(new SceneGraphVisitorAdapter() {
                    @Override
                    public void visit( Geometry geom ) {
                        geom.getMaterial().getAdditionalRenderState().setWireframe(true);
                    }
                });
            }
             
            synchronized( this ) {
                generatedParts = temp;
            }
        }        
        
        /**
         * Runs on the update thread after the worker finishes. The return value is 1 only when
         * geometry was attached.
         */
        public double runOnUpdate() {
            working.remove(leafId);
            if( released ) {
                // Then our geometry isn't needed.  There would have been
                // an update pending but not anything that could have
                // meaningfully updated our visuals anyway.
                return 0;
            }
            
            // The old geometry is detached before it is replaced. A rebuild that comes back empty
            // therefore clears the visuals.
            if( parts != null ) {
                parts.removeFromParent();
            }
            synchronized( this ) {
                parts = generatedParts;
            }
            
            rendered = true; 
            
            updateViewMask(leafId);
            
            // Note: we keep calling rendered even when there is 
            // an empty slot because if we calculate the visual radius
            // we only want to count up to the "rendered" distance,
            // not up to the actual loaded distance.  In other words, 
            // only "nicely loaded" views, where everyone in view 
            // has something loaded, want to have their visual radius
            // calculated.
            if( parts != null && leafNode.getParent() != null ) {
                setBoxColor(filledColor);
                
                if( !parts.getChildren().isEmpty() ) {
                    leafNode.attachChild(parts);
                    // A new build has default cull hints, so hidden flora must be hidden again
                    // here.
                    if( !showFlora ) {
                        resetFlora();
                    }
                    return 1;
                } 
            } else {
                setBoxColor(emptyColor);
            }
            return 0;
        }
        
        protected void setBoxColor( ColorRGBA color ) {
            boxColor = color;
            // The center leaf's box is always drawn red, but the stored color stays the real one,
            // so it comes back once the leaf stops being the center.
            if( center )
                color = ColorRGBA.Red;          
            
            if( wireDebug ) {
                MatParamOverride override = new MatParamOverride(VarType.Vector4, "Color", color);
                debugGeom.addMatParamOverride(override);
            }
        }        
        
        public void release() {
            // Jobs still in flight check this flag, so late results are thrown away.
            this.released = true;
            leafNode.removeFromParent();
        }
    } 
    
    private class LeafObserver implements LeafChangeListener {
        public void leafChanged( LeafChangeEvent event ) {
            if( log.isTraceEnabled() )
                log.trace("leafChanged(" + event + ")");
            updatedLeafIds.add(event.getLeafId());
        }
    }
}
