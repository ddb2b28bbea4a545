/*
 * Wraps a string id so that a name is held and stored as an int; create() turns the text into an
 * id and getName() turns it back through the string index of the EntityData passed in.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

/**
 *  The display name of an object, kept in the string index.
 */
public class ObjectName implements EntityComponent, PersistentComponent {

    private int nameId;

    public ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    /**
     * Passing true lets the string index add the name when it has no id for it yet.
     */
    public static ObjectName create( String name, EntityData ed ) {
        return new ObjectName(ed.getStrings().getStringId(name, true));
    }

    public int getNameId() {
        return nameId;
    }

    public String getName( EntityData ed ) {
        return ed.getStrings().getString(nameId);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        // Equality rests on the id alone, and hashCode() returns that id, so equal names hash
        // alike.
        return nameId == ((ObjectName)o).nameId;
    }

    @Override
    public int hashCode() {
        return nameId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[nameId=" + nameId + "]";
    }
}
