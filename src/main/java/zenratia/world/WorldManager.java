package zenratia.world;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jme3.texture.Image;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.sql.SqlEntityData;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mod.ModManager;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import zenratia.GameConstants;
import zenratia.server.FlatWorld;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An open world: its info, its terrain, its entities and its mods.
 *  Worlds live in their own folders (usually under "worlds"); the
 *  folder holds the world info file and, in "entities", the database of
 *  its persistent entity components.  The world entity carries the world's
 *  Name, WorldSeed, WorldAge and the players' start SpawnPosition.
 *  The world's mod packs are the *.mod.json files of its "mods" folder.
 */
public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    /**
     *  The folder that holds the worlds, one folder per world.
     */
    public static final File WORLDS_DIR = new File("worlds");

    /**
     *  How long the entity database may wait before writing changes
     *  to its files, in milliseconds.
     */
    private static final long ENTITY_WRITE_DELAY = 100;

    /**
     *  The spawn point search scans down from this height...
     */
    private static final int SPAWN_SEARCH_TOP = 256;

    /**
     *  ...to this height.
     */
    private static final int SPAWN_SEARCH_BOTTOM = -64;

    /**
     * Not final: close() replaces it with a copy that has the updated age.
     */
    private WorldInfo info;
    private final FlatWorld world;
    private final EntityData ed;
    private final EntityId worldEntity;
    private final ModManager modManager;
    private final SedectileManager sedectiles;
    /**
     * Only used as the start of a nanoTime() difference, never as a clock time.
     */
    private final long openTime;
    /**
     * Guarded by close()'s lock.
     */
    private boolean closed;

    protected WorldManager( WorldInfo info, FlatWorld world ) throws IOException {
        this.info = info;
        this.world = world;
        try {
            // The absolute path makes the database location independent of later changes to the
            // working folder. If opening fails, nothing else has been created yet.
            this.ed = new SqlEntityData("file:" + new File(info.getDirectory(), "entities").getAbsolutePath(),
                                        ENTITY_WRITE_DELAY);
        } catch( SQLException e ) {
            throw new IOException("Error opening the entities of:" + info, e);
        }
        this.modManager = new ModManager();
        // listFiles() returns null if "mods" is missing or can't be read; the world then simply
        // has no mods.
        File[] mods = new File(info.getDirectory(), "mods").listFiles((dir, name) -> name.endsWith(".mod.json"));
        if( mods != null ) {
            // listFiles() order is not specified, so the packs are sorted by path to load them in
            // the same order every time.
            Arrays.sort(mods);
            for( File mod : mods ) {
                modManager.loadModPack(mod);
            }
        }
        this.sedectiles = new SedectileManager();
        // Taken after the mods are loaded, so loading time does not count toward the world's age.
        this.openTime = System.nanoTime();

        // The world entity is the one with a WorldSeed, so reopening a world reuses it instead of
        // making another.
        EntityId existing = ed.findEntity(null, WorldSeed.class);
        this.worldEntity = existing != null ? existing : ed.createEntity();
        // Written on every open, so the info file's values replace whatever the database held.
        ed.setComponents(worldEntity,
                         new Name(info.getName()),
                         new WorldSeed(info.getSeed()),
                         new WorldAge(info.getAge()),
                         new SpawnPosition(GameConstants.PHYSICS_GRID, info.getSpawnPoint(), new Quatd()));
        log.info("Opened world:" + info + " world entity:" + worldEntity);
    }

    /**
     *  Creates a new world in the specified folder from a name and a
     *  terrain seed and writes its info file.  Fails if the folder
     *  already holds a world.
     */
    public static WorldManager createWorld( File dir, String name, long seed ) throws IOException {
        // readInfo() also returns null for an info file that can't be read. Such a folder counts
        // as empty, and its info file is overwritten.
        if( readInfo(dir) != null ) {
            throw new IOException("A world already exists in:" + dir);
        }
        // An existing folder is fine; mkdirs() also creates missing parent folders.
        if( !dir.isDirectory() && !dir.mkdirs() ) {
            throw new IOException("Unable to create world folder:" + dir);
        }
        FlatWorld world = new FlatWorld(seed, dir);
        // A new world starts at age 0.
        WorldInfo info = new WorldInfo(dir, name, seed, findSpawnPoint(world), 0);
        // The info file is written before the entity database opens.
        info.write();
        return new WorldManager(info, world);
    }

    /**
     *  Opens the existing world in the specified folder.
     */
    public static WorldManager openWorld( File dir ) throws IOException {
        WorldInfo info = WorldInfo.read(dir);
        if( info == null ) {
            throw new FileNotFoundException("No world in:" + dir);
        }
        return new WorldManager(info, new FlatWorld(info.getSeed(), info.getDirectory()));
    }

    /**
     *  Returns the info of the world in the specified folder or null
     *  if the folder does not hold a readable world.
     */
    public static WorldInfo readInfo( File dir ) {
        try {
            return WorldInfo.read(dir);
        } catch( IOException e ) {
            // The error is logged and the folder is treated as holding no world.
            log.warn("Error reading world info from:" + dir, e);
            return null;
        }
    }

    /**
     *  Finds the start point for new players: just above the highest
     *  non-empty cell of the column at the world's origin.
     */
    protected static Vec3d findSpawnPoint( World world ) {
        // x and z are cell centers, so each lookup falls inside the cell column at the origin.
        Vec3d pos = new Vec3d(0.5, 0, 0.5);
        // Checks 321 cells, from 256 down to -64 inclusive.
        for( int y = SPAWN_SEARCH_TOP; y >= SPAWN_SEARCH_BOTTOM; y-- ) {
            // Samples the middle of cell y.
            pos.y = y + 0.5;
            if( MaskUtils.getType(world.getWorldCell(pos)) != 0 ) {
                // A topmost non-empty cell at y = 63 gives a spawn height of 64, the bottom of the
                // cell above it.
                return new Vec3d(0.5, y + 1, 0.5);
            }
        }
        // An empty column puts the spawn point at height 0.
        return new Vec3d(0.5, 0, 0.5);
    }

    public WorldInfo getInfo() {
        return info;
    }

    public EntityData getEntityData() {
        return ed;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    public ModManager getModManager() {
        return modManager;
    }

    public World getWorld() {
        return world;
    }

    public SedectileManager getSedectileManager() {
        return sedectiles;
    }

    /**
     *  Returns the entity whose Name component has the specified name
     *  or null if there is none.
     */
    public EntityId findNamedEntity( String name ) {
        // If several entities have the name, one of them is returned.
        return ed.findEntity(Filters.fieldEquals(Name.class, "name", name), Name.class);
    }

    /**
     *  Returns the Name of the specified entity or null if it has none.
     */
    public String getName( EntityId entityId ) {
        Name name = ed.getComponent(entityId, Name.class);
        return name == null ? null : name.getName();
    }

    /**
     *  Stops the world's mods, saves the world's age to its info file
     *  and closes the world's entity database.  Closing a closed world does
     *  nothing.
     */
    public synchronized void close() {
        // close() is synchronized and checks this flag, so a second call cannot add the open time
        // to the age twice.
        if( closed ) {
            return;
        }
        closed = true;
        log.info("Closing world:" + info);
        // The mods are stopped while the entity database is still open.
        modManager.terminate();
        // Adds the time this world was open: a stored age of 10 s plus 5 s open gives 15 s, all in
        // nanoseconds.
        info = info.withAge(info.getAge() + (System.nanoTime() - openTime));
        try {
            // A failed write is only logged, so the database is still closed below.
            info.write();
        } catch( IOException e ) {
            log.error("Error saving world info for:" + info, e);
        }
        ed.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + info.getName() + " in " + info.getDirectory() + "]";
    }

    /**
     *  Loads and keeps the sedectiles of the world, the square groups
     *  of tiles that the map and far terrain are made from.
     */
    public class SedectileManager {

        /**
         * Concurrent, so sedectiles can be requested from several threads.
         */
        private final Map<SedectileId, Sedectile> cache = new ConcurrentHashMap<>();

        /**
         *  Returns the sedectile, loading its tiles' terrain from the
         *  world the first time it is asked for.
         */
        public Sedectile getSedectile( SedectileId id ) {
            // Each sedectile is loaded at most once. Other callers for the same id wait while all
            // of its terrain images load. If loading throws, nothing is cached.
            return cache.computeIfAbsent(id, Sedectile::new);
        }
    }

    /**
     *  The low resolution terrain images of the tiles of one sedectile.
     */
    public class Sedectile {

        /**
         *  A sedectile is never more than this many tiles on a side.
         */
        private static final int MAX_TILES = 64;

        private final SedectileId id;
        /**
         * Filled only by the constructor, in load order (x outer, z inner), and only read after
         * that.
         */
        private final Map<TileId, Image> terrain = new LinkedHashMap<>();

        protected Sedectile( SedectileId id ) {
            this.id = id;
            log.info("Loading sedectile:" + id);
            // The sedectile's corner in world cells; tiles are stepped from here.
            Vec3i origin = id.getWorld(null);
            // Stepping stops at the first tile outside the sedectile, so a sedectile 16 tiles wide
            // stops at x = 16. MAX_TILES only bounds the loop.
            for( int x = 0; x < MAX_TILES; x++ ) {
                Vec3i column = origin.add(x * TileId.SIZE, 0, 0);
                if( !id.equals(SedectileId.fromWorld(column)) ) {
                    break;
                }
                for( int z = 0; z < MAX_TILES; z++ ) {
                    Vec3i loc = column.add(0, 0, z * TileId.SIZE);
                    if( !id.equals(SedectileId.fromWorld(loc)) ) {
                        break;
                    }
                    TileId tileId = TileId.fromWorld(loc);
                    // One low-resolution terrain image per tile.
                    terrain.put(tileId, world.getTerrainImage(tileId, TerrainImageType.Terrain, Resolution.Low));
                }
            }
        }

        public SedectileId getId() {
            return id;
        }

        /**
         *  Returns the low resolution terrain image of each tile of
         *  the sedectile.
         */
        public Map<TileId, Image> getTerrainImages() {
            // A read-only view of the map; the map itself does not change after construction.
            return Collections.unmodifiableMap(terrain);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + id + ", tiles=" + terrain.size() + "]";
        }
    }
}
