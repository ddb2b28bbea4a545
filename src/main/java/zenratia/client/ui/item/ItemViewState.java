/*
 * App state that keeps one ItemContainerView per container entity under a shared "containers"
 * node. That node is scaled by zoom and attached to the perspective GUI root only while the state
 * is enabled. addItemContainer and removeItemContainer keep the index and the scene graph in step,
 * and throw on a duplicate add or an unknown remove. Every view gets the same ItemObserver, which
 * forwards each item event to all registered listeners.
 */
package zenratia.client.ui.item;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.jme3.util.SafeArrayList;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3i;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import zenratia.client.PerspectiveGuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps track of the item container views and passes the
 *  ItemListener requests up to the registered listeners.
 *
 */
public class ItemViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ItemViewState.class);

    private Node containerRoot = new Node("containers");
    /**
     * Applied once, in initialize, as the scale of containerRoot, so it multiplies the coordinates
     * of every container view.
     */
    private double zoom = 20.0;

    /**
     * Keyed by container entity id, which allows at most one view per container.
     */
    private Map<EntityId, ItemContainerView> viewIndex = new HashMap<>();
    /**
     * A single observer is shared by all views, so a listener added later still hears events from
     * views that already exist.
     */
    private ItemObserver itemObserver = new ItemObserver();

    public ItemViewState() {
    }

    public void addItemListener( ItemListener listener ) {
        // A listener may add or remove listeners while it is being called; the dispatch loop keeps
        // iterating the array it already fetched.
        itemObserver.listeners.add(listener);
    }

    public void removeItemListener( ItemListener listener ) {
        itemObserver.listeners.remove(listener);
    }

    public boolean hasItemContainer( EntityId entityId ) {
        return viewIndex.containsKey(entityId);
    }

    public boolean hasItemContainer( ItemContainer container ) {
        return hasItemContainer(container.getEntityId());
    }

    public void removeItemContainer( EntityId entityId ) {

        ItemContainerView view = viewIndex.remove(entityId);
        if( view == null ) {
            // An unknown id is an error rather than a no-op, so a remove must always follow a
            // matching add.
            throw new IllegalStateException("No view found for:" + entityId);
        }

        view.removeFromParent();
    }

    public ItemContainerView addItemContainer( ItemContainer container ) {
        // Adding a second view for the same entity throws before anything is created or attached.
        ItemContainerView view = viewIndex.get(container.getEntityId());
        if( view != null ) {
            throw new IllegalStateException("Container was already added:" + container);
        }

        // The view also receives containerRoot along with the shared observer.
        view = new ItemContainerView(containerRoot, container, itemObserver);
        viewIndex.put(container.getEntityId(), view);

        // Attach it to the container root
        containerRoot.attachChild(view);

        return view;
    }

    public void removeItemContainer( ItemContainer container ) {
        removeItemContainer(container.getEntityId());
    }

    @Override
    protected void initialize(Application app) {
        log.info("initialize()");

        containerRoot.setLocalScale((float)zoom);
    }

    @Override
    protected void cleanup(Application app) {
        log.info("cleanup()");
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");

        // Attach us to the perspective gui root so that
        // we show up.
        getState(PerspectiveGuiState.class).getRoot().attachChild(containerRoot);
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        // Only the root node is detached; the views and the index remain for the next onEnable.
        containerRoot.removeFromParent();
    }

    private class ItemObserver implements ItemListener {

        private SafeArrayList<ItemListener> listeners = new SafeArrayList<>(ItemListener.class);

        @Override
        public void canCombine( Item source, Item target, Consumer<Boolean> callback ) {
            // Every listener receives the same callback, so with several listeners each of them
            // can answer through it.
            for( ItemListener l : listeners.getArray() ) {
                l.canCombine(source, target, callback);
            }
        }

        @Override
        public void combine( Item source, Item target, ContainerSection section ) {
            for( ItemListener l : listeners.getArray() ) {
                l.combine(source, target, section);
            }
        }

        @Override
        public void itemDropped( Item item, ContainerSection source, ContainerSection target, Vec3i slot ) {
            for( ItemListener l : listeners.getArray() ) {
                l.itemDropped(item, source, target, slot);
            }
        }

        @Override
        public void click( int button, int count, ContainerSection section, Item item, Vec3i slot ) {
            for( ItemListener l : listeners.getArray() ) {
                l.click(button, count, section, item, slot);
            }
        }
    }
}
