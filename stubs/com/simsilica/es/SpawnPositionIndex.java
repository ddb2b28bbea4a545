/* Stand-in for com.simsilica.es.SpawnPositionIndex, absent from the served Zay-ES 1.4.0: written from its callers. */
package com.simsilica.es;

import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  Turns a location into a filter for the SpawnPositions whose bins
 *  (cells of the grid that the SpawnPositions were created with) lie
 *  within a radius of cells around the location's cell.  Axes along
 *  which the grid has no spacing (for example y in a 2D grid) are not
 *  searched.
 */
public class SpawnPositionIndex {

    private final Grid grid;
    private final int radius;

    public SpawnPositionIndex( Grid grid, int radius ) {
        this.grid = grid;
        this.radius = radius;
    }

    /**
     *  Returns the cell of the grid that contains the location.
     */
    public Vec3i getCell( Vec3d location ) {
        return grid.worldToCell(location);
    }

    /**
     *  Returns a filter matching the SpawnPositions in the cells within
     *  the radius of the specified cell.
     */
    @SuppressWarnings("unchecked")
    public ComponentFilter<SpawnPosition> createFilter( Vec3i center ) {
        Vec3i spacing = grid.getSpacing();
        int rx = spacing.x == 0 ? 0 : radius;
        int ry = spacing.y == 0 ? 0 : radius;
        int rz = spacing.z == 0 ? 0 : radius;
        ComponentFilter<SpawnPosition>[] filters
                = new ComponentFilter[(rx * 2 + 1) * (ry * 2 + 1) * (rz * 2 + 1)];
        int index = 0;
        for( int x = center.x - rx; x <= center.x + rx; x++ ) {
            for( int y = center.y - ry; y <= center.y + ry; y++ ) {
                for( int z = center.z - rz; z <= center.z + rz; z++ ) {
                    filters[index++] = SpawnPosition.binFilter(grid.cellToId(x, y, z));
                }
            }
        }
        return Filters.or(SpawnPosition.class, filters);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[grid=" + grid + ", radius=" + radius + "]";
    }
}
