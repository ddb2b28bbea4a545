/*
 * Fills the right side of the debug HUD with the avatar's position, its column, tile and sedectile
 * ids, its smoothed speed, the world seed, the game time, and the queued and active counts of
 * three job pools. While enabled it also shows a centered build header. Each HUD row is a
 * versioned holder created in initialize, and update writes to a row only when that row's source
 * changed. The debug HUD's enabled flag follows this state's own flag, which the debug HUD key
 * toggles through the input mapper. cleanup removes the rows and the key binding that initialize
 * created.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.SedectileId;
import com.simsilica.mworld.TileId;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.JobState;

import zenratia.SystemInfo;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HudStatsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HudStatsState.class);
    
    private WorldTimeState timeState;

    private VersionedHolder<String> posText;
    private VersionedHolder<String> colText;
    private VersionedHolder<String> tileText;
    private VersionedHolder<String> xTileText;
    private VersionedHolder<String> velText;
    
    private VersionedHolder<String> timeOfDayText;
    private VersionedHolder<String> hostTimeOfDayText;
    private VersionedHolder<String> worldSeed;

    private Vec3d lastPos = new Vec3d();
    private VersionedReference<Vec3d> posRef;

    private JobsTracker regularJobs;
    private JobsTracker priorityJobs;
    private JobsTracker backgroundJobs;

    private double lastAverageVelocity;
    private double averageVelocity;
    /**
     * Weight of the old average in the running mean of speed computed in update.
     */
    private int samples = 10;
    
    /**
     * Starting at -1 makes a first reading of zero game minutes count as a change.
     */
    private long lastTime = -1; // to get started    
    private long lastHostTime = -1;
    
    private Label tempHeader;
    
    public HudStatsState() {
    }

    /**
     * The input mapper delegate set in initialize calls this by name, so renaming it breaks the
     * key binding.
     */
    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    protected void initialize( Application app ) {

        getState(DebugHudState.class).setEnabled(isEnabled());         
        // Passing true makes the lookup fail when no WorldTimeState is attached, rather than
        // returning null.
        this.timeState = getState(WorldTimeState.class, true);

        posText = getState(DebugHudState.class).createDebugValue("Pos", DebugHudState.Location.Right);
        colText = getState(DebugHudState.class).createDebugValue("Col", DebugHudState.Location.Right);        
        tileText = getState(DebugHudState.class).createDebugValue("Tile", DebugHudState.Location.Right);
        xTileText = getState(DebugHudState.class).createDebugValue("xTile", DebugHudState.Location.Right);
        worldSeed = getState(DebugHudState.class).createDebugValue("Seed", DebugHudState.Location.Right);
        velText = getState(DebugHudState.class).createDebugValue("Vel", DebugHudState.Location.Right);
        timeOfDayText = getState(DebugHudState.class).createDebugValue("View GToD", DebugHudState.Location.Right);
        
        // The World GToD row exists only with a host time source; update and cleanup follow this
        // by testing hostTimeOfDayText for null.
        if( timeState.getHostTimeSource() != null ) {
             hostTimeOfDayText = getState(DebugHudState.class).createDebugValue("World GToD", DebugHudState.Location.Right);
        }
        
        this.posRef = getState(AvatarState.class).createPositionReference();
        
        // Each tracker adds its own HUD row named by the first argument and reads the JobState
        // registered under the second.
        regularJobs = new JobsTracker("Regular", "regularWorkers");
        priorityJobs = new JobsTracker("High", "priorityWorkers");
        backgroundJobs = new JobsTracker("Low", "backgroundWorkers");

        getState(DebugHudState.class).setEnabled(isEnabled());
        
        String buildDate = SystemInfo.getInstance().getBuildDate();
        tempHeader = new Label("Engine Test Build v" + buildDate + " - Graphics do not represent final quality.  <Press F1 for help>", new ElementId("hud.label"));
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.addDelegate(MainGameFunctions.F_DEBUG_HUD, this, "toggleEnabled");
    }

    protected void cleanup( Application app ) {
        // Leaves the debug HUD itself enabled once this state is removed, whether or not the stats
        // were showing.
        getState(DebugHudState.class).setEnabled(true);         

        // The rows go with this state, so the next game starts with one set of its own
        for( String name : new String[] { "Pos", "Col", "Tile", "xTile", "Seed", "Vel", "View GToD", "Regular", "High", "Low" } ) {
            // Each name must match one passed to createDebugValue in initialize or in JobsTracker,
            // or that row is not removed.
            getState(DebugHudState.class).removeDebugValue(name);
        }
        if( hostTimeOfDayText != null ) {
            getState(DebugHudState.class).removeDebugValue("World GToD");
        }

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(MainGameFunctions.F_DEBUG_HUD, this, "toggleEnabled");
    }

    @Override
    protected void onEnable() {
        getState(DebugHudState.class).setEnabled(isEnabled());

        Node gui = getState(GuiState.class, true).getGuiRoot();        
        gui.attachChild(tempHeader);
        
        log.info("screenSize:" + getState(GuiState.class, true).getGuiSize());
        getState(GuiState.class).center(tempHeader);
        // getLocalTranslation returns the spatial's own vector, so only y changes in place and x
        // stays centered; setting the vector back lets jME notice the change and refresh the
        // transform.
        tempHeader.getLocalTranslation().y = 900;
        tempHeader.setLocalTranslation(tempHeader.getLocalTranslation());
        
        // The seed is written only on enable, never in update.
        worldSeed.updateObject(String.valueOf(getState(WorldViewState.class).getWorldSeed()));
    }

    @Override
    protected void onDisable() {
        getState(DebugHudState.class).setEnabled(isEnabled()); 
        tempHeader.removeFromParent();
    }

    @Override
    public void update( float tpf ) {

        if( posRef.update() ) {
            Vec3d pos = posRef.get();
            posText.updateObject(String.format("%.1f, %.1f, %.1f", pos.x, pos.y, pos.z)); 
                       
            // The three ids come from the same position, so they refresh only when posRef reports
            // a change.
            ColumnId colId = ColumnId.fromWorld(pos);
            colText.updateObject(String.valueOf(colId.getWorld(null)));

            // Also update the tile
            TileId tileId = TileId.fromWorld(pos);
            tileText.updateObject(String.valueOf(tileId.getWorld(null)));

            // And the xTile
            SedectileId sedectileId = SedectileId.fromWorld(pos);
            xTileText.updateObject(String.valueOf(sedectileId.getWorld(null)));
        }

        // Calculate the velocity
        double dist = posRef.get().distanceSq(lastPos);
        lastPos.set(posRef.get());
        double vel = 0;
        if( dist > 0 ) {
            vel = Math.sqrt(dist) / tpf;
        }
        // Running mean weighted 10 to 1: with an average of 0 and a frame speed of 11, the new
        // average is (0 * 10 + 11) / 11 = 1.0.
        averageVelocity = (averageVelocity * samples + vel) / (samples + 1);
        
        // The text is rewritten only when the average has moved by more than 0.001 since it was
        // last shown.
        if( Math.abs(lastAverageVelocity - averageVelocity) > 0.001 ) {
            velText.updateObject(String.format("%.02f", averageVelocity));
            lastAverageVelocity = averageVelocity;
        }
        
        regularJobs.update();
        priorityJobs.update();
        backgroundJobs.update();        
        
        // Run the times
        long gameMinutes = (long)timeState.getTotalGameMinutes();        
        // Truncating to whole minutes means the view time text changes at most once per game
        // minute.
        if( gameMinutes != lastTime ) {
            lastTime = gameMinutes;
            timeOfDayText.updateObject(timeState.getWorldTime().asFullString());
        }
        
        if( hostTimeOfDayText != null ) {            
            gameMinutes = (long)timeState.getTotalGameMinutes();        
            if( gameMinutes != lastHostTime ) {
                hostTimeOfDayText.updateObject(timeState.getHostWorldTime().asFullString());
            }
        }         
    }
    
    public static String timeToString( double time ) {
        // Scales by 12 hours of 60 minutes each: 0.5 gives 360 minutes, printed as "06:00", and
        // 1.0 gives 720, printed as "12:00".
        int minutes = (int)(time * 12 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60); 
    }
    
    private class JobsTracker {
        VersionedHolder<String> jobsText;
        VersionedReference<Integer> queuedRef;
        VersionedReference<Integer> activeRef;
        
        public JobsTracker( String name, String poolId ) {
            this.jobsText = getState(DebugHudState.class).createDebugValue(name, DebugHudState.Location.Right);

            // Unlike the other lookups, this one finds the JobState by its id, so the three pools
            // can be told apart.
            JobState jobs = getState(poolId, JobState.class);
            queuedRef = jobs.createQueuedCountReference();
            activeRef = jobs.createActiveCountReference();
        }
        
        public void update() {
            // The text is rebuilt only when one of the two count references reports a new version.
            if( queuedRef.update() || activeRef.update() ) {
                jobsText.updateObject("Queued:" + queuedRef.get() + " Active:" + activeRef.get());
            }
        }
    }
}
