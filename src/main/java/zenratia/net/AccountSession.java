package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

import java.util.Map;

/**
 *  The player's account on a server: logging in, creating an account
 *  and choosing the character to play.  Shared by the server over RMI
 *  as soon as a client connects; the answers to the login and account
 *  requests come back through the AccountListener.
 *
 *  <p>The server starts by sending a challenge: a random salt and the
 *  capabilities it accepts (CAP_PASSWORD, CAP_TOKEN, CAP_CREATE_ACCOUNT).
 *  With a password the credentials hold KEY_PASSWORD =
 *  Passwords.hash(salt, Passwords.hash(user, password)); with a token
 *  they hold KEY_TOKEN = the token.  Account creation sends KEY_PASSWORD =
 *  Passwords.hash(user, password).</p>
 */
public interface AccountSession {

    /**
     * These capability strings are what the challenge sends. Client and server must use the same
     * values.
     */
    public static final String CAP_PASSWORD = "password";
    public static final String CAP_TOKEN = "token";
    public static final String CAP_CREATE_ACCOUNT = "createAccount";

    /**
     * This is the same text as CAP_PASSWORD but a different role: a key in the credentials map,
     * not a capability.
     */
    public static final String KEY_PASSWORD = "password";
    /**
     * For a login, the password hash is salted with the connection's random salt, so a captured
     * login value only fits that challenge.
     */
    public static final String KEY_TOKEN = "token";

    /**
     *  Asks the server to send its challenge.  Sent by the client once its
     *  AccountListener has been shared.
     */
    @Asynchronous
    public void requestChallenge();

    /**
     *  Logs in as the specified user.  The answer is
     *  AccountListener.loginStatus().
     */
    @Asynchronous
    public void login( String userName, Map<String, Object> credentials );

    /**
     *  Creates a new account.  The answer is AccountListener.accountStatus().
     */
    @Asynchronous
    public void createAccount( String userName, Map<String, Object> credentials );

    /**
     *  Returns the logged in player's entity or null before login.
     */
    public EntityId getUserEntity();

    /**
     *  Returns the entity that holds the world's name, seed, age and
     *  player start.
     */
    public EntityId getWorldEntity();

    /**
     *  Creates a new character for the logged in player and returns it.
     *  Characters have a CharacterName and are OwnedBy the player.
     */
    public EntityId createCharacter( String firstName, String lastName );

    /**
     *  Starts the game session for the specified character of the logged in
     *  player.  When this returns the GameSession is shared.
     */
    public void selectCharacter( EntityId character );
}
