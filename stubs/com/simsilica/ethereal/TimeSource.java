/* Stand-in for the unserved com.simsilica.ethereal library: the time source interface, written from its callers. */
package com.simsilica.ethereal;

/**
 *  Supplies the time that positions and game systems are evaluated at,
 *  in nanoseconds.  On a client this is typically the server's time as
 *  estimated from the connection.
 */
public interface TimeSource {

    /**
     *  Returns the current time of this source in nanoseconds.
     */
    public long getTime();

    /**
     *  Returns the last measured difference in nanoseconds between this
     *  source's time and the clock it is estimated from.  Sources that
     *  are not estimated from another clock have no drift.
     */
    public default long getDrift() {
        return 0;
    }
}
