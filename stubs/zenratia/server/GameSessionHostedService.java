/* Stand-in for the game's server (not part of this client): the server side of the game session, which logs the players' actions and commands and applies no game rules. */
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mblock.CellArray;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Arrays;

import zenratia.GameConstants;
import zenratia.es.MovementInput;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.DestructibleSession;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hosts a GameSession (and the DestructibleSession) on a connection once
 *  its player has chosen a character.  The character's entity is the
 *  avatar: it gets a SpawnPosition where it starts, a ShapeInfo, the
 *  player character's ObjectTypeInfo and the BodyPositions of the
 *  movement system.  When the player leaves, the
 *  avatar keeps its last position as its SpawnPosition for next time.
 */
public class GameSessionHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    private static final String ATTRIBUTE_SESSION = "game.session";

    /**
     *  The avatars' shape: plain axes, the client needs no model asset for it.
     */
    public static final String AVATAR_SHAPE = "avatar.axes";

    /**
     *  The object type of avatars, which the client looks up by name.
     */
    public static final String PLAYER_TYPE = "PlayerCharacter";

    private final EntityData ed;
    private final AvatarMovementSystem movement;
    private RmiHostedService rmi;

    public GameSessionHostedService( EntityData ed, AvatarMovementSystem movement ) {
        super(false);
        this.ed = ed;
        this.movement = movement;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        rmi = getService(RmiHostedService.class);
        if( rmi == null ) {
            throw new RuntimeException("GameSessionHostedService requires an RMI service");
        }
    }

    /**
     *  Sessions start with a character, see the two argument version.
     */
    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException("A game session needs a character");
    }

    /**
     *  Starts the session for the character, which starts where it last was
     *  or else at the start position given.
     */
    public void startHostingOnConnection( HostedConnection conn, EntityId character, SpawnPosition start ) {
        log.info("startHostingOnConnection(" + conn + ", " + character + ")");
        stopHostingOnConnection(conn);

        SpawnPosition last = ed.getComponent(character, SpawnPosition.class);
        SpawnPosition spawn = last != null ? last : start;
        Vec3d location = spawn != null ? spawn.getLocation() : new Vec3d();
        Quatd orientation = spawn != null ? spawn.getOrientation() : new Quatd();
        ed.setComponents(character,
                         new SpawnPosition(GameConstants.PHYSICS_GRID, location, orientation),
                         ShapeInfo.create(AVATAR_SHAPE, 1, ed),
                         ObjectTypeInfo.create(PLAYER_TYPE, ed));
        movement.addAvatar(character, location, orientation);

        RmiRegistry registry = rmi.getRmiRegistry(conn);
        SessionImpl session = new SessionImpl(conn, character, registry.getRemoteObject(GameSessionListener.class));
        conn.setAttribute(ATTRIBUTE_SESSION, session);
        registry.share(session, GameSession.class);
        registry.share(session, DestructibleSession.class);
        session.listener.setAvatar(character);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        SessionImpl session = conn.getAttribute(ATTRIBUTE_SESSION);
        if( session == null ) {
            return;
        }
        log.info("stopHostingOnConnection(" + conn + ") avatar:" + session.avatar);
        conn.setAttribute(ATTRIBUTE_SESSION, null);
        Vec3d last = movement.removeAvatar(session.avatar);
        if( last != null ) {
            SpawnPosition spawn = ed.getComponent(session.avatar, SpawnPosition.class);
            Quatd orientation = spawn != null ? spawn.getOrientation() : new Quatd();
            ed.setComponent(session.avatar, new SpawnPosition(GameConstants.PHYSICS_GRID, last, orientation));
        }
        ed.removeComponent(session.avatar, BodyPosition.class);
        ed.removeComponent(session.avatar, ShapeInfo.class);
        ed.removeComponent(session.avatar, ObjectTypeInfo.class);
    }

    private class SessionImpl implements GameSession, DestructibleSession {
        private final HostedConnection conn;
        private final EntityId avatar;
        private final GameSessionListener listener;

        public SessionImpl( HostedConnection conn, EntityId avatar, GameSessionListener listener ) {
            this.conn = conn;
            this.avatar = avatar;
            this.listener = listener;
        }

        @Override
        public EntityId getAvatar() {
            return avatar;
        }

        @Override
        public void executeCommand( String command, EntityId target ) {
            log.info("Client:" + conn.getId() + " executeCommand(" + command + ", " + target + ")");
        }

        @Override
        public void executeCommand( String command, EntityId target, boolean pressed ) {
            log.info("Client:" + conn.getId() + " executeCommand(" + command + ", " + target + ", " + pressed + ")");
        }

        @Override
        public void runAction( EntityId target, String actionId, Object... parameters ) {
            log.info("Client:" + conn.getId() + " runAction(" + target + ", " + actionId + ", "
                     + Arrays.toString(parameters) + ")");
        }

        @Override
        public void setMovementInput( MovementInput input ) {
            movement.setInput(avatar, input);
        }

        /**
         *  The server's shell: ping, prompt (a dialog with the text), open and
         *  close (a container by entity id) and help.
         */
        @Override
        public void executeShell( String line ) {
            log.info("Client:" + conn.getId() + " executeShell(" + line + ")");
            String s = line.trim();
            int split = s.indexOf(' ');
            String name = split < 0 ? s : s.substring(0, split);
            String args = split < 0 ? "" : s.substring(split + 1).trim();
            try {
                switch( name ) {
                    case "ping":
                        listener.newConsoleMessage("Connection:" + conn.getId() + " address:" + conn.getAddress()
                                                   + " avatar:" + avatar
                                                   + " connections:" + getServer().getConnections().size());
                        break;
                    case "prompt":
                        listener.showPrompt(avatar, PromptType.Dialog, args);
                        break;
                    case "open":
                        listener.openContainer(new EntityId(Long.parseLong(args)));
                        break;
                    case "close":
                        listener.closeContainer(new EntityId(Long.parseLong(args)));
                        break;
                    case "help":
                        listener.newConsoleMessage("Server commands: ping, prompt <text>, open <entity id>, close <entity id>");
                        break;
                    default:
                        listener.newConsoleMessage("Unknown command:" + name);
                }
            } catch( NumberFormatException e ) {
                listener.newConsoleMessage("Not an entity id:" + args);
            }
        }

        @Override
        public Object getData( String name, Object[] args ) {
            log.info("Client:" + conn.getId() + " getData(" + name + ", " + Arrays.toString(args) + ")");
            // The stand-in has no extra data
            return null;
        }

        @Override
        public CellArray getObjectCellArray( EntityId objectId ) {
            // The stand-in never changes an object's cells
            return null;
        }
    }
}
