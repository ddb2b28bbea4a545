/*
 * Contract for an interactive map tool: it is bound to a tool entity, activated, started, stopped
 * and updated, told the viewport size, and can map a picked spatial back to an entity id. It also
 * receives mouse clicks, button presses, hover events and drag start, move and end, each given
 * world positions and the spatial under the cursor.
 */
package zenratia.client.ui.map;

import com.jme3.math.Vector2f;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

public interface MapToolLayer {

    public void setToolId( EntityId toolId );

    public EntityId getToolId();

    public EntityId getEntityIdForCollision( Spatial target );

    public void setActive( boolean active );

    public void updateViewPort( Vector2f viewSize );

    public void start();

    public void stop();

    public void update();

    public void click( int button, Vec3d worldPos, Spatial target );
    public void button( int button, boolean pressed, Vec3d worldPos, Spatial target );

    public void startDrag( int button, Vec3d worldStart, Vec3d worldPos, Spatial target );
    public void endDrag( int button, Vec3d worldStart, Vec3d worldPos, Spatial target );
    public void hover( Vec3d worldPos, Spatial target );
    public void drag( int button, Vec3d worldStart, Vec3d worldPos, Spatial target );
}
