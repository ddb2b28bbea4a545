/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.net.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.jme3.texture.Image;

import com.simsilica.mathd.Vec3i;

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
 *  Serves the leaves, fluid, light and terrain images of a World to
 *  the connected clients through RMI, applies their cell edits and
 *  tells every client which leaves changed.  Needs the RmiHostedService
 *  added before it, and must be added before the server starts.
 */
public class WorldHostedService extends AbstractHostedService {

    static Logger log = LoggerFactory.getLogger(WorldHostedService.class);

    private final World world;
    private final Map<HostedConnection, SessionImpl> sessions = new ConcurrentHashMap<>();
    private final LeafObserver leafObserver = new LeafObserver();

    public WorldHostedService( World world ) {
        this.world = world;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        // The data travels as byte arrays, which need a registration that
        // the clients receive when they connect.
        if( Serializer.getExactSerializerRegistration(byte[].class) == null ) {
            Serializer.registerClass(byte[].class, new ArraySerializer());
        }
        world.addLeafChangeListener(leafObserver);
    }

    @Override
    public void terminate( HostedServiceManager s ) {
        world.removeLeafChangeListener(leafObserver);
        super.terminate(s);
    }

    @Override
    public void connectionAdded( Server server, HostedConnection conn ) {
        RmiHostedService rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new IllegalStateException("WorldHostedService requires the RmiHostedService");
        }
        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        if( rmi == null ) {
            throw new IllegalStateException("No RMI registry for connection:" + conn);
        }
        SessionImpl session = new SessionImpl(conn, rmi);
        sessions.put(conn, session);
        rmi.share(session, WorldSession.class);
    }

    @Override
    public void connectionRemoved( Server server, HostedConnection conn ) {
        sessions.remove(conn);
    }

    protected byte[] createBlob( int kind, long id ) {
        switch( kind ) {
            case WorldSession.KIND_LEAF: {
                LeafData leaf = world.getLeaf(LeafId.fromId(id));
                return leaf == null ? null : WorldDataCodec.encodeCells(leaf.getRawCells());
            }
            case WorldSession.KIND_FLUID: {
                FluidData fluid = world.getFluid(LeafId.fromId(id));
                return fluid == null ? null : WorldDataCodec.encodeCells(fluid.getRawCells());
            }
            case WorldSession.KIND_LIGHT: {
                LightData light = world.getLight(LeafId.fromId(id));
                return light == null ? null : WorldDataCodec.encodeCells(light.getRawCells());
            }
            case WorldSession.KIND_TERRAIN_LOW:
            case WorldSession.KIND_TERRAIN_HIGH: {
                Resolution res = kind == WorldSession.KIND_TERRAIN_HIGH ? Resolution.High : Resolution.Low;
                Image image = world.getTerrainImage(TileId.fromId(id), TerrainImageType.Terrain, res);
                return image == null ? null : WorldDataCodec.encodeImage(image);
            }
            default:
                throw new IllegalArgumentException("Unknown world data kind:" + kind);
        }
    }

    private class SessionImpl implements WorldSession {
        private final HostedConnection conn;
        private final RmiRegistry rmi;

        // Blobs that are still being read in chunks
        private final Map<String, byte[]> pending = new HashMap<>();

        public SessionImpl( HostedConnection conn, RmiRegistry rmi ) {
            this.conn = conn;
            this.rmi = rmi;
        }

        @Override
        public byte[] fetch( int kind, long id, int offset ) {
            String key = kind + ":" + id;
            byte[] blob;
            synchronized( pending ) {
                blob = offset == 0 ? null : pending.get(key);
            }
            if( blob == null ) {
                blob = createBlob(kind, id);
                if( blob == null ) {
                    return new byte[0];
                }
            }
            byte[] reply = WorldDataCodec.chunk(blob, offset);
            synchronized( pending ) {
                if( offset + WorldDataCodec.CHUNK_SIZE < blob.length ) {
                    pending.put(key, blob);
                } else {
                    pending.remove(key);
                }
            }
            return reply;
        }

        @Override
        public void setWorldCell( int x, int y, int z, int value ) {
            if( log.isTraceEnabled() ) {
                log.trace("setWorldCell(" + x + ", " + y + ", " + z + ", " + value + ") from:" + conn);
            }
            world.setWorldCell(new Vec3i(x, y, z), value);
        }

        public void leafChanged( LeafId leafId ) {
            WorldSessionListener listener = rmi.getRemoteObject(WorldSessionListener.class);
            if( listener == null ) {
                // The client has not shared it yet and so has fetched nothing
                return;
            }
            listener.leafChanged(leafId.getId());
        }
    }

    private class LeafObserver implements LeafChangeListener {
        @Override
        public void leafChanged( LeafChangeEvent event ) {
            for( SessionImpl session : sessions.values() ) {
                session.leafChanged(event.getLeafId());
            }
        }
    }
}
