package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.ethereal.TimeSource;

/**
 *  The time that the client shows the world at: the connection's estimate
 *  of the server's time, a little in the past so that object positions
 *  can be interpolated between the frames the server has already sent.
 *  Returns 0 until the connection has heard the server's time.
 */
public class TimeState extends BaseAppState {

    /**
     *  How far behind the server's time the world is shown, in nanoseconds.
     *  A bit more than the time between two position updates from the server.
     */
    public static final long VIEW_DELAY = 100_000_000L;

    /**
     * Stays the same object, so callers may keep it while the connection comes and goes.
     */
    private TimeSource timeSource = new DelayedTimeSource();

    public TimeState() {
    }

    public long getTime() {
        return timeSource.getTime();
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    private class DelayedTimeSource implements TimeSource {
        @Override
        public long getTime() {
            // There is no connection before connecting or after it is detached. The time is then
            // 0.
            ConnectionState connection = getState(ConnectionState.class);
            if( connection == null ) {
                return 0;
            }
            long time = connection.getRemoteTimeSource().getTime();
            // 0 means the server's time is not known yet. It is passed on as 0 rather than
            // becoming a negative time.
            if( time == 0 ) {
                return 0;
            }
            // Example: a server estimate of 5_000_000_000 ns is shown as 4_900_000_000 ns.
            return time - VIEW_DELAY;
        }

        @Override
        public long getDrift() {
            ConnectionState connection = getState(ConnectionState.class);
            // The fixed delay does not change the drift, so the connection's drift is passed on
            // unchanged.
            return connection == null ? 0 : connection.getRemoteTimeSource().getDrift();
        }
    }
}
