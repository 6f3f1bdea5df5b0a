/*
 * Checks that typing a command followed by a space in SearchEditActivity fills the man page URL
 * and text views from a local HTTP server. The class setup loads the expected pages from
 * stubs/man-pages.properties, starts stubs/YubnubManServer.java in a child JVM and makes this JVM
 * use it as HTTP proxy. The per-test setup runs AsyncTasks inline, so each lookup finishes before
 * the assertions read the views.
 */
package de.dormetro.android.yubnubwidgetadfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The man page lookup against the stand-in in stubs/, reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class ManPageTest {

	private static final Properties pages = new Properties();
	private static Process server;
	private SearchEditActivity activity;

	@BeforeClass
	public static void startStandIn() throws Exception {
		try (Reader in = Files.newBufferedReader(Path.of("stubs", "man-pages.properties"))) {
			pages.load(in);
		}
		// Port argument 0 lets the server pick a free port; it prints one line ending in
		// host:port, and reading that line blocks until the server is listening.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/YubnubManServer.java", "0").start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(':') + 1));
	}

	@AfterClass
	public static void stopStandIn() {
		System.clearProperty("http.proxyHost");
		server.destroy();
	}

	@Before
	public void launch() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(SearchEditActivity.class).setup().get();
	}

	@Test
	public void commandFollowedBySpaceShowsItsManPage() {
		assertMan("wp ", pages.getProperty("wp.url"), pages.getProperty("wp.man"));
		assertMan("nosuchcommand ", "no such command could be found", "");
	}

	@Test
	public void commandWithoutSpaceOrSpacesAloneClearTheManPage() {
		assertMan("wp ", pages.getProperty("wp.url"), pages.getProperty("wp.man"));
		assertMan("wp", "", "");
		// Leading spaces are ignored: "  wp " shows the same page as "wp ".
		assertMan("  wp ", pages.getProperty("wp.url"), pages.getProperty("wp.man"));
		assertMan("   ", "", "");
	}

	@Test
	public void noActiveNetworkLeavesTheManPageEmpty() {
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertMan("wp ", "", "");
	}

	/**
	 * Sets the field's text, drains the main looper so work posted in response to the edit runs,
	 * then compares both views; empty strings expect cleared views.
	 */
	private void assertMan(String typed, String url, String manText) {
		((TextView) activity.findViewById(R.id.YubnubSearchText)).setText(typed);
		ShadowLooper.idleMainLooper();
		assertEquals(url, ((TextView) activity.findViewById(R.id.YubnubManURL)).getText().toString());
		assertEquals(manText, ((TextView) activity.findViewById(R.id.YubnubManText)).getText().toString());
	}
}
