/*
 * Starts the client's menu app states in a headless jME context and lets a test thread drive them.
 * call and run queue work on the render thread and block until it is done. frames waits on a
 * counter that every update increments. waitFor alternates a condition check on the render thread
 * with a wait of one frame. find walks the GUI glass root for components of a type, and
 * buttonMethods and clickMethod use it to locate CallMethodAction buttons by method name.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.audio.AudioContext;
import com.jme3.audio.Listener;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanel;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.state.BlackboardState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import zenratia.client.net.NetworkState;
import zenratia.client.sound.NullAudioRenderer;
import zenratia.client.sound.SoundState;

import static org.junit.jupiter.api.Assertions.fail;

/**
 *  A headless client with the menu states joined as Main joins them.
 */
public class MenuTestApp extends SimpleApplication {

    /**
     * The render thread writes it in simpleUpdate and test threads read it in frames, hence
     * volatile.
     */
    private volatile long frameCount;

    public MenuTestApp() {
        super(new ConfigurationState(), new BlackboardState("global"), new GuiState(),
              new PerspectiveGuiState(), new OptionPanelState(),
              new NetworkState(), new MainMenuState(), new SoundState(), new ProgressState());
    }

    public static MenuTestApp startHeadless() {
        MenuTestApp app = new MenuTestApp();
        AppSettings settings = new AppSettings(true);
        // With no audio renderer configured there is no sound device, and initialize installs a
        // NullAudioRenderer in its place.
        settings.setAudioRenderer(null);
        settings.setGammaCorrection(false);
        app.setSettings(settings);
        app.setShowSettings(false);
        // Passing true blocks until the context is created, and the three frames then let the
        // states attach and initialize.
        app.start(JmeContext.Type.Headless, true);
        app.frames(3);
        return app;
    }

    @Override
    public void initialize() {
        super.initialize();
        // As Main does without audio
        if( audioRenderer == null ) {
            // Runs only when super.initialize left no renderer, as happens under the null audio
            // setting.
            audioRenderer = new NullAudioRenderer();
            AudioContext.setAudioRenderer(audioRenderer);
            listener = new Listener();
            audioRenderer.setListener(listener);
        }
    }

    @Override
    public void simpleUpdate( float tpf ) {
        frameCount++;
    }

    @Override
    public void simpleInitApp() {
        // Lemur leaves out its input, focus and popup states in jME's headless
        // context; the menus need them.
        GuiGlobals.setInstance(new GuiGlobals(this) {
            @Override
            protected boolean isHeadless( Application app ) {
                return false;
            }
        });
        BaseStyles.loadStyleResources("/Interface/zenratia-ui.groovy");
        // The paper style from the loaded style resources becomes the default for GUI elements
        // built afterwards.
        GuiGlobals.getInstance().getStyles().setDefaultStyle("paper");
    }

    public <T> T call( Callable<T> task ) {
        try {
            // (jME's timed get() takes a null result for a time-out)
            return enqueue(task).get();
        } catch( Exception e ) {
            // Any failure, including an exception thrown by the task itself, is rethrown
            // unchecked, so tests need no throws clause.
            throw new RuntimeException("Error running on the render thread", e);
        }
    }

    public void run( Runnable task ) {
        call(() -> { task.run(); return null; });
    }

    /**
     *  Waits for the given number of whole frames (updates) to pass.
     */
    public void frames( int count ) {
        // The target counts from the current frame count, so frames(1) returns after the next
        // update.
        long target = frameCount + count;
        // The fixed 60 second limit fails the test if updates stop, for example after the app has
        // stopped.
        long end = System.currentTimeMillis() + 60000;
        while( frameCount < target ) {
            if( System.currentTimeMillis() > end ) {
                fail("The application stopped updating");
            }
            try {
                Thread.sleep(5);
            } catch( InterruptedException e ) {
                throw new RuntimeException(e);
            }
        }
    }

    public void waitFor( String what, long timeoutMs, BooleanSupplier condition ) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition runs on the render thread, so it can read scene and state objects while no
        // update is running.
        while( !call(() -> condition.getAsBoolean()) ) {
            if( System.currentTimeMillis() > end ) {
                fail("Timed out waiting for:" + what);
            }
            frames(1);
        }
    }

    public <T> List<T> find( Class<T> type ) {
        List<T> result = new ArrayList<>();
        // Only the raw glass root of the perspective GUI is searched, so elements attached
        // anywhere else are not found.
        Spatial root = getStateManager().getState(PerspectiveGuiState.class).getRawGlassRoot();
        root.depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                result.add(type.cast(s));
            }
        });
        return result;
    }

    /**
     *  The method names of the CallMethodAction buttons on screen.
     */
    public List<String> buttonMethods() {
        List<String> result = new ArrayList<>();
        for( ActionButton b : find(ActionButton.class) ) {
            // Buttons with any other kind of action are skipped.
            if( b.getAction() instanceof CallMethodAction ) {
                result.add(((CallMethodAction)b.getAction()).getMethodName());
            }
        }
        return result;
    }

    public void clickMethod( String method ) {
        for( ActionButton b : find(ActionButton.class) ) {
            if( b.getAction() instanceof CallMethodAction
                && method.equals(((CallMethodAction)b.getAction()).getMethodName()) ) {
                // Only the first matching button is clicked.
                b.click();
                return;
            }
        }
        // Reached only when no button matched, which fails the test.
        fail("No button for:" + method);
    }

    /**
     *  The title of the option popup shown or null.
     */
    public String popupTitle() {
        OptionPanel panel = getStateManager().getState(OptionPanelState.class).getCurrent();
        // getCurrent returns null when no popup is open.
        return panel == null ? null : panel.getTitle();
    }

    public void closePopup() {
        getStateManager().getState(OptionPanelState.class).close();
    }
}
