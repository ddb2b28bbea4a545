/*
 * Checks that BodyEffectDecorator moves its effect when given a new spatial. After apply on the
 * first node, that node has one material parameter override and Lemur layer 9. After switching to
 * a second node and applying again, the second node carries both. The first node has its override
 * removed and its layer is no longer 9.
 */
package zenratia.client.character;

import com.jme3.scene.Node;
import com.simsilica.lemur.LayerComparator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.shape.ShapeName;

/**
 *  The ghost effect of a body follows the decorator's spatial.
 */
public class BodyEffectDecoratorTest {

    @Test
    public void effectMovesToANewSpatial() {
        BodyEffectDecorator fx = new BodyEffectDecorator("fx");
        Node first = new Node("first");
        Node second = new Node("second");
        fx.setSpatial(first);
        fx.setShapeName(ShapeName.parse("Models/people/human.rig&1.fx"));
        assertTrue(fx.apply());
        assertEquals(1, first.getLocalMatParamOverrides().size());
        assertEquals(9, LayerComparator.getLayer(first));

        // The model gets a new spatial
        fx.setSpatial(second);
        assertTrue(fx.apply());
        assertEquals(1, second.getLocalMatParamOverrides().size());
        assertEquals(9, LayerComparator.getLayer(second));
        assertTrue(first.getLocalMatParamOverrides().isEmpty());
        assertNotEquals(Integer.valueOf(9), LayerComparator.getLayer(first));
    }
}
