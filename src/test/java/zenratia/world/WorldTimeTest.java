/*
 * Checks a game calendar whose reading is real time in nanoseconds plus a base offset, counted in
 * game minutes of NANOS_PER_GAME_MINUTE nanoseconds with 12 months, 28 days, 24 hours and 60
 * minutes.
 */
package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class WorldTimeTest {

    private static final long MINUTE = WorldTime.NANOS_PER_GAME_MINUTE;

    @Test
    public void calendarFieldsFollowRealTimePlusOffset() {
        WorldTime time = new WorldTime();
        // Year 2, month 3, day 4, 05:06 (all counted from the calendar's start)
        long minutes = ((((1L * 12 + 3) * 28 + 4) * 24 + 5) * 60) + 6;
        // Offset plus real time gives exactly the minute count, since the offset is 10 game
        // minutes short and real time supplies those 10.
        time.setBaseOffset(minutes * MINUTE - 10 * MINUTE);
        time.setRealTimeNanos(10 * MINUTE);

        assertEquals(2, time.getYear());
        assertEquals(3, time.getMonth());
        assertEquals(4, time.getDay());
        assertEquals(5, time.getHour());
        assertEquals(6, time.getMinute());
        assertEquals(minutes, time.getTotalGameMinutes(), 1e-9);
        assertEquals(minutes * 60, time.getTotalGameSeconds(), 1e-6);
        // Month 3 and day 4 print as 04 and 05, so they are stored counting from zero; the year is
        // padded to four digits.
        assertEquals("0002-04-05 05:06", time.asFullString());
    }

    @Test
    public void settingAFieldMovesOnlyTheBaseOffset() {
        WorldTime time = new WorldTime();
        time.setRealTimeNanos(123 * MINUTE);
        time.setYear(7);
        time.setMonth(11);
        time.setDay(27);
        time.setHour(23);
        time.setMinute(59);

        // The setters changed only the offset; the real time is still 123 game minutes.
        assertEquals(123 * MINUTE, time.getRealTimeNanos());
        assertEquals("0007-12-28 23:59", time.asFullString());
    }

    @Test
    public void outOfRangeValuesCarryIntoTheNextField() {
        WorldTime time = new WorldTime();
        time.setDay(5);
        // Hour 24 carries over to day 6 at hour 0.
        time.setHour(24);
        assertEquals(6, time.getDay());
        assertEquals(0, time.getHour());

        // Minute -1 borrows back across the day to day 5 at 23:59.
        time.setMinute(-1);
        assertEquals(5, time.getDay());
        assertEquals(23, time.getHour());
        assertEquals(59, time.getMinute());
    }

    @Test
    public void cloneIsIndependent() {
        WorldTime time = new WorldTime();
        WorldTime copy = time.clone();
        copy.setHour(12);
        assertEquals(0, time.getHour());
        assertEquals(12, copy.getHour());
    }
}
