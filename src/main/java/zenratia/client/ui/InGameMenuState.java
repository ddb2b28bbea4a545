/*
 * Builds a modal pause menu whose buttons forward to the game session, plus a two-column debug
 * panel of property editors bound to rendering states, which is inserted into the settings state's
 * debug panel. initialize builds both once, applying each startup config value to its state before
 * binding the editor so the editor starts from that value. onEnable centers and shows the popup on
 * a later update and refreshes every property panel, and onDisable detaches the popup. Each
 * logical update of the debug container polls three versioned triangle counts and rewrites a label
 * only when its count changed. The terrain level decides which terrain states run and sets fog and
 * clip distances together.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;

import java.util.ArrayList;
import java.util.List;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.WorldViewState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  In-game pause menu, which also adds debug settings to the
 *  settings state's debug panel.
 */
public class InGameMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(InGameMenuState.class);

    /**
     * Root of the modal popup; built in initialize, shown by onEnable and detached by onDisable.
     */
    private Container window;

    /**
     * Owned by this state but parented into the settings state's debug panel, so cleanup must
     * remove it from there.
     */
    private Container inGameDebug;
    private Label farTerrainTriangleCountLabel;
    /**
     * Versioned references taken from the terrain states; the label beside each is rewritten only
     * when its version changes.
     */
    private VersionedReference<Integer> farTerrainTriangleCount;
    private Label farFluidTriangleCountLabel;
    private VersionedReference<Integer> farFluidTriangleCount;

    private Label nearTriangleCountLabel;
    private VersionedReference<Integer> nearTriangleCount;

    /**
     * Every PropertyPanel created in initialize, kept so onEnable can refresh them all each time
     * the menu opens.
     */
    private List<PropertyPanel> propertyPanels = new ArrayList<>();

    /**
     * 0 runs neither terrain state, 1 runs only the mid terrain, and any other value runs both;
     * see resetTerrainLevel.
     */
    private int terrainLevel = 2;
    
    /**
     * Starts disabled so attaching the state does not pop the menu up; toggleEnabled flips it
     * later.
     */
    public InGameMenuState() {
        setEnabled(false);
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    } 

    /**
     * Resume does not disable this state itself; it only triggers the session's "returnToGame"
     * event.
     */
    protected void resume() {
        GameSessionState gameSession = getState(GameSessionState.class);
        gameSession.trigger("returnToGame");
    }

    protected void leaveWorld() {
        log.info("Leave world...");
        GameSessionState gameSession = getState(GameSessionState.class);
        gameSession.exit();
    }

    /**
     * Disables this state first so its modal popup is removed before the session opens the
     * settings menu.
     */
    protected void settings() {
        setEnabled(false);
        GameSessionState gameSession = getState(GameSessionState.class);
        gameSession.trigger("openSettingsMenu");
    }

    protected void exit() {
        log.info("Exit.");
        // Should we be putting up some kind of confirmation popup at this
        // point?
        GameSessionState gameSession = getState(GameSessionState.class);
        // The session is exited before the application is stopped.
        gameSession.exit();
        getApplication().stop();
    }

    @Override
    protected void initialize(Application app) {

        // Create our window
        window = new Container(new ElementId("popup"));
        window.addChild(new Label("Game Menu", new ElementId("window.title")));
        Container menu = window.addChild(new Container());
        // CallMethodAction calls the named method by reflection, so renaming resume, leaveWorld,
        // settings or exit requires changing these strings.
        menu.addChild(new ActionButton(new CallMethodAction(this, "resume")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "leaveWorld")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "settings")));
        menu.addChild(new ActionButton(new CallMethodAction("Exit Game", this, "exit")));

        // Add some debugging labels to the settings state
        inGameDebug = new Container(new SpringGridLayout(Axis.X, Axis.Y)) {
            @Override
            public void updateLogicalState( float tpf ) {
                super.updateLogicalState(tpf);
                updateCounts();
            }
        };

        ZenratiaConfig config = ZenratiaConfig.getInstance();    
        PropertyPanel props;
        Container column;

        column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X,
                                                               FillMode.Last, FillMode.Even)));
        column.setInsets(new Insets3f(0, 5, 0, 5));

        props = column.addChild(new PropertyPanel(null));
        propertyPanels.add(props);
        // The config value is applied before the property is bound so the checkbox starts from it;
        // the true flag makes getState throw if the state is not attached instead of returning
        // null.
        getState(HudStatsState.class, true).setEnabled(config.getStartupSetting("HudStatsState.enabled", true));
        props.addBooleanProperty("Show Debug HUD", getState(HudStatsState.class, true), "enabled");
        props.addBooleanProperty("Shader Debug/Test Mode", getState(WorldViewState.class, true), "debugTestEnabled");

        column.addChild(new Label("Blocks:"));
        props = column.addChild(new PropertyPanel(null));
        propertyPanels.add(props);
        props.addBooleanProperty("Enabled", getState(WorldViewState.class, true), "enabled");
        props.addIntProperty("Clip", getState(WorldViewState.class, true), "viewRadius", 1, 7, 1);
        getState(WorldViewState.class, true).setSmoothLighting(config.getStartupSetting("WorldViewState.smoothLighting", true));
        props.addBooleanProperty("Smooth Lighting", getState(WorldViewState.class, true), "smoothLighting");
        getState(WorldViewState.class, true).setShowFlora(config.getStartupSetting("WorldViewState.showFlora", true));
        props.addBooleanProperty("Flora Enabled", getState(WorldViewState.class, true), "showFlora");
        getState(WorldViewState.class, true).setShowGrid(config.getStartupSetting("WorldViewState.showGrid", false));
        props.addBooleanProperty("Show Grid", getState(WorldViewState.class, true), "showGrid");
        props.addBooleanProperty("View Mask Debug", getState(WorldViewState.class, true), "maskDebug");
 
        column.addChild(new Label("Level of Detail:"));
        props = column.addChild(new PropertyPanel(null));
        propertyPanels.add(props);
        getState(TreeState.class, true).setEnabled(config.getStartupSetting("TreeState.enabled", true));
        props.addBooleanProperty("Far Trees", getState(TreeState.class, true), "enabled");

        getState(PointCloudState.class, true).setEnabled(config.getStartupSetting("PointCloudState.enabled", true));
        props.addBooleanProperty("Far Structures", getState(PointCloudState.class, true), "enabled");
        // A null default means the point scale is only overridden when the config has a value;
        // otherwise the state keeps its own scale.
        Float pointScale = config.getStartupSetting("PointCloudState.pointScale", (Float)null);
        if( pointScale != null )
            getState(PointCloudState.class, true).setPointScale(pointScale);
        props.addFloatProperty("Point Scale", getState(PointCloudState.class, true), "pointScale", 0.1f, 2f, 0.1f);

        // The config value comes back as a number and is truncated to an int. Because the field
        // already starts at 2, a configured 2 makes setTerrainLevel return early, so
        // resetTerrainLevel is not called here.
        setTerrainLevel2(config.getStartupSetting("DebugSettings.terrainLevel", 2.0).doubleValue());
        // Bound to this state's own terrainLevel property, so slider edits go through
        // setTerrainLevel and re-apply fog and clip distances.
        props.addIntProperty("Terrain Level", this, "terrainLevel", 0, 2, 1);

        
        column.addChild(new Label("Sky:"));
        props = column.addChild(new PropertyPanel(null));
        propertyPanels.add(props);
        getState(EnvironmentState.class, true).setEnabled(config.getStartupSetting("EnvironmentState.enabled", true));
        props.addBooleanProperty("Enabled", getState(EnvironmentState.class, true), "enabled");
        getState(EnvironmentState.class, true).setStarsEnabled(config.getStartupSetting("EnvironmentState.starsEnabled", true));
        props.addBooleanProperty("Show Stars", getState(EnvironmentState.class, true), "starsEnabled"); 

        column.addChild(new Label("Camera:"));
        props = column.addChild(new PropertyPanel(null));
        propertyPanels.add(props);

        // Set the field of view to whatever we might have in our config
        double fov = config.getStartupSetting("Camera.fov", (double)GameConstants.DEFAULT_FOV).doubleValue();
        getState(CameraState.class, true).setFieldOfView((float)fov);

        props.addFloatProperty("FoV", getState(CameraState.class), "fieldOfView", 15, 180, 5);
 
        column.addChild(new Label(""));
                
        // Both terrain states must be attached, because their triangle count references are read
        // right below.
        TerrainState nearTerrain = getState(TerrainState.class);
        FarTerrainState farTerrain = getState(FarTerrainState.class);

        farTerrainTriangleCount = farTerrain.getTerrainTriangleCount();
        farFluidTriangleCount = farTerrain.getFluidTriangleCount();
        nearTriangleCount = nearTerrain.getTriangleCount();

        column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X,
                                                               FillMode.Last, FillMode.Even)));
        column.setInsets(new Insets3f(0, 5, 0, 5));

        column.addChild(new Label("Mid Terrain:"));
        props = column.addChild(new PropertyPanel(null));
        propertyPanels.add(props);
        props.addBooleanProperty("Wire Frame", nearTerrain, "wireframe");
        props.addIntProperty("Radials", nearTerrain, "radials", 90, 1440, 90);
        props.addDoubleProperty("Ring Min. Step", nearTerrain, "minStep", 0.1, 5.0, 0.1);
        props.addDoubleProperty("Ring Growth", nearTerrain, "growth", 0.1, 5.0, 0.1);
        props.addFloatProperty("Horz. Limit", nearTerrain, "horizontalLimit", 0f, 1.0f, 0.001f);
        props.addFloatProperty("Vert. Limit", nearTerrain, "verticalLimit", 0f, 1.0f, 0.001f);

        props.getContainer().addChild(new Label("Mesh:"));
        // The 1 constraint places the count in the second column of the panel's grid, beside the
        // "Mesh:" heading; the label is seeded from the current count and later changes come
        // through updateCounts.
        nearTriangleCountLabel = props.getContainer().addChild(new Label(String.format("%,d tris", nearTriangleCount.get())), 1);


        column.addChild(new Label("Far Terrain:"));
        props = column.addChild(new PropertyPanel(null));
        propertyPanels.add(props);
        props.addBooleanProperty("Wire Frame", farTerrain, "wireframe");
        props.addIntProperty("Radials", farTerrain, "radials", 90, 1440, 90);
        props.addDoubleProperty("Ring Min. Step", farTerrain, "minStep", 0.1, 5.0, 0.1);
        props.addDoubleProperty("Ring Growth", farTerrain, "growth", 0.1, 5.0, 0.1);
        props.addFloatProperty("Horz. Limit", farTerrain, "horizontalLimit", 0f, 1.0f, 0.001f);
        props.addFloatProperty("Vert. Limit", farTerrain, "verticalLimit", 0f, 1.0f, 0.001f);

        props.getContainer().addChild(new Label("Terrain mesh:"));
        farTerrainTriangleCountLabel = props.getContainer().addChild(new Label(String.format("%,d tris", farTerrainTriangleCount.get())), 1);
        props.getContainer().addChild(new Label("Fluid mesh:"));
        farFluidTriangleCountLabel = props.getContainer().addChild(new Label(String.format("%,d tris", farFluidTriangleCount.get())), 1);
        column.addChild(new Label(""));

        // Requires GameSettingsState to be attached with its debug panel built before this state
        // initializes.
        getState(GameSettingsState.class).getDebugPanel().addChild(inGameDebug);
    }

    /**
     * Truncates toward zero, so a configured 2.9 becomes level 2 and 0.5 becomes level 0.
     */
    public void setTerrainLevel2( double f ) {
        setTerrainLevel((int)f);
    }
    public void setTerrainLevel( int f ) {

        // Setting the same level again does nothing, so states toggled by hand elsewhere are not
        // reset.
        if( terrainLevel == f )
            return;

        terrainLevel = f;
        
        resetTerrainLevel();
    }
    
    public int getTerrainLevel() {
        return terrainLevel;
    }
    
    protected void resetTerrainLevel() {
        // Fog settings are read from the "session" blackboard; failOnMiss makes a missing
        // blackboard throw.
        FogSettings fogSettings = getState("session", BlackboardState.class, true).get(FogSettings.class);

         
        // Level 0 ties fog and clipping to the block view radius times 32 (radius 3 gives 96).
        // Level 1 uses 512 for the mid terrain alone. The default branch covers 2 and any
        // out-of-range value, using 3072 with both terrain states running.
        switch(terrainLevel) {
            case 0:
                getState(FarTerrainState.class).setEnabled(false);
                getState(TerrainState.class).setEnabled(false);
                fogSettings.setFogDistance(getState(WorldViewState.class, true).getViewRadius() * 32);
                getState(PointCloudState.class).setClipDistance(getState(WorldViewState.class, true).getViewRadius()*32);
                getState(TreeState.class).setClipDistance(getState(WorldViewState.class, true).getViewRadius()*32);                     
                break;
            case 1:
                getState(FarTerrainState.class).setEnabled(false);
                getState(TerrainState.class).setEnabled(true);
                fogSettings.setFogDistance(512);
                getState(PointCloudState.class).setClipDistance(512f);
                getState(TreeState.class).setClipDistance(512f);                     
                break;
            default:
                getState(TerrainState.class).setEnabled(true);
                getState(FarTerrainState.class).setEnabled(true);
                fogSettings.setFogDistance(3072);
                getState(PointCloudState.class).setClipDistance(3072f);
                getState(TreeState.class).setClipDistance(3072f);                     
                break;
        }               
    }

    /**
     * update() returns true only when the reference's version moved since the last check. "%,d"
     * groups digits, so 1234567 shows as "1,234,567 tris".
     */
    protected void updateCounts() {
        if( farTerrainTriangleCount.update() ) {
            farTerrainTriangleCountLabel.setText(String.format("%,d tris", farTerrainTriangleCount.get()));
        }
        if( farFluidTriangleCount.update() ) {
            farFluidTriangleCountLabel.setText(String.format("%,d tris", farFluidTriangleCount.get()));
        }
        if( nearTriangleCount.update() ) {
            nearTriangleCountLabel.setText(String.format("%,d tris", nearTriangleCount.get()));
        }
    }

    @Override
    protected void cleanup(Application app) {
        // Remove the debug
        getState(GameSettingsState.class).getDebugPanel().removeChild(inGameDebug);
    }

    @Override
    protected void onEnable() {

        // Centering and showing are deferred to a later update of the application; showModalPopup
        // dims the rest of the screen with 75% opaque black.
        getApplication().enqueue(()->{
            // Center the window (or will be when the layout is valid
            // at least).  Since the application size can change, we just
            // do this every time we pop up...
            getState(GuiState.class).center(window);
            
            GuiGlobals.getInstance().getPopupState().showModalPopup(window,
                            new ColorRGBA(0f, 0f, 0f, 0.75f));        
        });
        // Runs immediately, before the queued popup shows, so each editor reflects values changed
        // elsewhere since the menu was last open, such as by the settings menu or startup config.
        for(PropertyPanel p : propertyPanels) {
            p.refresh();
        }        
    }

    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
        // Detaching the window closes the popup for every path that disables this state, including
        // toggleEnabled and settings.
        window.removeFromParent();
    }
}
