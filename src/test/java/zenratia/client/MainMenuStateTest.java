package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class MainMenuStateTest {

    private static final File CONFIG = ConfigurationState.CONFIG_FILE;
    private static final File BACKUP = new File(CONFIG.getPath() + ".test-backup");
    private MenuTestApp app;

    @BeforeEach
    public void saveUserConfig() throws Exception {
        if( CONFIG.exists() ) {
            Files.move(CONFIG.toPath(), BACKUP.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @AfterEach
    public void restoreUserConfig() throws Exception {
        if( app != null ) {
            app.stop(true);
        }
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
        assertFalse(buttons.contains("continueSinglePlayer"), "buttons:" + buttons);
    }

    @Test
    public void continueAppearsWhenLastGameSaved() {
        new ConfigurationState().set("lastGame",
                new GameInfo(new File("worlds/last"), "user@host", new EntityId(7), null));

        app = MenuTestApp.startHeadless();
        assertTrue(app.call(app::buttonMethods).contains("continueSinglePlayer"));
        GameInfo last = app.call(() -> app.getStateManager().getState(ConfigurationState.class).getGameInfo("lastGame"));
        assertEquals(new EntityId(7), last.userEntity);
    }
}
