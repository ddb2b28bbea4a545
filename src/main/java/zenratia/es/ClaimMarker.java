package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  A marker object placed in the world for a land claim.  The type
 *  is the shape id of the marker's model.
 */
public class ClaimMarker implements EntityComponent {

    /**
     * Only the marker records its claim, so a claim's markers are found by their claim id.
     */
    private EntityId claim;
    private int typeId;

    protected ClaimMarker() {
    }

    /**
     * The type id is stored as a plain shape id, not looked up in the string index.
     */
    public ClaimMarker( EntityId claim, int typeId ) {
        this.claim = claim;
        this.typeId = typeId;
    }

    public EntityId getClaim() {
        return claim;
    }

    public int getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[claim=" + claim + ", typeId=" + typeId + "]";
    }
}
