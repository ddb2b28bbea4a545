package zenratia.assembly;

/**
 *  Ties a joint to the part of an assembly shape that the joint moves.
 */
public class PartJointController {

    private final Joint joint;
    /**
     * Stored untyped. Nothing checks that it is a part of the shape.
     */
    private final Object target;

    public PartJointController( Joint joint, Object target ) {
        this.joint = joint;
        this.target = target;
    }

    public Joint getJoint() {
        return joint;
    }

    /**
     *  Returns the part that the joint moves.
     */
    public Object getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[joint=" + joint + ", target=" + target + "]";
    }
}
