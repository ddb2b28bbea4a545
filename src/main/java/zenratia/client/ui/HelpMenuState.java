/*
 * An app state that starts disabled and builds its window once in initialize. Enabling it rebuilds
 * the binding list from Lemur's InputMapper. On the next application update it then centers the
 * window and shows it as a modal popup over a darkened backdrop, and disabling it removes the
 * window. The Close button does not disable the state itself: it triggers GameSessionState's
 * return to the game.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyNames;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The in-game help window: lists the current key and button bindings
 *  of every input function, grouped by input group.
 */
public class HelpMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HelpMenuState.class);

    /**
     * Number of side by side columns that the groups are divided among.
     */
    private static final int COLUMNS = 2;

    private Container window;
    private Container bindings;

    public HelpMenuState() {
        // Starting disabled means initialize builds the window, but it is shown only when the
        // state is enabled later.
        setEnabled(false);
    }

    protected void close() {
        // Reached by name through the Close button's CallMethodAction, so renaming this method
        // breaks the button.
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("popup"));
        window.addChild(new Label("Help", new ElementId("window.title")));
        // The groups are split over side by side columns so that the
        // list fits the screen's height
        bindings = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y,
                                                                      FillMode.Even, FillMode.None)));
        bindings.setInsets(new Insets3f(5, 5, 5, 5));
        window.addChild(new ActionButton(new CallMethodAction("Close", this, "close")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    /**
     *  Rebuilds the list from the input mapper, since settings can change
     *  the bindings.
     */
    protected void refreshBindings() {
        // Old rows are cleared first, so enabling the state again does not stack duplicate rows.
        bindings.clearChildren();
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();

        // TreeMap keeps groups sorted by name; functions without a group share the empty name,
        // which sorts first.
        Map<String, List<FunctionId>> groups = new TreeMap<>();
        for( FunctionId id : inputMapper.getFunctionIds() ) {
            // Functions with no mapping are left out of the list.
            if( !inputMapper.hasMappings(id) ) {
                continue;
            }
            String group = id.getGroup() == null ? "" : id.getGroup();
            groups.computeIfAbsent(group, k -> new ArrayList<>()).add(id);
        }
        int rows = 0;
        for( List<FunctionId> ids : groups.values() ) {
            rows += 1 + ids.size();
        }
        // Each group counts one heading row plus one row per function, and the result is rounded
        // up: 9 rows over 2 columns gives 5 per column.
        int perColumn = (rows + COLUMNS - 1) / COLUMNS;
        Container column = null;
        int columnRows = 0;
        for( Map.Entry<String, List<FunctionId>> e : groups.entrySet() ) {
            // A new column starts only between groups, so a group is never split and a column can
            // run past perColumn.
            if( column == null || columnRows >= perColumn ) {
                column = bindings.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X,
                                                                              FillMode.None, FillMode.Even)));
                columnRows = 0;
            }
            columnRows += 1 + e.getValue().size();
            column.addChild(new Label(e.getKey(), new ElementId("help.group.label")));
            // An empty cell in column 1 keeps the group heading alone on its row of the two-cell
            // grid.
            column.addChild(new Label(""), 1);
            e.getValue().sort(Comparator.comparing(FunctionId::getName));
            for( FunctionId id : e.getValue() ) {
                List<String> keys = new ArrayList<>();
                for( InputMapper.Mapping mapping : inputMapper.getMappings(id) ) {
                    keys.add(describe(mapping));
                }
                // Natural string order, so the text does not depend on the order the mappings come
                // in.
                keys.sort(null);
                column.addChild(new Label(id.getName()));
                column.addChild(new Label(String.join(", ", keys)), 1);
            }
        }
    }

    protected String describe( InputMapper.Mapping mapping ) {
        StringBuilder sb = new StringBuilder();
        // Modifier names come first, each followed by " + ", and then the primary input, for
        // example "A + B".
        for( Object modifier : mapping.getModifiers() ) {
            sb.append(inputName(modifier)).append(" + ");
        }
        sb.append(inputName(mapping.getPrimaryActivator()));
        // A negative scale means the binding drives the function in its negative direction, shown
        // as "(-)".
        if( mapping.getScale() < 0 ) {
            sb.append(" (-)");
        }
        return sb.toString();
    }

    protected String inputName( Object input ) {
        if( input instanceof Integer ) {
            String name = KeyNames.getName((Integer)input);
            // Integers are key codes; a code with no known name shows as "Key " followed by the
            // number.
            return name != null ? name : "Key " + input;
        }
        if( input instanceof com.simsilica.lemur.input.Button ) {
            return ((com.simsilica.lemur.input.Button)input).getName();
        }
        if( input instanceof com.simsilica.lemur.input.Axis ) {
            return ((com.simsilica.lemur.input.Axis)input).getName();
        }
        // Any other input shows its toString, or "null" for a null input.
        return String.valueOf(input);
    }

    @Override
    protected void onEnable() {
        refreshBindings();
        // Showing waits for the next update and is skipped if the state was disabled in the
        // meantime, so a quick enable then disable leaves no popup.
        getApplication().enqueue(() -> {
            if( !isEnabled() ) {
                return;
            }
            getState(GuiState.class).center(window);
            // Modal over a black backdrop that is 75% opaque.
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0f, 0f, 0f, 0.75f));
        });
    }

    @Override
    protected void onDisable() {
        // Does nothing harmful if the window was never shown, since removeFromParent on an
        // unattached spatial only returns false.
        window.removeFromParent();
    }
}
