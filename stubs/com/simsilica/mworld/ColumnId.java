/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  The id of a 32x32 cell column of leaves.
 *  x and z are its grid coordinates (world x and z
 *  divided by 32, rounded down); y plays no part.
 */
public final class ColumnId {

    public static final int SIZE = 32;

    private final int x;
    private final int z;

    public ColumnId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static ColumnId fromWorld( Vec3d world ) {
        return new ColumnId((int)Math.floor(world.x / SIZE), (int)Math.floor(world.z / SIZE));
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
        if( !(o instanceof ColumnId) ) {
            return false;
        }
        ColumnId other = (ColumnId)o;
        return x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "ColumnId[" + x + ", " + z + "]";
    }
}
