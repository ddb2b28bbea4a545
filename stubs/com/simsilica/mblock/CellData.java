/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

/**
 *  A read-only 3D grid of int cell values (block cells or light
 *  values), cell (0, 0, 0) to (sizeX-1, sizeY-1, sizeZ-1).
 */
public interface CellData {

    public int getSizeX();

    public int getSizeY();

    public int getSizeZ();

    public int getCell( int x, int y, int z );

    /**
     *  Returns the cell value or defaultValue where this data has no
     *  value.  Bounded data (CellArray) has values inside its sizes only;
     *  SafeCellData, ConstantCellData and LightNeighborhood answer every
     *  location themselves and ignore defaultValue.
     */
    default public int getCell( int x, int y, int z, int defaultValue ) {
        if( x < 0 || y < 0 || z < 0 || x >= getSizeX() || y >= getSizeY() || z >= getSizeZ() ) {
            return defaultValue;
        }
        return getCell(x, y, z);
    }
}
