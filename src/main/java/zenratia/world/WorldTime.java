package zenratia.world;

/**
 *  The game calendar of a world.  Game time runs 30 times faster
 *  than real time: one game minute lasts two real seconds, so a game
 *  day lasts 48 real minutes.  A year has 12 months of 28 days, a day
 *  24 hours of 60 minutes.
 *
 *  The game time is computed from the real time (nanoseconds, usually
 *  the session's time) plus a base offset (nanoseconds, usually the
 *  world's age).  Setting a calendar field moves the base offset so
 *  that the field takes the new value; values out of range carry into
 *  the neighbouring fields (hour 24 is hour 0 of the next day).
 *
 *  Years count from 1; months and days count from 0; hours and minutes
 *  from 0.
 */
public class WorldTime implements WorldTimeSource, Cloneable {

    /**
     * 2,000,000,000 ns is 2 real seconds per game minute, which makes game time run 30 times
     * faster than real time.
     */
    public static final long NANOS_PER_GAME_MINUTE = 2000000000L;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int HOURS_PER_DAY = 24;
    public static final int DAYS_PER_MONTH = 28;
    public static final int MONTHS_PER_YEAR = 12;

    /**
     * 1,440 minutes a day, 40,320 a month and 483,840 a year. Every calendar field is derived from
     * whole minutes using these.
     */
    private static final long MINUTES_PER_DAY = MINUTES_PER_HOUR * HOURS_PER_DAY;
    private static final long MINUTES_PER_MONTH = MINUTES_PER_DAY * DAYS_PER_MONTH;
    private static final long MINUTES_PER_YEAR = MINUTES_PER_MONTH * MONTHS_PER_YEAR;

    private long realTimeNanos;
    private long baseOffset;

    public WorldTime() {
    }

    public void setRealTimeNanos( long realTimeNanos ) {
        this.realTimeNanos = realTimeNanos;
    }

    public long getRealTimeNanos() {
        return realTimeNanos;
    }

    public void setBaseOffset( long baseOffset ) {
        this.baseOffset = baseOffset;
    }

    public long getBaseOffset() {
        return baseOffset;
    }

    protected long getTotalNanos() {
        return realTimeNanos + baseOffset;
    }

    @Override
    public double getTotalGameSeconds() {
        // Multiplying by 60.0 turns the value into a double first, so a large nanosecond count
        // cannot overflow a long here.
        return getTotalNanos() * 60.0 / NANOS_PER_GAME_MINUTE;
    }

    @Override
    public double getTotalGameMinutes() {
        return getTotalNanos() / (double)NANOS_PER_GAME_MINUTE;
    }

    /**
     *  Whole game minutes, rounded down also for times before the
     *  start of the calendar.
     */
    protected long getWholeMinutes() {
        // Math.floorDiv rounds toward negative infinity, so -1 ns is minute -1 rather than minute
        // 0. This keeps every field steady across the calendar start.
        return Math.floorDiv(getTotalNanos(), NANOS_PER_GAME_MINUTE);
    }

    public int getYear() {
        // Minutes 0 to 483,839 are year 1. A negative total gives year 0 or lower.
        return (int)(Math.floorDiv(getWholeMinutes(), MINUTES_PER_YEAR) + 1);
    }

    public int getMonth() {
        // Math.floorMod keeps the month in 0..11 even when the total is negative. Day, hour and
        // minute rely on the same rule.
        return (int)(Math.floorMod(getWholeMinutes(), MINUTES_PER_YEAR) / MINUTES_PER_MONTH);
    }

    public int getDay() {
        return (int)(Math.floorMod(getWholeMinutes(), MINUTES_PER_MONTH) / MINUTES_PER_DAY);
    }

    public int getHour() {
        return (int)(Math.floorMod(getWholeMinutes(), MINUTES_PER_DAY) / MINUTES_PER_HOUR);
    }

    public int getMinute() {
        return (int)Math.floorMod(getWholeMinutes(), (long)MINUTES_PER_HOUR);
    }

    public void setYear( int year ) {
        // Only the difference is shifted, so the smaller fields and the leftover nanoseconds stay
        // as they were. Setting hour 25 at hour 3 moves 22 hours ahead and lands on hour 1 of the
        // next day.
        shift(year - getYear(), MINUTES_PER_YEAR);
    }

    public void setMonth( int month ) {
        shift(month - getMonth(), MINUTES_PER_MONTH);
    }

    public void setDay( int day ) {
        shift(day - getDay(), MINUTES_PER_DAY);
    }

    public void setHour( int hour ) {
        shift(hour - getHour(), MINUTES_PER_HOUR);
    }

    public void setMinute( int minute ) {
        shift(minute - getMinute(), 1);
    }

    protected void shift( long count, long minutesPerUnit ) {
        // One year is 967,680,000,000,000 ns, so a shift of more than about 9,500 years overflows
        // the long.
        baseOffset += count * minutesPerUnit * NANOS_PER_GAME_MINUTE;
    }

    /**
     *  Returns the date and time as "yyyy-mm-dd hh:mm" with month and
     *  day counted from 1, for example "0003-05-12 06:07".
     */
    public String asFullString() {
        return String.format("%04d-%02d-%02d %02d:%02d",
                             getYear(), getMonth() + 1, getDay() + 1, getHour(), getMinute());
    }

    @Override
    public WorldTime clone() {
        try {
            // Both fields are primitive longs, so the shallow copy is fully independent of the
            // original.
            return (WorldTime)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException("Error cloning:" + this, e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[realTimeNanos=" + realTimeNanos
                + ", baseOffset=" + baseOffset + ", time=" + asFullString() + "]";
    }
}
