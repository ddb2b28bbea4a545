/*
 * Shows a modal Join Game popup with a host field and a port spinner that runs from 1 to 65535 and
 * starts at 4234. Connect checks both values; on bad input it shows an error popup and stays open,
 * and otherwise it hides itself and passes the host and port to NetworkState.connect. Cancel hides
 * the popup and re-enables the main menu.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Asks for the host and port of a multiplayer game to join and hands
 *  them to the NetworkState, or goes back to the main menu.
 */
public class ConnectToHostState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectToHostState.class);

    private Container window;
    private TextField host;
    /**
     * The spinner's model holds doubles, so the port is read as a Double and cut down to an int.
     */
    private Spinner<Double> port;

    public ConnectToHostState() {
        // Starts hidden until something enables it.
        setEnabled(false);
    }

    /**
     *  Refuses ports outside 1-65535 the way the host setup does, and stays
     *  open with an error popup.
     */
    protected void connect() {
        String h = host.getText().trim();
        // Because of the trim, a host of only spaces counts as empty.
        if( h.isEmpty() ) {
            getState(GuiState.class).showError("Bad Host", "Please specify the host to connect to.", null);
            return;
        }
        Double p = port.getValue();
        // intValue drops any fraction, so 80.7 is checked and used as 80. A null value counts as
        // bad.
        if( p == null || p.intValue() < 1 || p.intValue() > 65535 ) {
            getState(GuiState.class).showError("Bad Port", "Please specify a valid port number\nbetween 1 and 65535", null);
            return;
        }
        // The window is hidden before the connection starts, and the callback only logs the login
        // result.
        setEnabled(false);
        getState(NetworkState.class).connect(h, p.intValue(), loggedIn -> log.info("Logged in to " + h + ":" + loggedIn));
    }

    protected void cancel() {
        setEnabled(false);
        getState(MainMenuState.class).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Join Game", new ElementId("window.title")));

        Container properties = window.addChild(new Container());
        properties.addChild(new Label("Host:"));
        // Starts as localhost, placed in column 1 of the label's row.
        host = properties.addChild(new TextField("localhost"), 1);
        host.setPreferredWidth(250);

        properties.addChild(new Label("Port:"));
        RangedValueModel range = new DefaultRangedValueModel(1, 65535, 4234);
        // Shows the port with no decimals, which hides the model's double type.
        ValueRenderer<Double> renderer = ValueRenderers.formattedRenderer("%.0f", "error");
        port = properties.addChild(new Spinner<Double>(SequenceModels.rangedSequence(range, 1, 1), renderer), 1);
        // Typing into the spinner goes through a double editor with the same no-decimal format.
        port.setValueEditor(ValueEditors.doubleEditor("%.0f"));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction("Connect", this, "connect")));
        buttons.addChild(new ActionButton(new CallMethodAction("Cancel", this, "cancel")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GuiGlobals globals = GuiGlobals.getInstance();
        // Centered before it is shown, so the popup appears in place.
        globals.getPopupState().centerInGui(window);
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        // Focus goes to the host field so the user can type at once.
        globals.requestFocus(host);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
