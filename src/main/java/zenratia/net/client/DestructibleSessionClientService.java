package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.net.DestructibleSession;
import zenratia.sim.DestructibleListener;

/**
 *  The client side of the destructible objects: fetches an object's
 *  current cells from the server's DestructibleSession and passes the
 *  server's cell changes on to the DestructibleListeners, on the network
 *  thread.
 */
public class DestructibleSessionClientService extends AbstractClientService {

    private RmiClientService rmi;
    private volatile DestructibleSession delegate;
    private final List<DestructibleListener> listeners = new CopyOnWriteArrayList<>();
    private final DestructibleObserver observer = new DestructibleObserver();

    public DestructibleSessionClientService() {
    }

    public void addDestructibleListener( DestructibleListener l ) {
        listeners.add(l);
    }

    /**
     * Waits up to RemoteObjects.TIMEOUT_MS on first use, then keeps the session. Throws
     * IllegalStateException if it never arrives.
     */
    protected DestructibleSession getDelegate() {
        if( delegate == null ) {
            delegate = RemoteObjects.waitFor(rmi, DestructibleSession.class);
        }
        return delegate;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmi = getService(RmiClientService.class);
        if( rmi == null ) {
            throw new RuntimeException("DestructibleSessionClientService requires an RMI service");
        }
        // Shared during initialization, as in AccountClientService, so it is sent when the
        // connection starts.
        rmi.share(observer, DestructibleListener.class);
    }

    /**
     *  Returns the object's current cells or null if they are unchanged from
     *  its shape.
     */
    public CellArray getObjectCellArray( EntityId objectId ) {
        // Blocks for the server's answer, so keep it off the connection's thread.
        return getDelegate().getObjectCellArray(objectId);
    }

    /**
     *  Shared with the server, which calls it on the network thread.
     */
    private class DestructibleObserver implements DestructibleListener {
        @Override
        public void cellChanged( EntityId objectId, int x, int y, int z, int value ) {
            // A listener that throws keeps the later ones from hearing this change.
            for( DestructibleListener l : listeners ) {
                l.cellChanged(objectId, x, y, z, value);
            }
        }
    }
}
