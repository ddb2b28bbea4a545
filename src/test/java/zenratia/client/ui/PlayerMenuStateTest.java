/*
 * Drives a headless client through the player book. Two submenu states attach after the book and
 * register with it when they initialize. Tab presses and a tab click are then checked against
 * which states are enabled. Every check runs inside call on the render thread, and each input is
 * followed by waiting frames.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.simsilica.lemur.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  Tab opens and closes the player book and its tabs switch between
 *  the submenus that registered themselves.
 */
public class PlayerMenuStateTest {

    private SessionUiTestApp app;
    /**
     * Created with each test instance, so every test starts from fresh, disabled submenus.
     */
    private Submenu inventory = new Submenu("Inventory");
    private Submenu journal = new Submenu("Journal");

    @BeforeEach
    public void setUp() throws Exception {
        app = SessionUiTestApp.startHeadless();
        app.call(() -> {
            app.getStateManager().attach(inventory);
            app.getStateManager().attach(journal);
            return null;
        });
        // Attached states initialize on a later frame; waiting two frames lets both submenus
        // register with the book before the first key press.
        app.frames(2);
    }

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    @Test
    public void tabOpensBookAndTabsSwitchSubmenus() throws Exception {
        assertFalse(app.call(() -> app.playerMenu.isEnabled()));

        // press queues a press and a release with two frames after each, so the book has seen the
        // whole key stroke on return.
        app.press(KeyInput.KEY_TAB);
        app.call(() -> {
            assertTrue(app.playerMenu.isEnabled());
            assertTrue(app.playerMenu.isSelected("Inventory"));
            assertTrue(inventory.isEnabled());
            assertFalse(journal.isEnabled());
            // The click happens on the render thread; its effect is checked only after the next
            // frame.
            tab("Journal").click();
            return null;
        });
        app.frames(1);
        app.call(() -> {
            assertTrue(app.playerMenu.isSelected("Journal"));
            assertTrue(journal.isEnabled());
            assertFalse(inventory.isEnabled());
            return null;
        });

        app.press(KeyInput.KEY_TAB);
        app.call(() -> {
            assertFalse(app.playerMenu.isEnabled());
            assertFalse(journal.isEnabled());
            assertFalse(inventory.isEnabled());
            // tab searches the whole GUI scene and returns null when no button shows that text.
            assertNull(tab("Journal"), "tabs are hidden");
            return null;
        });
    }

    protected Button tab( String name ) {
        for( Button b : app.find(Button.class) ) {
            if( name.equals(b.getText()) ) {
                return b;
            }
        }
        return null;
    }

    /**
     *  Registers itself with the book as the real submenus do.
     */
    private static class Submenu extends BaseAppState {
        private String name;

        public Submenu( String name ) {
            this.name = name;
            // Starts disabled so only the book turns it on.
            setEnabled(false);
        }

        @Override
        protected void initialize( Application app ) {
            // The true flag makes getState throw when no PlayerMenuState is attached, so the book
            // must be attached before these states.
            getState(PlayerMenuState.class, true).addSubmenu(name, this);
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
    }
}
