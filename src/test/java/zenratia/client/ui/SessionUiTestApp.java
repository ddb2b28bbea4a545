package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.input.KeyInput;
import com.jme3.input.RawInputListener;
import com.jme3.input.dummy.DummyKeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.NullContext;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.mblock.geom.GeometryFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.input.ActivationInputState;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

/**
 *  A headless client with the real session UI state machine, GUI states,
 *  player book and prompt state.  Key presses go through jME's input
 *  manager and Lemur's input mapper as real ones do.  The network session
 *  is a GameSession double that records the actions sent, and the
 *  activation input (mouse tools) is left out.
 */
public class SessionUiTestApp extends SimpleApplication {

    public final EntityId avatar = new EntityId(1);
    public final List<Object[]> actions = new CopyOnWriteArrayList<>();
    public final List<GameSessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    public final PlayerMenuState playerMenu = new PlayerMenuState();
    public final UserPromptState prompts = new UserPromptState();
    public final TestSession session = new TestSession();

    private TestKeyInput keys = new TestKeyInput();
    private volatile long frameCount;

    public SessionUiTestApp() {
        // An empty state array leaves out SimpleApplication's default states, such as the fly
        // camera and stats. No default state handles the test's keys.
        super(new AppState[0]);
    }

    public static SessionUiTestApp startHeadless() throws Exception {
        SessionUiTestApp app = new SessionUiTestApp();
        // Waits for the context to be created. The states are then attached on the render thread.
        app.start(JmeContext.Type.Headless, true);
        app.call(() -> {
            app.getStateManager().attach(new GuiState());
            app.getStateManager().attach(new PerspectiveGuiState());
            app.getStateManager().attach(app.new NoActivation());
            app.getStateManager().attach(app.playerMenu);
            app.getStateManager().attach(app.prompts);
            app.getStateManager().attach(app.session);
            return null;
        });
        // Three frames let the attached states initialize before the test touches them.
        app.frames(3);
        return app;
    }

    @Override
    public void start( JmeContext.Type type, boolean waitFor ) {
        // A context without a window whose keyboard the test types on.  It
        // does not call itself headless so that Lemur sets up its input
        // and popup handling as in the game.
        settings = new AppSettings(true);
        // A null audio renderer leaves audio out of the headless run.
        settings.setAudioRenderer(null);
        context = new NullContext() {
            @Override
            public JmeContext.Type getType() {
                return JmeContext.Type.Display;
            }

            @Override
            public KeyInput getKeyInput() {
                // The input manager reads this keyboard, so events queued by press() reach it as
                // real key events.
                return keys;
            }
        };
        context.setSettings(settings);
        context.setSystemListener(this);
        context.create(waitFor);
    }

    @Override
    public void simpleInitApp() {
        GuiGlobals.initialize(this);
        // Installs the game's default key mappings, so keys such as Tab act as they do in the
        // game.
        MainGameFunctions.initializeDefaultMappings(GuiGlobals.getInstance().getInputMapper());
    }

    /**
     *  Runs the task on the render thread and returns its result.  Failed
     *  assertions in the task fail the calling test.
     */
    public <T> T call( Callable<T> task ) throws Exception {
        try {
            // The task's throwable is wrapped once here and again by the future's get().
            return enqueue(() -> {
                try {
                    return task.call();
                } catch( Throwable t ) {
                    throw new ExecutionException(t);
                }
            }).get();
        } catch( ExecutionException e ) {
            // An assertion failure arrives as
            // ExecutionException(ExecutionException(AssertionFailedError)). Unwrapping twice
            // yields the AssertionFailedError itself.
            Throwable cause = e.getCause() instanceof ExecutionException ? e.getCause().getCause() : e.getCause();
            // Errors, including JUnit's assertion failures, are rethrown as they are, so the test
            // reports the original failure. Exceptions stay wrapped.
            if( cause instanceof Error ) {
                throw (Error)cause;
            }
            throw e;
        }
    }

    /**
     *  Waits until the application has run the number of frames.
     */
    public void frames( int count ) throws Exception {
        // The count is relative to the current frame. frameCount is written on the render thread
        // and is volatile so this thread sees it. There is no time limit.
        long end = frameCount + count;
        while( frameCount < end ) {
            Thread.sleep(2);
        }
    }

    @Override
    public void simpleUpdate( float tpf ) {
        // Only the render thread writes the counter, so the non-atomic increment loses no frames.
        frameCount++;
    }

    /**
     *  Presses and releases the key a few frames apart.
     */
    public void press( int keyCode ) throws Exception {
        // The press and the release are two frames apart, so they arrive in separate updates. Two
        // more frames follow, so the release is handled before press() returns.
        keys.events.add(new KeyInputEvent(keyCode, '\0', true, false));
        frames(2);
        keys.events.add(new KeyInputEvent(keyCode, '\0', false, false));
        frames(2);
    }

    /**
     *  The spatials of the type anywhere in the GUI.
     */
    public <T> List<T> find( Class<T> type ) {
        // Climbs from the popup state's GUI node to its top parent. Buttons anywhere under that
        // root are found, not only those in popups.
        Spatial root = GuiGlobals.getInstance().getPopupState().getGuiNode();
        while( root.getParent() != null ) {
            root = root.getParent();
        }
        List<T> result = new ArrayList<>();
        root.depthFirstTraversal(s -> {
            if( type.isInstance(s) ) {
                result.add(type.cast(s));
            }
        });
        return result;
    }

    /**
     *  A keyboard that sends the events the test adds.
     */
    static class TestKeyInput extends DummyKeyInput {
        private RawInputListener listener;
        /**
         * A concurrent queue, because the test thread adds events while the render thread polls
         * them.
         */
        ConcurrentLinkedQueue<KeyInputEvent> events = new ConcurrentLinkedQueue<>();

        @Override
        public void setInputListener( RawInputListener listener ) {
            this.listener = listener;
        }

        @Override
        public void update() {
            KeyInputEvent event;
            // Each update sends every queued event in order. The input manager must have set the
            // listener before the first event is queued.
            while( (event = events.poll()) != null ) {
                listener.onKeyEvent(event);
            }
        }
    }

    /**
     *  The real session state with its UI state machine and key bindings,
     *  without the world and network states it would otherwise start.
     */
    public class TestSession extends GameSessionState {
        /**
         * getAvatar and runAction are answered. hashCode, equals and toString go by identity, so
         * the proxy can sit in maps and sets. Any other method returns null, so it must not be one
         * with a primitive return type.
         */
        private GameSession gameSession = (GameSession)Proxy.newProxyInstance(
                GameSession.class.getClassLoader(), new Class<?>[] { GameSession.class },
                (proxy, method, args) -> {
                    switch( method.getName() ) {
                        case "getAvatar":
                            return avatar;
                        case "runAction":
                            // The argument array is kept as is. The tests read [0] as the target
                            // entity, [1] as the action name and [2] as the action's own
                            // arguments.
                            actions.add(args);
                            return null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "TestGameSession";
                        default:
                            return null;
                    }
                });

        public GeometryFactory geometryFactory;
        public EntityData entityData;

        public TestSession() {
            super(null, true);
        }

        @Override
        protected void initialize( Application app ) {
            // Only the UI state machine and key bindings are set up. The world and network states
            // are not started.
            configureUiStateMachine();
        }

        @Override
        public GameSession getGameSession() {
            return gameSession;
        }

        @Override
        public EntityData getEntityData() {
            return entityData;
        }

        @Override
        public GeometryFactory getGeometryFactory() {
            return geometryFactory;
        }

        @Override
        public void addGameSessionListener( GameSessionListener l ) {
            // Recorded so a test can call these listeners as the server would.
            sessionListeners.add(l);
        }

        @Override
        public void removeGameSessionListener( GameSessionListener l ) {
            sessionListeners.remove(l);
        }
    }

    /**
     *  The mouse tools are not part of these tests.
     */
    private class NoActivation extends ActivationInputState {
        @Override
        protected void initialize( Application app ) {
        }

        @Override
        protected void cleanup( Application app ) {
        }

        @Override
        protected void onEnable() {
        }

        @Override
        protected void onDisable() {
        }

        @Override
        public void update( float tpf ) {
        }
    }
}
