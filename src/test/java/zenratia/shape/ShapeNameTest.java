/*
 * Checks ShapeName.parse. The type is the text after the last dot, and a name with no dot has a
 * null type. Add-ons separated by "&" follow the main name and are parsed as names of their own.
 * getFullName covers only the main part, while toString rebuilds the whole input.
 */
package zenratia.shape;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

public class ShapeNameTest {

    @Test
    public void splitsNameAndTypeAtTheLastDot() {
        // The split happens at the dot before "blocks", not the one inside "v1.2".
        ShapeName name = ShapeName.parse("Models/v1.2/chest.blocks");
        assertEquals("Models/v1.2/chest", name.getName());
        assertEquals("blocks", name.getType());
        assertEquals("Models/v1.2/chest.blocks", name.getFullName());
        assertTrue(name.getAddOns().isEmpty());
    }

    @Test
    public void nameWithoutDotHasNoType() {
        ShapeName name = ShapeName.parse("Models/v1.2/cube");
        assertEquals("Models/v1.2/cube", name.getName());
        assertNull(name.getType());
        assertEquals("Models/v1.2/cube", name.getFullName());
    }

    @Test
    public void parsesAddOnsAfterTheMainName() {
        String full = "Models/people/human.rig&ffc080.sc&cloth-17.fab&2.fx";
        ShapeName name = ShapeName.parse(full);
        // The full name stops at the first "&"; the three add-ons are kept apart.
        assertEquals("Models/people/human.rig", name.getFullName());

        List<ShapeName> addOns = name.getAddOns();
        assertEquals(3, addOns.size());
        assertEquals("sc", addOns.get(0).getType());
        assertEquals("ffc080", addOns.get(0).getName());
        assertEquals("fab", addOns.get(1).getType());
        assertEquals("cloth-17", addOns.get(1).getName());
        // "2.fx" yields the add-on name "2".
        assertEquals("2", addOns.get(2).getName());

        assertEquals(full, name.toString());
        // Parsing the same string twice gives equal names.
        assertEquals(name, ShapeName.parse(full));
    }
}
