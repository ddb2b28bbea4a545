/*
 * Starts a headless SimpleApplication with the real map view, map tool, map marker and portal
 * network states. They are backed by an in-memory EntityData that the test writes as the server
 * would, and the states read it through a proxy view as the client. Each test drives the states
 * through call, which runs a task on the render thread and returns its result. It waits with
 * frames, which counts updates of a FrameCounter state, so entity changes and state switches have
 * been seen before asserting. The session double records the actions the UI sends in actions, and
 * the player menu double records submenu registrations in submenus.
 */
package zenratia.client.ui.map;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.MouseInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.util.BufferUtils;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.StringIndex;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.sim.Blackboard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.GameConstants;
import zenratia.client.BackgroundRetrieverState;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.view.AvatarState;
import zenratia.es.ChildOf;
import zenratia.es.CustomMapLine;
import zenratia.es.CustomMapMarker;
import zenratia.es.MapMarker;
import zenratia.es.MapToolType;
import zenratia.es.ObjectName;
import zenratia.es.OwnedBy;
import zenratia.es.PortalLink;
import zenratia.net.GameSession;

/**
 *  Runs the real map view and map tool states headless over an in-memory
 *  EntityData, with the session, connection, avatar, far terrain, player
 *  menu and string retriever stood in by small test doubles.
 */
public class MapStatesTest {

    /**
     * Used both as a string mapped in the entity data and as the name of the icon geometry a shown
     * marker carries.
     */
    private static final String ICON = "Interface/markers/marker-round.png";
    /**
     * Registered in setUp and expected back as the pattern name of a line the line tool creates.
     */
    private static final String LINE_STYLE = "/Interface/line-styles.png(0,7)";

    private SimpleApplication app;
    /**
     * Passed to the application as its only initial state, so it counts every frame from the
     * start.
     */
    private FrameCounter counter = new FrameCounter();
    /**
     * The server side of the data: tests create entities and strings here.
     */
    private EntityData ed = new DefaultEntityData();
    /**
     * A view of ed whose string index refuses to add strings; this is the one the states see.
     */
    private EntityData clientEd = createClientView();
    private EntityId avatar;
    private EntityId world;
    private EntityId markerTool;
    /**
     * The string id of ICON, used by the tool entities and by markers the tests create.
     */
    private int iconId;
    /**
     * Read by the avatar double; updating it moves the avatar the map follows.
     */
    private VersionedHolder<Vec3d> avatarPos = new VersionedHolder<>(new Vec3d());
    /**
     * Argument arrays of every runAction call on the session double, newest last.
     */
    private List<Object[]> actions = new CopyOnWriteArrayList<>();
    /**
     * Names passed to the player menu double's addSubmenu.
     */
    private List<String> submenus = new CopyOnWriteArrayList<>();
    private GuiState gui;
    private MapViewState map;
    private MapToolState tools;

    @BeforeEach
    public void setUp() throws Exception {
        avatar = ed.createEntity();
        world = ed.createEntity();
        // Set before the tools are created, since createTool stores this id in each MapToolType.
        iconId = ed.getStrings().getStringId(ICON, true);

        // The map tools the world offers, one marker icon and the line style
        markerTool = createTool("marker", "Markers");
        createTool("measure", "Measure");
        createTool("line", "Lines");
        createTool("select", "Select");
        // Mapped on the server side up front, since the client view can only look strings up.
        ed.getStrings().getStringId(LINE_STYLE, true);
        ed.getStrings().getStringId("Spirit Henge", true);
        EntityId icon = ed.createEntity();
        // A custom marker icon offered by the world, named through ObjectName.
        ed.setComponents(icon, new CustomMapMarker(iconId, 16, 2, 0), ObjectName.create("Camp", ed), new OwnedBy(world));

        // Given only the frame counter, the application starts none of SimpleApplication's default
        // states.
        app = new SimpleApplication(counter) {
            @Override
            public void simpleInitApp() {
                // Lemur leaves out its input mapper and popups on a headless
                // context, and the map needs both
                GuiGlobals.setInstance(new GuiGlobals(this) {
                    @Override
                    protected boolean isHeadless( Application app ) {
                        return false;
                    }
                });
            }
        };
        AppSettings settings = new AppSettings(true);
        // Caps the headless loop at 120 frames a second, so a wait of 3 frames lasts about 25 ms.
        settings.setFrameRate(120);
        app.setSettings(settings);
        // No settings dialog; start with true waits until the context is up, so call can be used
        // right after.
        app.setShowSettings(false);
        app.start(JmeContext.Type.Headless, true);

        // All states are attached in one task on the render thread; they initialize on a following
        // frame, which frames(3) below waits for.
        call(() -> {
            AppStateManager sm = app.getStateManager();
            gui = new GuiState() {
                @Override
                protected Node getGuiNode() {
                    return app.getGuiNode();
                }
            };
            sm.attach(gui);
            sm.attach(new TestConnection());
            sm.attach(new TestPlayerMenu());
            sm.attach(new TestFarTerrain());
            sm.attach(new TestAvatar());
            sm.attach(new TestSession());
            sm.attach(new TestRetriever());
            map = new MapViewState();
            sm.attach(map);
            tools = new MapToolState();
            sm.attach(tools);
            sm.attach(new MapMarkerState());
            sm.attach(new PortalNetworkState());
            return null;
        });
        frames(3);

        // The avatar's position arrives once the session is up
        avatarPos.updateObject(new Vec3d(1000, 64, -500));
        // Two frames let the avatar double's reference pass the new position on to the map.
        frames(2);
    }

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    @Test
    public void mapOpensCenteredOnAvatar() throws Exception {
        call(() -> {
            map.setEnabled(true);
            return null;
        });
        frames(2);
        // The map registered itself with the player menu double under its submenu name.
        assertTrue(submenus.contains(MapViewState.SUBMENU));
        assertSame(gui.getGuiRoot(), call(() -> map.getMapContainer().getParent()));
        // createMapPoint turns a world position into a map point; the avatar's own position gives
        // a view offset of zero, within 0.01.
        assertEquals(0, call(() -> tools.createMapPoint(new Vec3d(1000, 64, -500)).getView().length()), 0.01);

        // The player's arrow sits at the map's center, though the player never turned
        float center = call(() -> map.getMapView().getSize().y * 0.5f);
        assertTrue(center > 0);
        // The arrow is found as the node named marker and checked through its parent's local
        // translation.
        assertEquals(new Vector3f(center, -center, 20), call(() -> find(map.getMapView(), "marker").getParent().getLocalTranslation()));

        // It keeps following the avatar
        avatarPos.updateObject(new Vec3d(1200, 64, -650));
        frames(2);
        // After the move the new position is at the center.
        assertEquals(0, call(() -> tools.createMapPoint(new Vec3d(1200, 64, -650)).getView().length()), 0.01);
        Vector3f old = call(() -> tools.createMapPoint(new Vec3d(1000, 64, -500)).getView());
        // Relative to the avatar at (1200, -650), the old spot is 200 less in x and 150 more in z,
        // which the map shows at negative x and y.
        assertTrue(old.x < 0 && old.y < 0, "the old spot lies left of and below the center: " + old);
    }

    @Test
    public void markerEditorClosesWithTheMapAndSendsCreateAndDelete() throws Exception {
        // Each tool's layer is looked up by the same type string its tool entity was created with.
        CustomMarkerLayer layer = call(() -> (CustomMarkerLayer)tools.getMapToolLayer("marker"));
        Vec3d spot = new Vec3d(1010, 64, -520);

        // A left click on an empty spot of the open map opens the editor to
        // create a marker there; closing the map closes it
        call(() -> {
            map.setEnabled(true);
            // A null geometry means the click hit nothing on the map, so the editor opens for a
            // new marker at spot.
            layer.click(MouseInput.BUTTON_LEFT, spot, null);
            return null;
        });
        frames(2);
        // The editor is fetched on the render thread and must then close when the map does.
        assertClosesWithTheMap(call(layer::getEditor));

        // Opened again on the map opened again
        call(() -> {
            map.setEnabled(true);
            layer.click(MouseInput.BUTTON_LEFT, spot, null);
            return null;
        });
        frames(2);
        call(() -> {
            // The first TextField in the editor takes the marker's name.
            find(layer.getEditor(), TextField.class).setText("Camp 1");
            layer.getEditor().save();
            return null;
        });
        // save sends the create action during the call, so it is already recorded without waiting
        // frames.
        Object[] create = actions.get(actions.size() - 1);
        assertEquals(markerTool, create[0]);
        assertEquals("create", create[1]);
        // The action's arguments: the marker component with the icon, the name typed in, and the
        // clicked position.
        Object[] args = (Object[])create[2];
        assertEquals(iconId, ((CustomMapMarker)args[0]).getIconId());
        assertEquals("Camp 1", args[1]);
        assertEquals(spot, args[2]);

        // A marker the server made shows on the map; clicking it edits it
        EntityId marker = ed.createEntity();
        // A server-made marker with the tile id of its spot, the same icon and an owner; the three
        // frames let the marker layer pick it up.
        ed.setComponents(marker, new CustomMapMarker(iconId, 16, 2, TileId.fromWorld(spot).getId()),
                         new Name("Camp 1"), new SpawnPosition(GameConstants.PHYSICS_GRID, spot, new Quatd()),
                         new OwnedBy(avatar));
        frames(3);
        // Shown markers are named marker: followed by the entity id.
        Node node = call(() -> (Node)find(tools.getToolRoot(), "marker:" + marker));
        assertNotNull(node, "the marker is shown");
        // Read from the Color parameter of the material on the geometry named after the icon.
        assertEquals(ColorRGBA.White, call(() -> ((Geometry)find(node, ICON)).getMaterial().getParamValue("Color")),
                     "the icon keeps its own colours");
        call(() -> {
            // Clicking with the marker's geometry as the hit opens the editor on that marker
            // instead of a new one.
            layer.click(MouseInput.BUTTON_LEFT, spot, find(node, Geometry.class));
            return null;
        });
        frames(2);
        assertEquals(marker, call(() -> layer.getEditor().getEditing()));
        call(() -> {
            // delete sends the delete action at once, with the marker's id as its first argument.
            layer.getEditor().delete();
            return null;
        });
        Object[] delete = actions.get(actions.size() - 1);
        assertEquals(markerTool, delete[0]);
        assertEquals("delete", delete[1]);
        assertEquals(marker, ((Object[])delete[2])[0]);
    }

    @Test
    public void measureToolShowsDistance() throws Exception {
        // From a to b is 300 in x and 400 in z, so the tape should read 500 m; y is the same at
        // both ends.
        MeasureToolLayer layer = call(() -> (MeasureToolLayer)tools.getMapToolLayer("measure"));
        Vec3d a = new Vec3d(1000, 64, -500);
        Vec3d b = new Vec3d(1300, 64, -100);

        // Dragging over the map from a to b stretches the tape between them
        call(() -> {
            // The whole drag runs in one task, so the layer sees start, move and end with no frame
            // between.
            layer.startDrag(MouseInput.BUTTON_LEFT, a, a, map.getMapView());
            layer.drag(MouseInput.BUTTON_LEFT, a, b, map.getMapView());
            layer.endDrag(MouseInput.BUTTON_LEFT, a, b, map.getMapView());
            return null;
        });
        frames(2);
        // The first LineWidget under the tool root is the tape.
        LineWidget line = call(() -> find(tools.getToolRoot(), LineWidget.class));
        assertEquals(500, line.getLength(), 0.001);
        assertEquals("500 m", call(() -> find(line, Label.class).getText()));

        // A new tape started where nothing is hit replaces it
        Vec3d c = new Vec3d(1000, 64, -800);
        call(() -> {
            // A null hit means the drag starts over nothing.
            layer.startDrag(MouseInput.BUTTON_LEFT, c, c, null);
            layer.drag(MouseInput.BUTTON_LEFT, c, a, null);
            layer.endDrag(MouseInput.BUTTON_LEFT, c, a, null);
            return null;
        });
        frames(2);
        // The same widget now measures from c to a: 300 in z and 0 in x.
        assertEquals(300, line.getLength(), 0.001);
    }

    @Test
    public void markersShowOnTheirLayers() throws Exception {
        EntityId town = createMarker("Town", "Northtown", new Vec3d(1000, 64, -800));
        frames(3);
        // Each marker type gets a node named layer: followed by the type string.
        Node layer = call(() -> (Node)find(map.getMapView(), "layer:Town"));
        assertNotNull(find(layer, "marker:" + town), "the town shows on the Town layer");

        // Unchecking the layer hides it
        call(() -> {
            // findCheckbox matches the layer checkbox by its text: the type name followed by a
            // space and a parenthesis.
            findCheckbox("Town").setChecked(false);
            return null;
        });
        // Checked without waiting a frame, so the layer node must be removed within setChecked.
        assertNull(call(() -> find(map.getMapView(), "layer:Town")));
    }

    @Test
    public void portalNetworkShowsLinks() throws Exception {
        EntityId henge1 = createMarker("Spirit Henge", "Henge A", new Vec3d(900, 64, -600));
        EntityId henge2 = createMarker("Spirit Henge", "Henge B", new Vec3d(1200, 64, -400));
        // Each henge gets a portal entity as its child, and a PortalLink joins the two portals.
        EntityId portal1 = ed.createEntity();
        ed.setComponent(portal1, new ChildOf(henge1));
        EntityId portal2 = ed.createEntity();
        ed.setComponent(portal2, new ChildOf(henge2));
        ed.setComponent(ed.createEntity(), new PortalLink(portal1, portal2, true));
        call(() -> {
            map.setEnabled(true);
            // This checkbox is checked so the link lines are shown.
            findCheckbox("Actual Network").setChecked(true);
            return null;
        });
        frames(3);

        // One link: its line and its shadow, between the two henges
        Geometry links = call(() -> (Geometry)find(map.getMapView(), "linkLines"));
        // The vertex count grows by four per link, so 4 here and 8 after the second link below.
        assertEquals(4, links.getMesh().getVertexCount());
        assertLinksEndAtHenges(links);

        // A henge and a link to it arrive while the map is open
        EntityId henge3 = createMarker("Spirit Henge", "Henge C", new Vec3d(1000, 64, -300));
        EntityId portal3 = ed.createEntity();
        ed.setComponent(portal3, new ChildOf(henge3));
        ed.setComponent(ed.createEntity(), new PortalLink(portal1, portal3, true));
        frames(3);
        assertEquals(8, links.getMesh().getVertexCount());
        assertLinksEndAtHenges(links);

        // The avatar moves while the map is closed; reopened, the links follow the henges
        call(() -> {
            map.setEnabled(false);
            return null;
        });
        // Links and henges are compared by local translation, so a recentred map must move both
        // alike.
        avatarPos.updateObject(new Vec3d(1100, 64, -500));
        frames(2);
        call(() -> {
            map.setEnabled(true);
            return null;
        });
        frames(3);
        assertLinksEndAtHenges(links);
    }

    protected void assertLinksEndAtHenges( Geometry links ) throws Exception {
        // Reads the link mesh's position buffer as vectors, on the render thread.
        Vector3f[] ends = call(() -> BufferUtils.getVector3Array((FloatBuffer)links.getMesh().getBuffer(VertexBuffer.Type.Position).getData()));
        // The henge layer is found under the link geometry's grandparent, and its children's local
        // translations are the henge places.
        List<Vector3f> henges = call(() -> ((Node)find(links.getParent().getParent(), "layer:Spirit Henge")).getChildren()
                                           .stream().map(Spatial::getLocalTranslation).collect(Collectors.toList()));
        // Each link is its shadow's two points, then its own two
        for( int i = 0; i < ends.length; i++ ) {
            // With 8 vertices, indices 2, 3, 6 and 7 are the link ends checked; the shadow points
            // are skipped.
            assertTrue(i % 4 < 2 || henges.contains(ends[i]), "a link ends at a henge: " + ends[i] + " " + henges);
        }
    }

    @Test
    public void lineToolSendsCreate() throws Exception {
        CustomLineLayer layer = call(() -> (CustomLineLayer)tools.getMapToolLayer("line"));
        Vec3d a = new Vec3d(1000, 64, -500);
        Vec3d b = new Vec3d(1100, 64, -450);
        call(() -> {
            layer.startDrag(MouseInput.BUTTON_LEFT, a, a, map.getMapView());
            layer.drag(MouseInput.BUTTON_LEFT, a, b, map.getMapView());
            layer.endDrag(MouseInput.BUTTON_LEFT, a, b, map.getMapView());
            return null;
        });
        // The create is sent during endDrag, so no frames are waited before reading it.
        Object[] create = actions.get(actions.size() - 1);
        assertEquals("create", create[1]);
        CustomMapLine line = (CustomMapLine)((Object[])create[2])[0];
        assertEquals(a, line.getEnd1());
        assertEquals(b, line.getEnd2());
        // The pattern name is resolved back through the server-side strings.
        assertEquals(LINE_STYLE, line.getPatternName(ed));

        // A right drag over empty map, with no line selected, creates none
        int sent = actions.size();
        call(() -> {
            layer.startDrag(MouseInput.BUTTON_RIGHT, a, a, map.getMapView());
            layer.drag(MouseInput.BUTTON_RIGHT, a, b, map.getMapView());
            layer.endDrag(MouseInput.BUTTON_RIGHT, a, b, map.getMapView());
            return null;
        });
        assertEquals(sent, actions.size());
    }

    @Test
    public void lineEditorClosesWithTheMap() throws Exception {
        CustomLineLayer layer = call(() -> (CustomLineLayer)tools.getMapToolLayer("line"));
        Vec3d a = new Vec3d(1000, 64, -500);
        EntityId line = ed.createEntity();
        // A line the server made, owned by the avatar, from a to another point.
        ed.setComponents(line, CustomMapLine.create(a, new Vec3d(1100, 64, -450), LINE_STYLE, ed), new OwnedBy(avatar));
        frames(3);

        // A left click on the line under the cursor edits it
        call(() -> {
            map.setEnabled(true);
            // Shown lines are named line: followed by the entity id.
            Spatial geom = find(tools.getToolRoot(), "line:" + line);
            // hover comes first with the same geometry, as the cursor would pass over the line
            // before the click.
            layer.hover(a, geom);
            layer.click(MouseInput.BUTTON_LEFT, a, geom);
            return null;
        });
        frames(2);
        assertEquals(line, call(() -> layer.getEditor().getEditing()));
        assertClosesWithTheMap(call(layer::getEditor));
    }

    @Test
    public void selectToolFindsTheClickedMarker() throws Exception {
        Vec3d spot = new Vec3d(1010, 64, -520);
        EntityId marker = ed.createEntity();
        ed.setComponents(marker, new CustomMapMarker(iconId, 16, 2, TileId.fromWorld(spot).getId()),
                         new Name("Camp 1"), new SpawnPosition(GameConstants.PHYSICS_GRID, spot, new Quatd()),
                         new OwnedBy(avatar));
        frames(3);
        Node node = call(() -> (Node)find(tools.getToolRoot(), "marker:" + marker));
        // Only the select tool's layer type is checked here.
        assertInstanceOf(SelectToolLayer.class, call(() -> tools.getMapToolLayer("select")));
        // getEntityIdForCollision maps the marker's shown geometry back to its entity.
        assertEquals(marker, call(() -> tools.getEntityIdForCollision(find(node, Geometry.class))));
    }

    /**
     *  Closes the map with the editor open on it and checks that the
     *  editor and its popup went with it.
     */
    protected void assertClosesWithTheMap( Spatial editor ) throws Exception {
        // The editor must be attached when the check starts.
        assertNotNull(call(editor::getParent));
        call(() -> {
            map.setEnabled(false);
            return null;
        });
        frames(2);
        assertNull(call(editor::getParent), "the editor is closed with the map");
        // Popups opened by the editor must be gone as well.
        assertFalse(call(() -> GuiGlobals.getInstance().getPopupState().hasActivePopups()));
    }

    protected EntityId createMarker( String type, String name, Vec3d pos ) {
        EntityId marker = ed.createEntity();
        // MapMarker takes the type's string id and the tile of the position; a Name and a
        // SpawnPosition at pos go with it.
        ed.setComponents(marker, new MapMarker(ed.getStrings().getStringId(type, true), null,
                                               TileId.fromWorld(pos).getId(), 32),
                         new Name(name), new SpawnPosition(GameConstants.PHYSICS_GRID, pos, new Quatd()));
        return marker;
    }

    protected Checkbox findCheckbox( String layer ) {
        // Returns the first checkbox in the map container whose text starts with the layer name, a
        // space and an opening parenthesis, or null when none does.
        for( Spatial s : map.getMapContainer().descendantMatches(Checkbox.class) ) {
            if( ((Checkbox)s).getText().startsWith(layer + " (") ) {
                return (Checkbox)s;
            }
        }
        return null;
    }

    /**
     *  The client's view of the entity data, which (like zay-es-net's)
     *  cannot add strings.
     */
    protected EntityData createClientView() {
        StringIndex strings = new StringIndex() {
            @Override
            public int getStringId( String s, boolean add ) {
                // Asking to add throws; plain lookups go to ed's index with adding off.
                if( add ) {
                    throw new UnsupportedOperationException("Clients cannot create new string mappings.");
                }
                return ed.getStrings().getStringId(s, false);
            }

            @Override
            public String getString( int id ) {
                return ed.getStrings().getString(id);
            }
        };
        // Every EntityData call except getStrings is passed to ed; an exception thrown there is
        // unwrapped so callers see it as ed threw it.
        return (EntityData)Proxy.newProxyInstance(EntityData.class.getClassLoader(), new Class<?>[] { EntityData.class },
                (proxy, method, args) -> {
                    if( method.getName().equals("getStrings") ) {
                        return strings;
                    }
                    try {
                        return method.invoke(ed, args);
                    } catch( InvocationTargetException e ) {
                        throw e.getCause();
                    }
                });
    }

    protected EntityId createTool( String type, String name ) {
        EntityId tool = ed.createEntity();
        // The tool type is a string id on the server side, and the icon is the shared iconId.
        ed.setComponents(tool, new MapToolType(ed.getStrings().getStringId(type, true), iconId),
                         ObjectName.create(name, ed));
        return tool;
    }

    /**
     *  Runs the task on the update thread.  (jME's timed get() takes a
     *  null result for a time out, hence the Optional.)
     */
    protected <T> T call( Callable<T> task ) throws Exception {
        // A task that has not finished after ten seconds fails the caller with a TimeoutException;
        // a failure inside it comes out as an ExecutionException.
        return app.enqueue(() -> Optional.ofNullable(task.call())).get(10, TimeUnit.SECONDS).orElse(null);
    }

    protected void frames( int count ) throws InterruptedException {
        // Polls the counter every 5 ms until it has moved count frames past its value on entry.
        long end = counter.frames + count;
        while( counter.frames < end ) {
            Thread.sleep(5);
        }
    }

    /**
     * Searches depth first, checking s itself before its children, and returns the first match or
     * null.
     */
    protected static <T> T find( Spatial s, Class<T> type ) {
        if( type.isInstance(s) ) {
            return type.cast(s);
        }
        if( s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                T result = find(child, type);
                if( result != null ) {
                    return result;
                }
            }
        }
        return null;
    }

    protected static Spatial find( Spatial s, String name ) {
        // The same search as above, matching the spatial's name instead of its type.
        if( name.equals(s.getName()) ) {
            return s;
        }
        if( s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                Spatial result = find(child, name);
                if( result != null ) {
                    return result;
                }
            }
        }
        return null;
    }

    private static class FrameCounter extends BaseAppState {
        /**
         * Written only by the render thread and read by the test thread, hence volatile.
         */
        private volatile long frames;

        @Override
        public void update( float tpf ) {
            frames++;
        }

        @Override
        protected void initialize( Application app ) {
        }

        @Override
        protected void cleanup( Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        protected void onDisable() {
        }
    }

    /**
     * A session state whose lifecycle methods do nothing; it only answers with the session double,
     * the client view, the world entity and a fixed world name.
     */
    private class TestSession extends GameSessionState {
        /**
         * A GameSession proxy: the avatar comes from the test, each runAction's arguments are
         * appended to actions, hashCode and equals use identity, and any other method returns
         * null.
         */
        private GameSession session = (GameSession)Proxy.newProxyInstance(
                GameSession.class.getClassLoader(), new Class<?>[] { GameSession.class },
                (proxy, method, args) -> {
                    switch( method.getName() ) {
                        case "getAvatar":
                            return avatar;
                        case "runAction":
                            actions.add(args);
                            return null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "TestGameSession";
                        default:
                            return null;
                    }
                });

        TestSession() {
            super(null, true);
        }

        @Override
        public void stateAttached( AppStateManager stateManager ) {
        }

        @Override
        public void stateDetached( AppStateManager stateManager ) {
        }

        @Override
        public void initialize( Application app ) {
        }

        @Override
        public void cleanup( Application app ) {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }

        @Override
        public GameSession getGameSession() {
            return session;
        }

        @Override
        public EntityData getEntityData() {
            return clientEd;
        }

        @Override
        public EntityId getWorldEntity() {
            return world;
        }

        @Override
        public String getWorldName() {
            return "Test World";
        }
    }

    /**
     * Its lifecycle and update do nothing; the states can ask it for the entity data and get the
     * client view.
     */
    private class TestConnection extends ConnectionState {
        TestConnection() {
            super(null, "localhost", 0, (Supplier<String>)() -> "test");
        }

        @Override
        public EntityData getEntityData() {
            return clientEd;
        }

        @Override
        public void initialize( Application app ) {
        }

        @Override
        public void cleanup( Application app ) {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }
    }

    /**
     * Records submenu names in place of building the book, and does nothing in its lifecycle or
     * update.
     */
    private class TestPlayerMenu extends PlayerMenuState {
        @Override
        public void addSubmenu( String name, AppState state ) {
            submenus.add(name);
        }

        @Override
        public void initialize( Application app ) {
        }

        @Override
        public void cleanup( Application app ) {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }
    }

    private class TestFarTerrain extends FarTerrainState {
        /**
         * One blank 256 by 256 RGBA8 texture serves as every near and far terrain and fluid
         * texture.
         */
        private Texture texture = new Texture2D(256, 256, Image.Format.RGBA8);

        TestFarTerrain() {
            super(new Blackboard());
        }

        @Override
        public Texture getFarTerrainTexture() {
            return texture;
        }

        @Override
        public Texture getFarFluidTexture() {
            return texture;
        }

        @Override
        public Texture getNearTerrainTexture() {
            return texture;
        }

        @Override
        public Texture getNearFluidTexture() {
            return texture;
        }

        @Override
        public void initialize( Application app ) {
        }

        @Override
        public void cleanup( Application app ) {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }
    }

    private class TestAvatar extends AvatarState {
        /**
         * Never updated, so the avatar keeps facing the same way.
         */
        private VersionedHolder<Quatd> orientation = new VersionedHolder<>(new Quatd());

        @Override
        public VersionedReference<Vec3d> createPositionReference() {
            // Each reference reads avatarPos, so the test moves the avatar with updateObject.
            return avatarPos.createReference();
        }

        @Override
        public VersionedReference<Quatd> createOrientationReference() {
            return orientation.createReference();
        }

        @Override
        public void initialize( Application app ) {
        }

        @Override
        public void cleanup( Application app ) {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }
    }

    /**
     *  Answers string ids from the EntityData's string index right away.
     */
    private class TestRetriever extends BackgroundRetrieverState {
        TestRetriever() {
            super("regularWorkers");
        }

        @Override
        public void getString( int id, Consumer<String> result ) {
            // Answers at once on the calling thread, so names are known without waiting for a
            // worker.
            result.accept(ed.getStrings().getString(id));
        }

        @Override
        public void initialize( Application app ) {
        }

        @Override
        public void cleanup( Application app ) {
        }
    }
}
