/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

/**
 *  Cell data that has the same value at every location, for example
 *  full light for a model shown outside of the world.
 */
public class ConstantCellData implements CellData {

    private final int value;

    public ConstantCellData( int value ) {
        this.value = value;
    }

    /**
     *  Unbounded: every location has the value.
     */
    @Override
    public int getSizeX() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getSizeY() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getSizeZ() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        return value;
    }

    @Override
    public int getCell( int x, int y, int z, int defaultValue ) {
        return value;
    }
}
