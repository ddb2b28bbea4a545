/*
 * ModelFactory that gives any entity a debug model built from a deep clone of a supplied axes
 * spatial, scaled by 5 under a per-model root node that starts culled. The clone's material
 * Diffuse and Ambient parameters are overridden with color objects owned by the model, and
 * setLighting rewrites those objects from a packed light value. The center offset is always zero.
 */
package zenratia.client.view.object;

import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.LightUtils;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugAxesFactory implements ModelFactory {

    static Logger log = LoggerFactory.getLogger(DebugAxesFactory.class);
    
    private Spatial axesTemplate;
    
    public DebugAxesFactory( Spatial axesTemplate ) {
        this.axesTemplate = axesTemplate;
    }
    
    @Override
    public Model createModel(EntityId entityId, ShapeName name, ShapeInfo shapeInfo) {
        return new DebugAxesModel(entityId, name, shapeInfo);
    } 
    
    protected class DebugAxesModel extends AbstractModel {

        private Node viewRoot;
        /**
         * The overrides below are given these instances, so mutating them in setLighting recolors
         * the clone without adding new overrides.
         */
        private ColorRGBA diffuse = new ColorRGBA(1, 0, 0, 1);
        private ColorRGBA ambient = new ColorRGBA(1, 0, 0, 1);

        public DebugAxesModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
            super(entityId, name, shapeInfo);
            
            viewRoot = new Node("viewRoot:" + entityId);                      
            Spatial spatial = axesTemplate.clone(true);            
            spatial.addMatParamOverride( new MatParamOverride(VarType.Vector4, "Diffuse", diffuse) );
            spatial.addMatParamOverride( new MatParamOverride(VarType.Vector4, "Ambient", ambient) );
            
            spatial.setLocalScale(5);
            viewRoot.attachChild(spatial);
            viewRoot.setCullHint( Spatial.CullHint.Always );
            updateSpatial(viewRoot);
        }

        @Override
        public void setLighting( int lighting ) {

            // Each level is divided by 15, so level 15 maps to 1.0 and level 6 to 0.4; sun becomes
            // a gray diffuse and block light the ambient color.
            float s = LightUtils.sun(lighting) / 15f;
            float r = LightUtils.red(lighting) / 15f;
            float g = LightUtils.green(lighting) / 15f;
            float b = LightUtils.blue(lighting) / 15f;        
            diffuse.set(s, s, s, 1);
            ambient.set(r, g, b, 1);
        }

        @Override
        public Vec3d getCenterOffset() {
            return Vec3d.ZERO;
        }
    }
}
