/*
 * Checks IconName.parse. A trailing "(x,y)" cell is split off the image name as two Integers, and
 * without it both coordinates are null while the name is kept as given.
 */
package zenratia.shape;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class IconNameTest {

    @Test
    public void parsesImageWithCell() {
        IconName icon = IconName.parse("/Interface/line-styles.png(0,7)");
        assertEquals("/Interface/line-styles.png", icon.getImageName());
        assertEquals(Integer.valueOf(0), icon.getX());
        assertEquals(Integer.valueOf(7), icon.getY());
    }

    @Test
    public void parsesImageWithoutCell() {
        // A path with no leading slash and no cell comes back unchanged.
        IconName icon = IconName.parse("Interface/markers/marker-round.png");
        assertEquals("Interface/markers/marker-round.png", icon.getImageName());
        assertNull(icon.getX());
        assertNull(icon.getY());
    }
}
