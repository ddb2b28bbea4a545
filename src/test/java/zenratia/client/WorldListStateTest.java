/*
 * Drives the world list and create-world screens of a headless menu app by filling the first two
 * text fields with name and seed and pressing buttons by their method name. Each test instance has
 * a world name made unique by nanoTime, so its buttons are found by prefix and cleanup deletes
 * only world folders whose stored info carries that name. One test checks the refusals for an
 * empty name and a non-numeric seed. The other creates a world, waits up to two minutes for its
 * button, then disables and reopens the list to show the world is read back from disk.
 */
package zenratia.client;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.TextField;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class WorldListStateTest {

    private final String worldName = "Test World " + System.nanoTime();
    private MenuTestApp app;

    @AfterEach
    public void cleanup() throws IOException {
        if( app != null ) {
            app.stop(true);
        }
        // listFiles returns null when the worlds folder is absent, so that case is treated as an
        // empty folder.
        File[] dirs = WorldListState.WORLDS_DIR.listFiles(File::isDirectory);
        for( File dir : dirs == null ? new File[0] : dirs ) {
            WorldInfo info = WorldManager.readInfo(dir);
            if( info != null && worldName.equals(info.getName()) ) {
                try( Stream<java.nio.file.Path> paths = Files.walk(dir.toPath()) ) {
                    // Sorting the walked paths in reverse order puts each directory after its
                    // contents, so every directory is empty by the time it is deleted.
                    paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    private List<String> worldButtons() {
        return app.call(() -> app.find(Button.class).stream().map(Button::getText)
                                 .filter(t -> t.startsWith(worldName)).collect(Collectors.toList()));
    }

    private void enter( String name, String seed ) {
        app.run(() -> {
            List<TextField> fields = app.find(TextField.class);
            // The fields are taken by position: the first holds the name, the second the seed.
            fields.get(0).setText(name);
            fields.get(1).setText(seed);
        });
    }

    @Test
    public void createWorldRefusesEmptyNameAndBadSeed() {
        app = MenuTestApp.startHeadless();
        app.run(() -> app.closePopup());
        app.run(() -> app.getStateManager().getState(CreateWorldState.class).setEnabled(true));
        app.frames(2);

        enter("", "123");
        app.run(() -> app.clickMethod("generate"));
        assertEquals("Missing Name", app.call(app::popupTitle));
        app.run(() -> app.closePopup());

        enter(worldName, "12x");
        app.run(() -> app.clickMethod("generate"));
        assertEquals("Bad Seed", app.call(app::popupTitle));
        // After a refusal the create screen stays enabled, so the entry can be corrected without
        // reopening it.
        assertTrue(app.call(() -> app.getStateManager().getState(CreateWorldState.class).isEnabled()));
    }

    @Test
    public void worldListCreatesWorldAndListsItAfterRestart() {
        app = MenuTestApp.startHeadless();
        app.run(() -> app.closePopup());
        app.run(() -> app.getStateManager().getState(WorldListState.class).selectWorld("Single Player", w -> {}));
        app.frames(2);
        assertTrue(worldButtons().isEmpty());

        app.run(() -> app.clickMethod("createWorld"));
        app.frames(2);
        enter(worldName, "1234");
        app.run(() -> app.clickMethod("generate"));
        app.waitFor("world created", 120000, () -> app.find(Button.class).stream()
                                                      .anyMatch(b -> b.getText().startsWith(worldName)));

        // Restart the list: it is read from the worlds folder again
        app.run(() -> app.getStateManager().getState(WorldListState.class).setEnabled(false));
        app.frames(2);
        // Once disabled, the list shows no button for the world, so the single button after
        // reselecting comes from reading the folder again.
        assertTrue(worldButtons().isEmpty());
        app.run(() -> app.getStateManager().getState(WorldListState.class).selectWorld("Single Player", w -> {}));
        app.frames(2);
        assertEquals(1, worldButtons().size());
    }
}
