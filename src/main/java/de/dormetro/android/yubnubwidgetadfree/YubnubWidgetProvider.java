/*
 * Builds the home-screen widget's views, wires both the button and the search field to one
 * PendingIntent that starts SearchEditActivity, and pushes those views to every widget id in the
 * update.
 */
package de.dormetro.android.yubnubwidgetadfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class YubnubWidgetProvider extends AppWidgetProvider {

	/** Lets a tap on the widget's button or search field open the search screen. */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Intent intent = new Intent(context, SearchEditActivity.class);
		// Request code 0 and an unchanged intent give the same PendingIntent on each update;
		// FLAG_IMMUTABLE stops the home screen from altering the intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);
		views.setOnClickPendingIntent(R.id.YubnubButton, pendingIntent);
		views.setOnClickPendingIntent(R.id.YubnubSearch, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
