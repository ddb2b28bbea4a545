/* Stand-in for the game's server (not part of this client): plain avatar movement from the players' movement input, with no physics. */
package zenratia.server;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import zenratia.es.MovementInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Moves each avatar every frame by its player's latest MovementInput:
 *  the input's movement, turned by the heading of its facing (so looking
 *  up or down does not walk into the air or the ground), times a fixed
 *  speed, with nothing in the way.  The jump flag makes a plain hop that
 *  comes back down to the height it started from.  The avatars' recent
 *  positions are published as BodyPosition components a few times a
 *  second while they move.
 */
public class AvatarMovementSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(AvatarMovementSystem.class);

    /**
     *  World units per second for a movement input of length 1.
     */
    public static final double SPEED = 5;

    /**
     *  The number of recent frames in each published BodyPosition.
     */
    public static final int FRAMES = 12;

    /**
     *  Nanoseconds between two BodyPositions of a moving avatar.
     */
    public static final long PUBLISH_INTERVAL = 50_000_000L;

    /**
     *  The upward speed of a jump and the gravity that brings it back down.
     */
    public static final double JUMP_SPEED = 6;
    public static final double GRAVITY = 20;

    private final EntityData ed;
    private final LongSupplier clock;
    private final Map<EntityId, Mover> movers = new ConcurrentHashMap<>();

    /**
     *  The clock gives the server time that the frames are stamped with.
     */
    public AvatarMovementSystem( EntityData ed, LongSupplier clock ) {
        this.ed = ed;
        this.clock = clock;
    }

    /**
     *  Starts moving the avatar from the specified position and publishes
     *  its first BodyPosition.
     */
    public void addAvatar( EntityId avatar, Vec3d position, Quatd rotation ) {
        Mover mover = new Mover(avatar, position, rotation);
        mover.addFrame(clock.getAsLong());
        mover.publish();
        movers.put(avatar, mover);
    }

    /**
     *  Stops moving the avatar and returns its last position, or null if it
     *  was not moving.
     */
    public Vec3d removeAvatar( EntityId avatar ) {
        Mover mover = movers.remove(avatar);
        if( mover == null ) {
            return null;
        }
        synchronized( mover ) {
            return mover.position.clone();
        }
    }

    /**
     *  Sets the avatar's movement input, used until the next one arrives.
     */
    public void setInput( EntityId avatar, MovementInput input ) {
        Mover mover = movers.get(avatar);
        if( mover != null ) {
            mover.input = input;
        }
    }

    @Override
    protected void initialize() {
    }

    @Override
    public void update( SimTime time ) {
        long now = clock.getAsLong();
        for( Mover mover : movers.values() ) {
            synchronized( mover ) {
                mover.move(time.getTpf());
                mover.addFrame(now);
                if( mover.moved && now - mover.lastPublish >= PUBLISH_INTERVAL ) {
                    mover.publish();
                    mover.lastPublish = now;
                    mover.moved = false;
                }
            }
        }
    }

    @Override
    protected void terminate() {
    }

    private class Mover {
        private final EntityId avatar;
        private final Vec3d position;
        private final Quatd rotation;
        private volatile MovementInput input;
        private boolean moved;
        private long lastPublish;

        // The recent frames, a ring with 'count' frames ending before 'head'
        private final long[] times = new long[FRAMES];
        private final Vec3d[] positions = new Vec3d[FRAMES];
        private final Quatd[] rotations = new Quatd[FRAMES];
        private int head;
        private int count;

        // Seconds into the current jump, negative when not jumping
        private double jumpTime = -1;
        private double jumpBase;

        public Mover( EntityId avatar, Vec3d position, Quatd rotation ) {
            this.avatar = avatar;
            this.position = position.clone();
            this.rotation = rotation.clone();
        }

        public void move( double tpf ) {
            MovementInput in = input;
            if( in == null || in.getMove() == null || in.getFacing() == null ) {
                return;
            }
            rotation.set(in.getFacing());
            if( (in.getFlags() & 1) != 0 && jumpTime < 0 ) {
                jumpTime = 0;
                jumpBase = position.y;
            }
            if( jumpTime >= 0 ) {
                jumpTime += tpf;
                double height = JUMP_SPEED * jumpTime - 0.5 * GRAVITY * jumpTime * jumpTime;
                if( height <= 0 ) {
                    height = 0;
                    jumpTime = -1;
                }
                position.y = jumpBase + height;
                moved = true;
            }
            Vec3d move = in.getMove();
            if( move.lengthSq() == 0 ) {
                return;
            }
            Vec3d dir = in.getFacing().mult(Vec3d.UNIT_Z);
            Quatd heading = new Quatd().fromAngles(0, Math.atan2(dir.x, dir.z), 0);
            position.addLocal(heading.mult(move).mult(SPEED * tpf));
            moved = true;
        }

        public void addFrame( long time ) {
            times[head] = time;
            positions[head] = position.clone();
            rotations[head] = rotation.clone();
            head = (head + 1) % FRAMES;
            count = Math.min(count + 1, FRAMES);
        }

        /**
         *  Sets a new BodyPosition with the recent frames.  Each one is a new
         *  object, never changed once set, so it can be sent while the next
         *  frames are recorded.
         */
        public void publish() {
            BodyPosition body = new BodyPosition();
            body.initialize(avatar, FRAMES);
            for( int i = 0; i < count; i++ ) {
                int index = (head - count + i + FRAMES) % FRAMES;
                body.addFrame(times[index], positions[index], rotations[index], true);
            }
            ed.setComponent(avatar, body);
        }
    }
}
