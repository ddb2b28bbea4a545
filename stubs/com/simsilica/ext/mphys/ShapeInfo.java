/* Stand-in for the unserved com.simsilica.ext.mphys library: a small working shape component written from its callers. */
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

/**
 *  The shape of an entity: the id of its shape name in the entity
 *  data's string index and the scale it is shown at.
 */
public class ShapeInfo implements EntityComponent, PersistentComponent {

    private int shapeId;
    private double scale;

    public ShapeInfo() {
    }

    public ShapeInfo( int shapeId, double scale ) {
        this.shapeId = shapeId;
        this.scale = scale;
    }

    /**
     *  Creates a ShapeInfo for the shape name, adding the name to the
     *  entity data's string index if it is not there yet.
     */
    public static ShapeInfo create( String shapeName, double scale, EntityData ed ) {
        return new ShapeInfo(ed.getStrings().getStringId(shapeName, true), scale);
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    public double getScale() {
        return scale;
    }

    public String toString( EntityData ed ) {
        return getClass().getSimpleName() + "[shape=" + getShapeName(ed) + ", scale=" + scale + "]";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[shapeId=" + shapeId + ", scale=" + scale + "]";
    }
}
