/*
 * Plays a single-player game on a headless client whose keyboard input comes from the test, then
 * checks what the in-game keys do. Before each test a new world gets water in the three cells from
 * its spawn point upward. The app then closes its opening popup, sets up the default mappings and
 * the typing filter, and starts the single-player host. It creates a character in the lobby and
 * enters the game. GameApp replaces the headless context's keyboard with a queue the test fills,
 * and press and type advance frames between events so each one is processed in turn. Helpers find
 * the character's items by name in the world's entity data and buttons by their text.
 */
package zenratia.client.ui;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppState;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.NullContext;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.Main;
import zenratia.client.MainGameFunctions;
import zenratia.client.MainMenuState;
import zenratia.client.MenuTestApp;
import zenratia.client.PostProcessingState;
import zenratia.client.net.LobbyState;
import zenratia.client.net.NetworkState;
import zenratia.client.ui.map.MapToolState;
import zenratia.client.ui.map.MapViewState;
import zenratia.client.view.input.BlockTypeSelectionState;
import zenratia.es.ContainedIn;
import zenratia.es.CustomMapMarker;
import zenratia.es.ObjectName;
import zenratia.world.WorldManager;

/**
 *  The in-game keys of a single player game on the real client and server
 *  stand-in, with the character's head under water: Esc opens the in-game
 *  menu whose Leave World returns to the main menu and takes the game's
 *  debug rows and underwater look with it, F1 shows the help, I shows the
 *  character's backpack with its tools, Hold from a tool's options
 *  switches the tool in hand, E opens the block palette of the held
 *  tool and the keys that type into a text field run no game function.
 */
public class GameSessionKeysTest {

    /**
     * Milliseconds allowed for each wait condition.
     */
    private static final long TIMEOUT = 30000;

    @TempDir
    Path temp;

    private GameApp app;
    private WorldManager world;
    private EntityId avatar;

    @BeforeEach
    public void enterWorld() throws Exception {
        // Single player always uses this port
        assertTrue(isFree(8969), "port 8969 is in use");
        world = WorldManager.createWorld(temp.resolve("keys").toFile(), "Keys", 42);
        // The character starts with its head under water
        Vec3i spawn = world.getInfo().getSpawnPoint().floor();
        // The water block type is looked up by its name and shape.
        int water = BlockTypeIndex.findType(new BlockName("water", "cube"));
        for( int y = 0; y < 3; y++ ) {
            world.getWorld().setWorldCell(spawn.add(0, y, 0), water);
        }

        app = new GameApp();
        AppSettings settings = new AppSettings(true);
        // With a null audio renderer the headless app starts without sound.
        settings.setAudioRenderer(null);
        app.setSettings(settings);
        // The overridden start below installs the test keyboard before the context is created.
        app.start(JmeContext.Type.Headless, true);
        app.waitFor("warning popup", TIMEOUT, () -> app.popupTitle() != null);
        app.run(() -> {
            app.closePopup();
            // The key bindings as Main sets them up
            app.getInputManager().deleteMapping(SimpleApplication.INPUT_MAPPING_EXIT);
            MainGameFunctions.initializeDefaultMappings(GuiGlobals.getInstance().getInputMapper());
            KeyInput keys = app.getContext().getKeyInput();
            // From here every key event passes through TypingKeyFilter before the input manager;
            // the text-field test relies on this.
            keys.setInputListener(new Main.TypingKeyFilter(keys, app.getInputManager()));
            getState(NetworkState.class).startSinglePlayer(world, null);
        });
        waitForEnabled(LobbyState.class);
        app.run(() -> {
            app.find(TextField.class).get(0).setText("Key Hero");
            app.clickMethod("createCharacter");
        });
        // The new character counts as made once the lobby's first list box has a selection.
        app.waitFor("new character", TIMEOUT,
                    () -> app.find(ListBox.class).get(0).getSelectionModel().getSelection() != null);
        app.run(() -> app.clickMethod("play"));
        app.waitFor("game session", TIMEOUT, () -> getState(GameSessionState.class) != null
                                                    && getState(GameSessionState.class).getGameSession() != null);
        // The avatar is read only after the session exists, since getGameSession is null until
        // then.
        avatar = app.call(() -> getState(GameSessionState.class).getGameSession()).getAvatar();
    }

    @AfterEach
    public void cleanup() {
        if( app != null ) {
            app.stop(true);
        }
    }

    @Test
    public void escOpensMenuAndLeaveWorldReturnsToMainMenu() {
        // The game's debug rows, counted by their "Pos" row
        Supplier<Integer> posRows = () -> {
            int[] count = new int[1];
            getState(DebugHudState.class).getHudRoot().depthFirstTraversal(s -> {
                // Each label reading exactly "Pos: " counts as one set of the game's debug rows; a
                // count of 1 means they are shown once.
                count[0] += s instanceof Label && "Pos: ".equals(((Label)s).getText()) ? 1 : 0;
            });
            return count[0];
        };
        app.waitFor("debug rows", TIMEOUT, () -> posRows.get() == 1);
        // The water placed at the spawn should turn on the underwater filter once the session
        // runs.
        app.waitFor("underwater look", TIMEOUT, () -> getState(PostProcessingState.class).getUnderwaterFilter().isEnabled());

        app.press(KeyInput.KEY_ESCAPE);
        waitForEnabled(InGameMenuState.class);

        app.run(() -> app.clickMethod("leaveWorld"));
        waitForEnabled(MainMenuState.class);
        // Leaving detaches both the session state and the in-game menu state, so getState returns
        // null for each.
        assertNull(app.call(() -> getState(GameSessionState.class)));
        assertNull(app.call(() -> getState(InGameMenuState.class)));
        // Two frames let the detach cleanup run before the HUD rows and the filter are checked.
        app.frames(2);
        assertEquals(0, app.call(posRows::get), "the game's debug rows are gone with it");
        assertFalse(app.call(() -> getState(PostProcessingState.class).getUnderwaterFilter().isEnabled()),
                    "the underwater look is gone with it");
    }

    @Test
    public void f1ShowsTheKeyBindings() {
        app.press(KeyInput.KEY_F1);
        waitForEnabled(HelpMenuState.class);
        assertTrue(app.call(() -> app.find(Label.class).stream().anyMatch(l -> "In-Game Help".equals(l.getText()))));

        // F1 toggles, so a second press disables the help again.
        app.press(KeyInput.KEY_F1);
        assertFalse(app.call(() -> getState(HelpMenuState.class).isEnabled()));
    }

    @Test
    public void iShowsThePlayersContainersWithTheirItems() throws Exception {
        // The backpack of the character's starting set and a tool in it
        EntityId bag = named("Backpack");
        EntityId item = named("Creator");

        app.press(KeyInput.KEY_I);
        waitForEnabled(ContainerViewState.class);
        // On the first opening the item view may appear only after the entities arrive, so the
        // test waits for it.
        app.waitFor("item view", TIMEOUT, () -> getState(ContainerViewState.class).getItemView(item) != null);

        // Closed and opened again, now with the entities known at once
        app.press(KeyInput.KEY_I);
        assertFalse(app.call(() -> getState(ContainerViewState.class).isEnabled()));
        app.press(KeyInput.KEY_I);
        waitForEnabled(ContainerViewState.class);
        // The backpack's view is attached to the scene, and the tool's model carries its object
        // name as user data.
        assertNotNull(app.call(() -> getState(ContainerViewState.class).getItemView(bag).getParent()));
        assertEquals("Creator", app.call(() -> getState(ContainerViewState.class).getItemView(item)
                                                 .getModel().getUserData("objectName")));
    }

    @Test
    public void holdFromAnItemsOptionsSwitchesTheTool() {
        EntityId bag = named("Backpack");
        EntityId block = named("Block");
        app.press(KeyInput.KEY_I);
        waitForEnabled(ContainerViewState.class);
        app.waitFor("item view", TIMEOUT, () -> getState(ContainerViewState.class).getItemView(block) != null);

        // Asked for as a right click on the item asks, then chosen
        app.run(() -> getState(ContainerViewState.class).getItemView(bag).runAction("itemActions", block));
        app.waitFor("Hold", TIMEOUT, () -> button("Hold") != null);
        app.run(() -> button("Hold").click());
        app.press(KeyInput.KEY_I);
        app.waitFor("block tool", TIMEOUT, () -> block.equals(getState(BlockTypeSelectionState.class).getTool()));

        // Holding the held item again puts the hand back
        app.press(KeyInput.KEY_I);
        waitForEnabled(ContainerViewState.class);
        app.run(() -> getState(ContainerViewState.class).getItemView(bag).runAction("itemActions", block));
        app.waitFor("Hold", TIMEOUT, () -> button("Hold") != null);
        app.run(() -> button("Hold").click());
        app.press(KeyInput.KEY_I);
        app.waitFor("hand", TIMEOUT, () -> getState(BlockTypeSelectionState.class).getTool() == null);
    }

    @Test
    public void eOpensThePaletteOfTheHeldTool() {
        // A new character holds its digger
        app.waitFor("tool", TIMEOUT, () -> getState(BlockTypeSelectionState.class).getTool() != null);

        app.press(KeyInput.KEY_E);
        // The palette is the same BlockTypeSelectionState that holds the tool, now enabled by E.
        waitForEnabled(BlockTypeSelectionState.class);
    }

    @Test
    public void keysThatTypeIntoATextFieldRunNoGameFunction() {
        // Functions that turn Positive while the listener is added are recorded. The list is
        // copy-on-write because it is filled on the app's thread and read on the test's.
        List<FunctionId> ran = new CopyOnWriteArrayList<>();
        app.run(() -> GuiGlobals.getInstance().getInputMapper().addStateListener((function, state, tpf) -> {
            if( state == InputState.Positive ) {
                ran.add(function);
            }
        }, MainGameFunctions.F_PLAYER_EQUIPMENT, MainGameFunctions.F_INVENTORY, MainGameFunctions.F_DETAIL,
           MainGameFunctions.F_MAP, MainGameFunctions.F_JOURNAL, MainGameFunctions.F_TIME_DEBUG));

        // A chat line typed into the console and sent with Enter
        app.press(KeyInput.KEY_RETURN);
        // Enter opens the console; the wait ends when Lemur reports a TextField as the current
        // focus.
        app.waitFor("console", TIMEOUT, () -> GuiGlobals.getInstance().getCurrentFocus() instanceof TextField);
        app.type("time mejif");
        app.press(KeyInput.KEY_RETURN);
        // The sent line shows up as a label ending in ">" followed by the typed text.
        app.waitFor("chat line", TIMEOUT, () -> app.getGuiNode().descendantMatches(Label.class).stream()
                                                   .anyMatch(l -> l.getText().endsWith(">time mejif")));
        // Nothing was recorded, so none of the typed letters reached a listened function while the
        // console had focus.
        assertEquals(List.of(), ran);

        // Outside a text field M opens the map, where a marker is named
        app.press(KeyInput.KEY_M);
        waitForEnabled(MapViewState.class);
        app.waitFor("Markers tool", TIMEOUT, () -> button("Markers") != null);
        // Choosing the Markers tool and left-clicking its layer at x 10, z 10 asks for a new
        // marker there.
        app.run(() -> button("Markers").click());
        app.run(() -> getState(MapToolState.class).getMapToolLayer("marker")
                          .click(MouseInput.BUTTON_LEFT, new Vec3d(10, 64, 10), null));
        // The marker editor counts as open once any text field is on screen.
        app.waitFor("marker editor", TIMEOUT, () -> !app.find(TextField.class).isEmpty());
        TextField name = app.call(() -> app.find(TextField.class).get(0));
        // Focus moves to the name field so the typed keys go into it.
        app.run(() -> GuiGlobals.getInstance().requestFocus(name));
        app.type("Home Time");
        assertEquals("Home Time", app.call(name::getText));
        // Only the M press ran a function. Typing "Home Time", whose letters include two m's,
        // added nothing.
        assertEquals(List.of(MainGameFunctions.F_MAP), ran);
        assertNotNull(app.call(name::getParent), "the editor is still open");
        app.run(() -> button("Create").click());
        // The marker counts as created once the world has an entity with Name "Home Time" and a
        // CustomMapMarker.
        app.waitFor("marker", TIMEOUT, () -> world.getEntityData().findEntity(
                Filters.fieldEquals(Name.class, "name", "Home Time"), Name.class, CustomMapMarker.class) != null);
    }

    /**
     *  The character's item with the name.
     */
    protected EntityId named( String name ) {
        EntityData ed = world.getEntityData();
        // Every entity with ContainedIn and ObjectName is scanned, and each name is resolved
        // through the entity data. The first match's id is returned, or null if none matches. The
        // set is released in finally, also on the early return.
        EntitySet items = ed.getEntities(ContainedIn.class, ObjectName.class);
        try {
            for( Entity e : items ) {
                if( name.equals(e.get(ObjectName.class).getName(ed)) ) {
                    return e.getId();
                }
            }
            return null;
        } finally {
            items.release();
        }
    }

    /**
     *  The button on screen with the text or null.
     */
    protected Button button( String text ) {
        return app.find(Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    protected void waitForEnabled( Class<? extends AppState> type ) {
        app.waitFor(type.getSimpleName(), TIMEOUT, () -> getState(type) != null && getState(type).isEnabled());
    }

    protected <T extends AppState> T getState( Class<T> type ) {
        return app.getStateManager().getState(type);
    }

    private static boolean isFree( int port ) {
        try( ServerSocket s = new ServerSocket(port) ) {
            return true;
        } catch( Exception e ) {
            return false;
        }
    }

    /**
     *  The menu test client with the other states Main joins that the game
     *  session uses, and a keyboard the test types on.
     */
    private static class GameApp extends MenuTestApp {
        /**
         * The keyboard whose events list press and type fill. getKeyName compares the code with
         * each letter's key code from a to z and returns that letter, or null for any other key.
         */
        private SessionUiTestApp.TestKeyInput keys = new SessionUiTestApp.TestKeyInput() {
            // As LWJGL 3's, the name of a key that types a letter only
            @Override
            public String getKeyName( int keyCode ) {
                for( char c = 'a'; c <= 'z'; c++ ) {
                    if( keyCode == keyCode(c) ) {
                        return String.valueOf(c);
                    }
                }
                return null;
            }
        };

        public GameApp() {
            // The states are attached in the constructor, so they are present from the app's first
            // frame.
            getStateManager().attachAll(new PostProcessingState(), new DebugHudState(),
                                        new CommandConsoleState(), new MessageState(),
                                        new GameSettingsState(),
                                        new JobState("regularWorkers", 2, 1),
                                        new JobState("priorityWorkers", 2, 1),
                                        new JobState("backgroundWorkers", 1, 1),
                                        new com.simsilica.mworld.view.ProgressState());
        }

        @Override
        public void start( JmeContext.Type type, boolean waitFor ) {
            // The NullContext hands out the test keyboard; it is then given the app's settings and
            // the app as its listener, and created, waiting for it when asked.
            context = new NullContext() {
                @Override
                public KeyInput getKeyInput() {
                    return keys;
                }
            };
            context.setSettings(settings);
            context.setSystemListener(this);
            context.create(waitFor);
        }

        /**
         *  Presses and releases the key a few frames apart.
         */
        public void press( int keyCode ) {
            // Both events carry the character '\0', so press sends only the key code.
            keys.events.add(new KeyInputEvent(keyCode, '\0', true, false));
            frames(2);
            keys.events.add(new KeyInputEvent(keyCode, '\0', false, false));
            frames(2);
        }

        /**
         *  Types the letters and spaces as LWJGL 3 sends them: each key's
         *  press without its character, then the character on its own.
         */
        public void type( String text ) {
            for( char c : text.toCharArray() ) {
                // Each letter goes out as a key press with no character, then as a separate
                // KEY_UNKNOWN event carrying only the character. A filter has to pair the two to
                // see what was typed.
                keys.events.add(new KeyInputEvent(keyCode(c), '\0', true, false));
                keys.events.add(new KeyInputEvent(KeyInput.KEY_UNKNOWN, c, true, false));
                frames(2);
                keys.events.add(new KeyInputEvent(keyCode(c), '\0', false, false));
                frames(2);
            }
        }

        private static int keyCode( char c ) {
            try {
                // Space maps to KEY_SPACE; any other character looks up the KeyInput field named
                // KEY_ plus its upper-case form, so 'h' gives KEY_H, and a character with no such
                // field raises IllegalArgumentException.
                return c == ' ' ? KeyInput.KEY_SPACE
                                : KeyInput.class.getField("KEY_" + Character.toUpperCase(c)).getInt(null);
            } catch( ReflectiveOperationException e ) {
                throw new IllegalArgumentException("No key for:" + c, e);
            }
        }
    }
}
