/*
 * Checks ZenratiaConfig against a temporary properties file. An empty file yields built-in
 * defaults ahead of the caller's fallback, values in the file override those defaults with numeric
 * text read back as numbers, and settings written by one instance are read by the next. The second
 * test also checks that write leaves out keys still at their default.
 */
package zenratia.client;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ZenratiaConfigTest {

    @Test
    public void defaultsAreOverriddenByTheSettingsFile() throws Exception {
        File file = File.createTempFile("zenratia", ".properties");
        try {
            ZenratiaConfig defaults = new ZenratiaConfig(file);
            // The empty file gives 50.0 rather than the passed 1.0, so the default table is
            // consulted before the fallback argument.
            assertEquals(50.0, defaults.getStartupSetting("SoundState.musicVolume", 1.0));
            assertEquals(3, defaults.getStartupSettingInt("WorldViewState.viewRadius", 99));
            assertFalse(defaults.getStartupSetting("DisableAudio", true));

            Files.writeString(file.toPath(), "DisableAudio=true\nSoundState.musicVolume=20\n");
            ZenratiaConfig config = new ZenratiaConfig(file);
            assertTrue(config.getStartupSetting("DisableAudio", false));
            // The 20 in the file comes back as 20.0 for a double fallback, while viewRadius,
            // absent from the file, keeps its default of 3.
            assertEquals(20.0, config.getStartupSetting("SoundState.musicVolume", 50.0));
            assertEquals(3, config.getStartupSettingInt("WorldViewState.viewRadius", 99));
        } finally {
            file.delete();
        }
    }

    @Test
    public void savedChangeIsReadBackOnRestart() throws Exception {
        File file = File.createTempFile("zenratia", ".properties");
        try {
            ZenratiaConfig config = new ZenratiaConfig(file);
            config.getStartupSettings().put("SoundState.musicVolume", 30.0);
            config.getStartupSettings().put("SoundState.muted", true);
            config.write();

            String text = Files.readString(file.toPath());
            assertFalse(text.contains("DisableAudio"), "defaults are not written:" + text);
            ZenratiaConfig restarted = new ZenratiaConfig(file);
            assertEquals(30.0, restarted.getStartupSetting("SoundState.musicVolume", 50.0));
            assertTrue(restarted.getStartupSetting("SoundState.muted", false));
        } finally {
            file.delete();
        }
    }
}
