/*
 * Stands between client code and the server's game session in both directions. Outgoing calls go
 * through getDelegate, which blocks until the server's GameSession has arrived over RMI, so none
 * of them may run on the connection's own thread. Incoming calls reach the SessionObserver shared
 * in onInitialize, which relays each one to every registered listener. Data requests are queued on
 * a single daemon thread that onInitialize creates and terminate stops, so onInitialize must have
 * run before requestData is called.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.es.client.EntityDataClientService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zenratia.es.MovementInput;
import zenratia.net.DataRequest;
import zenratia.net.DataSession;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the game session: forwards the requests to the
 *  server's GameSession, which the server shares once a character has
 *  been selected, and passes the server's calls on to the
 *  GameSessionListeners on the network thread (the listeners move work
 *  onto the render thread themselves).  Also answers the DataSession
 *  look-ups: texts through the entity data's string index and data
 *  requests through the game session on a background thread.
 */
public class GameSessionClientService extends AbstractClientService implements GameSession, DataSession {

    static Logger log = LoggerFactory.getLogger(GameSessionClientService.class);

    /**
     * Set in onInitialize; every other method assumes it is non-null.
     */
    private RmiClientService rmi;
    /**
     * Volatile so that a GameSession fetched on one thread is seen by all the others; if two
     * threads race, both wait and fetch it, which only repeats the lookup.
     */
    private volatile GameSession delegate;
    /**
     * Copy-on-write, so a listener added or removed while a server call is being relayed does not
     * disturb that loop, which sees the list as it was when it began.
     */
    private final List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();
    private final SessionObserver observer = new SessionObserver();
    /**
     * One thread, so data requests are answered one at a time in the order they were made; it is a
     * daemon so that a pending request does not keep the JVM running.
     */
    private ExecutorService requests;

    public GameSessionClientService() {
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    /**
     * Fetches the remote GameSession on first use and keeps it. The server shares it only after a
     * character is selected, so an early call can wait the full RemoteObjects timeout and then
     * throws IllegalStateException.
     */
    protected GameSession getDelegate() {
        if( delegate == null ) {
            delegate = RemoteObjects.waitFor(rmi, GameSession.class);
        }
        return delegate;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmi = getService(RmiClientService.class);
        if( rmi == null ) {
            throw new RuntimeException("GameSessionClientService requires an RMI service");
        }
        // Shared before the connection starts, so the observer is already available to the server
        // when it creates the session and begins calling back.
        rmi.share(observer, GameSessionListener.class);
        requests = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Data Requests");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void terminate( ClientServiceManager s ) {
        // shutdownNow interrupts the request being answered and drops the queued ones, whose
        // callbacks then never run; any later requestData is rejected by the executor with
        // RejectedExecutionException.
        requests.shutdownNow();
        super.terminate(s);
    }

    @Override
    public EntityId getAvatar() {
        return getDelegate().getAvatar();
    }

    @Override
    public void executeCommand( String command, EntityId target ) {
        getDelegate().executeCommand(command, target);
    }

    @Override
    public void executeCommand( String command, EntityId target, boolean pressed ) {
        getDelegate().executeCommand(command, target, pressed);
    }

    @Override
    public void runAction( EntityId target, String actionId, Object... parameters ) {
        getDelegate().runAction(target, actionId, parameters);
    }

    /**
     * Sent every frame; once the delegate is known this returns without waiting for the server,
     * but the first call still blocks in getDelegate.
     */
    @Override
    public void setMovementInput( MovementInput input ) {
        getDelegate().setMovementInput(input);
    }

    @Override
    public void executeShell( String line ) {
        getDelegate().executeShell(line);
    }

    /**
     * A blocking round trip, since this interface method is not asynchronous; requestData makes
     * this call on its own thread so the caller is not held up.
     */
    @Override
    public Object getData( String name, Object[] args ) {
        return getDelegate().getData(name, args);
    }

    /**
     * Looks up the entity data service on every call, so that service must be registered with the
     * same client; the id indexes its shared string table.
     */
    @Override
    public String getText( int id ) {
        return getService(EntityDataClientService.class).getEntityData().getStrings().getString(id);
    }

    @Override
    public void requestData( DataRequest request ) {
        // Both the lookup and the callback run on the Data Requests thread, so a callback that
        // touches the scene must pass that work on to the render thread itself.
        requests.execute(() -> {
            try {
                Object result = getData(request.getName(), request.getArgs());
                // A null answer passes this check and reaches the callback. An answer of another
                // type, for example an Integer for a request that expects a String, is logged and
                // dropped, and the callback is never called.
                if( result != null && !request.getType().isInstance(result) ) {
                    log.error("Wrong answer type for:" + request + " answer:" + result);
                    return;
                }
                request.getCallback().accept(result);
            } catch( RuntimeException e ) {
                log.error("Error requesting data:" + request, e);
            }
        });
    }

    /**
     *  Shared with the server, which calls it on the network thread.
     */
    private class SessionObserver implements GameSessionListener {

        @Override
        public void setAvatar( EntityId avatar ) {
            // Listeners are called in the order they were added, on the network thread that
            // delivered the call.
            for( GameSessionListener l : listeners ) {
                l.setAvatar(avatar);
            }
        }

        @Override
        public void newConsoleMessage( String msg ) {
            for( GameSessionListener l : listeners ) {
                l.newConsoleMessage(msg);
            }
        }

        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            for( GameSessionListener l : listeners ) {
                l.showPrompt(target, type, prompt);
            }
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options);
            }
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            for( GameSessionListener l : listeners ) {
                l.showOptions(target, options, closeOption);
            }
        }

        @Override
        public void openContainer( EntityId container ) {
            for( GameSessionListener l : listeners ) {
                l.openContainer(container);
            }
        }

        @Override
        public void closeContainer( EntityId container ) {
            for( GameSessionListener l : listeners ) {
                l.closeContainer(container);
            }
        }
    }
}
