package zenratia.client.view;

import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

/**
 *  Contains a BlockHit and an ObjectHit for returning
 *  an object hit in world coordinates.
 */
public class WorldHit {
    /**
     * These are plain public fields that holders assign and read directly.
     */
    public BlockHit block;
    public ObjectHit object;
}
