/*
 * Builds a popup panel whose center label shows a mouse-wheel-zoomable map of the world around the
 * player's avatar, with left and right columns that other code can fill. Initialization gathers
 * textures from the far terrain state, puts a far and a near map component at the front of the
 * layer list, adds an arrow marker, sizes the square map to fit the GUI and binds the mouse wheel
 * to changeZoom. Enabling attaches the panel to the GUI root and activates the map input group,
 * and disabling undoes both. A versioned world radius is pushed to every layer by resetZoom, which
 * also switches between near and far textures, while update feeds avatar position to the layers
 * and turns the marker.
 */
package zenratia.client.ui.map;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.SafeArrayList;
import com.simsilica.es.EntityData;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.view.FarTerrainState;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.view.AvatarState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The main map view.
 */
public class MapViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapViewState.class);

    public static final String SUBMENU = "Map";
    public static final String GROUP_MAP = "Map";
    /**
     * Bound to the mouse wheel in initialize, so each wheel notch reaches changeZoom as an
     * InputState.
     */
    public static final FunctionId FUNC_ZOOM = new FunctionId(GROUP_MAP, "Map Zoom");

    /**
     * Limits for the world radius that changeZoom clamps to; the radius starts at the maximum,
     * fully zoomed out.
     */
    public static final double MIN_RADIUS = 512;
    public static final double MAX_RADIUS = 7168;

    private EntityData ed;

    private Container mapContainer;
    private Container left;
    private Container right;
    private Label map;
    private MapComponent mapComponentNear;
    private MapComponent mapComponentFar;

    private Node playerMarker;
    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Quatd> orientRef;

    private double minRadius = MIN_RADIUS;
    private double maxRadius = MAX_RADIUS;
    /**
     * Close to the reciprocal of radiusDown, so one notch in and one notch out almost return the
     * same radius: 0.9 * 1.1111 = 0.99999.
     */
    private double radiusUp = 1.1111;
    private double radiusDown = 0.9;

    /**
     * Versioned so that references from getWorldRadiusRef can tell when the zoom changed.
     */
    private VersionedHolder<Double> worldRadius = new VersionedHolder<Double>( maxRadius );

    private SafeArrayList<MapLayer> layers = new SafeArrayList<MapLayer>( MapLayer.class );

    public MapViewState() {
        // Starts disabled, so the panel is only shown once something enables this state.
        setEnabled( false );
    }

    public Container getMapContainer() {
        return mapContainer;
    }

    public Panel getMapView() {
        return map;
    }

    /**
     * Before initialize the label is null, so the layer only joins the list and the loop in
     * initialize attaches it; afterwards a GuiComponent layer is attached to the label at once.
     */
    public void addLayer( MapLayer layer ) {
        layers.add(layer);
        if( map != null && layer instanceof GuiComponent ) {
            map.getControl(GuiControl.class).addComponent((GuiComponent)layer);
        }
    }

    public void removeLayer( MapLayer layer ) {
        layers.remove(layer);
        if( map != null && layer instanceof GuiComponent ) {
            map.getControl(GuiControl.class).removeComponent((GuiComponent)layer);
        }
    }

    /**
     * The side columns are created in initialize, so these four methods must not be called before
     * it runs.
     */
    public void addLeftPanel( Panel panel ) {
        left.addChild(panel);
    }

    public void removeLeftPanel( Panel panel ) {
        left.removeChild(panel);
    }

    public void addRightPanel( Panel panel ) {
        right.addChild(panel);
    }

    public void removeRightPanel( Panel panel ) {
        right.removeChild(panel);
    }

    @Override
    protected void initialize( Application app ) {
        // The true argument makes getState fail instead of returning null when the connection
        // state is missing.
        this.ed = getState(ConnectionState.class, true).getEntityData();

        // Create a new sub-menu for this state
        getState(PlayerMenuState.class, true).addSubmenu(SUBMENU, this);

        mapContainer = new Container(new BorderLayout(), new ElementId("popup"));
        left = mapContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even)), BorderLayout.Position.West);
        right = mapContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even)), BorderLayout.Position.East);

        // This part is obviously mythrunan specific
        Texture terrainFar = getState(FarTerrainState.class, true).getFarTerrainTexture();
        Texture fluidFar = getState(FarTerrainState.class, true).getFarFluidTexture();
        Texture terrainNear = getState(FarTerrainState.class, true).getNearTerrainTexture();
        Texture fluidNear = getState(FarTerrainState.class, true).getNearFluidTexture();

        // And the actual "view" part... there will be only one for the client map.
        // Just labels and so on on the edges.
        map = mapContainer.addChild( new Label(""), BorderLayout.Position.Center );
        Texture paper = app.getAssetManager().loadTexture("Textures/sand.jpg");
        map.setBackground(new QuadBackgroundComponent(paper));

        // Create the map layers
        mapComponentNear = new MapComponent(app.getAssetManager(), terrainNear, fluidNear, 1/8.0 );
        mapComponentFar = new MapComponent(app.getAssetManager(), terrainFar, fluidFar, 1/16.0 );
        // The far and near layers are inserted at the front, ahead of any layers added before
        // initialize, and the loop then attaches every GuiComponent layer in list order.
        layers.add(0, mapComponentFar);
        layers.add(1, mapComponentNear);
        for( MapLayer layer : layers ) {
            if( layer instanceof GuiComponent ) {
                map.getControl(GuiControl.class).addComponent((GuiComponent)layer);
            }
        }

        String name = getState(GameSessionState.class).getWorldName();

        left.addChild(new Label("TBD"));
        right.addChild(new Label("World:"+name));

        // These references are polled in update, which only acts when their version has changed.
        posRef = getState(AvatarState.class).createPositionReference();
        orientRef = getState(AvatarState.class).createOrientationReference();

        playerMarker = new Node();
        // The moving part
        Quad quad = new Quad(64, 64);
        Geometry geom = new Geometry("marker", quad);
        // The 64x64 quad scaled by 0.4 gives a marker about 25.6 units across.
        geom.setLocalScale(0.4f);
        Texture arrow = app.getAssetManager().loadTexture("Interface/arrow-right.png");
        geom.setMaterial( GuiGlobals.getInstance().createMaterial(arrow, false).getMaterial());
        geom.getMaterial().getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );
        geom.getMaterial().setColor("Color", new ColorRGBA(0.75f, 0.1f, 0.1f, 0.75f));
        // Centering the geometry on the marker node makes the rotation in updatePlayerMarker turn
        // the arrow about its middle.
        geom.center();
        playerMarker.attachChild(geom);
        // Placeholder spot; update moves the marker to the map's center once the label has a size.
        playerMarker.setLocalTranslation(100, -100, 10);
        map.attachChild( playerMarker );

        // Just scale the map pretty directly for now
        Vector2f guiSize = getState(GuiState.class).getGuiSize();
        float scale = 1f;
        mapContainer.setLocalScale(scale);
        // The map is square and takes 90% of the GUI height, e.g. a height of 1080 gives 972.
        float mapSize = guiSize.y * 0.9f / scale;
        map.setPreferredSize(new Vector3f(mapSize, mapSize, 1));

        float w = guiSize.x;
        float h = guiSize.y;
        float maxWidth = guiSize.x * 0.8f;
        float maxHeight = guiSize.y * 0.9f;

        float minWidth = guiSize.x * 0.7f;
        float minHeight = guiSize.y * 0.9f;
        Vector3f pref = mapContainer.getPreferredSize();
        pref = pref.mult(scale);

        // We want the "natural" size to fit
        // entirely into the view... so we'll apply caps.
        float xDelta = 0;
        float yDelta = 0;

        // If the whole panel, map plus side columns, overshoots 80% of the width or 90% of the
        // height, the square map shrinks by the larger overshoot. For example, with a 1280 wide
        // GUI the cap is 1024, and a preferred width of 1172 cuts the map from 972 to 824.
        if( pref.x > maxWidth ) {
            xDelta = pref.x - maxWidth;
        }
        if( pref.y > maxHeight ) {
            yDelta = pref.y - maxHeight;
        }
        float sizeDelta = Math.max(xDelta, yDelta);
        if( sizeDelta > 0 ) {
            mapSize -= sizeDelta / scale;
            map.setPreferredSize(new Vector3f( mapSize, mapSize, 1 ));
        }

        // Now just hook up scroll wheel zoom
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // The true flag makes the input mapper pass the InputState to changeZoom.
        inputMapper.addDelegate(FUNC_ZOOM, this, "changeZoom", true);
        inputMapper.map( FUNC_ZOOM, com.simsilica.lemur.input.Axis.MOUSE_WHEEL );

        // Gives every layer a center before the first enable.
        updateWorldCenter(posRef.get());
    }

    @Override
    protected void cleanup( Application app ) {

        // Remove the zoom delegate
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Without this the input mapper would keep calling changeZoom on a cleaned-up state.
        inputMapper.removeDelegate(FUNC_ZOOM, this, "changeZoom");
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");

        getState(GuiState.class).center(mapContainer);
        // Pushes the centered panel forward in z so it draws in front of other GUI elements.
        mapContainer.move(0, 0, 10);
        getState(GuiState.class).getGuiRoot().attachChild(mapContainer);

        // Activate our key bindings
        GuiGlobals.getInstance().getInputMapper().activateGroup( GROUP_MAP );

        // Reset zoom based on radius
        resetZoom();

        // Catches any avatar movement that happened while the map was hidden.
        if( posRef.update() ) {
            updateWorldCenter(posRef.get());
        }
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        mapContainer.removeFromParent();
        GuiGlobals.getInstance().getInputMapper().deactivateGroup( GROUP_MAP );
    }

    public VersionedObject<Double> getWorldRadius() {
        return worldRadius;
    }

    public VersionedReference<Double> getWorldRadiusRef() {
        return worldRadius.createReference();
    }

    /**
     * Positive shrinks the radius by 10% (zoom in), Negative grows it by about 11% (zoom out), and
     * any other state is ignored. At 7168, Negative gives about 7964, which is clamped back to
     * 7168.
     */
    public void changeZoom( InputState value ) {

        double radius = worldRadius.getObject();

        switch( value ) {
            case Positive:
                radius *= radiusDown;
                break;
            case Negative:
                radius *= radiusUp;
                break;
            default:
                return;
        }

        if( radius > maxRadius ) {
            radius = maxRadius;
        } else if( radius < minRadius ) {
            radius = minRadius;
        }

        log.info("Zoom:" + value + "  worldRadius:" + radius);
        // updateObject reports a change only when the stored value differs, so a clamped repeat at
        // a bound skips resetZoom.
        if( worldRadius.updateObject(radius) ) {

            resetZoom();
        }
    }

    protected void resetZoom() {
        double radius = worldRadius.getObject();
        // Also called from onEnable, so layers added since the last zoom still receive the current
        // radius.
        for( MapLayer layer : layers.getArray() ) {
            layer.setWorldRadius(radius);
        }

        // Switch between the near and far map textures
        if( radius <= 3072 ) {
            mapComponentNear.setAlpha(1);
            mapComponentFar.setAlpha(0);
        } else {
            mapComponentNear.setAlpha(0);
            mapComponentFar.setAlpha(1);
        }
    }

    public void update( float tpf ) {
        // Orientation is checked before position, but the two are independent; the marker stays
        // centered while the layers shift under it. It is also placed while it is off the map's
        // center, as it is until the map's first layout.
        if( orientRef.update() || playerMarker.getLocalTranslation().y != map.getSize().y * -0.5f ) {
            updatePlayerMarker();
        }
        // Only the layers move with the avatar; the marker stays at the map's center.
        if( posRef.update() ) {
            updateWorldCenter(posRef.get());
        }
    }

    /**
     * Every layer gets the same world center.
     */
    protected void updateWorldCenter( Vec3d pos ) {
        for( MapLayer layer : layers.getArray() ) {
            layer.setWorldCenter(pos);
        }
    }

    protected void updatePlayerMarker() {
        Vector3f size = map.getSize();
        // Before the first layout the size is zero, so the marker is left in place; update keeps
        // retrying because its y is still off center.
        if( size.y > 0 ) {
            float center = size.y * 0.5f;
            // Label coordinates run downward from the top-left corner, so (half, -half) is the
            // middle of the square map; the z of 20 keeps the marker above the map layers.
            playerMarker.setLocalTranslation(center, -center, 20);
        }

        // Let's help the player figure out what direction they are actually moving
        // exactly
        Quatd orient = orientRef.get();
        // The avatar's forward Z axis is reduced to a flat angle. Facing +x gives 0, matching the
        // right-pointing arrow texture. Facing -z gives atan2(1, 0) = pi/2, a quarter turn.
        Vec3d dir = orient.mult(Vec3d.UNIT_Z);
        double rads = Math.atan2(-dir.z, dir.x);
        playerMarker.setLocalRotation(new Quaternion().fromAngles(0, 0, (float)rads));
    }

}
