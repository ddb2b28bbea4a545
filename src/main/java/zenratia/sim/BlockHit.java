package zenratia.sim;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Where a pick ray hit a world block: the hit point, the block's
 *  cell location, its block type and raw cell value and the normal of
 *  the face that was hit.  It has a no-arg constructor so that it can
 *  be sent to the server with actions.
 */
public class BlockHit {

    /**
     * Public fields with no copying; the vectors are shared with whoever made or holds the hit.
     */
    public Vec3d location;
    public Vec3i block;
    public int type;
    public int value;
    public Vec3d normal;

    protected BlockHit() {
    }

    /**
     * Stores the passed vectors as they are. A caller that reuses them afterwards changes this
     * hit.
     */
    public BlockHit( Vec3d location, Vec3i block, int type, int value, Vec3d normal ) {
        this.location = location;
        this.block = block;
        this.type = type;
        this.value = value;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[location=" + location + ", block=" + block
                + ", type=" + type + ", value=" + value + ", normal=" + normal + "]";
    }
}
