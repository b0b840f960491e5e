/*
 * Saves wake-up delays through MRAlarmManager.SaveAlarmStat and reads back AlarmStatistics: an
 * average of -1 and level 0 with no data, statistics only from the second point onward, the
 * average in minutes and the level after two and after three points, and the empty state again
 * after resetAlarmStat.
 */
package net.dalmetia.mr2.datastore;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The wake-up statistics the main screen's graph and level read. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void averageAndLevelFollowTheStoredDelaysUntilReset() {
        assertEquals(-1f, AlarmStatistics.getAverageMinues(app), 0f);
        assertEquals(0, AlarmStatistics.getLevel(app));
        MRAlarmManager.SaveAlarmStat(System.currentTimeMillis(), 3 * 60000, app);
        // A single stored delay is not enough for statistics.
        assertFalse(AlarmStatistics.hasEnoughPointsToCreateStatistics());

        MRAlarmManager.SaveAlarmStat(System.currentTimeMillis(), 9 * 60000 + 30000, app);

        assertTrue(AlarmStatistics.hasEnoughPointsToCreateStatistics());
        // Averaging the raw delays would give 6.25 minutes (750000 ms / 2); the exact 6 expected
        // means the extra 30 seconds is dropped before or during averaging.
        assertEquals(6f, AlarmStatistics.getAverageMinues(app), 0f);
        assertEquals(4, AlarmStatistics.getLevel(app));
        MRAlarmManager.SaveAlarmStat(System.currentTimeMillis(), 60 * 60000, app);
        // A third, much slower wake-up of 60 minutes is expected to lower the level from 4 to 2.
        assertEquals(2, AlarmStatistics.getLevel(app));

        MRAlarmManager.resetAlarmStat(app);

        assertEquals(-1f, AlarmStatistics.getAverageMinues(app), 0f);
        assertEquals(0, AlarmStatistics.getLevel(app));
    }
}
