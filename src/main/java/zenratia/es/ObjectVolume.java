/*
 * Holds an object's outer size as a single Vec3d, in a component marked persistent.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The outer size of an object in meters.
 */
public class ObjectVolume implements EntityComponent, PersistentComponent {

    private Vec3d size;

    public ObjectVolume() {
    }

    /**
     * The vector is kept as given, not copied, so later changes to it show through.
     */
    public ObjectVolume( Vec3d size ) {
        this.size = size;
    }

    public Vec3d getSize() {
        return size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[size=" + size + "]";
    }
}
