package zenratia.client.view.object;

import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import zenratia.net.client.DestructibleSessionClientService;
import zenratia.shape.ShapeName;
import zenratia.sim.DestructibleListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds models for destructible cell-array objects, keeping a private copy of the cells that is
 * edited as cell changes arrive and rebuilt into a spatial on worker threads.
 */
public class FaxModelFactory implements ModelFactory {

    static Logger log = LoggerFactory.getLogger( FaxModelFactory.class );

    private static final String COUNT_FAXES = "Faxes";
    private static final String COUNT_ACTIVE_FAXES = "Actv Faxes";

    private ShapeFactory<MBlockShape> shapeFactory;
    private GeometryFactory geomFactory;
    private Predicate<Geometry> carveIncludes;
    private JobState workers;
    private ModelCounts counts;
    private DestructibleSessionClientService destructibles;
    private DestructibleObserver observer = new DestructibleObserver();
    private int modelCount;

    /**
     * Holds only models whose second queued task has run, so cell changes that arrive before then
     * are dropped rather than applied to cells about to be replaced. Concurrent because it is
     * written from worker jobs and read from the listener.
     */
    private Map<EntityId, FaxModel> activeModels = new ConcurrentHashMap<>();

    public FaxModelFactory( ShapeFactory<MBlockShape> shapeFactory, DestructibleSessionClientService destructibles
                          , GeometryFactory geomFactory, Predicate<Geometry> carveIncludes, JobState workers, ModelCounts counts ) {
        this.shapeFactory = shapeFactory;
        this.geomFactory = geomFactory;
        this.carveIncludes = carveIncludes;        
        this.workers = workers;
        this.counts = counts;
        this.destructibles = destructibles;
        
        // The listener is registered before any model exists, and this factory never removes it.
        destructibles.addDestructibleListener( observer );        
        
        counts.createView( COUNT_FAXES );
        counts.createView( COUNT_ACTIVE_FAXES );
        counts.updateCount( COUNT_FAXES, modelCount );
        counts.updateCount( COUNT_ACTIVE_FAXES, activeModels.size() );
    }

    protected void updateCounts() {
        counts.updateCount( COUNT_ACTIVE_FAXES, activeModels.size() );
    } 

    @Override
    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
        log.info( "createModel(" + entityId + ", " + name + ", " + shapeInfo + ")" );

        // Load up the shape for this reference
        MBlockShape shape = shapeFactory.createShape( name.getFullName(), shapeInfo.getScale(), null );
        CellArrayPart part = (CellArrayPart)shape.getPart();
        return new FaxModel( entityId, name, shapeInfo, part );
    }
    
    /**
     * Edits are applied only on the worker, to the copy held by the update queue, never to the
     * shared part's cells.
     */
    protected class FaxModel extends AbstractModel {
    
        private ColorRGBA localLighting = new ColorRGBA();
        private Vec3d center = new Vec3d();
        private CellArrayPart part;
        private CellArray cells;        
        private UpdateQueue updateQueue;
       
        public FaxModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo, CellArrayPart part ) {      
            super( entityId, name, shapeInfo );
            
            // Note: this feels related a bit too closely to the
            //       creation of the object and we should maybe start
            //       concerning ourselves with making this have a bit
            //       better separation.  For now, it is probably fine.
            modelCount++;
            // The count is bumped here, not in createModel, so every constructed model is counted
            // once and release undoes it.
            counts.updateCount( COUNT_FAXES, modelCount );
            
            // The cells are cloned so later setCell calls do not touch the shape shared through
            // the shape factory.
            updateQueue = new UpdateQueue( this, part.getCells().clone(), part.getScale() );
            
            updateQueue.enqueue(
                uq -> {
                    log.info( uq.target.getEntityId() + ": initial update" );
                    // Returning false stops this worker pass after this task, so the spatial is
                    // built from the initial cells first and the cell fetch waits for the next
                    // pass.
                    return false;
                },
                uq -> {
                    // We are finally ready to start reacting to critical
                    // state updates...
                    activeModels.put( uq.target.getEntityId(), uq.target );
                    // A release since the cancel check has already removed it, so undo the put.
                    if( uq.canceled.get() ) {
                        activeModels.remove( uq.target.getEntityId() );
                    }
                    log.info( uq.target.getEntityId() + ": cell update" );
                    // A null result leaves the cloned shape cells in use.
                    CellArray cells = destructibles.getObjectCellArray(uq.target.getEntityId());
                    if( cells != null ) {
                        uq.cells = cells;
                    }
                    log.info( uq.target.getEntityId() + ": updated cells to:" + cells );
                    // Returning true lets the same pass keep polling tasks, so any queued edits
                    // apply before the rebuild.
                    return true;
                }
            );  
        }
        
        /**
         * Each call queues one edit and schedules a rebuild of the whole spatial if none is
         * pending.
         */
        public void setCell( int x, int y, int z, int value ) {
            // Note: we could defer this update until later... especially
            // when multiple changes happen.  Ie: holding down trigger to
            // cut off layer by layer.  But, for now we will try to keep
            // latency down. 
            updateQueue.enqueue( uq -> {
                    uq.cells.setCell( x, y, z, value );            
                    return true;
                } );
        }          
       
        @Override
        protected void updateSpatial( Spatial spatial ) {
            log.info( "updateSpatial() for:" + getEntityId() );
            super.updateSpatial( spatial );
            // The override shares the localLighting instance, so later setLighting calls reach the
            // material without reapplying it.
            spatial.addMatParamOverride( new MatParamOverride( VarType.Vector4, "LocalLighting", localLighting ) );
            
            // We will set this to always until we have set up the spatial
            spatial.setCullHint( Spatial.CullHint.Always );            
        }
        
        @Override
        public void setLighting( int lighting ) {
         
            // Each channel is divided by 15 to get 0 to 1, so a level of 15 gives 1.0 and 6 gives
            // 0.4. Sun goes in the alpha slot.
            float s = LightUtils.sun(lighting) / 15f;
            float r = LightUtils.red(lighting) / 15f;
            float g = LightUtils.green(lighting) / 15f;
            float b = LightUtils.blue(lighting) / 15f;

            localLighting.set( r, g, b, s );
        }
 
        @Override
        public Vec3d getCenterOffset() {           
            // Until a spatial exists the last computed offset is returned, which starts as zero.
            Spatial spatial = getSpatialHolder().getObject();
            if( spatial == null ) {
                return center;
            }
            center.set( spatial.getWorldBound().getCenter() );
            // World bound center minus world translation gives the offset in world space, so
            // rotation and scale are already applied.
            center.subtractLocal( new Vec3d(spatial.getWorldTranslation()) );
            return center;
        }

        @Override
        public void release() {
            super.release();
            // Cancel is set before the worker cancel so a job already running stops at its next
            // check and does not requeue itself.
            updateQueue.setCanceled();
            workers.cancel( updateQueue );
            activeModels.remove( getEntityId() );
            modelCount--;
            counts.updateCount( COUNT_FAXES, modelCount );
            updateCounts();
        }       
    }
    
    /**
     * Runs as a single worker job at a time for one model; the enqueued flag keeps it from being
     * scheduled twice.
     */
    protected class UpdateQueue implements Job {
        private FaxModel target;
        private ConcurrentLinkedQueue<Function<UpdateQueue,Boolean>> queue = new ConcurrentLinkedQueue<>();
        private AtomicBoolean enqueued = new AtomicBoolean(false);
        private AtomicBoolean canceled = new AtomicBoolean(false);        
        private CellArray cells;
        private double scale;
        private volatile Spatial spatial;
        
        public UpdateQueue( FaxModel target, CellArray cells, double scale ) {
            this.target = target;
            this.cells = cells;
            this.scale = scale;
        }

        public void enqueue( Function<UpdateQueue, Boolean> r ) {
            queue.add( r );
            enqueueIfNeeded();
        }
        
        @SafeVarargs
        public final void enqueue( Function<UpdateQueue,Boolean>... tasks ) {
            queue.addAll( Arrays.asList( tasks ) );
            enqueueIfNeeded();
        }
        
        protected synchronized void setCanceled() {
            canceled.set(true);
        }        
        
        /**
         * Synchronized with clearEnqueued so a task added while a job is finishing is not left
         * unscheduled.
         */
        protected synchronized void enqueueIfNeeded() {
            if( queue.isEmpty() ) {
                return;
            }
            if( canceled.get() ) {
                return;
            }
            if( enqueued.get() ) {
                return;
            }
                        
            enqueued.set(true);
            workers.execute( this, -1 );
        }
        
        protected synchronized void clearEnqueued() {
            enqueued.set(false);  
        }
        
        protected void applyUpdates() {
            Function<UpdateQueue,Boolean> r = null;
            // A task returning false or null ends the pass with the rest left queued; a throwing
            // task is logged and skipped.
            while( (r = queue.poll()) != null ) {
                // Cancel is checked after poll, so the task just polled is dropped.
                if( canceled.get() ) {
                    return;
                }               
                try {
                    Boolean result = r.apply( this );
                    if( result != null && result == true ) {
                        continue;
                    }
                } catch( Exception e ) {
                    log.error( "Error applying update:" + r + " for:" + target, e );
                    continue;
                }
                break;
            }
        }
        
        protected void rebuildSpatial() {
            
            // A canceled job leaves the last spatial in place.
            if( canceled.get() ) {
                // Then we just want to get fast and minimize the work
                // for whoever has it because it will just get released.
                return;
            }
            
            try {
                // This at least needs to be done on the worker.
                // Even if it turns out that we need to care about
                // the force sides on all of the children groups...
                // for instance if we later decide to hollow out the
                // objects... then we should put that work onto some
                // thread that doesn't affect the main frame rate.
                MaskUtils.calculateSideMasks( cells );

                // Another possibility would be for us to add a scale
                // layer at any given time that computes 8K by 8K wide
                // sections and just regenerates the Spatial at that scope.
                // This would (maybe) let us build quad trees quickly from
                // geometries itself.  Of course this would only work for
                // updates that touched the cells and maybe we would want
                // to run the scale layer every 1 sec or so to ensure that
                // the CPU spikes when cells are updated were low.  We could
                // maybe avoid it if we rebuilt quad tree nodes when content
                // hit a size limit.  Anyway...
                // We'll stick with the simple way for now.
                spatial = SpatialUtils.createCellArraySpatial( String.valueOf(target.getEntityId()), cells, scale, geomFactory, false, carveIncludes );
                
                log.info( "created:" + spatial );                
            } catch( Exception e ) {
                log.error( "Error creating spatial for:" + target, e );
                // A failed build is shown as an orange sphere sized by scale, so the object stays
                // visible and pickable.
                spatial = SpatialUtils.createDebugSphere("bad:" + target.getEntityId(), (float)scale, ColorRGBA.Orange, null );
            }
            
            // Only needed for collision detection and it's faster to
            // set it on the worker than trying to do an object search
            // every time we get a collision result.
            spatial.setUserData( "oid", target.getEntityId().getId() );                        
        }

        @Override
        public void runOnWorker() {
            // Doing this on the worker thread assumes that the updates
            // are not affecting critical path (and fallout) states.
            applyUpdates();
            rebuildSpatial();
            // Clearing then re-checking picks up tasks queued during this pass, or left after a
            // task returned false.
            clearEnqueued();
            enqueueIfNeeded();
        }

        @Override
        public double runOnUpdate() {
            // Counts are refreshed here because activeModels changes on the worker but the count
            // view is meant to be updated on the update thread.
            updateCounts();            
            if( canceled.get() ) {
                return 0;
            }
            target.updateSpatial( spatial );
            
            // This can be variable depending on the complexity of the
            // open queue
            return 0.1;
        }        
    }
    
    protected class DestructibleObserver implements DestructibleListener {
    
        /**
         * Changes for objects that are not yet active, or are already released, are ignored.
         */
        public void cellChanged( EntityId objectId, int x, int y, int z, int value ) {
            log.info( "cellChanged(" + objectId + ", " + x + ", " + y + ", " + z + ", " + value + ")" );
            // Then we may need to update the displayed spatial
            FaxModel model = activeModels.get( objectId );
            log.info( objectId + " -> updating:" + model );
            if( model != null ) {
                model.setCell( x, y, z, value );
            }
        }    
    }
}
