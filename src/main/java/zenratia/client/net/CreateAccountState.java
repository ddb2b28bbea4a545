/*
 * Checks a new user name and password on the client and sends an account request through the
 * connection's account service. A valid Create first triggers T_CREATE with the user name, then
 * sends the name and a map holding the hashed password. Back only triggers T_BACK. The window is
 * built once in initialize and shown as a modal popup each time the state is enabled, so the user
 * name stays between showings while both password fields are emptied after each request.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.net.AccountSession;
import zenratia.net.Passwords;
import zenratia.net.client.AccountClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The form for a new account on a remote server: user name and the
 *  password typed twice.  Enabled by the network state machine while it
 *  is in "Create Account".
 */
public class CreateAccountState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateAccountState.class);

    private StateMachine<String, String> fsm;

    private Container window;
    private TextField userName;
    private PasswordField password;
    private PasswordField repeat;

    public CreateAccountState( StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        // Starts hidden; the form appears only when the state machine enables this state, after
        // initialize has built the window.
        setEnabled(false);
    }

    protected void create() {
        // The name is trimmed, so "  bob " becomes "bob" for both the check and the hash; the
        // passwords are compared untrimmed.
        String user = userName.getText().trim();
        GuiState gui = getState(GuiState.class);
        if( user.isEmpty() ) {
            gui.showError("Create Account", "Please enter a user name.", null);
            return;
        }
        if( password.getText().isEmpty() ) {
            gui.showError("Create Account", "Please enter a password.", null);
            return;
        }
        if( !password.getText().equals(repeat.getText()) ) {
            gui.showError("Create Account", "The passwords do not match.", null);
            return;
        }
        Map<String, Object> credentials = new HashMap<>();
        // Hashed with the user name, the same inner value that LoginState hashes again with the
        // server's salt, so the typed password itself never goes into the map.
        credentials.put(AccountSession.KEY_PASSWORD, Passwords.hash(user, password.getText()));
        // Cleared before sending, so the next showing of the form starts with empty password
        // fields even if the request does not succeed.
        password.setText("");
        repeat.setText("");

        fsm.trigger(NetworkState.T_CREATE, user);
        // Fails if no ConnectionState is attached; the state machine has already received T_CREATE
        // by the time the request goes out.
        getState(ConnectionState.class, true).getService(AccountClientService.class).createAccount(user, credentials);
    }

    protected void back() {
        fsm.trigger(NetworkState.T_BACK);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Create Account", new ElementId("window.title")));

        Container properties = window.addChild(new Container());
        properties.addChild(new Label("User:"));
        userName = properties.addChild(new TextField(""), 1);
        userName.setPreferredWidth(250);
        properties.addChild(new Label("Password:"));
        password = properties.addChild(new PasswordField(""), 1);
        password.setPreferredWidth(250);
        properties.addChild(new Label("Repeat Password:"));
        repeat = properties.addChild(new PasswordField(""), 1);
        repeat.setPreferredWidth(250);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction("Create", this, "create")));
        buttons.addChild(new ActionButton(new CallMethodAction("Back", this, "back")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        GuiGlobals globals = GuiGlobals.getInstance();
        // Centered before it is shown, and the half-transparent black backdrop keeps clicks from
        // reaching what lies behind the modal form.
        globals.getPopupState().centerInGui(window);
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        globals.requestFocus(userName);
    }

    @Override
    protected void onDisable() {
        // Hides the form by detaching the window; the user name field keeps its text for the next
        // enable.
        window.removeFromParent();
    }
}
