/*
 * Client entry point. main reads the startup settings, sizes the three job pools from the core
 * count, and builds the window settings before creating the application, whose constructor
 * attaches every app state, including job states built from those pool sizes. simpleInitApp
 * removes JME's default Escape and stats mappings, writes system info, sets up Lemur input
 * mappings, the typing key filter and styles. Each frame is tagged for logging and long frames are
 * warned about. handleError shows an error dialog and stops the app, handing the dialog a latch
 * that opens once any hosted game's systems have shut down.
 */
package zenratia.client;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.AppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.audio.AudioContext;
import com.jme3.audio.Listener;
import com.jme3.input.KeyInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.event.DefaultRawInputListener;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.lemur.style.Styles;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MemoryDebugState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;
import com.simsilica.util.LogAdapter;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import zenratia.SystemInfo;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 *  Main entry point for the Zenratia client.
 *
 */
public class Main extends SimpleApplication {

    static Logger log = LoggerFactory.getLogger(Main.class);

    private static final File SYSTEM_INFO = new File("system-info.txt");

    /**
     * These values only apply if the class is constructed before main recomputes them.
     */
    private static int regularPoolSize = 4;
    private static int priorityPoolSize = 4;
    private static int backgroundPoolSize = 2;
    
    /**
     * Sorted by key; holds the startup settings plus the computed thread counts, and is passed to
     * SystemInfo.
     */
    private static Map<String,Object> configSettings = new TreeMap<>();

    private static final long NANOS_PER_MS = 1000000L;
    private static final long NANOS_PER_SECOND = 1000000000L;

    public static void main( String... args ) throws Exception {

        // Initialize the logging adapter before anything else logs.
        LogAdapter.initialize();

        ZenratiaConfig config = ZenratiaConfig.getInstance();
        configSettings.putAll(config.getStartupSettings());

        // Size the job pools from the number of available cores.
        int cores = Runtime.getRuntime().availableProcessors();
        double regularFactor = config.getStartupSettingDouble("PoolSize.RegularScale", 0.25);
        double priorityFactor = config.getStartupSettingDouble("PoolSize.PriorityScale", 0.50);
        double backgroundFactor = config.getStartupSettingDouble("PoolSize.BackgroundScale", 0.25);                               
        // Rounds and then floors at one thread. With 8 cores the pools get 2, 4 and 2 threads;
        // with 1 core, 0.25 rounds to 0 and is raised to 1, and 0.5 rounds to 1.
        regularPoolSize = (int)Math.max(1L, Math.round(regularFactor*cores));
        priorityPoolSize = (int)Math.max(1L, Math.round(priorityFactor*cores));
        backgroundPoolSize = (int)Math.max(1L, Math.round(backgroundFactor*cores));
        
        configSettings.put("threadCount[regular]", regularPoolSize);
        configSettings.put("threadCount[priority]", priorityPoolSize);
        configSettings.put("threadCount[background]", backgroundPoolSize);
        
        // Must come after the pool sizes are set, because the constructor reads the static fields.
        Main main = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setWidth(1280);
        settings.setHeight(720);
        settings.setVSync(true);
        settings.setGammaCorrection(false);
        
        // Load any saved user settings over the defaults.
        settings.load("Zenratia");
        // The title is set after loading, so a saved title cannot replace it.
        settings.setTitle("Zenratia");
        
        // Keep JME's joystick setting in line with our startup settings.
        boolean enableJoysticks = config.getStartupSetting("joysticks.enabled", true);
        // Without joysticks enabled here, the joystick mappings of MainGameFunctions never fire.
        settings.setUseJoysticks(enableJoysticks);
        log.info("joysticks enabled:" + enableJoysticks);
         
        settings.setSettingsDialogImage("/Interface/zenratia-test-title.png");
        
        // Optionally run without an audio renderer.
        Boolean disableAudio = config.getStartupSetting("DisableAudio", Boolean.FALSE);
        if( disableAudio ) {
            // A null audio renderer makes JME skip audio setup, and initialize then installs
            // NullAudioRenderer.
            settings.setAudioRenderer(null);
        }
        log.info("audio renderer:" + settings.getAudioRenderer());

        main.setSettings(settings);
        main.start();
    }
    
    public Main() {
        // States are attached in this order; the JobState pool sizes come from the static fields
        // as they stand at construction time.
        super( new StatsAppState(), new DebugKeysAppState()
             , new BasicProfilerState(false)
             , new ConfigurationState()
             , new BlackboardState("global")
             , new GuiState()
             , new PerspectiveGuiState()
             , new PostProcessingState()
             , new OptionPanelState()
             , new DebugHudState()
             , new MemoryDebugState()
             , new CommandConsoleState()
             , new MessageState()
             , new NetworkState()
             , new MainMenuState()
             , new GameSettingsState()
             , new SoundState()
             , new JobState("regularWorkers", regularPoolSize, 1) 
             , new JobState("priorityWorkers", priorityPoolSize, 1)
             , new JobState("backgroundWorkers", backgroundPoolSize, 1)
             , new ProgressState()
             , new com.simsilica.mworld.view.ProgressState()
             , new ScreenshotAppState("", System.currentTimeMillis())
             );
    }
    
    @Override
    public void initialize() {     
        // After the base initialization, audioRenderer is null only when the settings named no
        // audio renderer.
        super.initialize();

        // Fall back to a null renderer when audio is disabled.
        if( audioRenderer == null )
            initNullAudio();
    }

    /**
     * Installs a renderer and listener that do nothing, so code that expects an audio renderer and
     * listener still finds them.
     */
    protected void initNullAudio() {
        log.info("Need to initialize a null audio renderer...");
        audioRenderer = new NullAudioRenderer();
        AudioContext.setAudioRenderer(audioRenderer);
        listener = new Listener();
        audioRenderer.setListener(listener);
    }
    
    public void simpleInitApp() {
    
                
        // Frees Escape from JME's default quit mapping so that the input mapper can bind it to the
        // game menu.
        if( inputManager.hasMapping(INPUT_MAPPING_EXIT) ) {
            inputManager.deleteMapping(INPUT_MAPPING_EXIT);
        }
    
        // Write out 'system info' to file.
        SystemInfo.initialize(getContext(), configSettings)
                .write(SYSTEM_INFO);
                
        setPauseOnLostFocus(false);
        setDisplayFps(false);
        setDisplayStatView(false);
        // StatsAppState adds a hide-stats mapping; it is removed so that the stats toggle goes
        // through the F_JME_STATS mapping instead.
        if( stateManager.getState(StatsAppState.class) != null ) {
            inputManager.deleteMapping(INPUT_MAPPING_HIDE_STATS);
        }        
        
        // Must come before getInstance and any input mapper use.
        GuiGlobals.initialize(this);
        GuiGlobals globals = GuiGlobals.getInstance();
        // Defaults are added only for functions that have no mappings yet.
        MainGameFunctions.initializeDefaultMappings(globals.getInputMapper());
        // The delegate calls the named method on the target object when the function is triggered.
        globals.getInputMapper().addDelegate(MainGameFunctions.F_JME_STATS, 
                                             stateManager.getState(StatsAppState.class), "toggleStats");
        globals.getInputMapper().addDelegate(MainGameFunctions.F_CURSOR_RESET,
                                             this, "forceToggleCursor");        

        // LWJGL 3 sends a key's character in an event of its own, which a
        // focused text field takes, so the key's press would still run the
        // game function mapped to the key: the filter keeps it from them.
        KeyInput keys = context.getKeyInput();
        // Replaces the key input's listener, with the input manager as the delegate, so every key
        // event passes through the filter first.
        keys.setInputListener(new TypingKeyFilter(keys, inputManager));
                                             
        BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
        // The style resources are loaded first, because "paper" is defined by them.
        globals.getStyles().setDefaultStyle("paper");
        
        Styles styles = globals.getStyles();
        Attributes attrs = styles.getSelector(DebugHudState.CONTAINER_ID, "paper");
        // A null background leaves the debug HUD container without one, while names and values get
        // their own half-transparent black quads.
        attrs.set("background", null);

        attrs = styles.getSelector(DebugHudState.NAME_ID, "paper");
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        attrs.set("textHAlignment", HAlignment.Right);
        attrs.set("insets", new Insets3f(0, 0, 0, 0));
        
        attrs = styles.getSelector(DebugHudState.VALUE_ID, "paper");
        attrs.set("color", ColorRGBA.White);
        attrs.set("fontSize", 12);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        attrs.set("insets", new Insets3f(0, 0, 0, 0));
         
        // The prototype mod manager is attached only when its startup setting is true; it is off
        // by default.
        if( ZenratiaConfig.getInstance().getStartupSetting("prototypeMods.enabled", false) ) {
            getStateManager().attach(new PrototypeModManagerState()); 
        }

    }
    
    long lastTime = 0;
    /**
     * 16,666,666 ns is one frame at 60 fps.
     */
    long expectedFrameTime = 16666666; // 60 fps
    /**
     * With the multiplier the warning threshold is about 66.667 ms.
     */
    long expectedMultiplier = 4;
    long frame = 0;

    @Override
    public void simpleUpdate( float tpf ) {
    
        // Frame 42 gives "v00042"; the MDC value tags this thread's later log lines with the
        // frame.
        String frameText = String.format("v%05d", frame);
        ++frame;
        MDC.put("frame", frameText);

        // Warn about frames that take much longer than expected.
        long time = System.nanoTime();
        // The first frame has no previous time, so it is not measured.
        if( lastTime != 0 ) {
            long delta = (time - lastTime);
            // A 80,000,000 ns gap exceeds 66,666,664 ns and logs 66.667 ms against 80.000 ms.
            if( delta > expectedFrameTime * expectedMultiplier ) {
                log.warn( String.format("Detected frame lag exceeding: %.03f ms, calculated: %.03f ms, JME tpf: %.03f s", 
                            (expectedFrameTime * expectedMultiplier)/(double)NANOS_PER_MS, 
                            delta/(double)NANOS_PER_MS, tpf) );
            }
        }
        lastTime = time;
    }

    /**
     * The dialog is shown right away, but it gets a latch that opens only once a hosted game's
     * systems have stopped, or at once when there is no hosted game.
     */
    public void handleError( String errMsg, Throwable t ) {
        // Log the error, shut down, and pop up a dialog with it.
        log.error("Unexpected error:" + errMsg, t);

        CountDownLatch canExit = new CountDownLatch(1);

        // If we are hosting a game then wait for its systems to shut down.
        HostedGameState gameState = stateManager.getState(HostedGameState.class, false);
        if( gameState != null ) {
        
            // Use a monitor thread to wait for the GSM to stop
            // and to then release the canExit to tell our dialog
            // that it can close.
            GameSystemManager systems = gameState.getSystems();
            
            Thread monitor = new Thread(()->{
                try {
                    // Polls every 100 ms, and counts down the latch after the loop ends or is
                    // interrupted.
                    while( systems.isInitialized() ) {
                        log.info("GameSystemManager still initialized:" + systems.isInitialized());
                        Thread.sleep(100);
                    }
                } catch( InterruptedException e ) {
                    log.error("interrupted while waiting", e);
                }
                log.info("GameSystemManager finished shutting down.");
                canExit.countDown();
            });
            monitor.setName("GameSystemShutdownMonitor");
            // A daemon thread, so the wait cannot keep the JVM alive.
            monitor.setDaemon(true);
            monitor.start();            
        } else {
            // Nothing to wait for
            canExit.countDown();
        }

        ErrorDialog dialog = new ErrorDialog(errMsg, t, canExit);
        dialog.setVisible(true);
        // Stopping comes after the dialog is made visible, so the error is shown while the
        // application shuts down.
        stop();
    }

    /**
     *  Toggles the cursor visibility and forces the GUI cursor
     *  events to match.
     */
    public void forceToggleCursor() {                                                      
        // Cursor visibility and Lemur's cursor events are flipped together; the true argument
        // forces the GUI event state to follow.
        boolean enabled = getInputManager().isCursorVisible();
        getInputManager().setCursorVisible(!enabled);    
        GuiGlobals.getInstance().setCursorEventsEnabled(!enabled, true);
    }
    
    
    /**
     *  Passes the keyboard's events on except, while a text field has the
     *  focus, the presses of keys that type a character.  The field types
     *  from the character's own event.
     */
    public static class TypingKeyFilter extends DefaultRawInputListener {
        private KeyInput keys;
        private RawInputListener delegate;

        public TypingKeyFilter( KeyInput keys, RawInputListener delegate ) {
            this.keys = keys;
            this.delegate = delegate;
        }

        @Override
        public void onKeyEvent( KeyInputEvent evt ) {
            // All four conditions must hold to drop the event: a press, no character in the event,
            // a focused TextField, and a named key or space. Releases, character events and
            // presses while no text field has the focus are all passed on.
            if( evt.isPressed() && evt.getKeyChar() == 0
                && GuiGlobals.getInstance().getCurrentFocus() instanceof TextField
                && (evt.getKeyCode() == KeyInput.KEY_SPACE || keys.getKeyName(evt.getKeyCode()) != null) ) {
                return;
            }
            delegate.onKeyEvent(evt);
        }
    }

    /**
     * Logs joystick axis and button events and ignores all other input.
     */
    public class TestJoystickEventListener implements RawInputListener {
    
        public void beginInput() {  
            // We aint doing nuthin'!
        }
        
        public void endInput() {  
            // We aint doing nuthin'!
        }
        
        public void onJoyAxisEvent(JoyAxisEvent evt) {         
            log.info("onJoyAxisEvent(" + evt + ")");
       }
        
        public void onJoyButtonEvent(JoyButtonEvent evt) {         
            log.info("onJoyButtonEvent(button:" + evt.getButton() 
                                + ", buttonIndex:" + evt.getButtonIndex() 
                                + ", joyIndex:" + evt.getJoyIndex() 
                                + ", isPressed:" + evt.isPressed() + ")");
        }
        
        public void onKeyEvent(KeyInputEvent evt) {         
            // aint doing nuthin'
        }
        
        public void onMouseButtonEvent(MouseButtonEvent evt) {         
            // aint doing nuthin'
        }
        
        public void onMouseMotionEvent(MouseMotionEvent evt) {         
            // aint doing nuthin'
        }
        
        public void onTouchEvent(TouchEvent evt) {         
            // aint doing nuthin'
        }
    }
}
