/*
 * Gives fragments a local broadcast hook that calls refreshView while they are started. onStart
 * registers a receiver for the update action and onStop unregisters it. sendUpdateBroadcast,
 * called from anywhere in the process, therefore refreshes only the fragments that are between
 * those two calls.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvenix.polyglotitalian.Program;

public abstract class BaseFragment extends Fragment {
    private BroadcastReceiver updateReceiver;

    private void registerUpdateReceiver() {
        // Drops any receiver left from an earlier start, so one broadcast never reaches two
        // receivers of this fragment.
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(Program.getContext()).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("_ON_UPDATE_VIEW_");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips the refresh once the fragment is no longer attached to an activity.
                if (isAdded()) refreshView();
            }
        };
        LocalBroadcastManager.getInstance(Program.getContext()).registerReceiver(updateReceiver, filter);
    }

    public static void sendUpdateBroadcast() {
        LocalBroadcastManager.getInstance(Program.getContext()).sendBroadcast(new Intent("_ON_UPDATE_VIEW_"));
    }

    abstract void refreshView();

    @Override
    public void onStart() {
        super.onStart();
        registerUpdateReceiver();
    }

    @Override
    public void onStop() {
        // The null check makes a repeated stop a no-op instead of a second unregister.
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(Program.getContext()).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.onStop();
    }
}
