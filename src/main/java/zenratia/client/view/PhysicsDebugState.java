/*
 * Shows a Lemur panel with the hosted game's state, its connection count and the step timing of
 * its system manager. A key mapped to F_PHYSICS_DEBUG calls toggleVisible, and the panel sits on
 * the GUI root only while the visible flag and the state's enabled flag are both true.
 * resetVisible applies that rule whenever either flag changes. update rewrites the two text labels
 * each frame, but only while the panel is attached.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.Vector2f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import zenratia.client.GuiState;
import zenratia.client.net.HostedGameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A debug view of the locally hosted game's systems: a panel with the
 *  host's state, its connections and its simulation step time, shown and
 *  hidden with a key.
 */
public class PhysicsDebugState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PhysicsDebugState.class);

    public static final FunctionId F_PHYSICS_DEBUG = new FunctionId("Physics Debug");

    private HostedGameState host;
    private Container panel;
    private Label hostLabel;
    private Label stepLabel;
    /**
     * This is the user's toggle only; being disabled hides the panel without clearing it, so
     * re-enabling brings the panel back.
     */
    private boolean visible;

    public PhysicsDebugState( HostedGameState host ) {
        this.host = host;
    }

    public void toggleVisible() {
        visible = !visible;
        resetVisible();
    }

    protected void resetVisible() {
        // Relies on the panel made in initialize, which BaseAppState runs before onEnable.
        // Attaching again on each call also moves the panel to match the current GUI size.
        if( visible && isEnabled() ) {
            getState(GuiState.class, true).getGuiRoot().attachChild(panel);
            Vector2f size = getState(GuiState.class, true).getGuiSize();
            // A Lemur panel grows down and right from its translation, so y = height - 5 puts its
            // top-left corner 5 pixels in from the top-left of the screen.
            panel.setLocalTranslation(5, size.y - 5, 0);
        } else {
            panel.removeFromParent();
        }
    }

    @Override
    protected void initialize( Application app ) {
        panel = new Container();
        panel.addChild(new Label("Hosted Game", new ElementId("title.label")));
        hostLabel = panel.addChild(new Label(""));
        stepLabel = panel.addChild(new Label(""));

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // F6 is mapped only when nothing else has mapped the function, so a key chosen elsewhere
        // is kept.
        if( !inputMapper.hasMappings(F_PHYSICS_DEBUG) ) {
            inputMapper.map(F_PHYSICS_DEBUG, KeyInput.KEY_F6);
        }
        // Lemur calls toggleVisible on this state by name each time the function is triggered.
        inputMapper.addDelegate(F_PHYSICS_DEBUG, this, "toggleVisible");
    }

    @Override
    protected void cleanup( Application app ) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Removing the delegate keeps the key from reaching a state that has been cleaned up.
        inputMapper.removeDelegate(F_PHYSICS_DEBUG, this, "toggleVisible");
    }

    @Override
    protected void onEnable() {
        resetVisible();
    }

    @Override
    protected void onDisable() {
        // The visible flag is left as it is, so onEnable can restore the panel.
        panel.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // No parent means the panel is hidden, so the label text is not built.
        if( panel.getParent() == null ) {
            return;
        }
        hostLabel.setText("State: " + host.getHostingState().getObject()
                          + "  Connections: " + host.getConnectionCount().getObject());
        GameSystemManager systems = host.getSystems();
        SimTime time = systems.getStepTime();
        // The step tpf is in seconds, and times 1000 it gives milliseconds: a tpf of 0.0167 shows
        // as 16.7 ms.
        stepLabel.setText(String.format("Systems: %s  Frame: %d  Time: %.2f s  Step: %.1f ms",
                                        systems.isStarted() ? "running" : "stopped",
                                        time.getFrame(), time.getTimeInSeconds(),
                                        time.getTpf() * 1000));
    }
}
