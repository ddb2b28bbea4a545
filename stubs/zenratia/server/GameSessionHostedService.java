/* Stand-in for the game's server (not part of this client): the server side of the game session, which gives new characters a plain starting set, carries out the plain effect of a few actions and logs the rest; it applies no game rules. */
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mblock.CellArray;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenratia.GameConstants;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.CustomMapLine;
import zenratia.es.CustomMapMarker;
import zenratia.es.Holding;
import zenratia.es.MapToolType;
import zenratia.es.MovementInput;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;
import zenratia.net.DestructibleSession;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.sim.BlockHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hosts a GameSession (and the DestructibleSession) on a connection once
 *  its player has chosen a character.  The character's entity is the
 *  avatar: it gets a SpawnPosition where it starts, a ShapeInfo, the
 *  player character's ObjectTypeInfo and the BodyPositions of the
 *  movement system.  When the player leaves, the
 *  avatar keeps its last position as its SpawnPosition for next time.
 *  A character entering for the first time gets its starting set: a
 *  backpack with one tool for each of the client's manipulator types and
 *  the digger in hand.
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

    /**
     *  The shape of the starting items, a blocks file shipped with the stand-in.
     */
    public static final String ITEM_SHAPE = "zenratia/server/item.blocks";

    /**
     *  The icon of the world's map tools and custom map marker.
     */
    public static final String MARKER_ICON = "Interface/markers/marker-round.png";

    /**
     *  The manipulator types that the client knows, one starting tool each,
     *  named after its type.  The first is held from the start.
     */
    private static final String[] TOOL_TYPES = { "OriginalDigger", "Block", "Creator", "Swing" };

    private final EntityData ed;
    private final World world;
    private final AvatarMovementSystem movement;
    private RmiHostedService rmi;

    public GameSessionHostedService( EntityData ed, World world, AvatarMovementSystem movement ) {
        super(false);
        this.ed = ed;
        this.world = world;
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
        if( ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", character), ContainedIn.class) == null ) {
            createStartingSet(character);
        }

        RmiRegistry registry = rmi.getRmiRegistry(conn);
        SessionImpl session = new SessionImpl(conn, character, registry.getRemoteObject(GameSessionListener.class));
        conn.setAttribute(ATTRIBUTE_SESSION, session);
        registry.share(session, GameSession.class);
        registry.share(session, DestructibleSession.class);
        session.listener.setAvatar(character);
    }

    /**
     *  Gives the character a backpack holding one named tool for each
     *  manipulator type and the digger in hand.
     */
    protected void createStartingSet( EntityId character ) {
        log.info("Creating the starting set of:" + character);
        EntityId backpack = ed.createEntity();
        ed.setComponents(backpack, ShapeInfo.create(ITEM_SHAPE, 0.1, ed), ObjectName.create("Backpack", ed),
                         new ObjectVolume(new Vec3d(0.15, 0.2, 0.1)), new ContainerVolume(new Vec3d(0.1, 0.1, 0.1)),
                         new ContainedIn(character, character, 0, 0, 0, 1));
        EntityId digger = null;
        for( int i = 0; i < TOOL_TYPES.length; i++ ) {
            EntityId tool = ed.createEntity();
            ed.setComponents(tool, ShapeInfo.create(ITEM_SHAPE, 0.05, ed), ObjectName.create(TOOL_TYPES[i], ed),
                             new ObjectVolume(new Vec3d(0.05, 0.05, 0.05)),
                             new ContainedIn(character, backpack, 0, i * 2, 1, 1));
            digger = digger == null ? tool : digger;
        }
        ed.setComponent(character, new Holding(digger, ed.getStrings().getStringId(TOOL_TYPES[0], true)));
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

        /**
         *  Carries out the plain effect of the item actions, the block
         *  tool's edits and the map tools' changes; other actions are only
         *  logged.
         */
        @Override
        public void runAction( EntityId target, String actionId, Object... parameters ) {
            log.info("Client:" + conn.getId() + " runAction(" + target + ", " + actionId + ", "
                     + Arrays.toString(parameters) + ")");
            MapToolType tool = ed.getComponent(target, MapToolType.class);
            if( tool != null ) {
                runMapToolAction(ed.getStrings().getString(tool.getTypeId()), actionId, parameters);
                return;
            }
            switch( actionId ) {
                case "itemActions":
                    List<Option<EntityId>> options = new ArrayList<>();
                    options.add(new Option<>((EntityId)parameters[0], "Hold", "Hold"));
                    listener.showOptions((EntityId)parameters[0], options);
                    break;
                case "Hold":
                    // Holding the held item again puts the hand back
                    Holding holding = ed.getComponent(avatar, Holding.class);
                    if( holding != null && target.equals(holding.getTarget()) ) {
                        ed.removeComponent(avatar, Holding.class);
                    } else {
                        String type = ed.getComponent(target, ObjectName.class).getName(ed);
                        ed.setComponent(avatar, new Holding(target, ed.getStrings().getStringId(type, true)));
                    }
                    break;
                case "startRemoving":
                    world.setWorldCell(((BlockHit)parameters[0]).block, 0);
                    break;
                case "startFilling":
                    world.setWorldCell(((Vec3d)parameters[1]).floor(), (Integer)parameters[2]);
                    break;
            }
        }

        /**
         *  Creates, changes, moves and deletes the avatar's custom map
         *  markers and lines from the values the map's layers send.
         */
        protected void runMapToolAction( String toolType, String actionId, Object... parameters ) {
            boolean marker = "marker".equals(toolType);
            switch( actionId ) {
                case "create":
                    EntityId created = ed.createEntity();
                    ed.setComponent(created, new OwnedBy(avatar));
                    if( marker ) {
                        setMarker(created, (CustomMapMarker)parameters[0], (String)parameters[1], (Vec3d)parameters[2]);
                    } else {
                        ed.setComponent(created, (CustomMapLine)parameters[0]);
                    }
                    break;
                case "update":
                    setMarker((EntityId)parameters[0], (CustomMapMarker)parameters[1], (String)parameters[2],
                              (Vec3d)parameters[3]);
                    break;
                case "move":
                    EntityId moved = (EntityId)parameters[0];
                    if( marker ) {
                        CustomMapMarker cm = ed.getComponent(moved, CustomMapMarker.class);
                        Vec3d loc = (Vec3d)parameters[1];
                        setMarker(moved, new CustomMapMarker(cm.getIconId(), cm.getSize(), cm.getPinSize(),
                                                             TileId.fromWorld(loc).getId()),
                                  ed.getComponent(moved, Name.class).getName(), loc);
                    } else {
                        String pattern = ed.getComponent(moved, CustomMapLine.class).getPatternName(ed);
                        ed.setComponent(moved, CustomMapLine.create((Vec3d)parameters[1], (Vec3d)parameters[2],
                                                                    pattern, ed));
                    }
                    break;
                case "delete":
                    ed.removeEntity((EntityId)parameters[0]);
                    break;
            }
        }

        protected void setMarker( EntityId marker, CustomMapMarker info, String name, Vec3d loc ) {
            ed.setComponents(marker, info, new Name(name), new SpawnPosition(GameConstants.PHYSICS_GRID, loc, new Quatd()));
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
