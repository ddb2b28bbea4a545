/*
 * Shows a bar of tab buttons at the top of the GUI, one for each registered submenu, with a close
 * button that asks GameSessionState to close the menu. The selected name and the submenus map are
 * shared by the tab clicks, selectSubmenu() and the enable hooks. A submenu's app state is turned
 * on only while this state is enabled and that submenu is selected. onEnable() turns the selected
 * state on and onDisable() turns it off, so at most one submenu state is on at a time.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The player book: a row of tabs at the top of the screen, one for each
 *  registered submenu.  The selected submenu's state is enabled while
 *  the book is open; the others are disabled.
 */
public class PlayerMenuState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PlayerMenuState.class);

    private static final ColorRGBA SELECTED_COLOR = ColorRGBA.Yellow;

    /**
     * Insertion order gives the left-to-right order of the tabs.
     */
    private Map<String, Submenu> submenus = new LinkedHashMap<>();
    private String selected;
    private Container tabs;
    private Container tabButtons;

    /**
     * The menu starts closed, so a submenu's state is not enabled until the menu is opened.
     */
    public PlayerMenuState() {
        setEnabled(false);
    }

    /**
     *  Adds a submenu.  The first one added is selected until another
     *  one is.
     */
    public void addSubmenu( String name, AppState state ) {
        log.info("addSubmenu(" + name + ", " + state + ")");
        Submenu submenu = new Submenu(name, state);
        submenus.put(name, submenu);
        // tabButtons is null until initialize(), which adds the buttons of the submenus registered
        // before it. Buttons added later are added here, and the bar is recentered because its
        // width changed.
        if( tabButtons != null ) {
            tabButtons.addChild(submenu.button);
            resetPosition();
        }
        if( selected == null ) {
            selectSubmenu(name);
        }
    }

    public void selectSubmenu( String name ) {
        log.info("selectSubmenu(" + name + ")");
        Submenu submenu = submenus.get(name);
        if( submenu == null ) {
            log.warn("No submenu:" + name);
            return;
        }
        // Reselecting the current tab returns early, so its state is not toggled again.
        if( Objects.equals(selected, name) ) {
            return;
        }
        // The old tab is deselected before the new one is selected, so while the menu is open the
        // old state is off before the new one comes on.
        Submenu old = selected == null ? null : submenus.get(selected);
        if( old != null ) {
            old.setSelected(false);
        }
        selected = name;
        submenu.setSelected(true);
    }

    public boolean isSelected( String name ) {
        return Objects.equals(selected, name);
    }

    protected void close() {
        getState(GameSessionState.class).closePlayerMenu();
    }

    @Override
    protected void initialize( Application app ) {
        tabs = new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.None, FillMode.Even),
                             new ElementId("playerMenu.container"));
        tabButtons = tabs.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y,
                                                                      FillMode.Even, FillMode.Even)));
        for( Submenu submenu : submenus.values() ) {
            tabButtons.addChild(submenu.button);
        }
        Button close = tabs.addChild(new Button("X", new ElementId("playerMenu.close.button")));
        close.addClickCommands(new Command<Button>() {
            @Override
            public void execute( Button source ) {
                close();
            }
        });
    }

    @Override
    protected void cleanup( Application app ) {
    }

    protected void resetPosition() {
        GuiState gui = getState(GuiState.class);
        Vector2f size = gui.getGuiSize();
        Vector3f pref = tabs.getPreferredSize();
        // The bar is centered across the screen and hangs down from 5 units below the top edge, at
        // z 100. For example, with a GUI 1280 wide and a bar 400 wide, x = 440.
        tabs.setLocalTranslation((size.x - pref.x) * 0.5f, size.y - 5, 100);
    }

    @Override
    protected void onEnable() {
        log.info("onEnable() selected:" + selected);
        // This state is the key for the cursor request, and onDisable() releases it with the same
        // key.
        GuiGlobals.getInstance().requestCursorEnabled(this);
        resetPosition();
        getState(GuiState.class).getGuiRoot().attachChild(tabs);
        // A selection made while the menu was closed only recolored its tab, so its state is
        // turned on here.
        Submenu submenu = selected == null ? null : submenus.get(selected);
        if( submenu != null ) {
            submenu.setSelected(true);
        }
    }

    @Override
    protected void onDisable() {
        log.info("onDisable() selected:" + selected);
        tabs.removeFromParent();
        Submenu submenu = selected == null ? null : submenus.get(selected);
        // Only the selected state can be on, because any other was turned off when it was
        // deselected.
        if( submenu != null ) {
            submenu.state.setEnabled(false);
        }
        GuiGlobals.getInstance().releaseCursorEnabled(this);
    }

    private class Submenu {
        private String name;
        private AppState state;
        private Button button;
        private ColorRGBA normalColor;

        public Submenu( String name, AppState state ) {
            this.name = name;
            this.state = state;
            this.button = new Button(name, new ElementId("playerMenu.tab.button"));
            // The button's own color is copied so that deselecting restores it. White is used when
            // the button has no color.
            this.normalColor = button.getColor() == null ? ColorRGBA.White : button.getColor().clone();
            button.addClickCommands(new Command<Button>() {
                @Override
                public void execute( Button source ) {
                    selectSubmenu(Submenu.this.name);
                }
            });
        }

        /**
         *  Shows the tab as selected and, while the book is open, turns
         *  the submenu's state on or off.
         */
        public void setSelected( boolean selected ) {
            button.setColor(selected ? SELECTED_COLOR : normalColor);
            // isEnabled() is the menu's own flag, so while the menu is closed only the tab color
            // changes.
            if( isEnabled() ) {
                state.setEnabled(selected);
            }
        }
    }
}
