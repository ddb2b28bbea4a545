package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A modal progress popup with a line of text.  Any number of owners
 *  can open the view; it stays up until every owner has released it.
 *  The calls may come from any thread: the GUI work is always done on
 *  the render thread.
 */
public class ProgressState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ProgressState.class);

    /**
     * Insertion order is the order owners opened the view, so the last entry is the latest owner.
     */
    private final Map<Object, String> owners = new LinkedHashMap<>();
    private Container window;
    private Label label;
    private Thread renderThread;

    public ProgressState() {
    }

    /**
     *  Opens the progress view for the owner with the given text, or
     *  updates the text if the owner already has it open.
     */
    public void openView( Object owner, String text ) {
        log.info("openView(" + owner + ", " + text + ")");
        run(() -> {
            // Removing first moves an owner that reopens to the end, making its text the latest.
            owners.remove(owner);
            owners.put(owner, text);
            setLabel(text);
            if( !GuiGlobals.getInstance().getPopupState().isPopup(window) ) {
                GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
            }
            getState(GuiState.class).center(window);
        });
    }

    /**
     *  Releases the owner's view.  The popup closes when no owner is left,
     *  otherwise it shows the text of the latest remaining owner.
     */
    public void releaseView( Object owner ) {
        log.info("releaseView(" + owner + ")");
        run(() -> {
            // An owner that never opened the view, or was already released, changes nothing.
            if( owners.remove(owner) == null ) {
                return;
            }
            if( owners.isEmpty() ) {
                if( GuiGlobals.getInstance().getPopupState().isPopup(window) ) {
                    GuiGlobals.getInstance().getPopupState().closePopup(window);
                }
            } else {
                // Walks to the final entry, which is the most recently opened remaining owner.
                String last = null;
                for( String s : owners.values() ) {
                    last = s;
                }
                setLabel(last);
            }
        });
    }

    /**
     *  Sets the text shown by the open view.
     */
    public void setText( String text ) {
        run(() -> setLabel(text));
    }

    protected void setLabel( String text ) {
        label.setText(text == null ? "" : text);
        // The popup is re-centered only while shown, since new text can change its size.
        if( window.getParent() != null ) {
            getState(GuiState.class).center(window);
        }
    }

    protected void run( Runnable r ) {
        // On the render thread the call runs at once. From any other thread, or before
        // initialize() has recorded the render thread, it is enqueued.
        if( Thread.currentThread() == renderThread ) {
            r.run();
        } else {
            getApplication().enqueue(r);
        }
    }

    @Override
    protected void initialize( Application app ) {
        renderThread = Thread.currentThread();
        window = new Container(new ElementId("window"));
        label = window.addChild(new Label("", new ElementId("title.label")));
    }

    @Override
    protected void cleanup( Application app ) {
        if( window.getParent() != null ) {
            GuiGlobals.getInstance().getPopupState().closePopup(window);
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
