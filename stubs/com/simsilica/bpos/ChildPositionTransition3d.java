/* Stand-in for the unserved com.simsilica.bpos library: a small working position transition written from its callers. */
package com.simsilica.bpos;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The move of a body between two time-stamped frames.  Positions are
 *  interpolated linearly and rotations spherically for times between the
 *  two frames.
 */
public class ChildPositionTransition3d {

    private final long startTime;
    private final Vec3d startPos;
    private final Quatd startRot;
    private final boolean startVisible;
    private final long endTime;
    private final Vec3d endPos;
    private final Quatd endRot;
    private final boolean endVisible;

    public ChildPositionTransition3d( long startTime, Vec3d startPos, Quatd startRot, boolean startVisible,
                                      long endTime, Vec3d endPos, Quatd endRot, boolean endVisible ) {
        this.startTime = startTime;
        this.startPos = startPos;
        this.startRot = startRot;
        this.startVisible = startVisible;
        this.endTime = endTime;
        this.endPos = endPos;
        this.endRot = endRot;
        this.endVisible = endVisible;
    }

    /**
     *  Returns how far the time is from the start frame (0) to the end
     *  frame (1), kept within 0..1 when clamp is true.
     */
    protected double getMix( long time, boolean clamp ) {
        if( endTime == startTime ) {
            return time < startTime ? 0 : 1;
        }
        double mix = (double)(time - startTime) / (endTime - startTime);
        if( clamp ) {
            mix = Math.max(0, Math.min(1, mix));
        }
        return mix;
    }

    /**
     *  Returns a new vector with the position at the specified time.
     */
    public Vec3d getPosition( long time, boolean clamp ) {
        return new Vec3d().interpolateLocal(startPos, endPos, getMix(time, clamp));
    }

    /**
     *  Returns a new quaternion with the rotation at the specified time.
     */
    public Quatd getRotation( long time, boolean clamp ) {
        return new Quatd().slerpLocal(startRot, endRot, getMix(time, clamp));
    }

    /**
     *  Returns the visibility of the frame that the time has reached.
     */
    public boolean isVisible( long time ) {
        return time < endTime ? startVisible : endVisible;
    }

    @Override
    public String toString() {
        return "ChildPositionTransition3d[" + startTime + ":" + startPos + " -> " + endTime + ":" + endPos + "]";
    }
}
