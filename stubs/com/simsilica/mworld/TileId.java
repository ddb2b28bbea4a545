/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  The id of a 1024x1024 cell column area of the world,
 *  the unit of terrain images.
 *  x and z are its grid coordinates (world x and z
 *  divided by 1024, rounded down); y plays no part.
 */
public final class TileId {

    public static final int SIZE = 1024;

    private final int x;
    private final int z;

    public TileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static TileId fromWorld( Vec3d world ) {
        return new TileId((int)Math.floor(world.x / SIZE), (int)Math.floor(world.z / SIZE));
    }

    public static TileId fromWorld( Vec3i world ) {
        return new TileId(Math.floorDiv(world.x, SIZE), Math.floorDiv(world.z, SIZE));
    }

    /**
     *  The inverse of getId().
     */
    public static TileId fromId( long id ) {
        return new TileId((int)(id >> 32), (int)id);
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
        if( !(o instanceof TileId) ) {
            return false;
        }
        TileId other = (TileId)o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "TileId[" + x + ", " + z + "]";
    }
}
