/*
 * Home screen of the app. A two-page pager holds the lesson list and the languages page, and the
 * menu opens dialogs that switch, add and delete users stored in Program.database. It also
 * supplies the cloud backup, sign-in and purchase callbacks its base classes and BillingManager
 * ask for. When the current user, scores or backup data change, the code reloads scores where
 * needed and calls BaseFragment.sendUpdateBroadcast to signal the pages. onResume does both, and
 * the user dialogs call it directly after switching users.
 */
package com.talvenix.polyglotitalian;

import app.model.Tally;
import app.purchase.PurchaseChecker;
import app.settings.CloudSignInActivity;
import app.ui.BaseFragment;
import app.ui.LanguagesFragment;
import app.ui.LessonsFragment;

import util.DrawableUtils;
import util.ThemeHelper;

import billing.BillingManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends CloudSignInActivity implements BillingManager.BillingListener {
	private PurchaseChecker purchaseChecker;

	/**
	 * Keeps the action bar subtitle in step with the visible page: page 0 shows the lessons label
	 * and page 1 the languages label.
	 */
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				getSupportActionBar().setSubtitle(R.string.lessons);
				break;
			case 1:
				getSupportActionBar().setSubtitle(R.string.languages);
				break;
			}
			getSupportActionBar().setTitle(R.string.app_name);
		}
	};

	/**
	 * Holds weak references to the two page fragments, so a fragment that already exists is
	 * returned instead of a new one.
	 */
	private static class MainPagerAdapter extends FragmentPagerAdapter {
		@SuppressWarnings("unchecked")
		WeakReference<Fragment>[] fragments = new WeakReference[2];

		MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// No page titles; the tabs show only the icons set in onCreate.
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The fragment returned here may be one the FragmentManager already holds, so it is
			// recorded to keep getExistingFragment pointing at the live instance.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragments[position] = new WeakReference<Fragment>(f);
			return f;
		}

		@Override
		public Fragment getItem(int position) {
			// A page is created only when none is recorded or the weak reference was cleared;
			// position 0 is the lessons page and 1 the languages page.
			Fragment f = getExistingFragment(position);
			if (f == null) {
				if (position == 0) {
					f = new LessonsFragment();
				} else if (position == 1) {
					f = new LanguagesFragment();
				}
				fragments[position] = new WeakReference<Fragment>(f);
			}
			return f;
		}

		Fragment getExistingFragment(int position) {
			return (fragments[position] == null) ? null : fragments[position].get();
		}
	}

	/**
	 * Switches to the user whose name is typed, adding the user first when no user has that name.
	 * Empty input, or a name the database cannot add, leaves the dialog with no change.
	 */
	private void showAddUserDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.action_languages);
		dialog.setNegativeButton(R.string.button_cancel, null);

		AlertDialog ad = dialog.create();
		// The layout is inflated with the dialog's own inflater and set before show, so the OK
		// listener can read its text field.
		View view = ad.getLayoutInflater().inflate(R.layout.simple_edit_dialog, null);

		final TextView input = view.findViewById(R.id.lfEditText);
		ad.setView(view);

		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						String userName = input.getText().toString();
						if (userName.length() == 0) {
							return;
						}
						// An existing name is reused rather than added a second time.
						Tally user = Program.database.getUserByName(userName);
						if (user == null) {
							user = Program.database.addUser(userName);
						}

						if (user == null) {
							return;
						}
						Program.saveCurrentUser(user);
						// Calling onResume directly reloads scores for the new user and broadcasts
						// the update.
						onResume();
					}
				});

		ad.show();
	}

	private void showDeleteUserDialog() {
		// Read when the dialog is built, so the user in use at that moment is the one protected
		// below.
		int currentUserId = Program.getCurrentUser().id;

		final ArrayList<Tally> users = Program.database.getAllUsers();

		final String[] items = new String[users.size()];

		for (int i = 0; i < users.size(); i++) {
			items[i] = users.get(i).name;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.action_languages);

		// Indexes of the checked rows, in the order they were checked.
		final ArrayList<Integer> selected = new ArrayList<Integer>();
		dialog.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) {
					selected.add(which);
				} else {
					// Integer.valueOf makes this remove the index by value, not the element at
					// that position; unchecking row 2 removes the entry 2 wherever it sits.
					selected.remove(Integer.valueOf(which));
				}
			}
		});

		dialog.setNegativeButton(R.string.button_cancel, null);

		// Deletion happens only on the delete button; checking rows alone changes nothing.
		dialog.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				for (Integer index : selected) {
					int id = users.get(index.intValue()).id;
					// the default entry and the one in use are never deleted
					if (id == 1 || id == currentUserId) {
						continue;
					}
					Program.database.deleteUser(id);
				}
			}
		});

		dialog.show();
	}

	private void showUsersDialog() {
		int currentUserId = Program.getCurrentUser().id;

		final ArrayList<Tally> users = Program.database.getAllUsers();

		// The current user's row is pre-checked; row 0 is checked when no user matches.
		int checkedItem = 0;
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).id == currentUserId) {
				checkedItem = i;
			}
		}

		// getView sets each row's text to the user's name, since ArrayAdapter would otherwise show
		// the object's toString.
		final ArrayAdapter<Tally> adapter = new ArrayAdapter<Tally>(this, android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, users) {
			@Override
			public View getView(int i, View convertView, ViewGroup parent) {
				View view = super.getView(i, convertView, parent);
				Tally item = getItem(i);
				CheckedTextView tv = view.findViewById(android.R.id.text1);
				tv.setText(item.name);
				return view;
			}
		};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.action_languages);
		dialog.setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Tapping a row switches users at once; onResume reloads scores and broadcasts
				// before the dialog closes.
				Program.saveCurrentUser(users.get(i));
				onResume();
				dialog.dismiss();
			}
		});

		dialog.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDeleteUserDialog();
			}
		});

		// The positive button leads to the add-user dialog, while the neutral button leads to the
		// delete dialog.
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				showAddUserDialog();
			}
		});

		dialog.show();
	}

	@Override
	protected String getCloudUserId() {
		// The package name string serves as the cloud user id.
		return "com.talvenix.polyglotitalian";
	}

	@Override
	protected String getServerClientId() {
		return getString(R.string.server_client_id);
	}

	@Override
	protected JSONObject buildBackupData() {
		return UserBackupAgent.toBackupJson();
	}

	@Override
	protected void onBackupCompleted() {
		BaseFragment.sendUpdateBroadcast();
	}

	@Override
	protected void restoreFromCloud(JSONObject data, Date cloudDate) {
		// Progress is reloaded and the pages signalled only when the restore reports success;
		// otherwise nothing is reloaded.
		if (UserBackupAgent.restoreBackup(data)) {
			resetProgress();
		}
	}

	@Override
	protected void prepareSignIn() {
		BaseFragment.sendUpdateBroadcast();
	}

	/**
	 * Called after a successful cloud restore.
	 */
	protected void resetProgress() {
		Program.loadScores();
		BaseFragment.sendUpdateBroadcast();
	}

	@Override
	public void onPurchaseUpdated(String sku, String signedData, String signature) {
		BaseFragment.sendUpdateBroadcast();
	}

	@Override
	public void onBackPressed() {
		// Leaving the home screen asks for confirmation; only OK runs the normal back handling.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.app_exit).setMessage(R.string.app_exit_message).setIcon(android.R.drawable.ic_dialog_alert);

		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.super.onBackPressed();
			}
		});

		dialog.setNegativeButton(R.string.no, null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any shown reminder notification is cleared, and all alarms are scheduled again, each
		// time the home screen is created.
		Alarm.cancelNotification(this);
		Alarm.scheduleAllAlarms();

		// The theme is applied before setContentView, and the pager and tabs are wired before
		// super.onCreate.
		ThemeHelper.applyTheme(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);

		ViewPager pager = findViewById(R.id.pager);
		TabLayout tabs = findViewById(R.id.tabs);

		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		tabs.setupWithViewPager(pager);

		tabs.getTabAt(0).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.help, Color.WHITE));
		tabs.getTabAt(1).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.earth, Color.WHITE));

		pager.addOnPageChangeListener(pageChangeListener);

		super.onCreate(savedInstanceState);

		// The action bar is used only after super.onCreate; the first subtitle is set here
		// directly for page 0.
		getSupportActionBar().setElevation(0);
		pager.setCurrentItem(0);
		getSupportActionBar().setSubtitle(R.string.lessons);

		// This activity is the listener, so purchase results arrive in onPurchaseUpdated.
		purchaseChecker = new PurchaseChecker(this, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		menu.findItem(R.id.languages).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.languages, Color.WHITE));
		menu.findItem(R.id.settings).setIcon(DrawableUtils.getTintedDrawable(this, R.drawable.settings, Color.WHITE));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.languages:
			showUsersDialog();
			break;
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			break;
		}
		// Items handled above still fall through to the base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Scores are reloaded every time the screen returns, then the pages are signalled.
		Program.loadScores();

		BaseFragment.sendUpdateBroadcast();
	}

	@Override
	public void onDialogDismissed(String key) {
	}

	@Override
	public void onRefresh() {
		BaseFragment.sendUpdateBroadcast();
	}
}
