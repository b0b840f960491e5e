/*
 * Holds one alarm's settings in memory and converts them to and from rows of the alarms content
 * provider. An instance is filled with defaults, from explicit values, by querying the provider by
 * id, or from a cursor already positioned on a row, and loadFromCursor maps each AlarmColumns
 * column it reads onto a field. Repeat days are kept as a list of integer codes, stored as a
 * comma-separated string and shown through string-array resources indexed by code. setTime keeps
 * the time and its printable text in step, and the barcode field holds JSON that AlarmSequence
 * parses.
 */
package net.dalmetia.mr2.datastore;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import net.dalmetia.mr2.R;

public class AlarmData {
    public static final String AUTHORITY = "net.dalmetia.mr2.provider";

    /**
     * Repeat codes: 0 is a one-off alarm and 1 to 7 are Monday to Sunday. The codes are also used
     * directly as indexes into the repeat_entries arrays.
     */
    public static int REPEAT_ONCE = 0;
    public static int REPEAT_MONDAY = 1;
    public static int REPEAT_TUESDAY = 2;
    public static int REPEAT_WEDNESDAY = 3;
    public static int REPEAT_THURSDAY = 4;
    public static int REPEAT_FRIDAY = 5;
    public static int REPEAT_SATURDAY = 6;
    public static int REPEAT_SUNDAY = 7;


    public boolean enableFadeIn;
    public int minutesForFadeIn;
    public enum AlarmType{ SNOOZY, SCANNER, SCANNER_AND_STRICT, SCANNER_SEQUENCE };
    public AlarmType type = AlarmType.SCANNER;
    public String name;
    public boolean hasVibration=false;
    public boolean onOff;
    public Uri alarmSound;
    /**
     * Set from time by setTime; assigning the public time field directly leaves this text
     * unchanged.
     */
    String timeString;
    public Date time;
    private String desc;
    /**
     * Loaded from the code column and parsed as AlarmSequence JSON by loadAlarmSequenceItemData.
     */
    private String barcodeCodeJSON = "";
    public int alarmVolume;
    ArrayList<Integer> repeats;


    /**
     * Defaults to today at 08:00:00 local time; milliseconds keep the current value because only
     * hour, minute and second are set.
     */
    public AlarmData(){
        name="";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        setTime(cal.getTime());
        onOff=true;
        hasVibration=false;
        repeats = new ArrayList<Integer>();
        repeats.add(REPEAT_ONCE);
        alarmVolume = 75;
        type = AlarmType.SNOOZY;
    }
    
    /**
     * Unlike the no-argument constructor, this one leaves type at its field default SCANNER, and
     * vibration and fade-in stay off.
     */
    public AlarmData(String alarmName, Date _time, boolean _onOff) {
        this.name = alarmName;
        setTime(_time);
        this.onOff = _onOff;
        repeats = new ArrayList<Integer>();
        repeats.add(REPEAT_ONCE);
        alarmVolume = 75;
    }


    public AlarmData(long _id, Context ctx) {
        Uri uri = ContentUris.withAppendedId(AlarmColumns.CONTENT_URI, _id);
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        // If no row matches the id, the fields keep their Java defaults: name, time and repeats
        // stay null, and type stays SCANNER.
        if(c.moveToNext()){
            loadFromCursor(c);
        }
        c.close();
    }



    public AlarmData(Cursor c) {
        loadFromCursor(c);
    }

    /**
     * Splits on commas and parses each token, so "1,3,5" gives [1, 3, 5]. StringTokenizer skips
     * empty tokens, so "" gives an empty list, and a non-numeric token throws
     * NumberFormatException.
     */
    public static ArrayList<Integer> parseRepeatString(String repeat) {
        ArrayList<Integer> retVal = new ArrayList<Integer>();
        StringTokenizer stringtokenizer = new StringTokenizer(repeat, ",");
        while (stringtokenizer.hasMoreTokens()) {
            String repStr = stringtokenizer.nextToken();
            retVal.add(Integer.parseInt(repStr));
        }
        return retVal;
    }

    public String getBarcodeJSON(){ return this.barcodeCodeJSON; }
    public String getCodedRepeatString(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // Appends each code followed by a comma, then trims the last comma, so [1, 3] becomes
        // "1,3"; an empty list yields "0", the one-off code.
        for (Iterator i = repeats.iterator(); i.hasNext(); sb.append(i.next() + ",")) ;
        return sb.length() != 0 ? sb.substring(0, sb.length() - 1) : String.valueOf(REPEAT_ONCE);
    }

    public String getDescription(){ return this.desc;}

    public String getRepeatString(Context ctx) {
        String repStrs[] = ctx.getResources().getStringArray(R.array.repeat_entries);
        StringBuilder sb = new StringBuilder();
        if (repeats != null) {
            int i = 0;
            while (i < repeats.size()) {
                if (i != 0)
                    sb.append(", ");
                // The code is the array index, so code 3 shows entry 3 of repeat_entries; labels
                // are joined with ", ".
                sb.append(repStrs[repeats.get(i)]);
                i++;
            }

        }
        return sb.toString();
    }

    public String getRepeatStringShortVersion(Context ctx) {
        String repStrs[] = ctx.getResources().getStringArray(R.array.repeat_entries_short);
        StringBuilder sb = new StringBuilder();
        if (repeats != null) {
            int i = 0;
            while (i < repeats.size()) {
                if (i != 0)
                    sb.append(", ");
                // Same join as getRepeatString, but over the short-label array.
                sb.append(repStrs[repeats.get(i)]);
                i++;
            }
        }

        return sb.toString();
    }

    public ArrayList<Integer> getRepeats() {
        return repeats;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here.
     */
    public void setRepeats(ArrayList<Integer> repeat) {
        this.repeats = repeat;
    }

    public String getRingtoneString(){
        return alarmSound != null ? alarmSound.toString() : "";
    }


    public Date getTime() { return time; }
    public String getTimeString(){ return timeString; }

    public boolean isAlarmRepeatOnce() {
        // A null or empty list counts as repeat-once; otherwise only the first code is checked, so
        // [0, 3] is once and [3, 0] is not.
        return repeats == null || repeats.size() < 1 ? true : repeats.get(0) == REPEAT_ONCE;
    }

    public AlarmSequenceItemData loadAlarmSequenceItemData(int seqIndex){
        AlarmSequenceItemData item = null;
        // Any exception, such as an index past the end of the steps, is swallowed and null is
        // returned.
        try{
            AlarmSequence seq = new AlarmSequence(barcodeCodeJSON);
            item = seq.seqItems.get(seqIndex);
        } catch (Exception ex){}
        return item;
    }


    public void loadFromCursor(Cursor c) {
        // Indexes are looked up by column name, so the cursor's projection must include every
        // column this method reads.
        int nameIdx = c.getColumnIndex(AlarmColumns.NAME);
        int timeIdx = c.getColumnIndex(AlarmColumns.TIME);
        int repeatsIdx = c.getColumnIndex(AlarmColumns.REPEATS);
        int onOffIdx = c.getColumnIndex(AlarmColumns.ACTIVE);
        int soundIdx = c.getColumnIndex(AlarmColumns.RINGTONE);
        int alarmVolIdx = c.getColumnIndex(AlarmColumns.ALARM_VOLUME);
        int descIdx = c.getColumnIndex(AlarmColumns.DESCRIPTION);
        int barcodeIdx = c.getColumnIndex(AlarmColumns.BARCODE);
        int vibrationIdx = c.getColumnIndex(AlarmColumns.VIBRATION);

        name = c.getString(nameIdx);
        desc = c.getString(descIdx);
        long milliseconds = c.getLong(timeIdx);
        ArrayList<Integer> aRepeat = parseRepeatString(c.getString(repeatsIdx));
        setRepeats(aRepeat);
        // Flags are stored as integers; only 1 means true, and any other value is false.
        onOff = c.getInt(onOffIdx)==1? true:false;
        hasVibration = c.getInt(vibrationIdx) == 1 ? true: false;
        alarmVolume = c.getInt(alarmVolIdx);
        String alarmUriString = c.getString(soundIdx);
        // A null or empty ringtone column maps to a null Uri, which getRingtoneString turns back
        // into an empty string.
        if(alarmUriString == null || alarmUriString.length() == 0)
            alarmSound = null;
        else
            alarmSound = Uri.parse(alarmUriString);
        
        Date alarmTime = new Date();
        alarmTime.setTime(milliseconds);
        // Goes through setTime so that timeString is rebuilt from the loaded time.
        setTime(alarmTime);

        // The stored type text must match an AlarmType constant name exactly, because valueOf
        // throws on anything else.
        type = AlarmType.valueOf(c.getString(c.getColumnIndex(AlarmColumns.ALARM_TYPE)));

        barcodeCodeJSON = c.getString(barcodeIdx);
    }

    public void setBarcodeJSON(String json){
        barcodeCodeJSON = json;
    }

    public void setDescription(String desc){ this.desc = desc; }

    public void setTime(Date time){
        this.time = time;
        // The printable text is computed from the millisecond value, so a null time throws here.
        timeString = MRAlarmManager.getPrintableTimeText(this.time.getTime());
    }


    /**
     * Column names and content URIs for the alarms table; _ID comes from BaseColumns.
     */
    public static final class AlarmColumns implements BaseColumns{
        private AlarmColumns(){}
        public static final String NAME = "name";
        public static final String DESCRIPTION = "desc";
        public static final String TIME = "time";
        public static final String REPEATS = "repeats";
        public static final String ACTIVE = "active";
        public static final String RINGTONE = "ringtone";
        public static final String ALARM_VOLUME = "al_volume";
        public static final String BARCODE = "code";
        public static final String VIBRATION = "vibration";
        public static final String ALARM_TYPE = "al_type";

        /**
         * Orders by the time column, earliest first.
         */
        public static final String DEFAULT_SORT_ORDER = "time ASC";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alarms");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dalmetia.alarm";
        public static final String CONTENT_ITEM_TYPE= "vnd.android.cursor.item/vnd.dalmetia.alarm";
    }

}
