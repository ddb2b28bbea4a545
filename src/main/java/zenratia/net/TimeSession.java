package zenratia.net;

/**
 *  The server's clock, shared over RMI to every connection so that
 *  the client can keep its time in step with the server's.
 */
public interface TimeSession {

    /**
     *  Returns the server's current time in nanoseconds.
     */
    public long getTime();
}
