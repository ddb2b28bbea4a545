package zenratia.client.view;

import com.jme3.scene.Node;

import org.junit.jupiter.api.Test;

/**
 *  Leaf geometry built before the fog settings are published gets no fog.
 */
public class WorldViewStateTest {

    /**
     * The test has no assertion: it passes when fixFog returns without throwing on a freshly built
     * state.
     */
    @Test
    public void leafBuiltBeforeTheFogSettingsHasNoFog() {
        // What a leaf job does with its new parts on the worker
        new WorldViewState().fixFog(new Node("Parts"));
    }
}
