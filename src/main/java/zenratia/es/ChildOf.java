package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Marks an entity as a part of a larger parent entity, for example
 *  a portal that belongs to a henge.
 */
public class ChildOf implements EntityComponent {

    /**
     * Only the child records the link, so finding a parent's parts means querying ChildOf by
     * parent.
     */
    private EntityId parent;

    protected ChildOf() {
    }

    public ChildOf( EntityId parent ) {
        this.parent = parent;
    }

    public EntityId getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[parent=" + parent + "]";
    }
}
