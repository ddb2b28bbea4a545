package zenratia.assembly;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A hinge between a part of an assembly and its parent: the part
 *  turns about the axis (in the part's parent space) as the mix of the
 *  joint's verb goes from 0 to 1, from the min angle to the max angle
 *  (radians).  For example a door's hinge answers to "open" and turns
 *  from 0 to pi/2.
 */
public class Joint {

    private final String name;
    private final String verb;
    private final Vec3d axis;
    private final double minAngle;
    private final double maxAngle;

    public Joint( String name, String verb, Vec3d axis, double minAngle, double maxAngle ) {
        this.name = name;
        this.verb = verb;
        // The quaternion formula in getRotation() only gives a unit rotation for a unit axis.
        this.axis = axis.normalize();
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    public String getVerb() {
        return verb;
    }

    /**
     *  Returns the joint's turn for the specified mix: 0 gives the min
     *  angle, 1 the max angle.
     */
    public Quatd getRotation( double mix ) {
        // Linear in mix, and not clamped. With min 0, max pi/2 and a mix of 0.5, the angle is
        // pi/4. A mix outside 0 to 1 goes past the limits.
        double angle = minAngle + (maxAngle - minAngle) * mix;
        double s = Math.sin(angle * 0.5);
        // Axis-angle to quaternion: the axis scaled by sin(angle/2), with w set to cos(angle/2).
        return new Quatd(axis.x * s, axis.y * s, axis.z * s, Math.cos(angle * 0.5));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + name + ", verb=" + verb + ", axis=" + axis
                + ", minAngle=" + minAngle + ", maxAngle=" + maxAngle + "]";
    }
}
