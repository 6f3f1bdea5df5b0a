/*
 * Checks that the manifest registers a widget receiver whose metadata points at R.xml.widget_info,
 * then places that provider through Robolectric's AppWidgetManager shadow and clicks the button
 * and the search field in turn, expecting each click to start SearchEditActivity.
 */
package de.dormetro.android.yubnubwidgetadfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class YubnubWidgetProviderTest {

	@Test
	public void tapsOnPlacedWidgetOpenTheSearchScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Takes the first receiver in this package that handles ACTION_APPWIDGET_UPDATE;
		// GET_META_DATA is needed for the metaData read below.
		ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
				PackageManager.GET_META_DATA).get(0).activityInfo;
		assertEquals(R.xml.widget_info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The provider class comes from the manifest entry, so the clicks exercise the class the
		// manifest declares.
		View widget = widgets.getViewFor(widgets.createWidget(
				Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), R.layout.widget_layout));
		for (int tapped : new int[] { R.id.YubnubButton, R.id.YubnubSearch }) {
			widget.findViewById(tapped).performClick();
			assertEquals(SearchEditActivity.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
