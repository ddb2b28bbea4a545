package zenratia.client.view.input;

import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.BlockIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.view.AvatarState;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Pops up some top level and rotational choices
 *  for the available dynamic blocks.
 *
 *
 */
public class BlockTypeSelectionState extends BaseAppState {

    /**
     * Popup palette where a block base and shape are chosen, with the scroll delta stepping
     * through the rotation variants. The chosen type id is sent to the server through the tool
     * entity, and a single-cell preview is built for it.
     */
    static Logger log = LoggerFactory.getLogger(BlockTypeSelectionState.class);

    public static final FunctionId F_CHOOSE = new FunctionId("Activation", "Choose Type");

    private GameSession session;

    private Container window;

    /**
     * Tree keys and tree values keep both the base list and each shape list sorted and free of
     * duplicates.
     */
    private SetMultimap<String,String> baseShapes = MultimapBuilder.treeKeys().treeSetValues().build();
    private VersionedList<String> baseNames = new VersionedList<>();
    private VersionedList<String> shapeNames = new VersionedList<>();

    private Selector<String> base;
    private VersionedReference<String> baseRef;
    private Selector<String> shape;
    private VersionedReference<String> shapeRef;

    /**
     * Type ids matching the current base and shape, in index order; rotation is an index into this
     * list.
     */
    private List<Integer> rotations = new ArrayList<>();
    private BlockName lastName = null;

    /**
     * -1 means nothing has been chosen yet; initialize() replaces it with the dirt cube type.
     */
    private int selectedType = -1;
    private int rotation = 0; // which index in the list the rotation is

    // This is the "tool" which is the implicit object
    // sending signals to the server when the selection changes.
    private EntityId tool;

    private CellArray indicatorCells = new CellArray(1, 1, 1);
    private CellArray indicatorLights = new CellArray(1, 1, 1);
    private Node indicatorHolder;
    private Node indicator;

    public BlockTypeSelectionState() {
        setEnabled(false);
    }

    public void setTool( EntityId tool ) {
        this.tool = tool;
    }

    public EntityId getTool() {
        return tool;
    }

    public int getSelectedType() {
        return selectedType;
    }

    public void open() {
        // Without a tool there is nothing to send the selection to, so the popup stays closed.
        if( tool == null ) {
            return;
        }

        setEnabled(true);
        // Send an initial showStatus to the server
        session.runAction(tool, "showStatus");
    }

    public void adjustRotation( int delta ) {
        if( tool == null ) {
            return;
        }

        log.info("adjustRotation(" + delta + ")");
        // Wraps around in both directions. For example, with 4 rotations, delta -1 from 0 gives 3,
        // and delta +1 from 3 gives 0. An empty list pins the index to 0.
        rotation += delta;
        if( rotation < 0 ) {
            if( !rotations.isEmpty() ) {
                rotation += rotations.size();
            } else {
                rotation = 0;
            }
        }
        // floorMod also wraps a delta smaller than minus the list size to a non-negative index.
        rotation = rotations.isEmpty() ? 0 : Math.floorMod(rotation, rotations.size());

        resetServerSelection();
        resetIndicator();
    }

    public void select() {
        // Just to make sure
        resetServerSelection();
        resetIndicator();

        getState(GameSessionState.class).trigger("returnToGame");
    }

    public void selectUnderCursor() {
        if( tool == null ) {
            return;
        }

        // Try to pick the block in front of the player
        // to initialize the block shape selector.
        log.info("selectUnderCursor()");

        Iterator<BlockIterator.Intersection> it = getState(AvatarState.class).pick(10);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            log.info("hit:" + hit);
            // Takes only the first intersection; the picked type becomes the selection, and the
            // rotation index is set to that type's place in the matching list, or 0 if it is not
            // found.
            int type = hit.getType();
            selectedType = type;
            resetSelected();
            resetRotations();
            rotation = 0;
            for( int i = 0; i < rotations.size(); i++ ) {
                if( type == rotations.get(i) ) {
                    rotation = i;
                    break;
                }
            }

            resetServerSelection();
            resetIndicator();
        }
    }

    protected void resetRotations() {
        BlockType[] types = BlockTypeIndex.getTypes();
        String baseName = base.getSelectedItem();
        String shapeName = shape.getSelectedItem();

        // The rotation list is rebuilt only when the base or shape differs from the last build, so
        // repeated selections do not rescan every type.
        if( lastName == null
            || !Objects.equals(lastName.getBase(), baseName)
            || !Objects.equals(lastName.getShape(), shapeName) ) {

            rotations.clear();

            for( int i = 0; i < types.length; i++ ) {
                BlockType type = types[i];
                if( type == null ) {
                    continue;
                }
                // Assumes every non-null type has a name; null base or shape values compare equal
                // through Objects.equals.
                BlockName name = type.getName();
                if( Objects.equals(name.getBase(), baseName)
                        && Objects.equals(name.getShape(), shapeName) ) {
                    rotations.add(i);
                }
            }
            lastName = new BlockName(baseName, shapeName);
        }
    }

    protected void resetServerSelection() {
        resetRotations();
        if( rotations.isEmpty() ) {
            // With no matching rotations the selection becomes type 0, which is also what gets
            // sent to the server.
            selectedType = 0;
        } else {
            // The modulo guards against an index left over from a longer list for a previous
            // shape.
            selectedType = rotations.get(rotation % rotations.size());
        }

        if( tool != null ) {
            session.runAction(tool, "selectType", selectedType);
        }
    }

    public void cancel() {
        // Just return to the game
        getState(GameSessionState.class).trigger("returnToGame");
    }

    @Override
    protected void initialize( Application app ) {
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // The C key picks the block under the cursor into the selector.
        inputMapper.map(F_CHOOSE, KeyInput.KEY_C);
        inputMapper.addDelegate(F_CHOOSE, this, "selectUnderCursor");

        session = getState(GameSessionState.class, true).getGameSession();

        // Until the server can actually tell us what the currently
        // selected type is, we'll just assume its
        // 'dirt,cube' by default.
        if( selectedType == -1 ) {
            // Runs only if nothing was selected before initialize, so an earlier selectUnderCursor
            // is kept.
            selectedType = BlockTypeIndex.findType(new BlockName("dirt", "cube"));
        }

        indicator = new Node();

        ElementId baseId = new ElementId("block.popup");
        this.window = new Container(baseId);
        window.addChild(new Label("Temporary Block Palette", baseId.child("window.title")));

        Container selectors = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));

        selectors.addChild(new Label("Base:", baseId.child("label")));
        base = selectors.addChild(new Selector<>(baseNames, baseId.child("selector"), null));
        baseRef = base.createSelectedItemReference();

        selectors.addChild(new Label("Shape:", baseId.child("label")));
        shape = selectors.addChild(new Selector<>(shapeNames, baseId.child("selector"), null));
        shapeRef = shape.createSelectedItemReference();
        selectors.addChild(new Label(""));

        selectors.addChild(new ActionButton(new CallMethodAction(this, "select"),
                                            baseId.child("button")));
        selectors.addChild(new ActionButton(new CallMethodAction(this, "cancel"),
                                            baseId.child("button")));

        // Populate the default names
        for( BlockType type : BlockTypeIndex.getTypes() ) {
            if( type == null ) {
                continue;
            }
            BlockName name = type.getName();
            baseShapes.put(name.getBase(), name.getShape());
        }
        baseNames.addAll(baseShapes.keySet());

        // The selectors must show the default type before resetServerSelection reads them to build
        // rotations.
        resetSelected();
        resetIndicator();
        resetServerSelection();

        // The indicatorHolder will be positioned relative to the
        // camera on every frame.
        getState(GuiState.class, true).getGuiRoot();
        indicatorHolder = new Node("indicatorHolder") {
            @Override
            public void updateLogicalState( float tpf ) {
                super.updateLogicalState(tpf);

                // Position the indicator holder
                Vector3f loc = app.getCamera().getLocation();

                Vector3f dir = app.getCamera().getDirection();
                Vector3f up = app.getCamera().getUp();

                app.getCamera().getRotation();

                // Keeps the indicator half a unit in front of the camera and slightly below the
                // view centre each frame.
                setLocalTranslation(loc.add(dir.mult(0.5f)).subtractLocal(up.mult(0.265f)));
            }
        };
        // This start position is replaced on the first logical update.
        indicatorHolder.setLocalTranslation(app.getCamera().getWidth() * 0.5f, 25, 0);
        indicatorHolder.attachChild(indicator);
        ((SimpleApplication)getApplication()).getRootNode().attachChild(indicatorHolder);

        // Scale it a bit smaller
        indicatorHolder.setLocalScale(0.025f);
    }

    protected void resetSelected() {
        // Try to match up the currently selected type with the
        // lists in the selectors.
        BlockType selected = BlockTypeIndex.get(selectedType);
        if( selected == null ) {
            return;
        }
        BlockName name = selected.getName();
        // baseRef.update() consumes the change, so update() does not rebuild shapes a second time.
        base.setSelectedItem(name.getBase());
        baseRef.update();
        resetShapes(name.getBase());
        shape.setSelectedItem(name.getShape());
    }

    @Override
    protected void cleanup( Application app ) {
        indicator.removeFromParent();
        indicatorHolder.removeFromParent();
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(F_CHOOSE, this, "selectUnderCursor");
    }

    @Override
    protected void onEnable() {
        // Put us in popup mode
        getApplication().enqueue(() -> {
            Vector3f pref = window.getPreferredSize();
            window.setLocalTranslation(10, pref.y + 10, 0);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window,
                                                                    new ColorRGBA(0f, 0f, 0f, 0.01f));
        });
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // A base change rebuilds the shape list; a shape change is only read when a selection is
        // made.
        if( baseRef.update() ) {
            resetShapes(baseRef.get());
        }
    }

    protected void resetShapes( String baseName ) {
        shapeNames.clear();
        Set<String> set = baseShapes.get(baseName);
        // An unknown base leaves the shape list empty.
        if( set == null || set.isEmpty() ) {
            return;
        }
        for( String s : set ) {
            shapeNames.add(s);
        }
    }

    protected void resetIndicator() {
        // ALL_SIDES is for setting the side mask
        // to all sides so that everything is forced to
        // be drawn.  We try to be smart and only create
        // things we see... but here we need to see every
        // side even if next to the same type.  ie: 9-tile
        // no-side drawing will say not to show the side if
        // the next block is the same type.  This cell is not
        // next to anything.
        int val = MaskUtils.setSideMask( Math.max(0, selectedType), MaskUtils.ALL_SIDES );

        indicatorCells.setCell(0, 0, 0, val);
        indicatorLights.setCell(0, 0, 0, LightUtils.DIRECT_SUN);

        GeometryFactory geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
        // The single cell is regenerated into the indicator node on every selection change.
        Node blocks = geomFactory.generateBlocks(indicator, indicatorCells, indicatorLights, false);

        // Center it on 0,0,0 instead of 0.5,0.5,0.5
        blocks.setLocalTranslation(-0.5f, -0.5f, -0.5f);
    }
}
