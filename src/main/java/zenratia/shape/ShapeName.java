package zenratia.shape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 *  A parsed shape name.  A shape name is a main part optionally
 *  followed by add-ons, each introduced by '&':
 *  <pre>
 *    Models/people/human.rig&amp;ffc080.sc&amp;cloth-17.fab&amp;2.fx
 *  </pre>
 *  Each part is a name with an optional type: the text after the
 *  part's last '.' (a '.' inside a folder name does not count).  For
 *  the main part "Models/people/human.rig" the name is
 *  "Models/people/human", the type is "rig" and the full name is
 *  "Models/people/human.rig".  A part without a '.' (for example
 *  "cube") has no type.  Add-ons carry extra appearance data for the
 *  main shape: here the skin color "ffc080" (type "sc"), the fabric
 *  "cloth-17" (type "fab") and body effect 2 (type "fx").
 */
public class ShapeName {

    public static final char ADD_ON_SEPARATOR = '&';

    private final String name;
    private final String type;
    private final List<ShapeName> addOns;

    protected ShapeName( String name, String type, List<ShapeName> addOns ) {
        this.name = name;
        this.type = type;
        this.addOns = addOns;
    }

    /**
     *  Parses a shape name with its add-ons.
     */
    public static ShapeName parse( String shapeName ) {
        // A limit of -1 keeps empty parts, so "cube&" gets one add-on with an empty name and
        // "a&&b" gets an empty middle add-on.
        String[] parts = shapeName.split(String.valueOf(ADD_ON_SEPARATOR), -1);
        List<ShapeName> addOns = new ArrayList<>();
        for( int i = 1; i < parts.length; i++ ) {
            // Add-ons never have add-ons of their own.
            addOns.add(parsePart(parts[i], Collections.emptyList()));
        }
        // The list is wrapped, so the parsed name's add-ons can't be changed afterwards.
        return parsePart(parts[0], Collections.unmodifiableList(addOns));
    }

    protected static ShapeName parsePart( String part, List<ShapeName> addOns ) {
        int slash = part.lastIndexOf('/');
        int dot = part.lastIndexOf('.');
        // A '.' counts only after the last '/'. "Models/v1.2/cube" has no type. "cube" has both
        // indexes at -1, so it has no type. "a." gets the empty type "", not null.
        if( dot > slash ) {
            // "Models/people/human.rig" gives name "Models/people/human" and type "rig".
            return new ShapeName(part.substring(0, dot), part.substring(dot + 1), addOns);
        }
        return new ShapeName(part, null, addOns);
    }

    /**
     *  Returns the name without its type.
     */
    public String getName() {
        return name;
    }

    /**
     *  Returns the type, the text after the last '.', or null if
     *  there is none.
     */
    public String getType() {
        return type;
    }

    /**
     *  Returns the name with its type but without add-ons, as used
     *  to load the shape.
     */
    public String getFullName() {
        return type == null ? name : name + "." + type;
    }

    public List<ShapeName> getAddOns() {
        return addOns;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ShapeName other = (ShapeName)o;
        // Add-ons are compared in order, so the same add-ons in a different order are not equal.
        return Objects.equals(name, other.name) && Objects.equals(type, other.type)
            && Objects.equals(addOns, other.addOns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, addOns);
    }

    /**
     *  Returns the complete shape name including add-ons, in the
     *  form that parse() reads.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getFullName());
        for( ShapeName addOn : addOns ) {
            // An add-on prints as its full name because it has no add-ons, so the result parses
            // back to an equal ShapeName.
            sb.append(ADD_ON_SEPARATOR).append(addOn);
        }
        return sb.toString();
    }
}
