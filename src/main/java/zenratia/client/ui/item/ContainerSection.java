/*
 * Holds the Items placed in one section of a container as a Lemur VersionedList, together with the
 * section's entity id and a versioned display name that views can watch through createNameRef.
 * Placement works on a grid of slots: isEmpty tests a rectangle against every item, and
 * findEmptySlot scans the grid for the first rectangle an item fits into.
 */
package zenratia.client.ui.item;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps track of a set of items that exist somewhere in a container
 *  and manages their relative positions.
 *
 */
public class ContainerSection extends VersionedList<Item> {

    static Logger log = LoggerFactory.getLogger(ContainerSection.class);
    
    private final EntityId entityId;
    /**
     * Held in a VersionedHolder so that each change bumps a version that references from
     * createNameRef can detect.
     */
    private final VersionedHolder<String> name = new VersionedHolder<>();
        
    public ContainerSection( EntityId entityId ) {
        this(entityId, "Section");
    }
    
    public ContainerSection( EntityId entityId, String name ) {
        this.entityId = entityId;
        this.name.setObject(name);
    }
    
    public EntityId getEntityId() {
        return entityId;
    }

    public String getName() {
        return name.getObject();
    }
    
    public void setName( String name ) {
        // Unlike setObject in the constructor, updateObject only changes the value and its version
        // when the new name differs.
        this.name.updateObject(name);
    }
    
    public VersionedReference<String> createNameRef() {
        return name.createReference();
    }

    /**
     * True when no item in the section reports an overlap with the width by height rectangle at
     * the given corner; an empty section always gives true.
     */
    public boolean isEmpty( int xSlot, int ySlot, int width, int height ) {

        for( Item child : this ) {
            if( child.intersects(xSlot, ySlot, width, height) ) {
                return false;
            }
        }

        return true;
    }

    public Vec3i findEmptySlot( Item item, InventorySize2d containerSize ) {

        int xSlots = containerSize.getXSlots();
        int ySlots = containerSize.getYSlots();

        int width = item.getItemSize().getXSlots();
        int height = item.getItemSize().getYSlots();

        // If this item can't fit at all then we are done.
        if( width > xSlots || height > ySlots ) {
            return null;
        }
        
        // Probably not the most efficient way but
        // we have to check against *every* point anyway.  This
        // could be organized a bit better but for now it's fine.
        for( int x = 0; x < xSlots; x++ ) {
            for( int y = 0; y < ySlots; y++ ) {
                if( x + width > xSlots || y + height > ySlots ) {
                    continue;
                }
                if( isEmpty(x, y, width, height) ) {
                    return new Vec3i(x, y, 0);
                }
            }
        }
        
        // Null when every in-bounds corner overlaps some item.
        return null;
    }

    @Override
    public int hashCode() {
        // Combines id, name and list contents, so the hash changes whenever the items or the name
        // change.
        return Objects.hash( entityId, name.getObject(), super.hashCode() );
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        } else if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ContainerSection other = (ContainerSection)o;
        if( !Objects.equals(other.entityId, entityId) ) {
            return false;
        }
        if( !Objects.equals(other.name.getObject(), name.getObject()) ) {
            return false;
        }
        // The superclass compares the item lists only after id and name match.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("entityId", entityId)
                .add("name", getName())
                .add("items", super.toString())
                .toString();
    }    
}
