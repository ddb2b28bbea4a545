/*
 * Builds a modal settings window with tabs for controls, sound, user interface, post-processing,
 * hand-drawn rendering and debug, and keeps the chosen values in the game's startup settings.
 * Property panels bind widgets directly to filter and state objects, while the sound widgets and
 * the invert flag expose versioned references that other code can poll. In each frame, update()
 * repositions the window when the tab or an open rollup changes, copies any changed watched values
 * into the startup settings, and then saves once. Blackboard writes under the "settings." prefix
 * take a second path: the listener copies them into the startup settings and flags a save for the
 * next update. initialize() must run before the reference getters, since the widgets they read are
 * created there.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.CheckboxModel;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.RollupPanel;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.sim.BlackboardListener;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.MessageState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import zenratia.post.HandDrawnFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains the frontend for changing game settings
 *  at runtime.
 *
 */
public class GameSettingsState extends BaseAppState
{
    /**
     * Static, so the static nested SettingsUpdater can log through it too.
     */
    static Logger log = LoggerFactory.getLogger(GameSettingsState.class);
 
    /**
     * Root of the popup: onEnable shows it as a modal popup and onDisable detaches it.
     */
    private Container window;
    private TabbedPanel tabs;
    
    /**
     * The "global" blackboard, fetched in initialize. The listener below is attached there and
     * removed in cleanup, and every UI setting reads and writes through this blackboard.
     */
    private BlackboardState blackboard;
    private SettingsListener settingsListener = new SettingsListener();
     
    private ZenratiaConfig config;

    private Container rendering;
    private Container debugPanel;
    
    /**
     * True places the window through GuiState's center, and false pins it near the top-left
     * corner; resetPosition chooses between them.
     */
    private boolean centered = true;
    
    /**
     * Polled in update, so a tab switch, which changes the window's size, triggers a reposition.
     */
    private VersionedReference<TabbedPanel.Tab> currentTabRef;
    
    /**
     * The Controls tab edits this holder through getInvertY/setInvertY, and other code polls it
     * via createInvertYRef. initialize registers no updater for it.
     */
    private VersionedHolder<Boolean> invertY = new VersionedHolder(Boolean.FALSE);
    
    /**
     * Created in initialize. The create*Reference methods read these widgets' models, so calling
     * them earlier fails with a null pointer.
     */
    private Checkbox mute;
    private Slider music;
    private Slider effects;
    private Slider ambient;

    private UserInterfaceSettings uiSettings = new UserInterfaceSettings();
    
    /**
     * All of these are polled in every update, and a change in any of them triggers one save.
     */
    private List<SettingsUpdater> updaters = new ArrayList<>();
    /**
     * Set by the blackboard listener and cleared after the save in the next update.
     */
    private boolean saveSettings;
    
    /**
     * Each group closes its other rollups when one opens. The Rendering and Hand-drawn tabs are
     * tracked separately, so they do not interfere.
     */
    private RadioGroup postProcGroup = new RadioGroup();
    private RadioGroup drawnGroup = new RadioGroup();
    
    public GameSettingsState()
    {
        // Starts hidden; enabling the state later is what shows the window.
        setEnabled(false);
    }
    
    public void setCentered( boolean centered )
    {
        // An unchanged value skips the reposition.
        if( this.centered == centered )
            return;
        this.centered = centered;
        
        resetPosition();        
    }
    
    public boolean isCentered()
    {
        return centered;
    }
    
    public Container getDebugPanel()
    {
        return debugPanel;
    }
    
    public void setInvertY( boolean f )
    {
        // References from createInvertYRef see the new value on their next update() call.
        invertY.setObject(f);
    }
    
    public boolean getInvertY()
    {
        return invertY.getObject();
    }
    
    /**
     * Each call returns its own reference; callers poll update() to learn of changes.
     */
    public VersionedReference<Boolean> createInvertYRef()
    {
        return invertY.createReference();
    }
    
    public VersionedReference<Boolean> createMuteReference()
    {
        return mute.getModel().createReference();
    }
    
    public VersionedReference<Double> createMusicVolumeReference()
    {
        return music.getModel().createReference();
    }
    
    public VersionedReference<Double> createEffectsVolumeReference()
    {
        return effects.getModel().createReference();        
    }
    
    public VersionedReference<Double> createAmbientVolumeReference()
    {
        return ambient.getModel().createReference();        
    }
    
    /**
     * The reference's changes are copied under settingName into the startup settings and saved in
     * the next update. Duplicate names are allowed, and each registration is polled on its own.
     */
    public void addSettingsUpdater( String settingName, VersionedReference<? extends Object> ref )
    {
        updaters.add(new SettingsUpdater(settingName, ref));
    }
    
    /**
     * Removes every updater registered under this name, not just the first. Going through the
     * iterator's remove keeps the loop valid while entries are deleted.
     */
    public void removeSettingsUpdater( String settingName )
    {
        for( Iterator<SettingsUpdater> it = updaters.iterator(); it.hasNext(); ) {
            SettingsUpdater updater = it.next();
            if( updater.settingName.equals(settingName) ) {
                it.remove();
            }
        }
    }
    
    /**
     * Called by the window's action button. During a game session it hands control back through
     * the session's "returnToGame" trigger; otherwise the state disables itself, and onDisable
     * then detaches the window.
     */
    protected void back()
    {
        if( getState(GameSessionState.class) != null ) {
            getState(GameSessionState.class).trigger("returnToGame");
        } else {
            
            // Assume backing out of the menu UI
            setEnabled( false );
        }
    }
    
    @Override
    protected void initialize( Application app )
    {
        // The third argument makes a missing global blackboard fail here instead of later.
        blackboard = getState("global", BlackboardState.class, true);
        blackboard.addBlackboardListener(settingsListener);
        
        config = ZenratiaConfig.getInstance();
        
        window = new Container(new ElementId("window"));        
        tabs = window.addChild(new TabbedPanel());        
        currentTabRef = tabs.getSelectionModel().createReference();
        // The action calls back() by method name, so renaming that method breaks this button.
        window.addChild(new ActionButton(new CallMethodAction(this, "back")));

        
        // Control settings
        PropertyPanel props = tabs.addTab("Controls", new PropertyPanel(null));
        // Binds by property name to this state's getInvertY/setInvertY accessors.
        props.addBooleanProperty("Invert Y", this, "invertY");

        // Sound section
        Container sound = tabs.addTab("Sound", new Container());        
        
        mute = sound.addChild(new Checkbox("Mute"));
        // Falls back to false: with no saved entry the box starts unchecked.
        Boolean allMuted = config.getStartupSetting("SoundState.muted", Boolean.FALSE);        
        mute.setChecked(allMuted);
        // The reference is created after setChecked, so loading the startup value is not seen as a
        // change and saved again on the first update.
        addSettingsUpdater("SoundState.muted", mute.getModel().createReference());
        
        sound.addChild(new Label("Volume:"));
        
        // A two-column grid of labels and sliders whose last column takes the spare width. Each
        // Label added without a constraint starts a new row, and the slider added with column 1
        // joins that row.
        Container volumes = sound.addChild(new Container(new SpringGridLayout( Axis.Y, Axis.X, FillMode.Last, FillMode.Last )));

        volumes.addChild(new Label("Music:"));
        // Volumes use a 0 to 100 scale. With no saved values, music starts at 50 and effects and
        // ambient at 75.
        double musicVolume = config.getStartupSetting("SoundState.musicVolume", 50.0);        
        music = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, musicVolume)), 1);
        addSettingsUpdater("SoundState.musicVolume", music.getModel().createReference());
        
        volumes.addChild(new Label("Effects:"));
        double effectsVolume = config.getStartupSetting("SoundState.effectsVolume", 75.0);        
        effects = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, effectsVolume)), 1);
        addSettingsUpdater("SoundState.effectsVolume", effects.getModel().createReference());
        
        volumes.addChild(new Label("Ambient:"));
        double ambientVolume = config.getStartupSetting("SoundState.ambientVolume", 75.0);        
        ambient = volumes.addChild(new Slider(new DefaultRangedValueModel(0, 100, ambientVolume)), 1);
        addSettingsUpdater("SoundState.ambientVolume", ambient.getModel().createReference());
        
        // User Interface section
        Container uiPanel = tabs.addTab("User Interface", new Container());        
        
        uiPanel.addChild(new Label("Object Text:"));
        props = uiPanel.addChild(new PropertyPanel(null));
        // These bind to UserInterfaceSettings' accessors, which go through the blackboard. Edits
        // here therefore reach other states by that route and are persisted by SettingsListener.
        props.addBooleanProperty("Show Player Names", uiSettings, "playerNamesEnabled");
        props.addBooleanProperty("Show Character Names", uiSettings, "characterNamesEnabled");
        props.addBooleanProperty("Show Status Text", uiSettings, "statusTextEnabled");
        props.addBooleanProperty("Show Debug Text", uiSettings, "debugTextEnabled");
        props.addBooleanProperty("Show Object Names", uiSettings, "objectNamesEnabled");    
        // Range 1 to 60 seconds in steps of 1; the default of 15 comes from getConsoleFadeTime.
        props.addDoubleProperty("Console Fade Time (s)", uiSettings, "consoleFadeTime", 1, 60, 1);   
        
        // Rendering section 
        rendering = tabs.addTab("Rendering", new Container());        
        
        // Start by adding a section for post processing.
        rendering.addChild(new Label("Post Processing:"));
        props = rendering.addChild(new PropertyPanel(null));
        // Required state: the second argument makes its absence fail here.
        PostProcessingState post = getState(PostProcessingState.class, true);
        // Applied before the checkbox is bound, so it reflects the startup value, which defaults
        // to true.
        post.setEnabled(config.getStartupSetting("PostProcessingState.enabled", true));
        props.addBooleanProperty("Enabled", post, "enabled");        

        props = new PropertyPanel(null);
        // Each rollup panel wraps its own PropertyPanel; the props variable is reused for each
        // section.
        RollupPanel rollup = rendering.addChild(new RollupPanel("Bloom", props, null));
        // Every rollup starts closed, and its open model joins postProcGroup, so opening one later
        // closes the others.
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getBloomFilter(), "enabled");        
        props.addFloatProperty("Intensity", post.getBloomFilter(), "bloomIntensity", 0, 5, .1f);        
        props.addFloatProperty("Blur Scale", post.getBloomFilter(), "blurScale", 0, 5, .1f);                
        props.addFloatProperty("Down Sampling", post.getBloomFilter(), "downSamplingFactor", .1f, 20, .1f);
        props.addFloatProperty("Exposure Cut-off", post.getBloomFilter(), "exposureCutOff", 0, 1, .1f);
        props.addFloatProperty("Exposure Power", post.getBloomFilter(), "exposurePower", 0, 10, .1f);
        
                
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Underwater", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getUnderwaterFilter(), "enabled");
        props.addFloatProperty("Blur Distance", post.getUnderwaterFilter(), "blurDistance", 0, 1024, 1);
        props.addFloatProperty("Blur Scale", post.getUnderwaterFilter(), "blurScale", 0, 5, .1f);
        props.addBooleanProperty("Debug Unfocus", post.getUnderwaterFilter(), "debugUnfocus");        
        props.addFloatProperty("Attenuation Distance", post.getUnderwaterFilter(), "attenuationDistance", 0, 1024, 1);
        props.addBooleanProperty("Debug Brightness", post.getUnderwaterFilter(), "debugBrightness");        
        props.addBooleanProperty("Debug Attenuation", post.getUnderwaterFilter(), "debugAttenuation");        
        
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Depth of Field", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getDepthOfFieldFilter(), "enabled");
        props.addFloatProperty("Focus Distance", post.getDepthOfFieldFilter(), "focusDistance", 0, 1024, 1);        
        props.addFloatProperty("Focus Range", post.getDepthOfFieldFilter(), "focusRange", 0, 1024, 1);        
        props.addFloatProperty("Blur Scale", post.getDepthOfFieldFilter(), "blurScale", 0, 5, .1f);        
        props.addFloatProperty("Blur Threshold", post.getDepthOfFieldFilter(), "blurThreshold", 0, 5, .1f);        
        props.addBooleanProperty("Debug Unfocus", post.getDepthOfFieldFilter(), "debugUnfocus");
        
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Radial Blur", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getRadialBlurFilter(), "enabled");
        props.addFloatProperty("Sample Strength", post.getRadialBlurFilter(), "sampleStrength", 0, 5, .1f);        
        props.addFloatProperty("Sample Distance", post.getRadialBlurFilter(), "sampleDistance", 0, 5, .1f);        
                     
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Drop Shadows", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getDropShadows(), "enabled");
        props.addFloatProperty("shadowIntensity", post.getDropShadows(), "shadowIntensity", 0, 1, .1f);
        props.addBooleanProperty("Show Debug", post.getDropShadows(), "showBox");        
        
        props = new PropertyPanel(null);
        rollup = rendering.addChild(new RollupPanel("Portal Blindess", props, null));
        rollup.setOpen(false);
        postProcGroup.add(rollup.getOpenModel());
        props.addBooleanProperty("Enabled", post.getPortalBlindness(), "enabled");
        props.addFloatProperty("Fade Distance", post.getPortalBlindness(), "fadeDistance", 0, 16000, 1);
        props.addFloatProperty("Fade Minimum", post.getPortalBlindness(), "fadeMinimum", 0, 1, .1f);
        props.addFloatProperty("Alpha", post.getPortalBlindness(), "alpha", 0, 1, .1f);
                   
        
        // The hand-drawn controls use a separate tab and radio group, so opening a rollup here
        // leaves the Rendering tab's rollups alone.
        Container drawn = tabs.addTab("Hand-drawn", new Container());
        drawn.addChild(new Label("Hand-drawn Effect:"));
        HandDrawnFilter handDrawn = post.getHandDrawnFilter();
        props = new PropertyPanel(null);
        // Added outside any rollup, so the Enabled switch stays visible while the sections below
        // are closed.
        drawn.addChild(props);
        props.addBooleanProperty("Enabled", handDrawn, "enabled");
                        
        props = new PropertyPanel(null);
        rollup = drawn.addChild(new RollupPanel("Sketch Lines", props, null));
        rollup.setOpen(false);
        drawnGroup.add(rollup.getOpenModel());
        props.addFloatProperty("Strength", handDrawn, "lineStrength", 0, 2, .1f);
        props.addFloatProperty("Randomness", handDrawn, "sketchRandomness", 0, 1, .1f);        
        props.addFloatProperty("Color Edge Str.", handDrawn, "colorEdgeStrength", 0, 1, .1f);        
        props.addFloatProperty("Depth Edge Str.", handDrawn, "depthEdgeStrength", 0, 1, .1f);
        props.addFloatProperty("Near Factor", handDrawn, "nearEdgeFactor", 0, 1, .1f);
        props.addFloatProperty("Near Exposure", handDrawn, "nearEdgeExposure", 0, 1, .1f);
        props.addFloatProperty("Mid Factor", handDrawn, "midEdgeFactor", 0, 1, .1f);
        props.addFloatProperty("Mid Exposure", handDrawn, "midEdgeExposure", 0, 1, .1f);        
        props.addFloatProperty("Fade Exponent", handDrawn, "depthFadeExponent", 0, 8, .1f);
        props.addFloatProperty("Fade Factor", handDrawn, "depthFadeFactor", 0, 1, .1f);
                        
        props = new PropertyPanel(null);
        rollup = drawn.addChild(new RollupPanel("Shading", props, null));
        rollup.setOpen(false);
        drawnGroup.add(rollup.getOpenModel());
        props.addFloatProperty("Strength", handDrawn, "shadingStrength", 0, 2, .1f);
        props.addFloatProperty("Crosshatch Threshold", handDrawn, "crossHatchThreshold", 0, 2, .1f);
        props.addFloatProperty("Contrast", handDrawn, "shadingContrast", 0, 2, .1f);
        
        props = new PropertyPanel(null);
        rollup = drawn.addChild(new RollupPanel("Watercolor", props, null));
        rollup.setOpen(false);
        drawnGroup.add(rollup.getOpenModel());
        props.addFloatProperty("Strength", handDrawn, "waterColorStrength", 0, 2, .1f);
        props.addFloatProperty("Saturation Thresh.", handDrawn, "saturationThreshold", 0, 1, .1f);
        props.addFloatProperty("Saturation Margin", handDrawn, "saturationMargin", 0, 1, .1f);
        props.addFloatProperty("Brightness Thresh.", handDrawn, "brightnessThreshold", 0, 1, .1f);
        props.addFloatProperty("Brightness Margin", handDrawn, "brightnessMargin", 0, 1, .1f);
        props.addFloatProperty("Brightness Cutoff", handDrawn, "brightnessCutoff", 0, 1, .1f);
                
        // Debug/development section
        debugPanel = tabs.addTab("Debug", new Container());
        
        // Runs last, after blackboard is set, because it registers a watch on it.
        uiSettings.initialize();
    }
    
    @Override
    protected void cleanup( Application app )
    {
        // Detaches the listener added in initialize.
        blackboard.removeBlackboardListener(settingsListener);
    }
    
    @Override 
    protected void onEnable()
    {
        // Positioning and showing are queued to run on a later pass of the application's update
        // rather than inside the enable call. The 0.01-alpha backdrop keeps the popup modal while
        // barely tinting the scene.
        getApplication().enqueue(() -> {
                resetPosition();                
                GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.01f));                
            });
    }
    
    @Override    
    public void update( float tpf )
    {
        // Several sources may change in the same frame, but the window is repositioned only once.
        boolean changed = false;
        if( currentTabRef.update() )
            changed = true;
        // Closing the other rollups bumps their versions, so the following frame reports a change
        // too and repositions once more.
        if( postProcGroup.update() )
            changed = true;
        if( drawnGroup.update() )
            changed = true;
        if( changed ) {
            resetPosition();
        }
        
        // If any of the updaters scheduled a change... then trigger a save
        boolean settingsChanged = false;
        // Polls every updater rather than stopping at the first change, so each one copies its own
        // value.
        for( SettingsUpdater updater : updaters ) {
            if( updater.update() )
                settingsChanged = true;
        }
        // One save covers both widget changes and blackboard changes flagged by the listener.
        if( settingsChanged || saveSettings ) {
            ZenratiaConfig.save();
            saveSettings = false; 
        }
    }
         
    @Override
    protected void onDisable()
    {
        // Detaching the window removes the popup; onEnable shows it again.
        window.removeFromParent();
    }
    
    protected void resetPosition()
    {
        log.info("resetPosition() centered:" + centered);
        if( centered ) {
            getState(GuiState.class).center(window);
        } else {
            // When not centered, the window is pinned 20 units in from the left and 20 down from
            // the top; GUI y grows upward, so the top edge sits at height minus 20.
            // The z the popup state gave it is kept so it stays above the modal backdrop.
            float height = getState(GuiState.class).getGuiSize().y;
            
            window.setLocalTranslation(20, height - 20, window.getLocalTranslation().z);
        }
    }

    /**
     * Makes a set of checkbox models, here rollup open states, behave like radio buttons: at most
     * one stays checked after update() handles newly checked ones.
     */
    private class RadioGroup
    {
        /**
         * Maps each reference back to its model, so update() can find the model that won.
         */
        private Map<VersionedReference<Boolean>, CheckboxModel> models = new HashMap<>();
        /**
         * Keeps insertion order, which decides the winner when several open in the same frame.
         */
        private List<VersionedReference<Boolean>> refs = new ArrayList<>();
        
        public void add( CheckboxModel model )
        {
            VersionedReference<Boolean> ref = model.createReference();
            models.put(ref, model);
            refs.add(ref);
        }  
        
        /**
         * Unchecks every model except the given one, compared by identity.
         */
        protected void makeExclusive( CheckboxModel model )
        {
            for( CheckboxModel m : models.values() ) {
                if( m == model )
                    continue;
                m.setChecked(false);
            }       
        }
        
        /**
         * Example: if Bloom and Underwater are both opened before one update, Bloom comes first in
         * the list and wins, and Underwater is closed. If a rollup was only closed, no model wins,
         * nothing is unchecked, and the method still returns true.
         */
        public boolean update()
        {
            VersionedReference<Boolean> firstChanged = null;        
            boolean changed = false;
            for( VersionedReference<Boolean> ref : refs ) {
                if( !ref.update() )
                    continue;                
                changed = true;
                
                // If we found one set to true and we haven't already found one, then
                // keep track... otherwise, ignore
                if( ref.get() && (firstChanged == null) ) {
                    firstChanged = ref;
                }
            }
            if( firstChanged != null ) {
                makeExclusive(models.get(firstChanged));
            }
            // True also for closes, since any open-state change resizes the window.
            return changed;
        }
    }
 
    /**
     * Live blackboard values win; the startup setting, and then defaultValue, is used only when
     * the blackboard has no entry for the key. The blackboard's cast is unchecked, so a stored
     * value of another type fails where the result is used.
     */
    public <T> T getSetting( String key, T defaultValue )
    {
        return blackboard.get(key, ()->{               
                return config.getStartupSetting(key, defaultValue);
            });                
    } 
    
    /**
     * A bean facade bound by the User Interface tab. Each setter writes a "settings." key to the
     * blackboard, and each getter reads it back through getSetting with its own default.
     */
    protected class UserInterfaceSettings
    {
        public void initialize()
        {
            MessageState messages = getState(MessageState.class);
            // Watches the fade-time key, so a change from the property panel or any other
            // blackboard writer reaches the message console, narrowed to float.
            blackboard.watch("settings.console.fadeTime", (Consumer<Double>)(f)->{                    
                    messages.setFadeTime((float)f.doubleValue());
                });
        }
        
        public void setObjectNamesEnabled( boolean f )
        {
            blackboard.update("settings.objectNames.enabled", Boolean.valueOf(f));
        }
        
        public boolean getObjectNamesEnabled()
        {
            // Object names and debug text default to off; character names, player names and status
            // text default to on.
            return getSetting("settings.objectNames.enabled", Boolean.FALSE);
        }
 
        public void setCharacterNamesEnabled( boolean f )
        {
            blackboard.update("settings.characterNames.enabled", Boolean.valueOf(f));
        }
        
        public boolean getCharacterNamesEnabled()
        {
            return getSetting("settings.characterNames.enabled", Boolean.TRUE);
        }
 
        public void setPlayerNamesEnabled( boolean f )
        {
            blackboard.update("settings.playerNames.enabled", Boolean.valueOf(f));
        }
        
        public boolean getPlayerNamesEnabled()
        {
            return getSetting("settings.playerNames.enabled", Boolean.TRUE);
        }
 
        public void setStatusTextEnabled( boolean f )
        {
            blackboard.update("settings.statusText.enabled", Boolean.valueOf(f));
        }
        
        public boolean getStatusTextEnabled()
        {
            return getSetting("settings.statusText.enabled", Boolean.TRUE);
        }

        public void setDebugTextEnabled( boolean f )
        {
            blackboard.update("settings.debugText.enabled", Boolean.valueOf(f));
        }
        
        public boolean getDebugTextEnabled()
        {
            return getSetting("settings.debugText.enabled", Boolean.FALSE);
        }

        public void setConsoleFadeTime( double f )
        {
            // The double is autoboxed to Double, matching the Consumer<Double> registered in
            // initialize.
            blackboard.update("settings.console.fadeTime", f);
        }
        
        public double getConsoleFadeTime()
        {
            return getSetting("settings.console.fadeTime", 15.0);
        }
        
    }
    
    /**
     * Persists blackboard settings: the UI setters above trigger it, as can any other code that
     * writes a "settings." key.
     */
    private class SettingsListener implements BlackboardListener
    {        
        @Override
        public void valueSet( String id, Class type, Object value )
        {
            // Only keys under "settings." are persisted; all other blackboard traffic is ignored.
            if( !id.startsWith("settings.") )
                return;
                
            // Stores the value under the full key. The save to disk waits for the next update, so
            // several writes in one frame lead to only one save.
            config.getStartupSettings().put(id, value);
            saveSettings = true; 
        }
    } 
    
    /**
     * Links one versioned reference to a startup-setting name; GameSettingsState.update polls it
     * every frame.
     */
    public static class SettingsUpdater
    {
        private VersionedReference<? extends Object> ref;
        private String settingName;
        
        public SettingsUpdater( String settingName, VersionedReference<? extends Object> ref )
        {
            this.settingName = settingName;
            this.ref = ref;
        }
        
        public boolean update()
        {
            // update() returns true only when the version has moved since the last poll, and it
            // records the new version, so each change is copied once.
            if( ref.update() ) {
                log.info("Setting:" + settingName + " changed to:" + ref.get());            
                // Writes into the config singleton's startup settings directly, not through the
                // blackboard.
                ZenratiaConfig.getInstance().getStartupSettings().put(settingName, ref.get());
                return true;
            }
            return false;
        }
    }        
}
