package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.net.AccountListener;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client side of the account service: forwards the requests to the
 *  server's AccountSession and passes the server's answers on to the
 *  AccountListeners, on the network thread.  Once connected it asks the
 *  server for its login challenge.
 */
public class AccountClientService extends AbstractClientService implements AccountSession {

    static Logger log = LoggerFactory.getLogger(AccountClientService.class);

    private RmiClientService rmi;
    /**
     * Volatile because the challenge thread and the callers' threads both fill it in and read it.
     */
    private volatile AccountSession delegate;
    /**
     * Copy-on-write so the network thread can walk the list while listeners are being added.
     */
    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    private final AccountObserver observer = new AccountObserver();

    public AccountClientService() {
    }

    /**
     * No answer is replayed, so a listener added after the challenge arrives never sees it.
     */
    public void addAccountListener( AccountListener l ) {
        listeners.add(l);
    }

    /**
     * The first call waits up to RemoteObjects.TIMEOUT_MS for the server's session and throws if
     * it never comes. Never call it on the connection's thread.
     */
    protected AccountSession getDelegate() {
        if( delegate == null ) {
            delegate = RemoteObjects.waitFor(rmi, AccountSession.class);
        }
        return delegate;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmi = getService(RmiClientService.class);
        if( rmi == null ) {
            throw new RuntimeException("AccountClientService requires an RMI service");
        }
        // Shared now, sent to the server when the connection starts
        rmi.share(observer, AccountListener.class);
    }

    @Override
    public void start() {
        super.start();
        // start() runs on the connection's thread, the one that receives the
        // server's session object, so the wait for it happens elsewhere.  Our
        // listener was sent before this request, so the server can answer it.
        Thread t = new Thread(() -> {
            try {
                getDelegate().requestChallenge();
            } catch( RuntimeException e ) {
                // A timeout or a lost connection ends here, and the challenge is not asked for
                // again.
                log.error("Error requesting the login challenge", e);
            }
        }, "Account Challenge");
        // Daemon so a pending wait never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void requestChallenge() {
        getDelegate().requestChallenge();
    }

    @Override
    public void login( String userName, Map<String, Object> credentials ) {
        getDelegate().login(userName, credentials);
    }

    @Override
    public void createAccount( String userName, Map<String, Object> credentials ) {
        getDelegate().createAccount(userName, credentials);
    }

    @Override
    public EntityId getUserEntity() {
        return getDelegate().getUserEntity();
    }

    @Override
    public EntityId getWorldEntity() {
        return getDelegate().getWorldEntity();
    }

    @Override
    public EntityId createCharacter( String firstName, String lastName ) {
        return getDelegate().createCharacter(firstName, lastName);
    }

    @Override
    public void selectCharacter( EntityId character ) {
        getDelegate().selectCharacter(character);
    }

    /**
     *  Shared with the server, which calls it with its answers.
     */
    private class AccountObserver implements AccountListener {

        @Override
        public void challenge( String randomSalt, List<String> caps ) {
            // Listeners run in the order they were added. One that throws keeps the rest from
            // hearing this answer.
            for( AccountListener l : listeners ) {
                l.challenge(randomSalt, caps);
            }
        }

        @Override
        public void loginStatus( boolean loggedIn, String message ) {
            for( AccountListener l : listeners ) {
                l.loginStatus(loggedIn, message);
            }
        }

        @Override
        public void accountStatus( boolean success, String message ) {
            for( AccountListener l : listeners ) {
                l.accountStatus(success, message);
            }
        }
    }
}
