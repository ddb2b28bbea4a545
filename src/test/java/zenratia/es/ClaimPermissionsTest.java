/*
 * Checks which block actions ClaimPermissions grants. Owner permissions allow adding and removing
 * blocks, and no-access allows neither. A permission built from an explicit flag array grants only
 * the flags it lists.
 */
package zenratia.es;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.simsilica.es.EntityId;

public class ClaimPermissionsTest {

    @Test
    public void ownerMayAddAndRemoveBlocks() {
        ClaimPermissions perms = ClaimPermissions.createOwnerPermissions(new EntityId(42));
        assertTrue(perms.canAddBlock());
        assertTrue(perms.canRemoveBlock());
    }

    @Test
    public void noAccessMayNeitherAddNorRemoveBlocks() {
        ClaimPermissions perms = ClaimPermissions.createNoAccess(new EntityId(42));
        assertFalse(perms.canAddBlock());
        assertFalse(perms.canRemoveBlock());
    }

    @Test
    public void onlyListedFlagsAreGranted() {
        // A null owner with a one-flag array: REMOVE_BLOCK is granted, adding is not.
        ClaimPermissions perms = new ClaimPermissions(null, new int[] { ClaimPermissions.REMOVE_BLOCK });
        assertTrue(perms.canRemoveBlock());
        assertFalse(perms.canAddBlock());
    }
}
