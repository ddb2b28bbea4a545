package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

/**
 *  The owner of an entity, for example the player who made a map
 *  marker or holds a land claim.
 */
public class OwnedBy implements EntityComponent, PersistentComponent {

    /**
     * Equality is not overridden, so components are compared by identity.
     */
    private EntityId owner;

    public OwnedBy() {
    }

    public OwnedBy( EntityId owner ) {
        this.owner = owner;
    }

    /**
     *  Matches the entities owned by the specified owner.
     */
    public static ComponentFilter<OwnedBy> filter( EntityId owner ) {
        // The "owner" string must match the field name. Renaming the field breaks this filter
        // without a compile error.
        return Filters.fieldEquals(OwnedBy.class, "owner", owner);
    }

    public EntityId getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[owner=" + owner + "]";
    }
}
