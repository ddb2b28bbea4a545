/* Stand-in for the unserved com.simsilica.bpos library: a small working body position component written from its callers. */
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The recent positions of a moving body: a small ring of time-stamped
 *  frames (position, rotation, visibility) from which the position at a
 *  given time is interpolated.
 *
 *  <p>The producer adds frames with addFrame(); a viewer calls
 *  initialize() once it has the component and then getFrame() with the
 *  time it displays.  The frames are kept in private, non-final fields of
 *  serializable types (arrays of long, Vec3d, Quatd and boolean) so that
 *  the component and its frames can be sent over zay-es-net with jME's
 *  FieldSerializer (Vec3d and Quatd must be registered too).  A sender that
 *  keeps adding frames should send a component that is not modified while
 *  it is being sent.</p>
 */
public class BodyPosition implements EntityComponent {

    private EntityId entityId;
    private long[] times;
    private Vec3d[] positions;
    private Quatd[] rotations;
    private boolean[] visibility;
    // Index of the next frame to write and number of frames held
    private int head;
    private int count;

    public BodyPosition() {
    }

    /**
     *  Prepares the component for use by the body with the specified id,
     *  keeping at most size frames.  Frames already held (for example
     *  frames that came with the component over the network) are kept,
     *  newest first, up to the new size.
     */
    public synchronized void initialize( EntityId entityId, int size ) {
        this.entityId = entityId;
        if( times != null && times.length == size ) {
            return;
        }
        long[] newTimes = new long[size];
        Vec3d[] newPositions = new Vec3d[size];
        Quatd[] newRotations = new Quatd[size];
        boolean[] newVisibility = new boolean[size];
        int keep = Math.min(count, size);
        // Copy the newest 'keep' frames, oldest of them first
        for( int i = 0; i < keep; i++ ) {
            int src = index(count - keep + i);
            newTimes[i] = times[src];
            newPositions[i] = positions[src];
            newRotations[i] = rotations[src];
            newVisibility[i] = visibility[src];
        }
        this.times = newTimes;
        this.positions = newPositions;
        this.rotations = newRotations;
        this.visibility = newVisibility;
        this.count = keep;
        this.head = keep % size;
    }

    /**
     *  Adds a frame for the specified time.  Frames are expected in time
     *  order; when the ring is full the oldest frame is dropped.
     */
    public synchronized void addFrame( long time, Vec3d pos, Quatd rot, boolean visible ) {
        if( times == null ) {
            throw new IllegalStateException("BodyPosition is not initialized");
        }
        times[head] = time;
        positions[head] = pos.clone();
        rotations[head] = rot.clone();
        visibility[head] = visible;
        head = (head + 1) % times.length;
        if( count < times.length ) {
            count++;
        }
    }

    /**
     *  Returns the transition between the two frames that surround the
     *  specified time.  Before the oldest frame this is the transition
     *  from the oldest frame, after the newest frame the transition to the
     *  newest frame; with a single frame both ends are that frame.  Returns
     *  null if there are no frames.
     */
    public synchronized ChildPositionTransition3d getFrame( long time ) {
        if( count == 0 ) {
            return null;
        }
        if( count == 1 ) {
            int i = index(0);
            return createTransition(i, i);
        }
        // Find the first frame newer than the time, frames are oldest first
        int next = 1;
        while( next < count - 1 && times[index(next)] <= time ) {
            next++;
        }
        return createTransition(index(next - 1), index(next));
    }

    // Ring index of the i-th oldest frame
    private int index( int i ) {
        return (head - count + i + times.length) % times.length;
    }

    private ChildPositionTransition3d createTransition( int from, int to ) {
        return new ChildPositionTransition3d(times[from], positions[from], rotations[from], visibility[from],
                                             times[to], positions[to], rotations[to], visibility[to]);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[entityId=" + entityId + ", frames=" + count + "]";
    }
}
