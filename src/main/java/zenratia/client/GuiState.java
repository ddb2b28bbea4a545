/*
 * Keeps a private gui root scaled so that its virtual height is 900 units, hangs it under the
 * glass root of PerspectiveGuiState while the state is enabled, and makes it the Lemur popup
 * target for that time. The current scale and virtual size sit in versioned holders, so other code
 * can hold references and poll them for changes. A scene processor on the HUD viewport only flags
 * a reshape, and the next update recomputes both values on the update thread. It also trims error
 * text and shows it through OptionPanelState, adding Details and Report buttons when a throwable
 * is given.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.post.DefaultSceneProcessor;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Instead of the GuiGlobals gui node, Zenratia menus are added to this
 *  gui node which is scaled to the screen height.  It also provides
 *  some common services like a way to show ErrorDialogs.
 *
 */
public class GuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GuiState.class);

    private Node guiRoot = new Node("guiRoot");
    /**
     * Placeholder size until onEnable calls resetScreenSize; after that it holds 900 times the
     * aspect ratio by 900.
     */
    private VersionedHolder<Vector2f> guiSize = new VersionedHolder<>(new Vector2f(1600, 900));
    private VersionedHolder<Float> standardScale = new VersionedHolder<>(1f);
    private ReshapeListener reshapeListener = new ReshapeListener();
    /**
     * Set by ReshapeListener during rendering and cleared by resetScreenSize, so update recomputes
     * the size at most once per reshape burst.
     */
    private boolean sizeInvalid;

    public GuiState() {
    }

    public VersionedReference<Float> createStandardScaleReference() {
        return standardScale.createReference();
    }

    public VersionedReference<Vector2f> createGuiSizeReference() {
        return guiSize.createReference();
    }

    /**
     * Lemur panels grow downward from their top-left origin, so half the height is added to y to
     * put the top edge above the center. For a 1600x900 gui and a 400x200 panel at scale 1, the
     * location is (600, 550), so the panel spans x 600..1000 and y 350..550. Only the x scale is
     * applied to both dimensions.
     */
    public void center( Panel p ) {
        // Center the panel in the gui area using its scaled preferred size.
        Vector3f pref = p.getPreferredSize().mult(p.getLocalScale().x);
        Vector2f loc = guiSize.getObject().mult(0.5f);
        loc.addLocal(-pref.x * 0.5f, pref.y * 0.5f);
        p.setLocalTranslation(loc.x, loc.y, p.getLocalTranslation().z);
    }

    public Node getGuiRoot() {
        return guiRoot;
    }

    public float getStandardScale() {
        return standardScale.getObject();
    }

    public Vector2f getGuiSize() {
        return guiSize.getObject();
    }

    /**
     * The error must not be null, since it is searched for a newline before anything else.
     */
    public void showError( String title, String error, Throwable t ) {
        // Keep only the first line of the error and break it up into
        // lines no longer than 80 characters.
        if( error.indexOf("\n") > 0 ) {
            // Splits on runs of CR and LF, so a CRLF ending does not leave an empty first line.
            String[] lines = error.split("[\\r\\n]+");
            error = lines[0];
        }
        if( error.length() > 80 ) {
            StringBuilder sb = new StringBuilder();
            // Cuts at fixed 80-character steps, even mid-word. A 170-character message becomes
            // three lines of 80, 80 and 10 characters.
            for( int pos = 0; pos < error.length();  ) {
                int next = Math.min(error.length(), pos + 80);
                if( sb.length() > 0 ) {
                    sb.append("\n");
                }
                sb.append(error.substring(pos, next));
                pos = next;
            }
            error = sb.toString();
        }

        // With a throwable there are three buttons; without one, the option panel's default choice
        // is used.
        if( t != null ) {
            getState(OptionPanelState.class).show( title, error,
                                                   new DetailsAction("Details", error, t),
                                                   new ReportAction("Report", error, t),
                                                   new EmptyAction("Close") );
        } else {
            getState(OptionPanelState.class).show( title, error );
        }
    }

    /**
     *  Does a pick against all of the guiRoot children.
     */
    public int pickScreen( Vector2f pos, CollisionResults results ) {
        // The ray starts far in front at z 10000 and points down -z, so it meets any gui geometry
        // under the point. The return value is the number of hits added to results.
        Ray ray = new Ray(new Vector3f(pos.x, pos.y, 10000),
                          new Vector3f(0, 0, -1));
        return guiRoot.collideWith(ray, results);
    }

    /**
     *  Scales a screen position based on the standard
     *  GUI scale.
     */
    public Vector2f screenToUi( Vector2f pos ) {
        float scale = standardScale.getObject();
        // For a 1080-pixel-high window the scale is 1.2, so screen (600, 540) becomes ui (500,
        // 450); divide returns a new vector and leaves pos as it was.
        return pos.divide(scale);
    }

    protected Node getGuiNode() {
        return getState(PerspectiveGuiState.class).getRawGlassRoot();
    }

    protected ViewPort getHudViewPort() {
        return getApplication().getGuiViewPort();
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Popups go to our scaled root while we are enabled.
        GuiGlobals.getInstance().getPopupState().setGuiNode(guiRoot);
        // The listener is added before the first size reset, so a reshape arriving right after
        // enabling is not lost.
        getHudViewPort().addProcessor(reshapeListener);
        getGuiNode().attachChild(guiRoot);
        // Computes the size now instead of waiting for a flagged update, so code reading it after
        // enabling gets real values.
        resetScreenSize();
    }

    @Override
    public void update( float tpf ) {
        if( sizeInvalid ) {
            resetScreenSize();
        }
    }

    @Override
    protected void onDisable() {
        getHudViewPort().removeProcessor(reshapeListener);
        // Reverses onEnable by pointing popups back at the raw glass root before guiRoot is
        // detached.
        GuiGlobals.getInstance().getPopupState().setGuiNode(getGuiNode());
        guiRoot.removeFromParent();
    }

    protected void resetScreenSize() {
        log.trace("resetScreenSize()");

        // For a 1920x1080 camera the scale is 1.2 and the aspect is 1.7778, giving a 1600x900 gui
        // size; 1280x720 gives scale 0.8 and the same gui size.
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();

        // Scale so that the GUI always has a virtual height of 900.
        float scale = height / 900f;
        float aspect = width / (float)height;

        // Z stays at 1 so that the depth ordering of gui layers is not stretched.
        guiRoot.setLocalScale(scale, scale, 1);
        standardScale.updateObject(scale);

        guiSize.updateObject(new Vector2f(900 * aspect, 900));
        sizeInvalid = false;
    }

    /**
     * Opens an ErrorDialog for the trimmed message and throwable, passing null where
     * Main.handleError passes its exit latch.
     */
    protected class DetailsAction extends Action {
        private String message;
        private Throwable throwable;

        public DetailsAction( String name, String message, Throwable throwable ) {
            super(name);
            this.message = message;
            this.throwable = throwable;
        }

        @Override
        public void execute( Button b ) {
            log.info("Show details...");

            ErrorDialog dialog = new ErrorDialog(message, throwable, null);
            dialog.setVisible(true);
        }
    }

    /**
     * Builds an ErrorDialog that is never shown, only so that it can produce the report zip for
     * this message and throwable.
     */
    protected class ReportAction extends Action {
        private String message;
        private Throwable throwable;

        public ReportAction( String name, String message, Throwable throwable ) {
            super(name);
            this.message = message;
            this.throwable = throwable;
        }

        @Override
        public void execute( Button b ) {
            log.info("Generating report...");

            // Dummy up an error panel and use it to generate the report
            ErrorDialog dialog = new ErrorDialog(message, throwable, null);

            // Progress values go only to standard output.
            Consumer<Integer> progress = (p) -> {
                System.out.println("progress:" + p);
            };

            // The completion callback logs at error level when it gets a throwable and at info
            // level otherwise, then shows the callback's message in an option panel either way.
            dialog.generateReportZip( progress, (msg, t) -> {
                    if( t != null ) {
                        log.error(msg, t);
                    } else {
                        log.info(msg);
                    }
                    getState(OptionPanelState.class).show("Generate Report", msg);
                } );
        }
    }

    /**
     * Only raises the flag; the rescale itself happens in update, outside the render pass.
     */
    private class ReshapeListener extends DefaultSceneProcessor {
        @Override
        public void reshape( ViewPort vp, int w, int h ) {
            if( log.isTraceEnabled() ) {
                log.trace("reshape(" + vp + ", " + w + ", " + h + ")");
            }
            sizeInvalid = true;
        }
    }
}
