package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The inner space of a container in meters.  Its x and z axes
 *  span the container's slot grid.
 */
public class ContainerVolume implements EntityComponent, PersistentComponent {

    private Vec3d size;

    public ContainerVolume() {
    }

    /**
     * The vector is stored without a copy, so later changes to it by the caller change this
     * component too.
     */
    public ContainerVolume( Vec3d size ) {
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
