/*
 * Checks that the hour of the world clock sets the direction of the scene's directional light.
 * Setup registers a WorldTime and a WorldTimeSettingsSystem with a game system manager. It then
 * starts a headless application and attaches a blackboard, the game systems state and an
 * EnvironmentState fed by those time settings. Each probe sets the hour on the render thread and
 * waits two counted frames. It then reads the first DirectionalLight from the root node's local
 * lights.
 */
package zenratia.client.view;

import com.jme3.app.SimpleApplication;
import com.jme3.light.DirectionalLight;
import com.jme3.light.Light;
import com.jme3.math.Vector3f;
import com.jme3.system.JmeContext;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.GameSystemsState;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.WorldTime;

/**
 *  The time of day moves the sun of the EnvironmentState.
 */
public class EnvironmentStateTest {

    private SimpleApplication app;
    /**
     * Incremented on the render thread in simpleUpdate and read by the test thread while it waits,
     * which is why it is atomic.
     */
    private AtomicLong frames = new AtomicLong();
    private WorldTime worldTime;

    @BeforeEach
    public void setUp() throws Exception {
        GameSystemManager systems = new GameSystemManager();
        worldTime = new WorldTime();
        systems.register(WorldTime.class, worldTime);
        WorldTimeSettingsSystem timeSettings = new WorldTimeSettingsSystem();
        systems.register(WorldTimeSettingsSystem.class, timeSettings);

        app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
            }

            @Override
            public void simpleUpdate( float tpf ) {
                frames.incrementAndGet();
            }
        };
        // Passing true makes start block until the headless context is up, so the enqueue below
        // has a running loop to serve it.
        app.start(JmeContext.Type.Headless, true);
        app.enqueue(() -> {
            app.getStateManager().attach(new BlackboardState("session"));
            app.getStateManager().attach(new GameSystemsState(systems, false));
            app.getStateManager().attach(new EnvironmentState(timeSettings));
            // Blocking on get keeps setUp from returning before all three states are attached on
            // the render thread.
            return null;
        }).get();
    }

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    private Vector3f sunDirectionAt( int hour ) throws Exception {
        app.enqueue(() -> {
            // The hour is changed on the render thread, so it cannot race with a frame that is
            // reading it.
            worldTime.setHour(hour);
            return null;
        }).get();
        // Let the time settings and then the environment pick it up
        waitFrames(2);
        return app.enqueue(() -> {
            for( Light light : app.getRootNode().getLocalLightList() ) {
                if( light instanceof DirectionalLight ) {
                    // The direction is cloned so that later frames cannot change the vector the
                    // test is asserting on.
                    return ((DirectionalLight)light).getDirection().clone();
                }
            }
            return null;
        }).get();
    }

    private void waitFrames( int count ) throws Exception {
        // The target is counted from the current frame, e.g. with 40 frames done and count 2 the
        // loop waits for 42. After 10 seconds it returns without failing, and the assertions then
        // see whatever light state exists.
        long end = frames.get() + count;
        long timeout = System.currentTimeMillis() + 10000;
        while( frames.get() < end && System.currentTimeMillis() < timeout ) {
            Thread.sleep(5);
        }
    }

    @Test
    public void timeOfDayMovesTheSun() throws Exception {
        Vector3f morning = sunDirectionAt(6);
        Vector3f noon = sunDirectionAt(12);
        Vector3f evening = sunDirectionAt(18);

        // At noon the sun shines down from high above
        assertTrue(noon.y < -0.9f, "noon:" + noon);
        // At 6:00 and 18:00 it is on the horizon, in the east and the west
        assertEquals(0, morning.y, 0.05f, "morning:" + morning);
        assertEquals(0, evening.y, 0.05f, "evening:" + evening);
        // A directional light's vector is the direction the light travels, so a negative y is
        // downward light. The opposite x signs put the 6:00 and 18:00 sun on opposite sides of the
        // scene.
        assertTrue(morning.x < -0.9f, "morning:" + morning);
        assertTrue(evening.x > 0.9f, "evening:" + evening);
    }
}
