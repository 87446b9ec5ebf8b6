/*
 * Lists other language courses and opens the store page for the tapped one. onCreateView finds the
 * list view, and onActivityCreated then builds the adapter and attaches it along with this
 * fragment as the click listener. A tap maps its row position to a fixed package name, and
 * openStore sends that name to whichever store this build targets.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.resources.LanguageAdapter;
import app.settings.StoreLinks;
import app.util.StoreLauncher;

import com.talvenix.polyglotitalian.R;

public class LanguagesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private LanguageAdapter adapter;

    private void openStore(String packageName) {
        // The checks run in order and the first matching build type wins; if none matches, the tap
        // does nothing.
        if (StoreLinks.isGooglePlayBuild()) {
            StoreLauncher.openGooglePlay(getActivity(), packageName);
        } else if (StoreLinks.isAppMarketBuild()) {
            StoreLauncher.openAppMarket(getActivity(), packageName);
        } else if (StoreLinks.isRuStoreBuild()) {
            StoreLauncher.openRuStore(getActivity(), packageName);
        }
    }

    @Override
    void refreshView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        adapter = new LanguageAdapter();

        super.onActivityCreated(savedInstanceState);

        // listView was assigned in onCreateView, which runs before this callback.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only positions 0 to 3 have a package; a tap on any later row falls through with no
        // action.
        switch (position) {
            case 0:
                openStore("com.axidep.poliglot");
                break;
            case 1:
                openStore("com.axidep.polyglotfrench");
                break;
            case 2:
                openStore("com.axidep.polyglot1rusp");
                break;
            case 3:
                openStore("com.axidep.polyglotgerman.lite");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        listView = v.findViewById(R.id.list);
        return v;
    }
}
