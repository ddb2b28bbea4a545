/*
 * Drives the local avatar's view from the server-side body position and feeds player input back
 * through the game session. Each frame, update eases the field of view, advances any record or
 * playback tape, and sends the WalkHandler's forces, rotation and flag bits unless a playback is
 * running. It then reads the interpolated BodyPosition frame to refresh the view, eye and camera
 * holders and place the jME camera, and pushes local light and underwater changes to the
 * environment and post-processing. The versioned holders are shared by reference with other
 * states, including through the session blackboard. initialize must run before update, and
 * onEnable binds input delegates that onDisable removes.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.renderer.Camera;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.input.AbstractMovementTarget;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.GridCell;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.trans.PositionTransition3d;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.GameSystemsState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.MainGameFunctions;
import zenratia.client.PostProcessingState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.TimeState;
import zenratia.client.view.input.ShellState;
import zenratia.es.MovementInput;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;
import zenratia.shell.AbstractShellCommand;
import zenratia.shell.CommandShell;
import zenratia.sim.PathBuffer;
import zenratia.world.local.LocalSpace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The state that helps drive the movement of the avatar.  Takes
 *  user input and sends it to the server.
 *
 */
public class AvatarState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    /**
     * These are mapped to keys in initialize, but they only reach the WalkHandler while the state
     * is enabled, because onEnable adds the delegates.
     */
    public static final FunctionId F_SUPER_RUN = new FunctionId("Movement", "Super Run");
    public static final FunctionId F_JUMP      = new FunctionId("Movement", "Jump");
    public static final FunctionId F_WALK      = new FunctionId("Movement", "Walk/Jog");

    public static final double DISTANCE_EPSILON = 0.0001;
    public static final double ROTATION_EPSILON = 0.0001;
    /**
     * This is the square of 0.0001, so updateAvatarPosition compares squared distances without a
     * square root.
     */
    public static final double DISTANCE_EPSILON_SQ = 1e-08;

    private EntityData ed;
    private EntityId avatarId;
    /**
     * Set once in initialize, so references created from it see a single version change when the
     * avatar id is first known.
     */
    private VersionedHolder<EntityId> avatarIdHolder = new VersionedHolder<>();
    private GameSession session;
    /**
     * Registered with the session state in initialize and removed in cleanup.
     */
    private SessionObserver sessionObserver = new SessionObserver();

    private EnvironmentState environment;

    private World world;
    private MBlockCollisionSystem collisionSystem;

    /**
     * Starts 0.8 above the spawn location, then follows the raw body frame position; initialize
     * publishes this holder on the session blackboard as "position".
     */
    private VersionedHolder<Vec3d> viewPosition = new VersionedHolder<>(new Vec3d());
    private VersionedHolder<Quatd> viewOrientation = new VersionedHolder<>(new Quatd());

    private Camera camera;

    /**
     * MovementState drives this target while the state is enabled; its rotation steers the camera,
     * the view ray and the input sent to the session.
     */
    private WalkHandler movementHandler = new WalkHandler();

    /**
     * The eye is always the view position plus 1.5 up, while the camera position adds
     * calculateCameraOffset, which depends on the third-person distance.
     */
    private VersionedHolder<Vec3d> eyePosition = new VersionedHolder<>(new Vec3d());
    private VersionedHolder<Vec3d> cameraPosition = new VersionedHolder<>(new Vec3d());
    /**
     * Given the WalkHandler's own rotation instance by its setRotation.
     */
    private VersionedHolder<Quatd> cameraOrientation = new VersionedHolder<>(new Quatd());

    // Drag-locked mouse: click-drag limits the view rotation and zooms the view
    private boolean dragLocked = false;
    /**
     * Freelook angles captured when the drag lock starts; they become the centre that the damped
     * drag rotation is measured from.
     */
    private double savedYaw;
    private double savedPitch;
    /**
     * Damped angles computed in update while locked in first person; on unlock they become the
     * freelook angles, so the view does not jump.
     */
    private double draggedYaw;
    private double draggedPitch;
    private Quatd lockOrientation = new Quatd();
    /**
     * originalFov is captured at lock time. targetFov and fovDelta drive easing in update, where
     * fovDelta sets both direction and rate and is scaled by fovSpeed per second.
     */
    private float originalFov = GameConstants.DEFAULT_FOV;
    private float targetFov = GameConstants.DEFAULT_FOV;
    private float fovDelta = 0;
    private float fovSpeed = 5f;

    private WatchedEntity self;
    private TimeState time;
    private JobState workers;

    private LocalSpace localSpace;
    /**
     * Non-null from queuing until its runOnUpdate clears it. Its queued flag tells updateCamera
     * whether a reload is still waiting for a worker.
     */
    private LocalSpaceUpdater localSpaceUpdater;

    // Tracks light changes at the local position to adjust the environment lighting
    private VersionedReference<Integer> lightRef;

    // Tracks the underwater level for the post-processing
    private VersionedReference<Double> underwaterRef;

    // Used to capture a camera path and play it back
    private PathBuffer pathBuffer;
    private TapeTask tape;

    // True while a recorded camera path is being played back
    private boolean playback = false;

    // 0 == first person
    // 1,2,3
    private int thirdPersonDistance = 0;

    /**
     * Applied in onEnable and re-checked every update, so a settings change reaches MovementState
     * without re-enabling.
     */
    private VersionedReference<Boolean> invertYRef;

    /**
     * Gates behaviour: above 0 the FOV eases, and above 1 first-person drag rotation is damped.
     * With the value 2, both apply.
     */
    private int phase = 2;

    public AvatarState() {
    }

    public EntityId getAvatarId() {
        return avatarId;
    }

    public VersionedReference<EntityId> createAvatarIdReference() {
        return avatarIdHolder.createReference();
    }

    /**
     * Sets flag bit 2 in the sent movement input and also starts or ends the drag lock.
     */
    public void setPrimaryDrag( boolean primaryDrag ) {
        movementHandler.setPrimaryDrag(primaryDrag);

        setDragLocked(primaryDrag);
    }

    /**
     * Repeating the current value returns early, so the saved angles are not overwritten. Locking
     * saves yaw and pitch, zeroes the pitch and remembers the FOV. Unlocking in third person snaps
     * back to the saved freelook angles, while in first person it keeps the damped angles the view
     * already shows.
     */
    protected void setDragLocked( boolean dragLocked ) {
        if( this.dragLocked == dragLocked ) {
            return;
        }

        this.dragLocked = dragLocked;

        // Initialize the movement state for whatever is next
        MovementState moveState = getState(MovementState.class, true);

        if( dragLocked ) {
            // Remember our freelook pitch and yaw
            savedYaw = moveState.getYaw();
            savedPitch = moveState.getPitch();

            // and set to nominal pitch
            moveState.setPitch(0);

            // Captured only when the lock begins, so every later resetFov returns to the FOV that
            // was active before locking.
            originalFov = getState(CameraState.class).getFieldOfView();

            // Save our current rotation so that it can be enforced while locked.
            lockOrientation.set(movementHandler.rotation);
        } else {
            // When we're not first person, we want to snap our yaw to instantly
            // match look direction.
            if( thirdPersonDistance > 0 ) {
                moveState.setYaw(savedYaw);
                moveState.setPitch(savedPitch);
            } else {
                moveState.setYaw(draggedYaw);
                moveState.setPitch(draggedPitch);
            }
        }
        resetFov();
    }

    /**
     * Sets up easing that update carries out. When unlocked or in third person it eases back to
     * originalFov; when locked in first person it widens by 15, so a camera at 60 with an original
     * of 60 gets a target of 75 and a delta of +15. With phase 0, fovDelta becomes 0, so update
     * does not touch the camera.
     */
    protected void resetFov() {
        if( !dragLocked || thirdPersonDistance > 0 ) {
            if( phase > 0 ) {
                targetFov = originalFov;
                fovDelta = targetFov - getState(CameraState.class).getFieldOfView();
            } else {
                // Set it immediately
                targetFov = originalFov;
                fovDelta = 0;
            }
        } else {
            if( thirdPersonDistance == 0 ) {
                if( phase > 0 ) {
                    targetFov = originalFov + 15;
                    fovDelta = targetFov - getState(CameraState.class).getFieldOfView();
                } else {
                    // Set it immediately
                    targetFov = originalFov;
                    fovDelta = 0;
                }
            }
        }
    }

    public boolean isDragLocked() {
        return dragLocked;
    }

    /**
     * Cycles 0, 1, 2, 3, then back to 0, which calculateCameraOffset turns into first person or 3,
     * 4 and 5 units behind. The FOV is only recomputed while locked, because the lock's widening
     * depends on first versus third person.
     */
    public void toggleThirdPerson() {
        thirdPersonDistance++;
        if( thirdPersonDistance > 3 ) {
            thirdPersonDistance = 0;
        }

        if( dragLocked ) {
            resetFov();
        }
    }

    /**
     * There is no range check. Values above 3 push the camera further back, values of 0 or below
     * count as first person, and the next toggle wraps anything above 3 back to 0.
     */
    public void setThirdPersonDistance( int thirdPersonDistance ) {
        this.thirdPersonDistance = thirdPersonDistance;
    }

    public int getThirdPersonDistance() {
        return thirdPersonDistance;
    }

    public Vec3d getPosition() {
        return viewPosition.getObject();
    }

    public Vec3d getEyePosition() {
        return eyePosition.getObject();
    }

    public Vec3d getCameraPosition() {
        return cameraPosition.getObject();
    }

    public Quatd getViewFacing() {
        return viewOrientation.getObject();
    }

    public Quatd getCameraFacing() {
        return cameraOrientation.getObject();
    }

    public VersionedReference<Vec3d> createPositionReference() {
        return viewPosition.createReference();
    }

    public VersionedReference<Quatd> createOrientationReference() {
        return viewOrientation.createReference();
    }

    public VersionedReference<Vec3d> createEyePositionReference() {
        return eyePosition.createReference();
    }

    public VersionedReference<Vec3d> createCameraPositionReference() {
        return cameraPosition.createReference();
    }

    public VersionedReference<Quatd> createCameraOrientationReference() {
        return cameraOrientation.createReference();
    }

    /**
     * Wraps a radian value, and its toString prints the value in degrees.
     */
    private class Angle {
        public double radians;

        public Angle( double radians ) {
            this.radians = radians;
        }

        @Override
        public String toString() {
            return "Angle[" + Math.toDegrees(radians) + "]";
        }
    }

    /**
     * Rotates +Z by the input rotation and starts the ray at the eye rather than the camera, so in
     * third person picks still come from the avatar's head.
     */
    public Rayd getViewRay() {
        Vec3d dir = movementHandler.rotation.mult(Vec3d.UNIT_Z);

        // Just in case it's not
        dir.normalizeLocal();
        Rayd ray = new Rayd(eyePosition.getObject(), dir);
        return ray;
    }

    /**
     * The direction is used exactly as given and is not normalized here.
     */
    public Rayd getViewRay( Vec3d dir ) {
        Rayd ray = new Rayd(eyePosition.getObject(), dir);
        return ray;
    }

    /**
     * add returns a new vector, so the held eye position is left unchanged by the offset.
     */
    public Rayd getViewRay( Vec3d offset, Vec3d dir ) {
        Vec3d loc = eyePosition.getObject().add(offset);
        Rayd ray = new Rayd(loc, dir);
        return ray;
    }

    /**
     * While world is null this returns an empty iterator instead of using collisionSystem;
     * otherwise it yields block intersections along the ray up to distance.
     */
    public Iterator<BlockIterator.Intersection> pick( Rayd ray, int distance ) {
        // If world is null then we've been detached already
        // but a scheduled task hasn't canceled yet... so
        // let's avoid an NPE.
        if( world == null ) {
            List<BlockIterator.Intersection> empty = Collections.emptyList();
            return empty.iterator();
        }

        return collisionSystem.rayIterator(ray, distance);
    }

    /**
     * Has the same null-world guard, then picks along the current view ray from the eye.
     */
    public Iterator<BlockIterator.Intersection> pick( int distance ) {
        // If world is null then we've been detached already
        // but a scheduled task hasn't canceled yet... so
        // let's avoid an NPE.
        if( world == null ) {
            List<BlockIterator.Intersection> empty = Collections.emptyList();
            return empty.iterator();
        }

        return pick(getViewRay(), distance);
    }

    public LocalSpace getLocalSpace() {
        return localSpace;
    }

    /**
     * Replaces any earlier buffer and tape. From then on, each update appends a camera frame until
     * stop is called.
     */
    public void record() {
        log.info("record()");
        pathBuffer = new PathBuffer();
        tape = new RecordTask(pathBuffer);
    }

    /**
     * Without a recorded buffer this does nothing. The PlayTask constructor switches the state
     * into playback mode.
     */
    public void play() {
        log.info("play()");
        if( pathBuffer == null ) {
            // Then we can't play a buffer
            return;
        }
        tape = new PlayTask(pathBuffer);
    }

    /**
     * Drops the active tape but keeps pathBuffer, so play can replay the last recording after a
     * stop.
     */
    public void stop() {
        log.info("stop()");
        tape = null;
        playback = false;
    }

    /**
     * Order matters: the session, world and entity data must be fetched before the spawn lookup,
     * and localSpace must exist before updateCamera is called.
     */
    @Override
    protected void initialize( Application app ) {
        // Get the environment for lighting
        environment = getState(EnvironmentState.class, true);

        // Grab our game settings
        invertYRef = getState(GameSettingsState.class, true).createInvertYRef();


        // Map input functions
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        // Both control keys trigger super run. Jump also accepts joystick button 2.
        inputMapper.map(F_SUPER_RUN, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SUPER_RUN, KeyInput.KEY_RCONTROL);

        inputMapper.map(F_JUMP, KeyInput.KEY_SPACE);
        inputMapper.map(F_JUMP, Button.JOYSTICK_BUTTON2);

        inputMapper.map(F_WALK, KeyInput.KEY_X);

        // The holders themselves are stored on the blackboard, so readers see the same versioned
        // objects this state updates.
        BlackboardState blackboard = getState("session", BlackboardState.class, true);
        blackboard.set("position", viewPosition);
        blackboard.set("orientation", viewOrientation);

        camera = getState(CameraState.class, true).getCamera();

        ed = getState(ConnectionState.class, true).getEntityData();

        this.time = getState(TimeState.class, true);

        GameSessionState sessionState = getState(GameSessionState.class, true);
        sessionState.addGameSessionListener(sessionObserver);
        session = sessionState.getGameSession();

        avatarId = session.getAvatar();
        avatarIdHolder.setObject(avatarId);

        // Get the world
        world = sessionState.getWorld();

        // Builds a collider for every registered block type; the resulting collision system serves
        // only the pick methods here.
        Collider[] colliders = new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes());
        collisionSystem = new MBlockCollisionSystem(world, colliders);

        log.info("Avatar:" + avatarId);

        // Prefer the spawn position from the local game systems and
        // fall back to the avatar entity's component.
        SpawnPosition pos = getState(GameSystemsState.class, true).get(SpawnPosition.class);
        // Falls back to the SpawnPosition component on the avatar entity when the game systems
        // have none.
        if( pos == null ) {
            log.warn("Player spawn position is missing from game systems");
            pos = ed.getComponent(avatarId, SpawnPosition.class);
        }
        log.info("spawn:" + pos);

        // The view position sits 0.8 above spawn, while the eye and camera offsets are measured
        // from the spawn location itself.
        viewPosition.setObject(pos.getLocation().add(0, 0.8, 0));
        viewOrientation.setObject(pos.getOrientation());
        eyePosition.setObject(pos.getLocation().add(calculateEyeOffset()));
        cameraPosition.setObject(pos.getLocation().add(calculateCameraOffset()));

        this.workers = getState(JobState.class);

        this.localSpace = new LocalSpace(world);
        lightRef = localSpace.getLightValue().createReference();
        underwaterRef = localSpace.getUnderwaterValue().createReference();
        // Positions the local space at spawn before the first frame, looking along +Z rotated by
        // the spawn orientation.
        updateCamera(cameraPosition.getObject(), pos.getOrientation().mult(Vec3d.UNIT_Z));

        // Get our self entity so we can watch the position
        self = ed.watchEntity(avatarId, BodyPosition.class);
        // The watch tracks the BodyPosition component so update can notice when it is added or
        // replaced.
        log.info("self:" + self);
        BodyPosition bPos = self.get(BodyPosition.class);
        log.info("self pos:" + bPos);

        if( bPos != null ) {
            // Prepares the component for this avatar before any frames are read; update repeats
            // this whenever the watched component changes.
            bPos.initialize(avatarId, 12);
        }

        // If we are in single player mode then we can add extra commands
        if( getState(HostedGameState.class) != null
            && getState(HostedGameState.class).isSinglePlayer() ) {

            // Added only in a hosted single-player game. Each command tells the session and then
            // runs the matching local record, play or stop.
            CommandShell clientShell = getState(ShellState.class, true).getClientShell();
            clientShell.addCommand("record", new RecordCommand());
            clientShell.addCommand("stop", new StopCommand());
            clientShell.addCommand("play", new PlayCommand());
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // Releases the local space and the avatar watch created in initialize; the session
        // listener is removed only if that state still exists.
        localSpace.release();
        self.release();
        // The underwater effects that this game turned on end with it
        getState(PostProcessingState.class).setWaterLevel(0);

        // The session state is looked up without the required flag, so cleanup still completes if
        // that state is already gone.
        GameSessionState sessionState = getState(GameSessionState.class, false);
        if( sessionState != null ) {
            sessionState.removeGameSessionListener(sessionObserver);
        }
    }

    /**
     * Handing movementHandler to MovementState is what makes move and setRotation start arriving.
     */
    @Override
    protected void onEnable() {
        getState(MovementState.class, true).setMovementTarget(movementHandler);

        // Add all of the input handlers... this doesn't actually cause them to
        // trigger but just makes sure that when this state is enabled, they will.
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // These delegates pass the InputState, so holding the key keeps super run or jump on and
        // releasing it clears them.
        inputMapper.addDelegate(F_SUPER_RUN, movementHandler, "setSuperRun", true);
        inputMapper.addDelegate(F_JUMP, movementHandler, "setJump", true);
        // This delegate passes no argument, so each activation flips between walking and normal
        // speed.
        inputMapper.addDelegate(F_WALK, movementHandler, "toggleWalk");

        inputMapper.addDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");

        getState(MovementState.class, true).setInvertPitch(invertYRef.get());
    }

    @Override
    protected void onDisable() {
        // Clearing the target stops rotation and force updates, so send keeps repeating the last
        // values.
        getState(MovementState.class, true).setMovementTarget(null);

        // Remove all of the input handlers
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(F_SUPER_RUN, movementHandler, "setSuperRun");
        inputMapper.removeDelegate(F_JUMP, movementHandler, "setJump");
        inputMapper.removeDelegate(F_WALK, movementHandler, "toggleWalk");

        inputMapper.removeDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");
    }

    /**
     * The steps run in this order: FOV easing, invert-Y sync, tape, input send and camera
     * rotation, avatar position, local space, then lighting and underwater.
     */
    public void update( float tpf ) {

        // Eases the FOV toward the target and clamps it when it passes. With a delta of +15, tpf
        // 0.016 and speed 5, the FOV gains 1.2 per frame and is clamped at the target after about
        // 13 frames.
        if( fovDelta != 0 ) {
            float fov = getState(CameraState.class).getFieldOfView();
            fov += fovDelta * tpf * fovSpeed;
            if( fovDelta > 0 ) {
                if( fov > targetFov ) {
                    fov = targetFov;
                    fovDelta = 0;
                }
            } else {
                if( fov < targetFov ) {
                    fov = targetFov;
                    fovDelta = 0;
                }
            }
            getState(CameraState.class).setFieldOfView(fov);
        }

        if( invertYRef.update() ) {
            getState(MovementState.class, true).setInvertPitch(invertYRef.get());
        }

        // A tape returning false is dropped. RecordTask always returns true, so only stop ends a
        // recording.
        if( tape != null ) {
            if( !tape.update(time.getTime()) ) {
                tape = null;
            }
        }

        // During playback no movement input is sent, and PlayTask owns the camera location and
        // rotation.
        if( !playback ) {
            movementHandler.send();

            // In third person while drag locked, no rotation is set here, so the camera keeps its
            // last rotation.
            if( !dragLocked ) {
                // If the mouse drag rotate is not enabled, then just set our
                // camera orientation to the input rotation directly.
                camera.setRotation(movementHandler.rotation.toQuaternion());
            } else if( thirdPersonDistance == 0 ) {
                // If we are doing the mouse drag rotation,
                // then let's have limited freedom of movement
                if( phase > 1 ) {
                MovementState moveState = getState(MovementState.class, true);
                double yaw = moveState.getYaw();
                double pitch = moveState.getPitch();

                // Wraps the yaw difference across ±π. For example, with saved 3.0 and yaw -3.0 the
                // raw delta is -6.0, which becomes (-3.0 + 2π) - 3.0 ≈ 0.283.
                double yawDelta = yaw - savedYaw;
                if( yawDelta > Math.PI ) {
                    yawDelta = yaw - (savedYaw + Math.PI*2);
                } else if( yawDelta < -Math.PI ) {
                    yawDelta = (yaw+Math.PI*2) - savedYaw;
                }
                double pitchDelta = pitch - savedPitch;
                // Only half the yaw and a quarter of the pitch movement reach the camera, so the
                // view stays near the locked direction; the 0.283 delta gives a dragged yaw of
                // about 3.142.
                draggedYaw = savedYaw + yawDelta*0.5;
                draggedPitch = savedPitch + pitchDelta*0.25;
                Quatd temp = new Quatd().fromAngles(draggedPitch, draggedYaw, 0);
                camera.setRotation(temp.toQuaternion());
            } else {
                    // Set our dragged values to the saved values.
                    draggedYaw = savedYaw;
                    // With phase 1 or below, unlocking restores the exact freelook angles from
                    // before the lock.
                    draggedPitch = savedPitch;
                }
            }
        }

        // When the component changes, it is re-initialized and no position is read this frame; the
        // next frame reads it.
        if( self.applyChanges() ) {
            log.info("self changes");

            BodyPosition bPos = self.get(BodyPosition.class);
            log.info("self pos update:" + bPos);
            if( bPos != null ) {
                bPos.initialize(avatarId, 12);
            }
        } else {
            // Just find out the current position
            BodyPosition bPos = self.get(BodyPosition.class);
            // Runs every frame without a component change, including frames where the component is
            // null.
            updateAvatarPosition(bPos);
        }

        // Applied before checking lightRef and underwaterRef, so those references can observe
        // values changed by this call.
        localSpace.applyWorldUpdates();

        // The sun level maps to an environment override: 3 or below gives 1, 9 or above gives 0,
        // and values between are linear, so a sun of 6 gives 1 - 3/6 = 0.5.
        if( lightRef.update() ) {
            int sun = localSpace.getLightValue().getSun();

            double override = 0;
            if( sun <= 3 ) {
                override = 1;
            } else if( sun < 9 ) {
                // Let's inverse lerp this range
                override = 1 - (sun - 3) / 6.0;
            }
            environment.setLocalOverrideTarget(override);
        }

        if( underwaterRef.update() ) {
            // Adjust the post-processing water level
            if( underwaterLevel != underwaterRef.get() ) {
                // The last level sent is kept in underwaterLevel, so post-processing is only
                // called when the value actually differs; cleanup resets it to 0.
                underwaterLevel = underwaterRef.get();
                getState(PostProcessingState.class).setWaterLevel(underwaterLevel);
            }
        }
    }

    private double underwaterLevel = 0;

    /**
     * Counts consecutive frames without a BodyPosition, so the warning is logged once and the
     * resume message reports how many frames were missed.
     */
    private int nullCount = 0;

    /**
     * Interpolates the body frame at the current time, refreshes the view, eye and camera holders,
     * then places the jME camera in cell-local coordinates.
     */
    protected void updateAvatarPosition( BodyPosition bPos ) {

        // Look up the avatar position for the current time
        long t = time.getTime();

        if( bPos == null ) {
            nullCount++;
            if( nullCount == 1 ) {
                log.warn("Body position is null");
            }
            return;
        }

        if( nullCount > 0 ) {
            log.info("Body position resumed after:" + nullCount + " missed frames");
            nullCount = 0;
        }

        // With no frame at time 0 the method waits silently; any other time without a frame is
        // logged and skipped.
        ChildPositionTransition3d frame = bPos.getFrame(t);
        if( frame == null ) {
            if( t == 0 ) {
                // Let's wait for a real frame...
            } else {
                log.warn("no transition frame for time:" + t);
            }
            return;
        }

        // This v is mutated below for the camera, so the holders receive a clone or a new sum made
        // before those changes.
        Vec3d v = frame.getPosition(t, true);

        boolean cameraMoved = false;
        // The view and eye only move when the change exceeds 0.0001 units, which limits version
        // bumps for listeners while the avatar is standing still.
        if( v.distanceSq(viewPosition.getObject()) > DISTANCE_EPSILON_SQ ) {
            viewPosition.setObject(v.clone());
            eyePosition.setObject(v.add(calculateEyeOffset()));

            cameraMoved = true;
        }

        Quatd q = frame.getRotation(t, true);
        // Forced true, so any frame that is found recomputes the camera position and re-checks the
        // local space, even without movement.
        cameraMoved = true;
        viewOrientation.setObject(q.clone());

        if( cameraMoved ) {
            cameraPosition.setObject(v.add(calculateCameraOffset()));
            // The look direction comes from the input rotation, not the body rotation, so the
            // local space follows where the player is looking.
            updateCamera(cameraPosition.getObject(), movementHandler.rotation.mult(Vec3d.UNIT_Z));
        }

        // The camera location is relative to the containing leaf cell
        GridCell cell = GameConstants.LEAF_GRID.getContainingCell(v);

        // Only x and z are made relative to the leaf cell, so the float camera gets cell-local
        // horizontal values while y stays at world height.
        v.x -= cell.getWorldOrigin().x;
        v.z -= cell.getWorldOrigin().z;

        // The offset is recomputed from the camera's current direction, so it matches the value
        // stored in cameraPosition this frame.
        v.addLocal(calculateCameraOffset());

        camera.setLocation(v.toVector3f());
    }

    /**
     * The local space position comes from the cameraPosition holder. When updatePosition reports
     * that a reload is needed, a job is queued unless one is still waiting for a worker.
     */
    protected void updateCamera( Vec3d cam, Vec3d look ) {

        if( localSpace.updatePosition(cameraPosition.getObject(), look) ) {
            // Then the local space needs reloading... off thread.
            if( localSpaceUpdater == null || !localSpaceUpdater.queued ) {
                // A job that a worker has already started has queued set to false, so a second
                // reload can be queued while it runs.
                log.info("queuing LocalSpaceUpdater");
                localSpaceUpdater = new LocalSpaceUpdater();
                workers.execute(localSpaceUpdater, -1);
            }
        }
    }

    /**
     * Returns a new vector on each call, so callers can add it to positions or mutate it freely.
     */
    protected Vec3d calculateEyeOffset() {
        // Make the eye offset 1.5 meters off of anchor
        return new Vec3d(0, 1.5, 0);
    }

    /**
     * First person puts the camera 1.5 up and 0.1 ahead along the view direction. In third person
     * it sits 3 + (distance - 1) units behind, so distance 2 multiplies the direction by -4.
     */
    protected Vec3d calculateCameraOffset() {
        // Make the eye offset 1.5 meters off of anchor
        Vec3d eye = new Vec3d(0, 1.5, 0);
        if( thirdPersonDistance > 0 ) {
            int zoomOut = thirdPersonDistance-1;
            Vec3d back = new Vec3d(camera.getDirection().mult(-3-zoomOut));
            eye.addLocal(back);
        } else {
            Vec3d fwd = new Vec3d(camera.getDirection().mult(0.1f));
            eye.addLocal(fwd);
        }
        return eye;
    }

    /**
     * Only logs avatar changes; avatarId and its holder are not updated here.
     */
    private class SessionObserver extends DefaultGameSessionListener {

        @Override
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
        }
    }

    /**
     * MovementState feeds rotation and forces into this handler, and update calls send each
     * non-playback frame to forward them to the session.
     */
    public class WalkHandler extends AbstractMovementTarget {

        private Quatd rotation = new Quatd();
        private Vec3d forces = new Vec3d();

        private MovementInput lastSent = null;

        private boolean superRun = false;
        private boolean jump = false;
        private boolean walk = false;

        /**
         * The bits are 1 for jump, 2 for primary drag and 4 for secondary drag, so jumping while
         * primary dragging gives 3. Super run and walk only scale forces.
         */
        private int flags = 0;

        private boolean primaryDrag = false;
        private boolean secondaryDrag = false;

        public WalkHandler() {
        }

        /**
         * Toggles on each activation. Super run takes priority in move while both are set.
         */
        public void toggleWalk() {
            walk = !walk;
            log.info("walk:" + walk);
        }

        public void setSuperRun( InputState state ) {
            superRun = state == InputState.Positive;
        }

        public void setJump( InputState state ) {
            jump = state == InputState.Positive;
            resetFlags();
        }

        public void setPrimaryDrag( boolean primaryDrag ) {
            this.primaryDrag = primaryDrag;
            resetFlags();
        }

        public void setSecondaryDrag( boolean secondaryDrag ) {
            this.secondaryDrag = secondaryDrag;
            resetFlags();
        }

        /**
         * Rebuilds the bits from scratch, so clearing one boolean always clears its bit.
         */
        protected void resetFlags() {
            this.flags = 0;
            if( jump ) {
                flags |= 1;
            }
            if( primaryDrag ) {
                flags |= 2;
            }
            if( secondaryDrag ) {
                flags |= 4;
            }
        }

        /**
         * Scales the incoming forces: super run multiplies by 4 and walk by 0.5, so (0, 0, 1)
         * becomes (0, 0, 4) or (0, 0, 0.5).
         */
        @Override
        public void move( Quatd rotation, Vec3d movementForces, double tpf ) {
            this.rotation.set(rotation);

            if( superRun ) {
                forces.set(movementForces.mult(4));
            } else if( walk ) {
                // Walking moves at half speed
                forces.set(movementForces.mult(0.5));
            } else {
                forces.set(movementForces);
            }
        }

        /**
         * Also publishes the rotation through cameraOrientation, which holds this handler's own
         * Quatd instance.
         */
        @Override
        public void setRotation( Quatd rotation ) {
            this.rotation.set(rotation);
            cameraOrientation.setObject(this.rotation);
        }

        @Override
        public Quatd getRotation() {
            return rotation;
        }

        /**
         * Sends even when nothing changed. The clones keep the sent input independent of later
         * move calls on this handler.
         */
        public void send() {
            MovementInput move = new MovementInput(forces.clone(), rotation.clone(), (byte)flags);
            lastSent = move;
            session.setMovementInput(move);
        }
    }

    /**
     * The argument string is ignored, as it is in the play and stop commands.
     */
    private class RecordCommand extends AbstractShellCommand {
        public RecordCommand() {
            super("Records the movement of the player.");
        }

        @Override
        public Object execute( CommandShell shell, String args ) {
            session.executeCommand("record", avatarId);
            record();
            return null;
        }
    }

    private class PlayCommand extends AbstractShellCommand {
        public PlayCommand() {
            super("Plays back previously recorded player movement.");
        }

        @Override
        public Object execute( CommandShell shell, String args ) {
            session.executeCommand("play", avatarId);
            play();
            return null;
        }
    }

    private class StopCommand extends AbstractShellCommand {
        public StopCommand() {
            super("Stops and playback or recording.");
        }

        @Override
        public Object execute( CommandShell shell, String args ) {
            session.executeCommand("stop", avatarId);
            stop();
            return null;
        }
    }

    /**
     * update receives the TimeState time and returns false when the tape has finished, which makes
     * AvatarState drop it.
     */
    private interface TapeTask {

        public long getDuration();
        public boolean update( long time );
    }

    /**
     * Stores the camera's location and rotation each frame with the current time. The location is
     * the cell-local value set by updateAvatarPosition.
     */
    private class RecordTask implements TapeTask {
        PathBuffer buffer;

        public RecordTask( PathBuffer buffer ) {
            this.buffer = buffer;
        }

        public long getDuration() {
            return buffer.getDuration();
        }

        public boolean update( long time ) {
            Vec3d pos = new Vec3d(camera.getLocation());
            Quatd quat = new Quatd(camera.getRotation());
            buffer.addFrame(time, pos, quat);
            return true;
        }
    }

    /**
     * Drives the camera from recorded transitions and sets playback so update stops sending input
     * and rotating the camera.
     */
    private class PlayTask implements TapeTask {

        PathBuffer buffer;
        private List<PositionTransition3d> frames = new ArrayList<>();

        private PositionTransition3d currentFrame;
        private Long startTime = null;
        private long currentTime;

        private int currentIndex;

        /**
         * Needs at least one recorded frame, because the constructor reads index 0 immediately.
         */
        public PlayTask( PathBuffer buffer ) {
            this.buffer = buffer;
            frames = buffer.getFrames();
            currentTime = 0;
            currentIndex = 0;
            currentFrame = frames.get(currentIndex);

            // When we create this thing we are in playback mode.
            playback = true;
        }

        /**
         * Returns -1 until the first update, then the time elapsed since it.
         */
        public long getDuration() {
            return startTime == null ? -1 : currentTime - startTime;
        }

        /**
         * When the frames run out, playback is cleared before returning false, so input resumes on
         * the same frame the tape is dropped.
         */
        public boolean update( long time ) {

            if( !advance(time) ) {
                playback = false;
                return false;
            }

            camera.setLocation(currentFrame.getPosition(currentTime, true).toVector3f());
            camera.setRotation(currentFrame.getRotation(currentTime, true).toQuaternion());
            return true;
        }

        /**
         * Converts the time into elapsed time since the first update. It keeps the current frame
         * while that frame covers the time, and otherwise scans forward without ever going back.
         */
        protected boolean advance( long time ) {
            if( startTime == null ) {
                startTime = time;
                time = 0;
            } else {
                time = time - startTime;
            }

            if( currentFrame.containsTime(time) ) {
                currentTime = time;
                return true;
            }

            // If we are here then we need to switch frames
            while( currentIndex < frames.size() ) {
                // The scan starts at currentIndex, so a time before the current frame skips ahead
                // until a frame matches or the list ends.
                currentFrame = frames.get(currentIndex);
                if( currentFrame.containsTime(time) ) {
                    currentTime = time;
                    return true;
                }
                currentIndex++;
            }

            // Else we run out of frames to animate
            return false;
        }
    }

    /**
     * Reloads the local space on a worker thread and clears AvatarState's reference on the update
     * thread once it is done.
     */
    private class LocalSpaceUpdater implements Job {

        private volatile boolean queued;

        public LocalSpaceUpdater() {
            // Set until a worker starts the reload, so updateCamera does not queue another
            queued = true;
        }

        /**
         * Clearing queued before reload lets updateCamera queue another reload if the position
         * changes again during this one.
         */
        public void runOnWorker() {
            queued = false;
            localSpace.reload();
        }

        public double runOnUpdate() {
            // Clears the reference on the update thread once the job is done, letting updateCamera
            // queue a new one; a newer job queued during this reload keeps its reference.
            if( localSpaceUpdater == this ) {
                localSpaceUpdater = null;
            }
            return 0;
        }
    }
}
