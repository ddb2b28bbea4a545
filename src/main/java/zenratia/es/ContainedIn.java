package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

/**
 *  Places an entity in a container's slot grid.  The root is the
 *  outermost container of the hierarchy (usually the player), the
 *  container is the direct parent.  The type tells what the entity
 *  is within the hierarchy: 0 = item, 1 = container, 2 = section.
 */
public class ContainedIn implements EntityComponent, PersistentComponent {

    /**
     * For an entity placed directly in the outermost container, root and container hold the same
     * id.
     */
    private EntityId root;
    private EntityId container;
    private int type;
    /**
     * x and y give the slot in the direct container's grid, not in the root's.
     */
    private int x;
    private int y;
    private int maxStackSize;

    public ContainedIn() {
    }

    /**
     * Nothing here checks the slot, type or maxStackSize against the container; the values are
     * stored as given.
     */
    public ContainedIn( EntityId root, EntityId container, int type, int x, int y, int maxStackSize ) {
        this.root = root;
        this.container = container;
        this.type = type;
        this.x = x;
        this.y = y;
        this.maxStackSize = maxStackSize;
    }

    public EntityId getContainer() {
        return container;
    }

    public int getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[root=" + root + ", container=" + container
                + ", type=" + type + ", x=" + x + ", y=" + y + ", maxStackSize=" + maxStackSize + "]";
    }
}
