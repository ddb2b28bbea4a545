/* Stand-in for the game's server (not part of this client): in-memory accounts and logins for the server stand-in. */
package zenratia.server;

import com.google.common.base.Supplier;
import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.net.server.ChatHostedService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.es.CharacterName;
import zenratia.es.OwnedBy;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.Passwords;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hosts an AccountSession on every connection.  A single player server
 *  (one with a token supplier) logs in the local user with the token; a
 *  multiplayer server keeps accounts in memory: a password hash and a
 *  player entity (with the user's Name) per user name, checked against
 *  the challenge at login.  After login the player joins the chat, can
 *  create characters and starts the game session with one of them.
 */
public class AccountHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);

    private static final String ATTRIBUTE_SESSION = "account.session";

    private final WorldManager world;
    private final Supplier<String> tokenSupplier;
    private final String description;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private RmiHostedService rmi;

    public AccountHostedService( WorldManager world, Supplier<String> tokenSupplier, String description ) {
        super(true);
        this.world = world;
        this.tokenSupplier = tokenSupplier;
        this.description = description;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        rmi = getService(RmiHostedService.class);
        if( rmi == null ) {
            throw new RuntimeException("AccountHostedService requires an RMI service");
        }
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.info("startHostingOnConnection(" + conn + ")");
        SessionImpl session = new SessionImpl(conn);
        conn.setAttribute(ATTRIBUTE_SESSION, session);
        rmi.getRmiRegistry(conn).share(session, AccountSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.info("stopHostingOnConnection(" + conn + ")");
        conn.setAttribute(ATTRIBUTE_SESSION, null);
    }

    protected boolean isSinglePlayer() {
        return tokenSupplier != null;
    }

    protected EntityData getEntityData() {
        return world.getEntityData();
    }

    private static class Account {
        private final String passwordHash;
        private final EntityId player;

        public Account( String passwordHash, EntityId player ) {
            this.passwordHash = passwordHash;
            this.player = player;
        }
    }

    private class SessionImpl implements AccountSession {
        private final HostedConnection conn;
        private volatile String salt;
        private volatile String userName;
        private volatile EntityId player;

        public SessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        protected AccountListener getListener() {
            return rmi.getRmiRegistry(conn).getRemoteObject(AccountListener.class);
        }

        @Override
        public void requestChallenge() {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for( byte b : bytes ) {
                sb.append(String.format("%02x", b & 0xff));
            }
            salt = sb.toString();
            List<String> caps = new ArrayList<>();
            if( isSinglePlayer() ) {
                caps.add(CAP_TOKEN);
            } else {
                caps.add(CAP_PASSWORD);
                caps.add(CAP_CREATE_ACCOUNT);
            }
            getListener().challenge(salt, caps);
        }

        @Override
        public void login( String user, Map<String, Object> credentials ) {
            log.info("Client:" + conn.getId() + " login(" + user + ")");
            String error = checkLogin(user, credentials);
            if( error != null ) {
                log.info("Client:" + conn.getId() + " login refused:" + error);
                getListener().loginStatus(false, error);
                return;
            }
            userName = user;
            getServiceManager().getService(ChatHostedService.class).startHostingOnConnection(conn, user);
            getListener().loginStatus(true, "Welcome to " + description);
        }

        /**
         *  Returns why the login is refused or null if it is accepted, in which
         *  case the player entity is set.
         */
        protected String checkLogin( String user, Map<String, Object> credentials ) {
            if( player != null ) {
                return "Already logged in.";
            }
            if( isSinglePlayer() ) {
                if( !Objects.equals(tokenSupplier.get(), credentials.get(KEY_TOKEN)) ) {
                    return "Invalid token.";
                }
                EntityId id = world.findNamedEntity(user);
                if( id == null ) {
                    id = getEntityData().createEntity();
                    getEntityData().setComponent(id, new Name(user));
                }
                player = id;
                return null;
            }
            if( salt == null ) {
                return "No login challenge was requested.";
            }
            Account account = accounts.get(user);
            if( account == null ) {
                return "Unknown user:" + user;
            }
            if( !Passwords.hash(salt, account.passwordHash).equals(credentials.get(KEY_PASSWORD)) ) {
                return "Wrong password.";
            }
            player = account.player;
            return null;
        }

        @Override
        public void createAccount( String user, Map<String, Object> credentials ) {
            log.info("Client:" + conn.getId() + " createAccount(" + user + ")");
            if( isSinglePlayer() ) {
                getListener().accountStatus(false, "Single player games have no accounts.");
                return;
            }
            Object hash = credentials.get(KEY_PASSWORD);
            if( user == null || user.trim().isEmpty() || !(hash instanceof String) ) {
                getListener().accountStatus(false, "A user name and password are required.");
                return;
            }
            boolean created;
            synchronized( accounts ) {
                created = !accounts.containsKey(user);
                if( created ) {
                    EntityId id = getEntityData().createEntity();
                    getEntityData().setComponent(id, new Name(user));
                    accounts.put(user, new Account((String)hash, id));
                }
            }
            if( created ) {
                getListener().accountStatus(true, "Created account:" + user);
            } else {
                getListener().accountStatus(false, "The user name is taken:" + user);
            }
        }

        @Override
        public EntityId getUserEntity() {
            return player;
        }

        @Override
        public EntityId getWorldEntity() {
            return world.getWorldEntity();
        }

        protected EntityId requirePlayer() {
            if( player == null ) {
                throw new IllegalStateException("Not logged in");
            }
            return player;
        }

        @Override
        public EntityId createCharacter( String firstName, String lastName ) {
            EntityId owner = requirePlayer();
            EntityId character = getEntityData().createEntity();
            getEntityData().setComponents(character, new CharacterName(firstName, lastName), new OwnedBy(owner));
            log.info("Client:" + conn.getId() + " user:" + userName + " created character:" + character);
            return character;
        }

        @Override
        public void selectCharacter( EntityId character ) {
            EntityId owner = requirePlayer();
            OwnedBy ownedBy = getEntityData().getComponent(character, OwnedBy.class);
            if( ownedBy == null || !owner.equals(ownedBy.getOwner())
                || getEntityData().getComponent(character, CharacterName.class) == null ) {
                throw new IllegalArgumentException("Not a character of:" + userName);
            }
            SpawnPosition start = getEntityData().getComponent(world.getWorldEntity(), SpawnPosition.class);
            getServiceManager().getService(GameSessionHostedService.class).startHostingOnConnection(conn, character, start);
        }
    }
}
