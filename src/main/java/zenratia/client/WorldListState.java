/*
 * Shows a modal popup that lists the subfolders of the worlds folder that WorldManager.readInfo
 * accepts, sorted by folder, with buttons to create a world or go back. selectWorld sets the title
 * and callback and enables the state. onEnable then rebuilds the list and shows the popup, and
 * onDisable removes it. Clicking a world calls loadWorld, which opens it on its own thread under a
 * progress view, then disables this state and passes the world to the callback on the render
 * thread.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Lists the worlds in the worlds folder to pick one from, or to create a
 *  new one.  The picked world is opened off the render thread and handed
 *  to the caller's callback.
 */
public class WorldListState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldListState.class);

    /**
     * Relative to the working directory.
     */
    public static final File WORLDS_DIR = new File("worlds");

    private Container window;
    private Label title;
    private Container worlds;
    private String titleText = "Select World";
    /**
     * Null until selectWorld is called. The world buttons read this field when clicked, so they
     * use the latest callback.
     */
    private Consumer<WorldManager> callback;

    public WorldListState() {
        // Starts hidden; nothing shows until selectWorld enables it.
        setEnabled(false);
    }

    /**
     *  Shows the world list; the world picked from it is opened and given
     *  to the callback.
     */
    public void selectWorld( String title, Consumer<WorldManager> callback ) {
        this.titleText = title;
        this.callback = callback;
        // The label exists only after initialize. Before that, the text waits in titleText and is
        // used when the label is built.
        if( this.title != null ) {
            this.title.setText(title);
        }
        setEnabled(true);
    }

    /**
     *  Opens the world in the folder off the render thread, showing a
     *  progress view, and gives it to the callback on the render thread.
     *  Failures are shown as an error popup.
     */
    public void loadWorld( File worldDir, Consumer<WorldManager> callback ) {
        log.info("loadWorld(" + worldDir + ")");
        ProgressState progress = getState(ProgressState.class);
        // This state is the progress owner, so overlapping loads share one owner entry and the
        // first one to finish closes the view.
        progress.openView(this, "Loading world...");
        Thread t = new Thread(() -> {
            try {
                WorldManager world = WorldManager.openWorld(worldDir);
                // Handing the result over through enqueue runs the state change and the callback
                // on the render thread, where scene changes are allowed.
                getApplication().enqueue(() -> {
                    setEnabled(false);
                    callback.accept(world);
                });
            } catch( Exception e ) {
                log.error("Error opening world:" + worldDir, e);
                getApplication().enqueue(() -> {
                    // Some exceptions carry no message, so the exception's own text is shown
                    // instead.
                    String msg = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                    getState(GuiState.class).showError("Error Loading World", msg, e);
                });
            } finally {
                // Runs on both success and failure. ProgressState queues the release onto the
                // render thread, so calling it from this thread is allowed.
                progress.releaseView(this);
            }
        }, "WorldLoader");
        t.start();
    }

    /**
     *  Rebuilds the list from the worlds folder.
     */
    public void refreshWorlds() {
        // Old buttons are removed first so repeated enables don't stack duplicates.
        worlds.clearChildren();
        for( WorldInfo info : listWorlds() ) {
            Button button = worlds.addChild(new Button(info.getName() + "  (" + info.getDirectory().getName() + ")"));
            button.addClickCommands(source -> loadWorld(info.getDirectory(), callback));
        }
        // Recenters only while shown, since the number of buttons changes the window's size.
        if( window.getParent() != null ) {
            getState(GuiState.class).center(window);
        }
    }

    protected List<WorldInfo> listWorlds() {
        List<WorldInfo> result = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list rather than an error.
        File[] dirs = WORLDS_DIR.listFiles(File::isDirectory);
        if( dirs == null ) {
            return result;
        }
        // File sorts by path, so the list is ordered by folder name, not by world name.
        Arrays.sort(dirs);
        for( File dir : dirs ) {
            WorldInfo info = WorldManager.readInfo(dir);
            // Folders that readInfo returns null for are skipped.
            if( info != null ) {
                result.add(info);
            }
        }
        return result;
    }

    protected void createWorld() {
        // Only enables the create-world state; this list is not disabled and stays open under it.
        getState(CreateWorldState.class).setEnabled(true);
    }

    protected void back() {
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        title = window.addChild(new Label(titleText, new ElementId("window.title")));
        worlds = window.addChild(new Container());
        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // CallMethodAction finds the methods by name at run time, so renaming createWorld or back
        // breaks these buttons without a compile error.
        buttons.addChild(new ActionButton(new CallMethodAction("Create New World", this, "createWorld")));
        buttons.addChild(new ActionButton(new CallMethodAction("Back", this, "back")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Rebuilt on every enable, so new or deleted worlds show up.
        refreshWorlds();
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
