/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  The id of a 16x16 group of tiles
 *  (16384x16384 cells).
 *  x and z are its grid coordinates (world x and z
 *  divided by 16384, rounded down); y plays no part.
 */
public final class SedectileId {

    public static final int SIZE = 16384;

    private final int x;
    private final int z;

    public SedectileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static SedectileId fromWorld( Vec3d world ) {
        return new SedectileId((int)Math.floor(world.x / SIZE), (int)Math.floor(world.z / SIZE));
    }

    public static SedectileId fromWorld( Vec3i world ) {
        return new SedectileId(Math.floorDiv(world.x, SIZE), Math.floorDiv(world.z, SIZE));
    }

    /**
     *  Packs the grid coordinates in a long: x in the high 32 bits and
     *  z in the low 32.
     */
    public long getId() {
        return ((long)x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     *  Writes the world location of the (0, 0, 0) corner into target,
     *  or into a new Vec3i when target is null, and returns it.
     */
    public Vec3i getWorld( Vec3i target ) {
        if( target == null ) {
            target = new Vec3i();
        }
        return target.set(x * SIZE, 0, z * SIZE);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof SedectileId) ) {
            return false;
        }
        SedectileId other = (SedectileId)o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "SedectileId[" + x + ", " + z + "]";
    }
}
