/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

import com.jme3.math.ColorRGBA;

/**
 *  One registered kind of block: its name, the collider it uses
 *  (null for blocks that nothing collides with) and its base color.
 *  Instances are created by the BlockTypeIndex.
 */
public class BlockType {

    private final BlockName name;
    private final Object colliderType;
    private final ColorRGBA color;

    // Used by the mask and light rules in this package: transparent
    // blocks do not hide their neighbors' sides and let light through.
    final boolean transparent;

    // Packed block light (see LightUtils) that this block gives off.
    final int emission;

    BlockType( BlockName name, Object colliderType, ColorRGBA color, boolean transparent, int emission ) {
        this.name = name;
        this.colliderType = colliderType;
        this.color = color;
        this.transparent = transparent;
        this.emission = emission;
    }

    public BlockName getName() {
        return name;
    }

    /**
     *  The collider shape name ("cube") or null when the block is
     *  not solid.
     */
    public Object getColliderType() {
        return colliderType;
    }

    public ColorRGBA getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "BlockType[" + name + "]";
    }
}
