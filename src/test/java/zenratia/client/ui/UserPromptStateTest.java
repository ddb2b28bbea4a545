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
        GameSessionListener server = app.sessionListeners.get(0);
        server.showPrompt(tree, PromptType.List, "Tree");
        server.showOptions(tree, List.of(new Option<EntityId>(null, "chop", "Chop", 3),
                                         new Option<EntityId>(null, "look", "Look")), null);
        app.frames(3);

        app.call(() -> {
            assertTrue(app.prompts.isEnabled());
            button("Chop").click();
            return null;
        });
        app.frames(2);

        assertEquals(1, app.actions.size());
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

    protected ActionButton button( String text ) {
        for( ActionButton b : app.find(ActionButton.class) ) {
            if( text.equals(b.getText()) ) {
                return b;
            }
        }
        return null;
    }
}
