/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  The collision box of a block type inside its unit cell.
 */
public class Collider {

    private final Vec3d min;
    private final Vec3d max;

    public Collider( Vec3d min, Vec3d max ) {
        this.min = min.clone();
        this.max = max.clone();
    }

    /**
     *  Intersects the ray with this collider placed in the given cell.
     *  Returns the distance along the ray (0 when the ray starts inside)
     *  and puts the normal of the face that was hit into normal, or
     *  returns -1 when the ray misses.  The ray direction must be unit
     *  length.
     */
    public double intersect( Rayd ray, Vec3i cell, Vec3d normal ) {
        Vec3d o = ray.getOrigin();
        Vec3d d = ray.getDirection();
        double tNear = Double.NEGATIVE_INFINITY;
        double tFar = Double.POSITIVE_INFINITY;
        int nearAxis = -1;
        for( int axis = 0; axis < 3; axis++ ) {
            double origin = o.get(axis);
            double dir = d.get(axis);
            double lo = cell.get(axis) + min.get(axis);
            double hi = cell.get(axis) + max.get(axis);
            if( Math.abs(dir) < 1e-12 ) {
                if( origin < lo || origin > hi ) {
                    return -1;
                }
                continue;
            }
            double t1 = (lo - origin) / dir;
            double t2 = (hi - origin) / dir;
            if( t1 > t2 ) {
                double t = t1;
                t1 = t2;
                t2 = t;
            }
            if( t1 > tNear ) {
                tNear = t1;
                nearAxis = axis;
            }
            tFar = Math.min(tFar, t2);
        }
        if( tNear > tFar || tFar < 0 ) {
            return -1;
        }
        normal.set(0, 0, 0);
        if( tNear < 0 || nearAxis < 0 ) {
            // Starts inside: face back along the main direction
            int axis = 0;
            for( int i = 1; i < 3; i++ ) {
                if( Math.abs(d.get(i)) > Math.abs(d.get(axis)) ) {
                    axis = i;
                }
            }
            normal.set(axis, -Math.signum(d.get(axis)));
            return 0;
        }
        normal.set(nearAxis, -Math.signum(d.get(nearAxis)));
        return tNear;
    }
}
