package zenratia.es;

import java.util.Objects;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Vec3i;

/**
 *  The block area covered by a land claim.  The area runs from the min
 *  corner (inclusive) to the max corner (exclusive) in world block
 *  coordinates, so the claim covers max - min blocks along each axis.
 */
public class ClaimArea implements EntityComponent {

    private Vec3i min;
    private Vec3i max;

    protected ClaimArea() {
    }

    public ClaimArea( Vec3i min, Vec3i max ) {
        this.min = min;
        this.max = max;
    }

    public Vec3i getMin() {
        return min;
    }

    public Vec3i getMax() {
        return max;
    }

    /**
     *  Returns true if the block at the specified world location lies
     *  inside the claim.
     */
    public boolean contains( Vec3i block ) {
        // The min corner is inclusive and the max corner exclusive. With min (0,0,0) and max
        // (4,2,4), x runs 0 to 3, and a block at x = 4 is outside. If max is not above min on any
        // axis, no block is inside.
        return block.x >= min.x && block.x < max.x
            && block.y >= min.y && block.y < max.y
            && block.z >= min.z && block.z < max.z;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        ClaimArea other = (ClaimArea)o;
        // Corners are compared by value, and Objects.equals also handles null corners.
        return Objects.equals(min, other.min) && Objects.equals(max, other.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[min=" + min + ", max=" + max + "]";
    }
}
