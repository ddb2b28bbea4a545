/* Stand-in for the unserved com.simsilica.crig character rig library: a small working version written from its callers. */
package com.simsilica.crig.jme;

import java.util.HashMap;
import java.util.Map;

import com.jme3.anim.SkinningControl;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;

import com.simsilica.crig.AttachmentPoint;

/**
 *  Finds the attachment points of the model it is added to: a joint
 *  of the model's SkinningControl (its attachments node), or else a
 *  child spatial, with the given name.
 */
public class AttachmentControl extends AbstractControl {

    private final Map<String, AttachmentPoint> points = new HashMap<>();

    public AttachmentControl() {
    }

    /**
     *  Returns the named attachment point or null if the model has no
     *  such joint or child.
     */
    public AttachmentPoint getAttachment( String name ) {
        AttachmentPoint result = points.get(name);
        if( result != null || spatial == null ) {
            return result;
        }
        Spatial target = null;
        SkinningControl skinning = findSkinning(spatial);
        if( skinning != null && skinning.getArmature().getJoint(name) != null ) {
            target = skinning.getAttachmentsNode(name);
        } else if( spatial instanceof Node ) {
            target = ((Node)spatial).getChild(name);
        }
        if( target == null ) {
            return null;
        }
        result = new AttachmentPoint(name, target);
        points.put(name, result);
        return result;
    }

    private static SkinningControl findSkinning( Spatial spatial ) {
        SkinningControl[] found = { null };
        spatial.depthFirstTraversal(s -> {
            if( found[0] == null ) {
                found[0] = s.getControl(SkinningControl.class);
            }
        });
        return found[0];
    }

    @Override
    public void setSpatial( Spatial spatial ) {
        super.setSpatial(spatial);
        points.clear();
    }

    @Override
    protected void controlUpdate( float tpf ) {
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }
}
