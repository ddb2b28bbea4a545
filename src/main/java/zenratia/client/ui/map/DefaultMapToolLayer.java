package zenratia.client.ui.map;

import com.jme3.math.Vector2f;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

/**
 *  A map tool layer that does nothing with its input.  It is the
 *  layer of tools that have no layer of their own and the base
 *  class of the real tool layers, which override only the input
 *  they handle plus the onActivate()/onDeactivate() hooks.
 */
public class DefaultMapToolLayer implements MapToolLayer {

    /**
     * Null until MapToolState calls setToolId().
     */
    private EntityId toolId;

    public DefaultMapToolLayer() {
    }

    /**
     *  Set by MapToolState to the id of the tool entity that uses
     *  this layer.
     */
    @Override
    public void setToolId( EntityId toolId ) {
        this.toolId = toolId;
    }

    @Override
    public EntityId getToolId() {
        return toolId;
    }

    @Override
    public EntityId getEntityIdForCollision( Spatial target ) {
        // None of this layer's spatials stand for an entity, so hits on them give no entity id.
        return null;
    }

    @Override
    public void setActive( boolean active ) {
        // Subclasses react through onActivate() and onDeactivate(). Overriding setActive() would
        // skip those hooks unless the subclass calls super.
        if( active ) {
            onActivate();
        } else {
            onDeactivate();
        }
    }

    /**
     *  Called when this layer becomes the one that receives the map input.
     */
    protected void onActivate() {
    }

    /**
     *  Called when another layer takes over the map input.
     */
    protected void onDeactivate() {
    }

    /**
     * The view, lifecycle and input callbacks below are all empty. A subclass overrides only the
     * ones it uses, and the rest are ignored.
     */
    @Override
    public void updateViewPort( Vector2f viewSize ) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void update() {
    }

    @Override
    public void click( int button, Vec3d worldPos, Spatial target ) {
    }

    @Override
    public void button( int button, boolean pressed, Vec3d worldPos, Spatial target ) {
    }

    @Override
    public void startDrag( int button, Vec3d worldStart, Vec3d worldPos, Spatial target ) {
    }

    @Override
    public void endDrag( int button, Vec3d worldStart, Vec3d worldPos, Spatial target ) {
    }

    @Override
    public void hover( Vec3d worldPos, Spatial target ) {
    }

    @Override
    public void drag( int button, Vec3d worldStart, Vec3d worldPos, Spatial target ) {
    }
}
