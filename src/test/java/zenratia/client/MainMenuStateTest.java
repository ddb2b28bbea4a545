/*
 * Headless tests of the main menu: the startup warning and its buttons, a continue button that
 * appears once a last game is saved and that reopens that world in the lobby, the join form and
 * its cancel, and the stop button ending the program. The user's real configuration file is moved
 * aside before each test and put back after it, because these tests write lastGame.
 */
package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import zenratia.client.net.ConnectToHostState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.LobbyState;
import zenratia.client.net.NetworkState;
import zenratia.world.WorldManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class MainMenuStateTest {

    private static final File CONFIG = ConfigurationState.CONFIG_FILE;
    /**
     * REPLACE_EXISTING lets the move overwrite a backup left behind by an earlier run that was cut
     * short.
     */
    private static final File BACKUP = new File(CONFIG.getPath() + ".test-backup");
    private MenuTestApp app;
    /**
     * Set just before the game starts, so cleanup triggers the network exit before it stops the
     * app.
     */
    private boolean gameStarted;

    @TempDir
    Path temp;

    @BeforeEach
    public void saveUserConfig() throws Exception {
        if( CONFIG.exists() ) {
            Files.move(CONFIG.toPath(), BACKUP.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @AfterEach
    public void restoreUserConfig() throws Exception {
        if( app != null ) {
            if( gameStarted ) {
                app.run(() -> app.getStateManager().getState(NetworkState.class).trigger(NetworkState.T_EXIT));
            }
            app.stop(true);
        }
        // The file the test wrote is deleted first, so with no backup the configuration ends up
        // absent again.
        Files.deleteIfExists(CONFIG.toPath());
        if( BACKUP.exists() ) {
            Files.move(BACKUP.toPath(), CONFIG.toPath());
        }
    }

    @Test
    public void menuBuildsWithButtonsAndWarning() {
        app = MenuTestApp.startHeadless();
        app.waitFor("warning popup", 5000, () -> app.popupTitle() != null);
        assertTrue(app.call(app::popupTitle).startsWith("Warning"));

        List<String> buttons = app.call(app::buttonMethods);
        assertTrue(buttons.containsAll(List.of("singlePlayer", "joinMultiplayer", "hostMultiplayer",
                                               "settings", "stop")), "buttons:" + buttons);
        // With no lastGame saved, the continue button must not be offered.
        assertFalse(buttons.contains("continueSinglePlayer"), "buttons:" + buttons);
    }

    @Test
    public void continueAppearsWhenLastGameSavedAndReopensIt() throws Exception {
        // Single player always uses this port
        try( ServerSocket s = new ServerSocket(8969) ) {
        } catch( Exception e ) {
            // Binding and closing a socket on 8969 only checks that the port is free, so the test
            // fails here and not later inside the game.
            fail("port 8969 is in use");
        }
        File worldDir = temp.resolve("last").toFile();
        // The world is closed right after it is created, so the game can open it again.
        WorldManager.createWorld(worldDir, "Last", 5).close();
        // lastGame is saved before the app starts, so the menu finds it when it builds.
        new ConfigurationState().set("lastGame", new GameInfo(worldDir, "user@host", new EntityId(7), null));

        app = MenuTestApp.startHeadless();
        app.run(app::closePopup);
        assertTrue(app.call(app::buttonMethods).contains("continueSinglePlayer"));

        gameStarted = true;
        app.run(() -> app.clickMethod("continueSinglePlayer"));
        // The state may not be attached yet, so it is checked for null before isEnabled is called.
        app.waitFor("lobby", 60000, () -> app.getStateManager().getState(LobbyState.class) != null
                                          && app.getStateManager().getState(LobbyState.class).isEnabled());
        WorldManager world = app.call(() -> app.getStateManager().getState(HostedGameState.class).getWorldManager());
        // Both sides are made absolute, so a relative path and an absolute path to the same
        // directory still match.
        assertEquals(worldDir.getAbsoluteFile(), world.getInfo().getDirectory().getAbsoluteFile());
    }

    @Test
    public void joinShowsConnectFormAndCancelReturns() {
        app = MenuTestApp.startHeadless();
        app.run(app::closePopup);
        app.run(() -> app.clickMethod("joinMultiplayer"));
        app.frames(2);
        assertTrue(app.call(() -> app.getStateManager().getState(ConnectToHostState.class).isEnabled()));
        assertTrue(app.call(app::buttonMethods).containsAll(List.of("connect", "cancel")));
        assertFalse(app.call(() -> app.getStateManager().getState(MainMenuState.class).isEnabled()));

        app.run(() -> app.clickMethod("cancel"));
        app.frames(2);
        assertTrue(app.call(() -> app.getStateManager().getState(MainMenuState.class).isEnabled()));
        assertFalse(app.call(app::buttonMethods).contains("connect"));
    }

    @Test
    public void exitGameStopsTheProgram() throws Exception {
        app = MenuTestApp.startHeadless();
        app.run(app::closePopup);
        app.run(() -> app.clickMethod("stop"));
        long end = System.currentTimeMillis() + 10000;
        // The context shuts down on its own thread, so this polls for up to ten seconds until it
        // is gone.
        while( app.getContext().isCreated() && System.currentTimeMillis() < end ) {
            Thread.sleep(10);
        }
        assertFalse(app.getContext().isCreated());
    }
}
