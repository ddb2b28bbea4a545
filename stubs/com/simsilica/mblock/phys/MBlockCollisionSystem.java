/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.phys;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

/**
 *  Collision queries against the block cells of a world, using one
 *  collider per block type (null for types that nothing hits).
 */
public class MBlockCollisionSystem {

    private final World world;
    private final Collider[] colliders;

    public MBlockCollisionSystem( World world, Collider[] colliders ) {
        this.world = world;
        this.colliders = colliders;
    }

    /**
     *  Returns the blocks that the ray hits, nearest first, out to
     *  maxLength world units.  The cells are read as the iteration goes.
     */
    public Iterator<BlockIterator.Intersection> rayIterator( Rayd ray, int maxLength ) {
        return new RayHits(new Rayd(ray.getOrigin().clone(), ray.getDirection().normalize()), maxLength);
    }

    private class RayHits implements Iterator<BlockIterator.Intersection> {
        private final Rayd ray;
        private final int maxLength;
        private final BlockIterator cells;
        private BlockIterator.Intersection next;

        public RayHits( Rayd ray, int maxLength ) {
            this.ray = ray;
            this.maxLength = maxLength;
            this.cells = new BlockIterator(ray, maxLength);
        }

        @Override
        public boolean hasNext() {
            if( next == null ) {
                next = findNext();
            }
            return next != null;
        }

        @Override
        public BlockIterator.Intersection next() {
            if( !hasNext() ) {
                throw new NoSuchElementException();
            }
            BlockIterator.Intersection result = next;
            next = null;
            return result;
        }

        private BlockIterator.Intersection findNext() {
            Vec3d center = new Vec3d();
            while( cells.hasNext() ) {
                Vec3i cell = cells.next();
                center.set(cell.x + 0.5, cell.y + 0.5, cell.z + 0.5);
                int value = world.getWorldCell(center);
                int type = MaskUtils.getType(value);
                if( type == 0 || type >= colliders.length || colliders[type] == null ) {
                    continue;
                }
                Vec3d normal = new Vec3d();
                double t = colliders[type].intersect(ray, cell, normal);
                if( t < 0 || t > maxLength ) {
                    continue;
                }
                Vec3d point = ray.getDirection().mult(t).addLocal(ray.getOrigin());
                return new BlockIterator.Intersection(point, cell, type, value, normal, t);
            }
            return null;
        }
    }
}
