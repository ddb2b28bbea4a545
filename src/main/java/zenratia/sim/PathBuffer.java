package zenratia.sim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;

/**
 *  Records a path as a series of timed position and rotation frames
 *  so that it can be played back.  Frame times are kept relative to the
 *  first frame, so playback runs from time 0.  Each frame is a
 *  transition from the previous frame to the new one; the first frame
 *  is a transition of no length.
 */
public class PathBuffer {

    private final List<PositionTransition3d> frames = new ArrayList<>();
    private long startTime;
    private PositionTransition3d last;

    public PathBuffer() {
    }

    /**
     *  Adds a frame at the specified time.  Times must not go
     *  backwards.
     */
    public synchronized void addFrame( long time, Vec3d pos, Quatd rotation ) {
        if( last == null ) {
            // The first frame fixes time 0 for the whole path.
            startTime = time;
        }
        // Frames added at 5000 and 5250 are stored at 0 and 250.
        long t = time - startTime;
        // Cloned, so callers can go on reusing their vectors without changing recorded frames.
        PositionTransition3d frame = new PositionTransition3d(t, pos.clone(), rotation.clone(), true);
        // The first frame's previous transition is an identical frame, so it has no length.
        frame.setPreviousTransition(last != null ? last : new PositionTransition3d(t, pos.clone(), rotation.clone(), true));
        frames.add(frame);
        last = frame;
    }

    /**
     *  Returns the time from the first frame to the last.
     */
    public synchronized long getDuration() {
        // Times are relative to the first frame, so the last frame's end time is the duration. An
        // empty buffer gives 0.
        return last == null ? 0 : last.getEndTime();
    }

    /**
     *  Returns a snapshot of the recorded frames in time order.
     */
    public synchronized List<PositionTransition3d> getFrames() {
        // A copy, so frames added later do not show up in a list that is already returned.
        return Collections.unmodifiableList(new ArrayList<>(frames));
    }
}
