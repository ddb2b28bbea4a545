package zenratia.es;

import java.util.Arrays;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  What a player may do inside a land claim.  The permissions are
 *  a list of granted permission flags; a flag that is not in the
 *  list is denied.  Claim owners are granted every flag, including
 *  MANAGE; players without access to the claim are granted none.
 */
public class ClaimPermissions implements EntityComponent {

    /**
     *  Changing the claim itself: its area, markers and members.
     */
    public static final int MANAGE = 1;

    /**
     *  Placing blocks.
     */
    public static final int ADD_BLOCK = 2;

    /**
     *  Removing blocks.
     */
    public static final int REMOVE_BLOCK = 4;

    /**
     *  The number of permission flags.  Flags are the powers of
     *  two from 1 to 1024.
     */
    private static final int FLAG_COUNT = 11;

    private EntityId claim;
    private int[] permissions;

    protected ClaimPermissions() {
    }

    public ClaimPermissions( EntityId claim, int[] permissions ) {
        this.claim = claim;
        // A null array becomes an empty list, meaning no access. The clone keeps later changes to
        // the caller's array out of the component.
        this.permissions = permissions == null ? new int[0] : permissions.clone();
    }

    /**
     *  Returns the permissions of the claim's owner: every flag.
     */
    public static ClaimPermissions createOwnerPermissions( EntityId claim ) {
        // FLAG_COUNT of 11 gives 1, 2, 4, ..., 1024, which covers MANAGE, ADD_BLOCK and
        // REMOVE_BLOCK as its first three entries.
        int[] all = new int[FLAG_COUNT];
        for( int i = 0; i < FLAG_COUNT; i++ ) {
            all[i] = 1 << i;
        }
        return new ClaimPermissions(claim, all);
    }

    /**
     *  Returns the permissions of a player with no access to the
     *  claim: no flag at all.
     */
    public static ClaimPermissions createNoAccess( EntityId claim ) {
        // An empty list makes every permission check return false.
        return new ClaimPermissions(claim, new int[0]);
    }

    public boolean canAddBlock() {
        return hasPermission(ADD_BLOCK);
    }

    public boolean canRemoveBlock() {
        return hasPermission(REMOVE_BLOCK);
    }

    /**
     * Flags match by exact value, so a combined entry such as 6 (ADD_BLOCK | REMOVE_BLOCK) grants
     * neither flag. Duplicate entries do no harm.
     */
    protected boolean hasPermission( int flag ) {
        for( int p : permissions ) {
            if( p == flag ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[claim=" + claim + ", permissions=" + Arrays.toString(permissions) + "]";
    }
}
