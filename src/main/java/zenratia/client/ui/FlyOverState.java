package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.util.SafeArrayList;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows a short text next to the mouse cursor when it rests over
 *  something.  The text comes from the registered hit functions: each
 *  gets the cursor's screen position and returns the text for what is
 *  there or null.  The first text found is shown.
 */
public class FlyOverState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(FlyOverState.class);

    /**
     * SafeArrayList lets functions be added or removed while update walks getArray().
     */
    private SafeArrayList<Function<Vector2f, String>> hitFunctions = new SafeArrayList(Function.class);
    private Label label;
    /**
     * Not a real cursor position, so the first update counts as a move.
     */
    private Vector2f lastCursor = new Vector2f(-1, -1);
    private float restTime;
    private float delay = 0.3f;
    private boolean checked;
    private String text;

    public FlyOverState() {
    }

    public void addHitFunction( Function<Vector2f, String> f ) {
        hitFunctions.add(f);
    }

    public void removeHitFunction( Function<Vector2f, String> f ) {
        hitFunctions.remove(f);
        // Clears so that text from the removed function does not stay on screen.
        clear();
    }

    /**
     *  Hides the current text.  It comes back once the cursor rests again.
     */
    public void clear() {
        setText(null);
        checked = false;
        restTime = 0;
    }

    @Override
    protected void initialize( Application app ) {
        label = new Label("", new ElementId("flyover.label"));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        clear();
    }

    @Override
    public void update( float tpf ) {
        if( hitFunctions.isEmpty() || !getApplication().getInputManager().isCursorVisible() ) {
            if( text != null ) {
                clear();
            }
            return;
        }
        Vector2f cursor = getApplication().getInputManager().getCursorPosition();
        // Any move hides the text and restarts the wait. Text shows only after the cursor stays on
        // one spot for delay seconds (0.3 by default).
        if( !cursor.equals(lastCursor) ) {
            lastCursor.set(cursor);
            clear();
            return;
        }
        // The hit functions run once per rest, not on every frame.
        if( checked ) {
            return;
        }
        restTime += tpf;
        if( restTime < delay ) {
            return;
        }
        checked = true;
        String hit = null;
        for( Function<Vector2f, String> f : hitFunctions.getArray() ) {
            // Each function gets its own copy, so changing its argument does not alter the cursor
            // or the position the next function sees.
            hit = f.apply(cursor.clone());
            if( hit != null ) {
                break;
            }
        }
        setText(hit);
    }

    protected void setText( String text ) {
        // The same text needs no new layout or placement.
        if( Objects.equals(this.text, text) ) {
            return;
        }
        this.text = text;
        // Before initialize, the text is stored but not shown.
        if( label == null ) {
            return;
        }
        if( text == null ) {
            label.removeFromParent();
            return;
        }
        label.setText(text);
        GuiState gui = getState(GuiState.class);
        Vector2f pos = gui.screenToUi(lastCursor);
        Vector3f pref = label.getPreferredSize();
        // Just right of and under the cursor, in front of the other gui elements
        label.setLocalTranslation(pos.x + 16, pos.y - 8, 100);
        // Flips to the left of the cursor if it would pass the right edge: gui width 1280, cursor
        // x 1200 and label 120 wide give 1336 > 1280, so the label goes at x 1072.
        if( pos.x + 16 + pref.x > gui.getGuiSize().x ) {
            label.setLocalTranslation(pos.x - 8 - pref.x, pos.y - 8, 100);
        }
        gui.getGuiRoot().attachChild(label);
    }
}
