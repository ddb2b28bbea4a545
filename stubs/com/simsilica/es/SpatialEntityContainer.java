/* Stand-in for com.simsilica.es.SpatialEntityContainer, absent from the served Zay-ES 1.4.0: written from its callers. */
package com.simsilica.es;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

/**
 *  An EntityContainer limited to the entities whose position component
 *  (type P) lies near a center: setCenter() filters the entities to the
 *  index's cells around the center's cell.  Set the center before
 *  start() so the first query is already limited.
 */
public abstract class SpatialEntityContainer<T, P extends EntityComponent> extends EntityContainer<T> {

    private final SpawnPositionIndex index;
    private Vec3i centerCell;

    protected SpatialEntityContainer( SpawnPositionIndex index, EntityData ed,
                                      Class<? extends EntityComponent>... types ) {
        super(ed, types);
        this.index = index;
    }

    /**
     *  Moves the center.  The filter only changes when the center moves
     *  into another cell, or always when force is true.
     */
    public void setCenter( Vec3d center, boolean force ) {
        Vec3i cell = index.getCell(center);
        if( !force && cell.equals(centerCell) ) {
            return;
        }
        centerCell = cell;
        setFilter(index.createFilter(cell));
    }
}
