/*
 * Fills world caches around a center point by requesting data and ignoring the results, as a
 * Runnable that does all its loading in run. It first loads every sedectile under a square of
 * tiles, then high-resolution terrain, trees and point clouds for a small inner square. Last comes
 * low-resolution terrain for the rest of the outer square. The order puts the nearest detailed
 * data ahead of the far coarse data.
 */
package zenratia.client.net;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import java.util.HashSet;
import java.util.Set;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A Runnable that can be run in another thread
 *  to pre-prime the world caches.
 *
 */
public class NewWorldPreloader implements Runnable {

    static Logger log = LoggerFactory.getLogger(NewWorldPreloader.class);

    private WorldManager worldManager;
    private Vec3i center;
    /**
     * Radii count tiles from the center. A far radius of 7 gives a 15 by 15 square, 225 tiles. A
     * near radius of 2 gives 5 by 5, 25 tiles, leaving 200 low-resolution tiles.
     */
    private int columnRadius = 3; 
    private int nearRadius = 2; 
    private int farRadius = 7; 
    
    public NewWorldPreloader( WorldManager worldManager, Vec3i center ) {
        this.worldManager = worldManager;
        this.center = center;
    }
    
    /**
     * Centers on the spawn point, rounded down to whole coordinates.
     */
    public NewWorldPreloader( WorldManager worldManager ) {
        this(worldManager, worldManager.getInfo().getSpawnPoint().floor());
    }
    
    @Override
    public void run() {
        
        log.info( "Preloading world data..." );
        
        // A set, so that offsets landing in the same sedectile load it only once.
        Set<SedectileId> sedectiles = new HashSet<>();
        for( int x = -farRadius; x <= farRadius; x++ ) { 
            for( int z = -farRadius; z <= farRadius; z++ ) {
                // Offsets step by whole tiles in x and z only. The center's y is kept.
                SedectileId id = SedectileId.fromWorld(center.add(x * TileId.SIZE, 0 , z * TileId.SIZE));
                sedectiles.add(id);
            }        
        }
        
        // First, get all of the internal sedectiles loaded
        for( SedectileId id : sedectiles ) {            
            log.info("Loading:" + id);
            // Called only for its side effect of loading; the returned sedectile is discarded.
            worldManager.getSedectileManager().getSedectile(id);
        }
        
        World world = worldManager.getWorld();
        
        // Now load the hi-res tiles that need to be immediate
        Set<TileId> hires = new HashSet<>();
        for( int x = -nearRadius; x <= nearRadius; x++ ) { 
            for( int z = -nearRadius; z <= nearRadius; z++ ) {
                TileId tileId = TileId.fromWorld(center.add(x * TileId.SIZE, 0 , z * TileId.SIZE));
                hires.add(tileId);
                
                log.info("Loading tile:" + tileId.getWorld(null) + " terrain..." );
                world.getTerrainImage(tileId, TerrainImageType.Terrain, Resolution.High);
                log.info("Loading tile:" + tileId.getWorld(null) + " trees..." );
                world.getTrees(tileId, Resolution.High);
                log.info("Loading tile:" + tileId.getWorld(null) + " far buildings..." );
                world.getPointCloudLayer(tileId, Resolution.High);
           }
        }
        
        // Now load the low-res tiles that exclude the hi-res 
        for( int x = -farRadius; x <= farRadius; x++ ) { 
            for( int z = -farRadius; z <= farRadius; z++ ) {
                TileId tileId = TileId.fromWorld(center.add(x * TileId.SIZE, 0 , z * TileId.SIZE));
                // Skips the inner 25 tiles by TileId equality, so they get no low-resolution
                // terrain.
                if( hires.contains(tileId) ) {
                    // Already done
                    continue;
                }
                log.info("Loading tile:" + tileId.getWorld(null) + " low-res terrain..." );
                world.getTerrainImage(tileId, TerrainImageType.Terrain, Resolution.Low);
            }         
        }
    }
}
