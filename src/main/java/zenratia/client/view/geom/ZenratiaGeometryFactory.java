package zenratia.client.view.geom;

import com.jme3.material.Material;
import com.jme3.material.MaterialDef;
import com.jme3.material.RenderState;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.SafeCellData;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client's block mesher.  For every block type in a cell array it
 *  builds one geometry holding a quad for each visible side, with the
 *  preloaded material keyed by the block type's base name.  When the cells
 *  carry side masks (see MaskUtils) the sides whose bit is set are the
 *  visible ones; otherwise a side is visible where the block meets an empty
 *  cell (or a see-through block of another type), cells outside of the
 *  array counting as empty unless the side would get no light at all.
 *  Each vertex is colored with the light of the cell the side faces (or,
 *  with smooth lighting, the average of the four cells in front of the
 *  side around that corner), falling back to the block's own light where
 *  the light data has no value.
 *
 *  The factory for models works on its own copies of the materials, so
 *  settings that the world view puts on the shared world materials (fog
 *  in particular) stay off items and objects shown in the GUI.
 */
public class ZenratiaGeometryFactory implements GeometryFactory {

    static Logger log = LoggerFactory.getLogger(ZenratiaGeometryFactory.class);

    // Face normals: +x, -x, +y, -y, +z, -z
    private static final int[][] NORMALS = {
        { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 }
    };

    // Face corners, counter-clockwise seen from outside the block
    private static final int[][][] CORNERS = {
        { { 1, 0, 0 }, { 1, 1, 0 }, { 1, 1, 1 }, { 1, 0, 1 } },
        { { 0, 0, 0 }, { 0, 0, 1 }, { 0, 1, 1 }, { 0, 1, 0 } },
        { { 0, 1, 0 }, { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 } },
        { { 0, 0, 0 }, { 1, 0, 0 }, { 1, 0, 1 }, { 0, 0, 1 } },
        { { 0, 0, 1 }, { 1, 0, 1 }, { 1, 1, 1 }, { 0, 1, 1 } },
        { { 0, 0, 0 }, { 0, 1, 0 }, { 1, 1, 0 }, { 1, 0, 0 } }
    };

    // Side mask bits of the faces above
    private static final int[] SIDE_BITS = {
        MaskUtils.SIDE_POS_X, MaskUtils.SIDE_NEG_X, MaskUtils.SIDE_POS_Y,
        MaskUtils.SIDE_NEG_Y, MaskUtils.SIDE_POS_Z, MaskUtils.SIDE_NEG_Z
    };

    /**
     * Index of +y in NORMALS, CORNERS and SIDE_BITS.
     */
    private static final int FACE_UP = 2;

    private Map<String, Material> materials;
    private float maxLight;

    public ZenratiaGeometryFactory( boolean forModels, Map<String, Material> materials ) {
        // Models get cloned materials, so world view settings such as fog stay off them. The world
        // gets the shared map as given.
        if( forModels ) {
            this.materials = new HashMap<>();
            for( Map.Entry<String, Material> e : materials.entrySet() ) {
                this.materials.put(e.getKey(), e.getValue().clone());
            }
        } else {
            this.materials = materials;
        }
        // The light is carried by the vertex colors
        for( Material m : this.materials.values() ) {
            enableVertexColor(m);
        }
        int sun = LightUtils.sun(LightUtils.DIRECT_SUN);
        // Falls back to 15 when the direct sun value decodes to 0, so light levels are never
        // divided by 0.
        this.maxLight = sun > 0 ? sun : 15;
    }

    protected void enableVertexColor( Material m ) {
        MaterialDef def = m.getMaterialDef();
        // Material definitions name the switch differently. A material with neither parameter is
        // left without vertex colors.
        if( def.getMaterialParam("VertexColor") != null ) {
            m.setBoolean("VertexColor", true);
        } else if( def.getMaterialParam("UseVertexColor") != null ) {
            m.setBoolean("UseVertexColor", true);
        }
    }

    @Override
    public Node generateBlocks( Node target, CellData cells, CellData light, boolean smoothLighting ) {
        int xSize = cells.getSizeX();
        int ySize = cells.getSizeY();
        int zSize = cells.getSizeZ();

        boolean masked = hasSideMasks(cells);
        // Only needed to calculate masks. Cells outside the array read as 0, empty.
        CellData safeCells = masked ? null : new SafeCellData(cells, 0);

        Map<Integer, MeshBuilder> builders = new HashMap<>();
        for( int x = 0; x < xSize; x++ ) {
            for( int y = 0; y < ySize; y++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    int value = cells.getCell(x, y, z);
                    int type = MaskUtils.getType(value);
                    if( type == 0 ) {
                        continue;
                    }
                    // A block with no visible side adds nothing and gets no builder.
                    int sides = masked ? MaskUtils.getSideMask(value)
                                       : MaskUtils.calculateSideMask(safeCells, x, y, z);
                    if( sides == 0 ) {
                        continue;
                    }
                    MeshBuilder mb = null;
                    for( int f = 0; f < 6; f++ ) {
                        if( (sides & SIDE_BITS[f]) == 0 ) {
                            continue;
                        }
                        // Only done without masks; calculated masks already decide each side.
                        if( !masked && isBuriedSide(cells, light, x, y, z, f) ) {
                            continue;
                        }
                        if( mb == null ) {
                            // One builder per block type, created only once a face is actually
                            // added.
                            mb = builders.computeIfAbsent(type, t -> new MeshBuilder());
                        }
                        addFace(mb, light, x, y, z, f, smoothLighting);
                    }
                }
            }
        }

        for( Map.Entry<Integer, MeshBuilder> e : builders.entrySet() ) {
            Geometry geom = createGeometry("blocks:", e.getKey(), e.getValue());
            // Types with no material are logged and left out of the node.
            if( geom != null ) {
                target.attachChild(geom);
            }
        }
        return target;
    }

    /**
     *  True if any block in the cells has side mask bits set, which means
     *  the side masks were calculated for these cells.
     */
    protected boolean hasSideMasks( CellData cells ) {
        for( int x = 0; x < cells.getSizeX(); x++ ) {
            for( int y = 0; y < cells.getSizeY(); y++ ) {
                for( int z = 0; z < cells.getSizeZ(); z++ ) {
                    int value = cells.getCell(x, y, z);
                    // An array whose blocks all have a mask of 0 counts as unmasked, and its sides
                    // are then calculated here.
                    if( MaskUtils.getType(value) != 0 && MaskUtils.getSideMask(value) != 0 ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     *  True for a side that faces a cell outside of the cells that gets no
     *  light at all: without side masks nothing says what is there, and a
     *  side in complete darkness can only face buried cells.
     */
    protected boolean isBuriedSide( CellData cells, CellData light, int x, int y, int z, int face ) {
        int[] n = NORMALS[face];
        int nx = x + n[0];
        int ny = y + n[1];
        int nz = z + n[2];
        // Sides that face a cell inside the array were already decided by the side mask.
        if( nx >= 0 && ny >= 0 && nz >= 0
            && nx < cells.getSizeX() && ny < cells.getSizeY() && nz < cells.getSizeZ() ) {
            return false;
        }
        // Light outside the array falls back to the block's own light, so a missing value there
        // only counts as darkness when the block is dark too.
        return light.getCell(nx, ny, nz, light.getCell(x, y, z)) == 0;
    }

    /**
     *  Builds the top surfaces of the fluid cells: the fluid cells that have
     *  neither fluid nor a block above them.
     */
    @Override
    public void generateFluid( Node target, CellData fluid, CellData blocks, CellData light,
                               boolean smoothLighting ) {
        int xSize = fluid.getSizeX();
        int ySize = fluid.getSizeY();
        int zSize = fluid.getSizeZ();

        Map<Integer, MeshBuilder> builders = new HashMap<>();
        for( int x = 0; x < xSize; x++ ) {
            for( int y = 0; y < ySize; y++ ) {
                for( int z = 0; z < zSize; z++ ) {
                    int type = MaskUtils.getType(fluid.getCell(x, y, z));
                    if( type == 0 ) {
                        continue;
                    }
                    // A cell above the top of the array reads as 0, so fluid in the top layer
                    // always gets a surface.
                    if( MaskUtils.getType(fluid.getCell(x, y + 1, z, 0)) != 0
                        || MaskUtils.getType(blocks.getCell(x, y + 1, z, 0)) != 0 ) {
                        continue;
                    }
                    MeshBuilder mb = builders.computeIfAbsent(type, t -> new MeshBuilder());
                    addFace(mb, light, x, y, z, FACE_UP, smoothLighting);
                }
            }
        }

        for( Map.Entry<Integer, MeshBuilder> e : builders.entrySet() ) {
            Geometry geom = createGeometry("fluid:", e.getKey(), e.getValue());
            if( geom != null ) {
                // Fluid is always drawn in the transparent bucket, whatever its material's blend
                // mode.
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
                target.attachChild(geom);
            }
        }
    }

    protected Geometry createGeometry( String prefix, int type, MeshBuilder mb ) {
        BlockType blockType = BlockTypeIndex.get(type);
        // Materials are keyed by the base name of the block type, so the variants of a type share
        // one material.
        String name = blockType == null ? null : blockType.getName().getBase();
        Material mat = name == null ? null : materials.get(name);
        if( mat == null ) {
            log.warn("No material for block type:" + type + " name:" + name);
            return null;
        }
        Geometry geom = new Geometry(prefix + name, mb.build());
        geom.setMaterial(mat);
        // Any blend mode other than Off needs the transparent bucket to sort correctly.
        if( mat.getAdditionalRenderState().getBlendMode() != RenderState.BlendMode.Off ) {
            geom.setQueueBucket(RenderQueue.Bucket.Transparent);
        }
        return geom;
    }

    protected void addFace( MeshBuilder mb, CellData light, int x, int y, int z, int face,
                            boolean smoothLighting ) {
        int[] n = NORMALS[face];
        // u and v are the face's other two axes. For face 2 (+y) the axis is 1, u is 2 (z) and v
        // is 0 (x).
        int axis = face / 2;
        int u = (axis + 1) % 3;
        int v = (axis + 2) % 3;

        // The cell in front of the face
        int[] front = { x + n[0], y + n[1], z + n[2] };
        int own = light.getCell(x, y, z);
        float[] color = new float[3];
        if( !smoothLighting ) {
            // Flat lighting uses one color from the front cell for all four corners, with the
            // block's own light as fallback.
            addLight(light.getCell(front[0], front[1], front[2], own), color, 1);
        }

        int[] p = new int[3];
        int[] sample = new int[3];
        for( int[] c : CORNERS[face] ) {
            p[0] = x + c[0];
            p[1] = y + c[1];
            p[2] = z + c[2];
            if( smoothLighting ) {
                // The four cells in front of the face that touch this corner
                Arrays.fill(color, 0);
                // The cells at p[u]-1 and p[u] by p[v]-1 and p[v] in the front layer, each
                // weighted 0.25. A corner at u=5 samples cells 4 and 5 along u.
                for( int du = -1; du <= 0; du++ ) {
                    for( int dv = -1; dv <= 0; dv++ ) {
                        sample[axis] = front[axis];
                        sample[u] = p[u] + du;
                        sample[v] = p[v] + dv;
                        addLight(light.getCell(sample[0], sample[1], sample[2], own), color, 0.25f);
                    }
                }
            }
            mb.addVertex(p[0], p[1], p[2], n[0], n[1], n[2], color[0], color[1], color[2]);
        }
        // Counted after its four vertices. build() assumes four vertices per quad, stored in
        // corner order.
        mb.quads++;
    }

    /**
     *  Adds the color of a light value, scaled by weight, to the color.
     */
    protected void addLight( int value, float[] color, float weight ) {
        int sun = LightUtils.sun(value);
        // The brighter of sun and color channel, scaled to 0..1. With sun 12, red 6 and maxLight
        // 15, red is 0.8.
        color[0] += weight * Math.min(1, Math.max(sun, LightUtils.red(value)) / maxLight);
        color[1] += weight * Math.min(1, Math.max(sun, LightUtils.green(value)) / maxLight);
        color[2] += weight * Math.min(1, Math.max(sun, LightUtils.blue(value)) / maxLight);
    }

    /**
     *  Collects the quads of one geometry.
     */
    protected static class MeshBuilder {
        /**
         * Room for 64 vertices; the three arrays always grow together.
         */
        private float[] pos = new float[3 * 64];
        private float[] norms = new float[3 * 64];
        private float[] colors = new float[4 * 64];
        private int vertCount;
        private int quads;

        public void addVertex( float x, float y, float z, float nx, float ny, float nz,
                               float r, float g, float b ) {
            // colors holds 4 floats per vertex, the others 3, and all are doubled alike. So when
            // colors has room, pos and norms do too.
            if( vertCount * 4 + 4 > colors.length ) {
                pos = Arrays.copyOf(pos, pos.length * 2);
                norms = Arrays.copyOf(norms, norms.length * 2);
                colors = Arrays.copyOf(colors, colors.length * 2);
            }
            int i = vertCount * 3;
            pos[i] = x;
            pos[i + 1] = y;
            pos[i + 2] = z;
            norms[i] = nx;
            norms[i + 1] = ny;
            norms[i + 2] = nz;
            int c = vertCount * 4;
            colors[c] = r;
            colors[c + 1] = g;
            colors[c + 2] = b;
            colors[c + 3] = 1;
            vertCount++;
        }

        public Mesh build() {
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3, Arrays.copyOf(pos, vertCount * 3));
            mesh.setBuffer(VertexBuffer.Type.Normal, 3, Arrays.copyOf(norms, vertCount * 3));
            mesh.setBuffer(VertexBuffer.Type.Color, 4, Arrays.copyOf(colors, vertCount * 4));
            int[] indexes = new int[quads * 6];
            for( int q = 0; q < quads; q++ ) {
                int base = q * 4;
                int i = q * 6;
                // Two triangles, 0-1-2 and 0-2-3, keep the counter-clockwise winding of the
                // corners.
                indexes[i] = base;
                indexes[i + 1] = base + 1;
                indexes[i + 2] = base + 2;
                indexes[i + 3] = base;
                indexes[i + 4] = base + 2;
                indexes[i + 5] = base + 3;
            }
            // The highest index is vertCount - 1, so 0xffff vertices fit in 16 bits. Casts above
            // 32767 turn negative in Java but keep the unsigned 16-bit pattern.
            if( vertCount <= 0xffff ) {
                short[] shorts = new short[indexes.length];
                for( int i = 0; i < indexes.length; i++ ) {
                    shorts[i] = (short)indexes[i];
                }
                // Three indices per triangle.
                mesh.setBuffer(VertexBuffer.Type.Index, 3, shorts);
            } else {
                mesh.setBuffer(VertexBuffer.Type.Index, 3, indexes);
            }
            mesh.updateBound();
            return mesh;
        }
    }
}
