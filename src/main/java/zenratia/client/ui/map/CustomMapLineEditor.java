/*
 * A modal popup for creating or editing a map line given by two world-space end points. Either
 * create() or edit() stores the tool id, the end points, the entity being edited and the
 * callbacks, rebuilds the button row, and then shows the panel through Lemur's popup state. Each
 * button uses CallMethodAction to call save(), delete() or cancel() on this editor. Each of those
 * closes the popup by removing the editor from its parent.
 */
package zenratia.client.ui.map;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;

import java.util.function.Consumer;

import zenratia.es.CustomMapLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMapLineEditor extends Container {

    static Logger log = LoggerFactory.getLogger(CustomMapLineEditor.class);

    private EntityId toolId;
    /**
     * Null means create mode; resetButtons() uses it to pick the Save or Create label and to
     * decide whether Delete is shown.
     */
    private EntityId editing;

    // The parts that we need to feed back
    private TextField name;
    /**
     * Set by create() from its arguments, or by edit() from the entity's CustomMapLine component.
     */
    private Vec3d end1;
    private Vec3d end2;

    // The buttons
    private Container buttons;
    private ActionButton save;
    private ActionButton delete;
    private ActionButton cancel;

    private Consumer<CustomMapLineEditor> saveCallback;
    /**
     * Only edit() sets this, and the Delete button that leads to it is only shown in edit mode.
     */
    private Consumer<CustomMapLineEditor> deleteCallback;

    public CustomMapLineEditor( EntityId toolId ) {
        super(new BorderLayout(), new ElementId("window"));
        this.toolId = toolId;

        // Set up the title bar
        addChild(new Label("Custom Line Editor", new ElementId("window.title")), BorderLayout.Position.North);

        Container contents = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Last)),
                BorderLayout.Position.Center);

        // The row of buttons
        buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)), BorderLayout.Position.South);
        // The buttons are built once but attached only in resetButtons(), so the row can change
        // between create and edit mode.
        save = new ActionButton(new CallMethodAction("Save", this, "save"));
        delete = new ActionButton(new CallMethodAction("Delete", this, "delete"));
        cancel = new ActionButton(new CallMethodAction("Cancel", this, "cancel"));
    }

    /**
     * The row is rebuilt as Save/Create, then Delete in edit mode only, then Cancel. Callers must
     * set editing first.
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

    public void create( EntityId toolId, Vec3d end1, Vec3d end2, Consumer<CustomMapLineEditor> saveCallback ) {
        this.toolId = toolId;
        this.end1 = end1;
        this.end2 = end2;

        this.editing = null;
        this.saveCallback = saveCallback;

        resetButtons();

        GuiGlobals.getInstance().getPopupState().showModalPopup(this);
    }

    public void edit( EntityId toolId, Entity entity,
                      Consumer<CustomMapLineEditor> saveCallback,
                      Consumer<CustomMapLineEditor> deleteCallback ) {
        this.toolId = toolId;
        // The entity must carry a CustomMapLine component, because both end points are read from
        // it.
        this.editing = entity.getId();
        this.end1 = entity.get(CustomMapLine.class).getEnd1();
        this.end2 = entity.get(CustomMapLine.class).getEnd2();
        this.saveCallback = saveCallback;
        this.deleteCallback = deleteCallback;

        resetButtons();

        GuiGlobals.getInstance().getPopupState().showModalPopup(this);
    }

    protected void save() {
        // The callback runs before removal, so it can still read this editor's state.
        saveCallback.accept(this);
        removeFromParent();
    }

    protected void delete() {
        deleteCallback.accept(this);
        removeFromParent();
    }

    protected void cancel() {
        System.out.println("cancel()");
        // Closes without calling either callback.
        removeFromParent();
    }

}
