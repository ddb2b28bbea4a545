/*
 * Sets up everything a connected client needs while in a world session and drives which in-game UI
 * mode is active. When the state is initialized, it attaches the view, terrain, menu and input
 * child states. It registers session values from the preloader and connection with the client game
 * systems, and builds geometry and shape factories from the preloaded block materials. A
 * string-keyed state machine then owns UI modes: input functions call the public open/toggle
 * methods, which fire transitions, and each machine state's onEnter/onExit hooks enable and
 * disable the matching child states. A self-requeueing job releases the preloaded resources once
 * the job queue drains, and exit() shuts the session down in a fixed order.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.system.AppSettings;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.fsm.StateMachine;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.sim.Blackboard;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.CompositeAppState;
import com.simsilica.state.GameSystemsState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import zenratia.GameConstants;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.NetworkState;
import zenratia.client.net.TimeState;
import zenratia.client.net.WorldPreloader;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.FlyOverState;
import zenratia.client.ui.HelpMenuState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.ui.JournalState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.UserPromptState;
import zenratia.client.ui.detail.DetailViewState;
import zenratia.client.ui.item.ContainerManagementState;
import zenratia.client.ui.item.ItemViewState;
import zenratia.client.ui.map.MapMarkerState;
import zenratia.client.ui.map.MapToolState;
import zenratia.client.ui.map.MapViewState;
import zenratia.client.ui.map.PortalNetworkState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.DebugShapeViewState;
import zenratia.client.view.EnvironmentState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.PhysicsDebugState;
import zenratia.client.view.PickState;
import zenratia.client.view.SoundViewState;
import zenratia.client.view.TerrainMaterials;
import zenratia.client.view.VisionEffectState;
import zenratia.client.view.WorldMarkerState;
import zenratia.client.view.WorldTimeState;
import zenratia.client.view.WorldViewState;
import zenratia.client.view.geom.ZenratiaGeometryFactory;
import zenratia.client.view.input.ActivationInputState;
import zenratia.client.view.input.BlockTypeSelectionState;
import zenratia.client.view.input.ShellState;
import zenratia.client.view.object.CharacterAnimationState;
import zenratia.client.view.object.ClaimViewState;
import zenratia.client.view.object.ModelViewState;
import zenratia.client.view.object.MorphViewState;
import zenratia.client.view.object.ObjectTextViewState;
import zenratia.net.DataSession;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shape.ShapeCache;
import zenratia.shape.ShapeRegistryBuilder;
import zenratia.sim.time.WorldTimeSettingsSystem;
import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages anything that should be in place while we 
 *  are in an active session on a world.
 */
public class GameSessionState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(GameSessionState.class);

    /**
     *  Id of the blackboard state that holds session-wide values.
     */
    public static final String SESSION_BLACKBOARD = "session";

    /**
     * Fetched from ConnectionState only in initialize, so it is null before then and
     * addGameSessionListener or removeGameSessionListener called earlier would throw a
     * NullPointerException.
     */
    private GameSessionClientService session;
    /**
     * Source of the world entity, player start, age, seed, name and block materials; its resources
     * are released once by clearCache after the initial loading drains.
     */
    private WorldPreloader preloader;
    private boolean singlePlayer;
 
    /**
     * Block materials keyed by material name, taken from the preloader in initialize; both
     * geometry factories are built from this same map, and its keys also seed the uncarvable set.
     */
    private Map<String,Material> materials;   
    private GeometryFactory geomFactory;
    private GeometryFactory modelGeomFactory;
    /**
     * Material names whose geometry carveIncludes rejects; it only grows, and adding a name twice
     * has no effect.
     */
    private Set<String> uncarvable = new HashSet<>();
    /**
     * Reads uncarvable at each call rather than a snapshot, so names added in initialize after
     * construction still count: a geometry whose material is named "glass" tests false, and any
     * name not in the set tests true.
     */
    private Predicate<Geometry> carveIncludes = new Predicate<Geometry>() {
        @Override
        public boolean test( Geometry geom ) {
            if( uncarvable.contains(geom.getMaterial().getName()) )
                return false;
            return true;
        }
    };
    /**
     * Built from the connection's EntityData and DataSession in initialize; nothing here reads it
     * after it is wrapped into shapeFactory.
     */
    private ShapeFactoryRegistry<MBlockShape> shapeFactoryRegistry;
    private ShapeFactory<MBlockShape> shapeFactory; 
    
    /**
     * Created by configureUiStateMachine during initialize and started in onEnable, so every
     * trigger call depends on both having run.
     */
    private StateMachine<String, String> uiFsm;

    /**
     * One instance shared by the client game systems and EnvironmentState, since initialize
     * registers it and also passes it to that child.
     */
    private WorldTimeSettingsSystem timeSettings;

    private String worldName;

    /**
     * These three children exist before initialize runs, which relies on them: it configures
     * CameraState and MovementState and reads the blackboard with the id "session", equal to
     * SESSION_BLACKBOARD.
     */
    public GameSessionState( WorldPreloader preloader, boolean singlePlayer ) {
        super( new MovementState(),
               new CameraState(),
               new BlackboardState(SESSION_BLACKBOARD) );
        this.preloader = preloader;
        this.singlePlayer = singlePlayer;
    }
 
    public boolean isSinglePlayer() {
        return singlePlayer;
    }
    
    public GameSession getGameSession() {
        return session;
    }
    
    public GeometryFactory getGeometryFactory() {
        return geomFactory;
    }
    
    public GeometryFactory getModelGeometryFactory() {
        return modelGeomFactory;
    }
    
    public Predicate<Geometry> getCarveIncludes() {
        return carveIncludes;
    }
    
    public ShapeFactory<MBlockShape> getShapeFactory() {
        return shapeFactory;
    }
    
    
    public Map<String,Material> getBlockMaterials() {
        return materials;
    }       
    
    /**
     * Looked up through ConnectionState on every call instead of being cached, as are the entity
     * data, data session and time source below.
     */
    public World getWorld() {
        return getState(ConnectionState.class, true).getService(World.class);
    }
    
    public EntityId getWorldEntity() {
        return preloader.getWorldEntity();
    }
    
    public EntityData getEntityData() {
        return getState(ConnectionState.class, true).getEntityData();
    } 

    public DataSession getDataSession() {
        return getState(ConnectionState.class, true).getService(DataSession.class);
    }

    /**
     * This is the connection's remote time source, whereas the client game systems built in
     * initialize run on TimeState's time source.
     */
    public TimeSource getTimeSource() {
        return getState(ConnectionState.class, true).getRemoteTimeSource();
    }
    
    public WorldTimeSettingsSystem getTimeSettings() {
        return timeSettings;
    }
    
    public String getWorldName() {
        return worldName;
    }
    
    public void addGameSessionListener( GameSessionListener l ) {
        session.addGameSessionListener(l);
    } 

    public void removeGameSessionListener( GameSessionListener l ) {
        session.removeGameSessionListener(l);
    }     

    /**
     * Starts true and is set false only by clearCache, once the preloaded resources have been
     * released.
     */
    private boolean preloadCached = true;
       
    
    /**
     * Called from the drain-check job's runOnUpdate on the update thread, once the job queue is
     * empty.
     */
    protected void clearCache() {
        // We can clear all of our preloaded resources now
        preloader.release();
        preloadCached = false;
    }
    
    /**
     * Terminates the UI machine first so the current mode's onExit hook switches its view off;
     * disabling then removes the input delegates in onDisable, before the network state is told to
     * exit and this state is detached.
     */
    public void exit() {
        log.info("exit()");
        getState(SoundState.class).stopAll(5);
        uiFsm.trigger(T_EXIT);        
      
        // This should ensure we are detached and the game states
        // are deallocated
        log.info("disabling self");
        setEnabled(false);
        log.info("Triggering network state EXIT");
        getState(NetworkState.class).trigger("exit");
        log.info("detaching self");
        getApplication().getStateManager().detach(this);
    } 

    @Override
    protected void initialize( Application app ) {

        log.info("initialize()");

        // Background worker pool
        addChild( new BackgroundRetrieverState("regularWorkers"));

        // Client-side game systems
        ClientGameSystemManager systems = new ClientGameSystemManager(getState(TimeState.class, true).getTimeSource());
        // Each value registered below is stored under its class, so the client systems get the
        // session's entity data and world plus the preloader's start position, age and seed.
        addChild( new GameSystemsState(systems, false) );
        systems.register( EntityData.class, getEntityData() );
        systems.register( World.class, getWorld() );
        systems.register( SpawnPosition.class, preloader.getPlayerStart() );
        systems.register( WorldAge.class, preloader.getWorldAge() );
        systems.register( WorldSeed.class, preloader.getWorldSeed() );
        worldName = preloader.getWorldName();
        
        // A unique time object for this game session
        WorldTime worldTime = new WorldTime();
        // A fresh WorldTime is made per session, so time state from an earlier session does not
        // carry over.
        systems.register( WorldTime.class, worldTime );
        
        // Client-side settings system for controling time
        timeSettings = new WorldTimeSettingsSystem();
        systems.register( WorldTimeSettingsSystem.class, timeSettings );
        
        // The World is put on the session blackboard because the terrain, far-terrain, tree and
        // point-cloud states below receive this blackboard rather than the world itself.
        Blackboard blackboard = getState("session", BlackboardState.class, true).getBlackboard();
        blackboard.set( World.class, getWorld() );
            
        addChild( new WorldTimeState() );
        addChild( new AvatarState() );
        addChild( new VisionEffectState() );
        addChild( new ActivationInputState() );
        addChild( new WorldViewState() );

        addChild( new EnvironmentState(timeSettings) );
        addChild( new ModelViewState(), true ); 
        addChild( new DebugShapeViewState() );                
        addChild( new MorphViewState() );                
        addChild( new ObjectTextViewState() );
        addChild( new PickState() );
        addChild( new SoundViewState() );
        addChild( new ClaimViewState(), true );
 
        addChild( new WorldMarkerState() );
        addChild( new CharacterAnimationState() );        
        
        // These four share the session blackboard; the point-cloud state runs its work on the pool
        // with the id "backgroundWorkers".
        addChild( new TerrainState(blackboard) );
        addChild( new FarTerrainState(blackboard) );
        addChild( new TreeState(blackboard) );
        addChild( new PointCloudState(blackboard, true).workerPoolId("backgroundWorkers"), true );
        
        addChild( new HudStatsState(), true );
        addChild( new InGameMenuState(), true );
        addChild( new PlayerMenuState(), true );
        addChild( new MapViewState(), true );
        addChild( new MapToolState() );
        addChild( new MapMarkerState() );
        addChild( new PortalNetworkState() );
        addChild( new BlockTypeSelectionState(), true );
        addChild( new ShellState() );
        addChild( new HelpMenuState(), true );
        addChild( new FlyOverState(), true );
        addChild( new ContainerViewState(), true );
        addChild( new DetailViewState(), true );
        addChild( new UserPromptState(), true );
        addChild( new JournalState(), true );
        addChild( new ItemViewState() );
        addChild( new ContainerManagementState() );
        addChild( new ClientModManagerState() );

        // Camera and movement setup
        getState(CameraState.class).setFieldOfView(GameConstants.DEFAULT_FOV);
        // With the near plane at 0.1 and the far plane at 8000, the 3072 clip distance set below
        // for trees and point clouds falls inside the camera range.
        getState(CameraState.class).setNear(0.1f);
        getState(CameraState.class).setFar(8000);
        getState(MovementState.class).setWalkSpeed(1);
        getState(MovementState.class).setRunSpeed(2);
                
        // Tweak the world settings
        getChild(TerrainState.class).setMaterialFactory(TerrainMaterials.terrainMaterial(app));
        // The children were added above, so getChild finds them here; the material factories are
        // built from the application passed to initialize.
        getChild(FarTerrainState.class).setMaterialFactory(TerrainMaterials.farTerrainMaterial(app));
        getChild(TreeState.class).setMaterialFactory(TerrainMaterials.treeBillboardMaterial(app));
        getChild(PointCloudState.class).setMaterialFactory(TerrainMaterials.pointCloudMaterial(app));
        
        getChild(TreeState.class).setClipDistance(3072);
        getChild(PointCloudState.class).setClipDistance(3072);
        
        // Point size depends only on multisampling: 16 samples gives a scale of 2, while 4 samples
        // or none leave it at 1, and with none the sample count is not logged.
        float pointScale = 1;
        // With 16x multisampling the points are scaled up by 2.
        AppSettings settings = app.getContext().getSettings();
        if( settings.getSamples() != 0 ) {
            int samples = settings.getSamples();
            log.info("samples:" + samples);
            if( samples == 16 ) {
                pointScale = 2;
            }
        }
        getChild(PointCloudState.class).setPointScale(pointScale);
        log.info("pointScale:" + getChild(PointCloudState.class).getPointScale());
            
        // Keep the session service for more direct access
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
        
        // Physics debugging is only hooked up when the game is hosted locally
        HostedGameState host = getState(HostedGameState.class);
        // HostedGameState is present only when the game is hosted in this process, so
        // PhysicsDebugState is added only in that case.
        if( host != null ) {
            addChild( new PhysicsDebugState(host), true );
        }

        materials = preloader.getMaterials();
        
        // Materials whose blocks are excluded from carving
        for( String s : materials.keySet() ) {
            // Every material name with the "light-" prefix is excluded from carving, and the fixed
            // names after the loop are added on top.
            if( s.startsWith("light-") ) {
                uncarvable.add(s);
            }
        }
        uncarvable.add("leaves");
        uncarvable.add("leaves2");
        uncarvable.add("hay-framed");
        uncarvable.add("hay");
        uncarvable.add("pine-branch");
        uncarvable.add("glass");        
        
        // Create the geometry factories that use it for other code
        geomFactory = new ZenratiaGeometryFactory(false, materials);
        // Both factories share the same materials map and differ only in the boolean passed first;
        // modelGeomFactory is the one built with true.
        modelGeomFactory = new ZenratiaGeometryFactory(true, materials);
        
        // These are the same entity data and data session that getEntityData and getDataSession
        // return.
        EntityData ed = getState(ConnectionState.class, true).getEntityData();
        DataSession dataSession = getState(ConnectionState.class, true).getService(DataSession.class);
        shapeFactoryRegistry = ShapeRegistryBuilder.clientRegistry(ed, dataSession);
        // The registry is wrapped in a ShapeCache and exposed through getShapeFactory().
        shapeFactory = new ShapeCache(shapeFactoryRegistry);
        
        // Must run here rather than later, because onEnable, which follows initialize, starts
        // uiFsm and would fail on a null machine.
        configureUiStateMachine();

        // Release the preloaded resources once the initial load jobs have drained
        app.enqueue(()->{
            // Submission is deferred with enqueue to a later pass on the application's update
            // thread; the job's worker half is empty, so all the checking happens in runOnUpdate.
            getState(JobState.class).execute( new Job() {
                public void runOnWorker() {
                    // Nothing to do on the worker
                }
                public double runOnUpdate() {
                    // Check whether the job queue has drained
                    int queued = getState(JobState.class).getQueuedCount();
                    int active = getState(JobState.class).getActiveCount();
                    log.info("queued:" + queued + "  active:" + active);
                    
                    // The preloaded resources are released only when nothing is queued and no
                    // job but this one is active (a job counts as active until its runOnUpdate
                    // returns); otherwise this same job is re-submitted, so the check repeats on
                    // later updates until the workers drain and clearCache() runs once.
                    if( queued == 0 && active <= 1 ) {
                        // Okay.. we're done with initial load
                        log.info("Done with initial load.");                        
                        clearCache();
                    } else {
                        // Not drained yet, requeue and check again
                        log.info("Trying again...");
                        // For example, with 3 jobs queued and 2 active, the job is resubmitted and
                        // checked again later; with 0 queued and 1 active (this job), clearCache
                        // runs and the job is not resubmitted.
                        getState(JobState.class).execute( this );
                    }         
                    return 0;
                }
            });
        } );
    }

    @Override
    protected void cleanup( Application app ) {
        // Only logs; nothing here clears the factories, materials or state machine.
        log.info("cleanup()");
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
    
        // After the children are enabled here, starting the machine enters STATE_IN_GAME, whose
        // onEnter turns movement and activation input on.
        super.onEnable();

        // Start the state machine so that triggers have an effect
        uiFsm.start();
        log.info("uiFsm.isRunning():" + uiFsm.isRunning());
        log.info("uiFsm.currentState:" + uiFsm.getCurrentState());
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
            
        inputMapper.activateGroup("In Game");
           
        // Add all of the state machine delegation 
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.addDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.addDelegate(MainGameFunctions.F_DETAIL, this, "openDetailView");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
        inputMapper.addDelegate(MainGameFunctions.F_MAP, this, "toggleMap");
        inputMapper.addDelegate(MainGameFunctions.F_JOURNAL, this, "toggleJournal");
    }

    /**
     * Nothing runs per frame here; the work happens in the child states and the state machine
     * hooks.
     */
    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        super.onDisable();
            
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
            
        // Mirrors onEnable pair for pair, so re-enabling does not stack duplicate delegates; the
        // machine itself keeps running, and only T_EXIT from exit() terminates it.
        inputMapper.deactivateGroup("In Game");
    
        // Remove all of the state machine delegation 
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.removeDelegate(MainGameFunctions.F_DETAIL, this, "openDetailView");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
        inputMapper.removeDelegate(MainGameFunctions.F_MAP, this, "toggleMap");
        inputMapper.removeDelegate(MainGameFunctions.F_JOURNAL, this, "toggleJournal");
    }
 
    /**
     * Every UI change goes through here, so the log shows each transition with the state it was
     * fired from.
     */
    public void trigger( String transition ) {
        log.info("trigger(" + transition + ") state:" + uiFsm.getCurrentState());
        uiFsm.trigger(transition);
    }
    
    public void openGameMenu() {
        // From In Game this opens the game menu; from Game Menu the same transition leads back to
        // In Game, because that state defines its own target for it, so the key toggles the menu.
        trigger(T_OPEN_GAME_MENU);
    }
    
    public void openPlayerMenu() {
        log.info("openPlayerMenu() this:" + this + "   isEnabled():" + isEnabled() );
        trigger(T_OPEN_PLAYER_BOOK);
    }
    
    public void closePlayerMenu() {
        log.info("closePlayerMenu() this:" + this + "   isEnabled():" + isEnabled() );
        trigger(T_CLOSE_PLAYER_BOOK);
    }
 
    /**
     * Handles three cases: outside Player Book it opens the book on the Map submenu; in the book
     * with Map selected it closes the book; in the book on another submenu it only switches to
     * Map. From Book Prompt the id differs, so the book is reopened through the default
     * transition.
     */
    public void toggleMap() {
        log.info("toggleMap() currentState:" + uiFsm.getCurrentState() + "  Desired state:" + STATE_PLAYER_BOOK);
        if( !STATE_PLAYER_BOOK.equals(uiFsm.getCurrentState().getId()) ) {
            trigger(T_OPEN_PLAYER_BOOK);
            getState(PlayerMenuState.class).selectSubmenu("Map");
        } else if( getState(PlayerMenuState.class).isSelected("Map") ) {
            trigger(T_CLOSE_PLAYER_BOOK);
        } else {
            getState(PlayerMenuState.class).selectSubmenu("Map");
        }       
    }

    /**
     * Follows the same three cases as toggleMap, with the "Journal" submenu in place of "Map".
     */
    public void toggleJournal() {
        log.info("toggleJournal() currentState:" + uiFsm.getCurrentState() + "  Desired state:" + STATE_PLAYER_BOOK);
        if( !STATE_PLAYER_BOOK.equals(uiFsm.getCurrentState().getId()) ) {
            trigger(T_OPEN_PLAYER_BOOK);
            getState(PlayerMenuState.class).selectSubmenu("Journal");
        } else if( getState(PlayerMenuState.class).isSelected("Journal") ) {
            trigger(T_CLOSE_PLAYER_BOOK);
        } else {
            getState(PlayerMenuState.class).selectSubmenu("Journal");
        }       
    }

    /**
     * Closes the whole book whatever submenu is shown; only STATE_PLAYER_BOOK defines
     * T_CLOSE_PLAYER_BOOK.
     */
    public void closeMap() {
        trigger(T_CLOSE_PLAYER_BOOK);
    }

    /**
     * Toggles like the game menu: the default transition opens Container View, and that state's
     * own transition for the same event returns to In Game.
     */
    public void openInventory() {
        trigger(T_OPEN_CONTAINER_VIEW);
    }

    public void openDetailView() {
        trigger(T_OPEN_DETAIL_VIEW);
    }

    /**
     * The result depends on the current state: Player Book goes to Book Prompt and Book Prompt
     * stays where it is, Select Type stays in Select Type, and every other state goes to Prompt
     * through the default.
     */
    public void openPrompt() {
        trigger(T_OPEN_PROMPT);
    }

    public void closePrompt() {
        // Only a plain or book prompt is closed here; a prompt shown in another view stays.
        String state = uiFsm.getCurrentState().getId();
        // Prompt returns to In Game and Book Prompt returns to Player Book, the two targets
        // defined for T_CLOSE_PROMPT.
        if( STATE_PROMPT.equals(state) || STATE_BOOK_PROMPT.equals(state) ) {
            trigger(T_CLOSE_PROMPT);
        }
    }

    /**
     * Toggles block type selection: the default opens Select Type, and Select Type maps the same
     * event back to In Game.
     */
    public void selectBlockType() {
        trigger(T_SELECT_TYPE);
    }

    public void openHelp() {
        trigger(T_OPEN_HELP);
    }
   
    /**
     * Only one popup is tracked: opening a new one first removes the previous popup from the
     * scene, and the Misc. Popup state's onExit removes the current one and clears the field. The
     * popup is stored here but not attached to any scene.
     */
    private Spatial miscPopup;
    public void openMiscPopup( Spatial popup ) {
        if( miscPopup != null ) {
            miscPopup.removeFromParent();
        }
        miscPopup = popup;
        trigger(T_OPEN_MISC_POPUP);
    } 
    
    /**
     * Only Misc. Popup defines this transition; any default transition that leaves that state also
     * runs its onExit, so the popup is removed either way.
     */
    public void closeMiscPopup() {
        trigger(T_CLOSE_MISC_POPUP);
    } 

    /**
     * Transition names fired through trigger; T_RETURN_TO_GAME and the T_OPEN_ names other than
     * T_CLOSE_ ones are defaults, usable from any state.
     */
    public static final String T_EXIT = "exit";
    public static final String T_RETURN_TO_GAME  = "returnToGame";
    public static final String T_OPEN_GAME_MENU = "openGameMenu";
    public static final String T_OPEN_PLAYER_BOOK = "openPlayerBook";
    public static final String T_CLOSE_PLAYER_BOOK = "closePlayerBook";
    public static final String T_OPEN_CONTAINER_VIEW = "openContainerView";
    public static final String T_OPEN_SETTINGS_MENU = "openSettingsMenu";
    public static final String T_SELECT_TYPE = "selectType";
    public static final String T_OPEN_HELP = "openHelp";
    public static final String T_OPEN_PROMPT = "openPrompt";
    public static final String T_CLOSE_PROMPT = "closePrompt";
    public static final String T_OPEN_MISC_POPUP = "openMiscPopup";
    public static final String T_CLOSE_MISC_POPUP = "closeMiscPopup";
    
    /**
     * State ids; the toggle and prompt methods compare these against the current state's id, so
     * they must match the ids the machine is built with.
     */
    public static final String STATE_IN_GAME = "In Game";    
    public static final String STATE_GAME_MENU = "Game Menu";
    public static final String STATE_PLAYER_BOOK = "Player Book";
    public static final String STATE_CONTAINER_VIEW = "Container View";
    public static final String STATE_SETTINGS = "Settings";
    public static final String STATE_SELECT_TYPE = "Select Type";
    public static final String STATE_HELP = "Help";
    public static final String STATE_PROMPT = "Prompt";
    
    public static final String T_OPEN_DETAIL_VIEW = "openDetailView";
    public static final String STATE_DETAIL_VIEW = "Detail View";
    public static final String STATE_BOOK_PROMPT = "Book Prompt";
    public static final String STATE_MISC_POPUP = "Misc. Popup";
   
    /**
     * Defaults give each UI mode a way in from anywhere, and per-state transitions add the toggles
     * and prompt routes; each state's onExit undoes what its onEnter enabled, so leaving a mode
     * turns off its views.
     */
    protected void configureUiStateMachine() {
    
        log.info("configureUiStateMachine()");
        
        uiFsm = new StateMachine<String,String>();
        
        // Default transitions that apply from any state
        uiFsm.addDefaultTermination( T_EXIT );               
        uiFsm.addDefaultTransition( T_RETURN_TO_GAME, STATE_IN_GAME );
        uiFsm.addDefaultTransition( T_OPEN_GAME_MENU, STATE_GAME_MENU );
        uiFsm.addDefaultTransition( T_OPEN_PLAYER_BOOK, STATE_PLAYER_BOOK );
        uiFsm.addDefaultTransition( T_OPEN_CONTAINER_VIEW, STATE_CONTAINER_VIEW );
        uiFsm.addDefaultTransition( T_OPEN_SETTINGS_MENU, STATE_SETTINGS );
        uiFsm.addDefaultTransition( T_SELECT_TYPE, STATE_SELECT_TYPE );
        uiFsm.addDefaultTransition( T_OPEN_HELP, STATE_HELP );
        uiFsm.addDefaultTransition( T_OPEN_PROMPT, STATE_PROMPT );
        uiFsm.addDefaultTransition( T_OPEN_MISC_POPUP, STATE_MISC_POPUP );
        uiFsm.addDefaultTransition( T_OPEN_DETAIL_VIEW, STATE_DETAIL_VIEW );

        uiFsm.setStart(STATE_IN_GAME);
           
        uiFsm.getState(STATE_GAME_MENU)
            .addTransition( T_OPEN_GAME_MENU, STATE_IN_GAME );
        // A prompt opened over the book goes to Book Prompt, so the book stays visible underneath
        // and closing the prompt returns to the book.
        uiFsm.getState(STATE_PLAYER_BOOK)
            .addTransition( T_OPEN_PLAYER_BOOK, STATE_IN_GAME )
            .addTransition( T_OPEN_PROMPT, STATE_BOOK_PROMPT )
            .addTransition( T_CLOSE_PLAYER_BOOK, STATE_IN_GAME );
        uiFsm.getState(STATE_CONTAINER_VIEW)
            .addTransition( T_OPEN_CONTAINER_VIEW, STATE_IN_GAME );
        uiFsm.getState(STATE_DETAIL_VIEW)
            .addTransition( T_OPEN_DETAIL_VIEW, STATE_IN_GAME );
        // Both Player Book and Book Prompt toggle PlayerMenuState, so moving between them disables
        // it in one hook and enables it again in the next.
        uiFsm.getState(STATE_BOOK_PROMPT)
            .addTransition( T_OPEN_PROMPT, STATE_BOOK_PROMPT )
            .addTransition( T_CLOSE_PROMPT, STATE_PLAYER_BOOK );
        uiFsm.getState(STATE_SETTINGS)
            .addTransition( T_OPEN_GAME_MENU, STATE_IN_GAME );
        // A prompt opened during block selection stays in Select Type, where UserPromptState is
        // already enabled with autoclose turned off.
        uiFsm.getState(STATE_SELECT_TYPE)
            .addTransition( T_OPEN_PROMPT, STATE_SELECT_TYPE )
            .addTransition( T_SELECT_TYPE, STATE_IN_GAME );
        uiFsm.getState(STATE_HELP)
            .addTransition( T_OPEN_HELP, STATE_IN_GAME );
        uiFsm.getState(STATE_PROMPT)
            .addTransition( T_CLOSE_PROMPT, STATE_IN_GAME );
        uiFsm.getState(STATE_MISC_POPUP)
            .addTransition( T_CLOSE_MISC_POPUP, STATE_IN_GAME );
            
        // Enable and disable the various game right states 
        // as appropriate for the state
        uiFsm.getState(STATE_IN_GAME)
            .onEnter( ()->{
                // These two are on only in In Game, so movement and activation input stop whenever
                // any menu or view mode is entered.
                getState(MovementState.class).setEnabled(true);      
                getState(ActivationInputState.class).setEnabled(true);   
            })
            .onExit( ()->{
                getState(MovementState.class).setEnabled(false);
                getState(ActivationInputState.class).setEnabled(false);
            });
        uiFsm.getState(STATE_GAME_MENU)
            .onEnter( ()->{
                getState(InGameMenuState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(InGameMenuState.class).setEnabled(false);
            });
        uiFsm.getState(STATE_PLAYER_BOOK)
            .onEnter( ()->{
                getState(PlayerMenuState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(PlayerMenuState.class).setEnabled(false);
            });
        uiFsm.getState(STATE_CONTAINER_VIEW)
            .onEnter( ()->{
                // UserPromptState is enabled alongside the container and detail views so prompts
                // can appear over them; closePrompt does not act in these states, so such a prompt
                // goes away when the view is left.
                getState(ContainerViewState.class).setEnabled(true);
                getState(UserPromptState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(ContainerViewState.class).setEnabled(false);
                getState(UserPromptState.class).setEnabled(false);
            });
        uiFsm.getState(STATE_DETAIL_VIEW)
            .onEnter( ()->{
                getState(DetailViewState.class).setEnabled(true);
                getState(UserPromptState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(DetailViewState.class).setEnabled(false);
                getState(UserPromptState.class).setEnabled(false);
            });
        uiFsm.getState(STATE_BOOK_PROMPT)
            .onEnter( ()->{
                getState(PlayerMenuState.class).setEnabled(true);
                getState(UserPromptState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(PlayerMenuState.class).setEnabled(false);
                getState(UserPromptState.class).setEnabled(false);
            });
            
        // Settings are shown non-centered while in game and set back
        // to centered on exit.
        uiFsm.getState(STATE_SETTINGS)
            .onEnter( ()->{
                getState(GameSettingsState.class).setCentered(false);
                getState(GameSettingsState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(GameSettingsState.class).setEnabled(false);
                getState(GameSettingsState.class).setCentered(true);
            });
        uiFsm.getState(STATE_SELECT_TYPE)
            .onEnter( ()->{
                // The selection view is opened with open() but closed with setEnabled(false);
                // prompt autoclose is turned off for the whole mode and restored on exit.
                getState(BlockTypeSelectionState.class).open();
                getState(UserPromptState.class).setEnabled(true);
                getState(UserPromptState.class).setDisableAutoclose(true);
            })
            .onExit( ()->{
                getState(BlockTypeSelectionState.class).setEnabled(false);
                getState(UserPromptState.class).setEnabled(false);
                getState(UserPromptState.class).setDisableAutoclose(false);
            });
        uiFsm.getState(STATE_HELP)
            .onEnter( ()->{
                getState(HelpMenuState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(HelpMenuState.class).setEnabled(false);
            });
        uiFsm.getState(STATE_PROMPT)
            .onEnter( ()->{
                getState(UserPromptState.class).setEnabled(true);
            })
            .onExit( ()->{
                getState(UserPromptState.class).setEnabled(false);
            });

        uiFsm.getState(STATE_MISC_POPUP)
            .onExit( ()->{
                // This state has no onEnter; the popup is managed by openMiscPopup, and any exit
                // from the state drops it.
                if( miscPopup != null ) {
                    miscPopup.removeFromParent();
                    miscPopup = null;
                }
            });
    }
}
