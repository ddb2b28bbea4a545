/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

/**
 *  Cell value bits: the block type id in the low 16 bits and, above
 *  it, a 6 bit mask of the block's sides that are visible (face a
 *  cell that does not hide them).  A mesher only needs to make the
 *  sides whose bit is set.
 */
public class MaskUtils {

    public static final int TYPE_MASK = 0xFFFF;
    public static final int SIDE_SHIFT = 16;

    // Side bits, as found in getSideMask()
    public static final int SIDE_NEG_X = 1;
    public static final int SIDE_POS_X = 2;
    public static final int SIDE_NEG_Y = 4;
    public static final int SIDE_POS_Y = 8;
    public static final int SIDE_NEG_Z = 16;
    public static final int SIDE_POS_Z = 32;
    public static final int ALL_SIDES = 63;

    public static int getType( int value ) {
        return value & TYPE_MASK;
    }

    public static int getSideMask( int value ) {
        return (value >>> SIDE_SHIFT) & ALL_SIDES;
    }

    public static int setSideMask( int value, int mask ) {
        return (value & ~(ALL_SIDES << SIDE_SHIFT)) | ((mask & ALL_SIDES) << SIDE_SHIFT);
    }

    /**
     *  True if a side of a block of the given type that faces the
     *  neighbor cell value must be drawn: the neighbor is empty, or
     *  it is a see-through block of another type.
     */
    private static boolean isSideVisible( int type, int neighborValue ) {
        int neighbor = getType(neighborValue);
        if( neighbor == 0 ) {
            return true;
        }
        BlockType nt = BlockTypeIndex.get(neighbor);
        if( nt == null ) {
            return true;
        }
        return nt.transparent && neighbor != type;
    }

    /**
     *  Returns the side mask of the cell at x, y, z in cells, reading
     *  its six neighbors from cells (which must answer for them).
     *  Empty cells have no sides.
     */
    public static int calculateSideMask( CellData cells, int x, int y, int z ) {
        int type = getType(cells.getCell(x, y, z));
        if( type == 0 ) {
            return 0;
        }
        int mask = 0;
        if( isSideVisible(type, cells.getCell(x - 1, y, z)) ) {
            mask |= SIDE_NEG_X;
        }
        if( isSideVisible(type, cells.getCell(x + 1, y, z)) ) {
            mask |= SIDE_POS_X;
        }
        if( isSideVisible(type, cells.getCell(x, y - 1, z)) ) {
            mask |= SIDE_NEG_Y;
        }
        if( isSideVisible(type, cells.getCell(x, y + 1, z)) ) {
            mask |= SIDE_POS_Y;
        }
        if( isSideVisible(type, cells.getCell(x, y, z - 1)) ) {
            mask |= SIDE_NEG_Z;
        }
        if( isSideVisible(type, cells.getCell(x, y, z + 1)) ) {
            mask |= SIDE_POS_Z;
        }
        return mask;
    }

    /**
     *  Sets the side mask of every cell in the array.  Cells outside of
     *  the array count as empty so the outer sides are visible.
     */
    public static void calculateSideMasks( CellArray cells ) {
        int sx = cells.getSizeX();
        int sy = cells.getSizeY();
        int sz = cells.getSizeZ();
        int[] masks = new int[sx * sy * sz];
        CellData safe = new SafeCellData(cells, 0);
        int i = 0;
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    masks[i++] = calculateSideMask(safe, x, y, z);
                }
            }
        }
        // Set them after so that the calculation only ever sees the old values
        i = 0;
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int value = cells.getCell(x, y, z);
                    int updated = setSideMask(value, masks[i++]);
                    if( updated != value ) {
                        cells.setCell(x, y, z, updated);
                    }
                }
            }
        }
    }
}
