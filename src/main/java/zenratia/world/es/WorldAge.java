package zenratia.world.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

/**
 *  How long a world has existed, in nanoseconds of real (server)
 *  time.  It is the base offset of the world's game calendar.
 */
public class WorldAge implements EntityComponent, PersistentComponent {

    /**
     * Nanoseconds of real time. There is no setter, so a different age means a new component.
     */
    private long age;

    public WorldAge() {
    }

    public WorldAge( long age ) {
        this.age = age;
    }

    public long getAge() {
        return age;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[age=" + age + "]";
    }
}
