/*
 * Runs the map tools shown over MapViewState. It builds a toolbar with one button per entity that
 * has both MapToolType and ObjectName, and it keeps one tool selected. Cursor presses, clicks,
 * hovers and drags on the map view are routed to the layer of the selected tool. Tool layers are
 * registered under a type string, and each tool looks up its layer from a type name fetched
 * through the retriever, falling back to a default layer. Each frame it rebuilds the visible tile
 * list when the avatar changes tile or the map radius changes, then syncs tool entities, the
 * toolbar and every tool's layer. Both onEnable and update use objects created in initialize.
 */
package zenratia.client.ui.map;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.ColoredComponent;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.core.AbstractGuiControlListener;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorListener;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.client.BackgroundRetrieverState;
import zenratia.client.GameSessionState;
import zenratia.client.view.AvatarState;
import zenratia.es.MapToolType;
import zenratia.es.ObjectName;
import zenratia.shape.IconName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the map tools and their display.
 */
public class MapToolState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(MapToolState.class);

    private EntityData ed;
    private BackgroundRetrieverState retriever;
    private MapViewState map;
    
    // Stores a single place where all of the tool graphics can go without
    // worrying about mixing with changes to the main map graphics.  It's
    // main purpose is putting the tool graphics into the correct cam groups.
    private MapRootComponent toolRoot;
    /**
     * Both containers are created in initialize and added as left panels of the map; layerEditor
     * holds at most the one panel given to setLayerEditor.
     */
    private Container toolBar;
    private Container layerEditor;

    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Double> mapRadiusRef;
    /**
     * Tile holding the avatar at the last visible-tile rebuild; moves that stay within this tile
     * do not trigger a rebuild.
     */
    private TileId centerId;

    /**
     * Each rebuild stores a new list here, so references made by createVisibleTilesRef see a
     * changed version.
     */
    private VersionedHolder<List<TileId>> visibleTiles;

    /**
     * True only between onEnable and onDisable; it decides whether setMapToolLayer starts and
     * stops layers at once or leaves that to onEnable.
     */
    private boolean isRunning = false;

    /**
     * One layer object may sit under several keys, which is why a replaced layer is stopped only
     * when no key still maps to it.
     */
    private Map<String, MapToolLayer> toolLayers = new HashMap<>();
    private MapToolLayer activeToolLayer = null;
    /**
     * Used for unregistered type names, for tools whose type name has not arrived yet, and
     * whenever no tool is selected.
     */
    private MapToolLayer defaultLayer = new DefaultMapToolLayer();
    private ToolContainer tools;
    private Tool selectedTool;
    /**
     * Set by ToolContainer when tools are added or removed; update rebuilds the toolbar on the
     * next frame and clears it.
     */
    private boolean toolBarInvalid;
    
    private ViewPortListener viewPortListener = new ViewPortListener();
    private MapCursorListener mapListener = new MapCursorListener();

    private IconSet icons;
 
    public MapToolState() {
        this.visibleTiles = new VersionedHolder<List<TileId>>(new ArrayList<>());
        this.toolRoot = new MapRootComponent("toolRoow");
    }
 
    public IconSet getIcons() {
        return icons;
    }
 
    /**
     *  Returns a versioned reference to all the tiles currently visible
     *  on the map.
     */
    public VersionedReference<List<TileId>> createVisibleTilesRef() {
        return visibleTiles.createReference();
    }
 
    /**
     * Tools cache their layer, so every tool re-resolves after a registration and the active layer
     * is reset. During initialize, tools is null and isRunning is false, so the loop is skipped
     * and layers start later in onEnable.
     */
    public void setMapToolLayer( String layerType, MapToolLayer layer ) {
        MapToolLayer existing = toolLayers.put(layerType, layer);
        if( isRunning ) {
            layer.start();
            if( existing != null && !toolLayers.values().contains(existing) ) {
                existing.stop();
            }
        }
        // Make sure all of the tools get a new layer
        if( tools != null ) {
            for( Tool tool : tools.getArray() ) {
                tool.resetMapToolLayer();
            }
        }
        resetActiveToolLayer();
    }
 
    /**
     * A null or unknown type yields the default layer, because HashMap.get returns null for a
     * missing key.
     */
    public MapToolLayer getMapToolLayer( String layerType ) {
        MapToolLayer result = toolLayers.get(layerType);
        return result != null ? result : defaultLayer;
    }

    public Node getMapRoot() {
        return map.getMapView();
    }

    public boolean isMapOpen() {
        return map.isEnabled();
    }
    
    public Node getToolRoot() {
        return toolRoot.getLayerRoot();
    }
    
    /**
     * Combines the world position with the tool root's current world center and scale, so the
     * point reflects the map view at the moment of the call.
     */
    public MapPoint createMapPoint( Vec3d world ) {
        return new MapPoint(world, toolRoot.getWorldCenter(), toolRoot.getScale());
    }
    
    /**
     * Half the layer size in x and y, which is the distance from the view center to its edges; for
     * example, a 400 by 300 layer gives (200, 150).
     */
    public Vector2f getViewRadius() {
        Vector3f size = toolRoot.getLayerSize();
        return new Vector2f(size.x * 0.5f, size.y * 0.5f);
    }
    
    /**
     * Needs initialize to have run, since layerEditor is created there; passing null just clears
     * the editor.
     */
    public void setLayerEditor( Panel p ) {
        layerEditor.clearChildren();
        if( p != null ) {
            layerEditor.addChild(p);
        }        
    }
    
    /**
     * Tools are asked in container order, and the first layer that recognizes the collision
     * spatial supplies the id; null means no layer claimed it.
     */
    public EntityId getEntityIdForCollision( Spatial collision ) {
        for( Tool tool : tools.getArray() ) {
            if( tool.layer != null ) {
                EntityId result = tool.layer.getEntityIdForCollision(collision);
                if( result != null ) {
                    return result;
                }
            }
        }  
        return null;
    }
    
    @Override
    protected void initialize(Application app) {
        // With the true flag, BaseAppState.getState throws if the session or retriever state is
        // missing; MapViewState and AvatarState are looked up without it.
        GameSessionState session = getState(GameSessionState.class, true);
        this.ed = session.getEntityData();
        this.retriever = getState(BackgroundRetrieverState.class, true);
        this.map = getState(MapViewState.class);
        // Adding the tool root as a map layer keeps tool graphics apart from the map graphics.
        map.addLayer(toolRoot);
        icons = new IconSet(ed, session.getWorldEntity(), retriever);
        
        posRef = getState(AvatarState.class).createPositionReference();
        mapRadiusRef = map.getWorldRadiusRef();
        // Seeded from the current avatar position; the first tile list is built explicitly further
        // down rather than waiting for a change.
        centerId = TileId.fromWorld(posRef.get());

        // Create the tool plugins.        
        setMapToolLayer("select", new SelectToolLayer(this));
        // These registrations run before tools exist and before enable, so they only fill the map.
        setMapToolLayer("measure", new MeasureToolLayer(this));
        setMapToolLayer("marker", new CustomMarkerLayer(session.getGameSession(), ed, this));
        setMapToolLayer("line", new CustomLineLayer(session.getGameSession(), ed, this, app.getAssetManager()));

        toolBar = new Container();
        map.addLeftPanel(toolBar);

        layerEditor = new Container();
        map.addLeftPanel(layerEditor);
                
        // The tools container must exist before updateToolBar and resetActiveToolLayer below,
        // since both read tools.getArray().
        this.tools = new ToolContainer(ed);
        tools.start();
 
        // Rebuilds the buttons and, when tools exist, selects the first one, which makes its layer
        // active.
        updateToolBar();       
        resetActiveToolLayer();

        updateViewPort();
        rebuildActiveTiles();
        
        log.info("adding listener to:" + map.getMapView().getControl(GuiControl.class));
        // Pushes the view radius to every layer whenever the map view is reshaped.
        map.getMapView().getControl(GuiControl.class).addListener(viewPortListener);
    }

    @Override
    protected void cleanup(Application app) {
        // Undoes initialize: detaches the reshape listener and the tool root, then stops tracking
        // tool entities.
        map.getMapView().getControl(GuiControl.class).removeListener(viewPortListener);
        map.removeLayer(toolRoot);
        tools.stop();
    }

    @Override
    protected void onEnable() {
        // The cursor listener is attached only while enabled, so layers get no input while the
        // state is disabled.
        CursorEventControl.addListenersToSpatial(map.getMapView(), mapListener);
        for( MapToolLayer layer : toolLayers.values() ) {
            layer.start();
        }
        // Set after the layers start, so setMapToolLayer calls made from here on start new layers
        // themselves.
        isRunning = true;
        icons.start();
    }

    @Override
    protected void onDisable() {
        isRunning = false;
        CursorEventControl.removeListenersFromSpatial(map.getMapView(), mapListener);
        for( MapToolLayer layer : toolLayers.values() ) {
            layer.stop();
        }
        icons.stop();
    }
 
    @Override
    public void update( float tpf ) {
        boolean viewChanged = false;
        // See if the world position has changed enough to
        // warrant reconsidering the tiles that are visible
        if( posRef.update() ) {
            // posRef.update() is true only when the position version changed; comparing tile ids
            // then filters out moves inside the same tile.
            TileId tileId = TileId.fromWorld(posRef.get());            
            if( tileId.getId() != centerId.getId() ) {
                this.centerId = tileId;
                viewChanged = true;
            }
        }        
        if( mapRadiusRef.update() ) {
            // A new radius changes how many tiles are visible, even if the center tile is
            // unchanged.
            viewChanged = true;
        }
        
        if( viewChanged ) {
            rebuildActiveTiles();
        }
        
        // Update the tool entities
        tools.update();
        if( toolBarInvalid ) {
            updateToolBar();
        }
        
        // A layer shared by several tools is updated once for each tool that uses it.
        for( Tool tool : tools.getArray() ) {
            tool.layer.update();
        }
        
        icons.update();
    }
    
    /**
     * Runs once during initialize and again on every reshape of the map view.
     */
    protected void updateViewPort() {
        for( MapToolLayer layer : toolLayers.values() ) {
            layer.updateViewPort(getViewRadius());
        }        
    }
 
    protected void setSelectedTool( Tool selectedTool ) {
        // The identity check ends the mutual call with refreshToolSelection: selecting the first
        // tool recurses once and then takes the loop branch.
        if( this.selectedTool == selectedTool ) {
            return;
        }
        this.selectedTool = selectedTool;
        refreshToolSelection();
    }
 
    protected void refreshToolSelection() {
        // With no selection and at least one tool, the first tool is chosen. With no tools, the
        // selection stays null and resetActiveToolLayer falls back to the default layer.
        if( selectedTool == null && tools.getArray().length > 0 ) {
            setSelectedTool(tools.getArray()[0]);
            return;
        }
        for( Tool tool : tools.getArray() ) {
            tool.setSelected( tool == selectedTool );
        }
        resetActiveToolLayer();
    }
    
    /**
     * Rebuilds from scratch: a label, then one button per tool in container order, then the
     * selection highlight is refreshed.
     */
    protected void updateToolBar() {
        log.info("updateToolBar()");
        toolBar.clearChildren();
        toolBar.addChild(new Label("Tools:"));
        for( Tool tool : tools.getArray() ) {
            log.info("Adding type:" + tool.entity);
            toolBar.addChild(tool.button);
        }
        this.toolBarInvalid = false;
        refreshToolSelection();
    }
     
    protected void rebuildActiveTiles() {
        // Gather up all the tiles that are going to be visible
        // with this radius
        log.info("rebuildActiveTiles() tile:" + centerId + "  radius:" + mapRadiusRef.get());
        Vec3i center = centerId.getWorld(null);
        // The world radius is converted to whole tiles by rounding. For example, a radius of 2.4
        // tile sizes rounds to 2, giving a (2*2+1)^2 = 25 tile square. A radius under half a tile
        // gives only the center tile.
        int radius = (int)Math.round(mapRadiusRef.get() / TileId.SIZE);

        int size = radius * 2 + 1;
        log.info(" filter array size:" + size * size);
        List<TileId> tiles = new ArrayList<>();
        int index = 0;
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                // Offsets are whole multiples of TileId.SIZE, so each step lands in a neighbouring
                // tile at the center's height.
                Vec3i loc = center.add(x * TileId.SIZE, 0, z * TileId.SIZE);
                tiles.add(TileId.fromWorld(loc));
            }
        }
        visibleTiles.setObject(tiles);        
    }
 
    /**
     * At most one layer is active: the old one is deactivated before the new one is activated, and
     * repeat calls do nothing.
     */
    protected void setActiveToolLayer( MapToolLayer activeToolLayer ) {
        log.info("setActiveToolLayer(" + activeToolLayer + ") existing:" + this.activeToolLayer);
        if( this.activeToolLayer == activeToolLayer ) {
            return;
        }
        if( this.activeToolLayer != null ) {
            this.activeToolLayer.setActive(false);
        }
        this.activeToolLayer = activeToolLayer;
        if( this.activeToolLayer != null ) {
            this.activeToolLayer.setActive(true);
        }
    }
 
    /**
     * The default layer is used before tools exist and when nothing is selected; otherwise the
     * selected tool's layer is used.
     */
    protected void resetActiveToolLayer() {
        if( tools == null ) {
            setActiveToolLayer(defaultLayer);
            return;
        }
        if( selectedTool == null ) {
            setActiveToolLayer(defaultLayer);
            return;
        }
        setActiveToolLayer(selectedTool.layer);
    }
    
    /**
     * Button events carry no map position, so motion events record the last screen point, world
     * point and collision, and presses and releases use those.
     */
    private class MapCursorListener implements CursorListener {
 
        private Vector2f lastScreen;
        private Vec3d lastWorld = null;
        private Spatial lastCollision = null;
        private Vector2f screenPressLoc;
        private Vec3d worldPressLoc;
        private int clickDistance = 2;
        private int dragButton = -1;
        private Vec3d dragStart;
        private Spatial dragCollision;
        
        /**
         * The contact point is moved into the target's local space, then the tool root maps it to
         * world coordinates.
         */
        protected Vec3d toWorld( CursorMotionEvent event ) {
            Vector3f cp = event.getCollision().getContactPoint();
            Vector3f local = event.getTarget().worldToLocal(cp, null);
            return toolRoot.viewToWorld(local);
        }
        
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.isPressed() ) {
                screenPressLoc = lastScreen;
                worldPressLoc = lastWorld;
                dragButton = event.getButtonIndex();
                dragCollision = lastCollision;
            } else {
                if( dragStart == null ) {
                    activeToolLayer.click(event.getButtonIndex(), lastWorld, lastCollision);
                } else {
                    activeToolLayer.endDrag(dragButton, dragStart, lastWorld, lastCollision);
                }    
                screenPressLoc = null;
                worldPressLoc = null;
                dragStart = null;
                dragButton = -1;
                dragCollision = null;
            }
            activeToolLayer.button(event.getButtonIndex(), event.isPressed(), lastWorld, lastCollision);
        }
 
        @Override
        public void cursorEntered( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }
 
        @Override
        public void cursorExited( CursorMotionEvent event, Spatial target, Spatial capture ) {
        }
 
        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            // lastWorld keeps its old value when the cursor hits nothing, so layers keep receiving
            // the last known map position.
            this.lastCollision = event.getCollision() == null ? null : event.getCollision().getGeometry();
            this.lastScreen = event.getLocation();
            
            if( event.getCollision() != null ) {
                this.lastWorld = toWorld(event);
            }
            // A press becomes a drag once the cursor moves more than clickDistance pixels away;
            // pressing at (100,100) and moving to (103,100) is 3 pixels, so it is a drag.
            if( dragStart == null && screenPressLoc != null ) {
                if( screenPressLoc.distance(lastScreen) > clickDistance ) {
                    // Officially a drag
                    dragStart = worldPressLoc;
                    // startDrag gets the world point and collision recorded at the press, not at
                    // the point where the threshold was crossed.
                    activeToolLayer.startDrag(dragButton, dragStart, lastWorld, dragCollision);
                }
            }            
            // While dragging, hover is not sent.
            if( dragStart != null ) {
                activeToolLayer.drag(dragButton, dragStart, lastWorld, dragCollision);
            } else {
                activeToolLayer.hover(lastWorld, lastCollision);
            }
        }
        
    }
    
    /**
     * One per tool entity; its button selects it, and its layer comes from the type name once
     * retrieved.
     */
    private class Tool {
        private Entity entity;
        private MapToolType toolType;
        private String name;
        private String typeName;
        private IconName iconName;
        private Button button;
        private MapToolLayer layer;
        
        public Tool( Entity entity ) {
            this.entity = entity;
            this.button = new Button("", new ElementId("toolbar.button"));
            this.layer = defaultLayer;
            button.addClickCommands(source -> setSelectedTool(Tool.this));
        }
        
        /**
         * Selection is shown by the alpha of the button background, which must be a
         * ColoredComponent: fully opaque when selected and fully transparent otherwise.
         */
        public void setSelected( boolean selected ) {
            log.info("setSelected(" + selected + ") name:" + name);
            ColoredComponent cc = (ColoredComponent)button.getBackground();
            if( selected ) {
                cc.setAlpha(1);
            } else {
                cc.setAlpha(0);
            }
        }
        
        protected void setName(String name) {
            button.setText(name);
        }

        /**
         * The type name arrives through a retriever callback; until then the tool uses the default
         * layer.
         */
        protected void setTypeName(String typeName) {
            this.typeName = typeName;
            resetMapToolLayer();
        }

        protected void resetMapToolLayer() {
            this.layer = getMapToolLayer(typeName);
            // The layer is told which tool entity it serves, and the active layer is re-resolved
            // in case this tool is the selected one.
            layer.setToolId(entity.getId());
            resetActiveToolLayer();
        }
                
        protected void setIconName(String iconName) {
            this.iconName = IconName.parse(iconName);
            IconComponent ic = new IconComponent(this.iconName.getImageName());
            // Every tool icon gets the same dark, mostly opaque tint.
            ic.setColor(new ColorRGBA(0.08f, 0.08f, 0.16f, 0.9f));
            button.setIcon(ic);
        }
        
        /**
         * Runs when the tool is added and whenever its entity changes; name, type and icon ids are
         * resolved to strings by the retriever, which hands them to the setters.
         */
        public void update() {
            this.toolType = entity.get(MapToolType.class);
            ObjectName on = entity.get(ObjectName.class);
            retriever.getString(on.getNameId(), this::setName);
            retriever.getString(toolType.getTypeId(), this::setTypeName);
            retriever.getString(toolType.getIconId(), this::setIconName);
        }
        
        public void release() {
        }
    }
    
    /**
     * Tracks entities that have both MapToolType and ObjectName and keeps one Tool per entity.
     */
    private class ToolContainer extends EntityContainer<Tool> {
 
        public ToolContainer( EntityData ed ) {
            super( ed, MapToolType.class, ObjectName.class );
        }
 
        @Override
        public Tool[] getArray() {
            // Overridden so the outer class can read the typed Tool array.
            return super.getArray();
        }
 
        @Override
        protected Tool addObject( Entity entity ) {
            Tool result = new Tool(entity);
            updateObject(result, entity);
            // Selection is refreshed when a tool is added, and the toolbar rebuild waits for the
            // next update.
            refreshToolSelection();
            toolBarInvalid = true;
            return result;
        }
 
        @Override
        protected void updateObject( Tool object, Entity entity ) {
            object.update();
        }
 
        @Override
        protected void removeObject( Tool object, Entity entity ) {
            object.release();
            // Only marks the toolbar; update rebuilds it from the remaining tools.
            toolBarInvalid = true;
        }
    }
    
    private class ViewPortListener extends AbstractGuiControlListener {
        @Override
        public void reshape(GuiControl source, Vector3f pos, Vector3f size) {
            // Fired when the map view changes shape, so every layer gets the new view radius.
            updateViewPort();
        }
    }
}
