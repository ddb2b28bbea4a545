/*
 * Places a SpatialComponent in a bare GuiControl on a plain node and checks the scene graph after
 * layouts: a clone must bring its own spatial, and a size change and back must leave the spatial
 * where it was.
 */
package zenratia.client.ui;

import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Box;
import com.simsilica.lemur.core.GuiControl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  A spatial shown as a GUI component keeps its place through layouts
 *  and clones.
 */
public class SpatialComponentTest {

    @Test
    public void cloneShowsItsOwnSpatial() {
        SpatialComponent original = new SpatialComponent(new Geometry("box", new Box(1, 1, 1)));
        Node first = panel(original);
        // A jME spatial has only one parent, so a clone sharing the original's spatial would pull
        // it off the first panel and leave none there.
        Node second = panel(original.clone());

        assertEquals(1, first.descendantMatches(Geometry.class).size(), "the original keeps its spatial");
        assertEquals(1, second.descendantMatches(Geometry.class).size(), "the clone shows one too");
    }

    @Test
    public void layoutAfterAMoveKeepsThePlace() {
        Geometry box = new Geometry("box", new Box(1, 1, 1));
        SpatialComponent component = new SpatialComponent(box);
        Node panel = panel(component);
        // Copied, since the world translation vector is updated in place by later geometric
        // updates.
        Vector3f place = box.getWorldTranslation().clone();

        // Grows the panel to 20 and back to 10; the spatial must end where the first layout at 10
        // put it.
        panel.getControl(GuiControl.class).setSize(new Vector3f(20, 20, 20));
        panel.updateGeometricState();
        panel.getControl(GuiControl.class).setSize(new Vector3f(10, 10, 10));
        panel.updateGeometricState();

        assertEquals(place, box.getWorldTranslation());
    }

    protected Node panel( SpatialComponent component ) {
        Node panel = new Node("panel");
        GuiControl control = new GuiControl("spatial");
        panel.addControl(control);
        control.setComponent("spatial", component);
        control.getPreferredSize();
        control.setSize(new Vector3f(10, 10, 10));
        panel.updateGeometricState();
        return panel;
    }
}
