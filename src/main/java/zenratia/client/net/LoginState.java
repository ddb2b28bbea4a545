/*
 * Collects a user name and password for a remote server and answers the server's challenge with a
 * login request through the account service. challenge must be called before Login is pressed: it
 * supplies the salt and the capability list, and without them login is refused and account
 * creation stays off. Create Account and Back only trigger the state machine, which decides what
 * is shown next.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.net.AccountSession;
import zenratia.net.Passwords;
import zenratia.net.client.AccountClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The login form of a remote server: user name and password.  The
 *  password is answered to the server's challenge as a salted hash.
 *  Enabled by the network state machine while it is in "Logging In".
 */
public class LoginState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LoginState.class);

    private String host;
    private StateMachine<String, String> fsm;

    private Container window;
    private TextField userName;
    private PasswordField password;
    private ActionButton createAccountButton;

    /**
     * Null until the first challenge; login refuses to send anything without it.
     */
    private String salt;
    /**
     * Starts empty, so before any challenge neither password login nor account creation is
     * offered.
     */
    private List<String> caps = new ArrayList<>();

    public LoginState( String host, StateMachine<String, String> fsm ) {
        this.host = host;
        this.fsm = fsm;
        setEnabled(false);
    }

    /**
     *  Keeps the server's challenge for the next login.  Account creation is
     *  only offered when the server accepts it.
     */
    public void challenge( String salt, List<String> caps ) {
        this.salt = salt;
        // Copied, so later changes to the caller's list do not change what this form offers.
        this.caps = new ArrayList<>(caps);
    }

    /**
     *  Forgets the typed password once it has done its job.
     */
    public void loginSuccessful() {
        // The user name stays filled in; only the password is emptied.
        password.setText("");
    }

    protected void login() {
        String user = userName.getText().trim();
        if( user.isEmpty() ) {
            getState(GuiState.class).showError("Login", "Please enter a user name.", null);
            return;
        }
        // Both the salt and the server's password capability are needed, since the credentials are
        // built from the salt.
        if( salt == null || !caps.contains(AccountSession.CAP_PASSWORD) ) {
            getState(GuiState.class).showError("Login", "The server does not accept password logins.", null);
            return;
        }
        Map<String, Object> credentials = new HashMap<>();
        // The inner hash of user name and password is the same value CreateAccountState sends;
        // hashing it again with this challenge's salt forms the answer sent to the server.
        credentials.put(AccountSession.KEY_PASSWORD, Passwords.hash(salt, Passwords.hash(user, password.getText())));

        // The state machine gets T_LOGIN with the user name before the request is sent; the
        // password field keeps its text until loginSuccessful.
        fsm.trigger(NetworkState.T_LOGIN, user);
        // Fails if no ConnectionState is attached.
        getState(ConnectionState.class, true).getService(AccountClientService.class).login(user, credentials);
    }

    protected void createAccount() {
        fsm.trigger(NetworkState.T_CREATE);
    }

    protected void back() {
        fsm.trigger(NetworkState.T_BACK);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Login to: " + host, new ElementId("window.title")));

        Container properties = window.addChild(new Container());
        properties.addChild(new Label("User:"));
        userName = properties.addChild(new TextField(""), 1);
        userName.setPreferredWidth(250);
        properties.addChild(new Label("Password:"));
        password = properties.addChild(new PasswordField(""), 1);
        password.setPreferredWidth(250);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction("Login", this, "login")));
        createAccountButton = buttons.addChild(new ActionButton(new CallMethodAction("Create Account", this, "createAccount")));
        buttons.addChild(new ActionButton(new CallMethodAction("Back", this, "back")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Checked on each enable, so the challenge must arrive before the form is enabled for the
        // button to match the server's capabilities.
        createAccountButton.setEnabled(caps.contains(AccountSession.CAP_CREATE_ACCOUNT));

        GuiGlobals globals = GuiGlobals.getInstance();
        globals.getPopupState().centerInGui(window);
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        globals.requestFocus(userName);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
