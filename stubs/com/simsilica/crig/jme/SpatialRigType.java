/* Stand-in for the unserved com.simsilica.crig character rig library: a small working version written from its callers. */
package com.simsilica.crig.jme;

import com.jme3.anim.SkinningControl;
import com.jme3.scene.Spatial;

/**
 *  The kind of rig a character model has, and how to set a loaded
 *  model up for it.
 */
public class SpatialRigType {

    private final String name;

    public SpatialRigType( String name ) {
        this.name = name;
    }

    /**
     *  Puts the model's armature in its bind (rest) pose and gives it an
     *  AttachmentControl if it has none.
     */
    public void configureSpatial( Spatial spatial ) {
        spatial.depthFirstTraversal(s -> {
            SkinningControl skinning = s.getControl(SkinningControl.class);
            if( skinning != null ) {
                skinning.getArmature().applyBindPose();
            }
        });
        if( spatial.getControl(AttachmentControl.class) == null ) {
            spatial.addControl(new AttachmentControl());
        }
    }

    @Override
    public String toString() {
        return "SpatialRigType[" + name + "]";
    }
}
