package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

/**
 *  Makes an entity a map tool.  The tool type and its icon name
 *  ("image(x,y)") are kept in the string index.
 */
public class MapToolType implements EntityComponent, PersistentComponent {

    /**
     * Both are string-index ids rather than texts. Turn them back into text through the entity
     * data's strings.
     */
    private int typeId;
    private int iconId;

    public MapToolType() {
    }

    public MapToolType( int typeId, int iconId ) {
        this.typeId = typeId;
        this.iconId = iconId;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getIconId() {
        return iconId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[typeId=" + typeId + ", iconId=" + iconId + "]";
    }
}
