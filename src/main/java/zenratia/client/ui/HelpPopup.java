/*
 * Builds a gui node that holds a "?" button and a help window that starts hidden. A FollowAnchor
 * control on that node moves it every frame to where worldToGui maps the top right corner of the
 * anchor's bounds. Clicking the button attaches the window below the button or removes it. attach
 * puts the node into Lemur's popup gui node, and detach removes both the node and the window, so
 * the help text starts closed the next time.
 */
package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.Vector3f;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.function.Function;

/**
 *  A small "?" button that follows the top right corner of a 3D anchor
 *  on the screen and opens or closes a window of help text when clicked.
 */
public class HelpPopup {

    private Spatial anchor;
    /**
     * Maps a world point to gui coordinates; a null result leaves the popup where it was.
     */
    private Function<Vector3f, Vector3f> worldToGui;
    private Node root = new Node("helpPopup");
    private Button button;
    private Container window;
    private Label text;

    public HelpPopup( Spatial anchor, Function<Vector3f, Vector3f> worldToGui, String title ) {
        this.anchor = anchor;
        this.worldToGui = worldToGui;

        button = new Button("?", new ElementId("help.button"));
        button.addClickCommands(new Command<Button>() {
            @Override
            public void execute( Button source ) {
                toggleText();
            }
        });
        root.attachChild(button);

        window = new Container(new ElementId("help.window"));
        window.addChild(new Label(title, new ElementId("window.title")));
        text = window.addChild(new Label("", new ElementId("help.label")));

        // The control updates only while root is in a scene graph that is being updated, so
        // following begins after attach.
        root.addControl(new FollowAnchor());
    }

    public void setText( String text ) {
        this.text.setText(text);
    }

    public void attach() {
        GuiGlobals.getInstance().getPopupState().getGuiNode().attachChild(root);
    }

    public void detach() {
        root.removeFromParent();
        // The window is removed as well so that it starts closed after a later attach.
        window.removeFromParent();
    }

    protected void toggleText() {
        // Whether the window has a parent serves as the open flag, so no separate field is kept.
        if( window.getParent() != null ) {
            window.removeFromParent();
        } else {
            // Just below the button
            window.setLocalTranslation(0, -button.getPreferredSize().y, 0);
            root.attachChild(window);
        }
    }

    /**
     *  Keeps the popup next to the anchor as the anchor moves.
     */
    private class FollowAnchor extends AbstractControl {
        @Override
        protected void controlUpdate( float tpf ) {
            BoundingVolume bounds = anchor.getWorldBound();
            if( bounds == null ) {
                return;
            }
            // Cloned so that adding the extents does not move the anchor's own bound.
            Vector3f corner = bounds.getCenter().clone();
            // Only a box gives extents here; any other volume uses its center.
            if( bounds instanceof BoundingBox ) {
                BoundingBox box = (BoundingBox)bounds;
                // The top right of the box is its center plus the x and y extents, with z left
                // unchanged.
                corner.addLocal(box.getXExtent(), box.getYExtent(), 0);
            }
            Vector3f loc = worldToGui.apply(corner);
            if( loc == null ) {
                return;
            }
            // In front of the other gui elements
            root.setLocalTranslation(loc.x, loc.y, Math.max(loc.z, 0) + 50);
        }

        @Override
        protected void controlRender( RenderManager rm, ViewPort vp ) {
        }
    }
}
