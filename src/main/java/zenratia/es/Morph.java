package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

/**
 *  One morph setting of an assembly object: how far (the mix, 0 to 1)
 *  the target's joints that answer to the verb (for example "open")
 *  are moved.  Morphs live on their own entities so that an object
 *  can have any number of them.  The verb is kept in the string index.
 */
public class Morph implements EntityComponent {

    /**
     * This is the assembly object being morphed, not the entity that carries this component.
     */
    private EntityId target;
    private int verbId;
    private double mix;

    protected Morph() {
    }

    public Morph( EntityId target, int verbId, double mix ) {
        this.target = target;
        this.verbId = verbId;
        this.mix = mix;
    }

    /**
     *  Matches the morphs of the specified target object.
     */
    public static ComponentFilter<Morph> filter( EntityId target ) {
        // The "target" string must match the field name, so renaming the field breaks this filter
        // without a compile error.
        return Filters.fieldEquals(Morph.class, "target", target);
    }

    /**
     * Returns whatever the entity data's string index holds for verbId.
     */
    public String getVerbString( EntityData ed ) {
        return ed.getStrings().getString(verbId);
    }

    public double getMix() {
        return mix;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[target=" + target + ", verbId=" + verbId + ", mix=" + mix + "]";
    }
}
