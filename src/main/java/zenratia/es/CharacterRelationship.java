package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;

/**
 *  How well one character (the source) knows another (the target).
 *  A level above zero means the source knows the target's name.
 *  Relationships live on their own entities so that a character can
 *  have any number of them.
 */
public class CharacterRelationship implements EntityComponent {

    private EntityId source;
    private EntityId target;
    private int level;

    protected CharacterRelationship() {
    }

    public CharacterRelationship( EntityId source, EntityId target, int level ) {
        this.source = source;
        this.target = target;
        this.level = level;
    }

    /**
     *  Matches the relationships held by the specified source.
     */
    public static ComponentFilter<CharacterRelationship> sourceFilter( EntityId source ) {
        // The field is named as a string, so renaming the source field silently breaks this
        // filter.
        return Filters.fieldEquals(CharacterRelationship.class, "source", source);
    }

    /**
     *  Matches the relationships that others hold toward the specified target.
     */
    public static ComponentFilter<CharacterRelationship> targetFilter( EntityId target ) {
        // Same string lookup as sourceFilter, tied to the target field's name.
        return Filters.fieldEquals(CharacterRelationship.class, "target", target);
    }

    /**
     *  Matches the relationship of the source toward the target.
     */
    public static ComponentFilter<CharacterRelationship> linkFilter( EntityId source, EntityId target ) {
        // Relationships are directed: linkFilter(a, b) does not match b's relationship toward a,
        // which is a separate entity.
        return Filters.and(CharacterRelationship.class, sourceFilter(source), targetFilter(target));
    }

    public EntityId getSource() {
        return source;
    }

    public EntityId getTarget() {
        return target;
    }

    /**
     * Only a level above zero means the source knows the target's name; zero or below means it
     * does not.
     */
    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[source=" + source + ", target=" + target + ", level=" + level + "]";
    }
}
