package zenratia.net;

import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;

/**
 *  The server's side of the destructible objects: objects made of
 *  cells that players can change.  Shared by the server over RMI; changes
 *  are sent to the client's zenratia.sim.DestructibleListener.
 */
public interface DestructibleSession {

    /**
     *  Returns the current cells of the object or null if the server has no
     *  changed cells for it (the object's shape is then as it was made).
     */
    public CellArray getObjectCellArray( EntityId objectId );
}
