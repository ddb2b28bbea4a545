/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.tile;

/**
 *  The kinds of terrain image a world makes for its tiles.
 */
public enum TerrainImageType {
    /** The color of the top block of each column. */
    Terrain
}
