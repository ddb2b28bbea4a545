package zenratia.client.ui.map;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A line between two map points with a grab handle at each end
 *  and a text label at its middle.  It follows its points as they
 *  or the map view move, and the parts of it that fall outside
 *  the clip radius around the map center are not shown.
 */
public class LineWidget extends Node {

    static Logger log = LoggerFactory.getLogger(LineWidget.class);

    private static final float HANDLE_SIZE = 8;
    private static final ColorRGBA COLOR = new ColorRGBA(0.6f, 0.1f, 0.1f, 0.9f);

    private MapPoint end1;
    private MapPoint end2;
    private VersionedReference<MapPoint> end1Ref;
    private VersionedReference<MapPoint> end2Ref;

    /**
     * MAX_VALUE means nothing is clipped until setClipRadius() is called.
     */
    private Vector2f clipRadius = new Vector2f(Float.MAX_VALUE, Float.MAX_VALUE);
    /**
     * A copy of the clip radius, compared by value. This catches changes made in place to the
     * vector kept by setClipRadius().
     */
    private Vector2f lastClip = new Vector2f(clipRadius);

    private LineQuad lineQuad;
    private Geometry line;
    private Geometry handle1;
    private Geometry handle2;
    private Label label;

    public LineWidget( String name, MapPoint end1, MapPoint end2 ) {
        this(name, end1, end2, null);
    }

    public LineWidget( String name, MapPoint end1, MapPoint end2, AssetManager assets ) {
        super(name);
        this.end1 = end1;
        this.end2 = end2;
        this.end1Ref = end1.createReference();
        this.end2Ref = end2.createReference();

        this.lineQuad = new LineQuad(ColorRGBA.White);
        this.line = new Geometry(name + ":line", lineQuad.getMesh());
        if( assets != null ) {
            // Without an asset manager, a plain Lemur material is used instead of the line
            // material.
            line.setMaterial(new Material(assets, "MatDefs/LineQuad.j3md"));
        } else {
            line.setMaterial(GuiGlobals.getInstance().createMaterial(false).getMaterial());
        }
        // The mesh colors are white, so the material's Color decides how the line looks.
        line.getMaterial().setColor("Color", COLOR);
        line.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        attachChild(line);

        this.handle1 = createHandle(name + ":end1");
        this.handle2 = createHandle(name + ":end2");

        this.label = new Label("");
        attachChild(label);

        refresh();
    }

    protected Geometry createHandle( String name ) {
        Geometry geom = new Geometry(name, new Quad(HANDLE_SIZE, HANDLE_SIZE));
        Material mat = GuiGlobals.getInstance().createMaterial(COLOR, false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        attachChild(geom);
        return geom;
    }

    public MapPoint getEnd1() {
        return end1;
    }

    public MapPoint getEnd2() {
        return end2;
    }

    /**
     *  Returns the end whose handle is the given spatial, else null.
     */
    public MapPoint findEnd( Spatial spatial ) {
        if( spatial == handle1 ) {
            return end1;
        }
        if( spatial == handle2 ) {
            return end2;
        }
        return null;
    }

    /**
     *  The world distance between the two ends.
     */
    public double getLength() {
        return end1.getWorld().distance(end2.getWorld());
    }

    /**
     *  Sets the half extents of the visible map area around the map
     *  center.  The vector is kept, so later changes to it are followed.
     */
    public void setClipRadius( Vector2f clipRadius ) {
        this.clipRadius = clipRadius;
        refresh();
    }

    public void setText( String text ) {
        label.setText(text);
        refresh();
    }

    @Override
    public void updateLogicalState( float tpf ) {
        // The non-short-circuit '|' makes both references update. With '||', a change to end2
        // would go unseen until a later frame.
        boolean changed = end1Ref.update() | end2Ref.update();
        if( !lastClip.equals(clipRadius) ) {
            changed = true;
        }
        if( changed ) {
            refresh();
        }
        super.updateLogicalState(tpf);
    }

    protected void refresh() {
        // The clip radius is recorded first, so the next updateLogicalState() compares against the
        // radius used here.
        lastClip.set(clipRadius);

        Vector3f p1 = end1.getView();
        Vector3f p2 = end2.getView();

        // Each handle is hidden only when its own point is outside the clip area. The line is
        // clipped separately below. Offsetting by half the handle size centers the quad on the
        // point, and z = 0.1 puts it above the line.
        handle1.setCullHint(isInside(p1) ? CullHint.Inherit : CullHint.Always);
        handle1.setLocalTranslation(p1.x - HANDLE_SIZE * 0.5f, p1.y - HANDLE_SIZE * 0.5f, 0.1f);
        handle2.setCullHint(isInside(p2) ? CullHint.Inherit : CullHint.Always);
        handle2.setLocalTranslation(p2.x - HANDLE_SIZE * 0.5f, p2.y - HANDLE_SIZE * 0.5f, 0.1f);

        float[] range = clip(p1, p2);
        // No part of the segment is in the clip area, so the line and its label are hidden. The
        // handles were already set above.
        if( range == null ) {
            line.setCullHint(CullHint.Always);
            label.setCullHint(CullHint.Always);
            return;
        }
        line.setCullHint(CullHint.Inherit);
        label.setCullHint(CullHint.Inherit);

        // c1 and c2 are the ends of the visible part, not the original points.
        Vector3f c1 = new Vector3f().interpolateLocal(p1, p2, range[0]);
        Vector3f c2 = new Vector3f().interpolateLocal(p1, p2, range[1]);
        lineQuad.updateEnds(c1, c2);
        // The geometry's bound must follow the new mesh or the line can be culled wrongly.
        line.updateModelBound();

        // The label sits centered just above the middle of the visible part
        Vector3f mid = c1.add(c2).multLocal(0.5f);
        Vector3f size = label.getPreferredSize();
        // z = 0.2 keeps the label in front of the handles.
        label.setLocalTranslation(mid.x - size.x * 0.5f, mid.y + size.y + HANDLE_SIZE * 0.5f, 0.2f);
    }

    protected boolean isInside( Vector3f p ) {
        return Math.abs(p.x) <= clipRadius.x && Math.abs(p.y) <= clipRadius.y;
    }

    /**
     *  Clips the segment p1-p2 to the clip rectangle, returning the
     *  start and end of the visible part as fractions of the segment,
     *  or null when none of it is visible.
     */
    protected float[] clip( Vector3f p1, Vector3f p2 ) {
        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        // The segment is clipped against the four edges (left, right, bottom, top) of a rectangle
        // centered on the origin, so p1 and p2 are view positions relative to the map center. For
        // example, p1 = (-20, 0), p2 = (20, 0) and radius (10, 10) give t0 = -10 / -40 = 0.25 and
        // t1 = 30 / 40 = 0.75, which keeps (-10, 0) to (10, 0).
        float[] p = { -dx, dx, -dy, dy };
        float[] q = { p1.x + clipRadius.x, clipRadius.x - p1.x, p1.y + clipRadius.y, clipRadius.y - p1.y };
        float t0 = 0;
        float t1 = 1;
        for( int i = 0; i < 4; i++ ) {
            // A segment parallel to an edge is fully outside if it starts outside that edge, and
            // otherwise is unaffected by it.
            if( p[i] == 0 ) {
                if( q[i] < 0 ) {
                    return null;
                }
                continue;
            }
            float t = q[i] / p[i];
            // Where p is negative the line enters through that edge, so t raises the start.
            // Otherwise it leaves, so t lowers the end.
            if( p[i] < 0 ) {
                t0 = Math.max(t0, t);
            } else {
                t1 = Math.min(t1, t);
            }
        }
        // A start past the end means the segment misses the rectangle.
        return t0 <= t1 ? new float[] { t0, t1 } : null;
    }
}
