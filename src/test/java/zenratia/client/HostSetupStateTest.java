package zenratia.client;

import com.simsilica.lemur.Label;
import com.simsilica.lemur.Spinner;

import java.net.ServerSocket;

import zenratia.client.net.HostSetupState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class HostSetupStateTest {

    private MenuTestApp app;

    @AfterEach
    public void cleanup() {
        if( app != null ) {
            app.stop(true);
        }
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void badPortIsRefused() throws Exception {
        // The screen looks up its public address: send that to a closed loopback port
        try( ServerSocket s = new ServerSocket(0) ) {
            System.setProperty("https.proxyPort", String.valueOf(s.getLocalPort()));
        }
        System.setProperty("https.proxyHost", "127.0.0.1");

        app = MenuTestApp.startHeadless();
        app.run(() -> app.closePopup());
        app.run(() -> app.getStateManager().getState(HostSetupState.class).setEnabled(true));
        app.frames(2);

        app.run(() -> {
            @SuppressWarnings("unchecked")
            Spinner<Double> port = app.find(Spinner.class).get(0);
            port.setValue(65535.0);
            app.clickMethod("startHosting");
        });
        assertEquals("Bad Port", app.call(app::popupTitle));
        assertTrue(app.call(() -> app.getStateManager().getState(HostSetupState.class).isEnabled()));

        // Let the failed address lookup finish before the proxy settings go
        app.waitFor("address lookup", 30000, () -> app.find(Label.class).stream()
                                                     .anyMatch(l -> l.getText().contains("Host: ERROR")));
    }
}
