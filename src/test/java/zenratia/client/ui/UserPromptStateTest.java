/*
 * Feeds prompts and options into the client as the server would, through the first session
 * listener the UI registered. It then clicks option buttons and checks the actions recorded by the
 * session double and whether the prompt state and the book are enabled. Each check on UI state
 * runs on the render thread through call.
 */
package zenratia.client.ui;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.ActionButton;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import zenratia.net.GameSessionListener;

/**
 *  A prompt with options from the server opens the prompt window and
 *  choosing an option sends that option's action and closes the prompt.
 */
public class UserPromptStateTest {

    private SessionUiTestApp app;

    @BeforeEach
    public void setUp() throws Exception {
        app = SessionUiTestApp.startHeadless();
    }

    @AfterEach
    public void tearDown() {
        app.stop(true);
    }

    @Test
    public void chosenOptionSendsItsAction() throws Exception {
        EntityId tree = new EntityId(42);
        // The first listener added to the test session stands in for the server's messages.
        GameSessionListener server = app.sessionListeners.get(0);
        server.showPrompt(tree, PromptType.List, "Tree");
        // The Chop option carries the argument 3, which must come back in the sent action; Look
        // carries none.
        server.showOptions(tree, List.of(new Option<EntityId>(null, "chop", "Chop", 3),
                                         new Option<EntityId>(null, "look", "Look")), null);
        // Frames let the prompt state act on the messages before the buttons are looked up.
        app.frames(3);

        app.call(() -> {
            assertTrue(app.prompts.isEnabled());
            button("Chop").click();
            return null;
        });
        app.frames(2);

        assertEquals(1, app.actions.size());
        // Each recorded action is the runAction argument array: the target, the action name and
        // the option's arguments.
        Object[] action = app.actions.get(0);
        assertEquals(tree, action[0]);
        assertEquals("chop", action[1]);
        assertArrayEquals(new Object[] { 3 }, (Object[])action[2]);
        app.call(() -> {
            assertFalse(app.prompts.isEnabled(), "the prompt closed");
            assertNull(button("Look"));
            return null;
        });
    }

    @Test
    public void leavingPromptsClosesThemAll() throws Exception {
        showTwoPrompts();
        app.call(() -> {
            // Opening the book through the session's UI state machine leaves the prompt state; no
            // frame is waited, so the prompts must be closed when the call returns.
            app.session.openPlayerMenu();
            assertFalse(app.prompts.isEnabled());
            assertNull(button("Look"), "no prompt is left open");
            return null;
        });
        // Only the first prompt has a close option, so its leave action is the first one recorded.
        assertEquals("leave", app.actions.get(0)[1], "the close option was sent");
    }

    @Test
    public void closingPromptOverTheBookReturnsToTheBook() throws Exception {
        app.call(() -> {
            // The book is opened before the prompt arrives.
            app.session.openPlayerMenu();
            return null;
        });
        EntityId tree = new EntityId(42);
        // No showPrompt comes first here; the options alone open the prompt.
        app.sessionListeners.get(0).showOptions(tree, List.of(new Option<EntityId>(null, "chop", "Chop")), null);
        app.frames(3);
        app.call(() -> {
            button("Chop").click();
            return null;
        });
        app.frames(2);
        app.call(() -> {
            assertFalse(app.prompts.isEnabled(), "the prompt closed");
            assertTrue(app.playerMenu.isEnabled(), "the book is still open");
            return null;
        });
    }

    /**
     *  The first prompt that is closed has a close option, so closing it
     *  changes the prompts while they are walked.
     */
    protected void showTwoPrompts() throws Exception {
        GameSessionListener server = app.sessionListeners.get(0);
        server.showOptions(new EntityId(42), List.of(new Option<EntityId>(null, "look", "Look")),
                           new Option<EntityId>(null, "leave", "Leave"));
        // The second prompt has no close option, so closing it sends nothing.
        server.showOptions(new EntityId(43), List.of(new Option<EntityId>(null, "look", "Look")), null);
        app.frames(3);
    }

    /**
     * Returns the first ActionButton anywhere in the GUI with that text, or null when there is
     * none.
     */
    protected ActionButton button( String text ) {
        for( ActionButton b : app.find(ActionButton.class) ) {
            if( text.equals(b.getText()) ) {
                return b;
            }
        }
        return null;
    }
}
