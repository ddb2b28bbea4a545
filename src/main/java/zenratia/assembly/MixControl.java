package zenratia.assembly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jme3.math.Quaternion;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.control.AbstractControl;
import com.jme3.util.clone.Cloner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Moves the joint nodes of an assembly's spatial by the mix of each
 *  joint's verb.  Each joint node turns away from the rotation it had
 *  when it was added.  Mix changes are applied on the next update.
 */
public class MixControl extends AbstractControl {

    static Logger log = LoggerFactory.getLogger(MixControl.class);

    private List<JointNode> joints = new ArrayList<>();
    private Map<String, Double> mixes = new HashMap<>();
    /**
     * Set by addJoint(), by a real mix change and by cloning. While it is false, updates leave
     * every node alone.
     */
    private boolean changed;

    public MixControl() {
    }

    /**
     *  Adds a joint that moves the specified node.
     */
    public void addJoint( Joint joint, Node node ) {
        joints.add(new JointNode(joint, node));
        changed = true;
    }

    public boolean hasJoints() {
        return !joints.isEmpty();
    }

    /**
     *  Sets the mix (0 to 1, as a Number) of the joints that answer to
     *  the verb.
     */
    public void setMix( String verb, Object mix ) {
        // The mix must be a Number. Anything else throws ClassCastException, and null throws
        // NullPointerException.
        double value = ((Number)mix).doubleValue();
        Double old = mixes.put(verb, value);
        // old is unboxed here, so values are compared, not Double references.
        if( old == null || old != value ) {
            changed = true;
        }
    }

    @Override
    protected void controlUpdate( float tpf ) {
        if( !changed ) {
            return;
        }
        changed = false;
        for( JointNode jn : joints ) {
            Double mix = mixes.get(jn.joint.getVerb());
            // A verb that has never been set counts as mix 0, which is the joint's min angle.
            double value = mix == null ? 0 : mix;
            Quaternion turn = jn.joint.getRotation(value).toQuaternion();
            // The turn is always composed with the stored rest rotation rather than with the
            // current one, so repeated updates never compound.
            jn.node.setLocalRotation(jn.rest.mult(turn));
        }
    }

    @Override
    protected void controlRender( RenderManager rm, ViewPort vp ) {
    }

    @Override
    public void cloneFields( Cloner cloner, Object original ) {
        super.cloneFields(cloner, original);
        List<JointNode> clonedJoints = new ArrayList<>();
        for( JointNode jn : joints ) {
            // The Cloner returns the node's copy from the same cloning pass. The joint and the
            // rest quaternion are shared with the original.
            clonedJoints.add(new JointNode(jn.joint, cloner.clone(jn.node), jn.rest));
        }
        this.joints = clonedJoints;
        this.mixes = new HashMap<>(mixes);
        // Forces the clone to pose its nodes on its first update.
        this.changed = true;
    }

    private static class JointNode {
        private final Joint joint;
        private final Node node;
        private final Quaternion rest;

        public JointNode( Joint joint, Node node ) {
            // Cloned so that later rotations of the node don't move its rest pose.
            this(joint, node, node.getLocalRotation().clone());
        }

        public JointNode( Joint joint, Node node, Quaternion rest ) {
            this.joint = joint;
            this.node = node;
            this.rest = rest;
        }
    }
}
