/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A named piece of a shape, placed relative to its parent.
 */
public abstract class Part {

    private final String name;
    private Vec3d localPosition = new Vec3d();
    private Quatd localOrientation = new Quatd();

    protected Part( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLocalPosition( Vec3d localPosition ) {
        this.localPosition = localPosition.clone();
    }

    public Vec3d getLocalPosition() {
        return localPosition;
    }

    public void setLocalOrientation( Quatd localOrientation ) {
        this.localOrientation = localOrientation.clone();
    }

    public Quatd getLocalOrientation() {
        return localOrientation;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
