/*
 * GUI component that provides a scene node for map content, centred in the component's area,
 * together with a versioned world-to-screen scale and world center. reshape records the area size,
 * moves the root to its centre and recomputes the scale as width divided by twice the world
 * radius. setWorldRadius recomputes the scale the same way. viewToWorld inverts the mapping from
 * screen coordinates back to world X and Z.
 */
package zenratia.client.ui.map;

import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRootComponent extends AbstractGuiComponent implements MapLayer {

    static Logger log = LoggerFactory.getLogger(MapRootComponent.class);

    private Node layerRoot;
    private Vector3f layerSize = new Vector3f(1, 1, 1);
    private VersionedHolder<Double> scale = new VersionedHolder(1.0);
    private VersionedHolder<Vec3d> worldCenter = new VersionedHolder(new Vec3d());
    /**
     * The world distance from center to edge of the layer until setWorldRadius changes it.
     */
    private double worldRadius = 7680;

    public MapRootComponent() {
        this("mapRoot");
    }

    public MapRootComponent( String name ) {
        this.layerRoot = new Node(name);
    }

    public Node getLayerRoot() {
        return layerRoot;
    }

    public Vector3f getLayerSize() {
        return layerSize;
    }

    @Override
    public void setWorldCenter( Vec3d worldCenter ) {
        // The held vector is changed in place, so the version has to be raised by hand for
        // observers to see the change.
        this.worldCenter.getObject().set(worldCenter);
        this.worldCenter.incrementVersion();
    }

    public VersionedObject<Vec3d> getWorldCenter() {
        return worldCenter;
    }

    @Override
    public void setWorldRadius( double worldRadius ) {
        this.worldRadius = worldRadius;
        recalculateScale();
    }

    public double getWorldRadius() {
        return worldRadius;
    }

    public double getWorldToLocalScale() {
        return scale.getObject();
    }

    public VersionedObject<Double> getScale() {
        return scale;
    }

    protected void recalculateScale() {
        // The layer is assumed to cover the whole map
        double screenWidth = layerSize.x;
        double worldWidth = worldRadius * 2;

        // Example: a width of 768 and a radius of 7680 give 0.05 screen units per world unit.
        scale.updateObject(screenWidth/worldWidth);
    }

    public Vec3d viewToWorld( Vector3f view ) {
        // Convert to a world coordinate
        double xViewCenter = layerSize.x * 0.5;
        double yViewCenter = layerSize.y * 0.5;

        double x = view.x - xViewCenter;
        // Measured from the layer centre, with Y negated into world Z. Example: view (400,-300) in
        // an 800 by 600 layer at scale 0.05 gives world offset (0,0,0).
        double y = -view.y - yViewCenter;

        double s = scale.getObject();

        // Note: this will be the same X and Z on
        // the plane of the y coordinate only if the entire
        // map is being displayed equally around the
        // world center.
        return worldCenter.getObject().add(x/s, 0, y/s);
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        if( layerRoot != null ) {
            getNode().attachChild(layerRoot);
        }
    }

    @Override
    public void detach( GuiControl parent ) {
        if( layerRoot != null ) {
            getNode().detachChild(layerRoot);
        }
        super.detach(parent);    
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        // The area extends downward from pos, so its centre is half the height below pos.y.
        layerRoot.setLocalTranslation(pos.x + size.x * 0.5f, pos.y - size.y * 0.5f, pos.z);

        layerSize.set(size);

        // Now we can properly set up the scale
        recalculateScale();
    }
}
