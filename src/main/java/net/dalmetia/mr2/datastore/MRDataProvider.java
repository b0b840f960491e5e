/*
 * Exposes an SQLite database through content URIs, with a UriMatcher turning each incoming URI
 * into one of four codes that every query, insert, update and delete switches on. Single-row codes
 * take the row id from the second path segment and add an "_id=" restriction to the caller's own
 * filter. Writes notify observers through the content resolver, and query cursors watch the
 * requested URI so they see those changes. The database is opened only inside each call, which
 * makes the helper create or upgrade the schema on first use.
 */
package net.dalmetia.mr2.datastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Serves two tables, alarms and alarmstats, under the authority net.dalmetia.mr2.provider. Each
 * table can be addressed as a whole or by a single row id.
 */
public class MRDataProvider extends ContentProvider {

	private static final String TAG = "Morning routine provider";
	/**
	 * File name of the SQLite database that the helper opens or creates.
	 */
	private static final String DATABASE_NAME = "mrdata.db";

	/**
	 * Stored in the database file; raising it makes the helper call onUpgrade with the version
	 * found on disk.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String ALARMS_TABLE_NAME = "alarms";
	private static final String ALARM_STATS_TABLE_NAME = "alarmstats";

	/**
	 * Maps requested column names to real columns, here one to one; SQLiteQueryBuilder rejects a
	 * requested column absent from the map, and a null projection returns all mapped columns.
	 */
	private static HashMap<String, String> sAlarmsProjectionMap;
	private static HashMap<String, String> sAlarmStatsProjectionMap;

	/**
	 * Codes returned by sUriMatcher: odd values address a whole table, even values a single row of
	 * it.
	 */
	private static final int ALARMS = 1;
	private static final int ALARM_ID = 2;
	private static final int ALARMSTATS = 3;
	private static final int ALARMSTAT_ID = 4;

	private static final UriMatcher sUriMatcher;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install gets every column at once, so onUpgrade never runs for it.
			db.execSQL("CREATE TABLE " + ALARMS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "name TEXT,"
					+ "code TEXT,"
					+ "repeats TEXT,"
					+ "time INTEGER,"
					+ "ringtone TEXT,"
					+ "al_volume INTEGER,"
					+ "al_type TEXT,"
					+ "desc TEXT,"
					+ "vibration INTEGER,"
					+ "active INTEGER"
					+ ");");

			db.execSQL("CREATE TABLE " + ALARM_STATS_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "alarm_id INTEGER,"
					+ "time_alarm_rang INTEGER,"
					+ "time INTEGER"
					+ ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Traced by version: 1 to 2 adds only vibration, 1 to 3 runs both blocks, and 2 to 3
			// runs only the second.
			if(oldVersion == 1 && newVersion >= 2) {
				db.execSQL("ALTER TABLE " + ALARMS_TABLE_NAME + " " +
						"ADD COLUMN vibration INTEGER DEFAULT 0");
			}

			if(oldVersion == 2 || (oldVersion == 1 && newVersion ==3)) {
				db.execSQL("ALTER TABLE " + ALARM_STATS_TABLE_NAME + " " +
						"ADD COLUMN time_alarm_rang INTEGER DEFAULT 0");
			}


		}
	}

	/**
	 * Built once in onCreate and shared by every call, which fetches its database from it.
	 */
	private DatabaseHelper mOpenHelper;
	Context context;
	SQLiteDatabase db;
	
	@Override
	public boolean onCreate() {
		// The helper constructor does not open the file, so provider startup does no disk work;
		// returning true reports a successful load.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Chooses the default ordering used below when the caller gives no sort order.
		boolean sortByTimeTimestamp = false;
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			qb.setTables(ALARMS_TABLE_NAME);
			qb.setProjectionMap(sAlarmsProjectionMap);
			break;

		case ALARM_ID:
			qb.setTables(ALARMS_TABLE_NAME);
			qb.setProjectionMap(sAlarmsProjectionMap);
			// The "#" pattern only matches a numeric segment, so for alarms/7 segment 1 is "7" and
			// the query is limited to _id=7.
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			break;

		case ALARMSTATS:
			qb.setTables(ALARM_STATS_TABLE_NAME);
			qb.setProjectionMap(sAlarmStatsProjectionMap);
			sortByTimeTimestamp = true;
			break;

		case ALARMSTAT_ID:
			qb.setTables(ALARM_STATS_TABLE_NAME);
			qb.setProjectionMap(sAlarmStatsProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			sortByTimeTimestamp = true;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		// An empty or null sortOrder on alarms gives "time ASC", and on alarmstats "_id ASC"; any
		// caller value is passed through unchanged.
		if (TextUtils.isEmpty(sortOrder)) {
			if(sortByTimeTimestamp) {
				orderBy = "_id ASC";
			} else {
				orderBy = "time ASC";
			}
		} else {
			orderBy = sortOrder;
		}

		// The first call here may run onCreate or onUpgrade before the query.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(
				db, // The database to query
				projection, // The columns to return from the query
				selection, // The columns for the where clause
				selectionArgs, // The values for the where clause
				null, // don't group the rows
				null, // don't filter by row groups
				orderBy // The sort order
		);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Collection URIs return a dir MIME type, single-row URIs an item type.
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			return "vnd.android.cursor.dir/vnd.dalmetia.alarm";

		case ALARM_ID:
			return "vnd.android.cursor.item/vnd.dalmetia.alarm";

		case ALARMSTATS:
			return "vnd.android.cursor.dir/vnd.dalmetia.alarmstats";

		case ALARMSTAT_ID:
			return "vnd.android.cursor.item/vnd.dalmetia.alarmstat";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Validate the requested uri
		if(sUriMatcher.match(uri) == ALARMS) {
			// Only the two table URIs accept inserts; a URI with a row id falls to the final else
			// and throws.
			long rowId;
			Uri alarmUri;

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, which the check
			// below turns into an exception.
			rowId = db.insert(ALARMS_TABLE_NAME, "alarm_column_hack", values);
			// If the insert succeeded, the row ID exists.
			if (rowId > 0) {
				// Builds the new row's URI from the alarm content URI plus its id, and notifies
				// observers of that row.
				alarmUri = ContentUris.withAppendedId(AlarmData.AlarmColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(alarmUri, null);
				return alarmUri;
			}

			throw new SQLException("Failed to insert row into " + uri);
		}
		else if(sUriMatcher.match(uri) == ALARMSTATS) {
			long rowId;
			Uri uriReturn;

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			// Same path as the alarm insert, on the stats table with the statistics content URI.
			rowId = db.insert(ALARM_STATS_TABLE_NAME, "alarmstat_column_hack", values);
			// If the insert succeeded, the row ID exists.
			if (rowId > 0) {
				uriReturn = ContentUris.withAppendedId(AlarmStatistics.AlarmStatColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(uriReturn, null);
				return uriReturn;
			}

			throw new SQLException("Failed to insert row into " + uri);
		}
		else {
			// Validates the incoming URI. Only the full provider URI is allowed for inserts.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Returns how many rows were removed; unknown URIs throw before anything is deleted.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			count = db.delete(ALARMS_TABLE_NAME, where, whereArgs);
			break;

		case ALARM_ID:
			String alarmId = uri.getPathSegments().get(1);
			// For alarms/5 with where "active=0" the clause becomes "_id=5 AND (active=0)"; with
			// no where it is just "_id=5".
			count = db.delete(ALARMS_TABLE_NAME,
					"_id=" + alarmId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
			break;
			
		case ALARMSTATS:
			count = db.delete(ALARM_STATS_TABLE_NAME, where, whereArgs);
			break;

		case ALARMSTAT_ID:
			String alarmStatId = uri.getPathSegments().get(1);
			count = db.delete(ALARM_STATS_TABLE_NAME,
					"_id=" + alarmStatId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
							whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the requested URI are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Mirrors delete: table URIs apply the caller's filter as is, single-row URIs prefix it
		// with the id.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			count = db.update(ALARMS_TABLE_NAME, values, where, whereArgs);
			break;

		case ALARM_ID:
			String alarmId = uri.getPathSegments().get(1);
			// With an empty where only the id restricts the update, so at most one row changes.
			count = db.update(ALARMS_TABLE_NAME, values, 
					"_id=" + alarmId + (!TextUtils.isEmpty(where) ? " AND ("
							+ where + ')' : ""), whereArgs);
			break;

		case ALARMSTATS:
			count = db.update(ALARM_STATS_TABLE_NAME, values, where, whereArgs);
			break;

		case ALARMSTAT_ID:
			String statId = uri.getPathSegments().get(1);
			count = db.update(ALARM_STATS_TABLE_NAME, values, 
					"_id=" + statId + (!TextUtils.isEmpty(where) ? " AND ("
							+ where + ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the request URI, so a whole-table update notifies the table URI rather than
		// each row.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// Runs at class load; NO_MATCH makes unknown URIs return -1, which reaches each method's
		// default branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("net.dalmetia.mr2.provider", ALARMS_TABLE_NAME, ALARMS);
		// "#" matches a numeric path segment only, so alarms/abc is not matched.
		sUriMatcher.addURI("net.dalmetia.mr2.provider", ALARMS_TABLE_NAME + "/#", ALARM_ID);
		sUriMatcher.addURI("net.dalmetia.mr2.provider", ALARM_STATS_TABLE_NAME, ALARMSTATS);
		sUriMatcher.addURI("net.dalmetia.mr2.provider", ALARM_STATS_TABLE_NAME + "/#", ALARMSTAT_ID);


		// The alarm projection covers every column created in onCreate, vibration included.
		sAlarmsProjectionMap = new HashMap<String, String>();
		sAlarmsProjectionMap.put("_id", "_id");
		sAlarmsProjectionMap.put("name", "name");
		sAlarmsProjectionMap.put("code", "code");
		sAlarmsProjectionMap.put("desc", "desc");
		sAlarmsProjectionMap.put("repeats", "repeats");
		sAlarmsProjectionMap.put("time", "time");
		sAlarmsProjectionMap.put("ringtone", "ringtone");
		sAlarmsProjectionMap.put("al_volume", "al_volume");
		sAlarmsProjectionMap.put("al_type", "al_type");
		sAlarmsProjectionMap.put("active", "active");
		sAlarmsProjectionMap.put("vibration", "vibration");

		// Stats projection, including time_alarm_rang added by the upgrade.
		sAlarmStatsProjectionMap = new HashMap<String, String>();
		sAlarmStatsProjectionMap.put("_id", "_id");
		sAlarmStatsProjectionMap.put("alarm_id", "alarm_id");
		sAlarmStatsProjectionMap.put("time_alarm_rang", "time_alarm_rang");
		sAlarmStatsProjectionMap.put("time", "time");
	}

	
}
