package net.dalmetia.mr2.material.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmStatistics;
import net.dalmetia.mr2.material.GraphPagerAdapter;
import net.dalmetia.mr2.material.animation.LeftWaveInView;

public class WakeUpGraphViewHolder {

    ViewPager graphPager;
    View root;
    public WakeUpGraphViewHolder(Context context) {

        root = LayoutInflater.from(context).inflate(R.layout.material_wake_up_statistics, null,false);
        graphPager = (ViewPager) root.findViewById(R.id.graphPager);
        graphPager.setAdapter(getGraphAdapter());
        // The pager opens on the last page.
        graphPager.setCurrentItem(graphPager.getAdapter().getCount()-1, true);

        // The listener removes itself, so the header wave-in starts only once, on the first draw
        // after layout, with a 700 ms delay.
        graphPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                graphPager.getViewTreeObserver().removeOnPreDrawListener(this);
                LeftWaveInView.doWaveInAnimForView(new OvershootInterpolator(), 700, root.findViewById(R.id.statisticsHeader), true);
                return true;
            }
        });


        // Minutes are split into whole minutes and truncated seconds. For example, 2.5 gives "2
        // minutes and 30 seconds", and 2.999 gives 59 seconds.
        float avgMinutes = AlarmStatistics.getAverageMinues(MRApp.appContext);
        int avg = (int)avgMinutes;

        TextView minutes = (TextView) root.findViewById(R.id.average_time_used_to_disable);
        minutes.setText(avg+" minutes and "+(int)(60* (avgMinutes-avg))+" seconds");
    }

    private String getPrintableDate(long lDate) {
        Date date = new Date(lDate);

        // This gives a day and an abbreviated month, such as "05.Mar". If the locale's
        // abbreviation itself ends with a dot, that trailing dot is dropped. The short time goes
        // on a second line.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MMM");
        String sDate = sdf.format(date);

        int lastIndex = sDate.lastIndexOf(".");
        if ( lastIndex == sDate.length()-1){
            sDate = sDate.substring(0, sDate.length()-1);
        }

        sDate += "\n"+ DateFormat.getTimeInstance(DateFormat.SHORT).format(date);

        return sDate;
    }

    /**
     * This returns the time to disable as a fraction of 120 seconds, capped at 1. For example,
     * 60000 ms gives 0.5, and 240000 ms gives 1. Values below zero are not clamped.
     */
    private float getTimeToDisableFactor(long millis) {
        float backUpReference = 120f; // this is the reference in seconds that defines that the alarm got turned off too late.
        //  if we have > backUpReference seconds to turn off the alarm then the column is going to be high
        // if we have < backUpReference seconds to turn off the alarm then the column is going to be low

        // convert millis to seconds and take the fraction of the reference
        float timeFactorPercent = (float)millis / 1000f / backUpReference;

        return timeFactorPercent > 1 ? 1 : timeFactorPercent; // just a check so we don't wrap over. you only get so big columns.

    }

    List<Pair<String, Float>> getAlarmStatData() {

        List<Pair<String, Float>> dateIntervals = new ArrayList<>();

        // A null sort order leaves row order to the content provider.
        String sortOrder = null;

        Cursor cursor = MRApp.appContext.getContentResolver().query(AlarmStatistics.AlarmStatColumns.CONTENT_URI,
                null, null, null, sortOrder);

        // "time" holds the milliseconds taken to disable the alarm and sets the bar height.
        // "time_alarm_rang" supplies the label date.
        while(cursor.moveToNext()){
            int timeIndex = cursor.getColumnIndex("time");
            int timeAlarmRangIndex = cursor.getColumnIndex("time_alarm_rang");
            long millis = cursor.getLong(timeIndex);
            String date = getPrintableDate(cursor.getLong(timeAlarmRangIndex));
            float factor = getTimeToDisableFactor(millis);
            dateIntervals.add(new Pair<>(date, factor));
        }

        cursor.close();

        return dateIntervals;
    }

    public PagerAdapter getGraphAdapter(){

        List<GraphPagerAdapter.GraphPage> pages = new ArrayList<>();

        // get data from the database as a list of date / time-to-disable pairs
        List<Pair<String, Float>> alarmStatData = getAlarmStatData();

        // slice the intervals into pages of 5 items.
        // Create a new page for every 5th item in the list and add it to the pager.
        List<Pair<String, Float>> singlePage = new ArrayList<>();
        // Every fifth item starts a new page. For example, 12 items give pages of 5, 5 and 2, and
        // no rows give no pages. Items are appended to the list after it has been handed to its
        // page.
        for(int i = 0; i < alarmStatData.size(); i++) {
            if ( i % 5 == 0 ) {
                singlePage = new ArrayList<>();
                pages.add(new GraphPagerAdapter.GraphPage(singlePage));
            }
            singlePage.add(alarmStatData.get(i));
        }

        return new GraphPagerAdapter(pages);
    }

    public View getRoot() {
        return root;
    }
}
