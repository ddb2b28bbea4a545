/*
 * Client-side model of one inventory item. Its model, size, slot, count and max count each sit in
 * a versioned holder, so views can create references and poll them for changes instead of
 * registering listeners. It also tests its rectangular footprint, measured in grid slots, against
 * a single cell or against another rectangle.
 */
package zenratia.client.ui.item;

import com.google.common.base.MoreObjects;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3i;

import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Item {

    static Logger log = LoggerFactory.getLogger( Item.class );

    /**
     * A single shared default instance, used until setItemSize supplies a real size.
     */
    private static final InventorySize2d DEFAULT_ITEM_SIZE = new InventorySize2d();

    private EntityId entityId;
    private Object type;
    private VersionedHolder<Spatial> model = new VersionedHolder<>();
    private VersionedHolder<InventorySize2d> itemSize = new VersionedHolder<>(DEFAULT_ITEM_SIZE);
    private VersionedHolder<Vec3i> slot = new VersionedHolder<>(new Vec3i());
    private VersionedHolder<Integer> count = new VersionedHolder<>(1);
    private VersionedHolder<Integer> maxCount = new VersionedHolder<>(1);

    public Item( EntityId entityId, Object type ) {
        this.entityId = entityId;
        this.type = type;
    }

    public Object getType() {
        return type;
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public void setModel( Spatial spatial ) {
        this.model.updateObject(spatial);
    }

    public Spatial getModel() {
        return model.getObject();
    }

    public VersionedReference<Spatial> createModelRef() {
        return model.createReference();
    }

    public void setItemSize( InventorySize2d itemSize ) {
        this.itemSize.updateObject(itemSize);
    }

    public InventorySize2d getItemSize() {
        return itemSize.getObject();
    }

    public VersionedReference<InventorySize2d> createItemSizeRef() {
        return itemSize.createReference();
    }

    /**
     * Unlike the other setters, which use updateObject, this uses setObject. With Lemur's
     * VersionedHolder that bumps the version on every call, so slot references report a change
     * even when the slot is the same.
     */
    public void setSlot( Vec3i slot ) {
        log.info("setSlot(" + slot + ") replacing:" + this.slot.getObject());
        this.slot.setObject(slot);
    }

    public Vec3i getSlot() {
        return slot.getObject();
    }

    public VersionedReference<Vec3i> createSlotRef() {
        return slot.createReference();
    }

    public void setCount( int count ) {
        this.count.updateObject(count);
    }

    public int getCount() {
        return this.count.getObject();
    }

    public VersionedReference<Integer> createCountRef() {
        return count.createReference();
    }

    public void setMaxCount( int maxCount ) {
        this.maxCount.updateObject(maxCount);
    }

    public int getMaxCount() {
        return this.maxCount.getObject();
    }

    public VersionedReference<Integer> createMaxCountRef() {
        return maxCount.createReference();
    }

    /**
     * The footprint is half-open: it includes the slot and extends size cells right and down. For
     * example, at slot (1, 1) with size 2x2 it covers x and y from 1 through 2, so (3, 1) is
     * outside.
     */
    public boolean contains( int xSlot, int ySlot ) {
        Vec3i slot = getSlot();
        if( xSlot < slot.x || ySlot < slot.y ) {
            return false;
        }
        InventorySize2d size = getItemSize();
        if( xSlot >= slot.x + size.getXSlots() ) {
            return false;
        }
        if( ySlot >= slot.y + size.getYSlots() ) {
            return false;
        }
        return true;
    }

    public boolean intersects( Item item ) {
        Vec3i itemSlot = item.getSlot();
        InventorySize2d size = item.getItemSize();
        return intersects(itemSlot.x, itemSlot.y, size.getXSlots(), size.getYSlots());
    }

    /**
     * Two rectangles overlap only if each one starts before the other ends on both axes. For
     * example, an item at (2, 0) of size 1x1 against a 2x2 area at (0, 0): 0 + 2 <= 2, so there is
     * no overlap. Touching edges never count as an overlap.
     */
    public boolean intersects( int xSlot, int ySlot, int width, int height ) {

        // Check the dumb-fast ways first
        Vec3i slot = getSlot();
        if( xSlot + width <= slot.x ) {
            return false;
        }
        if( ySlot + height <= slot.y ) {
            return false;
        }

        // The area reaches past our upper left corner, so it
        // intersects if it also starts before our far edges.
        InventorySize2d size = getItemSize();
        if( xSlot < slot.x + size.getXSlots() ) {
            if( ySlot < slot.y + size.getYSlots() ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("entityId", entityId)
            .add("model", getModel())
            .add("itemSize", getItemSize())
            .add("slot", getSlot())
            .toString();
    }
}
