package zenratia.world.es;

import com.simsilica.es.EntityComponent;

/**
 *  The seed that the world's terrain was generated from.
 */
public class WorldSeed implements EntityComponent {

    private long seed;

    protected WorldSeed() {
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
