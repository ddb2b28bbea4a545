/*
 * Client-side model of an item container. It holds the container's entity id and item, its slot
 * size and world position in versioned holders, and a versioned list of sections with one marked
 * current. Views poll the references created here to notice changes. Item adds, removes, emptiness
 * checks and free-slot searches act on the current section only. A placeholder section named
 * MAIN_SECTION, keyed by the container's own entity id, exists from construction until addSection
 * replaces it.
 */
package zenratia.client.ui.item;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemContainer {

    static Logger log = LoggerFactory.getLogger(ItemContainer.class);

    public static final String MAIN_SECTION = "main";
    private static final InventorySize2d DEFAULT_CONTAINER_SIZE = new InventorySize2d();
    private EntityId entityId;
    private Item containerItem;

    /**
     * Holders rather than plain fields, so views can take references through the create...Ref
     * methods and detect changes.
     */
    private VersionedHolder<Vec3d> containerPos = new VersionedHolder<>(new Vec3d());
    private VersionedHolder<InventorySize2d> containerSize = new VersionedHolder<>(DEFAULT_CONTAINER_SIZE);

    private VersionedList<ContainerSection> sections = new VersionedList<>();
    private VersionedHolder<ContainerSection> currentSection = new VersionedHolder<>();

    public ItemContainer( EntityId entityId, Item containerItem ) {
        this.entityId = entityId;
        this.containerItem = containerItem;

        ContainerSection section = new ContainerSection(entityId, MAIN_SECTION);
        currentSection.setObject(section);
        sections.add(section);
    }

    public EntityId getEntityId() {
        return entityId;
    }

    public ContainerSection getCurrentSection() {
        return currentSection.getObject();
    }

    /**
     * updateObject bumps the version only when the section actually differs, so current-section
     * references see a change only on a real switch.
     */
    public void setCurrentSection( ContainerSection section ) {
        this.currentSection.updateObject(section);
    }

    public VersionedReference<ContainerSection> createCurrentSectionRef() {
        return this.currentSection.createReference();
    }

    public VersionedList<ContainerSection> getSections() {
        return sections;
    }

    public boolean add( Item item ) {
        return getCurrentSection().add(item);
    }

    public boolean remove( Item item ) {
        return getCurrentSection().remove(item);
    }

    /**
     * Example: a fresh container holds [main], and addSection(A) leaves [A] with A current. A
     * later addSection(B) gives [A, B] with A still current. Only a list that is exactly the lone
     * main section is cleared. A null current section is filled by whichever section is added
     * next.
     */
    public boolean addSection( ContainerSection section ) {
        // Special case keeping the main container from showing up if we have
        // add'l sections.
        if( sections.size() == 1 && MAIN_SECTION.equals(sections.get(0).getName()) ) {
            sections.clear();
            // Need to make sure the "current" section gets cleared too
            // if it's where the main section used to live.
            currentSection.setObject(null);
        }

        boolean result = sections.add(section);

        // Weird, but OK... can't leave the current empty
        if( currentSection.getObject() == null ) {
            currentSection.setObject(section);
        }

        return result;
    }

    public Item getContainerItem() {
        return containerItem;
    }

    public void setContainerSize( InventorySize2d containerSize ) {
        this.containerSize.updateObject(containerSize);
    }

    public InventorySize2d getContainerSize() {
        return containerSize.getObject();
    }

    public VersionedReference<InventorySize2d> createContainerSizeRef() {
        return containerSize.createReference();
    }

    public void setContainerPosition( Vec3d containerPos ) {
        this.containerPos.updateObject(containerPos);
    }

    public Vec3d getContainerPosition() {
        return containerPos.getObject();
    }

    public VersionedReference<Vec3d> createContainerPositionRef() {
        return containerPos.createReference();
    }

    /**
     * Returns true when no item of the current section overlaps the rectangle of width by height
     * slots at (xSlot, ySlot). Items in other sections are ignored, and an empty section makes
     * every rectangle empty.
     */
    public boolean isEmpty( int xSlot, int ySlot, int width, int height ) {

        for( Item child : getCurrentSection() ) {
            if( child.intersects(xSlot, ySlot, width, height) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * The search uses the current container size, so its result can change after setContainerSize.
     */
    public Vec3i findEmptySlot( Item item ) {
        return getCurrentSection().findEmptySlot(item, containerSize.getObject());
    }

    /**
     * Equality and hash cover the entity id, the container item and the current size, but not
     * position or sections. The hash therefore changes after setContainerSize.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entityId, containerItem, containerSize.getObject());
    }

    @Override
    public boolean equals(Object o) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }

        ItemContainer other = (ItemContainer)o;
        if( !Objects.equals(other.entityId, entityId) ) {
            return false;
        }
        if( !Objects.equals(other.containerItem, containerItem) ) {
            return false;
        }
        if( !Objects.equals(other.containerSize.getObject(), containerSize.getObject()) ) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                    .add("entityId", entityId)
                    .add("containerItem", containerItem)
                    .add("containerSize", getContainerSize())
                    .add("sections", sections)
                    .toString();
    }
}
