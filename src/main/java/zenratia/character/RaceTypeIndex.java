package zenratia.character;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 *  The races of the game by name.  Each race's display name is a
 *  text looked up through the supplied text function (for example the
 *  data session's getText()).
 */
public class RaceTypeIndex {

    /**
     *  The game's races and the text ids of their display names.
     */
    private static final Object[][] RACES = {
        { "human", 1000 },
    };

    /**
     * The index can't be changed after creation.
     */
    private final Map<String, RaceType> races;

    protected RaceTypeIndex( Map<String, RaceType> races ) {
        this.races = Collections.unmodifiableMap(races);
    }

    /**
     *  Creates the index of the game's races.  If cacheTexts is true
     *  each display name is looked up only once, which suits text
     *  functions that are slow, for example remote calls.
     */
    public static RaceTypeIndex create( Function<Integer, String> texts, boolean cacheTexts ) {
        Map<String, RaceType> races = new HashMap<>();
        // Each row is { name, text id }. Any other types make the casts below throw.
        for( Object[] race : RACES ) {
            String name = (String)race[0];
            // If two rows share a name, the later row wins.
            races.put(name, new RaceType(name, (Integer)race[1], texts, cacheTexts));
        }
        return new RaceTypeIndex(races);
    }

    /**
     *  Returns the race with the specified name or null if there is no
     *  such race (or the name is null).
     */
    public RaceType getRace( String name ) {
        if( name == null ) {
            return null;
        }
        return races.get(name);
    }
}
