package zenratia.assembly;

import java.util.Collections;
import java.util.List;

import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

/**
 *  A shape made of parts that move relative to each other at joints,
 *  like a chest with a lid.  Each joint controller names the part
 *  (usually a Group) that its joint moves.
 */
public class AssemblyShape extends MBlockShape {

    private final List<PartJointController> joints;

    public AssemblyShape( Part part, List<PartJointController> joints ) {
        super(part);
        // The list is wrapped, not copied, so later changes to the passed list still show through
        // getJoints().
        this.joints = Collections.unmodifiableList(joints);
    }

    public List<PartJointController> getJoints() {
        return joints;
    }
}
