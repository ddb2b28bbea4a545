/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.jme3.texture.Image;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  A block world: leaves of cells with their fluid and light, and
 *  tile images of the terrain.
 */
public interface World {

    public LeafData getLeaf( LeafId leafId );

    public FluidData getFluid( LeafId leafId );

    public LightData getLight( LeafId leafId );

    /**
     *  The cell value (type and side mask bits) of the cell that holds
     *  the location.
     */
    public int getWorldCell( Vec3d world );

    /**
     *  Sets the block type of a cell (side mask bits in value are
     *  recalculated).  Returns false when nothing changed.
     */
    public boolean setWorldCell( Vec3i world, int value );

    /**
     *  An RGBA8 image of the tile, Resolution.getSize() pixels a side;
     *  pixel (px, pz) is at byte (pz * size + px) * 4 and covers world x
     *  from tile x + px * 1024 / size, and z likewise.
     */
    public Image getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution );

    /**
     *  The trees of the tile, a list.
     */
    public Object getTrees( TileId tileId, Resolution resolution );

    /**
     *  The far structure points of the tile, a list.
     */
    public Object getPointCloudLayer( TileId tileId, Resolution resolution );

    public void addLeafChangeListener( LeafChangeListener l );

    public void removeLeafChangeListener( LeafChangeListener l );
}
