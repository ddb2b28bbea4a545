package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.MessageConnection;
import com.jme3.network.Network;
import com.jme3.network.NetworkClient;
import com.jme3.network.service.ClientService;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.fsm.StateMachine;
import com.simsilica.mworld.net.client.WorldClientService;
import com.simsilica.net.client.ChatClientService;

import java.io.IOException;

import zenratia.net.GameMessages;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.DestructibleSessionClientService;
import zenratia.net.client.GameSessionClientService;
import zenratia.net.client.TimeClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client's connection to a game server: a jME network client with
 *  the game's client services (RMI, account, game session, destructibles,
 *  server time, remote entity data, chat and the world).  It connects in
 *  the background once attached and reports to the network state machine:
 *  T_SUCCESS when connected, T_DISCONNECT with the reason when the
 *  connection fails or is lost.
 */
public class ConnectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectionState.class);

    private StateMachine<String, String> fsm;
    private String host;
    private int port;
    private NetworkClient client;
    /**
     * Written under the lock in close() but read without it by report(), which runs on network
     * threads and on the render thread, so it must be volatile.
     */
    private volatile boolean closing;
    private ConnectionObserver connectionObserver = new ConnectionObserver();

    /**
     *  Creates the client and its services; services can be added and looked
     *  up right away.  The token supplier is the single player's log in token,
     *  which the login itself sends, so the connection does not need it.
     */
    public ConnectionState( StateMachine<String, String> fsm, String host, int port, Supplier<String> tokenSupplier ) {
        this.fsm = fsm;
        this.host = host;
        this.port = port;

        this.client = Network.createClient(GameMessages.GAME_NAME, GameMessages.PROTOCOL_VERSION);
        client.getServices().addServices(new RpcClientService(),
                                         new RmiClientService(),
                                         new AccountClientService(),
                                         new GameSessionClientService(),
                                         new DestructibleSessionClientService(),
                                         new TimeClientService(),
                                         new EntityDataClientService(MessageConnection.CHANNEL_DEFAULT_RELIABLE),
                                         new ChatClientService(),
                                         new WorldClientService());
        client.addClientStateListener(connectionObserver);
    }

    /**
     *  Returns the first client service that is an instance of the type, which
     *  can also be an interface that a service implements (like World or
     *  DataSession), or null if there is none.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService( Class<T> type ) {
        // The raw cast lets an interface type such as AccountSession be looked up, since the
        // service manager's lookup is typed to service classes.
        return type.cast(client.getServices().getService((Class)type));
    }

    public void addService( ClientService service ) {
        client.getServices().addService(service);
    }

    public EntityData getEntityData() {
        return getService(EntityDataClientService.class).getEntityData();
    }

    /**
     *  Returns the estimate of the server's time.
     */
    public TimeSource getRemoteTimeSource() {
        return getService(TimeClientService.class);
    }

    /**
     *  Closes the connection without reporting a disconnect to the state machine.
     */
    public synchronized void close() {
        // Set before closing the client, so the disconnect that close() itself causes is not
        // reported to the state machine.
        closing = true;
        // A client that is not started yet is left to connect(), which checks closing right after
        // it starts the client.
        if( client.isStarted() ) {
            client.close();
        }
    }

    protected void connect() {
        try {
            log.info("Connecting to:" + host + ":" + port);
            // The same port serves both TCP and UDP.
            client.connectToServer(host, port, port);
            // Holds the same lock as close(), so a close cannot fall between start() and the
            // check. Either close() sees a started client, or this block sees closing.
            synchronized( this ) {
                client.start();
                // Closed while it was still connecting
                if( closing ) {
                    client.close();
                }
            }
        } catch( IOException | RuntimeException e ) {
            log.error("Error connecting to:" + host + ":" + port, e);
            // A failed connect is reported like a lost connection, with the exception as the
            // reason.
            report(NetworkState.T_DISCONNECT, e);
        }
    }

    /**
     *  Triggers the state machine on the render thread, unless the connection
     *  is being closed on purpose.
     */
    protected void report( String trigger, Object payload ) {
        // Checked twice: here to skip the enqueue, and again in the task, because close() may run
        // before the task does.
        if( closing ) {
            return;
        }
        // Listener callbacks and the connect thread are not the render thread, so the state
        // machine is only triggered from the application's queue.
        getApplication().enqueue(() -> {
            if( !closing && fsm.isRunning() ) {
                fsm.trigger(trigger, payload);
            }
        });
    }

    @Override
    protected void initialize( Application app ) {
        // connectToServer() blocks, so it runs on its own thread. The thread is a daemon so it
        // cannot keep the JVM alive.
        Thread t = new Thread(this::connect, "Connect:" + host + ":" + port);
        t.setDaemon(true);
        t.start();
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

    private class ConnectionObserver implements ClientStateListener {

        @Override
        public void clientConnected( Client c ) {
            log.info("clientConnected(" + c + ")");
            report(NetworkState.T_SUCCESS, null);
        }

        @Override
        public void clientDisconnected( Client c, DisconnectInfo info ) {
            log.info("clientDisconnected(" + c + ", " + info + ")");
            // A null info becomes a readable reason, so the payload of T_DISCONNECT is never null.
            report(NetworkState.T_DISCONNECT, info != null ? info : "Connection closed.");
        }
    }
}
