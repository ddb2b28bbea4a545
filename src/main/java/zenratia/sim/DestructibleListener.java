package zenratia.sim;

import com.simsilica.es.EntityId;

/**
 *  Told about changes to the cells of destructible objects.
 */
public interface DestructibleListener {

    /**
     *  Called when the cell at x, y, z of the object's cell array
     *  changed to the specified value.
     */
    public void cellChanged( EntityId objectId, int x, int y, int z, int value );
}
