/* Stand-in for the game's server (not part of this client): a plain server that hosts the services the client's network code talks to, with no game rules. */
package zenratia.server;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.MessageConnection;
import com.jme3.network.Server;
import com.jme3.network.base.DefaultServer;
import com.jme3.network.kernel.tcp.SelectorKernel;
import com.jme3.network.kernel.udp.UdpKernel;
import com.jme3.network.serializing.Serializer;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.es.EntityData;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.mod.ModManager;
import com.simsilica.mworld.World;
import com.simsilica.mworld.net.server.WorldHostedService;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Map;

import zenratia.es.CustomMapMarker;
import zenratia.es.MapToolType;
import zenratia.es.ObjectName;
import zenratia.es.OwnedBy;
import zenratia.net.GameMessages;
import zenratia.net.TimeSession;
import zenratia.world.WorldManager;
import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The game server for one world: a jME network server on the given
 *  address and port hosting RMI, the accounts, the game sessions, the
 *  world's entity data (zay-es-net), chat (SiO2), the world's cells and
 *  the server's clock, plus a game loop that moves the avatars and sends
 *  the entity changes to the clients.
 */
public class GameServer {

    static Logger log = LoggerFactory.getLogger(GameServer.class);

    /**
     *  How long close() waits for the clients to be told before it stops.
     */
    private static final long CLOSE_TIMEOUT_MS = 2000;

    /**
     *  The line style that the map's custom line layer draws with.
     */
    public static final String LINE_STYLE = "/Interface/line-styles.png(0,7)";

    private final WorldManager world;
    private final String description;
    private final long startTime = System.nanoTime();
    private final Server server;
    private final GameSystemManager systems;
    private final GameLoop loop;
    private final EntityDataHostedService entityDataHost;

    /**
     *  Creates the server and its services.  The address may be null to
     *  listen on all of the host's addresses.  Single player servers get a
     *  token supplier: they accept the local user with the token instead of
     *  accounts.  The startup settings are the client's, the stand-in has no
     *  server settings of its own.
     */
    public GameServer( WorldManager world, Supplier<String> tokenSupplier, InetAddress address, int port,
                       String description, Map<String, Object> settings ) throws IOException {
        this.world = world;
        this.description = description;
        log.info("Creating server for:" + world + " port:" + port + " description:" + description);

        // A server that had connections before in this process locked the
        // class registry; the services register their classes again (under
        // their existing ids) as they are created.
        Serializer.setReadOnly(false);

        // A null address is the wildcard address
        server = new DefaultServer(GameMessages.GAME_NAME, GameMessages.PROTOCOL_VERSION,
                                   new TcpKernel(new InetSocketAddress(address, port)), new UdpKernel(address, port));
        // Only after the server registered its registrations message: a
        // client must read that message under the id its own registry gives it
        GameMessages.initialize();

        EntityData ed = world.getEntityData();
        this.systems = new GameSystemManager();
        systems.register(EntityData.class, ed);
        systems.register(World.class, world.getWorld());
        AvatarMovementSystem movement = systems.register(AvatarMovementSystem.class,
                                                         new AvatarMovementSystem(ed, this::getTime));
        systems.addSystem(movement);

        // What the map's custom markers and lines can use: the marker and line
        // map tools and one marker icon that the world offers, and the line
        // style, a string clients cannot add
        int iconId = ed.getStrings().getStringId(GameSessionHostedService.MARKER_ICON, true);
        if( ed.findEntity(OwnedBy.filter(world.getWorldEntity()), OwnedBy.class, MapToolType.class) == null ) {
            ed.setComponents(ed.createEntity(), new MapToolType(ed.getStrings().getStringId("marker", true), iconId),
                             ObjectName.create("Markers", ed), new OwnedBy(world.getWorldEntity()));
            ed.setComponents(ed.createEntity(), new MapToolType(ed.getStrings().getStringId("line", true), iconId),
                             ObjectName.create("Lines", ed), new OwnedBy(world.getWorldEntity()));
        }
        if( ed.findEntity(OwnedBy.filter(world.getWorldEntity()), OwnedBy.class, CustomMapMarker.class) == null ) {
            ed.setComponents(ed.createEntity(), new CustomMapMarker(iconId, 16, 2, 0), ObjectName.create("Marker", ed),
                             new OwnedBy(world.getWorldEntity()));
        }
        ed.getStrings().getStringId(LINE_STYLE, true);

        // The world's clock, which the single-player client's time window edits
        WorldTime worldTime = new WorldTime();
        worldTime.setBaseOffset(world.getInfo().getAge());
        systems.register(WorldTime.class, worldTime);

        this.entityDataHost = new EntityDataHostedService(MessageConnection.CHANNEL_DEFAULT_RELIABLE,
                                                          (ObservableEntityData)ed);
        RmiHostedService rmi = new RmiHostedService();
        server.getServices().addServices(new RpcHostedService(),
                                         rmi,
                                         entityDataHost,
                                         new ChatHostedService(),
                                         new WorldHostedService(world.getWorld()),
                                         new GameSessionHostedService(ed, world.getWorld(), movement),
                                         new AccountHostedService(world, tokenSupplier, description));
        rmi.shareGlobal((TimeSession)this::getTime, TimeSession.class);

        // Entity changes are sent to the clients once per frame
        systems.addSystem(new AbstractGameSystem() {
            @Override
            protected void initialize() {
            }

            @Override
            public void update( SimTime time ) {
                worldTime.setRealTimeNanos(getTime());
                entityDataHost.sendUpdates();
            }

            @Override
            protected void terminate() {
            }
        });

        this.loop = new GameLoop(systems);

        // What the world's server-side mods see
        ModManager mods = world.getModManager();
        mods.setGlobalBinding("server", this);
        mods.setGlobalBinding("worldManager", world);
        mods.setGlobalBinding("world", world.getWorld());
        mods.setGlobalBinding("entityData", ed);
        mods.setGlobalBinding("systems", systems);
    }

    /**
     *  Returns the server's clock: nanoseconds since the server was created.
     */
    public long getTime() {
        return System.nanoTime() - startTime;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public Server getServer() {
        return server;
    }

    /**
     *  Runs the world's mods, then starts listening and starts the game loop.
     */
    public void start() {
        log.info("Starting server for:" + world + " (" + description + ")");
        world.getModManager().initialize();
        server.start();
        loop.start();
    }

    /**
     *  Disconnects every client with the message, shuts the server down
     *  and stops the world's mods.
     */
    public void close( String message ) {
        log.info("Closing server for:" + world + " message:" + message);
        if( server.isRunning() ) {
            for( HostedConnection conn : new ArrayList<>(server.getConnections()) ) {
                conn.close(message);
            }
            // The goodbye messages are written by the server's network thread,
            // so it keeps running until the connections are gone
            long end = System.currentTimeMillis() + CLOSE_TIMEOUT_MS;
            while( server.hasConnections() && System.currentTimeMillis() < end ) {
                try {
                    Thread.sleep(10);
                } catch( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            server.close();
        }
        loop.stop();
        world.getModManager().terminate();
    }

    /**
     *  jME's TCP kernel with a selector thread that closes its selector when
     *  it stops.  The closed listening channel lets go of its port only when
     *  its selector drops it, and jME's thread can stop without selecting
     *  again (when it was busy as the server closed), which left the port
     *  bound for as long as the process ran.  The selector is the one that
     *  the accepted connections come through.
     */
    private static class TcpKernel extends SelectorKernel {

        public TcpKernel( InetSocketAddress address ) {
            super(address);
        }

        @Override
        protected SelectorThread createSelectorThread() {
            return new SelectorThread() {
                private volatile Selector selector;

                @Override
                protected void accept( SelectionKey key ) throws IOException {
                    selector = key.selector();
                    super.accept(key);
                }

                @Override
                public void run() {
                    super.run();
                    if( selector != null ) {
                        try {
                            selector.close();
                        } catch( IOException e ) {
                            log.warn("Error closing the server's selector", e);
                        }
                    }
                }
            };
        }
    }
}
