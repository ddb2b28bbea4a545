/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mblock.CellArray;

/**
 *  The light values (see LightUtils) of one leaf's cells.
 */
public class LightData {

    private final LeafId leafId;
    private final CellArray cells;

    public LightData( LeafId leafId, CellArray cells ) {
        this.leafId = leafId;
        this.cells = cells;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    public CellArray getRawCells() {
        return cells;
    }

    /**
     *  The light at the cell, x, y, z relative to the leaf's corner.
     */
    public int getCell( int x, int y, int z ) {
        return cells.getCell(x, y, z);
    }

    @Override
    public String toString() {
        return "LightData[" + leafId + "]";
    }
}
