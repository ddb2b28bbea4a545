/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.tile;

/**
 *  Terrain tile detail levels.
 */
public enum Resolution {
    /** 64x64 pixels per tile. */
    Low(64),
    /** 256x256 pixels per tile. */
    High(256);

    private final int size;

    private Resolution( int size ) {
        this.size = size;
    }

    /**
     *  Pixels along each side of a tile at this resolution.
     */
    public int getSize() {
        return size;
    }
}
