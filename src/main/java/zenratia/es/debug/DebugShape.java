package zenratia.es.debug;

import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  A debug shape drawn at an entity's position.  The type selects
 *  the shape (2 = arrow along the size vector); the style is a set of
 *  flag bits (4 = transparent).
 */
public class DebugShape implements EntityComponent {

    public static final int TYPE_ARROW = 2;

    /**
     * A single bit, so further styles can be combined with | and tested with hasStyle().
     */
    public static final int STYLE_TRANSPARENT = 4;

    private int type;
    private Vec3d size;
    /**
     * The color is kept as four floats. getColor() builds a new ColorRGBA on each call, so
     * changing the returned color does not change this component.
     */
    private float r;
    private float g;
    private float b;
    private float a;
    private int style;

    protected DebugShape() {
    }

    /**
     * The channels are copied, so later changes to the caller's color do not show here.
     */
    public DebugShape( int type, Vec3d size, ColorRGBA color, int style ) {
        this.type = type;
        this.size = size;
        this.r = color.r;
        this.g = color.g;
        this.b = color.b;
        this.a = color.a;
        this.style = style;
    }

    public int getType() {
        return type;
    }

    public Vec3d getSize() {
        return size;
    }

    public ColorRGBA getColor() {
        return new ColorRGBA(r, g, b, a);
    }

    public boolean hasStyle( int flag ) {
        // True if any bit of flag is set. For a multi-bit flag, one matching bit is enough.
        return (style & flag) != 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", size=" + size
                + ", color=" + getColor() + ", style=" + style + "]";
    }
}
