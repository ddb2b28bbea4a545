/*
 * Runs the real PickState against a small FlatWorld to check which block and face a ray hits.
 * Setup builds the world in a temporary directory and scans the column at x 5, z 5 downward for
 * its top solid cell. It overrides the world lookup so picks go to this world, then attaches the
 * state in a headless application. Setup polls until the state is initialized, and each test runs
 * its pick on the render thread. The tests then assert the hit cell coordinates and the face
 * normal.
 */
package zenratia.client.view;

import com.jme3.app.SimpleApplication;
import com.jme3.system.JmeContext;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.World;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import zenratia.server.FlatWorld;

/**
 *  A pick through the real PickState and block collision system hits the
 *  expected block and face of a small world.
 */
public class PickStateTest {

    private SimpleApplication app;
    private World world;
    private PickState pick;
    private int groundType;
    private int groundY;

    @TempDir
    private File dir;

    @BeforeEach
    public void setUp() throws Exception {
        world = new FlatWorld(42, dir);

        // Find the top of the ground
        for( groundY = 255; groundY >= 0; groundY-- ) {
            groundType = MaskUtils.getType(world.getWorldCell(new Vec3d(5.5, groundY + 0.5, 5.5)));
            if( groundType != 0 ) {
                break;
            }
        }

        pick = new PickState() {
            @Override
            protected World lookupWorld() {
                return world;
            }
        };

        app = new SimpleApplication() {
            @Override
            public void simpleInitApp() {
            }
        };
        app.start(JmeContext.Type.Headless, true);
        app.enqueue(() -> app.getStateManager().attach(pick)).get();
        long timeout = System.currentTimeMillis() + 10000;
        // Attaching only queues the state, and it initializes on a later frame, so the test polls
        // for up to 10 seconds before it picks.
        while( !pick.isInitialized() && System.currentTimeMillis() < timeout ) {
            Thread.sleep(5);
        }
    }

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    @Test
    public void pickDownHitsTheGroundTop() throws Exception {
        // The ray starts 4 blocks above the ground top at the column centre and points straight
        // down, well within the range of 10. It should therefore meet the top face, with normal
        // (0, 1, 0).
        Rayd ray = new Rayd(new Vec3d(5.5, groundY + 4.5, 5.5), new Vec3d(0, -1, 0));

        WorldHit hit = app.enqueue(() -> pick.pick(ray, null, 10)).get();

        assertNotNull(hit.block);
        assertEquals(new Vec3i(5, groundY, 5), hit.block.block);
        assertEquals(0, hit.block.normal.x, 1e-9);
        assertEquals(1, hit.block.normal.y, 1e-9);
        assertEquals(0, hit.block.normal.z, 1e-9);
    }

    @Test
    public void pickSidewaysHitsThePlacedBlockSide() throws Exception {
        // The new block sits one cell above the ground at x 8. A ray from x 5.5 along +x reaches
        // its west face at x 8.0, 2.5 units away, so the expected normal is (-1, 0, 0).
        world.setWorldCell(new Vec3i(8, groundY + 1, 5), groundType);
        Rayd ray = new Rayd(new Vec3d(5.5, groundY + 1.5, 5.5), new Vec3d(1, 0, 0));

        WorldHit hit = app.enqueue(() -> pick.pick(ray, null, 10)).get();

        assertNotNull(hit.block);
        assertEquals(new Vec3i(8, groundY + 1, 5), hit.block.block);
        assertEquals(-1, hit.block.normal.x, 1e-9);
        assertEquals(0, hit.block.normal.y, 1e-9);
        assertEquals(0, hit.block.normal.z, 1e-9);
    }
}
