/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mathd.Grid;

/**
 *  The grids that divide the world.
 */
public class WorldGrids {

    /**
     *  Leaves: 32x32x32 cells.
     */
    public static final Grid LEAF_GRID = new Grid(LeafId.SIZE, LeafId.SIZE, LeafId.SIZE);
}
