package zenratia.net.client;

import com.jme3.network.service.rmi.RmiClientService;

/**
 *  Waits for the objects that the server shares over RMI.  The server
 *  shares them just after it accepts the connection (or, for the game
 *  session, during the call that starts it), so a client service can be
 *  asked for them a moment before they arrive.  Never called on the
 *  connection's own thread: that is the thread that receives them.
 */
class RemoteObjects {

    /**
     *  How long to wait for a shared object before giving up.
     */
    static final long TIMEOUT_MS = 10000;

    private RemoteObjects() {
    }

    static <T> T waitFor( RmiClientService rmi, Class<T> type ) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        T result = rmi.getRemoteObject(type);
        // Looked up once before polling, so an object that is already shared returns at once.
        // Otherwise it polls every 5 ms.
        while( result == null ) {
            if( System.currentTimeMillis() > end ) {
                // Throws rather than returning null, so callers never get a missing object.
                throw new IllegalStateException("The server did not share:" + type.getName());
            }
            try {
                Thread.sleep(5);
            } catch( InterruptedException e ) {
                // An interrupt also ends the wait with IllegalStateException.
                throw new IllegalStateException("Interrupted waiting for:" + type.getName(), e);
            }
            result = rmi.getRemoteObject(type);
        }
        return result;
    }
}
