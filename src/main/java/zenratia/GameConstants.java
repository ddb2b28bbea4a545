package zenratia;

import com.simsilica.mathd.Grid;
import com.simsilica.mworld.WorldGrids;

/**
 *  Constants shared by the game's client and server code.
 */
public class GameConstants {

    /**
     *  The camera's default vertical field of view in degrees.
     */
    public static final float DEFAULT_FOV = 60f;

    /**
     *  The grid that bins objects for the physics and for area
     *  queries: columns of 32x32 blocks over the full height (the
     *  y spacing of 0 leaves y out of the cell ids).  SpawnPosition's
     *  bin ids are cell ids of this grid.
     */
    public static final Grid PHYSICS_GRID = new Grid(32, 0, 32);

    /**
     *  The grid of the world's leaves, the chunks that the world
     *  is stored and rendered in.
     */
    public static final Grid LEAF_GRID = WorldGrids.LEAF_GRID;

    /**
     * Holds only constants; the private constructor keeps the class from being instantiated.
     */
    private GameConstants() {
    }
}
