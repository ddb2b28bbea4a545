/*
 * Shows the game's main menu window and a help panel on the GUI root, and sends each menu choice
 * to a child or sibling app state. The constructor registers the world list, world creation, host
 * setup and connect-to-host states as children, which the menu later fetches with getChild. Single
 * player and hosting ask the world list to pick a world and pass it back through a callback, which
 * starts the game through NetworkState or HostSetupState and then disables this menu. While a
 * child dialog is open, update watches activeChild and takes the keyboard focus back when that
 * child is disabled. initialize registers the menu sounds and builds the windows; onEnable
 * attaches them, positions them, starts the music and shows a one-time warning popup.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CompositeAppState;

import zenratia.client.net.ConnectToHostState;
import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.SoundState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The initial state of the system where a main menu is shown.
 *  Allows the user to pick between creating a single player
 *  world or joining a multiplayer game.
 *
 */
public class MainMenuState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(MainMenuState.class);


    /**
     * Sound keys registered with SoundState in initialize; onEnable plays the two menu keys by the
     * same names, so a name change must match in both places.
     */
    public static final String SOUND_MENU_MUSIC = "Main Menu Music";
    public static final String SOUND_MENU_AMBIENT = "Main Menu Ambient";

    public static final String SOUND_PAPER_CLICK = "Paper Click";
    public static final String SOUND_CLICK = "Short Click";
    public static final String SOUND_LOADING_MUSIC = "Loading Music";

    /**
     * Set in initialize and used there only to read the saved last game.
     */
    private ConfigurationState config;

    private Container mainWindow;
    private Container help;

    /**
     * The child whose dialog currently has focus; only singlePlayer and hostMultiplayer set it,
     * and update clears it once that child is disabled.
     */
    private BaseAppState activeChild = null;

    /**
     * Read once in initialize; when non-null the menu gets a Continue button, and
     * continueSinglePlayer reloads its worldDir.
     */
    private GameInfo lastGame = null;

    /**
     * onEnable runs again each time the menu comes back, so this flag limits the warning popup to
     * the first enable.
     */
    private boolean firstTime = true;

    /**
     * Child states are only registered here; the menu methods look them up with getChild and drive
     * them from there.
     */
    public MainMenuState() {
        super();

        // Add the create and load world states that will be invoked.
        addChild(new WorldListState(), false);
        addChild(new CreateWorldState(), false);
        addChild(new HostSetupState(), false);
        addChild(new ConnectToHostState(), false);
    }

    /**
     * Logs the popup GUI size before showing, then hands the title and text to OptionPanelState.
     */
    public void messagePopup( String title, String message ) {
        log.info("Popup GUI size:" + getState(PopupState.class).getGuiSize());
        getState(OptionPanelState.class).show(title, message);
    }

    protected void singlePlayer() {
        log.info("singlePlayer()");

        // Select a world to play
        WorldListState state = getChild(WorldListState.class);
        // Set before selectWorld so that update returns focus to the main window when the world
        // list closes, whether or not a world was chosen.
        activeChild = state;
        state.selectWorld("Single Player",
                          (world)->startSinglePlayer(world));
    }
    protected void joinMultiplayer() {
        log.info("joinMultiplayer()");

        // Unlike the world-list paths, this disables the whole menu, so onDisable removes both
        // windows and activeChild is not used.
        ConnectToHostState state = getChild(ConnectToHostState.class);
        state.setEnabled(true);
        setEnabled(false);
    }
    protected void hostMultiplayer() {
        log.info("hostMultiplayer()");

        // Select a world to host
        WorldListState state = getChild(WorldListState.class);
        activeChild = state;
        state.selectWorld("Select Host World",
                          (world)->setupHosting(world));
    }

    /**
     * On success the menu is disabled and its windows removed; on a RuntimeException the menu
     * stays up, the error is shown, and the world that was opened for the game is closed off the
     * GUI thread.
     */
    protected void startSinglePlayer( WorldManager world ) {
        log.info("startSinglePlayer(" + world + ")");
        try {
            getState(NetworkState.class).startSinglePlayer(world, null);
            setEnabled(false);
        } catch( RuntimeException e ) {
            log.error("Error starting single player game", e);
            getState(GuiState.class).showError("Error Starting Single Player", e.getMessage(), e);

            // Should close the world in another thread so as to
            // not cause any delays in the gui
            new Thread(()->world.close()).start();
        }
    }
    /**
     * Skips the world list and loads the saved world directory directly, with the same
     * startSinglePlayer callback as a fresh selection.
     */
    protected void continueSinglePlayer() {
        log.info("continueSinglePlayer():" + lastGame);
        if( lastGame == null )
            return;

        getState(WorldListState.class).loadWorld(lastGame.worldDir, (world)->startSinglePlayer(world));
    }

    /**
     * Same success and failure handling as startSinglePlayer, but the world goes to HostSetupState
     * instead of NetworkState.
     */
    protected void setupHosting( WorldManager world ) {
        log.info("setupHosting(" + world + ")");
        try {
            getState(HostSetupState.class).setupHosting(world);
            setEnabled(false);
        } catch( RuntimeException e ) {
            log.error("Error initializing hosting", e);
            getState(GuiState.class).showError("Error Initializing Hosting", e.getMessage(), e);

            // Should close the world in another thread so as to
            // not cause any delays in the gui
            new Thread(()->world.close()).start();
        }
    }

    /**
     * Opens the settings state on top of the menu without disabling it or tracking it in
     * activeChild.
     */
    protected void settings() {
        log.info("settings()");
        getState(GameSettingsState.class).setEnabled(true);
    }

    @Override
    protected void initialize(Application app) {

        // The true argument makes getState fail here if ConfigurationState is not attached,
        // instead of a null failing later.
        config = getState(ConfigurationState.class, true);
        lastGame = config.getGameInfo("lastGame");

        SoundState sounds = getState(SoundState.class, true);
        sounds.registerSound(SOUND_MENU_MUSIC, "Music/zenratia-theme-celtic.ogg");
        sounds.registerSound(SOUND_MENU_AMBIENT, "Sounds/Ambient/Fire_Logs_Burning_in_Grate_3.ogg");
        sounds.registerSound(SOUND_PAPER_CLICK, "Sounds/Effects/paper-small.wav");
        sounds.registerSound(SOUND_CLICK, "Sounds/Effects/ShortClick.wav");
        sounds.registerSound(SOUND_LOADING_MUSIC, "Music/loading-music2.ogg");

        mainWindow = new Container(new ElementId("window"));
        Label title = mainWindow.addChild(new Label(""));
        title.setIcon(new IconComponent("Interface/zenratia-title-smaller.png"));
        // Reading the computed size and setting it back pins the title's preferred size to the
        // icon's current size.
        Vector3f pref = title.getPreferredSize();
        title.setPreferredSize(pref);

        Container menu = mainWindow.addChild(new Container());

        // The Continue entry exists only when a last game was saved, so continueSinglePlayer's
        // null check is a second guard.
        if( lastGame != null ) {
            menu.addChild(new ActionButton(new CallMethodAction("Continue Last World...", this, "continueSinglePlayer")));
        }

        // CallMethodAction invokes the named method by reflection, so renaming singlePlayer or the
        // other menu methods breaks the button only at run time; with no label given, the button
        // text comes from the method name.
        menu.addChild(new ActionButton(new CallMethodAction(this, "singlePlayer")));

        menu.addChild(new ActionButton(new CallMethodAction(this, "joinMultiplayer")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "hostMultiplayer")));

        menu.addChild(new ActionButton(new CallMethodAction(this, "settings")));

        // Calls stop on the Application itself, ending the program.
        ActionButton exit = mainWindow.addChild(new ActionButton(new CallMethodAction("Exit Game", app, "stop")));
        exit.setInsets(new Insets3f(10, 10, 10, 10));

        ElementId helpId = new ElementId("help");
        // Style ids are children of "help", so the window and label are styled as help.window and
        // help.label.
        help = new Container(new BorderLayout(), helpId.child("window"));
        help.addChild(new Label("To start a new game:\n" 
                                       + "1) Select 'Single Player...'\n"
                                       + "2) Click 'Create New World'\n"
                                       + "3) Enter a name and a numeric seed.\n"
                                       + "4) Optionally click 'Preview'\n"
                                       + "5) Click 'Generate'\n"
                                       + "6) Click 'Create Character'\n"
                                       + "7) Fill in the info and click 'Create'\n"
                                       + "8) Select the character and press 'Play'", helpId.child("label")));
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(mainWindow);

        // Focus goes to the main window so the menu buttons take keyboard and gamepad navigation.
        GuiGlobals.getInstance().requestFocus(mainWindow);

        gui.attachChild(help);

        // Positions are recomputed on every enable so the windows follow the current GUI size.
        resetPosition();
        
        if( firstTime ) {
            // The warning popup is queued to show after the main screen is up.
            // The warning should only appear once.
            firstTime = false;
            getApplication().enqueue(()-> { 
                        messagePopup("Warning: Engine Test Build", 
                                "WARNING: This is a test build and not a fully functional game.\n\n" +
                                "While the world data format is 99% stable, there are not yet any\n"+
                                "guarantees that the things you build will be compatible with the\n"+
                                "next version of the engine.\n\n"+
                                "Also, the world fractal will definitely change in a future version\n"+
                                "and make current terrain no longer 'fit' even if the data format\n"+
                                "doesn't change.\n\n"+
                                "Build cool things but remember that they may be locked to this "+
                                "engine version."); 
                    });
        }

        SoundState sounds = getState(SoundState.class);
        // The isPlaying checks keep the music and ambient track from restarting when the menu is
        // re-enabled while they still play.
        if(!sounds.isPlaying(SOUND_MENU_MUSIC)) {
            sounds.playMusic(SOUND_MENU_MUSIC, 2);
        }
        if(!sounds.isPlaying(SOUND_MENU_AMBIENT)) {
            sounds.playAmbient(SOUND_MENU_AMBIENT, 2).setLooping(true);
        }
    }

    @Override
    public void update( float tpf ) {
        // Polled each frame because the child states do not call back when they close; only the
        // transition to disabled matters.
        if( activeChild != null ) {
            if( !activeChild.isEnabled() ) {
                // The child state has closed, so take the focus back
                GuiGlobals.getInstance().requestFocus(mainWindow);
                activeChild = null;
            }
        }
    }

    @Override
    protected void onDisable() {
        // Removes both windows but leaves the menu music and ambient sounds playing.
        mainWindow.removeFromParent();
        help.removeFromParent();
    }

    protected void resetPosition() {
        // Lemur panels hang downward from their translation, so y is the window's top edge; with a
        // 720 high screen and a 300 high menu at scale 1, y = 432 + 150 = 582, placing the
        // window's centre at 60% of the screen height.
        Vector2f screen = getState(GuiState.class, true).getGuiSize();

        // Position the main menu
        Vector3f pref = mainWindow.getPreferredSize().clone().mult(mainWindow.getLocalScale().x);
        // The preferred size is multiplied by the x scale because the window may be scaled and the
        // offset must be in screen units.
        float y = screen.y * 0.6f + pref.y * 0.5f;
        mainWindow.setLocalTranslation(100, y, 0);

        // Position the help window
        pref = help.getPreferredSize();
        // Places the help window's top-right corner 10 units in from the screen's top-right
        // corner; its size is not scaled.
        help.setLocalTranslation(screen.x - pref.x - 10, screen.y - 10, 0);
    }
}
