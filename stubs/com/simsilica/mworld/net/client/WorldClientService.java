/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.net.client;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.texture.Image;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.FluidData;
import com.simsilica.mworld.LeafChangeEvent;
import com.simsilica.mworld.LeafChangeListener;
import com.simsilica.mworld.LeafData;
import com.simsilica.mworld.LeafId;
import com.simsilica.mworld.LightData;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.net.WorldDataCodec;
import com.simsilica.mworld.net.WorldSession;
import com.simsilica.mworld.net.WorldSessionListener;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  The client side of the world: fetches leaves, fluid, light and
 *  terrain images from the server's WorldHostedService through RMI and
 *  keeps the recent ones.  Local edits show at once and are passed on
 *  to the server; the server then tells every client which leaves
 *  changed, and those are fetched again.  Listeners are called on the
 *  thread that caused the change, for server changes the network
 *  thread: they must hand the work on rather than fetch from there.
 *  Needs the RmiClientService added before it.
 */
public class WorldClientService extends AbstractClientService implements World {

    static Logger log = LoggerFactory.getLogger(WorldClientService.class);

    private static final int MAX_CACHED_LEAVES = 800;
    private static final int MAX_CACHED_IMAGES = 64;
    private static final long SESSION_WAIT_MS = 10000;

    private RmiClientService rmi;
    private volatile WorldSession session;

    private final Map<LeafId, LeafData> leaves = lru(MAX_CACHED_LEAVES);
    private final Map<LeafId, FluidData> fluids = lru(MAX_CACHED_LEAVES);
    private final Map<LeafId, LightData> lights = lru(MAX_CACHED_LEAVES);
    private final Map<String, Image> images = lru(MAX_CACHED_IMAGES);

    private final List<LeafChangeListener> leafListeners = new CopyOnWriteArrayList<>();
    private final List<CellChangeListener> cellListeners = new CopyOnWriteArrayList<>();

    private final ServerObserver serverObserver = new ServerObserver();

    // When each leaf last changed on the server, so that a fetch that
    // overlapped a change is not kept.
    private final AtomicLong changeCounter = new AtomicLong();
    private final Map<LeafId, Long> changeStamps = new ConcurrentHashMap<>();

    // Threads waiting on the server, woken when the connection ends: a reply
    // that never comes would otherwise hold a shared worker for good.
    private final List<Thread> fetching = new ArrayList<>();
    private volatile boolean terminated;

    public WorldClientService() {
    }

    private static <K, V> Map<K, V> lru( int max ) {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry( Map.Entry<K, V> eldest ) {
                return size() > max;
            }
        });
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
        if( rmi == null ) {
            throw new IllegalStateException("WorldClientService requires the RmiClientService");
        }
        rmi.share(serverObserver, WorldSessionListener.class);
    }

    @Override
    public void terminate( ClientServiceManager s ) {
        synchronized( fetching ) {
            terminated = true;
            fetching.forEach(Thread::interrupt);
        }
        leaves.clear();
        fluids.clear();
        lights.clear();
        images.clear();
        super.terminate(s);
    }

    /**
     *  The server's session object; it shows up shortly after the
     *  connection, so early callers wait for it.
     */
    protected WorldSession getSession() {
        WorldSession result = session;
        if( result != null ) {
            return result;
        }
        long end = System.currentTimeMillis() + SESSION_WAIT_MS;
        while( true ) {
            result = rmi.getRemoteObject(WorldSession.class);
            if( result != null ) {
                session = result;
                return result;
            }
            if( System.currentTimeMillis() > end ) {
                throw new IllegalStateException("No world session from the server");
            }
            try {
                Thread.sleep(10);
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for the world session", e);
            }
        }
    }

    /**
     *  Fetches a whole blob, chunk by chunk.  Returns null when the
     *  server has no such data.
     */
    protected byte[] fetch( int kind, long id ) {
        synchronized( fetching ) {
            if( terminated ) {
                throw new IllegalStateException("The world connection has ended");
            }
            fetching.add(Thread.currentThread());
        }
        try {
            return fetchBlob(kind, id);
        } finally {
            synchronized( fetching ) {
                fetching.remove(Thread.currentThread());
                if( terminated ) {
                    // Clear our wake-up so it does not hit the thread's next job
                    Thread.interrupted();
                }
            }
        }
    }

    private byte[] fetchBlob( int kind, long id ) {
        WorldSession s = getSession();
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        int total = -1;
        while( total < 0 || blob.size() < total ) {
            byte[] reply = s.fetch(kind, id, blob.size());
            if( reply == null || reply.length < 4 ) {
                return null;
            }
            ByteBuffer buffer = ByteBuffer.wrap(reply);
            total = buffer.getInt();
            if( reply.length == 4 && blob.size() < total ) {
                throw new IllegalStateException("Short world data for kind:" + kind + " id:" + id);
            }
            blob.write(reply, 4, reply.length - 4);
        }
        return blob.toByteArray();
    }

    private <T> T getCached( Map<LeafId, T> cache, LeafId leafId, int kind, Function<CellArray, T> create ) {
        T result = cache.get(leafId);
        if( result != null ) {
            return result;
        }
        while( true ) {
            long start = changeCounter.get();
            byte[] blob = fetch(kind, leafId.getId());
            if( blob == null ) {
                return null;
            }
            result = create.apply(WorldDataCodec.decodeCells(blob));
            if( changeStamps.getOrDefault(leafId, -1L) >= start ) {
                // Changed while we were fetching, so this may be old
                continue;
            }
            // If another thread got there first then keep theirs so that
            // everyone shares one copy for local edits.
            T existing = cache.putIfAbsent(leafId, result);
            return existing != null ? existing : result;
        }
    }

    @Override
    public LeafData getLeaf( LeafId leafId ) {
        return getCached(leaves, leafId, WorldSession.KIND_LEAF, cells -> new LeafData(leafId, cells));
    }

    @Override
    public FluidData getFluid( LeafId leafId ) {
        return getCached(fluids, leafId, WorldSession.KIND_FLUID, cells -> new FluidData(leafId, cells));
    }

    @Override
    public LightData getLight( LeafId leafId ) {
        return getCached(lights, leafId, WorldSession.KIND_LIGHT, cells -> new LightData(leafId, cells));
    }

    /**
     *  Returns the light of the leaf if it has been fetched already, else null.
     */
    public LightData getLightIfPresent( LeafId leafId ) {
        return lights.get(leafId);
    }

    @Override
    public int getWorldCell( Vec3d world ) {
        return getCell(world.floor());
    }

    protected int getCell( Vec3i world ) {
        if( world.y < 0 ) {
            return 0;
        }
        LeafId id = LeafId.fromWorld(world.x, world.y, world.z);
        LeafData leaf = getLeaf(id);
        if( leaf == null ) {
            return 0;
        }
        synchronized( leaf ) {
            return leaf.getRawCells().getCell(Math.floorMod(world.x, LeafId.SIZE),
                                              Math.floorMod(world.y, LeafId.SIZE),
                                              Math.floorMod(world.z, LeafId.SIZE));
        }
    }

    /**
     *  Asks the server to set the cell.  The change shows here when the
     *  server reports the changed leaf.
     */
    @Override
    public boolean setWorldCell( Vec3i world, int value ) {
        if( world.y < 0 ) {
            return false;
        }
        getSession().setWorldCell(world.x, world.y, world.z, MaskUtils.getType(value));
        return true;
    }

    /**
     *  Sets the block type of the cell in the local copy right away
     *  (with the side masks of it and its neighbors) and asks the server
     *  to do the same.  Light stays as it was until the server's data
     *  comes.  Returns false if the cell already had that type.
     */
    public boolean setLocalWorldCell( Vec3i world, int value ) {
        if( world.y < 0 ) {
            return false;
        }
        int type = MaskUtils.getType(value);
        int old = getCell(world);
        if( MaskUtils.getType(old) == type ) {
            return false;
        }
        List<LeafId> changed = new ArrayList<>();
        setLocalCell(world, type, changed);

        // Fix the side masks of the cell and its neighbors
        CellData around = new WorldCells();
        int[][] offsets = { {0, 0, 0}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1} };
        for( int[] o : offsets ) {
            Vec3i loc = world.add(o[0], o[1], o[2]);
            if( loc.y < 0 ) {
                continue;
            }
            int cell = getCell(loc);
            int updated = MaskUtils.setSideMask(cell, MaskUtils.calculateSideMask(around, loc.x, loc.y, loc.z));
            if( updated != cell ) {
                setLocalCell(loc, updated, changed);
            }
        }

        for( CellChangeListener l : cellListeners ) {
            l.cellChanged(world.clone(), old, getCell(world));
        }
        for( LeafId id : changed ) {
            fireLeafChanged(id);
        }

        getSession().setWorldCell(world.x, world.y, world.z, type);
        return true;
    }

    private void setLocalCell( Vec3i world, int value, List<LeafId> changed ) {
        LeafId id = LeafId.fromWorld(world.x, world.y, world.z);
        LeafData leaf = getLeaf(id);
        if( leaf == null ) {
            return;
        }
        synchronized( leaf ) {
            leaf.getRawCells().setCell(Math.floorMod(world.x, LeafId.SIZE),
                                       Math.floorMod(world.y, LeafId.SIZE),
                                       Math.floorMod(world.z, LeafId.SIZE), value);
        }
        if( !changed.contains(id) ) {
            changed.add(id);
        }
    }

    private static String imageKey( TileId tileId, TerrainImageType type, Resolution resolution ) {
        return tileId.getId() + ":" + type + ":" + resolution;
    }

    @Override
    public Image getTerrainImage( TileId tileId, TerrainImageType type, Resolution resolution ) {
        String key = imageKey(tileId, type, resolution);
        Image result = images.get(key);
        if( result != null ) {
            return result;
        }
        int kind = resolution == Resolution.High ? WorldSession.KIND_TERRAIN_HIGH : WorldSession.KIND_TERRAIN_LOW;
        byte[] blob = fetch(kind, tileId.getId());
        if( blob == null ) {
            return null;
        }
        result = WorldDataCodec.decodeImage(blob);
        images.put(key, result);
        return result;
    }

    /**
     *  The hosted world has no trees: always an empty list.
     */
    @Override
    public Object getTrees( TileId tileId, Resolution resolution ) {
        return Collections.emptyList();
    }

    /**
     *  The hosted world has no far structures: always an empty list.
     */
    @Override
    public Object getPointCloudLayer( TileId tileId, Resolution resolution ) {
        return Collections.emptyList();
    }

    @Override
    public void addLeafChangeListener( LeafChangeListener l ) {
        leafListeners.add(l);
    }

    @Override
    public void removeLeafChangeListener( LeafChangeListener l ) {
        leafListeners.remove(l);
    }

    public void addCellChangeListener( CellChangeListener l ) {
        cellListeners.add(l);
    }

    public void removeCellChangeListener( CellChangeListener l ) {
        cellListeners.remove(l);
    }

    protected void fireLeafChanged( LeafId leafId ) {
        LeafChangeEvent event = new LeafChangeEvent(leafId);
        for( LeafChangeListener l : leafListeners ) {
            l.leafChanged(event);
        }
    }

    /**
     *  The server says the leaf changed: forget what we have for it
     *  and its tile image and tell the listeners.
     */
    protected void serverLeafChanged( LeafId leafId ) {
        if( log.isTraceEnabled() ) {
            log.trace("serverLeafChanged(" + leafId + ")");
        }
        changeStamps.put(leafId, changeCounter.getAndIncrement());
        leaves.remove(leafId);
        fluids.remove(leafId);
        lights.remove(leafId);
        String prefix = TileId.fromWorld(leafId.getWorld(null)).getId() + ":";
        synchronized( images ) {
            images.keySet().removeIf(key -> key.startsWith(prefix));
        }
        fireLeafChanged(leafId);
    }

    /**
     *  World cells as cell data, for the side mask calculation.
     */
    private class WorldCells implements CellData {
        @Override
        public int getSizeX() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getSizeY() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getSizeZ() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getCell( int x, int y, int z ) {
            return WorldClientService.this.getCell(new Vec3i(x, y, z));
        }
    }

    private class ServerObserver implements WorldSessionListener {
        @Override
        public void leafChanged( long leafId ) {
            serverLeafChanged(LeafId.fromId(leafId));
        }
    }
}
