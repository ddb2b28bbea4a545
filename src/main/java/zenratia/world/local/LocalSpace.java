package zenratia.world.local;

import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.World;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The state of the world right around a position (usually the
 *  camera): the light level there and, when the position is in water,
 *  the height of the water's surface.
 *
 *  updatePosition() and applyWorldUpdates() are called from the
 *  render thread; when updatePosition() says so, reload() should be
 *  run on a worker thread to read the world.  Its results are
 *  published to the versioned values by the next applyWorldUpdates().
 */
public class LocalSpace {

    static Logger log = LoggerFactory.getLogger(LocalSpace.class);

    /**
     *  Water deeper than this is treated as having its surface here.
     */
    private static final int MAX_WATER_DEPTH = 256;

    private final World world;
    private final LightValue lightValue = new LightValue();
    private final VersionedHolder<Double> underwater = new VersionedHolder<>(0.0);

    private final Vec3d position = new Vec3d();
    /**
     * This stays null until the first updatePosition(). Because cell.equals(null) is false, that
     * first call always asks for a reload.
     */
    private Vec3i positionCell;

    /**
     * Null means nothing new since the last applyWorldUpdates(). These fields are guarded by this.
     */
    private Integer pendingLight;
    private Double pendingUnderwater;
    /**
     * This is volatile because release() and reload() run on different threads.
     */
    private volatile boolean released;

    public LocalSpace( World world ) {
        this.world = world;
    }

    /**
     *  The light at the position.
     */
    public LightValue getLightValue() {
        return lightValue;
    }

    /**
     *  The world height of the water's surface above the position when
     *  the position is in water, otherwise 0.
     */
    public VersionedObject<Double> getUnderwaterValue() {
        return underwater;
    }

    /**
     *  Moves the local space to the specified position.  Returns true
     *  if the position moved into another block cell and so the local
     *  space needs a reload().
     */
    public boolean updatePosition( Vec3d pos, Vec3d look ) {
        Vec3i cell = pos.floor();
        synchronized( this ) {
            // The position is stored even within the same cell, so a reload that is already queued
            // reads the latest position.
            position.set(pos);
            if( cell.equals(positionCell) ) {
                return false;
            }
            positionCell = cell;
        }
        return true;
    }

    /**
     *  Reads the light and water at the current position from the
     *  world.  Meant to run on a worker thread.
     */
    public void reload() {
        // This is checked only at the start, so a reload that is already past this point still
        // publishes its results.
        if( released ) {
            return;
        }
        Vec3d pos;
        synchronized( this ) {
            // The position is copied under the lock and the world is read outside it, so
            // updatePosition() never waits on world reads.
            pos = position.clone();
        }
        int light = readLight(pos);
        double waterLevel = readWaterLevel(pos);
        if( log.isTraceEnabled() ) {
            log.trace("reload(" + pos + ") light:" + light + " water level:" + waterLevel);
        }
        synchronized( this ) {
            // Results not yet applied are overwritten, so only the latest reload gets published.
            pendingLight = light;
            pendingUnderwater = waterLevel;
        }
    }

    /**
     *  Publishes the results of the last reload() to the light and
     *  underwater values.  Their versions change only if their values
     *  did.
     */
    public void applyWorldUpdates() {
        Integer light;
        Double water;
        synchronized( this ) {
            // Take and clear the pending values under the lock. Applying them happens outside it,
            // so versioned listeners never run while the lock is held.
            light = pendingLight;
            water = pendingUnderwater;
            pendingLight = null;
            pendingUnderwater = null;
        }
        if( light != null ) {
            lightValue.updateObject(light);
        }
        if( water != null ) {
            underwater.updateObject(water);
        }
    }

    /**
     *  Stops the local space from reading the world any further.
     */
    public void release() {
        released = true;
    }

    protected int readLight( Vec3d pos ) {
        LeafId leafId = LeafId.fromWorld(pos);
        LightData light = world.getLight(leafId);
        if( light == null ) {
            // Nothing loaded or generated there: open sky
            return LightUtils.DIRECT_SUN;
        }
        Vec3i origin = leafId.getWorld(null);
        Vec3i cell = pos.floor();
        // Light data is indexed relative to the leaf's origin cell.
        return light.getCell(cell.x - origin.x, cell.y - origin.y, cell.z - origin.z);
    }

    protected double readWaterLevel( Vec3d pos ) {
        if( !isWater(pos) ) {
            return 0;
        }
        // Stepping from the middle of each cell keeps every probe away from cell boundaries. At y
        // 10.3, with water in cells 10 and 11 but not 12, the loop stops at 12.5 and the result is
        // 12.
        Vec3d loc = new Vec3d(pos.x, Math.floor(pos.y) + 0.5, pos.z);
        // The loop is capped at 256 cells. Deeper water reports its surface 256 cells above the
        // start.
        for( int i = 0; i < MAX_WATER_DEPTH; i++ ) {
            loc.y += 1;
            if( !isWater(loc) ) {
                break;
            }
        }
        // The surface is the bottom of the first cell above the water
        return Math.floor(loc.y);
    }

    protected boolean isWater( Vec3d pos ) {
        int type = MaskUtils.getType(world.getWorldCell(pos));
        // Type 0 counts as not water and is never looked up in the index.
        if( type == 0 ) {
            return false;
        }
        BlockType blockType = BlockTypeIndex.get(type);
        // Only the base name is compared, so any block type whose base name is "water" counts.
        return blockType != null && "water".equals(blockType.getName().getBase());
    }

    /**
     *  A cell light value (sun and local light packed together) that
     *  can be watched through versioned references.
     */
    public static class LightValue extends VersionedHolder<Integer> {

        public LightValue() {
            super(LightUtils.DIRECT_SUN);
        }

        /**
         *  Returns the sunlight part of the light value.
         */
        public int getSun() {
            return LightUtils.sun(getObject());
        }
    }
}
