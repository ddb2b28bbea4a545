/*
 * Lists the characters owned by a player entity, keeps the list in step with entity changes, and
 * passes the player's choices to the account session. setPlayer opens an entity set of the
 * player's characters; update applies its changes each frame and rebuilds the sorted list model
 * shown by the list box, keeping the selection. A newly created character's id is held as a
 * pending selection until it appears in the set, so it becomes selected once the set reports it.
 * Play asks the account session to select the character and only then triggers T_PLAY; Back
 * triggers T_EXIT.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Name;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.ValueRenderer;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import zenratia.client.GuiState;
import zenratia.es.CharacterName;
import zenratia.es.OwnedBy;
import zenratia.net.AccountSession;
import zenratia.world.WorldInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The lobby of a logged in player: the player's characters, a field to
 *  create a new one, Play for the selected one and Back.  In single player
 *  it also shows the world's info.  Enabled by the network state machine
 *  while it is in "Logged In".
 */
public class LobbyState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LobbyState.class);

    private WorldInfo worldInfo;
    private boolean singlePlayer;
    private StateMachine<String, String> fsm;

    /**
     * Kept so that initialize can open the entity set and fill the label for a player set before
     * the window existed.
     */
    private EntityId player;
    private EntitySet characters;
    /**
     * Id returned by the last character creation, waiting to be selected once it shows up in the
     * list; null when nothing is waiting.
     */
    private EntityId pendingSelection;

    private Container window;
    private Label playerLabel;
    /**
     * The list model shared with the list box; clearing and refilling it is what updates the box.
     */
    private VersionedList<CharacterItem> characterList = new VersionedList<>();
    private ListBox<CharacterItem> listBox;
    private TextField newName;

    public LobbyState( boolean singlePlayer, StateMachine<String, String> fsm ) {
        this(null, singlePlayer, fsm);
    }

    public LobbyState( WorldInfo worldInfo, boolean singlePlayer, StateMachine<String, String> fsm ) {
        this.worldInfo = worldInfo;
        this.singlePlayer = singlePlayer;
        this.fsm = fsm;
        setEnabled(false);
    }

    /**
     *  Sets the logged in player whose characters are listed.
     */
    public void setPlayer( EntityId player ) {
        log.info("setPlayer(" + player + ")");
        this.player = player;
        // Releases the previous set, so changing the player or calling this twice does not leave
        // an old set open.
        if( characters != null ) {
            characters.release();
        }
        EntityData ed = getEntityData();
        // Only entities that have both an OwnedBy passing the player filter and a CharacterName
        // are in the set.
        characters = ed.getEntities(OwnedBy.filter(player), OwnedBy.class, CharacterName.class);
        Name name = ed.getComponent(player, Name.class);
        if( playerLabel != null ) {
            // Falls back to the entity id when the player has no Name component.
            playerLabel.setText("Player: " + (name == null ? player : name.getName()));
        }
        resetCharacters();
    }

    protected EntityData getEntityData() {
        return getState(ConnectionState.class, true).getEntityData();
    }

    protected AccountSession getAccount() {
        return getState(ConnectionState.class, true).getService(AccountSession.class);
    }

    protected void resetCharacters() {
        // Read before the list model is cleared, because getSelected looks its index up in the
        // current model.
        CharacterItem selected = getSelected();
        // A pending new character wins over the current selection; otherwise the selected id is
        // carried across the rebuild.
        EntityId keep = pendingSelection != null ? pendingSelection : selected == null ? null : selected.id;

        List<CharacterItem> items = new ArrayList<>();
        for( Entity e : characters ) {
            items.add(new CharacterItem(e.getId(), e.get(CharacterName.class).getFullName()));
        }
        // String.valueOf keeps a null name from breaking the sort; it is compared as the text
        // "null".
        items.sort(Comparator.comparing(item -> String.valueOf(item.name)));
        characterList.clear();
        characterList.addAll(items);

        if( listBox == null ) {
            return;
        }
        // Cleared first, so if the kept id is no longer in the set nothing stays selected, rather
        // than whatever row now sits at the old index.
        listBox.getSelectionModel().clear();
        for( int i = 0; i < items.size(); i++ ) {
            if( Objects.equals(keep, items.get(i).id) ) {
                listBox.getSelectionModel().setSelection(i);
                // The pending id is dropped only once it is found; if the set does not hold it
                // yet, the next rebuild tries again.
                if( Objects.equals(keep, pendingSelection) ) {
                    pendingSelection = null;
                }
            }
        }
    }

    protected CharacterItem getSelected() {
        if( listBox == null ) {
            return null;
        }
        Integer index = listBox.getSelectionModel().getSelection();
        // A stored selection can outlast a shrinking model, so an index past the end counts as no
        // selection.
        if( index == null || index < 0 || index >= characterList.size() ) {
            return null;
        }
        return characterList.get(index);
    }

    protected void createCharacter() {
        String name = newName.getText().trim();
        if( name.isEmpty() ) {
            getState(GuiState.class).showError("New Character", "Please enter a name for the new character.", null);
            return;
        }
        // The first word is the first name, the rest the last name
        int split = name.indexOf(' ');
        // For example "Ann Mary Lee" gives first "Ann" and last "Mary Lee", while "Ann" alone
        // gives a null last name.
        String first = split < 0 ? name : name.substring(0, split);
        String last = split < 0 ? null : name.substring(split + 1).trim();
        try {
            // The returned id becomes the pending selection that resetCharacters selects once the
            // new character is in the set; the name field is emptied only after a successful call.
            pendingSelection = getAccount().createCharacter(first, last);
            newName.setText("");
        } catch( RuntimeException e ) {
            log.error("Error creating character:" + name, e);
            // A failed call keeps the typed name and shows the exception's message, or "null" when
            // it has none.
            getState(GuiState.class).showError("New Character", String.valueOf(e.getMessage()), e);
        }
    }

    protected void play() {
        CharacterItem selected = getSelected();
        if( selected == null ) {
            getState(GuiState.class).showError("Play", "Please select or create a character.", null);
            return;
        }
        try {
            // If selecting fails, the state machine is not triggered and the lobby stays up.
            getAccount().selectCharacter(selected.id);
        } catch( RuntimeException e ) {
            log.error("Error selecting character:" + selected, e);
            getState(GuiState.class).showError("Play", String.valueOf(e.getMessage()), e);
            return;
        }
        // The name sent with T_PLAY is the full name shown in the list.
        fsm.trigger(NetworkState.T_PLAY, selected.name);
    }

    protected void back() {
        fsm.trigger(NetworkState.T_EXIT);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        // The world's name and seed are shown only in single player with a known world; otherwise
        // the plain title is used.
        if( singlePlayer && worldInfo != null ) {
            window.addChild(new Label("Single Player: " + worldInfo.getName(), new ElementId("window.title")));
            window.addChild(new Label("Seed: " + worldInfo.getSeed()));
        } else {
            window.addChild(new Label("Characters", new ElementId("window.title")));
        }
        playerLabel = window.addChild(new Label("Player:"));

        listBox = window.addChild(new ListBox<>(characterList));
        listBox.setVisibleItems(6);
        // A list cell is picked only where it has geometry: a clear background
        // makes the whole row take the click, not just the name's letters
        ValueRenderer<CharacterItem> cells = listBox.getCellRenderer();
        listBox.setCellRenderer(new ValueRenderer<CharacterItem>() {
            public void configureStyle( ElementId elementId, String style ) {
                cells.configureStyle(elementId, style);
            }

            public Panel getView( CharacterItem value, boolean selected, Panel existing ) {
                Panel view = cells.getView(value, selected, existing);
                if( view.getBackground() == null ) {
                    view.setBackground(new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0)));
                }
                return view;
            }
        });

        Container create = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        create.addChild(new Label("New Character:"));
        newName = create.addChild(new TextField(""));
        newName.setPreferredWidth(200);
        create.addChild(new ActionButton(new CallMethodAction("Create", this, "createCharacter")));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction("Play", this, "play")));
        buttons.addChild(new ActionButton(new CallMethodAction("Back", this, "back")));

        // A player set before initialize had no list box or label yet; calling setPlayer again
        // opens a fresh set and fills both.
        if( player != null ) {
            setPlayer(player);
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // Set to null after release, so update stops using the released set.
        if( characters != null ) {
            characters.release();
            characters = null;
        }
    }

    @Override
    public void update( float tpf ) {
        // applyChanges takes in added, changed and removed characters and returns true when
        // anything changed, which is when the list is rebuilt.
        if( characters != null && characters.applyChanges() ) {
            resetCharacters();
        }
    }

    @Override
    protected void onEnable() {
        GuiGlobals globals = GuiGlobals.getInstance();
        globals.getPopupState().centerInGui(window);
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        globals.requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    /**
     * One row of the list: the character's entity id and full name. It has no equals, so
     * selections are matched by id, not by item.
     */
    private static class CharacterItem {
        private final EntityId id;
        private final String name;

        public CharacterItem( EntityId id, String name ) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
