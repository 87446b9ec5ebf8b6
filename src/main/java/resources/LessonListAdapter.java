package resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.Course;

import com.talvenix.polyglotitalian.R;

import java.util.List;

/**
 * Rows of one lesson: the theory entry first, then each sublesson with its progress, the help
 * entry last. Without sublessons only the two fixed rows remain.
 */
public class LessonListAdapter extends BaseAdapter {
    private final List<Course.Lesson> lessons;

    /**
     * The rows need nothing of the lesson but its sublessons, which already hold their scores.
     */
    public LessonListAdapter(List<Course.Lesson> lessons, int lessonId) {
        this.lessons = lessons;
    }

    private int sublessonCount() {
        return lessons == null ? 0 : lessons.size();
    }

    @Override
    public int getCount() {
        return sublessonCount() + 2;
    }

    /**
     * The sublesson at this row, or null for the theory and help rows.
     */
    @Override
    public Object getItem(int position) {
        if (position == 0 || position > sublessonCount())
            return null;
        return lessons.get(position - 1);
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
            view = LayoutInflater.from(context).inflate(R.layout.item_sublesson, parent, false);

        TextView titleView = view.findViewById(R.id.title);
        TextView subtitleView = view.findViewById(R.id.subtitle);
        View progressRow = view.findViewById(R.id.progress_row);

        Course.Lesson sub = (Course.Lesson) getItem(position);
        if (sub == null) {
            boolean theory = position == 0;
            titleView.setText(theory ? R.string.adapter_theory_title : R.string.adapter_help_title);
            subtitleView.setText(theory ? R.string.adapter_theory_subtitle : R.string.adapter_help_subtitle);
            progressRow.setVisibility(View.GONE);
        } else {
            titleView.setText(sub.title);
            subtitleView.setText(sub.subtitle);
            // A sublesson without scored words gives 0.
            float percent = sub.getScorePercent();
            ((ProgressBar) view.findViewById(R.id.progress)).setProgress(Math.round(percent));
            ((TextView) view.findViewById(R.id.percent)).setText(context.getString(R.string.adapter_percent, percent));
            progressRow.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
