/*
 * Entity component that carries one long seed and can be persisted; only the constructor sets the
 * seed, and the no-argument form leaves it 0.
 */
package zenratia.world.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

/**
 *  The seed that the world's terrain was generated from.
 */
public class WorldSeed implements EntityComponent, PersistentComponent {

    private long seed;

    public WorldSeed() {
    }

    public WorldSeed( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[seed=" + seed + "]";
    }
}
