/*
 * Builds a flat grid panel from three alpha-blended quads: a gradient backing, a grid whose
 * texture repeats once per cell, and a bevelled border. Each quad is moved down by the grid
 * height, so the node's origin is the top-left corner and the panel extends along +x and −y. The
 * active flag swaps the grid material between two colours. setEnabled detaches or re-attaches the
 * three quads while the node itself stays in place.
 */
package zenratia.client.ui;

import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.geom.TbtQuad;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A node that contains a grid. :P
 *
 */
public class Grid extends Node {

    static Logger log = LoggerFactory.getLogger(Grid.class);

    private static final ColorRGBA DEFAULT_GRID_COLOR = new ColorRGBA(208/255f, 194/255f, 155/255f, 0.25f);

    private int width;
    private int height;
    private float cellSize;
    private float borderSize = 10f;

    private ColorRGBA gradientColor = new ColorRGBA(89/255f, 77/255f, 52/255f, 0.8f);
    private ColorRGBA borderColor = new ColorRGBA(208/255f, 194/255f, 155/255f, 1);
    private boolean active;
    /**
     * Current inactive colour; setGridColor restores the default when given null.
     */
    private ColorRGBA gridColor = DEFAULT_GRID_COLOR;
    private ColorRGBA activeColor = new ColorRGBA(104/255f, 97/255f, 77/255f, 0.5f);

    private Spatial gridPanel;
    private GuiMaterial gridMaterial;
    private Spatial gradient;
    private Spatial border;

    private boolean enabled = true;

    /**
     * Width and height count cells, so the panel measures width*cellSize by height*cellSize. For 4
     * by 3 cells of size 10, the quads are 40 by 30 and, after the move, span y from -30 to 0.
     */
    public Grid( int width, int height, float cellSize, float borderSize ) {
        this.width = width;
        this.height = height;
        this.cellSize = cellSize;
        this.borderSize = borderSize;

        Geometry geom;
        GuiMaterial mat;
        Texture texture;

        // The gradient goes under the grid
        Quad gradientQuad = new Quad(width * cellSize, height * cellSize);
        texture = GuiGlobals.getInstance().loadTexture("Interface/dip-gradient.png", false, false);
        mat = GuiGlobals.getInstance().createMaterial(texture, false);
        this.gradient = geom = new Geometry("Gradient", gradientQuad);
        geom.setMaterial(mat.getMaterial());
        mat.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getMaterial().getAdditionalRenderState().setDepthWrite(false);
        mat.getMaterial().setColor("Color", gradientColor);
        // The quads carry "layer" user data numbered 1, 2 and 3 in the order they are attached.
        geom.setUserData("layer", 1);
        geom.move(0, -height*cellSize, 0);
        attachChild(geom);

        // The grid
        Quad grid = new Quad(width*cellSize, height*cellSize);
        // Scaling the texture coordinates by the cell counts makes the cell texture repeat once
        // per cell.
        grid.scaleTextureCoordinates(new Vector2f(width, height));
        texture = GuiGlobals.getInstance().loadTexture("Interface/grid-cell-64.png", true, false);
        // Kept in a field because updateColor changes this material's colour later.
        this.gridMaterial = mat = GuiGlobals.getInstance().createMaterial(texture, false);
        this.gridPanel = geom = new Geometry("Grid", grid);
        geom.setMaterial(mat.getMaterial());
        mat.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        mat.getMaterial().setColor("Color", gridColor);
        geom.setUserData("layer", 2);
        geom.move(0, -height*cellSize, 0);
        attachChild(geom);

        // The border
        TbtQuad borderQuad = new TbtQuad(borderSize + width * cellSize,
                                         borderSize + height * cellSize,
                                         48, 48,
                                         80, 80,
                                         128, 128,
                                         (borderSize / 2) / 32f);
        texture = GuiGlobals.getInstance().loadTexture("Interface/bevel-border.png", false, false);
        mat = GuiGlobals.getInstance().createMaterial(texture, false);
        this.border = geom = new Geometry("Border", borderQuad);
        geom.setMaterial(mat.getMaterial());
        mat.getMaterial().setColor("Color", borderColor);
        mat.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setLocalTranslation(-borderSize * 0.5f, -borderSize * 0.5f, 0);
        geom.setUserData("layer", 3);
        geom.move(0, -height*cellSize, 0);
        attachChild(geom);


        // Puts the node in the transparent bucket to match the alpha blending of its children.
        setQueueBucket(RenderQueue.Bucket.Transparent);

        // Applies the initial inactive grid colour.
        updateColor();
    }

    /**
     * Re-attaches in the constructor's order: gradient, grid, border.
     */
    public void setEnabled( boolean f ) {
        if( this.enabled == f )
            return;
        this.enabled = f;
        if( f ) {
            attachChild(gradient);
            attachChild(gridPanel);
            attachChild(border);
        } else {
            gradient.removeFromParent();
            gridPanel.removeFromParent();
            border.removeFromParent();
        }
    }

    public void setGridColor( ColorRGBA gridColor ) {
        this.gridColor = gridColor != null ? gridColor : DEFAULT_GRID_COLOR;
        updateColor();
    }

    public void setActiveColor( ColorRGBA activeColor ) {
        this.activeColor = activeColor != null ? activeColor : DEFAULT_GRID_COLOR;
        updateColor();
    }

    /**
     * Skips the colour update when the flag is unchanged.
     */
    public void setActive( boolean f ) {
        if( this.active == f )
            return;
        this.active = f;
        updateColor();
    }

    protected void updateColor() {
        if( active ) {
            gridMaterial.setColor(activeColor);
        } else {
            gridMaterial.setColor(gridColor);
        }
    }

    /**
     * Returns the grid area in world units without the border margin, with z of 0; for example, 40
     * by 30 for 4 by 3 cells of size 10.
     */
    public Vec3d getSize() {
        return new Vec3d(width*cellSize, height*cellSize, 0);
    }

    public Spatial getGridPanel() {
        return gridPanel;
    }

}
