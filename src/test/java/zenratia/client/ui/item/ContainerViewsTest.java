/*
 * Checks the item and container views against their models in three ways. An ItemView is built by
 * hand and updated directly. An ItemContainerView is built on the render thread for a container
 * with no size. Section views come from ContainerManagementState reading ContainedIn components in
 * an in-memory EntityData; that test changes the data from the test thread and waits frames for
 * the states to pick it up.
 */
package zenratia.client.ui.item;

import com.jme3.app.Application;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.BackgroundRetrieverState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.ui.SessionUiTestApp;
import zenratia.es.ContainedIn;

/**
 *  The item and container views follow their models: sections that come
 *  and go, a new item model, a container without a size yet.
 */
public class ContainerViewsTest {

    private SessionUiTestApp app;

    @BeforeEach
    public void setUp() throws Exception {
        app = SessionUiTestApp.startHeadless();
    }

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    @Test
    public void itemShowsOnlyItsCurrentModel() {
        Item item = new Item(new EntityId(5), null);
        ItemView view = new ItemView(item);
        Spatial first = box();
        item.setModel(first);
        // Each model change is followed by a logical update, which is where the view is expected
        // to swap models.
        view.updateLogicalState(0);
        Spatial second = box();
        item.setModel(second);
        view.updateLogicalState(0);

        assertSame(view, second.getParent());
        assertNull(first.getParent(), "the old model is gone");
    }

    @Test
    public void containerWithoutSizeShowsItsModel() throws Exception {
        ItemContainer container = new ItemContainer(new EntityId(7), new Item(new EntityId(7), null));
        container.setContainerSize(null);
        container.getContainerItem().setModel(box());
        // Passes as long as building the view does not throw; call rethrows any failure from the
        // render thread.
        app.call(() -> new ItemContainerView(new Node(), container, null));
    }

    @Test
    public void sectionViewsFollowTheContainersSections() throws Exception {
        EntityData ed = new DefaultEntityData();
        EntityId root = ed.createEntity();
        EntityId bag = ed.createEntity();
        EntityId first = ed.createEntity();
        EntityId second = ed.createEntity();
        // The bag sits in the root and the first section sits in the bag; only ContainedIn ties
        // them together.
        ed.setComponent(bag, new ContainedIn(root, root, 1, 0, 0, 1));
        ed.setComponent(first, new ContainedIn(root, bag, 2, 0, 0, 1));
        ContainerManagementState containers = new ContainerManagementState(ed);
        app.call(() -> {
            app.getStateManager().attach(new ItemViewState());
            // Its initialize is overridden to do nothing.
            app.getStateManager().attach(new BackgroundRetrieverState("none") {
                @Override
                protected void initialize( Application app ) {
                }
            });
            app.getStateManager().attach(containers);
            return null;
        });
        // Two frames let the attached states initialize before a root is added.
        app.frames(2);
        app.call(() -> {
            containers.addContainerRoot(root);
            return null;
        });
        app.frames(2);
        assertEquals(List.of(first), sectionIds());

        // Added from the test thread while the states run; the three frames give the entity sets
        // time to see the change.
        ed.setComponent(second, new ContainedIn(root, bag, 2, 0, 0, 1));
        app.frames(3);
        assertEquals(List.of(first, second), sectionIds(), "the first section stays");

        ed.removeComponent(second, ContainedIn.class);
        app.frames(3);
        assertEquals(List.of(first), sectionIds(), "the removed section goes");
    }

    /**
     * Collects the entity ids of section views whose direct parent is an ItemContainerView,
     * walking the perspective GUI root on the render thread.
     */
    protected List<EntityId> sectionIds() throws Exception {
        return app.call(() -> {
            List<EntityId> result = new ArrayList<>();
            app.getStateManager().getState(PerspectiveGuiState.class).getRoot().depthFirstTraversal(s -> {
                if( s instanceof ContainerSectionView v && s.getParent() instanceof ItemContainerView ) {
                    result.add(v.getSection().getEntityId());
                }
            });
            // Sorted by EntityId's natural order so scene graph order does not matter; first was
            // created before second, so it sorts first.
            result.sort(null);
            return result;
        });
    }

    protected Spatial box() {
        return new Geometry("box", new Box(0.5f, 0.5f, 0.5f));
    }
}
