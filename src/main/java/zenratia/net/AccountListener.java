package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

import java.util.List;

/**
 *  Told by the server about the progress of the login and account
 *  requests.  The calls arrive on a network thread.
 */
public interface AccountListener {

    /**
     *  The server's login challenge: a random salt for this connection and
     *  the capabilities (AccountSession.CAP_*) that it accepts.
     */
    @Asynchronous
    public void challenge( String randomSalt, List<String> caps );

    /**
     *  The answer to a login: whether it worked and a message for the player.
     */
    @Asynchronous
    public void loginStatus( boolean loggedIn, String message );

    /**
     *  The answer to an account creation: whether it worked and a message
     *  for the player.
     */
    @Asynchronous
    public void accountStatus( boolean success, String message );
}
