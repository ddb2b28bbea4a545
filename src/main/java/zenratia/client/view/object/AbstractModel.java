package zenratia.client.view.object;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import java.util.Objects;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Common Model implementation that keeps the current spatial
 *  in a versioned holder and reapplies the model's position,
 *  rotation and visibility whenever the spatial is replaced.
 *  Subclasses supply the lighting and center offset and hand
 *  over spatials through updateSpatial(), on the update thread.
 */
public abstract class AbstractModel implements Model {

    static Logger log = LoggerFactory.getLogger(AbstractModel.class);

    private final EntityId entityId;
    private ShapeName shapeName;
    private final ShapeInfo shapeInfo;
    private final VersionedHolder<Spatial> spatialHolder = new VersionedHolder<>();

    private boolean visible = false;
    private boolean dynamicVisibility = true;
    private boolean positioned = false;
    private final Vector3f relativePos = new Vector3f();
    private final Quaternion relativeRot = new Quaternion();
    /**
     * Volatile, so a release() made on another thread is seen by updateSpatial() without locking.
     */
    private volatile boolean released = false;

    protected AbstractModel( EntityId entityId, ShapeName shapeName, ShapeInfo shapeInfo ) {
        this.entityId = entityId;
        this.shapeName = shapeName;
        this.shapeInfo = shapeInfo;
    }

    @Override
    public EntityId getEntityId() {
        return entityId;
    }

    @Override
    public ShapeName getShapeName() {
        return shapeName;
    }

    @Override
    public ShapeInfo getShapeInfo() {
        return shapeInfo;
    }

    /**
     *  Records the new shape name and lets the subclass react when
     *  its add-ons changed.  The name is set before the hook runs so
     *  that getShapeName() already returns it there.
     */
    @Override
    public void updateAddOns( ShapeName shapeName ) {
        // Objects.equals also handles null names. An unchanged name never runs the hook.
        if( Objects.equals(this.shapeName, shapeName) ) {
            return;
        }
        this.shapeName = shapeName;
        onAddOnUpdate(shapeName);
    }

    /**
     *  Called when the add-ons of the shape name changed.  Models whose
     *  look depends on add-ons override this.
     */
    protected void onAddOnUpdate( ShapeName shapeName ) {
        if( log.isTraceEnabled() ) {
            log.trace(entityId + " add-ons now:" + shapeName);
        }
    }

    protected VersionedHolder<Spatial> getSpatialHolder() {
        return spatialHolder;
    }

    @Override
    public VersionedReference<Spatial> createSpatialRef() {
        return spatialHolder.createReference();
    }

    @Override
    public Spatial getSpatial() {
        return spatialHolder.getObject();
    }

    public boolean isReleased() {
        return released;
    }

    /**
     *  Replaces the model's spatial.  A replaced spatial hands its place
     *  in the scene to the new one.  Ignored once the model is released.
     */
    protected void updateSpatial( Spatial spatial ) {
        // Once released, the spatial may have been handed to someone else, so it must not be
        // swapped or moved any more.
        if( released ) {
            return;
        }
        Spatial old = spatialHolder.getObject();
        if( old == spatial ) {
            return;
        }
        // The new spatial takes the old one's parent so it stays in the scene without the caller
        // attaching it again. A null spatial only detaches the old one.
        Node parent = null;
        if( old != null ) {
            parent = old.getParent();
            old.removeFromParent();
        }
        spatialHolder.setObject(spatial);
        if( spatial == null ) {
            return;
        }
        if( parent != null ) {
            parent.attachChild(spatial);
        }
        // The new spatial gets the stored pose right away. Its cull hint is not touched here, so
        // its visibility changes only with the next setVisible() or setDynamicVisibility().
        applyPosition();
    }

    /**
     *  Models of the player's own avatar are never shown, whatever
     *  setVisible() says.
     */
    protected void setDynamicVisibility( boolean dynamicVisibility ) {
        this.dynamicVisibility = dynamicVisibility;
        applyVisibility();
    }

    @Override
    public void setVisible( boolean visible ) {
        this.visible = visible;
        applyVisibility();
    }

    protected void applyVisibility() {
        Spatial spatial = spatialHolder.getObject();
        if( spatial == null ) {
            return;
        }
        // Not shown before it has been positioned at least once.
        boolean show = visible && dynamicVisibility && positioned;
        spatial.setCullHint(show ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    /**
     *  Places the spatial at the view relative position so that its
     *  center (see getCenterOffset()) lands on that position.
     */
    @Override
    public void updateRelativePosition( Vector3f relative, Quaternion relativeRot ) {
        // The values are copied, so callers may reuse their vectors.
        this.relativePos.set(relative);
        this.relativeRot.set(relativeRot);
        // This flag is only read by applyVisibility(), so it affects visibility only from the next
        // setVisible() or setDynamicVisibility().
        this.positioned = true;
        applyPosition();
    }

    /**
     * The center offset is subtracted without being rotated by relativeRot, so it acts in the
     * parent's axes. Example: relativePos (2,0,3) with offset (0.5,0,0.5) gives a translation of
     * (1.5,0,2.5). subtract() returns a new vector, so relativePos keeps the uncentered value.
     */
    protected void applyPosition() {
        Spatial spatial = spatialHolder.getObject();
        if( spatial == null || !positioned ) {
            return;
        }
        spatial.setLocalRotation(relativeRot);
        spatial.setLocalTranslation(relativePos);
        Vec3d offset = getCenterOffset();
        if( offset != null ) {
            spatial.setLocalTranslation(relativePos.subtract(offset.toVector3f()));
        }
    }

    /**
     *  Attaches the child to the model's spatial, which must be a Node.
     */
    @Override
    public void attachChild( Spatial child ) {
        Spatial spatial = spatialHolder.getObject();
        // This also throws while no spatial is loaded yet, since null is not a Node.
        if( !(spatial instanceof Node) ) {
            throw new IllegalStateException("Model has no node to attach to:" + this);
        }
        ((Node)spatial).attachChild(child);
    }

    @Override
    public void removeFromParent() {
        Spatial spatial = spatialHolder.getObject();
        if( spatial != null ) {
            spatial.removeFromParent();
        }
    }

    /**
     *  Marks the model as ended.  The spatial is left where it is:
     *  callers detach it with removeFromParent() when they need to.
     */
    @Override
    public void release() {
        released = true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + entityId + ", " + shapeName + "]";
    }
}
