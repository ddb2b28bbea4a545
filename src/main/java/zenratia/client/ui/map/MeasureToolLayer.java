package zenratia.client.ui.map;

import com.jme3.math.Vector2f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Implements a measuring tape that can be dragged
 *  around on the map view.
 */
public class MeasureToolLayer extends DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(MeasureToolLayer.class);

    private MapToolState parent;
    private Node root;
    private LineWidget lineWidget;

    private VersionedReference<MapPoint> end1Ref;
    private VersionedReference<MapPoint> end2Ref;
    private MapPoint draggedEnd;
    private Vec3d dragOffset;
    private boolean widgetEnabled;

    private Label helpText;

    public MeasureToolLayer( MapToolState parent ) {
        this.parent = parent;

        // Both ends start at the world origin. The line is not attached until the first drag.
        lineWidget = new LineWidget("measureTool", parent.createMapPoint(new Vec3d()), parent.createMapPoint(new Vec3d()));

        end1Ref = lineWidget.getEnd1().createReference();
        end2Ref = lineWidget.getEnd2().createReference();

        this.helpText = new Label("Measure tool tips:\nClick and drag\nto measure\ndistance.\n", new ElementId("help.tips.label"));
    }

    @Override
    protected void onActivate() {

        // Only add the widget if the user has actually used the tool
        // but we still want the help text
        if( widgetEnabled ) {
            parent.getToolRoot().attachChild(lineWidget);
        }
        parent.setLayerEditor(helpText);
    }

    @Override
    protected void onDeactivate() {
        lineWidget.removeFromParent();
        parent.setLayerEditor(null);
    }

    @Override
    public void updateViewPort( Vector2f viewRadius ) {
        lineWidget.setClipRadius(viewRadius);
    }

    @Override
    public void update() {
        boolean changed = false;

        // Both refs are always updated, so neither version is left stale; the text is redone once
        // if either end moved.
        if( end1Ref.update() ) {
            changed = true;
        }
        if( end2Ref.update() ) {
            changed = true;
        }
        if( changed ) {
            updateText();
        }
    }

    /**
     * A plain click clears the tape; it comes back with the next drag.
     */
    @Override
    public void click( int button, Vec3d world, Spatial collision ) {
        lineWidget.removeFromParent();
        widgetEnabled = false;
    }


    @Override
    public void startDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        parent.getToolRoot().attachChild(lineWidget);
        widgetEnabled = true;

        // With no collision, or one that is not a tape end, a new tape starts at the press.
        draggedEnd = lineWidget.findEnd(collision);

        if( draggedEnd != null ) {
            // Then we have just picked up an existing end, so we need to
            // save off the "local" offset.
            // Compute an offset between the move point and this point
            dragOffset = draggedEnd.getWorld().subtract(start);
        } else {
            // For resetting the first end, just use zero offset
            lineWidget.getEnd1().setWorld(start);
            dragOffset = new Vec3d();
            
            // And find the second end
            draggedEnd = lineWidget.getEnd2();
            
        }
        // Applied right away so the end follows from the first frame, not just from the first
        // drag event.
        draggedEnd.setWorld(end.add(dragOffset));
    }

    @Override
    public void endDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        // Just clean... about the only sticky thing here is remembering which
        // end we are dragging.
        draggedEnd = null;
    }

    @Override
    public void drag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        if( draggedEnd != null ) {
            draggedEnd.setWorld(end.add(dragOffset));
        }
    }

    protected void updateText() {
        // We want to write out the length in some format as text
        double dist = lineWidget.getLength();
        String s;
        // Whole meters up to 1023; from 1024 on, kilometers with two decimals, so 1024 shows as
        // "1.02 km".
        if( dist < 1024 ) {
            s = String.format("%d m", (int)Math.round(dist));
        } else {
            s = String.format("%.02f km", dist / 1000.0);
        }
        lineWidget.setText(s);
    }
}
