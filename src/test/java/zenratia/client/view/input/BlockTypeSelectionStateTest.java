package zenratia.client.view.input;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

import zenratia.client.ui.SessionUiTestApp;
import zenratia.client.view.geom.ZenratiaGeometryFactory;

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
        DesktopAssetManager assets = new DesktopAssetManager(true);
        Map<String, Material> materials = new HashMap<>();
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type != null ) {
                Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
                mat.setName(type.getName().getBase());
                materials.put(type.getName().getBase(), mat);
            }
        }
        app = SessionUiTestApp.startHeadless();
        app.session.geometryFactory = new ZenratiaGeometryFactory(false, materials);
        app.call(() -> {
            BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
            GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
            return app.getStateManager().attach(new BlockTypeSelectionState());
        });
        app.frames(3);

        // The default dirt block is under the holder that follows the camera
        List<Geometry> preview = app.call(() ->
                ((Node)app.getRootNode().getChild("indicatorHolder")).descendantMatches(Geometry.class));
        assertFalse(preview.isEmpty());
    }
}
