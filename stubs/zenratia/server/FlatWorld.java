/* Stand-in for the unserved world generator behind zenratia.world.WorldManager: plain flat terrain with edits kept in the world's folder. */
package zenratia.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  A flat world: the ground surface is at y = 64 everywhere, with a
 *  layer of grass on top, dirt below it and stone deeper down.  Edited
 *  leaves are kept in memory and each edited cell is appended to the
 *  cells.txt file in the world's folder, which is replayed when the
 *  world is created again.  There is no fluid, no trees and no far
 *  structures.  Leaf change listeners are called on the thread that
 *  made the change.
 */
public class FlatWorld implements World {

    static Logger log = LoggerFactory.getLogger(FlatWorld.class);

    /**
     *  The y of the ground surface: the top blocks fill y = 63 to 64.
     */
    public static final int GROUND_HEIGHT = 64;

    /**
     *  Cells can be set from y = 0 up to, not including, this height.
     */
    public static final int MAX_HEIGHT = LeafId.SIZE * 21;

    private static final int DIRT_DEPTH = 3;
    private static final int SIZE = LeafId.SIZE;
    private static final int MAX_CACHED_LIGHTS = 256;
    private static final int MAX_CACHED_IMAGES = 128;

    private final int grass = BlockTypeIndex.findType(new BlockName("grass", "cube"));
    private final int dirt = BlockTypeIndex.findType(new BlockName("dirt", "cube"));
    private final int stone = BlockTypeIndex.findType(new BlockName("stone", "cube"));

    private final long seed;

    // The edits, one "x y z type" line per edited cell
    private final File cellsFile;

    // The edited leaves, cell values with side masks
    private final Map<LeafId, CellArray> modified = new HashMap<>();

    // Leaf y indexes of the edited leaves in each leaf column
    private final Map<Long, TreeSet<Integer>> modifiedColumns = new HashMap<>();

    private final Map<LeafId, CellArray> lights = lru(MAX_CACHED_LIGHTS);
    private final Map<String, Image> images = lru(MAX_CACHED_IMAGES);

    private final List<LeafChangeListener> listeners = new CopyOnWriteArrayList<>();

    private final CellData worldCells = new WorldCells();

    public FlatWorld( long seed, File dir ) {
        this.seed = seed;
        this.cellsFile = new File(dir, "cells.txt");
        if( !cellsFile.exists() ) {
            return;
        }
        try( BufferedReader in = new BufferedReader(new FileReader(cellsFile)) ) {
            String line;
            while( (line = in.readLine()) != null ) {
                String[] parts = line.trim().split(" ");
                applyCell(new Vec3i(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                          Integer.parseInt(parts[3]), new LinkedHashSet<>());
            }
        } catch( IOException e ) {
            log.error("Error reading edited cells from:" + cellsFile, e);
        }
    }

    private static <K, V> Map<K, V> lru( int max ) {
        return new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry( Map.Entry<K, V> eldest ) {
                return size() > max;
            }
        };
    }

    public long getSeed() {
        return seed;
    }

    /**
     *  The generated block type at a world cell before any edits.
     *  Below the world counts as stone so that nothing shows there.
     */
    protected int baseType( int x, int y, int z ) {
        if( y >= GROUND_HEIGHT ) {
            return 0;
        }
        if( y == GROUND_HEIGHT - 1 ) {
            return grass;
        }
        if( y >= GROUND_HEIGHT - 1 - DIRT_DEPTH ) {
            return dirt;
        }
        return stone;
    }

    private static long columnKey( LeafId id ) {
        Vec3i origin = id.getWorld(null);
        return ((long)(origin.x / SIZE) << 32) | ((origin.z / SIZE) & 0xFFFFFFFFL);
    }

    /**
     *  The block type (no mask bits) at a world cell, edits included.
     */
    protected synchronized int typeAt( int x, int y, int z ) {
        if( y >= 0 && !modified.isEmpty() ) {
            CellArray cells = modified.get(LeafId.fromWorld(x, y, z));
            if( cells != null ) {
                return MaskUtils.getType(cells.getCell(Math.floorMod(x, SIZE), Math.floorMod(y, SIZE),
                                                       Math.floorMod(z, SIZE)));
            }
        }
        return baseType(x, y, z);
    }

    /**
     *  The cell value (type and side mask) at a world cell.
     */
    protected synchronized int valueAt( int x, int y, int z ) {
        if( y < 0 ) {
            return 0;
        }
        CellArray cells = modified.get(LeafId.fromWorld(x, y, z));
        if( cells != null ) {
            return cells.getCell(Math.floorMod(x, SIZE), Math.floorMod(y, SIZE), Math.floorMod(z, SIZE));
        }
        int type = baseType(x, y, z);
        if( type == 0 ) {
            return 0;
        }
        return MaskUtils.setSideMask(type, MaskUtils.calculateSideMask(worldCells, x, y, z));
    }

    /**
     *  The generated cells of a leaf with their side masks.
     */
    protected CellArray generateLeaf( LeafId leafId ) {
        Vec3i origin = leafId.getWorld(null);
        CellArray cells = new CellArray(SIZE);
        if( origin.y >= GROUND_HEIGHT ) {
            return cells;
        }
        for( int y = 0; y < SIZE; y++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                for( int x = 0; x < SIZE; x++ ) {
                    cells.setCell(x, y, z, baseType(origin.x + x, origin.y + y, origin.z + z));
                }
            }
        }
        CellData around = new LeafCells(cells, origin);
        for( int y = 0; y < SIZE; y++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                for( int x = 0; x < SIZE; x++ ) {
                    int type = cells.getCell(x, y, z);
                    if( type != 0 ) {
                        cells.setCell(x, y, z, MaskUtils.setSideMask(type,
                                                  MaskUtils.calculateSideMask(around, x, y, z)));
                    }
                }
            }
        }
        return cells;
    }

    protected synchronized CellArray getCells( LeafId leafId ) {
        CellArray cells = modified.get(leafId);
        if( cells != null ) {
            return cells;
        }
        return generateLeaf(leafId);
    }

    @Override
    public synchronized LeafData getLeaf( LeafId leafId ) {
        return new LeafData(leafId, getCells(leafId).clone());
    }

    /**
     *  This world has no fluid: the fluid cells are all empty.
     */
    @Override
    public FluidData getFluid( LeafId leafId ) {
        return new FluidData(leafId, new CellArray(SIZE));
    }

    @Override
    public synchronized LightData getLight( LeafId leafId ) {
        CellArray light = lights.get(leafId);
        if( light == null ) {
            light = calculateLight(leafId);
            lights.put(leafId, light);
        }
        return new LightData(leafId, light.clone());
    }

    /**
     *  Sun comes down every column that nothing above the leaf blocks
     *  and spreads inside the leaf, see LightUtils.
     */
    protected CellArray calculateLight( LeafId leafId ) {
        Vec3i origin = leafId.getWorld(null);
        CellArray cells = getCells(leafId);
        boolean[][] skyOpen = new boolean[SIZE][SIZE];
        for( int x = 0; x < SIZE; x++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                skyOpen[x][z] = isSkyOpen(origin.x + x, origin.y + SIZE, origin.z + z);
            }
        }
        CellArray light = new CellArray(SIZE);
        LightUtils.recalculateLighting(cells, light, 0, 0, 0, SIZE, SIZE, SIZE, skyOpen);
        return light;
    }

    /**
     *  True if no cell from y up blocks the sun in the column.
     */
    protected boolean isSkyOpen( int x, int y, int z ) {
        if( y < GROUND_HEIGHT ) {
            // The ground itself, unless it was dug out; check cell by cell
            for( int i = y; i < GROUND_HEIGHT; i++ ) {
                if( LightUtils.blocksLight(typeAt(x, i, z)) ) {
                    return false;
                }
            }
            y = GROUND_HEIGHT;
        }
        // Above the ground only edited leaves can hold blocks
        TreeSet<Integer> edited = modifiedColumns.get(columnKey(LeafId.fromWorld(x, y, z)));
        if( edited == null ) {
            return true;
        }
        for( int leafY : edited.tailSet(Math.floorDiv(y, SIZE)) ) {
            CellArray cells = modified.get(LeafId.fromWorld(x, leafY * SIZE, z));
            int start = Math.max(0, y - leafY * SIZE);
            for( int i = start; i < SIZE; i++ ) {
                if( LightUtils.blocksLight(cells.getCell(Math.floorMod(x, SIZE), i, Math.floorMod(z, SIZE))) ) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int getWorldCell( Vec3d world ) {
        Vec3i loc = world.floor();
        return valueAt(loc.x, loc.y, loc.z);
    }

    @Override
    public boolean setWorldCell( Vec3i world, int value ) {
        int type = MaskUtils.getType(value);
        Set<LeafId> changed = new LinkedHashSet<>();
        synchronized( this ) {
            if( world.y < 0 || world.y >= MAX_HEIGHT ) {
                return false;
            }
            if( type != 0 && BlockTypeIndex.get(type) == null ) {
                log.warn("Unknown block type:" + type + " at:" + world);
                return false;
            }
            if( typeAt(world.x, world.y, world.z) == type ) {
                return false;
            }
            applyCell(world, type, changed);
            try( Writer out = new FileWriter(cellsFile, true) ) {
                out.write(world.x + " " + world.y + " " + world.z + " " + type + "\n");
            } catch( IOException e ) {
                log.error("Error saving edited cell:" + world + " to:" + cellsFile, e);
            }
        }

        for( LeafId id : changed ) {
            LeafChangeEvent event = new LeafChangeEvent(id);
            for( LeafChangeListener l : listeners ) {
                l.leafChanged(event);
            }
        }
        return true;
    }

    /**
     *  Sets the block type at a world cell and the side masks of it and
     *  its neighbors, collecting the changed leaves.  Called with the
     *  lock held.
     */
    private void applyCell( Vec3i world, int type, Set<LeafId> changed ) {
        writeCell(world, type, changed);

        // The side masks of the cell and its neighbors
        int[][] offsets = { {0, 0, 0}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1} };
        for( int[] o : offsets ) {
            Vec3i loc = world.add(o[0], o[1], o[2]);
            if( loc.y < 0 || loc.y >= MAX_HEIGHT ) {
                continue;
            }
            int current = valueAt(loc.x, loc.y, loc.z);
            int updated = MaskUtils.setSideMask(current,
                                MaskUtils.calculateSideMask(worldCells, loc.x, loc.y, loc.z));
            if( updated != current ) {
                writeCell(loc, updated, changed);
            }
        }

        // The sun below the cell may have changed all the way down
        LeafId leafId = LeafId.fromWorld(world.x, world.y, world.z);
        Vec3i origin = leafId.getWorld(null);
        for( int y = origin.y - SIZE; y >= 0; y -= SIZE ) {
            changed.add(LeafId.fromWorld(origin.x, y, origin.z));
        }
        for( LeafId id : changed ) {
            lights.remove(id);
        }
        String prefix = TileId.fromWorld(world).getId() + ":";
        images.keySet().removeIf(key -> key.startsWith(prefix));
    }

    private void writeCell( Vec3i world, int value, Set<LeafId> changed ) {
        LeafId leafId = LeafId.fromWorld(world.x, world.y, world.z);
        CellArray cells = modified.get(leafId);
        if( cells == null ) {
            cells = generateLeaf(leafId);
            modified.put(leafId, cells);
            modifiedColumns.computeIfAbsent(columnKey(leafId), k -> new TreeSet<>())
                           .add(Math.floorDiv(world.y, SIZE));
        }
        cells.setCell(Math.floorMod(world.x, SIZE), Math.floorMod(world.y, SIZE), Math.floorMod(world.z, SIZE), value);
        changed.add(leafId);
    }

    /**
     *  The type of the highest block in the column.
     */
    protected int topType( int x, int z ) {
        int top = GROUND_HEIGHT - 1;
        TreeSet<Integer> edited = modifiedColumns.get(columnKey(LeafId.fromWorld(x, 0, z)));
        if( edited != null && !edited.isEmpty() ) {
            top = Math.max(top, edited.last() * SIZE + SIZE - 1);
        }
        for( int y = top; y >= 0; y-- ) {
            int type = typeAt(x, y, z);
            if( type != 0 ) {
                return type;
            }
        }
        return 0;
    }

    /**
     *  Colors each pixel by the top block of the column at its center.
     */
    @Override
    public synchronized Image getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        String key = tileId.getId() + ":" + type + ":" + resolution;
        Image result = images.get(key);
        if( result != null ) {
            return result;
        }
        int size = resolution.getSize();
        int scale = TileId.SIZE / size;
        Vec3i origin = tileId.getWorld(null);
        ByteBuffer data = BufferUtils.createByteBuffer(size * size * 4);
        for( int pz = 0; pz < size; pz++ ) {
            for( int px = 0; px < size; px++ ) {
                int x = origin.x + px * scale + scale / 2;
                int z = origin.z + pz * scale + scale / 2;
                BlockType top = BlockTypeIndex.get(topType(x, z));
                ColorRGBA color = top == null ? ColorRGBA.Black : top.getColor();
                data.put((byte)(color.r * 255));
                data.put((byte)(color.g * 255));
                data.put((byte)(color.b * 255));
                data.put((byte)255);
            }
        }
        data.flip();
        result = new Image(Image.Format.RGBA8, size, size, data, ColorSpace.sRGB);
        images.put(key, result);
        return result;
    }

    /**
     *  This world has no trees.
     */
    @Override
    public Object getTrees( TileId tileId, Resolution resolution ) {
        return Collections.emptyList();
    }

    /**
     *  This world has no far structures.
     */
    @Override
    public Object getPointCloudLayer( TileId tileId, Resolution resolution ) {
        return Collections.emptyList();
    }

    @Override
    public void addLeafChangeListener( LeafChangeListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeLeafChangeListener( LeafChangeListener l ) {
        listeners.remove(l);
    }

    /**
     *  World cell types as cell data, for the side mask calculation.
     */
    private class WorldCells implements CellData {
        @Override
        public int getSizeX() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getSizeY() {
            return MAX_HEIGHT;
        }

        @Override
        public int getSizeZ() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getCell( int x, int y, int z ) {
            return typeAt(x, y, z);
        }
    }

    /**
     *  A leaf's cells in leaf coordinates, reaching into the world for
     *  the cells just outside of it.
     */
    private class LeafCells implements CellData {
        private final CellArray cells;
        private final Vec3i origin;

        public LeafCells( CellArray cells, Vec3i origin ) {
            this.cells = cells;
            this.origin = origin;
        }

        @Override
        public int getSizeX() {
            return SIZE;
        }

        @Override
        public int getSizeY() {
            return SIZE;
        }

        @Override
        public int getSizeZ() {
            return SIZE;
        }

        @Override
        public int getCell( int x, int y, int z ) {
            if( x >= 0 && y >= 0 && z >= 0 && x < SIZE && y < SIZE && z < SIZE ) {
                return cells.getCell(x, y, z);
            }
            return typeAt(origin.x + x, origin.y + y, origin.z + z);
        }
    }
}
