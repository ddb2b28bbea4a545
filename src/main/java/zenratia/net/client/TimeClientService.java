package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.ethereal.TimeSource;

import zenratia.net.TimeSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps an estimate of the server's clock.  A background thread asks the
 *  server's TimeSession for its time a few times, keeps the answer that
 *  came back fastest and takes the server's time plus half that round
 *  trip as the server's time when the answer arrived.  This is repeated
 *  every few seconds.  Until the first answer the time is 0.
 */
public class TimeClientService extends AbstractClientService implements TimeSource {

    static Logger log = LoggerFactory.getLogger(TimeClientService.class);

    private static final long SYNC_INTERVAL_MS = 5000;
    private static final int SAMPLES = 5;

    private RmiClientService rmi;
    private volatile boolean synced;
    private volatile long offset;
    private volatile long drift;
    private volatile Thread syncThread;

    public TimeClientService() {
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmi = getService(RmiClientService.class);
        if( rmi == null ) {
            throw new RuntimeException("TimeClientService requires an RMI service");
        }
    }

    @Override
    public void start() {
        super.start();
        Thread t = new Thread(this::runSync, "Time Sync");
        t.setDaemon(true);
        syncThread = t;
        t.start();
    }

    @Override
    public void stop() {
        Thread t = syncThread;
        syncThread = null;
        if( t != null ) {
            t.interrupt();
        }
        super.stop();
    }

    @Override
    public long getTime() {
        // Returns 0 before the first sync, not the local clock.
        if( !synced ) {
            return 0;
        }
        return System.nanoTime() + offset;
    }

    @Override
    public long getDrift() {
        return drift;
    }

    protected void runSync() {
        try {
            TimeSession server = RemoteObjects.waitFor(rmi, TimeSession.class);
            // Loops until stop() clears syncThread or start() replaces it. The old thread then
            // ends at its next check.
            while( syncThread == Thread.currentThread() ) {
                sync(server);
                Thread.sleep(SYNC_INTERVAL_MS);
            }
        } catch( InterruptedException e ) {
            // Stopped
        } catch( RuntimeException e ) {
            // Also how it ends when the connection goes away under a request
            if( syncThread == Thread.currentThread() ) {
                log.error("Error synchronizing time with the server", e);
            }
        }
    }

    protected void sync( TimeSession server ) {
        long bestTrip = Long.MAX_VALUE;
        long bestOffset = 0;
        for( int i = 0; i < SAMPLES; i++ ) {
            long sent = System.nanoTime();
            long serverTime = server.getTime();
            long received = System.nanoTime();
            long trip = received - sent;
            // The fastest trip bounds most tightly when the server read its clock.
            if( trip < bestTrip ) {
                bestTrip = trip;
                // Example: sent at 1000, received at 1400, server says 50000. The offset is 50000
                // + 200 - 1400 = 48800, so getTime() at 1400 gives 50200.
                bestOffset = serverTime + trip / 2 - received;
            }
        }
        if( synced ) {
            // Drift is how far the offset moved since the last sync, so it stays 0 after the first
            // one.
            drift = bestOffset - offset;
        }
        offset = bestOffset;
        // Set after offset, so a reader that sees synced also sees that offset.
        synced = true;
        if( log.isDebugEnabled() ) {
            log.debug("Time offset:" + offset + " round trip:" + bestTrip + " drift:" + drift);
        }
    }
}
