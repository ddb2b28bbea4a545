/*
 * Runs the client's connection and login flow as a string-keyed state machine whose states decide
 * which child screens and progress views are shown. There are three ways in. start hosts a local
 * game and logs the local user in with a token. startHosting attaches a hosted game plus host
 * management. connect adds login, account and lobby children and a ConnectionState for a remote
 * server. Account callbacks are queued onto the application before they fire machine triggers.
 * Failure and disconnect transitions show error dialogs. Stopping the machine runs stop, which
 * closes the connection, clears children and returns to the main menu or host management.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.jme3.app.Application;
import com.jme3.network.ClientStateListener;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.event.EventBus;
import com.simsilica.fsm.StateMachine;
import com.simsilica.fsm.TransitionEvent;
import com.simsilica.fsm.TransitionListener;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.sim.SimEvent;
import com.simsilica.state.CompositeAppState;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenratia.client.ConfigurationState;
import zenratia.client.GameInfo;
import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.net.AccountListener;
import zenratia.net.AccountSession;
import zenratia.net.client.AccountClientService;
import zenratia.world.WorldInfo;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the client-side network connection components.
 *
 */
public class NetworkState extends CompositeAppState {
    
    /**
     * State keys for the machine. On a failure transition the dialog title is the state left
     * behind, so these strings can reach the user, for example "Authenticating".
     */
    public static final String STATE_CONNECTING = "Connecting";
    public static final String STATE_CONNECTED = "Connected";
    public static final String STATE_LOGGING_IN = "Logging In";
    public static final String STATE_LOGGED_IN = "Logged In";
    public static final String STATE_AUTHENTICATING = "Authenticating";
    public static final String STATE_CREATE_ACCOUNT = "Create Account";
    public static final String STATE_WAIT_FOR_ACCOUNT = "Wait for Account";
    public static final String STATE_ENTERING_WORLD = "Entering World";    
    public static final String STATE_PLAYING = "Playing";

    /**
     * Trigger tokens. disconnect and exit are registered as default terminations, so either one
     * ends the machine from any state and runs stop.
     */
    public static final String T_DISCONNECT = "disconnect";
    public static final String T_SUCCESS = "success";
    public static final String T_FAILURE = "failure";
    public static final String T_BACK = "back";
    public static final String T_EXIT = "exit";
    public static final String T_LOGIN = "login";
    public static final String T_PLAY = "play";
    public static final String T_CHALLENGE = "challenge";
    public static final String T_CREATE = "create";
       
    private float nextTime = 5;
    private int testIndex = 0;
    private String[][] testTriggers = new String[][] {
        {T_SUCCESS, null},
        {T_CHALLENGE, null},
        {T_CREATE, null},
        {T_CREATE, "MyUser"},
        {T_SUCCESS, null},
        {T_PLAY, "MyUser"}
    };    
        
    static Logger log = LoggerFactory.getLogger(NetworkState.class);
 
    private ConfigurationState config;
   
    /**
     * Only its transitions are set in the constructor. Enter and exit actions, error listeners and
     * the stop hook are added in initialize.
     */
    private StateMachine<String, String> fsm;
    
    public NetworkState(){         
        fsm = configureRemotePlayerFsm();
    }
 
    /**
     * Gives the host part of the single-player user id. If the lookup throws, the error is logged
     * and "unknown" is returned, so an id is always built.
     */
    protected String getHost() {
        try { 
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostName();
        } catch( IOException e ) {
            log.error( "Error retriving local host information", e );
        }
        return "unknown";
    }
 
    /**
     * Turns the checked InterruptedException into an unchecked one, so callers need not declare
     * it.
     */
    protected void safeSleep( long ms ) {
        try {
            Thread.sleep(ms);
        } catch( InterruptedException e ) {
            throw new RuntimeException( "blah", e ); 
        }
    } 
 
    /**
     * Public entry for child screens to push a token, such as back or play, into the shared
     * machine.
     */
    public void trigger( String trigger ) {
        fsm.trigger(trigger);
    }

    /**
     * Only exceptions thrown while start runs synchronously are caught here. Failures reported
     * after the hosted game is attached go through onStartupFailed and startupFailure instead.
     */
    public void startSinglePlayer(WorldManager world, GameInfo lastGame) {
 
        log.info( "startSinglePlayer(" + world + ", " + lastGame + ")" );
 
        // Start single player hosting
        try {
            start(world, lastGame);
        } catch( RuntimeException e ) { 
            log.error( "Error starting single player game", e );
            // Hosting is torn down before stop, so stop finds no HostedGameState. It then takes
            // the client-only branch and re-enables the main menu.
            stopHosting();
            stop();
            throw e;
        }
    }
 
    /**
     * Registers for sim failures and attaches a hosted game with false and no token supplier,
     * where start passes true and one. No connection is opened here.
     */
    public void startHosting(WorldManager world, int port, String description) {
        
        
        EventBus.addListener(this, SimEvent.simFailed);
        
        // The progress view is keyed by this, so releaseView(this) in onStarted or startupFailure
        // closes this same view.
        getState(ProgressState.class).openView(this, "Loading world...");
        
        getStateManager().attach(new HostedGameState(world, port, description, false, null)
                .onStarted(() -> {
                    // Once we're started we just need to start the host
                    // management state... it will handle the actual connection
                    // when the start button is pressed.
                    getStateManager().attach(new HostManagementState());
                    
                    getState(ProgressState.class).releaseView(this);
                })
                .onStartupFailed(t -> startupFailure(t)));
    }

    /**
     * Shared by both hosting paths. It closes the loading view, detaches host states, runs stop,
     * and shows a shortened message. When the throwable has no message, its toString is used
     * instead.
     */
    protected void startupFailure( Throwable t ) {
        getState(ProgressState.class).releaseView(this);
        stopHosting();
        stop();
        
        String msg = cleanupThrowableMessage(t.getMessage());
        if( msg == null ) {
            msg = String.valueOf(t);
        }
        getState(GuiState.class).showError("Startup Error", msg, t);        
    }
 
    /**
     * Each state is detached only if it is present, so this can run after a partial startup or
     * twice.
     */
    public void stopHosting() {
        EventBus.removeListener(this, SimEvent.simFailed);
        
        HostedGameState host = getState(HostedGameState.class);
        if( host != null ) {
            getStateManager().detach(host);
        }
        
        HostManagementState admin = getState(HostManagementState.class);
        if( admin != null ) {
            getStateManager().detach(admin);
        }
    }
 
    /**
     * The screens are added before the connection so they exist when the first challenge arrives.
     * Each later callback looks them up with getState.
     */
    public void connect( String ip, int port, Consumer<Boolean> loginStatus ) {
        
        // At this point we can show the login state and allow account/username entry
        addChild(new LoginState(ip, fsm));
        addChild(new CreateAccountState(fsm));
        addChild(new LobbyState(false, fsm));
        addChild(new TimeState());
         
        // Create a client connection
        ConnectionState connection = addChild(new ConnectionState(fsm, ip, port, null));
        // FabricIndexSetup is added only when no HostedGameState is attached in this application.
        if( getState(HostedGameState.class) == null ) {
            // Also need to register the client-only part of the entity components post-codec setup
            connection.addService(new FabricIndexSetup(getApplication()));
        }
        
        // Hook up the AccountListener.
        // And here our login state actually sets up challenges and such when we connect.
        AccountClientService account = connection.getService(AccountClientService.class);
        account.addAccountListener(new AccountListener() {        
            @Override
            public void challenge(String randomSalt, List<String> caps) {
                log.info("challenge(" + randomSalt + ", " + caps + ")");                
                NetworkState.this.getApplication().enqueue(() -> {
                    getState(LoginState.class).challenge(randomSalt, caps);
                    fsm.trigger(T_CHALLENGE, caps);            
                });
            }
            @Override
            public void loginStatus(boolean loggedIn, String message) {
                log.info("loginStatus(" + loggedIn + ", " + message + ")");                
                NetworkState.this.getApplication().enqueue(() -> {
                    loginStatus.accept(loggedIn);
                    if( loggedIn ) {
                        getState(LobbyState.class).setPlayer(account.getUserEntity());
                        getState(LoginState.class).loginSuccessful();
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        fsm.trigger(T_FAILURE, message);
                    }            
                });
            }
            @Override
            public void accountStatus(boolean success, String message) {
                log.info("accountStatus(" + success + ", " + message + ")");                
                NetworkState.this.getApplication().enqueue(() -> {
                    if( success ) {
                        fsm.trigger(T_SUCCESS, message);
                    } else {
                        fsm.trigger(T_FAILURE, message);
                    }            
                });
            }
        });
        
        // The address is the start payload. The Connecting enter action adds a non-null payload to
        // its text, giving for example "Connecting:" plus the address.
        fsm.start(ip);        
    }
 
    /**
     * The user id is the system user name, "@" and the host name, such as "player@box". That named
     * entity is found in the world, or created with a Name component if it is missing.
     */
    protected void start( WorldManager world, GameInfo lastGame ) {
        
        EventBus.addListener(this, SimEvent.simFailed);
        
        String user = System.getProperty("user.name");
        String host = getHost();
        
        String userId = user + "@" + host;
        
        // Find the player entity
        EntityId player = world.findNamedEntity(userId);
        if( player == null ) {
            log.info( "World does not have a local player yet, creating one for:" + userId );
            // Create a new one
            player = world.getEntityData().createEntity();
            world.getEntityData().setComponents(player, new Name(userId));
        } else {
            log.info( "Using existing player:" + userId + "  entityId:" + player );
        }
        
        // Warn if the last game's user or player entity differs from the current one
        if( lastGame != null && (!Objects.equals(userId, lastGame.userId) || !Objects.equals(player, lastGame.userEntity)) ) {
            log.warn( "Last game's user does not match current user, user:" + userId + ", " + player 
                    + "  last user:" + lastGame.userId + ", " + lastGame.userEntity );
        }
        
        // ...pretend we have a real access token for our pretend auth scheme
        final Supplier<String> tokenSupplier = Suppliers.ofInstance("for now");
        
        getState(ProgressState.class).openView(this, "Loading world...");
        
        // The fixed port serves both the hosted game and the loopback connection below.
        final int port = 8969;
        
        // Start a hosted game with a local connection
        getStateManager().attach(new HostedGameState(world, port, "single player", true, tokenSupplier)
                .onStarted(() -> {
                    // At this point we can show the lobby
                    addChild(new LobbyState(world.getInfo(), true, fsm));
                    addChild(new TimeState());
                    
                    // Start a connection
                    ConnectionState connection = addChild(new ConnectionState(fsm, "127.0.0.1", port, tokenSupplier));
                
                    AccountClientService account = connection.getService(AccountClientService.class);
                    account.addAccountListener(new AccountListener() {        
                        @Override
                        public void challenge(String randomSalt, List<String> caps) {
                            log.info("challenge(" + randomSalt + ", " + caps + ")");
                            
                            NetworkState.this.getApplication().enqueue(() -> {
                                fsm.trigger(T_LOGIN, userId);
                                
                                Map<String,Object> creds = new HashMap<>();
                                creds.put( "token", tokenSupplier.get() );
                                
                                account.login(userId, creds);
                            });
                        }
                        @Override
                        public void loginStatus(boolean loggedIn, String message) {
                            log.info("loginStatus(" + loggedIn + ", " + message + ")");
                            
                            NetworkState.this.getApplication().enqueue(() -> {
                                if( loggedIn ) {
                                    getState(LobbyState.class).setPlayer(account.getUserEntity());
                                    fsm.trigger(T_SUCCESS, message);
                                } else {
                                    fsm.trigger(T_FAILURE, message);
                                }            
                            });
                        }
                        @Override
                        public void accountStatus(boolean success, String message) {
                            log.info("accountStatus(" + success + ", " + message + ")");
                            // Single player never opens the account-creation screens, so any
                            // account reply is rejected with an exception.
                            throw new UnsupportedOperationException( "Account operations not supported in single player" );
                        }
                    });
                
                    // Starts the machine only after the hosted game reports started. The loading
                    // view is released right after.
                    fsm.start("localhost");
                
                    getState(ProgressState.class).releaseView(this);
                })
                .onStartupFailed(t -> startupFailure(t)));                
    } 
    
    /**
     * Runs as the machine's stop hook and is also called directly during failed startups. The
     * connection is closed and removed first, so the branches below only reset the UI.
     */
    protected void stop() {

        log.info( "stop()" );

        ConnectionState connection = getChild(ConnectionState.class);
        if( connection != null ) {
            connection.close();
            removeChild(connection);
        }
 
        // Disable our various states... but depending on how we started
        // we potentially have different things to fiddle.
        HostedGameState hostedGame = getState(HostedGameState.class);
        log.info( "hosted game:" + hostedGame );
        
        if( hostedGame != null ) {
            // Single player drops hosting and goes back to the main menu. A hosted multiplayer
            // game keeps the server running and shows host management as disconnected.
            if( hostedGame.isSinglePlayer() ) {
                // We need to pop off all of this and return to the main menu
                stopHosting();
                getState(MainMenuState.class).setEnabled(true);
            } else {
                // We need to stop the connection and advance the UI
                getState(HostManagementState.class).setConnected(false);
                getState(HostManagementState.class).setEnabled(true);
            }
        } else {
            // There could be an attach game session for just a client
            // connection scenario.
            GameSessionState gst = getState(GameSessionState.class);
            if( gst != null ) {
                gst.setEnabled(false);
                getApplication().getStateManager().detach(gst);
            }
        
            getState(MainMenuState.class).setEnabled(true);
        }
         
        // Removes the remaining children (login, lobby, time and others), so the next connect or
        // start adds fresh ones.
        clearChildren();
        EventBus.removeListener(this, SimEvent.simFailed);
    }
 
    // Records the world directory and user of a single player game
    // as the last game in the configuration.
    protected void saveGameInfo() {
        HostedGameState host = getState(HostedGameState.class);
        // The user id is read back from the world by the logged-in entity, not taken from the
        // system user name. The config key "lastGame" is what start later receives as lastGame.
        if( host != null && host.isSinglePlayer() ) {
            // Only need to save this for single player
            WorldManager world = host.getWorldManager();
            WorldInfo info = world.getInfo(); 
            AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
            EntityId user = account.getUserEntity();
            String userId = world.getName(user);
            
            GameInfo game = new GameInfo(info.getDirectory(), userId, user, null);
            log.info("gameInfo:");
            log.info("  world:" + info);
            log.info("  userId:" + userId + "  user entity:" + user);
            config.set("lastGame", game);
        }
    }

    // Loads the world's values and block materials from the connection and
    // starts the game session, then moves on to Playing.
    protected void enterWorld() {
        ConnectionState connection = getState(ConnectionState.class, true);
        HostedGameState host = getState(HostedGameState.class);
        try {
            EntityId worldEntity = connection.getService(AccountSession.class).getWorldEntity();
            WorldPreloader preloader = new WorldPreloader(getApplication().getAssetManager(), connection.getEntityData(), worldEntity);
            getStateManager().attach(new GameSessionState(preloader, host != null && host.isSinglePlayer()));
        } catch( RuntimeException e ) {
            log.error("Error entering world", e);
            // The exception becomes a Throwable payload. Entering World goes back to Logged In,
            // and the dialog shows the shortened message. The return skips the success trigger.
            fsm.trigger(T_FAILURE, e);
            return;
        }
        fsm.trigger(T_SUCCESS);
    }
       
    /**
     * Remote flow: Connecting, success, Connected, challenge, Logging In, login, Authenticating,
     * success, Logged In, play, Entering World, success, Playing. Back ends the machine from
     * Logging In or Authenticating. Elsewhere it steps back one screen.
     */
    protected StateMachine<String, String> configureRemotePlayerFsm() {

        StateMachine<String, String> fsm = new StateMachine<>();

        // Register a default termination token 'disconnect' 
        // so that users can transition to terminate from any state on disconnect.
        fsm.addDefaultTermination(T_DISCONNECT);
        fsm.addDefaultTermination(T_EXIT);

        fsm.setStart(STATE_CONNECTING)
           .addTransition(T_SUCCESS, STATE_CONNECTED);
 
        fsm.getState(STATE_CONNECTED)
           .addTransition(T_CHALLENGE, STATE_LOGGING_IN)
           .addTransition(T_LOGIN, STATE_AUTHENTICATING);
 
        fsm.getState(STATE_LOGGING_IN)
           .addTermination(T_BACK)
           .addTransition(T_LOGIN, STATE_AUTHENTICATING)
           .addTransition(T_CREATE, STATE_CREATE_ACCOUNT);

        fsm.getState(STATE_AUTHENTICATING)
           .addTermination(T_BACK)
           .addTransition(T_FAILURE, STATE_LOGGING_IN)
           .addTransition(T_SUCCESS, STATE_LOGGED_IN);

        // Creating an account takes two create triggers. The first opens the form and the second
        // submits it and waits. A successful creation returns to Logging In, not to Logged In.
        fsm.getState(STATE_CREATE_ACCOUNT)
           .addTransition(T_BACK, STATE_LOGGING_IN)
           .addTransition(T_CREATE, STATE_WAIT_FOR_ACCOUNT);

        fsm.getState(STATE_WAIT_FOR_ACCOUNT)
           .addTransition(T_BACK, STATE_LOGGING_IN)
           .addTransition(T_FAILURE, STATE_CREATE_ACCOUNT)
           .addTransition(T_SUCCESS, STATE_LOGGING_IN);
        
        fsm.getState(STATE_LOGGED_IN)
           .addTransition(T_PLAY, STATE_ENTERING_WORLD);
        
        fsm.getState(STATE_ENTERING_WORLD)
           .addTransition(T_BACK, STATE_LOGGED_IN)
           .addTransition(T_FAILURE, STATE_LOGGED_IN)
           .addTransition(T_SUCCESS, STATE_PLAYING);
           
        fsm.getState(STATE_PLAYING)
           .addTransition(T_BACK, STATE_LOGGED_IN);
   
        return fsm;
    }

    @Override
    protected void initialize( Application app ) {
    
        // The second argument true is passed here and in the other getState calls that are used
        // without a null check.
        config = getState(ConfigurationState.class, true);
        
        // So that we can show error dialogs on the fly
        fsm.addTransitionListener(null, null, T_FAILURE, String.class, e -> {
            getApplication().enqueue(() -> {
                // The Object cast makes String.valueOf(Object) the chosen overload, so the generic
                // payload is not inferred as char[].
                getState(GuiState.class).showError(String.valueOf(e.getFrom()), String.valueOf((Object)e.getPayload()), null );            
            });
        });
        
        fsm.addTransitionListener(null, null, T_FAILURE, Throwable.class, e -> {
            getApplication().enqueue(() -> {
                Throwable t = e.getPayload(Throwable.class);
                String msg = cleanupThrowableMessage(t.getMessage());
                if( msg == null ) {
                    msg = String.valueOf((Object)e.getPayload());
                }
                getState(GuiState.class).showError(String.valueOf(e.getFrom()), msg, t );            
            });
        });
        
        fsm.addTransitionListener(null, null, T_DISCONNECT, String.class, e -> {
            log.info("disconnect(String):" + e);
            getApplication().enqueue(() -> {
                getState(GuiState.class).showError("Disconnected", String.valueOf((Object)e.getPayload()), null );            
            });
        });        
        fsm.addTransitionListener(null, null, T_DISCONNECT, Throwable.class, e -> {
            log.info("disconnect(Throwable):" + e);
            getApplication().enqueue(() -> {
                Throwable t = e.getPayload(Throwable.class);
                String msg = cleanupThrowableMessage(t.getMessage());
                if( msg == null ) {
                    msg = String.valueOf((Object)e.getPayload());
                }
                getState(GuiState.class).showError("Disconnected", msg, t );            
            });
        });        
        // A DisconnectInfo payload shows its reason field, or the payload's string form when the
        // reason is null.
        fsm.addTransitionListener(null, null, T_DISCONNECT, ClientStateListener.DisconnectInfo.class, e -> {
            log.info("Disconnect:" + e.getPayload());            
            getApplication().enqueue(() -> {
                String msg = e.getPayload(ClientStateListener.DisconnectInfo.class).reason;
                if( msg == null ) {
                    msg = String.valueOf((Object)e.getPayload());
                }
                getState(GuiState.class).showError("Disconnected", msg, null );
            });            
        });        

        // Each progress pair opens a view on entry and releases it on exit. Leaving a state
        // therefore clears its message before the next state opens its own.
        fsm.setStart(STATE_CONNECTING)
           .onEnter(new UpdateProgress("Connecting:"))
           .onExit(new UpdateProgress(null));
    
        fsm.getState(STATE_CONNECTED)
           .onEnter(new UpdateProgress("Waiting for server..."))
           .onExit(new UpdateProgress(null));
    
        fsm.getState(STATE_AUTHENTICATING)
           .onEnter(new UpdateProgress("Authenticating:"))
           .onExit(new UpdateProgress(null));
    
        fsm.getState(STATE_WAIT_FOR_ACCOUNT)
           .onEnter(new UpdateProgress("Creating account:"))
           .onExit(new UpdateProgress(null));
    
        // The actions run in the order given, so the game info is saved before enterWorld attaches
        // the session and fires its trigger.
        fsm.getState(STATE_ENTERING_WORLD)
           .onEnter(this::saveGameInfo)
           .onEnter(this::enterWorld);
   
        // Entering and leaving these states switches the matching child screen on and off. Only
        // the current screen is enabled.
        fsm.getState(STATE_LOGGING_IN)
           .onEnter(()->getState(LoginState.class).setEnabled(true))
           .onExit(()->getState(LoginState.class).setEnabled(false));
        fsm.getState(STATE_CREATE_ACCOUNT)
           .onEnter(()->getState(CreateAccountState.class).setEnabled(true))
           .onExit(()->getState(CreateAccountState.class).setEnabled(false));
        fsm.getState(STATE_LOGGED_IN)
           .onEnter(()->getState(LobbyState.class).setEnabled(true))
           .onExit(()->getState(LobbyState.class).setEnabled(false));
        
        // Any termination, whether disconnect, exit, or back from Logging In or Authenticating,
        // ends in stop.
        fsm.onStop(this::stop);
    }
 
    @Override
    protected void cleanup( Application app ) { 
    }
 
    @Override
    protected void onEnable() {     
    }
 
    @Override
    public void update( float tpf ) {
    }
 
    @Override
    protected void onDisable() {
    }
    
    /**
     * Registered for SimEvent.simFailed while hosting. It only logs; the queued task does nothing.
     */
    protected void simFailed( SimEvent event ) {
        log.info( "simulation failed to start" );  
        getApplication().enqueue(()->{
            // for now we'll leave the world on-screen
        });
    }
    
    /**
     * Progress action for the machine. Its views are keyed by fsm, separate from the this-keyed
     * loading view.
     */
    protected class UpdateProgress implements TransitionListener<String> {
        private String text;
        private RangedValueModel progressValue;
        
        public UpdateProgress( String text ) {
            this(text, null);
        }
        public UpdateProgress( String text, RangedValueModel progressValue ) {
            this.text = text;
            this.progressValue = progressValue;
        }
        public void transition( TransitionEvent<String> t ) {
            log.info( "Update progress:" + t );
            ProgressState progress = getState(ProgressState.class);
            // A null text marks an exit action: it clears the text and releases the view.
            // Otherwise the text is shown, with a non-null payload appended, for example
            // "Authenticating:" plus the payload.
            if( text == null ) {
                progress.setText(null);
                progress.releaseView(fsm);
            } else if( t.getPayload() != null ) {
                progress.openView(fsm, text + t.getPayload());
            } else {
                progress.openView(fsm, text);
            }
        }
    }
    
    /**
     * Captures everything after the exception class on a "Caused by:" line for an aborted event.
     */
    private static final Pattern ABORT_PATTERN = Pattern.compile("Caused by: com.simsilica.event.EventAbortedException:\\s*(.*)");
    /**
     * Captures the text after the first colon on the line that follows "Error calling remote
     * procedure:". For example, "Error calling remote procedure:x", a newline, then
     * "java.lang.IllegalStateException: Name taken" gives "Name taken".
     */
    private static final Pattern RPC_PATTERN = Pattern.compile("Error calling remote procedure:.*\\s.*?:\\s*(.*)");
    
    /**
     * Null is returned as is, so callers can fall back to another string. The abort pattern is
     * tried first, then the RPC pattern. find allows a match anywhere in the message, and a
     * message with no match is returned unchanged.
     */
    private static String cleanupThrowableMessage( String message ) {
        if( message == null ) {
            return message;
        }
        Matcher m = ABORT_PATTERN.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }
        m = RPC_PATTERN.matcher(message);
        if( m.find() ) {
            log.info("group1:" + m.group(1));
            return m.group(1);
        }
        return message;
    }
}
