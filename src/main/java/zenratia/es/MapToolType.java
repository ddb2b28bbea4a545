package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  Makes an entity a map tool.  The tool type and its icon name
 *  ("image(x,y)") are kept in the string index.
 */
public class MapToolType implements EntityComponent {

    private int typeId;
    private int iconId;

    protected MapToolType() {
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
