/*
 * Shows a modal dialog that collects a port and a server description for hosting a world, with a
 * help panel beside it listing the machine's local address, its public address and the port range
 * to forward. setupHosting hands in the world and enables the state, and it relies on initialize
 * having already built the widgets. When the state is enabled, a worker thread fetches the public
 * address. Each frame, update watches the port and address references, rebuilds the help text when
 * either changes, and centres both windows as a pair. startHosting passes the world to
 * NetworkState, while cancel closes the world on a background thread and then returns to the main
 * menu.
 */
package zenratia.client.net;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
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
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.net.InetAddress;
import java.net.URL;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Gets settings for a local multi-player host, such as
 *  port, description, etc.
 */
public class HostSetupState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostSetupState.class);

    /**
     * Help text template whose lines are joined with newlines; resetHelp replaces each #name
     * placeholder with a current value.
     */
    private static String[] HELP = {
        "Setting up your server:",
        "",
        "Set the port that users will use to connect to your",
        "server and the description that will be presented to",
        "them.",
        "",
        "Internet users will connect to your server at:",
        "Host: #internetAddress",
        "Port: #basePort",
        "",
        "For internet users, make sure your internet firewall",
        "directs ports #basePort - #maxPort",
        "to IP address: #localAddress",
        ""
    };

    private WorldManager world;

    private Vector2f guiSize;
    private Container window;
    private Label title;

    private Spinner<Double> port;
    private TextField description;

    private Container helpWindow;
    private Label help;

    /**
     * The body of this endpoint's response is used as-is as the public address text.
     */
    private String ipRestUrl = "https://api.ipify.org";

    /**
     * Set only after a successful fetch, so a failed lookup is retried the next time the dialog is
     * enabled.
     */
    private boolean addressFound;

    /**
     * Both holders read "Unknown" until a lookup finishes; each change bumps the holder's version,
     * which is what update() watches.
     */
    private VersionedHolder<String> localAddress = new VersionedHolder("Unknown");
    private VersionedHolder<String> internetAddress = new VersionedHolder("Unknown");
    /**
     * Created at construction, so the first address the fetch posts registers as a change and
     * triggers a help rebuild.
     */
    private VersionedReference<String> ipRef = internetAddress.createReference();
    private VersionedReference<Double> portRef;

    /**
     * Starts disabled so the dialog only pops up once setupHosting supplies a world.
     */
    public HostSetupState() {
        setEnabled(false);
    }

    /**
     * Relies on initialize having already created the title label.
     */
    public void setupHosting( WorldManager world ) {
        this.world = world;
        title.setText("Setup Hosting for:" + world.getInfo().getName());
        setEnabled(true);
    }

    /**
     * Rejects ports outside 1-65535 and stays open with an error popup.
     */
    protected void startHosting() {
        // The spinner holds a Double, and intValue truncates it, so 4234.0 becomes port 4234.
        Double p = port.getValue();
        if( p == null || p.intValue() < 1 || p.intValue() > 65535 ) {
            GuiState guiState = getState(GuiState.class);
            guiState.showError("Bad Port", "Please specify a valid port number\nbetween 1 and 65535", null);
            return;
        }

        NetworkState networkState = getState(NetworkState.class);
        networkState.startHosting(world, p.intValue(), description.getText());
        // Clearing the field keeps cancel and cleanup from closing a world that NetworkState now
        // owns.
        world = null; // the worldManager will be handled by the network state
        setEnabled(false);
        return;
    }

    public void cancel() {

        // Once the world has been handed off or closed, this does nothing.
        if( world != null ) {

            // The progress view is opened with this state as its owner and released in the
            // worker's finally block, even if close throws.
            ProgressState progress = getState(ProgressState.class);
            progress.openView(this, "Closing world...");

            // Shut down the world on a background thread
            Thread t = new Thread(()->{
                try {

                    // Closing can take time, so it runs off the render thread while the progress
                    // view stays visible.
                    world.close();
                    world = null;

                    // Back on the main thread
                    getApplication().enqueue(()->{
                        back();
                    });

                } finally {
                    getState(ProgressState.class).releaseView(this);
                }
            });
            t.start();

        }

    }

    protected void back() {
        setEnabled(false);
        MainMenuState main = getState(MainMenuState.class);
        main.setEnabled(true);
    }

    public int getPort() {
        Double val = port.getValue();
        if( val == null ) {
            // Falls back to the spinner's default port when it has no value.
            return 4234;
        }
        return val.intValue();
    }

    protected void resetHelp() {

        // For example, with port 4234 the text reads "Port: 4234" and asks for ports 4234 - 4238
        // to be forwarded.
        String s = String.join("\n", HELP);
        s = s.replaceAll("#internetAddress", internetAddress.getObject());
        s = s.replaceAll("#localAddress", localAddress.getObject());
        s = s.replaceAll("#basePort", String.valueOf(getPort()));
        // The forwarded range is the base port plus the next four, five ports in total.
        s = s.replaceAll("#maxPort", String.valueOf(getPort() + 4));

        help.setText(s);

    }

    /**
     * Runs on the worker thread started in onEnable, so the blocking HTTP read never stalls
     * rendering. Results are posted with enqueue so the holder only changes on the render thread,
     * where update reads it.
     */
    protected void fetchInternetAddress() {

        // Don't have to do this very often
        if( addressFound )
            return;

        try {
            URL u = new URL(ipRestUrl);
            String internet = Resources.toString(u, Charsets.UTF_8);
            log.info("Retrieved public address:" + internet);

            getApplication().enqueue(()->{
                internetAddress.setObject(internet);
            });

            // Only reached on success; the error path leaves the flag false so a later enable
            // tries again.
            addressFound = true;
        } catch( Exception e ) {
            log.error("Error fetching internet addresses from:" + ipRestUrl, e);
            getApplication().enqueue(()->{
                internetAddress.setObject("ERROR");
            });
        }
    }

    /**
     * Runs from initialize on the render thread, which is why the holder is written without
     * enqueue.
     */
    protected void fetchLocalAddress() {
        try {
            String local = InetAddress.getLocalHost().getHostAddress();
            log.info("Retrieved local address:" + local);

            // We're still on the initialization thread so we can
            // set this directly.
            localAddress.setObject(local);
        } catch( Exception e ) {
            log.error("Error fetching local IP address", e);
            localAddress.setObject("ERROR");
        }
    }

    @Override    
    protected void initialize( Application app ) {

        // Resolved first so that the resetHelp call at the end of initialize already has the local
        // address.
        fetchLocalAddress();

        window = new Container(new ElementId("window"));
        title = window.addChild(new Label("Host World", new ElementId("window.title")));

        Container properties = window.addChild(new Container());

        properties.addChild(new Label("Port:"));
        // The port range is 1 to 65535 with a default of 4234, and the spinner steps by 1.
        RangedValueModel range = new DefaultRangedValueModel(1, 65535, 4234);
        ValueRenderer<Double> renderer = ValueRenderers.formattedRenderer("%.0f", "error");
        port = properties.addChild(new Spinner<Double>(SequenceModels.rangedSequence(range, 1, 1), renderer), 1);
        port.setValueEditor(ValueEditors.doubleEditor("%.0f"));

        // Lets update notice port edits and refresh the port numbers shown in the help text.
        portRef = port.getModel().createReference();

        window.addChild(new Label("Server Description:"));
        description = window.addChild(new TextField("This is my server."));
        description.setSingleLine(false);
        description.setPreferredLineCount(5);
        description.setPreferredWidth(375);

        window.addChild(new Label("Additional settings would go here.\n\n\n"));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction looks up the target method by name, so these strings must match
        // startHosting and cancel.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "startHosting")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));

        ElementId helpId = new ElementId("help");
        helpWindow = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even), helpId.child("window"));
        helpWindow.addChild(new Label("Help", helpId.child("title")));
        help = helpWindow.addChild(new Label("This is where help goes.", helpId.child("label")));

        // Fills the help text once, with the local address and the placeholder public address.
        resetHelp();
    }
 
    @Override
    protected void cleanup( Application app ) {
        // A world is still held here only if the dialog ended without hosting or cancelling, so it
        // is closed now.
        if( world != null ) {
            log.warn("Closing world that was left open:" + world);
            world.close();
        }  
    }
 
    @Override
    protected void onEnable() {

        if( !addressFound ) {
            // Go fetch the internet address
            Thread t = new Thread(()->fetchInternetAddress());
            t.start();
        }

        GuiGlobals globals = GuiGlobals.getInstance();
        // Cached for update's centring math; update only runs while enabled, after this line has
        // set it.
        guiSize = globals.getPopupState().getGuiSize();

        // Place it in the center of the screen and pop it up
        globals.getPopupState().centerInGui(window);
        // The dialog becomes a modal popup over a half-transparent black backdrop, while the help
        // window is attached directly to the GUI node beside it.
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));

        globals.getPopupState().getGuiNode().attachChild(helpWindow);
        globals.requestFocus(window);
    }
 
    @Override
    protected void onDisable() {
        // Removes both windows that onEnable attached.
        window.removeFromParent();
        helpWindow.removeFromParent();
    }

    @Override
    public void update( float tpf ) {

        boolean helpChanged = false;

        // The two checks are kept separate so that both update() calls always run and each
        // reference consumes its own change.
        if( portRef.update() ) {
            helpChanged = true;
        }
        if( ipRef.update() ) {
            helpChanged = true;
        }

        if( helpChanged ) {
            resetHelp();
        }

        // Center the dialog and its help window together
        Vector3f size = window.getSize();
        Vector3f helpSize = helpWindow.getSize();
        // The pair is centred on the combined width; for example, a 1280-wide GUI with a 400-wide
        // dialog and a 300-wide help window gives x = 640 - 350 = 290.
        float width = helpSize.x + size.x; 

        Vector3f loc = window.getLocalTranslation();
        loc.x = guiSize.x * 0.5f - width * 0.5f;
        window.setLocalTranslation(loc); 

        // The help window sits 50 units to the right of the dialog and is centred vertically on
        // it; for example, with a 300-tall dialog and a 200-tall help window, its top sits 50
        // lower.
        helpWindow.setLocalTranslation(loc.x + size.x + 50, loc.y + (helpSize.y - size.y) * 0.5f, loc.z);

    }

    
}
