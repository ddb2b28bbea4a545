package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  The object type of an entity (for example "PlayerCharacter"),
 *  kept in the string index.
 */
public class ObjectTypeInfo implements EntityComponent {

    private int typeId;

    protected ObjectTypeInfo() {
    }

    public ObjectTypeInfo( int typeId ) {
        this.typeId = typeId;
    }

    public static ObjectTypeInfo create( String typeName, EntityData ed ) {
        // Unlike ObjectName.create(), this passes false, so an unknown type name is not added to
        // the string index.
        return new ObjectTypeInfo(ed.getStrings().getStringId(typeName, false));
    }

    public int getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[typeId=" + typeId + "]";
    }
}
