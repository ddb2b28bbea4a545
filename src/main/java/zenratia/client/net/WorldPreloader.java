package zenratia.client.net;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;

import java.util.HashMap;
import java.util.Map;

import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads what a game session needs before it starts: the world entity's
 *  name, seed, age and player start from the client's entity data, and
 *  one material per block type.  The session lets go of it with release()
 *  once its first loading is done.
 */
public class WorldPreloader {

    static Logger log = LoggerFactory.getLogger(WorldPreloader.class);

    private EntityId worldEntity;
    private SpawnPosition playerStart;
    private WorldAge worldAge;
    private WorldSeed worldSeed;
    private String worldName;
    private Map<String, Material> materials;

    /**
     *  Loads everything at once, which waits for the server's answers.
     */
    public WorldPreloader( AssetManager assets, EntityData ed, EntityId worldEntity ) {
        this.worldEntity = worldEntity;
        // Zay-ES returns null for a missing component, so playerStart, worldAge and worldSeed can
        // each be null, and so can their getters.
        this.playerStart = ed.getComponent(worldEntity, SpawnPosition.class);
        this.worldAge = ed.getComponent(worldEntity, WorldAge.class);
        this.worldSeed = ed.getComponent(worldEntity, WorldSeed.class);
        Name name = ed.getComponent(worldEntity, Name.class);
        // A world entity without a Name gives a null name instead of failing.
        this.worldName = name == null ? null : name.getName();
        log.info("World:" + worldName + " entity:" + worldEntity + " start:" + playerStart
                 + " age:" + worldAge + " seed:" + worldSeed);
        this.materials = createMaterials(assets);
    }

    /**
     *  Creates a lit material in the block type's color for each block
     *  type, named and keyed by the type's base name, so the blocks follow
     *  the sun and ambient light of the time of day.  The geometry adds the
     *  light data as vertex colors.  See-through colors blend.
     */
    protected Map<String, Material> createMaterials( AssetManager assets ) {
        Map<String, Material> result = new HashMap<>();
        BlockType[] types = BlockTypeIndex.getTypes();
        // Type 0 is air, which has nothing to show
        for( int i = 1; i < types.length; i++ ) {
            BlockType type = types[i];
            if( type == null ) {
                continue;
            }
            String base = type.getName().getBase();
            // Block types that share a base name share one material; the first colored type with
            // that base sets its color.
            if( result.containsKey(base) ) {
                continue;
            }
            ColorRGBA color = type.getColor();
            // A type without a color adds no entry, so a later type with the same base name can
            // still add one. Callers must expect base names with no material.
            if( color == null ) {
                continue;
            }
            Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
            mat.setName(base);
            // Without UseMaterialColors, Lighting.j3md ignores the Diffuse and Ambient colors set
            // below.
            mat.setBoolean("UseMaterialColors", true);
            mat.setColor("Diffuse", color);
            mat.setColor("Ambient", color);
            // Only colors with alpha below 1 get alpha blending; opaque types keep the default
            // blend mode.
            if( color.a < 1 ) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            }
            result.put(base, mat);
        }
        log.info("Created block materials:" + result.keySet());
        return result;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    public SpawnPosition getPlayerStart() {
        return playerStart;
    }

    public WorldAge getWorldAge() {
        return worldAge;
    }

    public WorldSeed getWorldSeed() {
        return worldSeed;
    }

    public String getWorldName() {
        return worldName;
    }

    public Map<String, Material> getMaterials() {
        return materials;
    }

    /**
     *  Lets go of the loaded values.  The session keeps its own references to
     *  what it still uses (the material map in particular).
     */
    public void release() {
        log.info("release()");
        // worldEntity and worldName stay readable after release; the other getters return null
        // from here on.
        playerStart = null;
        worldAge = null;
        worldSeed = null;
        // getMaterials() returns null after this, so callers must take the map before calling
        // release().
        materials = null;
    }
}
