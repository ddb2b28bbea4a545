package zenratia.client.net;

import com.simsilica.es.Name;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The mod packs in a world's "mods" folder run while a server hosts
 *  the world and are stopped when it closes.
 */
public class ServerModsTest {

    @TempDir
    Path temp;

    @Test
    public void worldModsRunWhileTheServerRuns() throws Exception {
        // The mods folder sits inside the folder createWorld uses below, so the pack is in place
        // before the server starts.
        Path mods = Files.createDirectories(temp.resolve("world/mods"));
        Files.writeString(mods.resolve("test.mod.json"), "{ \"name\": \"Test\", \"scripts\": [ \"test.groovy\" ] }");
        Files.writeString(mods.resolve("test.groovy"),
                "def mark( text ) { entityData.setComponents(entityData.createEntity(), new " + Name.class.getName() + "(text)) }\n"
              + "mark('started:' + worldManager.info.name + ':' + (world != null) + ':' + (server != null))\n"
              + "def terminate() { mark('stopped') }\n");
        WorldManager world = WorldManager.createWorld(temp.resolve("world").toFile(), "Modded", 1);
        int port;
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            port = s.getLocalPort();
        }
        GameServer server = new GameServer(world, null, InetAddress.getLoopbackAddress(), port, "Mods",
                                           Collections.emptyMap());
        try {
            server.start();
            // Checked with no wait, so the mods must have run by the time start returns.
            assertNotNull(world.findNamedEntity("started:Modded:true:true"));
        } finally {
            server.close("Test done.");
        }
        // Checked after close, while the world is still open. The world is closed last.
        assertNotNull(world.findNamedEntity("stopped"));
        world.close();
    }
}
