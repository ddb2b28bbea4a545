/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.phys.collision;

import com.simsilica.mathd.Vec3d;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.phys.Collider;

/**
 *  Makes the colliders for the block types.
 */
public class ColliderFactories {

    private final boolean solidOnly;

    /**
     *  With solidOnly true, only the block types that have a collider
     *  type get a collider; otherwise every block type gets a full cube.
     */
    public ColliderFactories( boolean solidOnly ) {
        this.solidOnly = solidOnly;
    }

    /**
     *  Returns the colliders indexed like the types array: null where
     *  the type is null or has no collider.
     */
    public Collider[] createColliders( BlockType[] types ) {
        Collider cube = new Collider(new Vec3d(0, 0, 0), new Vec3d(1, 1, 1));
        Collider[] result = new Collider[types.length];
        for( int i = 0; i < types.length; i++ ) {
            BlockType type = types[i];
            if( type == null ) {
                continue;
            }
            if( type.getColliderType() != null || !solidOnly ) {
                // Every collider type in the index is a full cube
                result[i] = cube;
            }
        }
        return result;
    }
}
