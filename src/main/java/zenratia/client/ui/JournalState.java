/*
 * Shows journal content as a two-page book popup. Prompts reach it through journalListener;
 * prompts for the avatar that start with "!journal->" have that prefix removed and are offered to
 * each prompt view in turn. The first view that accepts one becomes currentPrompt, and the next
 * options call goes to that view. The quest list fills the left page, while the quest and
 * description views take turns on the right page, each putting its own containers there when
 * shown. Each frame, update checks for a new quest selection and sends its action to the game
 * session.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.util.SafeArrayList;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;

import java.util.List;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Container for journal info like quests, notes, descriptions,
 *  book pages, etc.
 */
public class JournalState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(JournalState.class);
    
    /**
     * Name under which this state registers itself with PlayerMenuState in initialize.
     */
    public static final String SUBMENU = "Journal";

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
 
    private Container mainContainer;
    private Container left;
    private Container right;
    
    /**
     * Added to UserPromptState in initialize and removed in cleanup, so prompts are only routed
     * while this state is attached.
     */
    private JournalPromptListener journalListener = new JournalPromptListener();
    /**
     * The order of this list is the order in which prompts are offered; the first view whose
     * showPrompt returns true claims the prompt.
     */
    private SafeArrayList<PromptView> promptViews = new SafeArrayList<>(PromptView.class);
    /**
     * Set by showPrompt and read by showOptions, so options are only routed if a journal prompt
     * for the avatar came before them; any other prompt resets it to null.
     */
    private PromptView currentPrompt;
    private QuestView questView;
    
    private float maxTextWidth;

    public JournalState() {
        // Starts hidden; onEnable is what attaches the popup to the GUI root.
        setEnabled(false);
    }

    protected void initialize(Application app) {
        // getState with true fails when the state is missing, so ConnectionState, GameSessionState
        // and PlayerMenuState must be attached before this one initializes.
        ed = getState(ConnectionState.class, true).getEntityData();
        session = getState(GameSessionState.class, true).getGameSession();
        avatarId = session.getAvatar();
        
        // Add our submenu.
        getState(PlayerMenuState.class, true).addSubmenu(SUBMENU, this);

        // Lays the two pages out along X with ForcedEven, so each page gets half of the 960 width.
        mainContainer = new Container(new SpringGridLayout(Axis.X, Axis.Y, 
                                                           FillMode.ForcedEven, FillMode.None),
                                      new ElementId("popup"));
        mainContainer.setBackground(new QuadBackgroundComponent(
                                            GuiGlobals.getInstance()
                                                      .loadTexture("Interface/book-pages.png", 
                                                                   false, false)));

        mainContainer.setPreferredSize(new Vector3f(960, 720, 10));
        
        left = mainContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, 
                                                                         FillMode.None, FillMode.Even)));
        left.setInsets(new Insets3f(30, 30, 30, 30));
        
        right = mainContainer.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, 
                                                                          FillMode.None, FillMode.Even)));
        right.setInsets(new Insets3f(30, 30, 30, 30));
                
        // Each page is 960 / 2 = 480 wide, and the left and right insets take 30 each, leaving 420
        // for text.
        maxTextWidth = 420;
 
        // The general list of prompt views that can take a journal
        // prompt message.  Just look in the order that they were
        // added.  (Not very sophisticated.)
        promptViews.add(new QuestListView());
        // Kept in a field because the quest list clears it and both Back buttons reattach it.
        promptViews.add(questView = new QuestView());
        promptViews.add(new DescriptionView());
        
        getState(UserPromptState.class).addPromptListener(journalListener);        
    }

    protected void cleanup(Application app) {
        // UserPromptState may already be detached at cleanup, so the listener is only removed when
        // that state is still present.
        if( getState(UserPromptState.class) != null ) {
            getState(UserPromptState.class).removePromptListener(journalListener);
        }
    }

    protected void onEnable() {
        log.info("onEnable()");        
   
        // Centers the popup, then moves it forward 10 on z so it sits in front of other GUI
        // elements.
        getState(GuiState.class).center(mainContainer);
        mainContainer.move(0,0, 10);
                
        getState(GuiState.class).getGuiRoot().attachChild(mainContainer); 

        // Always ask for the active quests
        session.runAction(avatarId, "getActiveQuests", 0, 10);
    }

    protected void onDisable() {
        log.info("onDisable()");
        // Only detaches the popup; the views keep their content for the next time it is enabled.
        mainContainer.removeFromParent();
    }
    
    public void update( float tpf ) {
        // getArray gives the backing array, so this loop runs without creating an iterator each
        // frame.
        for( PromptView view : promptViews.getArray() ) {
            view.update();
        }
    }
 
    /**
     * Button action that runs the option's action id with its parameters for the avatar through
     * the game session.
     */
    private class OptionAction extends Action {
        private Option<EntityId> option;
        
        public OptionAction( Option<EntityId> option ) {
            super(option.getDisplay());
            this.option = option;
        }
    
        @Override
        public void execute( Button source ) {
            session.runAction(avatarId, option.getActionId(), option.getParameters());
        }
    }

    /**
     * showPrompt returns true only when the view accepts the prompt text and has put its UI in
     * place; setOptions then gets the options that go with that prompt.
     */
    private interface PromptView {
        public void update();
        public boolean showPrompt( String prompt );
        public void setOptions( List<Option<EntityId>> options );
    }

    private class QuestListView implements PromptView {
        private Label title;
        private VersionedList<Option<EntityId>> options = new VersionedList<>();
        private ListBox<Option<EntityId>> list;
        private VersionedReference<List<Option<EntityId>>> listRef;
        private VersionedReference<Integer> selectionRef;

        public QuestListView() {
            title = new Label("Active Quests", new ElementId("book.h1.label"));
            
            // show a list of quests
            list = new ListBox<>(options);
            DefaultValueRenderer<Option<EntityId>> itemRenderer = new DefaultValueRenderer<>();
            itemRenderer.setStringTransform(item -> item.getDisplay());
            list.setCellRenderer(itemRenderer);
 
            list.setVisibleItems(10);
 
            // The two references are compared in update to see whether the list contents or the
            // selection changed since the last frame.
            listRef = list.getModel().createReference();
            selectionRef = list.getSelectionModel().createSelectionReference();
        }
        
        @Override
        public void update() {
            // A new selection or a new list both trigger a refresh, because after setOptions the
            // selected index may point at a different quest.
            boolean selectionInvalid = false;
            if( selectionRef.update() ) {
                selectionInvalid = true; 
            }
            if( listRef.update() ) {
                selectionInvalid = true;
            }
            if( selectionInvalid ) {
                // With no selection the right page is emptied but stays attached, so old quest
                // text is not left showing.
                Option<EntityId> option = list.getSelectedItem();
                if( option != null ) {
                    session.runAction(avatarId, option.getActionId(), option.getParameters());
                } else {
                    // Clear out the quest view.
                    questView.clear();
                    questView.attach();
                }
            }
        }
        
        @Override
        public boolean showPrompt( String prompt ) {
            if( prompt != null && prompt.startsWith("Active Quests") ) {
                // Rebuilds the left page only when the list is not already on it, so a repeated
                // prompt does not clear the list.
                if( list.getParent() == null ) {
                    left.clearChildren();
                    left.addChild(title);
                    left.addChild(list);
                }           
                return true;
            }
            return false;
        }        

        @Override
        public void setOptions( List<Option<EntityId>> options ) {
            // Old options are replaced by the new ones
            log.info("show active quests:" + options); 
            // Clearing and refilling the VersionedList bumps its version, so listRef reports a
            // change in the next update and the selection is checked again.
            this.options.clear();
            this.options.addAll(options);
       }    
    }

    private class QuestView implements PromptView {
        private Container description = MarkdownUtil.createContainer(new ElementId("book.page"));
        private Container buttons = new Container();
          
        public QuestView() {
        }
        
        public void clear() {
            description.clearChildren();
            buttons.clearChildren();
        }
        
        @Override
        public void update() { 
        }
 
        public void attach() {
            // Swaps the right page only when this view is not already on it. The Back buttons call
            // this method by its name "attach", so renaming it breaks them.
            if( description.getParent() == null ) {
                right.clearChildren();
                right.addChild(description);
                right.addChild(buttons);
            }
        }

        @Override
        public boolean showPrompt( String prompt ) {
            if( prompt != null && prompt.startsWith("Quest:") ) {
                // For example, "Quest:  Find the key" becomes "Find the key" before it is rendered
                // as markdown.
                prompt = prompt.substring("Quest:".length()).trim();
                log.info("Show quest info:" + prompt);
                MarkdownUtil.populateContainer(description, maxTextWidth, prompt);
                
                // Add ourselves
                attach();
                return true;
            }
            return false;
        }
        
        @Override
        public void setOptions( List<Option<EntityId>> options ) {
            log.info("set quest options:" + options);
            // Old buttons are removed first, so each options call replaces the whole button row.
            buttons.clearChildren();
            for( Option<EntityId> option : options ) {
                buttons.addChild(new ActionButton(new OptionAction(option)));
            }
        }
    }

    private class DescriptionView implements PromptView {
        private Container description = MarkdownUtil.createContainer(new ElementId("book.page"));
        private Container buttons = new Container();
       
        public DescriptionView() {
        }
 
        @Override
        public void update() { 
        }
       
        @Override
        public boolean showPrompt( String prompt ) {
            if( prompt != null && prompt.startsWith("Description:") ) {
                prompt = prompt.substring("Description:".length()).trim();
                log.info("Show description info:" + prompt);
                // Takes over the right page from the quest view when needed; the quest view's
                // containers are left unchanged for the way back.
                if( description.getParent() == null ) {
                    right.clearChildren();
                    right.addChild(description);
                    right.addChild(buttons);
                }
                MarkdownUtil.populateContainer(description, maxTextWidth, prompt);
                
                // Right now we only have 'back' as an option
                buttons.clearChildren();
                // Starts with only a Back button; a later setOptions call replaces it with the
                // given options plus Back.
                buttons.addChild(new ActionButton(new CallMethodAction("Back", questView, "attach")));
 
                return true;
            }
            return false;
        }

        @Override
        public void setOptions( List<Option<EntityId>> options ) {
            log.info("set description options:" + options);
            buttons.clearChildren();
            for( Option<EntityId> option : options ) {
                buttons.addChild(new ActionButton(new OptionAction(option)));
            }
            
            // Always offer a way back to the quest view
            buttons.addChild(new ActionButton(new CallMethodAction("Back", questView, "attach")));
       }    
    }    

    private class JournalPromptListener implements PromptListener {
        @Override
        public boolean showPrompt( EntityId target, PromptType type, String prompt ) {
            log.info("showPrompt(" + target + ", " + type + ", " + prompt + ")");
            
            // Prompts for any entity other than this avatar are left for other listeners.
            if( !Objects.equals(target, avatarId) ) {
                return false;
            }
            
            // We look for journal prompts that start with "!journal->".
            // This gives a routing method for when there are multiple
            // UI elements per prompt.
            if( prompt != null && prompt.startsWith("!journal->") ) {
                // For example, "!journal->Description: A rusty key" becomes "Description: A rusty
                // key", which DescriptionView accepts.
                prompt = prompt.substring("!journal->".length());
                
                // Push it along
                for( PromptView view : promptViews ) {
                    if( view.showPrompt(prompt) ) {
                        currentPrompt = view;
                        return true;
                    }
                }
                // Something didn't get handled?
                currentPrompt = null;
                log.warn("Unhandled prompt type:" + prompt);
                return false;
            }
            // Any prompt that is not for the journal also clears currentPrompt.
            currentPrompt = null;
            return false;
        }    
    
        @Override
        public boolean showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            log.info("showOptions(" + target + ", " + options + ")");
            if( !Objects.equals(target, avatarId) ) {
                return false;
            }
            // Options that come without a journal prompt before them are refused by returning
            // false.
            if( currentPrompt == null ) {
                log.warn("No prompt view in effect for options:" + options);
                return false;
            }
            currentPrompt.setOptions(options);
            return true;            
        }
    }
}
