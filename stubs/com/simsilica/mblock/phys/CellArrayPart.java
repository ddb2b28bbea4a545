/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.phys;

import com.simsilica.mathd.Vec3d;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;

/**
 *  A part made of block cells drawn at a scale (world units per
 *  cell), or standing in for a sphere of the cells' mass radius.
 */
public class CellArrayPart extends Part {

    public enum Type { Cells, Sphere }

    private final CellArray cells;
    private final double scale;
    private final Type type;
    private final Mass mass;

    public CellArrayPart( String name, CellArray cells, double scale ) {
        this(name, cells, scale, Type.Cells);
    }

    public CellArrayPart( String name, CellArray cells, double scale, Type type ) {
        super(name);
        this.cells = cells;
        this.scale = scale;
        this.type = type;
        this.mass = new Mass(cells, scale);
    }

    public CellArray getCells() {
        return cells;
    }

    public double getScale() {
        return scale;
    }

    public Type getType() {
        return type;
    }

    public Mass getMass() {
        return mass;
    }

    /**
     *  The center of the filled cells and the radius of the sphere
     *  about it that holds them all, in part units (cells times scale).
     */
    public static class Mass {
        private final Vec3d center = new Vec3d();
        private final double radius;

        public Mass( CellArray cells, double scale ) {
            int count = 0;
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    for( int x = 0; x < cells.getSizeX(); x++ ) {
                        if( MaskUtils.getType(cells.getCell(x, y, z)) != 0 ) {
                            center.addLocal(x + 0.5, y + 0.5, z + 0.5);
                            count++;
                        }
                    }
                }
            }
            if( count == 0 ) {
                radius = 0;
                return;
            }
            center.multLocal(1.0 / count);
            // The farthest cell corner from the center
            double maxSq = 0;
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    for( int x = 0; x < cells.getSizeX(); x++ ) {
                        if( MaskUtils.getType(cells.getCell(x, y, z)) == 0 ) {
                            continue;
                        }
                        double dx = Math.max(Math.abs(x - center.x), Math.abs(x + 1 - center.x));
                        double dy = Math.max(Math.abs(y - center.y), Math.abs(y + 1 - center.y));
                        double dz = Math.max(Math.abs(z - center.z), Math.abs(z + 1 - center.z));
                        maxSq = Math.max(maxSq, dx * dx + dy * dy + dz * dz);
                    }
                }
            }
            center.multLocal(scale);
            radius = Math.sqrt(maxSq) * scale;
        }

        public double getRadius() {
            return radius;
        }
    }
}
