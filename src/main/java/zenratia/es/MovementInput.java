package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The movement a player asks for: the movement forces relative to
 *  the facing, the facing itself and a set of flags (run, jump, ...).
 */
public class MovementInput implements EntityComponent {

    /**
     * Relative to facing, so the same move vector points a different way in the world after the
     * facing turns.
     */
    private Vec3d move;
    private Quatd facing;
    /**
     * A bit set packed into one byte, so there is room for at most eight flags.
     */
    private byte flags;

    protected MovementInput() {
    }

    public MovementInput( Vec3d move, Quatd facing, byte flags ) {
        this.move = move;
        this.facing = facing;
        this.flags = flags;
    }

    public Vec3d getMove() {
        return move;
    }

    public Quatd getFacing() {
        return facing;
    }

    public byte getFlags() {
        return flags;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[move=" + move + ", facing=" + facing + ", flags=" + flags + "]";
    }
}
