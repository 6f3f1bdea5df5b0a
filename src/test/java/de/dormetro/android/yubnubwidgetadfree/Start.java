package de.dormetro.android.yubnubwidgetadfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would and prints what its screen shows. Not a
 * test: its name keeps it out of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is taken from the launcher intent, so this prints whatever the manifest names
		// as launcher.
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		System.out.println("== " + screen.getTitle());
		// android.R.id.content is the root of the activity's own layout, without the window decor.
		print(screen.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName()
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		// Views that are not a ViewGroup print no children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
