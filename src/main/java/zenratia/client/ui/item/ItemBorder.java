/*
 * Draws a translucent, textured rectangle over a block of grid slots, used to outline where an
 * item sits or would land. setSize builds the quad geometry and its alpha-blended material.
 * setPosition places it in slot coordinates. setParentGrid attaches it to a Grid or detaches it,
 * and setSize reattaches rebuilt geometry to the stored grid. The color is kept in a field and
 * reapplied to each new material, so it survives a rebuild.
 */
package zenratia.client.ui.item;

import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.geom.TbtQuad;

import zenratia.client.ui.Grid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemBorder {

    static Logger log = LoggerFactory.getLogger(ItemBorder.class);

    public static final ColorRGBA DEFAULT_COLOR = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.5f);

    /**
     * Both start at -1, so the first setPosition call with any slot other than (-1, -1) differs
     * and gets applied.
     */
    private int x = -1;
    private int y = -1;
    private int width;
    private int height;
    private Geometry border;
    private GuiMaterial material;
    private Grid parentGrid;

    private ColorRGBA color = DEFAULT_COLOR;

    public ItemBorder( int width, int height ) {
        setSize(width, height);
    }

    public void setSize( int width, int height ) {

        // An unchanged size skips the rebuild; a changed size replaces the geometry and material
        // instead of resizing them.
        if( this.width == width && this.height == height ) {
            return;
        }

        this.width = width;
        this.height = height;

        if( border != null ) {
            border.removeFromParent();
        }

        TbtQuad quad = new TbtQuad(width, height, 1, 1, 126, 126, 128, 128, 0.04f);
        this.border = new Geometry("itemBorder", quad);
        border.setQueueBucket(RenderQueue.Bucket.Transparent);

        Texture texture = GuiGlobals.getInstance().loadTexture("Interface/bordered-gradient.png", false, false);
        material = GuiGlobals.getInstance().createMaterial(texture, false);
        material.setColor(color);

        // Set the transparent state on the material
        material.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // With depth writes off, the translucent border does not block things rendered behind it
        // later.
        material.getMaterial().getAdditionalRenderState().setDepthWrite(false);

        border.setMaterial(material.getMaterial());
        border.setUserData("layer", 2);
        resetPosition();

        if( parentGrid != null ) {
            parentGrid.attachChild(border);
        }
    }

    public void setColor( ColorRGBA color ) {

        // A null color falls back to DEFAULT_COLOR, and the value is kept so the material rebuilt
        // by setSize picks it up.
        this.color = (color == null ? DEFAULT_COLOR : color);

        if( material != null ) {
            material.setColor(this.color);
        }
    }

    public void setPosition( int xSlot, int ySlot ) {

        if( this.x == xSlot && this.y == ySlot ) {
            return;
        }

        this.x = xSlot;
        this.y = ySlot;

        resetPosition();
    }

    /**
     * Grid rows run downward along negative y, so the quad's lower edge goes at -y - height: slot
     * (2, 1) with height 3 lands at (2, -4).
     */
    protected void resetPosition() {
        // Slightly in front of the other grid children
        this.border.setLocalTranslation(x, -y - height, 0.010f);
    }

    public void setParentGrid( Grid parentGrid ) {

        if( this.parentGrid == parentGrid ) {
            return;
        }

        this.parentGrid = parentGrid;

        if( parentGrid != null ) {
            parentGrid.attachChild(border);
        } else {
            border.removeFromParent();
        }
    }
}
