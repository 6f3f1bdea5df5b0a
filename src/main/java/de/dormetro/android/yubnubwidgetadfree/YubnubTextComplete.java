/*
 * Autocomplete field that can start filtering on demand and appends a space after a chosen
 * suggestion.
 */
package de.dormetro.android.yubnubwidgetadfree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class YubnubTextComplete extends AutoCompleteTextView {

    public YubnubTextComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YubnubTextComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YubnubTextComplete(Context context) {
        super(context);
    }

    /**
     * Shows suggestions for text typed before the adapter was set.
     */
    public void activateCompletion() {
        performFiltering(getText(), 0);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // The space completes the command word, so its man page is fetched at once.
        super.replaceText(text+" ");
    }
}
