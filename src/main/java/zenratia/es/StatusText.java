package zenratia.es;

import com.simsilica.es.EntityComponent;

/**
 *  A short text that rises above an object for a while, for example
 *  damage taken.  The type selects the look (0 = normal, 1 = alert).
 *  The start time is in sim time; the duration is in seconds.
 */
public class StatusText implements EntityComponent {

    /**
     * Held as text directly, not as a string-index id like the names and types.
     */
    private String text;
    /**
     * Only 0 (normal) and 1 (alert) have a stated meaning.
     */
    private int type;
    /**
     * In sim time units, while duration is in seconds, so convert before comparing the two.
     */
    private long startTime;
    private double duration;

    protected StatusText() {
    }

    public StatusText( String text, int type, long startTime, double duration ) {
        this.text = text;
        this.type = type;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[text=" + text + ", type=" + type
                + ", startTime=" + startTime + ", duration=" + duration + "]";
    }
}
