/*
 * Runs the models state, and the claim, text and vision states that depend on it, in a headless
 * jME app over a DefaultEntityData. That entity data mirrors every registered component listener
 * into watches, so a test can count the entity watches a state holds and see them released. setUp
 * starts the app, attaches the doubles and the models state, lets two frames pass, then logs each
 * model created or released into events. Tests change entities from the test thread, wait with
 * frames for the states to pick up the changes, and inspect the scene on the render thread through
 * call.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.jme3.system.JmeContext;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityComponentListener;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.es.base.MemStringIndex;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.GameSystemsState;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.GameConstants;
import zenratia.client.BackgroundRetrieverState;
import zenratia.client.GameSessionState;
import zenratia.client.PostProcessingState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.VisionEffectState;
import zenratia.client.view.WorldViewState;
import zenratia.client.view.input.ShellState;
import zenratia.es.ClaimMarker;
import zenratia.es.DebugText;
import zenratia.es.ObjectName;
import zenratia.net.GameSession;

/**
 *  The real ModelViewState over an in-memory EntityData: models come and
 *  go with the entities' shapes and positions.  The session and avatar
 *  states are stood in by small doubles and the models are debug axes,
 *  whose factory needs no assets or shape registry.  The claim, text and
 *  vision states that build on them run over the same EntityData.
 */
public class ModelViewStateTest {

    private SimpleApplication app;
    // The listeners of watched entities, which stay until they are released
    private Set<EntityComponentListener> watches = ConcurrentHashMap.newKeySet();
    /**
     * Each add and remove goes to DefaultEntityData first and is then mirrored in watches, so the
     * set's size tracks the listeners currently registered.
     */
    private EntityData ed = new DefaultEntityData() {
        {
            // Only DefaultEntityData itself makes its own
            setStringIndex(new MemStringIndex());
        }

        @Override
        public void addEntityComponentListener( EntityComponentListener l ) {
            super.addEntityComponentListener(l);
            watches.add(l);
        }

        @Override
        public void removeEntityComponentListener( EntityComponentListener l ) {
            super.removeEntityComponentListener(l);
            watches.remove(l);
        }
    };
    /**
     * The avatar's position starts at (40,65,40). Tests move it with setObject, and every
     * reference handed out by TestAvatar sees the new version.
     */
    private VersionedHolder<Vec3d> avatarPos = new VersionedHolder<>(new Vec3d(40, 65, 40));
    private ModelViewState models;
    private List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Incremented on the render thread in simpleUpdate and polled from the test thread by frames,
     * hence volatile.
     */
    private volatile long frameCount;

    @BeforeEach
    public void setUp() throws Exception {
        app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
                // Lemur's globals are set up as the app starts, before any state attached
                // afterwards asks for them.
                GuiGlobals.initialize(this);
            }

            @Override
            public void simpleUpdate( float tpf ) {
                frameCount++;
            }
        };
        // Headless with waitFor true: the call returns once the update loop runs, so the enqueued
        // calls below are served.
        app.start(JmeContext.Type.Headless, true);
        // Only the axes type is registered with a factory, and DebugAxesFactory needs no assets.
        // Shapes of any other type, such as none.none below, therefore get no model.
        models = new ModelViewState() {
            @Override
            protected ModelFactory createFactory( Application app, GameSessionState session ) {
                TypeBasedModelFactory result = new TypeBasedModelFactory();
                result.registerFactory(TYPE_AXES, new DebugAxesFactory(createAxes()));
                return result;
            }
        };
        // All four are attached in one render-thread task, and the two frames that follow let them
        // initialize before the listener is added.
        call(() -> {
            AppStateManager sm = app.getStateManager();
            sm.attach(new TestSession());
            sm.attach(new TimeState());
            sm.attach(new TestAvatar());
            sm.attach(models);
            return null;
        });
        frames(2);
        // Events are logged as created:<id> and released:<id> strings, so tests can compare the
        // whole sequence with a List.
        call(() -> {
            models.addModelListener(new ModelListener() {
                public void modelCreated( Model model ) {
                    events.add("created:" + model.getEntityId());
                }
                public void modelReleased( Model model ) {
                    events.add("released:" + model.getEntityId());
                }
            });
            return null;
        });
    }

    @AfterEach
    public void tearDown() {
        // Waits for the app to stop, so each test runs on a fresh app and its own entity data.
        app.stop(true);
    }

    @Test
    public void modelFollowsShapeAndSpawnPosition() throws Exception {
        EntityId near = ed.createEntity();
        EntityId far = ed.createEntity();
        // near is 10 in x and 5 in z from the avatar at (40,65,40). far sits thousands of units
        // away and must not get a model.
        Vec3d pos = new Vec3d(50, 66, 45);
        ed.setComponents(near, ShapeInfo.create("debug.axes", 1, ed),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, pos, new Quatd()));
        ed.setComponents(far, ShapeInfo.create("debug.axes", 1, ed),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(5000, 66, 5000), new Quatd()));
        // Two frames let the models state see the new components before its results are read.
        frames(2);

        Spatial spatial = call(() -> {
            assertNull(models.getModel(far), "too far away to be seen");
            Model model = models.getModel(near);
            assertNotNull(model);
            Spatial s = model.getSpatial();
            // The model's spatial hangs directly under the object root, and its cull hint is not
            // Always.
            assertSame(models.getObjectRoot(), s.getParent());
            assertNotEquals(Spatial.CullHint.Always, s.getCullHint());
            // Placed relative to the x/z origin of the avatar's leaf
            Vec3i origin = GameConstants.LEAF_GRID.getContainingCell(avatarPos.getObject()).getWorldOrigin();
            // x and z are taken relative to the avatar's leaf origin while y stays at world
            // height, so y is 66 whatever the origin.
            Vector3f expected = new Vector3f((float)(pos.x - origin.x), (float)pos.y, (float)(pos.z - origin.z));
            assertEquals(expected, s.getLocalTranslation());
            // getModelPosition still reports the world position given in SpawnPosition, not the
            // shifted scene translation.
            assertEquals(pos, models.getModelPosition(near));
            return s;
        });
        // Exactly one creation: the far entity never produced a model event.
        assertEquals(List.of("created:" + near), events);

        // Removing only the shape is enough to release the model and detach its spatial from the
        // scene.
        ed.removeComponent(near, ShapeInfo.class);
        frames(2);

        call(() -> {
            assertNull(models.getModel(near));
            assertNull(spatial.getParent());
            return null;
        });
        assertEquals(List.of("created:" + near, "released:" + near), events);
    }

    @Test
    public void bodyPositionMovesTheModel() throws Exception {
        EntityId mob = ed.createEntity();
        BodyPosition body = new BodyPosition();
        // Here the position comes from a BodyPosition rather than a SpawnPosition; the frame added
        // at time 0 places the model at (42,70,43).
        body.initialize(mob, 12);
        body.addFrame(0, new Vec3d(42, 70, 43), new Quatd(), true);
        ed.setComponents(mob, ShapeInfo.create("debug.axes", 1, ed), body);
        frames(2);

        call(() -> {
            assertNotNull(models.getModel(mob));
            assertEquals(new Vec3d(42, 70, 43), models.getModelPosition(mob));
            return null;
        });

        // Removing the whole entity releases the model just as removing its shape does.
        ed.removeEntity(mob);
        frames(2);
        call(() -> {
            assertNull(models.getModel(mob));
            return null;
        });
        assertEquals(List.of("created:" + mob, "released:" + mob), events);
    }

    @Test
    public void claimAreaWithoutItsAreaComponent() throws Exception {
        ClaimViewState claims = new ClaimViewState();
        EntityId area = ed.createEntity();
        EntityId marker = ed.createEntity();
        // The area entity has no ClaimArea (yet)
        ed.setComponents(area, new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(41, 65, 41), new Quatd()));
        // The marker points at the area entity, while the area itself only has a position.
        ed.setComponents(marker, new ClaimMarker(area, 1),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(42, 65, 42), new Quatd()));
        // Baseline taken before the claim state exists, so the later counts ignore the models
        // state's own listeners.
        int before = watches.size();
        call(() -> {
            app.getStateManager().attach(claims);
            return null;
        });
        frames(2);
        call(() -> {
            // The disabled state updates itself when asked for permissions
            claims.getPerms(new Vec3i(41, 65, 41));
            // Exactly one new watch, for the area the marker refers to.
            assertEquals(before + 1, watches.size());
            // The avatar walks into the next cell
            avatarPos.setObject(new Vec3d(80, 65, 40));
            // Asked again after the move; any exception raised here fails the test through call.
            claims.getPerms(new Vec3i(41, 65, 41));
            return null;
        });
        // Removed from the test thread with no frames waited, so only the getPerms call below can
        // bring the state up to date.
        ed.removeEntity(marker);
        call(() -> {
            claims.getPerms(new Vec3i(41, 65, 41));
            assertEquals(before, watches.size(), "the area's watch goes with its last marker");
            return null;
        });
    }

    @Test
    public void textViewsLetGoOfReleasedModelsAndGoneEntities() throws Exception {
        // Both names and debug text are shown, so the entity below gets a name node and a top node
        // under the object root.
        ObjectTextViewState texts = new ObjectTextViewState();
        texts.setShowObjectNames(true);
        texts.setShowDebugText(true);
        call(() -> {
            AppStateManager sm = app.getStateManager();
            // States the text view looks up, reduced to empty hooks. The string retriever answers
            // synchronously with "name" plus the id.
            sm.attach(new BlackboardState("global"));
            sm.attach(new GameSystemsState());
            sm.attach(new ShellState() {
                protected void initialize( Application app ) {}
                protected void cleanup( Application app ) {}
                protected void onEnable() {}
                protected void onDisable() {}
            });
            sm.attach(new BackgroundRetrieverState("none") {
                protected void initialize( Application app ) {}
                protected void cleanup( Application app ) {}
                public void getString( int id, Consumer<String> result ) {
                    result.accept("name" + id);
                }
            });
            sm.attach(texts);
            return null;
        });
        EntityId id = ed.createEntity();
        // Shape, name, debug text and a position near the avatar: enough for a model plus both
        // text nodes.
        ed.setComponents(id, ShapeInfo.create("debug.axes", 1, ed), new ObjectName(7), new DebugText("text"),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(42, 66, 42), new Quatd()));
        frames(3);
        Spatial[] nodes = call(() -> new Spatial[] { models.getModel(id).getSpatial(),
                                                     models.getObjectRoot().getChild("top:" + id),
                                                     models.getObjectRoot().getChild("name:" + id) });
        assertNotNull(nodes[1]);
        assertNotNull(nodes[2]);

        // A shape with no model factory releases the model, the texts stay
        ed.setComponent(id, ShapeInfo.create("none.none", 1, ed));
        frames(3);
        Vector3f namePos = call(() -> {
            // The old spatial is moved far off and its world transform refreshed, so a name node
            // still tracking it would move too.
            nodes[0].setLocalTranslation(100, 0, 100);
            nodes[0].updateGeometricState();
            return nodes[2].getLocalTranslation().clone();
        });
        frames(3);
        call(() -> {
            assertNull(nodes[1].getParent(), "no spatial to sit on");
            assertEquals(namePos, nodes[2].getLocalTranslation(), "the released spatial is not followed");
            return null;
        });

        ed.removeEntity(id);
        frames(3);
        call(() -> {
            // Once the entity is gone, its top text is no longer held.
            assertNull(texts.getTopText(id, false));
            return null;
        });
    }

    @Test
    public void visionEffectsLetGoOfTheAvatar() throws Exception {
        int before = watches.size();
        VisionEffectState vision = new VisionEffectState();
        call(() -> {
            AppStateManager sm = app.getStateManager();
            // Disabled stand-ins of the states it looks up
            for( BaseAppState state : new BaseAppState[] {
                    new ConnectionState(null, null, 0, null) {
                        protected void initialize( Application app ) {}
                        protected void cleanup( Application app ) {}
                        public EntityData getEntityData() { return ed; }
                    },
                    new PostProcessingState() {
                        protected void initialize( Application app ) {}
                        protected void cleanup( Application app ) {}
                    },
                    new WorldViewState() {
                        protected void initialize( Application app ) {}
                        protected void cleanup( Application app ) {}
                    },
                    new TerrainState(null) {
                        protected void initialize( Application app ) {}
                    },
                    new FarTerrainState(null) {
                        protected void initialize( Application app ) {}
                    },
                    new EnvironmentState(null) {
                        protected void initialize( Application app ) {}
                        protected void cleanup( Application app ) {}
                    } } ) {
                state.setEnabled(false);
                sm.attach(state);
            }
            // Added only when absent, since a state of that class may already be attached.
            if( sm.getState(AnimationState.class) == null ) {
                sm.attach(new AnimationState());
            }
            sm.attach(vision);
            return null;
        });
        frames(2);
        // The vision state adds one watch, on the avatar.
        assertEquals(before + 1, watches.size());
        // Detaching must drop that watch once the state has been cleaned up over the next frames.
        call(() -> app.getStateManager().detach(vision));
        frames(2);
        assertEquals(before, watches.size(), "the avatar's watch goes with the state");
    }

    /**
     *  Runs the task on the render thread; failed assertions in it fail the test.
     */
    protected <T> T call( Callable<T> task ) throws Exception {
        try {
            return app.enqueue(() -> {
                try {
                    return task.call();
                } catch( Throwable t ) {
                    // Any Throwable from the task is wrapped, so it leaves the callable as a
                    // checked exception the future can carry.
                    throw new ExecutionException(t);
                }
            }).get();
        } catch( ExecutionException e ) {
            // get may wrap the task's failure once more, so the cause is unwrapped through both
            // ExecutionException layers when both are present. An assertion failure is an Error
            // and is rethrown as is, so JUnit reports it as a failed assertion.
            Throwable cause = e.getCause() instanceof ExecutionException ? e.getCause().getCause() : e.getCause();
            if( cause instanceof Error ) {
                throw (Error)cause;
            }
            // Any other cause keeps its ExecutionException wrapper.
            throw e;
        }
    }

    protected void frames( int count ) throws Exception {
        // Waits for count more updates: with frameCount at 10 and count 2, it returns once
        // simpleUpdate has brought it to 12, polling every 2 ms.
        long end = frameCount + count;
        while( frameCount < end ) {
            Thread.sleep(2);
        }
    }

    /**
     * Session double with every lifecycle hook emptied, so attaching it runs none of the real
     * session's setup. It serves the shared ed and a game session that ignores every call.
     */
    private class TestSession extends GameSessionState {
        TestSession() {
            super(null, true);
        }

        @Override
        public void stateAttached( AppStateManager stateManager ) {
        }

        @Override
        public void stateDetached( AppStateManager stateManager ) {
        }

        @Override
        public void initialize( Application app ) {
        }

        @Override
        public void cleanup( Application app ) {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }

        @Override
        public EntityData getEntityData() {
            return ed;
        }

        @Override
        public GameSession getGameSession() {
            // A new proxy on each call, and every method of it returns null.
            return (GameSession)Proxy.newProxyInstance(GameSession.class.getClassLoader(),
                                                       new Class<?>[] { GameSession.class }, (p, m, a) -> null);
        }
    }

    /**
     * Avatar double with empty hooks and a fixed entity id of 99. Its position references all read
     * avatarPos, so setting avatarPos moves the avatar for every state holding one.
     */
    private class TestAvatar extends AvatarState {
        @Override
        protected void initialize( Application app ) {
        }

        @Override
        protected void cleanup( Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        protected void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }

        @Override
        public EntityId getAvatarId() {
            return new EntityId(99);
        }

        @Override
        public VersionedReference<Vec3d> createPositionReference() {
            return avatarPos.createReference();
        }
    }
}
