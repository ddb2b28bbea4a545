package zenratia.es;

import java.util.Objects;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

/**
 *  What a character holds in its hand: the held item and the kind
 *  of manipulator the item acts as (for example "OriginalDigger").
 *  The manipulator type name is kept in the string index.
 */
public class Holding implements EntityComponent, PersistentComponent {

    private EntityId target;
    private int manipulatorTypeId;

    public Holding() {
    }

    /**
     * The type is stored as a string index id, so the name resolves only through the same
     * EntityData.
     */
    public Holding( EntityId target, int manipulatorTypeId ) {
        this.target = target;
        this.manipulatorTypeId = manipulatorTypeId;
    }

    public EntityId getTarget() {
        return target;
    }

    public String getManipulatorTypeName( EntityData ed ) {
        return ed.getStrings().getString(manipulatorTypeId);
    }

    /**
     * Resolves the manipulator name. The plain toString can only print the numeric id because it
     * has no EntityData.
     */
    public String toString( EntityData ed ) {
        return getClass().getSimpleName() + "[target=" + target
                + ", manipulatorType=" + getManipulatorTypeName(ed) + "]";
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        Holding other = (Holding)o;
        // Equality compares type ids, not names, so it only holds for holdings from the same
        // string index.
        return Objects.equals(target, other.target) && manipulatorTypeId == other.manipulatorTypeId;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; the two must change together.
        return Objects.hash(target, manipulatorTypeId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[target=" + target + ", manipulatorTypeId=" + manipulatorTypeId + "]";
    }
}
