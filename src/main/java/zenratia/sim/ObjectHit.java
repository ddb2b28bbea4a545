package zenratia.sim;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

/**
 *  Where a pick ray hit an object: the object's entity, the hit point
 *  and the normal of the surface that was hit.  It has a no-arg
 *  constructor so that it can be sent to the server with actions.
 */
public class ObjectHit {

    /**
     * Public fields; the vectors are shared, not copied.
     */
    public EntityId entityId;
    public Vec3d location;
    public Vec3d normal;

    protected ObjectHit() {
    }

    /**
     * Stores the passed vectors as they are. A caller that reuses them afterwards changes this
     * hit.
     */
    public ObjectHit( EntityId entityId, Vec3d location, Vec3d normal ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[entityId=" + entityId + ", location=" + location
                + ", normal=" + normal + "]";
    }
}
