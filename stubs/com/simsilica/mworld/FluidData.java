/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The fluid cells of one leaf.
 */
public class FluidData {

    private final LeafId leafId;
    private final CellArray cells;

    public FluidData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    /**
     *  The 32x32x32 cells, indexed relative to the leaf's corner.
     */
    public CellArray getRawCells() {
        return cells;
    }

    /**
     *  True when no cell holds fluid.
     */
    public boolean isEmpty() {
        return cells.isZero();
    }

    @Override
    public String toString() {
        return "FluidData[" + leafId + ", empty=" + isEmpty() + "]";
    }
}
