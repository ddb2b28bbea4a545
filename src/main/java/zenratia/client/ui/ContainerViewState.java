/*
 * Shows the avatar's inventory as 3D container views in a perspective GUI layer and keeps them in
 * step with the entity data. While enabled, an entity container tracks each container whose
 * ContainedIn points at the avatar and lays it out as a root view in a left-to-right row.
 * Containers opened by the game session are added and removed through openContainer and
 * closeContainer. Item views are created lazily, cached by entity id and parented to one scaled
 * root node. A Holder moves a hand icon to the held item's view, and two function objects answer
 * cursor name and position queries.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.AvatarState;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.Holding;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;
import zenratia.net.DataRequest;
import zenratia.net.DataSession;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ContainerViewState.class);

    private GameSession gameSession;
    private DataSession dataSession;
    private EntityData ed;
    private Node containerRoot;
    private GeometryFactory geomFactory;
    private EntityId avatarId;
    private PlayerContainers playerContainers;

    /**
     * Cache of item views keyed by entity id; filled only by getItemView(Entity) and read by the
     * fly-over and prompt lookups.
     */
    private Map<EntityId, ItemView> itemViews = new HashMap<>();
    /**
     * Root views in placement order; addRootView reads their positions and sizes to place the next
     * one to the right.
     */
    private List<ContainerView> rootContainers = new ArrayList<>();
    private FlyOverFunction flyOverFunction = new FlyOverFunction();
    private LocationFunction locationFunction = new LocationFunction();
    private Function<Vector3f, Vector3f> worldToUi;
    /**
     * Non-null only between onEnable and onDisable; a new Holder is made on each enable.
     */
    private Holder mainHand;
    /**
     * Kept as a field so cleanup can unregister the same listener instance that initialize added.
     */
    private SessionObserver gameSessionListener = new SessionObserver();

    public ContainerViewState() {
        setEnabled(false);
    }

    /**
     *  Returns the GUI-space location for the specified world
     *  location or null if the state is not yet initialized.
     *
     */
    public Vector3f getGuiLocation( Vector3f world ) {
        return worldToUi == null ? null : worldToUi.apply(world);
    }

    protected EntityData getEntityData() {
        return ed;
    }

    protected GeometryFactory getGeomFactory() {
        return geomFactory;
    }

    protected GameSession getGameSession() {
        return gameSession;
    }

    public ItemView getItemView( EntityId entityId ) {
        return itemViews.get(entityId);
    }

    /**
     * Returns the cached view or builds one. A new view is attached under containerRoot and
     * registered, gets the hand overlay if the avatar holds this entity, and sends an "itemSize"
     * data request whose reply is only logged. It uses containerRoot and mainHand, so it needs the
     * state initialized and enabled.
     */
    public ItemView getItemView( Entity entity ) {
        ItemView result = itemViews.get(entity.getId());
        if( result != null )
            return result;

        result = new ItemView(this, entity);
        EntityId id = entity.getId();
        containerRoot.attachChild(result);

        itemViews.put(id, result);

        if( mainHand.isHolding(id) ) {
            mainHand.setItemView(result);
        }
        dataSession.requestData(new DataRequest( (obj)->{ log.info("kilroy received:" + obj + " for:" + entity.getId()); }, Object.class, "itemSize" , new Object[] { entity.getId() }) );
        return result;
    }

    public Node getContainerRoot() {
        return containerRoot;
    }

    public void clearPopups() {
        getState(FlyOverState.class).clear();
        getState(UserPromptState.class).clear();
    }

    /**
     * Returns the axis indices (0=x, 1=y, 2=z) ordered from largest to smallest extent.
     * Comparisons are strict, so ties fall to the later branch: for size (2,5,3) x>y fails, y>z
     * holds and x>z fails, giving yzx = [1,2,0]; for (4,4,1) the result is [1,0,2].
     */
    protected int[] sortAxes( Vec3d size ) {
        int[] result = new int[3];
        if( size.x > size.y ) {
            if( size.x > size.z ) {
                result[0] = 0;
                if( size.y > size.z ) {
                    // xyz
                    result[1] = 1;
                    result[2] = 2;
                } else {
                    // xzy
                    result[1] = 2;
                    result[2] = 1;
                }
            } else {
                //zxy
                result[0] = 2;
                result[1] = 0;
                result[2] = 1;
            }
        } else {
            if( size.y > size.z ) {
                result[0] = 1;
                if( size.x > size.z ) {
                    // yxz
                    result[1] = 0;
                    result[2] = 2;
                } else {
                    // yzx
                    result[1] = 2;
                    result[2] = 0;
                }
            } else {
                //zyx
                result[0] = 2;
                result[1] = 1;
                result[2] = 0;
            }
        }
        return result;
    }

    @Override
    protected void initialize(Application app) {

        // Hook us into the set of available sub-menus
        getState(PlayerMenuState.class).addSubmenu("Inventory", this);

        // Until this reference is stored, getGuiLocation returns null.
        this.worldToUi = getState(PerspectiveGuiState.class)::getGuiLocation;

        // The true flag makes each lookup fail at once if GameSessionState is absent rather than
        // returning null.
        this.gameSession = getState(GameSessionState.class, true).getGameSession();
        getState(GameSessionState.class, true).addGameSessionListener(gameSessionListener);
        this.dataSession = getState(GameSessionState.class, true).getDataSession();
        this.ed = getState(GameSessionState.class, true).getEntityData();
        this.geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        this.avatarId = getState(AvatarState.class, true).getAvatarId();

        this.containerRoot = new Node("containerRoot");
        // Everything this state draws hangs off this node, so its scale of 5 applies to every
        // container and item view.
        containerRoot.setLocalScale(5f);
        // Built once here but only started and stopped in onEnable and onDisable.
        this.playerContainers = new PlayerContainers(ed, avatarId);
    }

    @Override
    protected void cleanup(Application app) {
        // Looks the state up without failing, so cleanup does nothing when the session state is
        // absent.
        if( getState(GameSessionState.class, false) != null ) {
            getState(GameSessionState.class, false).removeGameSessionListener(gameSessionListener);
        }
    }

    @Override
    protected void onEnable() {
        // The watch is made on each enable and released on each disable, so every enable gets a
        // fresh Holder for the avatar's Holding component.  It must exist before the containers
        // start, since starting them makes the item views that check it.
        this.mainHand = new Holder(ed.watchEntity(avatarId, Holding.class));
        mainHand.update();

        // Starting the container runs addObject for each matching container already present,
        // placing each as a root view.
        playerContainers.start();
        getState(PerspectiveGuiState.class).getRoot().attachChild(containerRoot);

        // Register the hit and location functions so the fly-over and prompt states can ask this
        // one about items under the cursor.
        getState(FlyOverState.class).addHitFunction(flyOverFunction);
        getState(UserPromptState.class).setLocationFunction(locationFunction);
    }

    @Override
    protected void onDisable() {
        // Release the watched entity and drop the overlay before the views are torn down.
        mainHand.release();
        this.mainHand = null;

        getState(FlyOverState.class).removeHitFunction(flyOverFunction);
        getState(UserPromptState.class).clearLocationFunction(locationFunction);

        // Do these make sense in onDisable or is cleanup enough?
        playerContainers.stop();
        containerRoot.removeFromParent();
    }

    /**
     * Refreshes the tracked container set, then applies any Holding change so the overlay follows
     * the held item.
     */
    public void update( float tpf ) {
        playerContainers.update();
        mainHand.update();
    }

    /**
     * The first root view goes to (10, its height + 10). Each later one goes 5 units right of the
     * furthest right edge of any existing root view, at the same y. For example, with one view at
     * x=10 of width 40, the next is placed at x=55.
     */
    protected void addRootView( ContainerView view ) {
        if( rootContainers.isEmpty() ) {
            log.info("setting first container:" + view.getContainerId() + " position to:" + 10 + ", " + (view.getItemSize().y + 10) );
            view.setPosition(10, view.getItemSize().y + 10);
        } else {
            float x = 0;
            for( ContainerView other : rootContainers ) {
                Vector2f pos = other.getPosition();
                Vector2f size = other.getItemSize();
                x = Math.max(pos.x + size.x, x);
            }
            log.info("setting container:" + view.getContainerId() + " position to:" + (x + 5) + ", " + (view.getItemSize().y + 10) );
            view.setPosition(x + 5, view.getItemSize().y + 10);
        }
        rootContainers.add(view);
        log.info("containerView bounds:" + view.getWorldBound());
        for( Spatial s = view; s != null; s = s.getParent() ) {
            log.info(" local scale:" + s.getLocalScale() + " s:" + s);
        }
    }

    protected void removeRootView( ContainerView view ) {
        rootContainers.remove(view);
    }

    /**
     * Walks up from the spatial through its parents to the first one carrying "oid" user data and
     * wraps that value as an EntityId; null if no spatial in the chain has it.
     */
    protected EntityId getEntityId( Spatial spatial ) {
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            Long val = s.getUserData("oid");
            if( val != null )
                return new EntityId(val);
        }
        return null;
    }

    /**
     * Same walk as getEntityId but returns the tagged spatial itself; passing the result to
     * getEntityId finds the id on that spatial at once.
     */
    protected Spatial getEntitySpatial( Spatial spatial ) {
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            Long val = s.getUserData("oid");
            if( val != null )
                return s;
        }
        return null;
    }

    /**
     * One view per opened container id, kept apart from the views tracked by playerContainers.
     */
    private Map<EntityId, ContainerView> openContainers = new HashMap<>();

    /**
     * A repeated open of the same id finds the existing view and changes nothing. When the state
     * is disabled it first asks the session state to open the inventory.
     */
    protected void openContainer( EntityId container ) {
        log.info("openContainer(" + container + ")");
        if( !isEnabled() ) {
            getState(GameSessionState.class).openInventory();
        }
        Entity entity = ed.getEntity(container, ContainerVolume.class);
        log.info("loaded entity:" + entity);
        ContainerView view = openContainers.get(container);
        log.info("existing view:" + view);
        if( view == null ) {
            view = new ContainerView(this, ed, entity);
            log.info("Created view:" + view);
            openContainers.put(container, view);
            addRootView(view);
        }
    }

    /**
     * Closing an id that is not open is ignored; otherwise the view is released and leaves the
     * row.
     */
    protected void closeContainer( EntityId container ) {
        log.info("closeContainer(" + container + ")");
        ContainerView view = openContainers.remove(container);
        if( view == null )
            return;
        view.release();
        removeRootView(view);
    }

    /**
     * Gives UserPromptState a GUI position for an entity. It maps the item view's world position
     * to GUI space, or uses the current cursor position at z 100 when no view exists.
     */
    private class LocationFunction implements Function<EntityId,Vector3f> {

        @Override
        public Vector3f apply( EntityId id ) {
            ItemView result = itemViews.get(id);
            if( result == null ) {
                Vector2f pos = getApplication().getInputManager().getCursorPosition();
                return new Vector3f(pos.x, pos.y, 100);
            }
            return getState(PerspectiveGuiState.class).getGuiLocation(result.getWorldTranslation());
        }
    }

    /**
     * Returns the display name of the item under the cursor. It returns null when the cursor is
     * over regular GUI, no ray can be made, nothing is hit or no entity id is found.
     */
    private class FlyOverFunction implements Function<Vector2f,String> {

        @Override
        public String apply( Vector2f pos ) {
            // First check to see if the cursor is over any gui
            CollisionResults results = new CollisionResults();
            int count = getState(GuiState.class).pickScreen(pos, results);
            if( count > 0 )
                return null;

            // Find out if the cursor is directly pointing at any of
            // our containers' items
            PerspectiveGuiState gui = getState(PerspectiveGuiState.class);
            Ray ray = gui.getPerspectiveRay(pos);
            if( ray == null )
                return null;

            results = new CollisionResults();
            count = gui.getRoot().collideWith(ray, results);
            if( count == 0 )
                return null;

            CollisionResult closest = results.getClosestCollision();

            Spatial hitSpatial = getEntitySpatial(closest.getGeometry());
            EntityId hit = getEntityId(hitSpatial);
            log.info("Closest:" + hit);
            if( hit == null )
                return null;

            // A hit on one of the avatar's containers is resolved through the contact point to the
            // entity inside it. That entity's model then replaces the spatial used for the cached
            // name.
            ContainerView container = playerContainers.getObject(hit);
            if( container != null ) {
                // Then hit is a volume-only container
                hit = container.getEntityId(closest.getContactPoint());
            }
            if( hit == null )
                return null;

            if( container != null ) {
                hitSpatial = container.getEntityView(closest.getContactPoint()).getModel();
            }

            // Name sources are tried in order: the "objectName" user data on the spatial, the
            // ObjectName component, the Name component, and finally the id as text.
            if( hitSpatial != null ) {
                String objectName = hitSpatial.getUserData("objectName");
                if( objectName != null )
                    return objectName;
            }

            log.warn("No cached object name for:" + hit + "  hitSpatial:" + hitSpatial);


            // No cached name, so just get it
            ObjectName on = ed.getComponent(hit, ObjectName.class);
            if( on != null )
                return on.getName(ed);

            var n = ed.getComponent(hit, Name.class);
            if( n != null ) {
                return n.getName();
            }

            return String.valueOf(hit);
        }
    }

    /**
     * Tracks entities that have ContainedIn, ObjectVolume and ContainerVolume and whose
     * ContainedIn.container equals the player id; each becomes a root ContainerView.
     */
    private class PlayerContainers extends EntityContainer<ContainerView> {

        public PlayerContainers( EntityData ed, EntityId player ) {
            super(ed, ContainedIn.class, ObjectVolume.class, ContainerVolume.class );
            setFilter(Filters.fieldEquals(ContainedIn.class, "container", player));
        }

        @Override
        protected ContainerView addObject( Entity e ) {
            log.info("add container:" + e);
            ContainerView view = new ContainerView(ContainerViewState.this, ContainerViewState.this.ed, e);
            updateObject(view, e);
            addRootView(view);
            return view;
        }

        @Override
        protected void updateObject( ContainerView object, Entity e ) {
            log.info("update container:" + object);
        }

        @Override
        protected void removeObject( ContainerView object, Entity e ) {
            log.info("remove container:" + object);
            object.release();
            removeRootView(object);
        }
    }

    /**
     * Follows the avatar's Holding component and shows a hand icon overlay on the held item's
     * view. The id and view are kept apart because the view may not exist yet. In that case
     * setItemId gets a null view, and getItemView(Entity) attaches the overlay once the view is
     * created.
     */
    private class Holder {
        private WatchedEntity entity;
        private EntityId itemId;
        private ItemView item;
        private Label icon = new Label("");

        public Holder( WatchedEntity entity ) {
            this.entity = entity;
            IconComponent ic = new IconComponent("Interface/right-hand.png");
            ic.setAlphaDiscard(0.1f);
            icon.setIcon(ic);
            // Reads the current Holding at construction so the overlay is right before the first
            // update.
            updateHolding();
        }

        public void release() {
            entity.release();
            setItemView(null);
        }

        public boolean update() {
            // applyChanges reports whether the watched component changed, so the holding is only
            // re-read after a change.
            if( entity.applyChanges() ) {
                updateHolding();
                return true;
            }
            return false;
        }

        public boolean isHolding( EntityId id ) {
            return Objects.equals(itemId, id);
        }

        /**
         * Ignores an unchanged id; otherwise looks up the cached view, which is null when none
         * exists yet.
         */
        protected void setItemId( EntityId itemId ) {
            if( Objects.equals(itemId, this.itemId) )
                return;
            this.itemId = itemId;
            setItemView(ContainerViewState.this.getItemView(itemId));
        }

        /**
         * Moves the single icon label from the old view to the new one; null removes it from every
         * view.
         */
        protected void setItemView( ItemView item ) {
            if( this.item == item )
                return;

            if( this.item != null ) {
                log.info("Remove overlay from:" + this.item);
                this.item.removeOverlay(icon);
            }

            this.item = item;
            if( item != null ) {
                log.info("Add overlay to:" + item);
                item.addOverlay(icon);
            }
        }

        protected void updateHolding() {
            Holding holding = entity.get(Holding.class);
            if( holding == null ) {
                setItemId(null);
            } else {
                setItemId(holding.getTarget());
            }
        }
    }

    /**
     * Defers both callbacks through enqueue so views are opened and closed on the application's
     * update thread, where the scene graph is changed.
     */
    private class SessionObserver extends DefaultGameSessionListener {

        public void openContainer( EntityId container ) {
            getApplication().enqueue(()->{
                ContainerViewState.this.openContainer(container);
            });
        }

        public void closeContainer( EntityId container ) {
            getApplication().enqueue(()->{
                ContainerViewState.this.closeContainer(container);
            });
        }
    }
}
