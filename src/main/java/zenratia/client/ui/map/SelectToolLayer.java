/*
 * One map tool layer: while active it shows its help text in the parent's editor area and clears
 * that area when deactivated. Each click is resolved through the parent to an entity id, which is
 * then logged.
 */
package zenratia.client.ui.map;

import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A collection of objects that can be selected
 *  and manipulated.
 */
public class SelectToolLayer extends DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(SelectToolLayer.class);

    private MapToolState parent;
    private Label helpText;

    public SelectToolLayer( MapToolState parent ) {
        this.parent = parent;

        this.helpText = new Label("Select tool tips:\nLeft Mouse: Edit\nSelect specific tool\nfor more options.", new ElementId("help.tips.label"));
    }

    @Override
    protected void onActivate() {
        parent.setLayerEditor(helpText);
    }

    @Override
    protected void onDeactivate() {
        parent.setLayerEditor(null);
    }

    @Override
    public void click( int button, Vec3d world, Spatial collision ) {
        EntityId id = parent.getEntityIdForCollision(collision);
        // Button 0 is logged as a left click; every other button number is logged as a right
        // click.
        if( button == 0 ) {
            log.info("left click:" + id);
        } else {
            log.info("right click:" + id);
        }
    }
}
