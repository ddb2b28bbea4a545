package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

/**
 *  A marker that a player placed on the map.  The icon is an icon
 *  name ("image(x,y)") kept in the string index.  The size is the
 *  marker's size in world units and the pin size the smallest size
 *  it is drawn at.  The tile id is the map tile that holds the marker
 *  so that markers can be filtered by visible tiles.
 */
public class CustomMapMarker implements EntityComponent, PersistentComponent {

    private int iconId;
    private double size;
    private double pinSize;
    private long tileId;

    public CustomMapMarker() {
    }

    /**
     * Unlike CustomMapLine, nothing here derives the tile id or the icon id; the caller supplies
     * both.
     */
    public CustomMapMarker( int iconId, double size, double pinSize, long tileId ) {
        this.iconId = iconId;
        this.size = size;
        this.pinSize = pinSize;
        this.tileId = tileId;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * The id only has meaning in the string index of the EntityData that issued it.
     */
    public String getIconName( EntityData ed ) {
        return ed.getStrings().getString(iconId);
    }

    public double getSize() {
        return size;
    }

    /**
     * Nothing here keeps the pin size below or equal to the marker size.
     */
    public double getPinSize() {
        return pinSize;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[iconId=" + iconId + ", size=" + size
                + ", pinSize=" + pinSize + ", tileId=" + tileId + "]";
    }
}
