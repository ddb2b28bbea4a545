package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.BasePickState;
import com.simsilica.lemur.event.PickState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A GUI root seen through a perspective camera and rendered in its own
 *  viewport over the scene, so that 3D objects can be shown in GUI space.
 *  The GUI space is the same as GuiState's: 900 units high and as wide as
 *  the screen's aspect gives, with the z=0 plane filling the screen.
 *  Also holds the raw "glass" root, the flat screen-space node that
 *  GuiState scales and attaches its GUI to.
 */
public class PerspectiveGuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PerspectiveGuiState.class);

    private static final float GUI_HEIGHT = 900;
    private static final float FOV = 45;

    private final Node glassRoot = new Node("glassRoot");
    private final Node root = new Node("perspectiveGuiRoot");
    private Camera cam;
    private ViewPort viewPort;
    /**
     * The width stays 1600 only until resetCamera() sets it from the screen aspect.
     */
    private final Vector2f guiSize = new Vector2f(1600, GUI_HEIGHT);
    private float screenScale = 1;

    public PerspectiveGuiState() {
        // Light the 3D objects shown in the GUI from the viewer's upper left
        root.addLight(new AmbientLight(new ColorRGBA(0.5f, 0.5f, 0.5f, 1)));
        root.addLight(new DirectionalLight(new Vector3f(1, -1, -1).normalizeLocal(), ColorRGBA.White));
    }

    /**
     *  The perspective GUI root.
     */
    public Node getRoot() {
        return root;
    }

    /**
     *  The flat, unscaled screen-space root that the regular GUI hangs off.
     */
    public Node getRawGlassRoot() {
        return glassRoot;
    }

    public Vector2f getGuiSize() {
        return guiSize;
    }

    /**
     *  Returns the GUI-space location of a world location under the
     *  perspective root; z is the screen depth (0 near to 1 far).
     */
    public Vector3f getGuiLocation( Vector3f world ) {
        if( cam == null ) {
            return null;
        }
        Vector3f screen = cam.getScreenCoordinates(world);
        // Turns screen pixels into GUI units. For example, on a screen 1080 high the scale is 1.2,
        // so pixel 600 maps to 500.
        return new Vector3f(screen.x / screenScale, screen.y / screenScale, screen.z);
    }

    /**
     *  Returns the ray through the perspective GUI for the given screen
     *  (pixel) location, or null if the state is not initialized.
     */
    public Ray getPerspectiveRay( Vector2f screen ) {
        if( cam == null ) {
            return null;
        }
        // Takes points on the near and far planes under the same pixel and aims the ray from near
        // toward far.
        Vector3f near = cam.getWorldCoordinates(screen, 0);
        Vector3f far = cam.getWorldCoordinates(screen, 1);
        return new Ray(near, far.subtractLocal(near).normalizeLocal());
    }

    protected void resetCamera() {
        Camera appCam = getApplication().getCamera();
        int width = appCam.getWidth();
        int height = appCam.getHeight();
        cam.resize(width, height, true);

        // For example, 1920x1080 gives a scale of 1.2 and a GUI size of 1600x900.
        screenScale = height / GUI_HEIGHT;
        guiSize.set(GUI_HEIGHT * width / (float)height, GUI_HEIGHT);

        // Far enough back that the z=0 plane exactly fills the view
        float distance = (GUI_HEIGHT * 0.5f) / FastMath.tan(FOV * 0.5f * FastMath.DEG_TO_RAD);
        // With a 45 degree FOV, distance = 450 / tan(22.5°) ≈ 1086. The far plane at ten times
        // that leaves room for objects behind the GUI plane.
        cam.setFrustumPerspective(FOV, width / (float)height, 1, distance * 10);
        cam.setLocation(new Vector3f(guiSize.x * 0.5f, guiSize.y * 0.5f, distance));
        cam.lookAt(new Vector3f(guiSize.x * 0.5f, guiSize.y * 0.5f, 0), Vector3f.UNIT_Y);
    }

    @Override
    protected void initialize( Application app ) {
        // A clone, so moving or resizing this camera never touches the application's own camera.
        cam = app.getCamera().clone();
        resetCamera();

        // A main view: drawn after the scene but before the flat GUI's post view, so
        // popups, prompts and fly-over text show on top of the 3D GUI objects
        viewPort = app.getRenderManager().createMainView("PerspectiveGui", cam);
        // Only depth is cleared: the scene stays visible underneath, but its depth never hides the
        // GUI objects.
        viewPort.setClearFlags(false, true, false);
        viewPort.attachScene(root);
        // Lemur's comparators sort the GUI geometry in this viewport by GUI layer.
        GuiGlobals.getInstance().setupGuiComparators(viewPort);
    }

    @Override
    protected void cleanup( Application app ) {
        app.getRenderManager().removeMainView(viewPort);
    }

    @Override
    protected void onEnable() {
        viewPort.setEnabled(true);
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(glassRoot);
        PickState picks = getState(BasePickState.class);
        if( picks != null ) {
            picks.addCollisionRoot(root, viewPort, PickState.PICK_LAYER_GUI);
        }
    }

    @Override
    protected void onDisable() {
        PickState picks = getState(BasePickState.class);
        if( picks != null ) {
            picks.removeCollisionRoot(root);
        }
        glassRoot.removeFromParent();
        viewPort.setEnabled(false);
    }

    @Override
    public void update( float tpf ) {
        Camera appCam = getApplication().getCamera();
        // Checked every frame, so a window resize rebuilds the GUI space and camera.
        if( appCam.getWidth() != cam.getWidth() || appCam.getHeight() != cam.getHeight() ) {
            resetCamera();
        }
        root.updateLogicalState(tpf);
    }

    @Override
    public void render( RenderManager rm ) {
        // The root belongs to no other scene graph, so its bounds and transforms have to be
        // refreshed here before the viewport draws.
        root.updateGeometricState();
    }
}
