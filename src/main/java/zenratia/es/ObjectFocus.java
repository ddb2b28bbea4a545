package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

/**
 *  What a held item is focused on: an entity, a block type or a
 *  plain text.  The id is the entity id, the block type or the
 *  string id of the text, depending on the type.
 */
public class ObjectFocus implements EntityComponent {

    /**
     * These codes are stored and sent as the type byte, so changing a value changes the meaning of
     * existing foci.
     */
    public static final byte ENTITY = 0;
    public static final byte BLOCK_TYPE = 1;
    public static final byte STRING = 2;

    private byte type;
    /**
     * Wide enough for entity ids. For STRING it is narrowed to an int string id in getString().
     */
    private long id;

    protected ObjectFocus() {
    }

    public ObjectFocus( byte type, long id ) {
        this.type = type;
        this.id = id;
    }

    public boolean isEntity() {
        return type == ENTITY;
    }

    public boolean isBlockType() {
        return type == BLOCK_TYPE;
    }

    public boolean isString() {
        return type == STRING;
    }

    public long getId() {
        return id;
    }

    /**
     * Wraps the id whatever the type, so the result only names an entity when isEntity() is true.
     */
    public EntityId getEntityId() {
        return new EntityId(id);
    }

    public String getString( EntityData ed ) {
        return ed.getStrings().getString((int)id);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ObjectFocus other = (ObjectFocus)o;
        return type == other.type && id == other.id;
    }

    @Override
    public int hashCode() {
        // Mixes the type in, so a block type and an entity with the same id usually hash apart,
        // matching equals.
        return 31 * type + Long.hashCode(id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", id=" + id + "]";
    }
}
