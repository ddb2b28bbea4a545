/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Walks the unit cells that a ray passes through, in order, out to
 *  a maximum length (Amanatides and Woo voxel traversal).
 */
public class BlockIterator implements Iterator<Vec3i> {

    private final double maxLength;
    private final Vec3i cell;
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private double nextEntry = 0;

    /**
     *  The direction of the ray need not be unit length, distances are
     *  measured in world units either way.
     */
    public BlockIterator( Rayd ray, double maxLength ) {
        this.maxLength = maxLength;
        Vec3d origin = ray.getOrigin();
        Vec3d dir = ray.getDirection().normalize();
        this.cell = origin.floor();
        for( int axis = 0; axis < 3; axis++ ) {
            double d = dir.get(axis);
            double o = origin.get(axis);
            if( d > 0 ) {
                step[axis] = 1;
                tDelta[axis] = 1 / d;
                tMax[axis] = (cell.get(axis) + 1 - o) / d;
            } else if( d < 0 ) {
                step[axis] = -1;
                tDelta[axis] = -1 / d;
                tMax[axis] = (o - cell.get(axis)) / -d;
            } else {
                step[axis] = 0;
                tDelta[axis] = Double.POSITIVE_INFINITY;
                tMax[axis] = Double.POSITIVE_INFINITY;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return nextEntry <= maxLength;
    }

    @Override
    public Vec3i next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        Vec3i result = cell.clone();

        // Step into the next cell across the nearest boundary
        int axis = 0;
        if( tMax[1] < tMax[axis] ) {
            axis = 1;
        }
        if( tMax[2] < tMax[axis] ) {
            axis = 2;
        }
        nextEntry = tMax[axis];
        cell.set(axis, cell.get(axis) + step[axis]);
        tMax[axis] += tDelta[axis];

        return result;
    }

    /**
     *  A solid cell that a ray hit.
     */
    public static class Intersection {
        private final Vec3d point;
        private final Vec3i block;
        private final int type;
        private final int cellValue;
        private final Vec3d normal;
        private final double distance;

        public Intersection( Vec3d point, Vec3i block, int type, int cellValue, Vec3d normal, double distance ) {
            this.point = point;
            this.block = block;
            this.type = type;
            this.cellValue = cellValue;
            this.normal = normal;
            this.distance = distance;
        }

        /**
         *  Where the ray hit the block's collider, in world space.
         */
        public Vec3d getPoint() {
            return point;
        }

        /**
         *  The world cell of the block.
         */
        public Vec3i getBlock() {
            return block;
        }

        /**
         *  The block type id.
         */
        public int getType() {
            return type;
        }

        /**
         *  The full cell value, type and side mask bits.
         */
        public int getCellValue() {
            return cellValue;
        }

        /**
         *  The normal of the block face that was hit.
         */
        public Vec3d getNormal() {
            return normal;
        }

        @Override
        public String toString() {
            return "Intersection[point=" + point + ", block=" + block + ", type=" + type
                    + ", cellValue=" + cellValue + ", normal=" + normal + ", distance=" + distance + "]";
        }
    }
}
