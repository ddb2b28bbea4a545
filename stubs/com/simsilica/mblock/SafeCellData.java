/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

/**
 *  Wraps other cell data and answers a default value for the
 *  locations outside of it instead of failing.
 */
public class SafeCellData implements CellData {

    private final CellData delegate;
    private final int defaultValue;

    public SafeCellData( CellData delegate, int defaultValue ) {
        this.delegate = delegate;
        this.defaultValue = defaultValue;
    }

    @Override
    public int getSizeX() {
        return delegate.getSizeX();
    }

    @Override
    public int getSizeY() {
        return delegate.getSizeY();
    }

    @Override
    public int getSizeZ() {
        return delegate.getSizeZ();
    }

    @Override
    public int getCell( int x, int y, int z ) {
        return delegate.getCell(x, y, z, defaultValue);
    }

    @Override
    public int getCell( int x, int y, int z, int ignored ) {
        return delegate.getCell(x, y, z, defaultValue);
    }
}
