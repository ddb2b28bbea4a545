package zenratia.client.view.input;

import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.style.BaseStyles;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

import zenratia.client.ui.SessionUiTestApp;
import zenratia.client.view.ZenratiaGeometryFactoryTest;

/**
 *  The block palette shows the selected block type as a small block in
 *  front of the camera.
 */
public class BlockTypeSelectionStateTest {

    private SessionUiTestApp app;

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    @Test
    public void selectedTypePreviewIsInTheScene() throws Exception {
        app = SessionUiTestApp.startHeadless();
        // The factory is set before the state is attached and initialized.
        app.session.geometryFactory = ZenratiaGeometryFactoryTest.createFactory();
        app.call(() -> {
            // The styles are loaded on the render thread, before the state that builds the palette
            // is attached.
            BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
            GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
            return app.getStateManager().attach(new BlockTypeSelectionState());
        });
        // Gives the state frames to initialize and place its preview.
        app.frames(3);

        // The default dirt block is under the holder that follows the camera
        List<Geometry> preview = app.call(() ->
                ((Node)app.getRootNode().getChild("indicatorHolder")).descendantMatches(Geometry.class));
        // getChild returns null when there is no holder, so a missing holder fails here with a
        // NullPointerException.
        assertFalse(preview.isEmpty());
    }
}
