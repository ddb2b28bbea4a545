/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.base;

import java.util.HashMap;
import java.util.Map;

import com.simsilica.mathd.Vec3i;

import com.simsilica.mblock.CellData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;

/**
 *  The light of a leaf as cell data that also answers for the cells
 *  around the leaf, read from the neighboring leaves' light in the
 *  world.  Coordinates are relative to the leaf's corner.  Below the
 *  world there is no light.  One instance is for one thread.
 */
public class LightNeighborhood implements CellData {

    private static final LightData NONE = new LightData(null, null);

    private final World world;
    private final LightData center;
    private final Vec3i origin;
    private final Map<LeafId, LightData> neighbors = new HashMap<>();

    public LightNeighborhood( World world, LightData center ) {
        this.world = world;
        this.center = center;
        this.origin = center.getLeafId().getWorld(null);
    }

    @Override
    public int getSizeX() {
        return LeafId.SIZE;
    }

    @Override
    public int getSizeY() {
        return LeafId.SIZE;
    }

    @Override
    public int getSizeZ() {
        return LeafId.SIZE;
    }

    @Override
    public int getCell( int x, int y, int z ) {
        if( x >= 0 && y >= 0 && z >= 0 && x < LeafId.SIZE && y < LeafId.SIZE && z < LeafId.SIZE ) {
            return center.getCell(x, y, z);
        }
        int wx = origin.x + x;
        int wy = origin.y + y;
        int wz = origin.z + z;
        if( wy < 0 ) {
            return 0;
        }
        LeafId id = LeafId.fromWorld(wx, wy, wz);
        LightData light = neighbors.get(id);
        if( light == null ) {
            light = world.getLight(id);
            if( light == null ) {
                light = NONE;
            }
            neighbors.put(id, light);
        }
        if( light == NONE ) {
            return 0;
        }
        return light.getCell(Math.floorMod(wx, LeafId.SIZE),
                             Math.floorMod(wy, LeafId.SIZE),
                             Math.floorMod(wz, LeafId.SIZE));
    }

    @Override
    public int getCell( int x, int y, int z, int defaultValue ) {
        return getCell(x, y, z);
    }
}
