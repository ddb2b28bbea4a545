/* Stand-in for the unserved com.simsilica.ext.mphys library: a small working spawn position component written from its callers. */
package com.simsilica.ext.mphys;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Where an object is placed in the world: its location and orientation
 *  and the id of the grid cell (bin) that contains the location, so that
 *  entity sets can be filtered by area with binFilter().
 */
public class SpawnPosition implements EntityComponent, PersistentComponent {

    private Vec3d location;
    private Quatd orientation;
    private long binId;

    public SpawnPosition() {
    }

    /**
     *  Creates a spawn position whose bin is the cell of the grid that
     *  contains the location.
     */
    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        this.location = location.clone();
        this.orientation = orientation.clone();
        this.binId = grid.worldToId(location);
    }

    /**
     *  Returns a filter that matches spawn positions in the specified bin.
     */
    public static ComponentFilter<SpawnPosition> binFilter( long binId ) {
        return Filters.fieldEquals(SpawnPosition.class, "binId", binId);
    }

    public Vec3d getLocation() {
        return location;
    }

    public Quatd getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[location=" + location + ", orientation=" + orientation
                + ", binId=" + binId + "]";
    }
}
