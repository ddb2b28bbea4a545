/*
 * Shows prompts and option lists sent by the game session as Lemur popups, one popup per target
 * entity. SessionObserver gets the session callbacks and queues updatePrompt or updateOptions on
 * the application thread. Each first offers the request to the registered PromptListeners, and
 * otherwise finds or creates the Prompt for that target in activePrompts, rebuilds its window and
 * either attaches it or, while this state is disabled, calls sessionState.openPrompt() so the
 * prompt waits for onEnable to attach it. Option buttons send their action through the
 * GameSession, and closing the last prompt calls sessionState.closePrompt(); disabling the state
 * runs clear(), which detaches every prompt.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.util.SafeArrayList;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.MessageState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.PerspectiveGuiState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays any need to interact with the user such as prompts and
 *  options from the server.
 * 
 *  @see  Prompt
 *
 */
public class UserPromptState extends BaseAppState {
 
    static Logger log = LoggerFactory.getLogger( UserPromptState.class );
    
    private PerspectiveGuiState gui;
    private GameSessionState sessionState;
    private GameSession session;
    /**
     * Registered with the session state in initialize and removed in cleanup, so callbacks arrive
     * only between the two.
     */
    private SessionObserver sessionObserver = new SessionObserver();
    /**
     * Maps a prompt's target to the GUI position of a List or Radial menu; while null, those menus
     * are centered on the screen.
     */
    private Function<EntityId, Vector3f> locationFunction;

    /**
     * Keyed by target, so a new prompt for the same target reuses and rebuilds the existing
     * window; entries leave only through closePrompt or clear.
     */
    private Map<EntityId, Prompt> activePrompts = new HashMap<>();
    /**
     * SafeArrayList gives getArray() as a snapshot, so a listener can add or remove listeners
     * while a request is being offered.
     */
    private SafeArrayList<PromptListener> listeners = new SafeArrayList<>(PromptListener.class);
    /**
     * Width limit handed to MarkdownUtil when dialog text is laid out.
     */
    private float maxDialogTextWidth = 600;
    /**
     * When true, popups still swallow clicks outside them, but such clicks no longer close the
     * prompt or run its close option.
     */
    private boolean disableAutoclose = false;
        
    public UserPromptState() {
        // Starts disabled; prompts that arrive before enabling stay in activePrompts and onEnable
        // attaches them.
        setEnabled(false);
    }
    
    public void setDisableAutoclose( boolean disableAutoclose ) {
        this.disableAutoclose = disableAutoclose;
    }
    
    public boolean getDisableAutoclose() {
        return disableAutoclose;
    }
    
    public void addPromptListener( PromptListener l ) {
        listeners.add(l);
    }
    
    public void removePromptListener( PromptListener l ) {
        listeners.remove(l);
    }
    
    public void setLocationFunction( Function<EntityId, Vector3f> locationFunction ) {
        this.locationFunction = locationFunction;
    }
    
    public void clearLocationFunction( Function<EntityId, Vector3f> locationFunction ) {
        // The identity check lets a caller clear only the function it set itself, leaving any
        // later replacement in place.
        if( this.locationFunction == locationFunction ) {
            this.locationFunction = null;
        }
    }
    
    public Function<EntityId, Vector3f> getLocationFunction() {
        return locationFunction;
    }
    
    /**
     * Detaches with runClose true, so each prompt's close option is sent before the map is
     * emptied.  A close option closes its prompt, so a copy of the prompts is walked.
     */
    public void clear() {
        for( Prompt prompt : new ArrayList<>(activePrompts.values()) ) {
            prompt.detach(true);
        }
        // Prompt.detach leaves map entries alone, so this empties whatever the close options did
        // not already remove; sessionState.closePrompt() is called only if a close option emptied
        // the map through closePrompt.
        activePrompts.clear();        
    }   
    
    @Override
    protected void initialize( Application app ) {
        // The true flag makes a missing state fail here instead of leaving a null field.
        this.gui = getState(PerspectiveGuiState.class, true);
        this.sessionState = getState(GameSessionState.class, true);        
        sessionState.addGameSessionListener(sessionObserver);
        // Cached for OptionAction, which sends every chosen option through it.
        this.session = sessionState.getGameSession();
    }

    @Override
    protected void cleanup( Application app ) {
        sessionState.removeGameSessionListener(sessionObserver);
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // Paired with the release in onDisable, both keyed by this state.
        GuiGlobals.getInstance().requestCursorEnabled(this);
        
        // Attaches prompts created while disabled; attach does nothing for windows that already
        // have a parent.
        for( Prompt prompt : activePrompts.values() ) {
            prompt.attach();
        }        
    }
    
    @Override
    protected void onDisable() {
        log.info("------onDisable()");
        GuiGlobals.getInstance().releaseCursorEnabled(this);

        // Running close options here means each visible prompt's close option reaches the server
        // when the state is disabled.
        clear();
        
        log.info("------end onDisable()");
    }
    
    /**
     * With create false an unknown target gives null, which callers use to tell whether a prompt
     * exists.
     */
    protected Prompt getPrompt( EntityId target, boolean create ) {
        Prompt result = activePrompts.get(target);
        if( result == null && create ) {
            result = new Prompt( target );
            activePrompts.put(target, result);
        }
        return result;
    }
    
    protected void closePrompt( Prompt prompt, boolean runClose ) {
        log.info("closePrompt(" + prompt + ", " + runClose + ")");
        // Removing first makes a second close of the same prompt a no-op; detach(true) runs the
        // close option, whose closePrompt call returns here without detaching twice.
        if( !activePrompts.values().remove(prompt) ) {
            // Then it has already been closed... maybe.            
            log.info("prompt has already been closed");
            return;
        }
        prompt.detach(runClose);
        // Only the last closed prompt tells the session state that prompting is finished.
        if( activePrompts.isEmpty() ) {
            log.info("no more active prompts");
            sessionState.closePrompt();
        }
        
        log.info("----------end closePrompt()");
    }
    
    protected void updatePrompt( EntityId target, PromptType type, String promptText ) {
    
        // Listeners are asked in order and the first returning true consumes the request; a
        // listener that throws is logged and the next one is asked.
        for( PromptListener l : listeners.getArray() ) {
            try {
                if( l.showPrompt(target, type, promptText) ) {
                    // It got handled
                    return;
                }
            } catch( RuntimeException e ) {
                log.error("Error running prompt listener:" + l, e);
            }
        }    

        // Messages go to the message log in pink and never create a Prompt.
        if( type == PromptType.Message ) {
            getState(MessageState.class).addMessage(promptText, ColorRGBA.Pink);
            return;
        }

        // A Dialog with null text closes that target's prompt without running its close option,
        // and does nothing if no prompt exists.
        if( promptText == null && type == PromptType.Dialog ) {
            // Then it's a 'clear the dialog' move
            Prompt prompt = getPrompt(target, false);
            if( prompt != null ) {
                closePrompt(prompt, false);
            }
            return;
        }

        // Make sure we aren't doing a background change
        // to some other app state.
        
        Prompt prompt = getPrompt(target, true);        
        // Also clears the prompt's options and repositions it, so options for this target must
        // arrive after its prompt text.
        prompt.updatePrompt(type, promptText);
        // While disabled the prompt is only stored and openPrompt() is called; onEnable attaches
        // it.
        if(!isEnabled()) {
            sessionState.openPrompt();
        } else {
            prompt.attach();
        }
    }
        
    protected void updateOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
        // Same first-listener-wins order as updatePrompt, but without the try block around each
        // call.
        for( PromptListener l : listeners.getArray() ) {
            if( l.showOptions(target, options, closeOption) ) {
                // It got handled
                return;
            }
        }
        
        // A target with options but no prompt text gets a Prompt of the default List type.
        Prompt prompt = getPrompt(target, true);        
        prompt.updateOptions(options, closeOption);
        if(!isEnabled()) {
            sessionState.openPrompt();
        } else {
            prompt.attach();
        } 
    }
    
    /**
     *  Receives prompt and option requests from the game session and
     *  applies them on the application thread.
     */
    private class SessionObserver  extends DefaultGameSessionListener {

        public void setAvatar( EntityId avatar ) {
            log.info( "setAvatar(" + avatar + ")" );
        }

        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            log.info( "showPrompt(" + target + ", " + type + ", " + prompt + ")" );
            getApplication().enqueue(()->{
                updatePrompt(target, type, prompt);
            });
        }
 
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            log.info( "showOptions(" + target + ", " + options +  ")" );
            getApplication().enqueue(()->{
                // No close option, so the prompt autocloses after any option is chosen.
                updateOptions(target, options, null);
            });
        }
                
        public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
            log.info( "showOptions(" + target + ", " + options + ", " + closeOption +  ")" );
            getApplication().enqueue(()->{
                updateOptions(target, options, closeOption);
            });
        }
    }

    // One instance of this for each target executed for the player using
    // the session.
    // We'll store the current PromptType there and allow this inner
    // class to handle the variations for now.
    private class Prompt {
        EntityId target;
        /**
         * Default type, so a prompt built by updateOptions before any updatePrompt call becomes a
         * context menu.
         */
        PromptType type = PromptType.List;
        String promptText;
        List<Option<EntityId>> options;
        Container window;
        Label promptLabel;
        Container optionContainer;
        Container promptContainer;
        /**
         * Null means the prompt autocloses after any option; otherwise only this action closes it.
         */
        OptionAction closeAction;
        /**
         * Applied to the window and used in resetPosition to convert between screen and local
         * sizes.
         */
        float scale = 1;
        public Prompt( EntityId target ) {
            this.target = target;
        }
        
        public boolean isVisible() {
            return window != null && window.getParent() != null;
        }
        
        public boolean isAutoclose() {
            return closeAction == null;
        }
        
        /**
         * Splits at the later of the first line feed and the first carriage return: "A\nB" gives
         * {"A", "B"}, "A\n" gives {"A", null} because the break is the last character, and null
         * gives two nulls.
         */
        protected String[] split( String s ) {
            if( s == null ) {
                return new String[2];
            }
            int split = Math.max(s.indexOf('\n'), s.indexOf('\r'));
            if( split < 0 || split >= s.length() - 1 ) {
                return new String[] {s, null};
            }             
            String first = s.substring(0, split);
            String rest = s.substring(split + 1);
            return new String[] { first, rest };                
        }
        
        /**
         * The old window is removed before a new one is built; an existing optionContainer is
         * moved into the new window, so its buttons carry over until updateOptions rebuilds them.
         */
        protected void resetWindow() {
            if( window != null ) {
                window.removeFromParent();
            }
            switch( type ) {
                case Radial:
                case List:                                
                    createContextMenu();
                    break;

                case Dialog:
                    createDialog();
                    break;

                default:
                    // All other types can be closed immediately.
                    closeAction = null;
                    break;
            }
 
        }
        
        protected void createContextMenu() {
            ElementId base = new ElementId("contextMenu.window");
            window = new Container(base.child("container"));
            window.setLocalScale(scale);
            // The prompt text becomes the menu title; updatePrompt later updates it through
            // promptLabel.
            promptLabel = window.addChild(new Label(promptText, base.child("title.label")));
            if( optionContainer != null ) {
                // Might be worth creating a little tab exlusion so
                // that they look visually connected        
                window.addChild(optionContainer);
            } else {
                optionContainer = window.addChild(new Container(base.child("option.container")));
            } 
        }        

        protected void createDialog() { 

            ElementId base = new ElementId("dialog.window");            
            // BorderLayout puts the markdown text in the center and the option row at the South
            // edge.
            window = new Container(new BorderLayout(), base.child("container"));
            window.setInsets(new Insets3f(5, 5, 5, 5));
            window.setBorder( new QuadBackgroundComponent(new ColorRGBA(0.01f, 0.1f, 0.01f, 0.9f)) );
            window.setLocalScale(scale);

            // Using a container to show the dialog text directly in the parent
            promptContainer = window.addChild(MarkdownUtil.createContainer(new ElementId("book.page")));
            if( promptText != null ) {
                MarkdownUtil.populateContainer(promptContainer, maxDialogTextWidth, promptText);
            }    
            if( optionContainer != null ) {
                // Might be worth creating a little tab exlusion so
                // that they look visually connected        
                window.addChild(optionContainer, BorderLayout.Position.South);
            } else {
                optionContainer = window.addChild(new Container(base.child("option.container")),
                                                  BorderLayout.Position.South);
            }            
            
        }
        
        protected void attach() {
            log.info("attach()");
            if( window.getParent() == null ) {
                PopupState.ClickMode clickMode;
                Command<? super PopupState> closeCommand;
                 
                // If we want to auto-close when the user clicks then 
                // the modal click mode needs to also be able to hide the
                // popup... and then that command needs to close the prompt
                // of course.
                if( disableAutoclose ) {
                    clickMode = PopupState.ClickMode.Consume;
                    closeCommand = null;
                } else {
                    // Lets a click outside the popup close this prompt the same way as a Close
                    // button, running its close option.
                    closeCommand = o -> closePrompt(this, true);
                    clickMode = PopupState.ClickMode.ConsumeAndClose;
                }
                log.info("clickMode:" + clickMode + "  close command:" + closeCommand);
                // The last argument is a fully transparent background color for the popup.
                GuiGlobals.getInstance().getPopupState().showPopup(window, clickMode, closeCommand, 
                                                        new ColorRGBA(1, 0, 0, 0));
                log.info("Popup local position:" + window.getLocalTranslation());
                log.info("Popup world position:" + window.getWorldTranslation());
            }
        }

        /**
         * Leaves activePrompts untouched; callers remove the entry first, or the map is cleared
         * afterwards.
         */
        protected void detach( boolean runClose ) {
            log.info("detach()");
            if( window == null ) {
                log.error("Window is null when trying to detach prompt", new Throwable("stack trace") );
                return;
            }
            window.removeFromParent();
            log.info("closeAction:" + closeAction);
            if( runClose && closeAction != null ) {
                // Sends the close option to the server; its execute also calls closePrompt, which
                // returns early when the entry is already gone.
                closeAction.execute(null);
            }
        }
        
        protected void resetPosition() {
            log.info("resetPosition()");
            // Clears any size forced by an earlier Dialog pass so the next call measures the
            // natural size again, scaled into screen units.
            window.setPreferredSize(null);
            Vector3f pref = window.getPreferredSize().mult(scale);
            Vector2f size = gui.getGuiSize();
            switch( type ) {
                case Radial:
                case List:
                    Vector3f loc = null;
                    if( locationFunction != null ) {
                        loc = locationFunction.apply(target);                        
                    } else {
                        // Then center it on the screen.                        
                        loc = new Vector3f( size.x * 0.5f - pref.x * 0.5f,                       
                                            size.y * 0.5f + pref.y * 0.5f, 
                                            100 );
                    }
                    log.info("Target location:" + loc);
                    // Keeps the z that the popup state gave the window, whatever depth the
                    // location function returned.
                    loc.z = window.getLocalTranslation().z;
                    window.setLocalTranslation(loc);
                    log.info("Popup world position:" + window.getWorldTranslation());                    
                    break;
                    
                case Dialog:
                    // Top-left corner sits 10% in from the left and 10% down from the top of the
                    // screen.
                    window.setLocalTranslation(size.x * 0.1f, size.y * 0.9f, 100);
                    // Make sure it is least some min size
                    float x = Math.max(size.x * 0.4f, pref.x);
                    float y = Math.max(size.y * 0.4f, pref.y);
                    
                    window.setPreferredSize(new Vector3f(x/scale, y/scale, pref.z/scale));
                    break;                    
            }           
        }
        
        public void updatePrompt( PromptType type, String promptText ) {

            // A type change needs a new window class of layout, and the first update has no window
            // yet.
            if( this.type != type || window == null ) {
                this.type = type;
                resetWindow();                
            }
            
            // Text is reapplied only when it changed; for non-dialog types whose resetWindow built
            // no label it is logged instead.
            if( !Objects.equals(this.promptText, promptText) ) {
                this.promptText = promptText;
                if( type == PromptType.Dialog ) {
                    MarkdownUtil.populateContainer(promptContainer, maxDialogTextWidth, promptText); 
                } else {
                    if( promptLabel != null ) {
                        promptLabel.setText(promptText);
                    } else {
                        log.warn("promptLabel is null when trying to set text, promptType:" + type, new Throwable("stack trace") );
                    }
                }
            }
            
            // Empty options for now
            updateOptions(new ArrayList<>(), null);
            
            // Re-center the window at the right place
            resetPosition();
        }
        
        /**
         * Rebuilds every option button; the close option, if any, becomes the last option button
         * and marks the prompt as not autoclosing.
         */
        public void updateOptions( List<Option<EntityId>> options, Option<EntityId> closeOption ) {

            log.info("updateOptions(" + options + ", " + closeOption +  ")");
            if( window == null ) {
                // Go ahead and reset it
                resetWindow();
            }
            
            this.options = options;
            
            // Stays null when no window type built an option container, so only the close state is
            // reset.
            if( optionContainer == null ) {
                closeAction = null;
                return;
            }
            optionContainer.clearChildren();
            for( Option<EntityId> option : options ) {
                // Each action keeps its prompt so choosing it can close that prompt afterwards.
                OptionAction action = new OptionAction(this, option);                    
                // We need to be able to associate our actions with our prompt so
                // that we can handle window/mode changes and manage how the next
                // prompt/window should appear.
                optionContainer.addChild(new ActionButton(action));
            }
            
            if( closeOption != null ) {
                closeAction = new OptionAction(this, closeOption);
                optionContainer.addChild( new ActionButton( closeAction ) );
            } else {
                closeAction = null;
            }
            
            // Add our own close command            
            if( type == PromptType.Dialog ) {
                if( closeAction == null ) {
                    optionContainer.addChild(new ActionButton(new CloseAction(this, "Close")));
                }
            } else {            
                optionContainer.addChild(new ActionButton
                                        (new CloseAction(this, "Cancel")));
            }
            
            // Resize for the new content and re-center
            resetPosition();
        }        
    }
    
    private class OptionAction extends Action {
        Prompt prompt;
        Option<EntityId> option;
        
        public OptionAction( Prompt prompt, Option<EntityId> option ) {
            this.prompt = prompt;
            this.option = option;
            setName(option.getDisplay());
        }
        
        @Override
        public void execute( Button source ) {
            log.info("run:" + option);
            EntityId target = option.getTarget();
            
            // An option without its own target acts on the entity the prompt belongs to.
            if( target == null ) {
                // Fall back to the prompt's target.
                target = prompt.target;
            }
            session.runAction(target, option.getActionId(), option.getParameters());
            
            // Closes with runClose false because either this is the close option that just ran, or
            // there is no close option to run.
            if( prompt.isAutoclose() || prompt.closeAction == this ) {
                // This is consider a closing action like a "Cancel" or "Close"
                closePrompt(prompt, false);
            }
        }
    }
 
    // A close action that will invoke close on the server if this is the 
    // last active prompt.
    private class CloseAction extends Action {
    
        private Prompt prompt;
        
        public CloseAction( Prompt prompt, String name ) {
            super(name);
            this.prompt = prompt;
        }    
        
        @Override
        public void execute( Button source ) {
            // runClose true sends the prompt's close option, if one exists, before the session
            // state is told that no prompts remain.
            closePrompt(prompt, true);
        }
    }
    
    /**
     * Walks parent links up to the top spatial, which is the scene root for anything attached.
     */
    protected Spatial getRoot( Spatial child ) {
        if( child.getParent() == null ) {
            return child;
        }
        return getRoot(child.getParent());
    }
    
    /**
     * Debug aid: logs the whole scene the popup GUI node belongs to, starting from its root.
     */
    protected void dumpUiLayers( String indent ) {
        dumpLayers(indent, getRoot(GuiGlobals.getInstance().getPopupState().getGuiNode()));
    }
    
    /**
     * Logs each spatial's world translation and bound, then recurses into Node children with a
     * deeper indent.
     */
    protected void dumpLayers( String indent, Spatial spatial ) {
        log.info(indent + spatial + " translation:" + spatial.getWorldTranslation() + " bv:" + spatial.getWorldBound());
        if( spatial instanceof Node n ) {
            for( Spatial s : n.getChildren() ) {
                dumpLayers(indent + "  ", s);
            }
        }
    }    
}
