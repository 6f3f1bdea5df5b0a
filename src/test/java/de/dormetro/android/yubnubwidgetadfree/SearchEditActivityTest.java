/*
 * Drives SearchEditActivity under Robolectric, launched as the launcher would launch it and with
 * no active network. The tests check the completion list against assets/commands.xml, prefix
 * completion, the browser intent built from the typed command, and the options menu leading to
 * AboutActivity. Started activities are taken one at a time from the shadow activity's queue.
 */
package de.dormetro.android.yubnubwidgetadfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SearchEditActivityTest {

	private SearchEditActivity activity;
	private YubnubTextComplete text;

	@Before
	public void launch() {
		// Runs the AsyncTasks in place; with no network the man page lookup (ManPageTest) stays off.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails if the manifest's launcher entry names another activity.
		assertEquals(SearchEditActivity.class.getName(), launcher.getComponent().getClassName());
		activity = Robolectric.buildActivity(SearchEditActivity.class, launcher).setup()
				.windowFocusChanged(true).get();
		text = activity.findViewById(R.id.YubnubSearchText);
	}

	@Test
	public void completionListHoldsEveryCommandOfTheAsset() throws Exception {
		// Reads the whole asset as one string, since \A matches only at the start of input, and
		// takes the text between each > and the next < in document order as the expected command
		// names.
		Matcher names = Pattern.compile(">([^<]+)<").matcher(
				new Scanner(activity.getAssets().open("commands.xml")).useDelimiter("\\A").next());
		List<Object> expected = new ArrayList<>(), entries = new ArrayList<>();
		while (names.find())
			expected.add(names.group(1));
		for (int i = 0; i < text.getAdapter().getCount(); i++)
			entries.add(text.getAdapter().getItem(i));
		// Guards against a pattern that matches nothing, which would let the equality check pass
		// on two empty lists.
		assertTrue(expected.size() > 10);
		assertEquals(expected, entries);
	}

	@Test
	public void typedPrefixOffersMatchingCommandsAndChoiceIsFollowedBySpace() {
		// Robolectric's window session never reports the app's window visible, which the drop-down
		// needs; a device's window manager does.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		text.requestFocus();
		text.setText("gm");
		ShadowLooper.idleMainLooper();
		assertTrue(text.isPopupShowing());
		// Exactly one command must start with "gm"; choosing it inserts the name plus a trailing
		// space.
		assertEquals(1, text.getAdapter().getCount());
		text.setListSelection(0);
		text.performCompletion();
		assertEquals("gmap ", text.getText().toString());
	}

	@Test
	public void enterAndSearchButtonOpenTheBrowserOnTheParsedCommand() {
		text.setText("wp hello world");
		// Both down and up are sent, as a real key press would send them.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertOpensBrowser("http://www.yubnub.org/parser/parse?command=wp%20hello%20world");
		text.setText("g android");
		activity.findViewById(R.id.YubnubSearchButton).performClick();
		assertOpensBrowser("http://www.yubnub.org/parser/parse?command=g%20android");
		text.setText("g c++ & c#");
		activity.findViewById(R.id.YubnubSearchButton).performClick();
		// Spaces become %20, not +, and +, & and # are escaped, e.g. "c++ & c#" becomes
		// c%2B%2B%20%26%20c%23.
		assertOpensBrowser("http://www.yubnub.org/parser/parse?command=g%20c%2B%2B%20%26%20c%23");
	}

	@Test
	public void aboutMenuItemOpensAboutScreen() {
		// Invokes the item with id R.id.about as if chosen from the options panel; true means the
		// activity handled it.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.about, 0));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(about.getString(R.string.about_title), about.getTitle());
		assertEquals(about.getString(R.string.about),
				((TextView) about.findViewById(R.id.AboutText)).getText().toString());
		assertEquals(about.getString(R.string.copyright), ((TextView) ((ViewGroup) about
				.findViewById(R.id.scroll)).getChildAt(0)).getText().toString());
	}

	private void assertOpensBrowser(String url) {
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());
		assertEquals(url, browser.getDataString());
		// No second activity may have been started, so each action opens exactly one browser.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
