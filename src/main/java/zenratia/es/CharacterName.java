package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.PersistentComponent;

/**
 *  The personal name of a character, made of a first and
 *  a last name.
 */
public class CharacterName implements EntityComponent, PersistentComponent {

    private String firstName;
    private String lastName;

    public CharacterName() {
    }

    public CharacterName( String firstName, String lastName ) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     *  Returns the first and last names separated by a space, leaving
     *  out whichever is missing.
     */
    public String getFullName() {
        // With no usable last name the first name is returned as is, so both names null gives null
        // and an empty first name gives "".
        if( lastName == null || lastName.isEmpty() ) {
            return firstName;
        }
        if( firstName == null || firstName.isEmpty() ) {
            return lastName;
        }
        // For example "Ann" and "Lee" give "Ann Lee".
        return firstName + " " + lastName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFullName() + "]";
    }
}
