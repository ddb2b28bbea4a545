/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

/**
 *  Light values: four 4 bit levels (0-15) packed in an int, sun in
 *  bits 12-15, red in bits 8-11, green in bits 4-7 and blue in bits 0-3.
 */
public class LightUtils {

    /**
     *  Full sun light and no block light.
     */
    public static final int DIRECT_SUN = 15 << 12;

    private static final int[] SHIFTS = { 12, 8, 4, 0 };

    public static int sun( int light ) {
        return (light >>> 12) & 0xF;
    }

    public static int red( int light ) {
        return (light >>> 8) & 0xF;
    }

    public static int green( int light ) {
        return (light >>> 4) & 0xF;
    }

    public static int blue( int light ) {
        return light & 0xF;
    }

    /**
     *  True if the cell value keeps light from passing: any block that
     *  is not see-through.
     */
    public static boolean blocksLight( int cellValue ) {
        int type = MaskUtils.getType(cellValue);
        if( type == 0 ) {
            return false;
        }
        BlockType bt = BlockTypeIndex.get(type);
        return bt == null || !bt.transparent;
    }

    /**
     *  Recalculates the light of the region min (inclusive) to max
     *  (exclusive) of cells into light, with open sky above every column
     *  of the region.
     */
    public static void recalculateLighting( CellArray cells, CellArray light,
                                            int xMin, int yMin, int zMin,
                                            int xMax, int yMax, int zMax ) {
        recalculateLighting(cells, light, xMin, yMin, zMin, xMax, yMax, zMax, null);
    }

    /**
     *  Recalculates the light of the region min (inclusive) to max
     *  (exclusive) of cells into light.  Sun light enters at the top of
     *  each column where skyOpen[x - xMin][z - zMin] is true (all columns
     *  when skyOpen is null), goes straight down through the cells that
     *  let light through and then spreads sideways, one level less per
     *  cell.  Light blocks spread their light the same way.  A solid cell
     *  gets the brightest light of the cells next to it so that its own
     *  value says how lit its surface is.
     */
    public static void recalculateLighting( CellArray cells, CellArray light,
                                            int xMin, int yMin, int zMin,
                                            int xMax, int yMax, int zMax,
                                            boolean[][] skyOpen ) {
        int sx = xMax - xMin;
        int sy = yMax - yMin;
        int sz = zMax - zMin;
        if( sx <= 0 || sy <= 0 || sz <= 0 ) {
            return;
        }
        int count = sx * sy * sz;
        int[] values = new int[count];
        boolean[] blocked = new boolean[count];
        int[] queue = new int[count];
        boolean[] queued = new boolean[count];
        int head = 0;
        int tail = 0;
        int size = 0;

        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int i = (y * sz + z) * sx + x;
                    int cell = cells.getCell(xMin + x, yMin + y, zMin + z);
                    blocked[i] = blocksLight(cell);
                    BlockType bt = BlockTypeIndex.get(MaskUtils.getType(cell));
                    if( bt != null && bt.emission != 0 ) {
                        values[i] = bt.emission;
                    }
                }
            }
        }

        // Sun straight down each open column
        for( int z = 0; z < sz; z++ ) {
            for( int x = 0; x < sx; x++ ) {
                if( skyOpen != null && !skyOpen[x][z] ) {
                    continue;
                }
                for( int y = sy - 1; y >= 0; y-- ) {
                    int i = (y * sz + z) * sx + x;
                    if( blocked[i] ) {
                        break;
                    }
                    values[i] |= DIRECT_SUN;
                }
            }
        }

        // Everything lit is a starting point for the spread
        for( int i = 0; i < count; i++ ) {
            if( values[i] != 0 ) {
                queue[tail] = i;
                tail = (tail + 1) % count;
                size++;
                queued[i] = true;
            }
        }

        int[] neighbor = new int[6];
        while( size > 0 ) {
            int i = queue[head];
            head = (head + 1) % count;
            size--;
            queued[i] = false;
            int value = values[i];
            int n = neighbors(i, sx, sy, sz, neighbor);
            for( int k = 0; k < n; k++ ) {
                int j = neighbor[k];
                if( blocked[j] ) {
                    continue;
                }
                int merged = values[j];
                for( int shift : SHIFTS ) {
                    int level = ((value >>> shift) & 0xF) - 1;
                    if( level > ((merged >>> shift) & 0xF) ) {
                        merged = (merged & ~(0xF << shift)) | (level << shift);
                    }
                }
                if( merged != values[j] ) {
                    values[j] = merged;
                    if( !queued[j] ) {
                        queue[tail] = j;
                        tail = (tail + 1) % count;
                        size++;
                        queued[j] = true;
                    }
                }
            }
        }

        // Solid cells take the brightest light next to them
        int[] result = values.clone();
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int i = (y * sz + z) * sx + x;
                    if( !blocked[i] ) {
                        continue;
                    }
                    int merged = values[i];
                    if( y == sy - 1 && (skyOpen == null || skyOpen[x][z]) ) {
                        merged = max(merged, DIRECT_SUN);
                    }
                    int n = neighbors(i, sx, sy, sz, neighbor);
                    for( int k = 0; k < n; k++ ) {
                        if( !blocked[neighbor[k]] ) {
                            merged = max(merged, values[neighbor[k]]);
                        }
                    }
                    result[i] = merged;
                }
            }
        }

        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    light.setCell(xMin + x, yMin + y, zMin + z, result[(y * sz + z) * sx + x]);
                }
            }
        }
    }

    private static int max( int a, int b ) {
        int result = 0;
        for( int shift : SHIFTS ) {
            result |= Math.max((a >>> shift) & 0xF, (b >>> shift) & 0xF) << shift;
        }
        return result;
    }

    private static int neighbors( int i, int sx, int sy, int sz, int[] store ) {
        int x = i % sx;
        int z = (i / sx) % sz;
        int y = i / (sx * sz);
        int n = 0;
        if( x > 0 ) {
            store[n++] = i - 1;
        }
        if( x < sx - 1 ) {
            store[n++] = i + 1;
        }
        if( z > 0 ) {
            store[n++] = i - sx;
        }
        if( z < sz - 1 ) {
            store[n++] = i + sx;
        }
        if( y > 0 ) {
            store[n++] = i - sx * sz;
        }
        if( y < sy - 1 ) {
            store[n++] = i + sx * sz;
        }
        return n;
    }
}
