/*
 * Drives BlockManipulator on a headless jME application with do-nothing avatar, block type
 * selection and claim states, and records what it hands to a proxy game session and to a stub
 * world. start attaches the states on the render thread and waits for them to initialize. Each
 * test then builds and triggers the manipulator inside app.enqueue and waits on the returned
 * future, so the recorded lists are complete when the assertions run. CopyOnWriteArrayList holds
 * the records because they are written on the render thread and read on the test thread.
 */
package zenratia.client.view.input;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.World;
import com.simsilica.mworld.net.client.WorldClientService;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zenratia.client.GameSessionState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.object.ClaimViewState;
import zenratia.es.ClaimPermissions;
import zenratia.net.GameSession;
import zenratia.sim.BlockHit;

/**
 *  A block placed through the block tool reaches the session as the
 *  startFilling action of the tool with the hit, the cell in front of the
 *  hit face and the selected block type, and is set in the world only where
 *  the player may add blocks.
 */
public class BlockManipulatorTest {

    private SimpleApplication app;

    // The avatar, without its input and views
    private AvatarState avatar = new AvatarState() {
        // Empty lifecycle and update hooks leave only what the manipulator reads from the avatar.
        // The state still becomes initialized once attached, which start waits for.
        protected void initialize( Application app ) {}
        protected void cleanup( Application app ) {}
        protected void onEnable() {}
        protected void onDisable() {}
        public void update( float tpf ) {}
    };

    @AfterEach
    public void tearDown() {
        // Passing true makes stop wait until the app has shut down, so the next test starts with a
        // fresh app.
        app.stop(true);
    }

    /**
     *  The block type selection, without its input and views.
     */
    private static BlockTypeSelectionState selecting( int type ) {
        // getSelectedType is fixed to the given type, so the manipulator places that block
        // whatever the palette would hold.
        return new BlockTypeSelectionState() {
            protected void initialize( Application app ) {}
            protected void cleanup( Application app ) {}
            protected void onEnable() {}
            protected void onDisable() {}
            public void update( float tpf ) {}
            public int getSelectedType() {
                return type;
            }
        };
    }

    /**
     *  Starts a headless app with the avatar and the given states, and waits
     *  until they are initialized.
     */
    private void start( AppState... states ) throws Exception {
        app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
            }
        };
        // With true, start returns only after the headless context is running, so the enqueue
        // below has a render loop to run on.
        app.start(JmeContext.Type.Headless, true);
        app.enqueue(() -> {
            app.getStateManager().attach(avatar);
            app.getStateManager().attachAll(states);
            return null;
        }).get();
        // States initialize on later frames rather than at attach. This loop polls every 5 ms for
        // up to 10 seconds until the avatar and the last given state report initialized, and on
        // timeout it simply returns. states must hold at least one entry, or indexing the last one
        // throws.
        long timeout = System.currentTimeMillis() + 10000;
        while( !(avatar.isInitialized() && states[states.length - 1].isInitialized())
               && System.currentTimeMillis() < timeout ) {
            Thread.sleep(5);
        }
    }

    @Test
    public void placingABlockSendsTheFillActionWithTheHit() throws Exception {
        int grass = BlockTypeIndex.findType(new BlockName("grass", "cube"));
        int dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"));

        // The session records what reaches it
        List<Object[]> actions = new CopyOnWriteArrayList<>();
        // Every method of the proxy returns null; only runAction calls are recorded, as their raw
        // argument arrays.
        GameSession session = (GameSession)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { GameSession.class }, (proxy, method, args) -> {
                    if( "runAction".equals(method.getName()) ) {
                        actions.add(args);
                    }
                    return null;
                });
        GameSessionState sessionState = new GameSessionState(null, true) {
            @Override
            public GameSession getGameSession() {
                return session;
            }

            @Override
            public World getWorld() {
                return null;
            }
        };

        start(selecting(dirt));

        EntityId tool = new EntityId(7);
        // The hit lands on top of the block at (5,63,5) with face normal (0,1,0). The cell in
        // front is therefore (5,63,5)+(0,1,0) = (5,64,5), the position the fill action must carry.
        BlockHit hit = new BlockHit(new Vec3d(5.5, 64, 5.5), new Vec3i(5, 63, 5), grass, grass, new Vec3d(0, 1, 0));
        app.enqueue(() -> {
            BlockManipulator manipulator = new BlockManipulator(sessionState, avatar, null, text -> {});
            manipulator.setTarget(tool);
            manipulator.altPressBlock(hit);
            return null;
        }).get();

        assertEquals(1, actions.size());
        Object[] action = actions.get(0);
        // runAction receives the tool target, the action name and an array of the action's own
        // arguments, in that order.
        assertEquals(tool, action[0]);
        assertEquals("startFilling", action[1]);
        // The hit, the fill cell as a Vec3d and the selected dirt type, compared element by
        // element.
        assertArrayEquals(new Object[] { hit, new Vec3d(5, 64, 5), dirt }, (Object[])action[2]);
    }

    @Test
    public void fillingIntoAForeignClaimSetsNoCell() throws Exception {
        int grass = BlockTypeIndex.findType(new BlockName("grass", "cube"));
        int dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"));
        Vec3i fill = new Vec3i(5, 64, 5);

        // An empty world that records the cells set in it
        List<Vec3i> cellsSet = new CopyOnWriteArrayList<>();
        // getWorldCell answers 0 for every position and setLocalWorldCell only records the
        // location, so any cell the manipulator sets shows up in cellsSet.
        WorldClientService world = new WorldClientService() {
            public int getWorldCell( Vec3d pos ) {
                return 0;
            }

            public boolean setLocalWorldCell( Vec3i loc, int value ) {
                cellsSet.add(loc);
                return true;
            }
        };
        GameSession session = (GameSession)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { GameSession.class }, (proxy, method, args) -> null);
        GameSessionState sessionState = new GameSessionState(null, true) {
            public GameSession getGameSession() {
                return session;
            }

            public World getWorld() {
                return world;
            }
        };
        // The fill cell lies in another player's claim, the clicked block in none
        ClaimViewState claims = new ClaimViewState() {
            protected void initialize( Application app ) {}
            protected void cleanup( Application app ) {}
            protected void onEnable() {}
            protected void onDisable() {}
            public ClaimPermissions getPerms( Vec3i loc ) {
                // Entity 9 holds the fill cell with no access, and every other location gets owner
                // permissions, so only the fill cell is refused.
                return fill.equals(loc) ? ClaimPermissions.createNoAccess(new EntityId(9))
                                        : ClaimPermissions.createOwnerPermissions(null);
            }
        };

        // claims goes last so that start waits until it is initialized before the click.
        start(selecting(dirt), claims);

        BlockHit hit = new BlockHit(new Vec3d(5.5, 64, 5.5), new Vec3i(5, 63, 5), grass, grass, new Vec3d(0, 1, 0));
        app.enqueue(() -> {
            BlockManipulator manipulator = new BlockManipulator(sessionState, avatar, null, text -> {});
            manipulator.setTarget(new EntityId(7));
            manipulator.altClickBlock(hit);
            return null;
        }).get();

        // The fill cell (5,64,5) is refused, so nothing may be set there; the message lists any
        // cells that were.
        assertTrue(cellsSet.isEmpty(), "cells set:" + cellsSet);
    }
}
