package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  The race of a character.  The race name is kept in the string
 *  index.
 */
public class Race implements EntityComponent {

    /**
     * A string-index id. Nothing in this class turns it back into the race name.
     */
    private int typeId;

    protected Race() {
    }

    public Race( int typeId ) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[typeId=" + typeId + "]";
    }
}
