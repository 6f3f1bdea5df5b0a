/*
 * Provides a search screen where the user types a command into an autocompleting field and sends
 * it to the yubnub.org parser in the browser. On creation a background task loads the entries of
 * the commands.xml asset into the field's suggestion list. Each text change checks whether the
 * first word has been ended by a space. When that word changes and a network is up, a second
 * background task fetches its man page and shows the summary and body under the field.
 * currentCommand holds the last word looked up, and updateManTask holds the fetch in flight, which
 * is cancelled before a new one starts or the text is cleared.
 */
package de.dormetro.android.yubnubwidgetadfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchEditActivity extends Activity implements OnClickListener,
		OnEditorActionListener, TextWatcher {

	/**
	 * The last command word sent for lookup, empty when there is none, so retyping more arguments
	 * after the same word does not fetch again.
	 */
	private CharSequence currentCommand = "";

	/**
	 * Only the newest man-page fetch is kept; cancelling the previous one stops an older result
	 * from overwriting a newer one, since a cancelled AsyncTask runs onCancelled instead of
	 * onPostExecute.
	 */
	private AsyncTask<URL, Integer, String[]> updateManTask = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		View text = findViewById(R.id.YubnubSearchText);
		((TextView) text).setOnEditorActionListener(this);
		((TextView) text).addTextChangedListener(this);
		findViewById(R.id.YubnubSearchButton).setOnClickListener(this);
		// The activity itself is the Context the suggestion adapter is built with.
		new ReadCommandsText().execute(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	// Update man text whenever edittext changes
	@Override
	public void afterTextChanged(Editable text) {
		Pattern p = Pattern.compile(" ");
		// Limit -1 keeps trailing empty strings, which the completeness check below depends on.
		String[] tokens = p.split(text.toString(), -1);
		View manText = findViewById(R.id.YubnubManText);
		View manURL = findViewById(R.id.YubnubManURL);
		// Skip the empty tokens left by leading spaces, stopping at the last token so i stays in
		// range; for "  g " the tokens are "", "", "g", "" and i ends at 2.
		int i = 0;
		while (tokens[i].length() == 0 && i < tokens.length - 1)
			i++;
		// A token after the word means a space followed it, so the word is complete: "g" gives one
		// token and clears the man text, "g " gives two and looks up "g", and "g foo" keeps "g".
		if (tokens.length > i + 1) {
			if (tokens[i].compareTo(currentCommand.toString()) != 0) {
				currentCommand = tokens[i];
				// When offline, no request is made and the views are blanked, but currentCommand
				// still records the word, so it is not retried until the word changes.
				if (isConnected()) {
					URL url = null;
					try {
						url = new URL("http://yubnub.org/kernel/man?args="
								+ Uri.encode(currentCommand.toString()));
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
					if (updateManTask != null)
						updateManTask.cancel(true);
					updateManTask = new UpdateManText().execute(url);
				} else {
					if (updateManTask != null)
						updateManTask.cancel(true);
					((TextView) manURL).setText("");
					((TextView) manText).setText("");
				}
			}
		} else {
			// Either the text is empty or the word has no trailing space yet; resetting
			// currentCommand lets the same word trigger a new lookup once it is completed again.
			if (updateManTask != null)
				updateManTask.cancel(true);
			currentCommand = "";
			((TextView) manURL).setText("");
			((TextView) manText).setText("");
		}
	}

	// Show soft keyboard whenever search screen is opened
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The query is always read from the search field by id, so the same code serves the button
		// and onEditorAction, which passes its own TextView.
		View text = findViewById(R.id.YubnubSearchText);
		// Uri.encode quotes spaces and the characters that would split or cut the query (+ & #).
		String urlStr = "http://www.yubnub.org/parser/parse?command="
				+ Uri.encode(((TextView) text).getText().toString());
		try {
			URL url = new URL(urlStr);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url
					.toString()));
			// NEW_TASK opens the browser in a task of its own instead of on top of this screen.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.about:
			Intent i = new Intent(SearchEditActivity.this,
					AboutActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));

			startActivity(i);
			break;

		default:
			// Items not handled here go to the base class, and its answer is returned.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.yubnub_menu, menu);
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL covers hardware Enter; any of these actions submits the query. A hardware key
		// reports both key-down and key-up, so it submits on key-down only. Returning true always
		// consumes the event.
		if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
				&& ((actionId == EditorInfo.IME_NULL)
				|| (actionId == EditorInfo.IME_ACTION_SEARCH)
				|| (actionId == EditorInfo.IME_ACTION_DONE)
				|| (event != null && event
						.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
			onClick(v);
		}
		return true;
	}

	/**
	 * Returns true only when an active network exists and reports connected; this says nothing
	 * about whether yubnub.org answers.
	 */
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	private class ReadCommandsText extends
			AsyncTask<Context, Integer, ArrayAdapter<String>> {
		/**
		 * Each TEXT event of the asset becomes one suggestion, in document order; element names
		 * and attributes are not used.
		 */
		protected ArrayAdapter<String> doInBackground(Context... c) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(c[0],
					R.layout.list_item);

			InputStream istr = null;
			try {
				istr = SearchEditActivity.this.getAssets()
						.open("commands.xml");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			XmlPullParserFactory factory = null;
			try {
				factory = XmlPullParserFactory.newInstance();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			}
			factory.setNamespaceAware(true);
			XmlPullParser xpp = null;
			try {
				xpp = factory.newPullParser();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			}

			try {
				xpp.setInput(istr, "UTF-8");
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			}

			int eventType = 0;
			try {
				eventType = xpp.getEventType();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.TEXT) {
					try {
						adapter.add(xpp.getText());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					eventType = xpp.next();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				istr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return adapter;
		}

		/**
		 * Runs on the UI thread once parsing ends. Threshold 1 shows suggestions from the first
		 * typed character, and activateCompletion filters against any text typed while the asset
		 * was loading.
		 */
		protected void onPostExecute(ArrayAdapter<String> adapter) {
			View text = SearchEditActivity.this.findViewById(R.id.YubnubSearchText);
			((AutoCompleteTextView) text).setAdapter(adapter);
			((AutoCompleteTextView) text).setThreshold(1);
			((YubnubTextComplete) text).activateCompletion();
		}
	}

	private class UpdateManText extends AsyncTask<URL, Integer, String[]> {

		/**
		 * afterTextChanged passes a single URL; with more, each pass overwrites the same array, so
		 * the last one wins. Index 0 holds the summary and index 1 the body.
		 */
		protected String[] doInBackground(URL... urls) {
			int count = urls.length;
			String[] text = new String[2];
			for (int i = 0; i < count; i++) {
				InputStream is = null;
				try {
					is = urls[i].openStream();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				int ptr = 0;
				StringBuffer buffer = new StringBuffer();
				if (is != null)
					try {
						while ((ptr = is.read()) != -1) {
							// Each byte read is appended as one char.
							buffer.append((char) ptr);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				// currentCommand is read after the download ends; if the text has been cleared in
				// the meantime, the views are blanked instead of filled.
				if (currentCommand.length() == 0) {
					text[0] = "";
					text[1] = "";
				} else {
					// The first muted span holds the one-line description; the reluctant .*? with
					// DOTALL stops at the first closing tag, even across lines.
					Pattern p = Pattern.compile(
							"<span class=\"muted\">(.*?)</span>",
							Pattern.DOTALL);
					Matcher m = p.matcher(buffer);
					if (m.find())
						text[0] = m.group(1);
					else
						text[0] = "no such command could be found";
					// The first pre block is the man-page body, left empty when the page has none.
					m = Pattern.compile("<pre>(.*?)</pre>", Pattern.DOTALL)
							.matcher(buffer);
					if (m.find())
						text[1] = m.group(1);
					else
						text[1] = "";
				}
			}
			return text;
		}

		/**
		 * Newlines become <br /> before Html.fromHtml so that the body keeps its line breaks,
		 * since HTML parsing would otherwise fold them into spaces.
		 */
		protected void onPostExecute(String[] result) {
			View manText = SearchEditActivity.this
					.findViewById(R.id.YubnubManText);
			View manURL = SearchEditActivity.this
					.findViewById(R.id.YubnubManURL);
			((TextView) manURL).setText(result[0]);
			((TextView) manText).setText(Html.fromHtml(result[1].replaceAll(
					"\n", "<br />")));
		}
	}
}
