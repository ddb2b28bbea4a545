/*
 * Owns a GameServer built for a given world and presents it to the client as an app state. The
 * constructor creates the server and registers a connection listener. initialize starts the server
 * on a daemon thread and reports success or failure through callbacks posted to the render thread.
 * Hosting status and connection count are kept as versioned strings that the UI can poll, and
 * close shuts down the server and then the world.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.simsilica.es.EntityData;
import com.simsilica.event.ErrorEvent;
import com.simsilica.event.EventBus;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.Consumer;

import zenratia.client.ZenratiaConfig;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Wraps host-related service such as a GameServer
 *  with a nice external API.
 */
public class HostedGameState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostedGameState.class);

    private WorldManager worldManager;
    private GameServer gameServer;
    private int port;
    private boolean singlePlayer;
    private Supplier<String> tokenSupplier;
    private GameSystemManager systems;
    private EntityData ed;

    /**
     * Empty until startup succeeds, then "Online"; close sets it to "Offline".
     */
    private VersionedHolder<String> hostingState = new VersionedHolder("");
    private VersionedHolder<String> connectionCount = new VersionedHolder("");
    private ConnectionListener connectionListener = new ConnectionObserver();

    private Runnable startedCallback;
    private Consumer<Throwable> startupFailureCallback;

    /**
     * Any IOException from building the server is rethrown unchecked.
     */
    public HostedGameState( WorldManager worldManager, int port, String description, 
                            boolean singlePlayer, Supplier<String> tokenSupplier ) {
        try {
            this.worldManager = worldManager;
            this.singlePlayer = singlePlayer;
            this.port = port;
            this.tokenSupplier = tokenSupplier;

            InetAddress address = null;

            // Exposes the single-player flag to mods before the server is constructed.
            worldManager.getModManager().setGlobalBinding("singlePlayer", singlePlayer);

            this.gameServer = new GameServer(worldManager, tokenSupplier, address, port, description,
                                             ZenratiaConfig.getInstance().getStartupSettings());
            this.systems = gameServer.getSystems();
            this.ed = worldManager.getEntityData();
            
            gameServer.getServer().addConnectionListener(connectionListener);
        } catch( IOException e ) {
            throw new RuntimeException("Error creating server", e);
        }
    }

    /**
     * Returns this so the setters can be chained; the startup thread reads the callback, so set it
     * before the state is attached.
     */
    public HostedGameState onStarted( Runnable startedCallback ) {
        this.startedCallback = startedCallback;
        return this;
    }

    public HostedGameState onStartupFailed( Consumer<Throwable> startupFailureCallback ) {
        this.startupFailureCallback = startupFailureCallback;
        return this;
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public int getPort() {
        return port;
    }   

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public GameServer getGameServer() {
        return gameServer;
    }

    public VersionedObject<String> getHostingState() {
        return hostingState;
    }

    public VersionedObject<String> getConnectionCount() {
        return connectionCount;
    }

    public void startGame() {
 
        log.info("startGame()");
        // Connects this process as a client to its own server on the hosted port; the login
        // callback only logs.
        getState(NetworkState.class).connect("localhost", port, loggedIn -> log.info("Host logged in:" + loggedIn));
    }

    public void close() {
        close("Shutting down.");
    }

    public void close( String message ) {
        // After the first close, gameServer is null, so later calls return without closing the
        // world again.
        if( gameServer == null ) {
            return;
        }
        gameServer.close(message);
        hostingState.setObject("Offline");
        gameServer = null;
        worldManager.close();
    }

    @Override
    protected void initialize( Application app ) {

        // Enforce only one allowed
        if( getState(HostedGameState.class) != this ) {
            throw new RuntimeException("More than one HostState is not allowed.");
        }

        Thread thread = new Thread(()->{

            // We will add an error listener here so that we can 
            // properly respond to fatal server errors during startup
            EventBus.addListener( this, ErrorEvent.fatalError );

            try {            
                gameServer.start();
            } catch( Exception e ) {
                log.error("Error starting game server", e);

                if( startupFailureCallback != null ) {
                    app.enqueue(()->{
                        startupFailureCallback.accept(e);
                    });
                }
                // Returning here skips both the "Online" update and the started callback.
                return;
            } finally {
                EventBus.removeListener( this, ErrorEvent.fatalError );
            }

            app.enqueue(()->{
                hostingState.setObject("Online");
                resetConnectionCount();
            });

            // Queued after the status update, so the callback already sees "Online" and the first
            // connection count.
            if( startedCallback != null ) {
                app.enqueue(startedCallback);
            }

        }, "Host Startup");
        // As a daemon, a stalled startup thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
 
    @Override
    protected void cleanup( Application app ) {
        close();
    }
 
    @Override
    protected void onEnable() {
    }
 
    @Override
    protected void onDisable() {
    }

    /**
     * Runs on the render thread; the listener enqueues it from the network threads. After close()
     * there is no server to count.
     */
    protected void resetConnectionCount() {
        if( gameServer != null ) {
            // Stores the server's current connection count as text.
            connectionCount.setObject(String.valueOf(gameServer.getServer().getConnections().size()));
        }
    }

    /**
     * Invoked by the EventBus during startup and forwards the event's error to the failure
     * callback on the render thread.
     */
    protected void fatalError( ErrorEvent event ) {

        log.info("fatalError(" + event + ")");

        // This will only ever be called if the server fails to start for right
        // now...  all regular client connection issues will be handled elsewhere.
        if( startupFailureCallback != null ) {
            getApplication().enqueue(()->{
                startupFailureCallback.accept(event.getError());
            });
         }
    }

    /**
     * The server calls these on its own threads, so each one only posts a count refresh to the
     * render thread.
     */
    private class ConnectionObserver implements ConnectionListener {
        public void connectionAdded(Server server, HostedConnection conn) {
            getApplication().enqueue(HostedGameState.this::resetConnectionCount);
        }
        public void connectionRemoved(Server server, HostedConnection conn) {
            getApplication().enqueue(HostedGameState.this::resetConnectionCount);
        }
    }
}
