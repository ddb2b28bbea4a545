/*
 * Headless test of the error popup's report. It logs a unique marker, shows an error through
 * GuiState and clicks Report. It then takes a file path from the next popup's message, opens that
 * zip and checks that it holds the log file, system-info.txt and an errors.txt naming both the
 * exception and the marker.
 */
package zenratia.client;

import com.simsilica.lemur.Button;
import com.simsilica.lemur.OptionPanelState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

public class ErrorDialogTest {

    private MenuTestApp app;
    private File zip;
    private boolean madeSystemInfo;

    @AfterEach
    public void cleanup() {
        if( app != null ) {
            app.stop(true);
        }
        if( zip != null ) {
            zip.delete();
        }
        // Only a system info file that this test wrote is deleted, so one that already existed is
        // left in place.
        if( madeSystemInfo ) {
            ErrorDialog.SYSTEM_INFO.delete();
        }
    }

    @Test
    public void errorPopupReportZipsLogSystemInfoAndErrors() throws Exception {
        // A stub is written only when no file exists, so the zip can contain system-info.txt
        // either way.
        if( !ErrorDialog.SYSTEM_INFO.exists() ) {
            Files.writeString(ErrorDialog.SYSTEM_INFO.toPath(), "test system info\n");
            madeSystemInfo = true;
        }
        // nanoTime makes the marker unique to this run, so finding it in errors.txt proves that
        // errors logged in this run went into the report.
        String marker = "logged test failure " + System.nanoTime();
        LoggerFactory.getLogger(ErrorDialogTest.class).error(marker);

        app = MenuTestApp.startHeadless();
        // Closes any popup left open at startup, so the error popup becomes the current one.
        app.run(app::closePopup);
        app.run(() -> app.getStateManager().getState(GuiState.class)
                         .showError("Test Error", "It broke", new IllegalStateException("boom")));
        assertEquals("Test Error", app.call(app::popupTitle));

        app.run(() -> app.find(Button.class).stream().filter(b -> "Report".equals(b.getText()))
                         .findFirst().get().click());
        assertEquals("Generate Report", app.call(app::popupTitle));
        String msg = app.call(() -> app.getStateManager().getState(OptionPanelState.class).getCurrent().getMessage());
        // Everything after the first newline of the popup message is taken as the zip's path.
        zip = new File(msg.substring(msg.indexOf('\n') + 1).trim());

        Map<String, String> entries = new HashMap<>();
        try( ZipFile z = new ZipFile(zip) ) {
            for( ZipEntry e : java.util.Collections.list(z.entries()) ) {
                entries.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.containsKey(ErrorDialog.LOG_FILE.getName()), "entries:" + entries.keySet());
        assertTrue(entries.containsKey("system-info.txt"), "entries:" + entries.keySet());
        String errors = entries.get("errors.txt");
        assertTrue(errors.contains("IllegalStateException: boom"), errors);
        assertTrue(errors.contains(marker), errors);
    }
}
