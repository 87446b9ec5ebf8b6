/*
 * Lists the series' other courses as plain one-line rows. Each row shows a string from a fixed
 * table, and the row position is the table index.
 */
package app.resources;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvenix.polyglotitalian.R;

/**
 * The other courses of the series, in the order LanguagesFragment.onItemClick opens them:
 * English, French, Spanish, German.
 */
public class LanguageAdapter extends BaseAdapter {
    /**
     * These are string resource ids rather than text, resolved only when a row is drawn.
     */
    private static final int[] TITLES = {
            R.string.adapter_language_english,
            R.string.adapter_language_french,
            R.string.adapter_language_spanish,
            R.string.adapter_language_german
    };

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the resource id boxed as an Integer, not the resolved text.
        return TITLES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is; only a missing one is inflated from the platform's
        // one-line list layout.
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(TITLES[position]);
        return view;
    }
}
