/*
 * Builds models whose visuals come from jME asset files loaded off the render thread. createModel
 * returns a J3oModelImpl at once and hands a ModelLoader job to the shared JobState. The job loads
 * and scales the spatial in its worker step, then in its update step gives it to the model's
 * updateSpatial, which attaches a per-model lighting override.
 */
package zenratia.client.view.object;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.LightUtils;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class J3oModelFactory implements ModelFactory {

    static Logger log = LoggerFactory.getLogger( J3oModelFactory.class );

    private AssetManager assets;
    private JobState workers;

    public J3oModelFactory( AssetManager assets, JobState workers ) {
        this.assets = assets;
        this.workers = workers;
    }
    
    @Override
    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
        // The model is returned before any spatial has been loaded for it; the loader job supplies
        // one later through updateSpatial.
        J3oModelImpl result = new J3oModelImpl( entityId, name, shapeInfo );
        
        workers.execute( new ModelLoader( result, name, shapeInfo ), -1 );
        
        return result;
    }
   
    /**
     * Two-step job: asset loading and setup happen in runOnWorker, and only the hand-off to the
     * model happens in runOnUpdate.
     */
    protected class ModelLoader implements Job {
    
        private final J3oModelImpl target;
        private final ShapeName name;
        private final ShapeInfo shapeInfo;
        private Spatial spatial;
        
        public ModelLoader( J3oModelImpl target, ShapeName name, ShapeInfo shapeInfo ) {
            this.target = target;
            this.name = name;
            this.shapeInfo = shapeInfo;  
        }

        @Override
        public void runOnWorker() {
            try {
                String assetName = name.getFullName();
                spatial = assets.loadModel(assetName);
                // Tags the spatial with the entity's numeric id so a pick hit on it can be mapped
                // back to the entity.
                spatial.setUserData( "oid", target.getEntityId().getId() );
                spatial.setLocalScale( (float)shapeInfo.getScale() );
            } catch( Exception e ) {
                log.error( "Error loading:" + name + " for:" + target, e );
                // Any load failure, such as an unknown asset name, is replaced by a red debug
                // sphere sized by the shape scale and named "bad:" plus the entity id, so the
                // model still gets a spatial.
                spatial = SpatialUtils.createDebugSphere("bad:" + target.getEntityId(), (float)shapeInfo.getScale(), ColorRGBA.Red, null );
            }
        }

        @Override
        public double runOnUpdate() {
            target.updateSpatial( spatial );
            return 0.1;
        }
    }

    protected class J3oModelImpl extends AbstractModel {
    
        /**
         * The same instance is handed to the LocalLighting override in updateSpatial, so
         * setLighting changes it in place instead of adding a new override.
         */
        private ColorRGBA localLighting = new ColorRGBA();
       
        public J3oModelImpl( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
            super( entityId, name, shapeInfo );
        }
                
        @Override
        protected void updateSpatial( Spatial spatial ) {
            super.updateSpatial( spatial );
            spatial.addMatParamOverride( new MatParamOverride( VarType.Vector4, "LocalLighting", localLighting ) );
            
            // We will set this to always until we have set up the spatial
            spatial.setCullHint( Spatial.CullHint.Always );            
        }
        
        @Override
        public void setLighting( int lighting ) {
         
            // Each light channel is divided by 15; for example, sun 15 and red 6 give alpha 1.0
            // and red 0.4. The sun value goes into the alpha slot of the vector.
            float s = LightUtils.sun(lighting) / 15f;
            float r = LightUtils.red(lighting) / 15f;
            float g = LightUtils.green(lighting) / 15f;
            float b = LightUtils.blue(lighting) / 15f;

            localLighting.set( r, g, b, s );
        }
 
        @Override
        public Vec3d getCenterOffset() {
            // For now... but if we want to get fancy we can add an
            // offset value and scale to the shape info (or the blueprint
            // loaded from the asset pipeline) and then switch models
            // accordingly.
            return Vec3d.ZERO;
        }       
    }    
}
