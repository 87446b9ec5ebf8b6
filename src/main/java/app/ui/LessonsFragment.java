/*
 * Shows the course list with a banner asking the user to like the app, and only opens a course
 * once activation and unlock state allow it. onCreateView inflates the list and banner.
 * onActivityCreated loads scores and attaches an adapter over Program.courses. refreshView redraws
 * both whenever an update broadcast arrives. Tapping a row either shows a locked dialog, which may
 * lead to the activation screen, or starts the sublessons screen for that course.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.purchase.PurchaseChecker;
import app.resources.LessonAdapter;
import app.resources.LessonItem;
import app.settings.StoreLinks;

import util.DrawableUtils;

import com.talvenix.polyglotitalian.ActivationActivity;
import com.talvenix.polyglotitalian.Program;
import com.talvenix.polyglotitalian.R;
import com.talvenix.polyglotitalian.SublessonsActivity;

public class LessonsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private FrameLayout bannerView;
    private LessonAdapter adapter;

    /**
     * The banner is shown only while the is_liked preference is false. A tap on it opens the
     * store, sets the flag and broadcasts an update, so this fragment's refreshView then hides the
     * banner.
     */
    private void updateLikeBanner() {
        Context context = getActivity();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isLiked = settings.getBoolean("is_liked", false);

        ImageView imageView = bannerView.findViewById(R.id.image);
        TextView titleView = bannerView.findViewById(R.id.title);
        TextView descView = bannerView.findViewById(R.id.desc);
        if (!isLiked) {
            bannerView.setVisibility(View.VISIBLE);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setImageDrawable(DrawableUtils.getTintedDrawable(context, R.drawable.ic_like, Color.WHITE));
            imageView.setBackgroundDrawable(null);

            titleView.setText(R.string.like_title);
            descView.setText(R.string.like_message);
            titleView.setTextColor(Color.WHITE);
            // Alpha 0x99 (153 of 255) makes the description white at about 60 percent opacity,
            // dimmer than the title.
            descView.setTextColor(0x99ffffff);

            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(StoreLinks.buildStoreUrl(context));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen off the back stack once the user leaves
                    // it, and NEW_DOCUMENT opens it as a separate entry in recents.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(intent);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getContext());
                    // The flag is stored as soon as the store opens, whether or not the user
                    // actually rates.
                    prefs.edit().putBoolean("is_liked", true).apply();
                    BaseFragment.sendUpdateBroadcast();
                }
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    void refreshView() {
        // Redraws the rows from the adapter's current data, then re-evaluates the banner from the
        // preference.
        adapter.notifyDataSetChanged();
        updateLikeBanner();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Program.loadScores();

        super.onActivityCreated(savedInstanceState);

        Program.loadScores();

        listView.setOnItemClickListener(this);
        adapter = new LessonAdapter(Program.courses);
        listView.setAdapter(adapter);

        updateLikeBanner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9481 is the request code used to open the activation screen
        if (requestCode == 9481 && resultCode == Activity.RESULT_OK) {
            // After the activation screen returns OK, scores are reloaded and the rows redrawn so
            // they show the new state.
            Program.loadScores();
            adapter.notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The position indexes Program.courses, the same list the adapter shows. Course ids are
        // 1-based, so row 0 is course 1.
        final LessonItem item = Program.courses.get(position);
        final int courseId = position + 1;
        // Course 1 is open to everyone, and every later course needs activation. The dialog text
        // depends on the unlock state: for example, tapping row 2 (course 3) without activation
        // while its state is 1 shows locked_message.
        if ((courseId > 1) && !PurchaseChecker.isActivated(Program.getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.locked, item.title));
            builder.setMessage((Program.getUnlockState(courseId) == 1)
                    ? R.string.locked_message
                    : R.string.inactive_message);
            builder.setPositiveButton(R.string.buy_pro, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Intent intent = new Intent(getActivity(), ActivationActivity.class);
                    // The result comes back to onActivityResult under code 9481.
                    startActivityForResult(intent, 9481);
                }
            });
            builder.setNegativeButton(R.string.close, null);
            builder.show();
            return;
        }

        // This point is reached only for course 1 or when the app is activated. An unlock state
        // other than 1 still blocks the course, with a plain OK dialog and no purchase offer.
        if (Program.getUnlockState(courseId) != 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.locked, item.title));
            builder.setMessage(R.string.unavailable_message);
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.show();
            return;
        }

        // The sublessons screen receives the 1-based course id plus the item's title and
        // description.
        final Intent intent = new Intent(getActivity(), SublessonsActivity.class);
        intent.putExtra("lesson_id", courseId);
        intent.putExtra("title", item.title);
        intent.putExtra("desc", item.desc);

        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        listView = v.findViewById(R.id.list);

        bannerView = v.findViewById(R.id.banner_view);
        // The like card is inflated unattached and then added as the banner's child, and
        // updateLikeBanner looks up the image, title and desc views inside it.
        bannerView.addView(inflater.inflate(R.layout.card_like_banner, bannerView, false));

        return v;
    }
}
