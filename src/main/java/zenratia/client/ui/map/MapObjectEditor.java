/*
 * Callback for editing one map object, given its entity id and entity.
 */
package zenratia.client.ui.map;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityId;

public interface MapObjectEditor {
    
    public void editObject( EntityId entityId, Entity e );
}
