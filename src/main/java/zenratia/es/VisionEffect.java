package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  A vision effect applied to a player's view, by index into the
 *  client's registered effects.
 */
public class VisionEffect implements EntityComponent {

    /**
     * Only meaningful against the client's registered effects. Reordering that registration
     * changes which effect an index picks.
     */
    private int index;

    protected VisionEffect() {
    }

    public VisionEffect( int index ) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[index=" + index + "]";
    }
}
