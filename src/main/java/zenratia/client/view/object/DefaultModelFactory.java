/*
 * Builds entity models whose spatials load off the render thread. createModel returns an empty
 * SpatialModel at once and queues a ModelLoader on the shared JobState. The loader builds the
 * spatial through a SpatialCache on a worker, replacing any exception with a red debug sphere,
 * tags it with the entity id, and on the update step hands it to the model. The model then adds a
 * LocalLighting override whose color setLighting rewrites, and starts the spatial hidden.
 */
package zenratia.client.view.object;

import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultModelFactory implements ModelFactory {

    static Logger log = LoggerFactory.getLogger(DefaultModelFactory.class);
    
    private SpatialCache cache;
    private JobState workers;
    
    public DefaultModelFactory( ShapeFactory<MBlockShape> shapeFactory, SpatialFactory spatials, JobState workers ) {
        this.cache = new SpatialCache(shapeFactory, spatials);
        this.workers = workers;
    }
    
    @Override
    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
        SpatialModel result = new SpatialModel(entityId, name, shapeInfo);
        
        workers.execute(new ModelLoader(result, name, shapeInfo), -1);
        
        return result;
    }
    
    protected class SpatialModel extends AbstractModel {
        
        /**
         * Shared with every override added in updateSpatial, so setLighting changes what is
         * rendered by mutating this instance.
         */
        private ColorRGBA localLighting = new ColorRGBA();
        private Vec3d center = new Vec3d();
        
        public SpatialModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {        
            super(entityId, name, shapeInfo);
        }
        
        @Override
        protected void updateSpatial( Spatial spatial ) {
            super.updateSpatial(spatial);
            // A new override is added on each call, tied to the same localLighting instance.
            spatial.addMatParamOverride( new MatParamOverride(VarType.Vector4, "LocalLighting", localLighting) );
            
            // Default to hidden when the spatial is loaded.
            spatial.setCullHint( Spatial.CullHint.Always );
        }
        
        @Override
        public void setLighting( int lighting ) {

            // Block light goes in rgb and sun light in alpha
            float s = LightUtils.sun(lighting) / 15f;
            float r = LightUtils.red(lighting) / 15f;
            float g = LightUtils.green(lighting) / 15f;
            float b = LightUtils.blue(lighting) / 15f;        
            // Example: red 15 and sun 6 give r 1.0 and alpha 0.4, with block light in rgb and
            // sunlight in alpha.
            localLighting.set(r, g, b, s); 
        }

        @Override
        public Vec3d getCenterOffset() {
            // Before the loader delivers a spatial this returns the last computed offset, zero at
            // first. Otherwise it is bound center minus translation; example: bound center (3,5,3)
            // at translation (3,4,3) gives (0,1,0). The same instance is returned each time.
            Spatial spatial = getSpatialHolder().getObject();
            if( spatial == null )
                return center;
            center.set(spatial.getWorldBound().getCenter());
            center.subtractLocal(new Vec3d(spatial.getWorldTranslation()));
            return center;
        }
    }

    protected class ModelLoader implements Job {
        private final SpatialModel target;
        private final ShapeName name;
        private final ShapeInfo shapeInfo;
        private Spatial spatial;
                
        public ModelLoader( SpatialModel target, ShapeName name, ShapeInfo shapeInfo ) {
            this.target = target;
            this.name = name;
            this.shapeInfo = shapeInfo;
        }
            
        /**
         * Runs on a worker thread and only stores the result; runOnUpdate later passes it to the
         * model, so a failed load still yields a spatial, sized by the shape scale.
         */
        public void runOnWorker() {
            try {
                spatial = cache.createSpatial(name.getFullName(), shapeInfo.getScale());
            } catch( Exception e ) {
                log.error("Error loading:" + name + " for:" + target, e);
                spatial = SpatialUtils.createDebugSphere("bad:" + target.getEntityId(), (float)shapeInfo.getScale(), ColorRGBA.Red, null);
            }       
            spatial.setUserData("oid", target.getEntityId().getId());                
        }
    
        public double runOnUpdate() {
            target.updateSpatial(spatial);
            return 0.1;
        }
    }
}
