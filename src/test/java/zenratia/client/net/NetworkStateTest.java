package zenratia.client.net;

import com.jme3.app.state.AppState;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.TextField;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.client.MainMenuState;
import zenratia.client.MenuTestApp;
import zenratia.net.AccountSession;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 *  The client's connection, login and disconnect paths, through the
 *  NetworkState of a headless client and the server stand-in on loopback.
 */
public class NetworkStateTest {

    private static final long TIMEOUT = 20000;

    @TempDir
    Path temp;

    private MenuTestApp app;
    private WorldManager world;
    private GameServer server;
    private int port;
    private List<Boolean> logins = new CopyOnWriteArrayList<>();

    @AfterEach
    public void cleanup() {
        if( app != null ) {
            try {
                app.run(() -> getState(NetworkState.class).trigger(NetworkState.T_EXIT));
            } finally {
                app.stop(true);
            }
        }
        if( server != null ) {
            server.close("Test done.");
        }
        if( world != null ) {
            world.close();
        }
    }

    @Test
    public void singlePlayerLogsInTheLocalUser() throws Exception {
        // Single player always uses this port
        assumeTrue(isFree(8969), "port 8969 is in use");
        world = WorldManager.createWorld(temp.resolve("single").toFile(), "Single", 42);
        startApp();

        app.run(() -> getState(NetworkState.class).startSinglePlayer(world, null));
        waitForEnabled(LobbyState.class);

        String localUser = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
        AccountSession account = app.call(() -> getState(ConnectionState.class).getService(AccountSession.class));
        EntityId user = account.getUserEntity();
        assertEquals(localUser, world.getName(user));
        assertNull(app.call(app::popupTitle));
        world = null; // closed by the hosted game
    }

    @Test
    public void loginIsRefusedUntilTheAccountExists() throws Exception {
        startServer();
        startApp();
        connect();

        // Unknown account
        login("alice", "secret");
        waitForRefusal();

        app.run(() -> app.clickMethod("createAccount"));
        waitForEnabled(CreateAccountState.class);
        app.run(() -> {
            List<TextField> fields = app.find(TextField.class);
            fields.get(0).setText("alice");
            fields.get(1).setText("secret");
            fields.get(2).setText("secret");
            app.clickMethod("create");
        });
        app.waitFor("account created", TIMEOUT, () -> !getState(CreateAccountState.class).isEnabled()
                                                      && getState(LoginState.class).isEnabled());
        assertNull(app.call(app::popupTitle));

        // Wrong password
        login("alice", "wrong");
        waitForRefusal();

        login("alice", "secret");
        waitForEnabled(LobbyState.class);
        assertEquals(List.of(false, false, true), logins);
    }

    @Test
    public void droppedConnectionReachesDisconnect() throws Exception {
        startServer();
        startApp();
        connect();

        server.close("Server stopped for the test.");
        server = null;

        app.waitFor("disconnect", TIMEOUT, () -> "Disconnected".equals(app.popupTitle()));
        assertTrue(app.call(() -> getState(MainMenuState.class).isEnabled()));
        assertNull(app.call(() -> getState(ConnectionState.class)));
        assertFalse(app.call(() -> getState(LoginState.class) != null && getState(LoginState.class).isEnabled()));
    }

    protected void startApp() {
        app = MenuTestApp.startHeadless();
        app.waitFor("warning popup", 5000, () -> app.popupTitle() != null);
        app.run(app::closePopup);
    }

    protected void startServer() throws Exception {
        world = WorldManager.createWorld(temp.resolve("hosted").toFile(), "Hosted", 7);
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            port = s.getLocalPort();
        }
        server = new GameServer(world, null, InetAddress.getLoopbackAddress(), port, "Test Server",
                                Collections.emptyMap());
        server.start();
    }

    protected void connect() {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        app.run(() -> getState(NetworkState.class).connect(host, port, logins::add));
        waitForEnabled(LoginState.class);
    }

    protected void login( String user, String password ) {
        app.run(() -> {
            List<TextField> fields = app.find(TextField.class);
            fields.get(0).setText(user);
            fields.get(1).setText(password);
            app.clickMethod("login");
        });
    }

    protected void waitForRefusal() {
        app.waitFor("login refused", TIMEOUT, () -> app.popupTitle() != null);
        assertEquals(NetworkState.STATE_AUTHENTICATING, app.call(app::popupTitle));
        app.run(app::closePopup);
        waitForEnabled(LoginState.class);
        assertFalse(logins.get(logins.size() - 1));
    }

    protected void waitForEnabled( Class<? extends AppState> type ) {
        app.waitFor(type.getSimpleName(), TIMEOUT, () -> getState(type) != null && getState(type).isEnabled());
    }

    protected <T extends AppState> T getState( Class<T> type ) {
        return app.getStateManager().getState(type);
    }

    private static boolean isFree( int port ) {
        try( ServerSocket s = new ServerSocket(port) ) {
            return true;
        } catch( Exception e ) {
            return false;
        }
    }
}
