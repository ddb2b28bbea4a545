/*
 * Keeps the session's WorldTime driven by the network clock and, in single-player, offers a debug
 * popup to pause, reset or edit the date. initialize takes WorldTime from the game systems, picks
 * up the host's separate WorldTime when a single-player host exists, and sets the base offset from
 * a WorldAge found in the systems or on the world entity. Each update first turns spinner edits
 * into a base-offset change applied to the live time, then advances real time unless paused and
 * refreshes the spinners. Pausing freezes real time, and resuming shifts the base offset back by
 * the paused span.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultRangedValueModel;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.SequenceModel;
import com.simsilica.lemur.SequenceModels;
import com.simsilica.lemur.Spinner;
import com.simsilica.lemur.ValueEditors;
import com.simsilica.lemur.ValueRenderers;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.state.GameSystemsState;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.net.TimeState;
import zenratia.net.AccountSession;
import zenratia.world.WorldTime;
import zenratia.world.WorldTimeSource;
import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tracks and maintains the world time for the client.
 */
public class WorldTimeState extends BaseAppState implements WorldTimeSource {

    static Logger log = LoggerFactory.getLogger(WorldTimeState.class);

    private TimeState timeState;
    private EntityData ed;
    private WorldTime worldTime; // authoritative world time for this session
    private WorldTime hostWorldTime; // another reference to the session that is the host's time, used for debugging.

    /**
     * While paused, update stops copying the network clock into worldTime; pauseTime holds the
     * clock value at the moment of pausing.
     */
    private boolean paused;
    private long pauseTime;

    // Debugging stuff
    private Container window;
    /**
     * Kept so its label can switch between Pause and Resume.
     */
    private Action pauseAction;
    private Spinner<Double> year;
    private Spinner<Double> month;
    private Spinner<Double> day;
    private Spinner<Double> hour;
    private Spinner<Double> minute;
    /**
     * These references detect user edits; updateFields consumes them after its own writes so those
     * writes are not taken for edits.
     */
    private VersionedReference<Double> yearRef;
    private VersionedReference<Double> monthRef;
    private VersionedReference<Double> dayRef;
    private VersionedReference<Double> hourRef;
    private VersionedReference<Double> minuteRef;

    public WorldTimeState() {
    }

    /**
     * Frozen while paused, because update stops setting real time.
     */
    public long getSimTime() {
        return worldTime.getRealTimeNanos();
    }

    public double getTotalGameSeconds() {
        return worldTime.getTotalGameSeconds();
    }

    public double getTotalGameMinutes() {
        return worldTime.getTotalGameMinutes();
    }

    /**
     * Returns a snapshot; getWorldTimeSource returns the live object that update keeps changing.
     */
    public WorldTime getWorldTime() {
        return worldTime.clone();
    }

    /**
     *  Returns a copy of the host's time source or null if
     *  there is no host (multiplayer).
     */
    public WorldTime getHostWorldTime() {
        return hostWorldTime == null ? null : hostWorldTime.clone();
    }

    public WorldTime getWorldTimeSource() {
        return worldTime;
    }

    public WorldTime getHostTimeSource() {
        return hostWorldTime;
    }

    @Override
    protected void initialize( Application app ) {

        this.timeState = getState( TimeState.class, true );
        this.ed = getState( ConnectionState.class, true ).getEntityData();
        GameSystemsState systems = getState( GameSystemsState.class, true );
        // The live time object owned by the game systems; this state adjusts its real time and
        // base offset in place.
        this.worldTime = systems.get( WorldTime.class );

        // Check for a host so we can copy the base offset
        HostedGameState host = getState( HostedGameState.class );
        // Only a single-player host provides a host time; in multiplayer hostWorldTime stays null.
        if( host != null && host.isSinglePlayer() ) {
            this.hostWorldTime = host.getSystems().get(WorldTime.class);
            log.info( "Found host worldTime:" + hostWorldTime );
        }

        // Fall back to the world entity's age if the systems don't provide one
        WorldAge offset = systems.get(WorldAge.class);
        // Systems without a WorldAge fall back to the component stored on the account's world
        // entity.
        if( offset == null ) {
            AccountSession as = getState(ConnectionState.class,true).getService(AccountSession.class);
            EntityId worldEntity = as.getWorldEntity();
            offset = ed.getComponent(worldEntity, WorldAge.class);
        }

        if( offset != null ) {
            log.info( "Setting base offset to:" + offset.getAge() );
            worldTime.setBaseOffset(offset.getAge());
        } else {
            log.warn( "No offset time found." );
        }

        GameSessionState gsState = getState( GameSessionState.class );
        // The window exists only in single-player, and a non-null window gates all debug work in
        // update and cleanup.
        if( gsState.isSinglePlayer() ) {
            createSettingsWindow();
        }
    }

    protected void createSettingsWindow() {

        this.window = new Container(new ElementId("window"));
        window.addChild(new Label("Time Debug", new ElementId("title.label")));

        // A two-column layout
        Container columns = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));

        Container buttons = columns.addChild(new Container());
        buttons.setInsets(new Insets3f(0,0,0,2));

        pauseAction = new CallMethodAction( "Pause", this, "togglePause" );
        buttons.addChild( new ActionButton(pauseAction, new ElementId("mini.button")));
        buttons.addChild( new ActionButton( new CallMethodAction( "Reset", this, "resetTime" ), new ElementId("mini.button")));

        Container props = columns.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        props.addChild(new Label("Year", new ElementId("time.label")));
        // Year spans 1 to 2000. Month and day are shown one-based and converted to zero-based in
        // update.
        year = props.addChild(createSpinner(1, 2000, 1), 1);
        yearRef = year.getModel().createReference();

        props.addChild(new Label("Month", new ElementId("time.label")));
        month = props.addChild(createSpinner(0, 13, 1), 1);
        monthRef = month.getModel().createReference();

        props.addChild(new Label("Day", new ElementId("time.label")));
        day = props.addChild(createSpinner(0, 29, 1), 1);
        dayRef = day.getModel().createReference();

        props.addChild(new Label("Hour", new ElementId("time.label")));
        hour = props.addChild(createSpinner(-1, 24, 1), 1);
        hourRef = hour.getModel().createReference();

        props.addChild(new Label("Min.", new ElementId("time.label")));
        minute = props.addChild(createSpinner(-1, 60, 1), 1);
        minuteRef = minute.getModel().createReference();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Removed in cleanup under the same window check that guards this registration.
        inputMapper.addDelegate( MainGameFunctions.F_TIME_DEBUG, this, "toggleTimeDebug" );
    }

    /**
     *  Called by a key handler to handle the debug window.
     */
    public void toggleTimeDebug() {
        log.info( "toggleTimeDebug()" );
        // An open window, or none at all, just closes the misc popup.
        if( window == null || window.getParent() != null ) {
            getState( GameSessionState.class ).closeMiscPopup();
            return;
        }

        Vector3f pref = window.getPreferredSize();

        Vector2f guiSize = getState( GuiState.class ).getGuiSize();
        // Initial right-edge placement; update repositions the window later when its size changes.
        window.setLocalTranslation(guiSize.x - pref.x, pref.y, 0);

        GuiGlobals.getInstance().getPopupState().showPopup(window);
        getState( GameSessionState.class ).openMiscPopup(window);
    }

    protected void togglePause() {
        log.info( "togglePause()" );
        if( paused ) {
            log.info( "Resuming time..." );
            // Then resume and shift the time offset only
            // then compared to now instead of then
            paused = false;
            // Example: paused at 1000 and resumed at 1600 lowers the base offset by 600,
            // cancelling the jump in real time so world time resumes where it froze.
            long offset = timeState.getTime() - pauseTime;
            offset = worldTime.getBaseOffset() - offset;
            worldTime.setBaseOffset(offset);
            pauseAction.setName("Pause");
        } else {
            log.info( "Pausing time..." );
            paused = true;
            pauseTime = timeState.getTime();
            pauseAction.setName("Resume");
        }
    }

    @Override
    protected void cleanup( Application app ) {
        if( window != null ) {
            InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
            inputMapper.removeDelegate( MainGameFunctions.F_TIME_DEBUG, this, "toggleTimeDebug" );
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    /**
     * Last window size seen, so the window is repositioned only when its size changes.
     */
    private Vector3f lastSize = new Vector3f();

    @Override
    public void update( float tpf ) {

        if( window != null ) {
            // Edits go into a clone so the live time changes only through baseOffsetChanged. The
            // setters alter the clone's base offset, which is compared before and after.
            WorldTime editTime = worldTime.clone();
            long before = editTime.getBaseOffset();
            if( yearRef.update() ) {
                log.info( "year has changed" );
                editTime.setYear(yearRef.get().intValue());
            }
            if( monthRef.update() ) {
                log.info( "month has changed" );
                // The spinner holds a one-based month, while WorldTime uses zero-based months.
                editTime.setMonth(monthRef.get().intValue()-1);
            }
            if( dayRef.update() ) {
                log.info( "day has changed" );
                editTime.setDay( dayRef.get().intValue()-1 );
            }
            if( hourRef.update() ) {
                log.info( "hour has changed" );
                editTime.setHour( hourRef.get().intValue() );
            }
            if( minuteRef.update() ) {
                log.info( "minute has changed" );
                editTime.setMinute( minuteRef.get().intValue() );
            }
            long after = editTime.getBaseOffset();
            // Several field edits in one frame are applied as a single net offset change.
            if( after != before ) {
                baseOffsetChanged(before, after);
            }
        }

        // While paused, the spinners are not refreshed, so user edits remain visible.
        if( !paused ) {
            worldTime.setRealTimeNanos(timeState.getTime());

            if( window != null ) {
                updateFields(worldTime);
            }
        }

        // Keeps the window pinned near the top-right with a 2-unit margin as its size changes.
        if( window != null && window.getParent() != null ) {
            Vector3f size = window.getSize();
            if( !size.equals(lastSize) ) {
                lastSize.set(size);
                Vector2f guiSize = getState( GuiState.class ).getGuiSize();
                window.setLocalTranslation(guiSize.x - size.x - 2, size.y + 2, 10);
            }
        }

    }

    protected void updateFields( WorldTime time ) {
        year.setValue((double)time.getYear());
        month.setValue((double)(time.getMonth()+1));
        day.setValue((double)(time.getDay()+1));
        hour.setValue((double)time.getHour());
        minute.setValue((double)time.getMinute());

        // Consuming the new versions means next frame's checks fire only on user changes.
        yearRef.update();
        monthRef.update();
        dayRef.update();
        hourRef.update();
        minuteRef.update();
    }

    protected void resetTime() {
        // Only makes sense in single-player mode
        worldTime.setBaseOffset(hostWorldTime.getBaseOffset());
    }

    protected void baseOffsetChanged( long before, long after ) {
        // Only makes sense in single-player mode
        if( hostWorldTime != null ) {
            // The edit delta is added to the live offset rather than replacing it with the clone's
            // value; nothing happens without a host time.
            long base = worldTime.getBaseOffset();
            base += (after - before);
            worldTime.setBaseOffset(base);
        }
    }

    protected Spinner<Double> createSpinner( int min, int max, int step ) {
        // The model starts at 0 and steps by the given amount.
        SequenceModel<Double> model = SequenceModels.rangedSequence(new DefaultRangedValueModel(min, max, 0), step, 1);
        // Wider ranges get more digits
        int digits = 2;
        // Example: year 1 to 2000 spans 2000 values, so it uses "%04.0f"; month 0 to 13 spans 14
        // values and uses "%02.0f".
        if( max - min + 1 > 100 ) {
            digits = 4;
        }
        String format = "%0" + digits + ".0f";
        DefaultValueRenderer<Double> renderer = ValueRenderers.formattedRenderer(format, "error");
        Spinner<Double> result = new Spinner<>(model, renderer);
        // The editor uses the same format, so typed values parse in the form they are displayed.
        result.setValueEditor( ValueEditors.doubleEditor(format) );
        return result;
    }
}
