/*
 * Checks that hosting on the highest port, 65535, starts. The setup screen is opened for a fresh
 * temporary world, the port spinner is set and startHosting is clicked. The test then expects no
 * popup, a disabled setup state, a HostedGameState on that port and, in time, a
 * HostManagementState.
 */
package zenratia.client;

import com.simsilica.lemur.Label;
import com.simsilica.lemur.Spinner;

import java.net.ServerSocket;
import java.nio.file.Path;

import zenratia.client.net.HostManagementState;
import zenratia.client.net.HostSetupState;
import zenratia.client.net.HostedGameState;
import zenratia.world.WorldManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class HostSetupStateTest {

    private MenuTestApp app;

    @AfterEach
    public void cleanup() {
        if( app != null ) {
            app.stop(true);
        }
        // System properties are shared by the whole JVM, so the proxy settings are cleared for the
        // tests that run later.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void highestPortStartsHosting( @TempDir Path temp ) throws Exception {
        // The screen looks up its public address: send that to a closed loopback port
        try( ServerSocket s = new ServerSocket(0) ) {
            // Port 0 picks a free port, and the try block closes the socket, so nothing listens
            // there and connections through the proxy are refused.
            System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        WorldManager world = WorldManager.createWorld(temp.resolve("hosted").toFile(), "Hosted", 9);

        app = MenuTestApp.startHeadless();
        app.run(() -> app.closePopup());
        app.run(() -> app.getStateManager().getState(HostSetupState.class).setupHosting(world));
        app.frames(2);
        // Let the failed address lookup finish before the proxy settings go
        app.waitFor("address lookup", 30000, () -> app.find(Label.class).stream()
                                                     .anyMatch(l -> l.getText().contains("Host: ERROR")));

        app.run(() -> {
            @SuppressWarnings("unchecked")
            Spinner<Double> port = app.find(Spinner.class).get(0);
            // The spinner holds doubles, so the port is given as 65535.0.
            port.setValue(65535.0);
            app.clickMethod("startHosting");
        });
        assertNull(app.call(app::popupTitle));
        assertFalse(app.call(() -> app.getStateManager().getState(HostSetupState.class).isEnabled()));
        assertEquals(65535, (int)app.call(() -> app.getStateManager().getState(HostedGameState.class).getPort()));
        app.waitFor("hosting", 60000, () -> app.getStateManager().getState(HostManagementState.class) != null);
    }
}
