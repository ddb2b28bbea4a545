package zenratia.item;

import java.util.Objects;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The footprint of an item or container in a 2D inventory grid: the
 *  number of slots it takes (or offers) along x and y, its 3D size and
 *  the rotation that turns the object so that its size's x and y run
 *  along the grid.  The default is one slot of size 1 with no rotation.
 */
public class InventorySize2d {

    /**
     * Slot counts; nothing here checks them for zero or negative values.
     */
    private int xSlots;
    private int ySlots;
    private Vec3d size;
    private Quatd rotation;

    public InventorySize2d() {
        // Each default gets its own Vec3d and Quatd, so instances share no mutable state.
        this(1, 1, new Vec3d(1, 1, 1), new Quatd());
    }

    public InventorySize2d( int xSlots, int ySlots, Vec3d size, Quatd rotation ) {
        this.xSlots = xSlots;
        this.ySlots = ySlots;
        // Size and rotation are stored as given, not copied. Mutating them after the object sits
        // in a hash set or map changes its hash.
        this.size = size;
        this.rotation = rotation;
    }

    public int getXSlots() {
        return xSlots;
    }

    public int getYSlots() {
        return ySlots;
    }

    public Vec3d getSize() {
        return size;
    }

    public Quatd getRotation() {
        return rotation;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        InventorySize2d other = (InventorySize2d)o;
        // Objects.equals lets a null size or rotation compare equal to another null.
        return xSlots == other.xSlots && ySlots == other.ySlots
            && Objects.equals(size, other.size) && Objects.equals(rotation, other.rotation);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hash(xSlots, ySlots, size, rotation);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[xSlots=" + xSlots + ", ySlots=" + ySlots
                + ", size=" + size + ", rotation=" + rotation + "]";
    }
}
