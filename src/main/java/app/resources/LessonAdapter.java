/*
 * Fills the lessons list from a caller-supplied list of title and description items. For each row
 * it asks Program for that lesson's unlock state and rating. The list is held by reference, so
 * changes made by the caller appear after notifyDataSetChanged.
 */
package app.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvenix.polyglotitalian.Program;
import com.talvenix.polyglotitalian.R;

import java.util.ArrayList;

/**
 * Rows of the lessons tab; row n - 1 is lesson n. Locked lessons are dimmed and marked instead of
 * showing their rating.
 */
public class LessonAdapter extends BaseAdapter {
    private final ArrayList<LessonItem> items;

    public LessonAdapter(ArrayList<LessonItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.item_lesson, parent, false);

        LessonItem item = items.get(position);
        int lessonId = position + 1;
        // Only state 1 counts as open; any other value draws the row as locked.
        boolean open = Program.getUnlockState(lessonId) == 1;
        float rating = Program.getRating(lessonId);

        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        ((TextView) view.findViewById(R.id.desc)).setText(item.desc);
        TextView ratingView = view.findViewById(R.id.rating);
        // Locked takes precedence over the rating, and an open lesson shows its rating only when
        // it is above zero. Otherwise the text is set to null so that a recycled row does not keep
        // another lesson's rating.
        if (!open)
            ratingView.setText(R.string.adapter_lesson_locked);
        else if (rating > 0)
            ratingView.setText(context.getString(R.string.adapter_lesson_rating, rating));
        else
            ratingView.setText(null);
        // Alpha is set on every call because a recycled view may still carry the dimming of a
        // locked row.
        view.setAlpha(open ? 1f : 0.5f);
        return view;
    }
}
