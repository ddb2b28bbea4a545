package zenratia.client.view.object;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Encapsulates the information obtained from a 3D view raycast
 *  based on an associated Entity's ID.  Also includes the
 *  location and distance of the hit.
 *
 */
public class PickedObject {

    /**
     * Holds one raycast hit on an entity: hit point, surface normal and distance from the ray
     * start.
     */
    static Logger log = LoggerFactory.getLogger( PickedObject.class );

    /**
     * The fields are public and can be changed, so callers should copy before keeping one.
     */
    public EntityId entityId;
    public Vec3d location;
    public Vec3d normal;
    public double distance;

    public PickedObject( EntityId entityId, Vec3d location, Vec3d normal, double distance ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
        this.distance = distance;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("entityId", entityId)
                .add("location", location)
                .add("normal", normal)
                .add("distance", distance)
                .toString();
    }
}
