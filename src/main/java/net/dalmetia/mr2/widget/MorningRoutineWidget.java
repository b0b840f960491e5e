/*
 * Builds the home-screen widget. The list is backed by WidgetService, whose factory rows supply an
 * alarm id that completes a template pending intent opening QuickAlarmEditActivity. Tapping the
 * header opens MainActivity. Ownership of the widget product decides the layout: owners see the
 * list, while others see it hidden, a purchase prompt in the header and a GOSHOP extra on the
 * header intent. onUpdate rebuilds every widget id, and the custom REFRESH_THEM_VIEWS broadcast
 * rebuilds the one named in its extra.
 */
package net.dalmetia.mr2.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import net.dalmetia.mr2.R;
import net.dalmetia.mr2.activities.QuickAlarmEditActivity;
import net.dalmetia.mr2.material.MainActivity;
import net.dalmetia.mr2.material.fragments.ShoppingFragment;

/**
 * Implementation of App Widget functionality.
 */
public class MorningRoutineWidget extends AppWidgetProvider
{

	public static final String GOSHOP = "goshop";

	static void updateAppWidget(
			Context context,
			AppWidgetManager appWidgetManager,
			int appWidgetId)
	{
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.morning_routine_widget);


		Intent intent = new Intent(context, WidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Extras don't count in intent equality, so putting the intent's own URI in its data makes
		// each widget id a distinct intent and gives each widget its own factory.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(R.id.list, intent);

		Intent editAlarmIntent = new Intent(context, QuickAlarmEditActivity.class);
		editAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		editAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		editAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 4, editAlarmIntent, 0);

		// Rows supply only fill-in extras, so every row click starts QuickAlarmEditActivity with
		// that row's alarm id.
		views.setPendingIntentTemplate(R.id.list, pendingIntent);

		Intent expandWidget = new Intent(context, MainActivity.class);
		expandWidget.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		expandWidget.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		expandWidget.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// The purchase check decides both what the header says and what tapping it opens.
		if (ShoppingFragment.hasProduct(ShoppingFragment.WIDGET_SKU))
		{
			// The two branches use different actions so their PendingIntents differ; with flags 0,
			// one with the same action would be reused with its old extras.
			expandWidget.setAction("main_no_shop");
			expandWidget.removeExtra(GOSHOP);
			views.setViewVisibility(R.id.list, View.VISIBLE);
			views.setTextViewText(R.id.header_text, "Morning Routine");
		}
		else
		{
			expandWidget.setAction("main");
			expandWidget.putExtra(GOSHOP, true);
			views.setViewVisibility(R.id.list, View.GONE);
			views.setTextViewText(R.id.header_text, "Buy feature?");
		}

		PendingIntent expandWidgetIntent = PendingIntent.getActivity(context, 23424, expandWidget, 0);
		views.setOnClickPendingIntent(R.id.header, expandWidgetIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onDisabled(Context context)
	{
	}

	@Override
	public void onEnabled(Context context)
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast with this action but no widget id extra passes -1 to updateAppWidget.
		if ("REFRESH_THEM_VIEWS".equals(intent.getAction()))
		{
			Log.d("BOB", "yes am here");
			updateAppWidget(context, AppWidgetManager.getInstance(context), intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
		// Calling super still sends the standard widget broadcasts on to onUpdate, onEnabled and
		// the rest.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// There may be multiple widgets active, so update all of them
		for (int appWidgetId : appWidgetIds)
		{
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

}
