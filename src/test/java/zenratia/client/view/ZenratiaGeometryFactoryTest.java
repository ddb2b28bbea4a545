/*
 * Checks the block mesher by counting the quads it builds for tiny cell arrays under constant
 * direct sunlight. createFactory gives it one unshaded material per registered block type and is
 * public because other view tests build their factory with it. countQuads turns the resulting
 * child geometries into a face count.
 */
package zenratia.client.view;

import com.jme3.asset.AssetManager;
import com.jme3.asset.DesktopAssetManager;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.ConstantCellData;
import com.simsilica.mblock.LightUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import zenratia.client.view.geom.ZenratiaGeometryFactory;

/**
 *  The mesher makes faces only where a solid block meets air.
 */
public class ZenratiaGeometryFactoryTest {

    private static final int STONE = 3;

    public static ZenratiaGeometryFactory createFactory() {
        AssetManager assets = new DesktopAssetManager(true);
        Map<String, Material> materials = new HashMap<>();
        // Every non-null registered type gets a material named and keyed by its base name, so any
        // type placed in the cells finds one.
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type != null ) {
                Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
                mat.setName(type.getName().getBase());
                materials.put(type.getName().getBase(), mat);
            }
        }
        return new ZenratiaGeometryFactory(false, materials);
    }

    private int countQuads( Node node ) {
        int quads = 0;
        for( Spatial child : node.getChildren() ) {
            // Four vertices per quad: a child holding 24 vertices counts as 6 faces. Each child
            // must be a Geometry or the cast throws.
            quads += ((Geometry)child).getMesh().getVertexCount() / 4;
        }
        return quads;
    }

    @Test
    public void singleBlockHasSixFaces() {
        CellArray cells = new CellArray(3, 3, 3);
        cells.setCell(1, 1, 1, STONE);

        Node node = createFactory().generateBlocks(new Node("test"), cells,
                                                   new ConstantCellData(LightUtils.DIRECT_SUN), true);

        // A lone block in the middle of a 3x3x3 array has air on every side, so each of its six
        // faces is drawn.
        assertEquals(6, countQuads(node));
    }

    @Test
    public void adjacentBlocksHideTheSharedFaces() {
        CellArray cells = new CellArray(3, 3, 3);
        cells.setCell(1, 1, 1, STONE);
        cells.setCell(2, 1, 1, STONE);

        Node node = createFactory().generateBlocks(new Node("test"), cells,
                                                   new ConstantCellData(LightUtils.DIRECT_SUN), false);

        // Two blocks of six faces each make 12. The +x face of the block at x=1 and the -x face of
        // the block at x=2 touch and are hidden, leaving 10.
        assertEquals(10, countQuads(node));
    }
}
