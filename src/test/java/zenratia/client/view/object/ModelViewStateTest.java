package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppStateManager;
import com.jme3.math.Vector3f;
import com.jme3.scene.Spatial;
import com.jme3.system.JmeContext;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.net.TimeState;
import zenratia.client.view.AvatarState;

/**
 *  The real ModelViewState over an in-memory EntityData: models come and
 *  go with the entities' shapes and positions.  The session and avatar
 *  states are stood in by small doubles and the models are debug axes,
 *  whose factory needs no assets or shape registry.
 */
public class ModelViewStateTest {

    private SimpleApplication app;
    private EntityData ed = new DefaultEntityData();
    private VersionedHolder<Vec3d> avatarPos = new VersionedHolder<>(new Vec3d(40, 65, 40));
    private ModelViewState models;
    private List<String> events = new CopyOnWriteArrayList<>();
    private volatile long frameCount;

    @BeforeEach
    public void setUp() throws Exception {
        app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
                GuiGlobals.initialize(this);
            }

            @Override
            public void simpleUpdate( float tpf ) {
                frameCount++;
            }
        };
        app.start(JmeContext.Type.Headless, true);
        models = new ModelViewState() {
            @Override
            protected ModelFactory createFactory( Application app, GameSessionState session ) {
                TypeBasedModelFactory result = new TypeBasedModelFactory();
                result.registerFactory(TYPE_AXES, new DebugAxesFactory(createAxes()));
                return result;
            }
        };
        call(() -> {
            AppStateManager sm = app.getStateManager();
            sm.attach(new TestSession());
            sm.attach(new TimeState());
            sm.attach(new TestAvatar());
            sm.attach(models);
            return null;
        });
        frames(2);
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
        app.stop(true);
    }

    @Test
    public void modelFollowsShapeAndSpawnPosition() throws Exception {
        EntityId near = ed.createEntity();
        EntityId far = ed.createEntity();
        Vec3d pos = new Vec3d(50, 66, 45);
        ed.setComponents(near, ShapeInfo.create("debug.axes", 1, ed),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, pos, new Quatd()));
        ed.setComponents(far, ShapeInfo.create("debug.axes", 1, ed),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(5000, 66, 5000), new Quatd()));
        frames(2);

        Spatial spatial = call(() -> {
            assertNull(models.getModel(far), "too far away to be seen");
            Model model = models.getModel(near);
            assertNotNull(model);
            Spatial s = model.getSpatial();
            assertSame(models.getObjectRoot(), s.getParent());
            assertNotEquals(Spatial.CullHint.Always, s.getCullHint());
            // Placed relative to the x/z origin of the avatar's leaf
            Vec3i origin = GameConstants.LEAF_GRID.getContainingCell(avatarPos.getObject()).getWorldOrigin();
            Vector3f expected = new Vector3f((float)(pos.x - origin.x), (float)pos.y, (float)(pos.z - origin.z));
            assertEquals(expected, s.getLocalTranslation());
            assertEquals(pos, models.getModelPosition(near));
            return s;
        });
        assertEquals(List.of("created:" + near), events);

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
        body.initialize(mob, 12);
        body.addFrame(0, new Vec3d(42, 70, 43), new Quatd(), true);
        ed.setComponents(mob, ShapeInfo.create("debug.axes", 1, ed), body);
        frames(2);

        call(() -> {
            assertNotNull(models.getModel(mob));
            assertEquals(new Vec3d(42, 70, 43), models.getModelPosition(mob));
            return null;
        });

        ed.removeEntity(mob);
        frames(2);
        call(() -> {
            assertNull(models.getModel(mob));
            return null;
        });
        assertEquals(List.of("created:" + mob, "released:" + mob), events);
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
                    throw new ExecutionException(t);
                }
            }).get();
        } catch( ExecutionException e ) {
            Throwable cause = e.getCause() instanceof ExecutionException ? e.getCause().getCause() : e.getCause();
            if( cause instanceof Error ) {
                throw (Error)cause;
            }
            throw e;
        }
    }

    protected void frames( int count ) throws Exception {
        long end = frameCount + count;
        while( frameCount < end ) {
            Thread.sleep(2);
        }
    }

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
    }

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
        public VersionedReference<Vec3d> createPositionReference() {
            return avatarPos.createReference();
        }
    }
}
