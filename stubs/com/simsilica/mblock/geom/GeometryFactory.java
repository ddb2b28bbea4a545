/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.geom;

import com.jme3.scene.Node;

import com.simsilica.mblock.CellData;

/**
 *  Turns block cells into jME geometry (the mesher).
 */
public interface GeometryFactory {

    /**
     *  Generates the block geometry for the cells (type and side mask
     *  bits, see MaskUtils) lit by the light values (see LightUtils),
     *  attaches it to the target and returns the node that holds it.
     *  The light of a block side is the light of the cell it faces:
     *  lights.getCell(nx, ny, nz, lights.getCell(x, y, z)).
     */
    public Node generateBlocks( Node target, CellData cells, CellData lights, boolean smoothLighting );

    /**
     *  Generates the fluid surfaces for the fluid cells, given the
     *  block cells of the same leaf, and attaches them to the target.
     */
    public void generateFluid( Node target, CellData fluids, CellData cells, CellData lights, boolean smoothLighting );
}
