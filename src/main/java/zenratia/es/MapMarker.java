package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 *  A marker shown on the map for a place in the world, such as a
 *  town or a spirit henge.  The type name is kept in the string
 *  index.  A marker may be owned by a player (only that player sees
 *  it) or by no one (everyone sees it).  The tile id is the map tile
 *  that holds the marker so that markers can be filtered by visible
 *  tiles.  The size is the marker's size in world units.
 */
public class MapMarker implements EntityComponent {

    private int typeId;
    /**
     * A null owner makes the marker visible to everyone; a player's id limits it to that player.
     */
    private EntityId owner;
    private long tileId;
    private double size;

    protected MapMarker() {
    }

    /**
     * The tile id is taken as given, so the caller must use the tile that holds the marker.
     */
    public MapMarker( int typeId, EntityId owner, long tileId, double size ) {
        this.typeId = typeId;
        this.owner = owner;
        this.tileId = tileId;
        this.size = size;
    }

    /**
     * Resolves only through the EntityData whose string index issued the type id.
     */
    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    public double getSize() {
        return size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[typeId=" + typeId + ", owner=" + owner
                + ", tileId=" + tileId + ", size=" + size + "]";
    }
}
