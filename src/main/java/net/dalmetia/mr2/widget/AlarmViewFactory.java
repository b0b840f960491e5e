/*
 * Supplies the rows of the widget's alarm list. loadData reads every alarm from the content
 * provider into two parallel lists, alarms and alarmIds, which are kept the same length and order,
 * and getCount, getViewAt and getItemId all index them by position. Each row shows the repeat
 * days, name, time and on/off state, colored by that state. Each row also carries a fill-in intent
 * holding the alarm id, which the host merges into the list's click template. The host calls
 * onCreate once and onDataSetChanged on each refresh, and both reload the full list.
 */
package net.dalmetia.mr2.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import net.dalmetia.mr2.MRApp;
import net.dalmetia.mr2.R;
import net.dalmetia.mr2.datastore.AlarmData;

public class AlarmViewFactory implements RemoteViewsService.RemoteViewsFactory
{
	private Context         ctxt            = null;
	private int             appWidgetId;
	/**
	 * Position i here and in alarmIds describes the same alarm; loadData fills both in one pass to
	 * keep that true.
	 */
	private List<AlarmData> alarms          = new ArrayList<AlarmData>();
	private List<Long>      alarmIds        = new ArrayList<Long>();

	public AlarmViewFactory(Context context, Intent intent)
	{
		ctxt = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate()
	{
		loadData();
	}

	@Override
	public void onDestroy()
	{

	}

	@Override
	public int getCount()
	{
		return alarms.size();
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		AlarmData alarm = alarms.get(position);

		final RemoteViews row = new RemoteViews(
				ctxt.getPackageName(),
				R.layout.material_alarm_widget_view);

		row.setTextViewText(R.id.small_weekdays_text, alarm.getRepeatStringShortVersion(MRApp.appContext));
		row.setTextViewText(R.id.next_alarm_tv, alarm.name);
		row.setTextViewText(R.id.alarm_time_collapsed, alarm.getTimeString());

		// INVISIBLE rather than GONE keeps the icon's space, so rows without the icon keep the
		// same layout.
		if (alarm.type == AlarmData.AlarmType.SCANNER_SEQUENCE)
		{
			row.setViewVisibility(R.id.enabled_alarm_type_icon, View.VISIBLE);
		}
		else
		{
			row.setViewVisibility(R.id.enabled_alarm_type_icon, View.INVISIBLE);
		}

		// Enabled alarms use the dark shade on all four text views and disabled ones the light
		// shade, so the whole row signals its state.
		if (alarm.onOff)
		{
			row.setTextViewText(R.id.alarm_on_off_switch, ctxt.getString(R.string.alarm_on));
			row.setTextColor(R.id.alarm_on_off_switch, ctxt.getResources().getColor(R.color.magneta_dark));
			row.setTextColor(R.id.small_weekdays_text, ctxt.getResources().getColor(R.color.magneta_dark));
			row.setTextColor(R.id.next_alarm_tv, ctxt.getResources().getColor(R.color.magneta_dark));
			row.setTextColor(R.id.alarm_time_collapsed, ctxt.getResources().getColor(R.color.magneta_dark));
		}
		else
		{
			row.setTextViewText(R.id.alarm_on_off_switch, ctxt.getString(R.string.alarm_off));
			row.setTextColor(R.id.alarm_on_off_switch, ctxt.getResources().getColor(R.color.magneta));
			row.setTextColor(R.id.small_weekdays_text, ctxt.getResources().getColor(R.color.magneta));
			row.setTextColor(R.id.next_alarm_tv, ctxt.getResources().getColor(R.color.magneta));
			row.setTextColor(R.id.alarm_time_collapsed, ctxt.getResources().getColor(R.color.magneta));
		}

		Bundle bundle = new Bundle();
		// Only the id travels with the click; the activity and flags come from the template
		// pending intent set on the list.
		bundle.putLong(BaseColumns._ID, alarmIds.get(position));

		final Intent fillInIntent = new Intent();
		fillInIntent.putExtras(bundle);
		fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fillInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		fillInIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		row.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

		return row;
	}

	@Override
	public RemoteViews getLoadingView()
	{
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// Every row uses the single material_alarm_widget_view layout.
		return 1;
	}

	@Override
	public long getItemId(int position)
	{
		return alarmIds.get(position);
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public void onDataSetChanged()
	{
		loadData();
	}

	private void loadData()
	{
		// Clears the binder caller's identity so the provider query runs as this app, not as the
		// widget host process that called in.
		final long identityToken = Binder.clearCallingIdentity();
		try
		{
			// Fresh lists replace the old ones, so a reload never appends duplicates to a previous
			// load.
			alarms = new ArrayList<AlarmData>();
			alarmIds = new ArrayList<Long>();
			ContentResolver cr = MRApp.appContext.getContentResolver();
			// @formatter:off
			Cursor result = cr.query(AlarmData.AlarmColumns.CONTENT_URI, null, null, null, "active DESC, time ASC");
			// Rows come with active alarms first, each group in ascending time, and the id and the
			// AlarmData are added in the same step to keep the lists aligned.
			while (result.moveToNext())
			{
				final long id = result.getLong(result.getColumnIndex(BaseColumns._ID));
				alarmIds.add(id);
				AlarmData alarm = new AlarmData(result);
				Log.d("BOB", alarm.name + " - "+ alarm.onOff + "  ... "+alarm.getTimeString());
				alarms.add(alarm);
			}
			// The cursor is closed only after the loop completes.
			result.close();
			// @formatter:on
		}
		finally
		{
			// Restoring in finally puts the caller's identity back even if the query throws.
			Binder.restoreCallingIdentity(identityToken);
		}
	}
}
