/* Stand-in for the unserved com.simsilica.crig character rig library: a small working version written from its callers. */
package com.simsilica.crig;

import com.jme3.scene.Spatial;

import com.simsilica.mathd.Vec3d;

/**
 *  A named point on a model that follows it, for example a joint's
 *  attachment node.  update() reads its current world position.
 */
public class AttachmentPoint {

    private final String name;
    private final Spatial spatial;
    private final Vec3d translation = new Vec3d();

    public AttachmentPoint( String name, Spatial spatial ) {
        this.name = name;
        this.spatial = spatial;
        update();
    }

    public void update() {
        translation.set(spatial.getWorldTranslation());
    }

    /**
     *  The world position as of the last update().
     */
    public Vec3d getTranslation() {
        return translation;
    }

    @Override
    public String toString() {
        return "AttachmentPoint[" + name + ", " + translation + "]";
    }
}
