package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  Debug text shown above an object when debug text display is on.
 */
public class DebugText implements EntityComponent {

    private String text;

    protected DebugText() {
    }

    public DebugText( String text ) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // String concatenation turns a null text into "null".
        return getClass().getSimpleName() + "[" + text + "]";
    }
}
