/*
 * Checks that a debug shape whose type has no geometry does not break the shape view state. A
 * headless session app gets a fresh entity data store, an inert avatar state and the shape state.
 * The test then creates one shape entity of type 1 with a spawn position and runs a single shape
 * update by hand. There is no assertion, so the test passes as long as that update does not throw.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zenratia.GameConstants;
import zenratia.client.ui.SessionUiTestApp;
import zenratia.es.debug.DebugShape;

/**
 *  Debug shapes near the avatar come and go with their entities.
 */
public class DebugShapeViewStateTest {

    private SessionUiTestApp app;

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    @Test
    public void shapeOfATypeWithoutGeometryIsSkipped() throws Exception {
        EntityData ed = new DefaultEntityData();
        // Every lifecycle and update method is emptied, so this avatar adds no behaviour of its
        // own to the session.
        AvatarState avatar = new AvatarState() {
            protected void initialize( Application app ) {}
            protected void cleanup( Application app ) {}
            protected void onEnable() {}
            protected void onDisable() {}
            public void update( float tpf ) {}
        };
        // Disabled, so only the test runs its updates
        DebugShapeViewState shapes = new DebugShapeViewState();

        app = SessionUiTestApp.startHeadless();
        // The store is put on the session before the states are attached, so it is already in
        // place when they start up.
        app.session.entityData = ed;
        app.call(() -> {
            app.getStateManager().attachAll(avatar, shapes);
            return null;
        });
        app.frames(3);

        // A shape of type 1 (not the arrow) next to the avatar
        EntityId shape = ed.createEntity();
        ed.setComponents(shape, new DebugShape(1, new Vec3d(1, 1, 1), ColorRGBA.Red, 0),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(1, 1, 1), new Quatd()));
        app.call(() -> {
            // This single manual update is the step under test: it must handle the new type 1
            // shape without throwing.
            shapes.update(0.1f);
            return null;
        });
    }
}
