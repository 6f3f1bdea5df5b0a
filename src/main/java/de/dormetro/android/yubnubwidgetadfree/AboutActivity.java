package de.dormetro.android.yubnubwidgetadfree;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {

	/** Shows the about text and the copyright; the title comes from the manifest. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Activity throws SuperNotCalledException if this call is left out.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
	}
}
