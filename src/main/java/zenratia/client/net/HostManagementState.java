/*
 * Shows the hosted game's port, status and connection count, and lets the host join the game or
 * stop hosting. The status and count come from versioned values of the HostedGameState, polled
 * each frame in update and copied into labels only when their version changes. The connected flag
 * may be set before the window exists; both initialize and setConnected apply it to the join
 * button, so either order gives the same button state.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.MainMenuState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The host's screen while a multiplayer game is hosted: the host's
 *  status and number of connections, a button that joins the hosted game
 *  like any other player and one that stops hosting.
 */
public class HostManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostManagementState.class);

    private HostedGameState host;
    private boolean connected;

    private Container window;
    private Label status;
    private Label connections;
    private ActionButton joinButton;
    private VersionedReference<String> statusRef;
    private VersionedReference<String> connectionsRef;

    public HostManagementState() {
    }

    /**
     *  Tells whether the host's own client is in the hosted game, which can
     *  only be joined once at a time.
     */
    public void setConnected( boolean connected ) {
        this.connected = connected;
        // Before initialize has run there is no button yet; the flag is kept and initialize
        // applies it.
        if( joinButton != null ) {
            joinButton.setEnabled(!connected);
        }
    }

    protected void joinGame() {
        // Marked connected first, so Join is already off when this screen is shown again after the
        // game.
        setConnected(true);
        setEnabled(false);
        host.startGame();
    }

    protected void stopHosting() {
        getState(NetworkState.class).stopHosting();
        // Only the main menu is re-enabled here; stopping the host itself is left to NetworkState.
        getState(MainMenuState.class).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        // Fails if no HostedGameState is attached, so hosting must be set up before this state is
        // initialized.
        host = getState(HostedGameState.class, true);

        window = new Container(new ElementId("window"));
        window.addChild(new Label("Hosting: " + host.getWorldManager().getInfo().getName(), new ElementId("window.title")));

        Container properties = window.addChild(new Container());
        properties.addChild(new Label("Port:"));
        properties.addChild(new Label(String.valueOf(host.getPort())), 1);
        properties.addChild(new Label("Status:"));
        status = properties.addChild(new Label(""), 1);
        properties.addChild(new Label("Connections:"));
        connections = properties.addChild(new Label(""), 1);

        // Each reference remembers the version it last saw; the labels are filled once here and
        // update refreshes them only after a change.
        statusRef = host.getHostingState().createReference();
        connectionsRef = host.getConnectionCount().createReference();
        status.setText(statusRef.get());
        connections.setText(connectionsRef.get());

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        joinButton = buttons.addChild(new ActionButton(new CallMethodAction("Join Game", this, "joinGame")));
        buttons.addChild(new ActionButton(new CallMethodAction("Stop Hosting", this, "stopHosting")));
        joinButton.setEnabled(!connected);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    public void update( float tpf ) {
        // update runs only while the state is enabled, but a change made while hidden still shows
        // on the first frame after enabling, because the reference compares versions instead of
        // catching events.
        if( statusRef.update() ) {
            status.setText(statusRef.get());
        }
        if( connectionsRef.update() ) {
            connections.setText(connectionsRef.get());
        }
    }

    @Override
    protected void onEnable() {
        GuiGlobals globals = GuiGlobals.getInstance();
        globals.getPopupState().centerInGui(window);
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        // Focus goes to the window itself, as this screen has no text field.
        globals.requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
