package zenratia.client.ui;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  How an item sits in a container grid: the slots it covers and the
 *  scale, rotation and offset its model is shown with.
 */
public class ItemType {

    /**
     * The item covers a full rectangle of xSlots columns by ySlots rows; contains() has no way to
     * express gaps.
     */
    private int xSlots;
    private int ySlots;
    private double scale;
    private Quatd rotation;
    private Vec3d translation;

    /**
     * Values are kept as given. A slot count of zero or less makes contains() false for every
     * slot.
     */
    public ItemType( int xSlots, int ySlots, double scale, Quatd rotation, Vec3d translation ) {
        this.xSlots = xSlots;
        this.ySlots = ySlots;
        this.scale = scale;
        this.rotation = rotation;
        this.translation = translation;
    }

    public int getXSlots() {
        return xSlots;
    }

    public int getYSlots() {
        return ySlots;
    }

    /**
     *  Returns true if the slot, relative to the item's top left slot,
     *  is covered by the item.
     */
    public boolean contains( int x, int y ) {
        return x >= 0 && x < xSlots && y >= 0 && y < ySlots;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + xSlots + "x" + ySlots + ", scale=" + scale
                + ", rotation=" + rotation + ", translation=" + translation + "]";
    }
}
