/*
 * Gives the widget host a new AlarmViewFactory for each request, built from the application
 * context and the intent carrying the widget id.
 */
package net.dalmetia.mr2.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService
{
	public WidgetService()
	{
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return (new AlarmViewFactory(this.getApplicationContext(), intent));
	}
}
