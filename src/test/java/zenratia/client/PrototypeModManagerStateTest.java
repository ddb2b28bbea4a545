/*
 * Writes a mod pack descriptor and a Groovy script into a prototype-mods folder in the working
 * directory, attaches PrototypeModManagerState to a headless app, and checks through a system
 * property that the script ran with the app bound to the name app. It then rewrites the script and
 * moves its modification time two seconds ahead to show that the change is picked up again.
 * Cleanup stops the app, removes the folder only when this test made it, and clears the property
 * so later runs start without it.
 */
package zenratia.client;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

public class PrototypeModManagerStateTest {

    private static final File MOD_ROOT = new File("prototype-mods");
    private static final String KEY = "zenratia.test.prototypeMod";

    private MenuTestApp app;
    private boolean created;

    @AfterEach
    public void cleanup() {
        if( app != null ) {
            app.stop(true);
        }
        if( created ) {
            for( File f : MOD_ROOT.listFiles() ) {
                f.delete();
            }
            MOD_ROOT.delete();
        }
        System.clearProperty(KEY);
    }

    @Test
    public void modPackIsLoadedAndReloadedWhenChanged() throws Exception {
        // When the folder already exists the test is skipped rather than failed, and created stays
        // false, so cleanup leaves an existing folder alone.
        assumeFalse(MOD_ROOT.exists(), "prototype-mods/ already exists");
        created = MOD_ROOT.mkdirs();
        Files.writeString(new File(MOD_ROOT, "test.mod.json").toPath(),
                          "{ \"name\": \"Test\", \"scripts\": [ \"test.groovy\" ] }");
        File script = new File(MOD_ROOT, "test.groovy");
        Files.writeString(script.toPath(), "System.setProperty('" + KEY + "', 'v1 ' + app.getClass().getSimpleName())");

        app = MenuTestApp.startHeadless();
        app.run(() -> app.getStateManager().attach(new PrototypeModManagerState()));
        app.waitFor("mod run", 10000, () -> System.getProperty(KEY) != null);
        assertEquals("v1 MenuTestApp", System.getProperty(KEY));

        Files.writeString(script.toPath(), "System.setProperty('" + KEY + "', 'v2')");
        script.setLastModified(script.lastModified() + 2000);
        app.waitFor("mod reloaded", 10000, () -> "v2".equals(System.getProperty(KEY)));
    }
}
