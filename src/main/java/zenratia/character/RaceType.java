package zenratia.character;

import java.util.function.Function;

/**
 *  A race of characters.  The race's name is the key that Race
 *  components refer to (through the string index); its full name is
 *  the display text, looked up by text id and falling back to the
 *  capitalized name when no text is known.
 */
public class RaceType {

    private final String name;
    private final int fullNameId;
    private final Function<Integer, String> texts;
    private final boolean cacheText;
    /**
     * Volatile so a cached name is seen on every thread. Two threads may both look the name up
     * before it is cached.
     */
    private volatile String fullName;

    protected RaceType( String name, int fullNameId, Function<Integer, String> texts, boolean cacheText ) {
        this.name = name;
        this.fullNameId = fullNameId;
        this.texts = texts;
        this.cacheText = cacheText;
    }

    /**
     *  Returns the display name of the race.
     */
    public String getFullName() {
        String result = fullName;
        if( result != null ) {
            return result;
        }
        result = texts.apply(fullNameId);
        if( result == null ) {
            // Fallback: "human" becomes "Human". The name must not be empty.
            result = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        // Without caching, every call asks the text function again.
        if( cacheText ) {
            fullName = result;
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", fullNameId=" + fullNameId + "]";
    }
}
