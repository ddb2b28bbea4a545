/* Stand-in for the unserved com.simsilica.mworld terrain renderers (view package): plain, holds no game rules. */
package com.simsilica.mworld.view;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  The world's terrain images for the square of tiles around a center
 *  tile, loaded on a background thread and copied into one repeating
 *  texture: world (x, z) is at pixel (floorMod(floor(x / unitsPerPixel),
 *  width), floorMod(floor(z / unitsPerPixel), height)), z along the rows.
 *  The fluid texture has the same layout; it stays clear since the
 *  worlds here have no fluid image.
 */
class TileMosaic {

    static Logger log = LoggerFactory.getLogger(TileMosaic.class);

    private final Resolution resolution;
    private final int radius;
    private final int tilePixels;
    private final int span;
    private final Image terrainImage;
    private final Texture2D terrainTexture;
    private final Texture2D fluidTexture;

    private final ConcurrentLinkedQueue<Loaded> results = new ConcurrentLinkedQueue<>();
    private ExecutorService loader;
    private TileId center;
    private int generation;
    private final boolean[] loaded;

    public TileMosaic( Resolution resolution, int radius, int tilePixels ) {
        this.resolution = resolution;
        this.radius = radius;
        this.tilePixels = tilePixels;
        this.span = radius * 2 + 1;
        this.loaded = new boolean[span * span];
        int size = span * tilePixels;
        this.terrainImage = new Image(Image.Format.RGBA8, size, size,
                                      BufferUtils.createByteBuffer(size * size * 4), ColorSpace.sRGB);
        this.terrainTexture = new Texture2D(terrainImage);
        terrainTexture.setWrap(Texture.WrapMode.Repeat);
        Image fluid = new Image(Image.Format.RGBA8, size, size,
                                BufferUtils.createByteBuffer(size * size * 4), ColorSpace.sRGB);
        this.fluidTexture = new Texture2D(fluid);
        fluidTexture.setWrap(Texture.WrapMode.Repeat);
    }

    public Texture2D getTerrainTexture() {
        return terrainTexture;
    }

    public Texture2D getFluidTexture() {
        return fluidTexture;
    }

    public void start() {
        loader = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TileMosaic-" + resolution);
            t.setDaemon(true);
            return t;
        });
    }

    public void stop() {
        if( loader != null ) {
            loader.shutdownNow();
            loader = null;
        }
        center = null;
    }

    /**
     *  Starts loading the tiles around the camera's tile if that is a
     *  new center, then copies in whatever has loaded.
     */
    public void update( World world, Vec3d camera ) {
        TileId newCenter = TileId.fromWorld(camera);
        if( !newCenter.equals(center) && loader != null && world != null ) {
            center = newCenter;
            generation++;
            Arrays.fill(loaded, false);
            int gen = generation;
            List<TileId> tiles = new ArrayList<>();
            Vec3i origin = center.getWorld(null);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    tiles.add(TileId.fromWorld(origin.add(x * TileId.SIZE, 0, z * TileId.SIZE)));
                }
            }
            // Nearest first
            Vec3i c = origin;
            tiles.sort(Comparator.comparingDouble(t -> t.getWorld(null).getDistanceSq(c)));
            ExecutorService jobs = loader;
            loader.execute(() -> {
                for( TileId tile : tiles ) {
                    if( jobs.isShutdown() ) {
                        return;
                    }
                    try {
                        Image image = world.getTerrainImage(tile, TerrainImageType.Terrain, resolution);
                        results.add(new Loaded(gen, tile, image));
                    } catch( RuntimeException e ) {
                        log.error("Error loading terrain image for:" + tile, e);
                    }
                }
            });
        }

        Loaded next;
        while( (next = results.poll()) != null ) {
            if( next.generation != generation || next.image == null ) {
                continue;
            }
            copyIn(next.tile, next.image);
        }
    }

    private int slot( TileId tile ) {
        Vec3i t = tile.getWorld(null);
        Vec3i c = center.getWorld(null);
        int x = (t.x - c.x) / TileId.SIZE + radius;
        int z = (t.z - c.z) / TileId.SIZE + radius;
        return z * span + x;
    }

    private void copyIn( TileId tile, Image image ) {
        ByteBuffer source = image.getData(0);
        ByteBuffer target = terrainImage.getData(0);
        int size = terrainImage.getWidth();
        int step = image.getWidth() / tilePixels;
        Vec3i world = tile.getWorld(null);
        int unitsPerPixel = TileId.SIZE / tilePixels;
        int baseX = Math.floorMod(world.x / unitsPerPixel, size);
        int baseZ = Math.floorMod(world.z / unitsPerPixel, size);
        for( int pz = 0; pz < tilePixels; pz++ ) {
            for( int px = 0; px < tilePixels; px++ ) {
                int from = ((pz * step) * image.getWidth() + px * step) * 4;
                int to = (((baseZ + pz) % size) * size + (baseX + px) % size) * 4;
                for( int i = 0; i < 4; i++ ) {
                    target.put(to + i, source.get(from + i));
                }
            }
        }
        terrainImage.setUpdateNeeded();
        loaded[slot(tile)] = true;
    }

    /**
     *  The distance from the camera to the nearest edge of the loaded
     *  square, 0 until all of it has loaded.
     */
    public double getVisualRadius( Vec3d camera ) {
        if( center == null ) {
            return 0;
        }
        for( boolean b : loaded ) {
            if( !b ) {
                return 0;
            }
        }
        return edgeDistance(camera);
    }

    private double edgeDistance( Vec3d camera ) {
        Vec3i c = center.getWorld(null);
        double minX = c.x - radius * TileId.SIZE;
        double maxX = c.x + (radius + 1) * TileId.SIZE;
        double minZ = c.z - radius * TileId.SIZE;
        double maxZ = c.z + (radius + 1) * TileId.SIZE;
        double d = Math.min(Math.min(camera.x - minX, maxX - camera.x), Math.min(camera.z - minZ, maxZ - camera.z));
        return Math.max(0, d);
    }

    /**
     *  The distance from the camera to the nearest tile that has not
     *  loaded yet (0 when it is the camera's own tile), or the distance
     *  to the edge of the square when all have loaded.
     */
    public double getNearestBlankDistance( Vec3d camera ) {
        if( center == null ) {
            return 0;
        }
        double best = edgeDistance(camera);
        Vec3i c = center.getWorld(null);
        for( int z = 0; z < span; z++ ) {
            for( int x = 0; x < span; x++ ) {
                if( loaded[z * span + x] ) {
                    continue;
                }
                if( x == radius && z == radius ) {
                    return 0;
                }
                double minX = c.x + (x - radius) * TileId.SIZE;
                double minZ = c.z + (z - radius) * TileId.SIZE;
                double dx = Math.max(0, Math.max(minX - camera.x, camera.x - (minX + TileId.SIZE)));
                double dz = Math.max(0, Math.max(minZ - camera.z, camera.z - (minZ + TileId.SIZE)));
                best = Math.min(best, Math.sqrt(dx * dx + dz * dz));
            }
        }
        return best;
    }

    private static class Loaded {
        final int generation;
        final TileId tile;
        final Image image;

        Loaded( int generation, TileId tile, Image image ) {
            this.generation = generation;
            this.tile = tile;
            this.image = image;
        }
    }
}
