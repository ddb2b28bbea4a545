/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

/**
 *  A mutable 3D array of int cells.  An array that was never written
 *  holds no storage and reads as all zero.
 */
public class CellArray implements CellData, Cloneable {

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private int[] cells;

    public CellArray( int size ) {
        this(size, size, size);
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    /**
     *  Wraps the given values, indexed as getArray() describes.
     */
    public CellArray( int sizeX, int sizeY, int sizeZ, int[] cells ) {
        this(sizeX, sizeY, sizeZ);
        if( cells.length != sizeX * sizeY * sizeZ ) {
            throw new IllegalArgumentException("Array length:" + cells.length + " does not match size:"
                                               + sizeX + ", " + sizeY + ", " + sizeZ);
        }
        this.cells = cells;
    }

    @Override
    public int getSizeX() {
        return sizeX;
    }

    @Override
    public int getSizeY() {
        return sizeY;
    }

    @Override
    public int getSizeZ() {
        return sizeZ;
    }

    protected int index( int x, int y, int z ) {
        if( x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ ) {
            throw new IndexOutOfBoundsException("Cell:" + x + ", " + y + ", " + z + " outside of size:"
                                                + sizeX + ", " + sizeY + ", " + sizeZ);
        }
        return (y * sizeZ + z) * sizeX + x;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        int i = index(x, y, z);
        return cells == null ? 0 : cells[i];
    }

    public void setCell( int x, int y, int z, int value ) {
        int i = index(x, y, z);
        if( cells == null ) {
            if( value == 0 ) {
                return;
            }
            cells = new int[sizeX * sizeY * sizeZ];
        }
        cells[i] = value;
    }

    /**
     *  The backing values, index = (y * sizeZ + z) * sizeX + x.
     */
    public int[] getArray() {
        if( cells == null ) {
            cells = new int[sizeX * sizeY * sizeZ];
        }
        return cells;
    }

    /**
     *  True when every cell is 0.
     */
    public boolean isZero() {
        if( cells == null ) {
            return true;
        }
        for( int v : cells ) {
            if( v != 0 ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CellArray clone() {
        CellArray result = new CellArray(sizeX, sizeY, sizeZ);
        if( cells != null ) {
            result.cells = cells.clone();
        }
        return result;
    }

    @Override
    public String toString() {
        return "CellArray[" + sizeX + ", " + sizeY + ", " + sizeZ + "]";
    }
}
