/*
 * A modal popup form for a custom map marker's icon, name, size and pin size at a world position.
 * Either create() or edit() loads the target and callbacks, rebuilds the buttons, and shows the
 * panel through Lemur's popup state. Save and Delete pass the editor itself to the stored
 * callback, which reads the values back through the getters. A null editing id marks create mode.
 * The form widgets are built once in the constructor and reused; edit() overwrites their values
 * from the entity.
 */
package zenratia.client.ui.map;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.Selector;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mathd.Vec3d;

import java.util.function.Consumer;

import zenratia.es.CustomMapMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMapMarkerEditor extends Container {

    static Logger log = LoggerFactory.getLogger(CustomMapMarkerEditor.class);

    private EntityId toolId;
    /**
     * Shared with the selector and scanned by edit() to find the marker's icon by id.
     */
    private VersionedList<IconSet.Icon> icons;

    /**
     * Null in create mode; when set, it is the marker entity that save and delete act on.
     */
    private EntityId editing;

    // The parts that we need to feed back
    private Selector<IconSet.Icon> iconSelector;
    private TextField name;
    private Spinner<Double> size;
    private Spinner<Double> pinSize;
    /**
     * World position of the marker, taken from create() or from the entity's SpawnPosition.
     */
    private Vec3d world;

    // The buttons
    private Container buttons;
    private ActionButton save;
    private ActionButton delete;
    private ActionButton cancel;

    private Consumer<CustomMapMarkerEditor> saveCallback;
    private Consumer<CustomMapMarkerEditor> deleteCallback;

    public CustomMapMarkerEditor( EntityId toolId, VersionedList<IconSet.Icon> icons ) {
        super(new BorderLayout(), new ElementId("window"));
        this.toolId = toolId;
        this.icons = icons;

        // Set up the title bar
        addChild(new Label("Custom Marker Editor", new ElementId("window.title")), BorderLayout.Position.North);

        Container contents = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)),
                BorderLayout.Position.Center);

        contents.addChild(new Label("Icon:"));
        iconSelector = new Selector<>(icons);
        // Shows each icon by the panel returned from its createLabel(), rather than by the default
        // text rendering.
        iconSelector.setValueRenderer(new DefaultValueRenderer<IconSet.Icon>() {
            @Override
            public Panel getView( IconSet.Icon value, boolean selected, Panel existing ) {
                return value.createLabel();
            }
        });
        contents.addChild(iconSelector, 1);

        contents.addChild(new Label("Name:"));
        name = contents.addChild(new TextField(""), 1);

        contents.addChild(new Label("Size:"));
        size = contents.addChild(new Spinner<>(SequenceModels.doubleSequence(16, 1, 1.0)), 1);

        contents.addChild(new Label("Pin Size:"));
        // The range model is min 0, max 10, starting value 0, so the pin size spinner stays within
        // 0 to 10.
        RangedValueModel pinSizeModel = new DefaultRangedValueModel(0, 10, 0);
        pinSize = contents.addChild(new Spinner<>(SequenceModels.rangedSequence(pinSizeModel, 1, 1.0)), 1);

        // The row of buttons
        buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)), BorderLayout.Position.South);
        // CallMethodAction calls the named protected method on this editor when the button is
        // clicked.
        save = new ActionButton(new CallMethodAction("Save", this, "save"));
        delete = new ActionButton(new CallMethodAction("Delete", this, "delete"));
        cancel = new ActionButton(new CallMethodAction("Cancel", this, "cancel"));
    }

    /**
     * Clears the row and re-adds the buttons in order: Save or Create, then Delete in edit mode
     * only, then Cancel. Callers must set editing first.
     */
    protected void resetButtons() {
        buttons.clearChildren();
        buttons.addChild(save);
        if( editing != null ) {
            save.setText("Save");
            buttons.addChild(delete);
        } else {
            save.setText("Create");
        }
        buttons.addChild(cancel);
    }

    public EntityId getEditing() {
        return editing;
    }

    public Vec3d getWorld() {
        return world;
    }

    public String getName() {
        return name.getText();
    }

    public IconSet.Icon getIcon() {
        return iconSelector.getSelectedItem();
    }

    /**
     * The spinner holds a double, so it is rounded to the nearest int; for example 15.6 becomes
     * 16.
     */
    public int getMarkerSize() {
        return (int)Math.round(size.getValue());
    }

    /**
     * Rounded like the marker size; within the 0 to 10 range, 2.5 gives 3.
     */
    public int getPinSize() {
        return (int)Math.round(pinSize.getValue());
    }

    public void create( EntityId toolId, Vec3d world, Consumer<CustomMapMarkerEditor> saveCallback ) {
        this.toolId = toolId;
        this.world = world;

        this.editing = null;
        this.saveCallback = saveCallback;
        // Cleared because create mode shows no Delete button.
        this.deleteCallback = null;

        resetButtons();

        GuiGlobals.getInstance().getPopupState().showModalPopup(this);
    }

    public void edit( EntityId toolId, Entity entity,
                      Consumer<CustomMapMarkerEditor> saveCallback,
                      Consumer<CustomMapMarkerEditor> deleteCallback ) {
        this.toolId = toolId;
        this.editing = entity.getId();
        // The entity must carry SpawnPosition, Name and CustomMapMarker, because each is read here
        // without a check.
        this.world = entity.get(SpawnPosition.class).getLocation();
        this.saveCallback = saveCallback;
        this.deleteCallback = deleteCallback;
        this.name.setText(entity.get(Name.class).getName());
        CustomMapMarker cm = entity.get(CustomMapMarker.class);
        // The component stores int sizes, and the spinners take doubles.
        this.size.setValue((double)cm.getSize() );
        this.pinSize.setValue((double)cm.getPinSize());

        // Scan the icons for the marker's icon id
        for( IconSet.Icon icon : icons ) {
            if( icon.getIconId() == cm.getIconId() ) {
                iconSelector.setSelectedItem(icon);
                break;
            }
        }

        resetButtons();

        GuiGlobals.getInstance().getPopupState().showModalPopup(this);
    }

    protected void save() {
        if( editing != null ) {
            // We need to update an existing marker, not create a new one
        }

        // Whether this creates or updates depends on the callback passed to create() or edit().
        saveCallback.accept(this);
        removeFromParent();
    }

    protected void delete() {
        deleteCallback.accept(this);
        removeFromParent();
    }

    protected void cancel() {
        // Closes without calling any callback.
        removeFromParent();
    }

}
