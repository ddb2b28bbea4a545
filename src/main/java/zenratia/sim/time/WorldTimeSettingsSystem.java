package zenratia.sim.time;

import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Derives the time settings that the environment follows (the time
 *  of day) from the session's WorldTime, which must be registered with
 *  the same game system manager.  The time of day is recomputed every
 *  update and can be read from any thread.
 */
public class WorldTimeSettingsSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(WorldTimeSettingsSystem.class);

    /**
     * Game minutes in one day.
     */
    private static final double MINUTES_PER_DAY = WorldTime.MINUTES_PER_HOUR * WorldTime.HOURS_PER_DAY;

    private WorldTime worldTime;
    /**
     * Volatile because it is written in update() and may be read from other threads.
     */
    private volatile double timeOfDay;

    public WorldTimeSettingsSystem() {
    }

    @Override
    protected void initialize() {
        // Required: initialization fails if no WorldTime is registered.
        this.worldTime = getSystem(WorldTime.class, true);
        // Computed here too, so a read before the first update gets a real value.
        updateTimeOfDay();
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void update( SimTime time ) {
        updateTimeOfDay();
    }

    protected void updateTimeOfDay() {
        // Java's % keeps the sign of the dividend, so a negative total gives a negative remainder.
        // It is moved into [0, day) below.
        double minutes = worldTime.getTotalGameMinutes() % MINUTES_PER_DAY;
        if( minutes < 0 ) {
            minutes += MINUTES_PER_DAY;
        }
        // 1.5 days of total minutes leaves half a day, which gives 0.5 (noon).
        timeOfDay = minutes / MINUTES_PER_DAY;
    }

    /**
     *  Returns the world time that the settings follow.
     */
    public WorldTime getWorldTime() {
        return worldTime;
    }

    /**
     *  Returns the time of day as a fraction of the game day: 0 is
     *  midnight, 0.25 is 6:00, 0.5 is noon.
     */
    public double getTimeOfDay() {
        return timeOfDay;
    }
}
