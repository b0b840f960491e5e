/*
 * Reads the recorded alarm delays from the statistics content provider and reduces them to an
 * average in minutes, a level from 0 to 5, and a check for enough data. getMilliSecondsDeltas is
 * the only read path, and the average, the level and the data check each run a fresh provider
 * query through it. The nested column class fixes the provider URI and the column names that
 * MRAlarmManager also writes with.
 */
package net.dalmetia.mr2.datastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.dalmetia.mr2.MRApp;

public class AlarmStatistics {

    /**
     * Provider authority from which the statistics content URI below is built.
     */
    public static final String AUTHORITY = "net.dalmetia.mr2.provider";


    /**
     * Collects the TIME column of every row in the order the provider returns, since no sort order
     * is passed.
     */
    public static ArrayList<Long> getMilliSecondsDeltas(Context context) {
        ArrayList<Long> result = new ArrayList<Long>();

        ContentResolver cr = context.getContentResolver();
        Uri statUri = AlarmStatColumns.CONTENT_URI;
        Cursor cur = cr.query(statUri, null, null, null, null);
        while (cur.moveToNext()) {
            long nextDelta = cur.getLong(cur.getColumnIndex(AlarmStatColumns.TIME));
            result.add(nextDelta);
        }
        cur.close();

        return result;
    }

    public static float getAverageMinues(Context context) {
        float resultInMinutes  = 0;

        ArrayList<Long> deltaMiliSeconds = getMilliSecondsDeltas(context);
        // -1 marks no data, and getLevel maps it to level 0.
        if(deltaMiliSeconds.size() == 0) return -1;

        // Each delta is read as a UTC time of day, so only its hour and minute fields count and
        // seconds are dropped: 210000 ms is 00:03:30 and adds 3 minutes.
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        for (int i = 0; i < deltaMiliSeconds.size(); i++) {
            utcCal.setTimeInMillis(deltaMiliSeconds.get(i));
            int hourOfDay = utcCal.get(Calendar.HOUR_OF_DAY);
            resultInMinutes+=hourOfDay*60;
            int minutes = utcCal.get(Calendar.MINUTE);
            resultInMinutes+=minutes;
        }
        // Plain mean over all rows: deltas worth 3 and 8 minutes give 5.5.
        resultInMinutes = resultInMinutes/deltaMiliSeconds.size();

        return resultInMinutes;
    }

    public static int getLevel(Context context) {
        float averageInMinutes = getAverageMinues(context);

        // Covers the -1 no-data result as well as an average of exactly 0.
        if(averageInMinutes <=0) return 0;

        // Shorter average delays give higher levels: an average of 12 minutes passes the 5 and 10
        // checks and returns 3, while anything over 25 returns 1.
        if(averageInMinutes <=5) return 5;
        if(averageInMinutes <=10) return 4;
        if(averageInMinutes <=15) return 3;
        if(averageInMinutes <=25) return 2;
        return 1;
    }

    /**
     * Counts rows with a full provider query, using the application context rather than a
     * caller's.
     */
    public static boolean hasEnoughPointsToCreateStatistics(){
        Context context = MRApp.appContext;
        int pointsCount = getMilliSecondsDeltas(context).size();

        int minimumPointsToShowStatistics = 2;

        return pointsCount >= minimumPointsToShowStatistics;
    }



    /*AlarmStats Table columns*/
    public static final class AlarmStatColumns implements BaseColumns {
        /**
         * Private constructor keeps this class a holder of constants.
         */
        private AlarmStatColumns () {}
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarmstats");
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of alarm stats.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dalmetia.alarmstats";
        /**
         * The MIME type of a {@link #CONTENT_URI} subdirectory of a single alarm stat.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dalmetia.alarmstat";
        /** time the alarm rang, stored in milisec */
        public static final String TIME_ALARM_RANG = "time_alarm_rang";
        public static final String ALARM_ID = "alarm_id";
        /** time between alarm rang and when alarm was deactivated, stored in milisec */
        public static final String TIME = "time";
        /**
         * default order of alarm stats in the cursor
         */
        public static final String DEFAULT_SORT_ORDER = "time ASC";
    }
}
