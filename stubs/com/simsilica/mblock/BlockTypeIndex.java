/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

import com.jme3.math.ColorRGBA;

/**
 *  The static registry of block types.  The index of a type in
 *  getTypes() is its type id, the value kept in the low bits of a
 *  cell.  Type 0 is air (empty) and has no BlockType.
 */
public class BlockTypeIndex {

    private static final BlockType[] types = {
        null, // 0: air
        type("dirt", "cube", new ColorRGBA(0.45f, 0.32f, 0.20f, 1), false, 0),
        type("grass", "cube", new ColorRGBA(0.30f, 0.58f, 0.20f, 1), false, 0),
        type("stone", "cube", new ColorRGBA(0.50f, 0.50f, 0.50f, 1), false, 0),
        type("sand", "cube", new ColorRGBA(0.86f, 0.80f, 0.56f, 1), false, 0),
        type("wood", "cube", new ColorRGBA(0.55f, 0.40f, 0.25f, 1), false, 0),
        type("leaves", "cube", new ColorRGBA(0.20f, 0.50f, 0.15f, 1), true, 0),
        type("glass", "cube", new ColorRGBA(0.80f, 0.90f, 1.00f, 0.3f), true, 0),
        new BlockType(new BlockName("water", "cube"), null, new ColorRGBA(0.20f, 0.40f, 0.80f, 0.6f), true, 0),
        type("light-lamp", "cube", new ColorRGBA(1.00f, 0.95f, 0.70f, 1), false,
             15 << 8 | 14 << 4 | 11) // warm block light: red 15, green 14, blue 11
    };

    private static BlockType type( String base, String shape, ColorRGBA color, boolean transparent, int emission ) {
        return new BlockType(new BlockName(base, shape), "cube", color, transparent, emission);
    }

    /**
     *  Returns the type for the id or null for air and unknown ids.
     */
    public static BlockType get( int type ) {
        if( type < 0 || type >= types.length ) {
            return null;
        }
        return types[type];
    }

    /**
     *  All types indexed by type id, element 0 (air) is null.
     */
    public static BlockType[] getTypes() {
        return types.clone();
    }

    /**
     *  Returns the type id with the given name or -1 if there is none.
     */
    public static int findType( BlockName name ) {
        for( int i = 0; i < types.length; i++ ) {
            if( types[i] != null && types[i].getName().equals(name) ) {
                return i;
            }
        }
        return -1;
    }
}
