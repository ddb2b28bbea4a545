/*
 * The state shows a modal window whose Preview, Generate and Cancel buttons call the methods of
 * the same names. Preview draws one terrain tile of an unsaved world in a panel that is attached
 * on first use. Generate hides the window, opens a progress view owned by this state, and builds,
 * preloads and closes the world on its own thread. That thread hands the world list refresh or the
 * error dialog back to the application thread, and it always releases the progress view.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture2D;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageType;

import java.io.File;
import java.util.Random;

import zenratia.client.net.NewWorldPreloader;
import zenratia.server.FlatWorld;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Asks for the name and the numeric seed of a new world, can preview
 *  its terrain, and generates it in the worlds folder.  Generation and
 *  preloading run off the render thread behind a progress view; then the
 *  world list is shown again.
 */
public class CreateWorldState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateWorldState.class);

    private Container window;
    private TextField name;
    private TextField seed;
    private Panel preview;

    public CreateWorldState() {
        // The window only appears once something enables this state.
        setEnabled(false);
    }

    /**
     *  Returns the entered seed or null after telling the user that it is
     *  not a number.
     */
    protected Long getSeed() {
        // Surrounding spaces are ignored, so " 42 " gives 42, while an empty or decimal entry
        // throws and shows the error.
        try {
            return Long.valueOf(seed.getText().trim());
        } catch( NumberFormatException e ) {
            getState(GuiState.class).showError("Bad Seed", "The seed must be a whole number.", null);
            return null;
        }
    }

    protected void preview() {
        Long s = getSeed();
        if( s == null ) {
            return;
        }
        // The folder a new world would go in does not exist yet, so there are no edits to load
        World world = new FlatWorld(s, newWorldDir(name.getText().trim()));
        // The previewed tile is the one holding the world origin, at high resolution.
        Image image = world.getTerrainImage(TileId.fromWorld(new Vec3i(0, 0, 0)),
                                            TerrainImageType.Terrain, Resolution.High);
        preview.setBackground(new QuadBackgroundComponent(new Texture2D(image)));
        // The panel joins the window on the first preview, and the window grows; centering again
        // keeps it on screen.
        if( preview.getParent() == null ) {
            window.addChild(preview);
        }
        getState(GuiState.class).center(window);
    }

    protected void generate() {
        String worldName = name.getText().trim();
        // The name is checked before the seed, so a blank name reports only the missing name.
        if( worldName.isEmpty() ) {
            getState(GuiState.class).showError("Missing Name", "Please enter a name for the world.", null);
            return;
        }
        Long s = getSeed();
        if( s == null ) {
            return;
        }
        File dir = newWorldDir(worldName);
        log.info("Creating world:" + worldName + " seed:" + s + " in:" + dir);

        // Hiding the window first stops a second Generate while the thread runs.
        setEnabled(false);
        ProgressState progress = getState(ProgressState.class);
        progress.openView(this, "Generating world...");
        Thread t = new Thread(() -> {
            try {
                WorldManager world = WorldManager.createWorld(dir, worldName, s);
                try {
                    progress.setText("Preloading world...");
                    new NewWorldPreloader(world).run();
                } finally {
                    // The world is closed even when preloading fails; the failure still reaches
                    // the outer catch.
                    world.close();
                }
                // The thread is not the application thread, so GUI calls are enqueued.
                getApplication().enqueue(() -> getState(WorldListState.class).refreshWorlds());
            } catch( Exception e ) {
                log.error("Error creating world:" + dir, e);
                getApplication().enqueue(() -> {
                    // Exceptions without a message show their toString() instead.
                    String msg = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                    getState(GuiState.class).showError("Error Creating World", msg, e);
                });
            } finally {
                // Released on success and on failure alike, so the progress view never stays open.
                progress.releaseView(this);
            }
        }, "WorldGenerator");
        t.start();
    }

    /**
     *  A new folder in the worlds folder named after the world.
     */
    protected File newWorldDir( String worldName ) {
        // Characters outside letters, digits, underscore and hyphen become underscores, so "My
        // World!" gives "My_World_". If that folder exists, "My_World_-2", then "-3" and so on are
        // tried.
        String base = worldName.replaceAll("[^A-Za-z0-9_-]", "_");
        File dir = new File(WorldListState.WORLDS_DIR, base);
        for( int i = 2; dir.exists(); i++ ) {
            dir = new File(WorldListState.WORLDS_DIR, base + "-" + i);
        }
        return dir;
    }

    protected void cancel() {
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Create New World", new ElementId("window.title")));

        Container props = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Last)));
        props.addChild(new Label("Name:"));
        name = props.addChild(new TextField(""), 1);
        name.setPreferredWidth(300);
        props.addChild(new Label("Seed:"));
        seed = props.addChild(new TextField(""), 1);

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        // Each button calls the method of that name on this state, so renaming preview, generate
        // or cancel breaks its button.
        buttons.addChild(new ActionButton(new CallMethodAction(this, "preview")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "generate")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "cancel")));

        // The preview panel is built here but stays detached until the first preview.
        preview = new Panel();
        preview.setPreferredSize(new Vector3f(256, 256, 0));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        name.setText("");
        // A random seed from 0 to Integer.MAX_VALUE - 1 is proposed, though any long is accepted.
        seed.setText(String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
        // Drops the image from the last opening so it does not show for the new entries.
        preview.removeFromParent();
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().requestFocus(name);
    }

    @Override
    protected void onDisable() {
        // Both cancel() and generate() close the window through this by disabling the state.
        window.removeFromParent();
    }
}
