/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  The id of a leaf: a 32x32x32 cell block of the world.  x, y, z are
 *  the leaf's grid coordinates (world coordinates divided by 32,
 *  rounded down).
 */
public final class LeafId {

    public static final int SIZE = 32;

    private final int x;
    private final int y;
    private final int z;

    public LeafId( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static LeafId fromWorld( Vec3d world ) {
        return new LeafId((int)Math.floor(world.x / SIZE),
                          (int)Math.floor(world.y / SIZE),
                          (int)Math.floor(world.z / SIZE));
    }

    public static LeafId fromWorld( int x, int y, int z ) {
        return new LeafId(Math.floorDiv(x, SIZE), Math.floorDiv(y, SIZE), Math.floorDiv(z, SIZE));
    }

    /**
     *  The inverse of getId().
     */
    public static LeafId fromId( long id ) {
        int x = (int)(id >> 37);
        int z = (int)((id << 27) >> 37);
        int y = (int)((id << 54) >> 54);
        return new LeafId(x, y, z);
    }

    /**
     *  Packs the grid coordinates in a long: x in the top 27 bits, z in
     *  the next 27 and y in the low 10.
     */
    public long getId() {
        return ((long)(x & 0x7FFFFFF) << 37) | ((long)(z & 0x7FFFFFF) << 10) | (y & 0x3FF);
    }

    /**
     *  Writes the world location of the leaf's (0, 0, 0) corner into
     *  target, or into a new Vec3i when target is null, and returns it.
     */
    public Vec3i getWorld( Vec3i target ) {
        if( target == null ) {
            target = new Vec3i();
        }
        return target.set(x * SIZE, y * SIZE, z * SIZE);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof LeafId) ) {
            return false;
        }
        LeafId other = (LeafId)o;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "LeafId[" + x + ", " + y + ", " + z + "]";
    }
}
