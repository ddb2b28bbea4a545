/*
 * Exercises NetworkState in a headless menu app, either against a GameServer bound to a free
 * loopback port or against the single-player game that NetworkState hosts itself. Tests move
 * through the screens by filling text fields by position and clicking buttons by method name, then
 * wait for the AppState they expect to become enabled. Cleanup first triggers the exit transition
 * and then stops the app even if that throws. It then closes the server and any world the test
 * still owns. Tests set world to null once the hosted game has taken it over, so cleanup does not
 * close it again.
 */
package zenratia.client.net;

import com.jme3.app.state.AppState;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.es.EntityId;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.TextField;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.MainMenuState;
import zenratia.client.MenuTestApp;
import zenratia.client.PostProcessingState;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.GameMessages;
import zenratia.net.client.AccountClientService;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  The client's connection, login and disconnect paths, through the
 *  NetworkState of a headless client and the server stand-in on loopback.
 */
public class NetworkStateTest {

    /**
     * Milliseconds for each wait; RemoteClient also sleeps this long before giving up with exit
     * code 2.
     */
    private static final long TIMEOUT = 20000;

    @TempDir
    Path temp;

    private MenuTestApp app;
    private WorldManager world;
    private GameServer server;
    private int port;
    /**
     * Each login result reported to the connect callback is appended here in order. The list is
     * copy-on-write because it is filled inside the app while the test thread reads it.
     */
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
        assertTrue(isFree(8969), "port 8969 is in use");
        world = WorldManager.createWorld(temp.resolve("single").toFile(), "Single", 42);
        startApp();

        app.run(() -> getState(NetworkState.class).startSinglePlayer(world, null));
        waitForEnabled(LobbyState.class);

        // The expected account name joins the OS user and the local host name with @. The world
        // must store that name on the account's user entity.
        String localUser = System.getProperty("user.name") + "@" + InetAddress.getLocalHost().getHostName();
        AccountSession account = app.call(() -> getState(ConnectionState.class).getService(AccountSession.class));
        EntityId user = account.getUserEntity();
        assertEquals(localUser, world.getName(user));
        assertNull(app.call(app::popupTitle));
        world = null; // closed by the hosted game
    }

    @Test
    public void playFromTheLobbyEntersTheWorld() throws Exception {
        assertTrue(isFree(8969), "port 8969 is in use");
        world = WorldManager.createWorld(temp.resolve("single").toFile(), "Single", 42);
        startApp();
        app.run(() -> getState(NetworkState.class).startSinglePlayer(world, null));
        waitForEnabled(LobbyState.class);
        world = null; // closed by the hosted game

        // The game's global states, as Main attaches them
        app.run(() -> app.getStateManager().attachAll(new PostProcessingState(), new DebugHudState(),
                new CommandConsoleState(), new MessageState(), new GameSettingsState(),
                new JobState("regularWorkers", 2, 1), new JobState("priorityWorkers", 1, 1),
                new JobState("backgroundWorkers", 1, 1), new com.simsilica.mworld.view.ProgressState()));
        // The new character's name goes into the first text field of the lobby screen.
        app.run(() -> {
            app.find(TextField.class).get(0).setText("Test Hero");
            app.clickMethod("createCharacter");
        });
        app.waitFor("new character", TIMEOUT, () -> getState(LobbyState.class).getSelected() != null);
        app.run(() -> app.clickMethod("play"));

        app.waitFor("game session", TIMEOUT, () -> getState(GameSessionState.class) != null);
        // fsm is a private field of NetworkState and is read by reflection to reach the machine's
        // current state id.
        Field fsm = NetworkState.class.getDeclaredField("fsm");
        fsm.setAccessible(true);
        StateMachine<?, ?> machine = (StateMachine<?, ?>)fsm.get(app.call(() -> getState(NetworkState.class)));
        app.waitFor("Playing", TIMEOUT, () -> NetworkState.STATE_PLAYING.equals(machine.getCurrentState().getId()));
        assertNull(app.call(app::popupTitle));

        // Leaves the way the game menu does, once the session is up
        app.waitFor("session up", TIMEOUT, () -> getState(GameSessionState.class).isInitialized());
        // Exit is called only after the session has initialized and ten more frames have run, so
        // it acts on a running session.
        app.frames(10);
        app.run(() -> getState(GameSessionState.class).exit());
        app.waitFor("main menu", TIMEOUT, () -> getState(MainMenuState.class).isEnabled());
    }

    @Test
    public void aClientInAnotherProcessIsChallenged() throws Exception {
        startServer();
        // The child JVM uses the same Java installation and class path as the test, so
        // RemoteClient and the game classes load fresh in their own process.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), RemoteClient.class.getName(),
                                       InetAddress.getLoopbackAddress().getHostAddress(), String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectErrorStream(true)
                .start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the other client did not finish");
        // Exit code 0 means a challenge arrived, 1 a dropped connection and 2 the timeout in
        // RemoteClient.
        assertEquals(0, p.exitValue(), "the other client was not challenged");
    }

    /**
     *  A client in its own process, with a fresh class registry: exits 0 when
     *  the server's login challenge arrives, 1 when the connection drops.
     */
    public static class RemoteClient {
        public static void main( String... args ) throws Exception {
            // The same port is passed as both the server's TCP port and its UDP port.
            Client client = Network.connectToServer(GameMessages.GAME_NAME, GameMessages.PROTOCOL_VERSION,
                                                    args[0], Integer.parseInt(args[1]), Integer.parseInt(args[1]));
            AccountClientService account = new AccountClientService();
            client.getServices().addServices(new RpcClientService(), new RmiClientService(), account);
            // Both listeners are added before client.start, so a challenge or disconnect that
            // arrives at once is still seen.
            account.addAccountListener(new AccountListener() {
                public void challenge( String salt, List<String> caps ) {
                    System.exit(0);
                }
                public void loginStatus( boolean loggedIn, String message ) {
                }
                public void accountStatus( boolean success, String message ) {
                }
            });
            client.addClientStateListener(new ClientStateListener() {
                public void clientConnected( Client c ) {
                }
                public void clientDisconnected( Client c, DisconnectInfo info ) {
                    System.exit(1);
                }
            });
            client.start();
            Thread.sleep(TIMEOUT);
            System.exit(2);
        }
    }

    @Test
    public void loginIsRefusedUntilTheAccountExists() throws Exception {
        startServer();
        startApp();
        connect();

        // Unknown account
        login("alice", "secret");
        waitForRefusal();

        // The create-account screen takes the user name, the password and its repetition in its
        // first three fields.
        app.run(() -> app.clickMethod("createAccount"));
        waitForEnabled(CreateAccountState.class);
        app.run(() -> {
            List<TextField> fields = app.find(TextField.class);
            fields.get(0).setText("alice");
            fields.get(1).setText("secret");
            fields.get(2).setText("secret");
            app.clickMethod("create");
        });
        // Success shows as the create screen disabled and the login screen enabled again, with no
        // popup open.
        app.waitFor("account created", TIMEOUT, () -> !getState(CreateAccountState.class).isEnabled()
                                                      && getState(LoginState.class).isEnabled());
        assertNull(app.call(app::popupTitle));

        // Wrong password
        login("alice", "wrong");
        waitForRefusal();

        login("alice", "secret");
        waitForEnabled(LobbyState.class);
        // Three results were reported: the unknown account and the wrong password failed, and the
        // last login succeeded.
        assertEquals(List.of(false, false, true), logins);
    }

    @Test
    public void droppedConnectionReachesDisconnect() throws Exception {
        startServer();
        startApp();
        connect();

        // Closing the server from the test side drops the client's connection; server is cleared
        // so cleanup does not close it a second time.
        server.close("Server stopped for the test.");
        server = null;

        app.waitFor("disconnect", TIMEOUT, () -> "Disconnected".equals(app.popupTitle()));
        assertTrue(app.call(() -> getState(MainMenuState.class).isEnabled()));
        assertNull(app.call(() -> getState(ConnectionState.class)));
        // After the drop the client is back at the main menu, its ConnectionState is detached, and
        // no enabled login screen remains.
        assertFalse(app.call(() -> getState(LoginState.class) != null && getState(LoginState.class).isEnabled()));
    }

    protected void startApp() {
        app = MenuTestApp.startHeadless();
        // The headless app opens with a popup that is closed before a test drives the menus.
        app.waitFor("warning popup", 5000, () -> app.popupTitle() != null);
        app.run(app::closePopup);
    }

    protected void startServer() throws Exception {
        world = WorldManager.createWorld(temp.resolve("hosted").toFile(), "Hosted", 7);
        // Binding to port 0 lets the OS choose a free loopback port; the socket is closed so
        // GameServer can bind that port.
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            port = s.getLocalPort();
        }
        server = new GameServer(world, null, InetAddress.getLoopbackAddress(), port, "Test Server",
                                Collections.emptyMap());
        server.start();
    }

    protected void connect() {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // logins::add receives each login outcome as a Boolean.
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
        // A refused login shows a popup titled with NetworkState.STATE_AUTHENTICATING. Once it is
        // closed the login screen returns, and the latest recorded result must be false.
        assertEquals(NetworkState.STATE_AUTHENTICATING, app.call(app::popupTitle));
        app.run(app::closePopup);
        waitForEnabled(LoginState.class);
        assertFalse(logins.get(logins.size() - 1));
    }

    protected void waitForEnabled( Class<? extends AppState> type ) {
        // getState returns null until the state is attached, so the null check has to come before
        // isEnabled.
        app.waitFor(type.getSimpleName(), TIMEOUT, () -> getState(type) != null && getState(type).isEnabled());
    }

    protected <T extends AppState> T getState( Class<T> type ) {
        return app.getStateManager().getState(type);
    }

    private static boolean isFree( int port ) {
        // Binding the port and closing it at once tells whether another process holds it; any
        // exception counts as in use.
        try( ServerSocket s = new ServerSocket(port) ) {
            return true;
        } catch( Exception e ) {
            return false;
        }
    }
}
