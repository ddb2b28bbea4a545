package zenratia.client.view.object;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import zenratia.shape.ShapeName;

/**
 *  Provides the interface to access Spatial related
 *  information for an entity... but not effect the
 *  Spatial directly.
 *
 */
public interface Model {

    /**
     * Implementations hold the entity's spatial and apply changes to it for callers.
     */
    public EntityId getEntityId();

    public ShapeName getShapeName();

    public ShapeInfo getShapeInfo();

    public void updateAddOns( ShapeName shapeName );

    /**
     * Lets callers see when the spatial is replaced, as when a model is rebuilt.
     */
    public VersionedReference<Spatial> createSpatialRef(); 
    
    public Spatial getSpatial();
    
    public void setVisible( boolean visible );

    public void setLighting( int lighting );
        
    public void updateRelativePosition( Vector3f relative, Quaternion relativeRot );

    /**
     *  Returns the local offset that should be added to
     *  the position and rotation of the spatial after
     *  construction in order to center things directly
     *  on the spatial location.
     */
    public Vec3d getCenterOffset();

    public void attachChild( Spatial child );
    
    public void removeFromParent();
    
    /**
     * Ends the model; later updates for it should be ignored.
     */
    public void release();

}
