package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.parse.ParseUser;
import bolts.Continuation;
import bolts.Task;

import app.billing.BackupRecord;
import app.billing.CloudBilling;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Google sign-in followed by a cloud login and backup.
 * <p/>
 * Signs in silently with Google (or shows the sign-in intent when required), logs in to the
 * cloud backend with the Google token and then backs up the app data to the user's cloud record.
 * <p/>
 * Subclasses provide the server client id, the backup data and the restore logic.
 * <p/>
 * Preferences needed:
 * {@code pref_sync_cloud} to determine whether or not to perform a google sign-in. If not,
 * the sign-in is skipped and the user is logged out.
 */
public abstract class CloudSignInActivity extends EdgeToEdgeActivity {
	/**
	 * Random per process, masked to 16 bits because request codes passed to startActivityForResult
	 * must fit in the lower 16 bits.
	 */
	private static final int REQUEST_SIGN_IN = UUID.randomUUID().hashCode() & 0xFFFF;
	private GoogleSignInClient signInClient;
	private boolean backingUp;

	private void startGoogleSignIn() {
		try {
			// The client is built once and reused; signOutGoogle clears it so the next sign-in
			// builds it again.
			if (signInClient == null) {
				signInClient = GoogleSignIn.getClient(this,
						new GoogleSignInOptions.Builder()
								.requestEmail()
								.requestIdToken(getServerClientId())
								.build());
			}
			com.google.android.gms.tasks.Task<GoogleSignInAccount> getAccountTask = signInClient.silentSignIn();
			// If silent sign-in has already finished, the account is used at once without waiting
			// for a listener.
			if (getAccountTask.isSuccessful()) {
				loginWithGoogleAccount(getAccountTask.getResult());
			} else {
				getAccountTask.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(com.google.android.gms.tasks.Task<GoogleSignInAccount> task) {
						try {
							GoogleSignInAccount account = task.getResult(ApiException.class);
							loginWithGoogleAccount(account);
						} catch (ApiException e) {
							// A required sign-in opens the interactive flow; a cancel turns sync
							// off so onStart stops retrying.
							if (e.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
								// We may not be signed in with google or the token expired
								try {
									Intent intent = signInClient.getSignInIntent();
									startActivityForResult(intent, REQUEST_SIGN_IN);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} else if (e.getStatusCode() == CommonStatusCodes.CANCELED) {
								// Disable sign in completely
								setSyncEnabled(false);
							}
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void signOutGoogle() {
		if (signInClient == null) {
			return;
		}
		signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
				// Cleared only after sign-out completes.
				signInClient = null;
			}
		});
	}

	private boolean isSyncEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("pref_sync_cloud", true);
	}

	private void loginWithGoogleAccount(GoogleSignInAccount account) {
		// App specific action before trying to authenticate
		prepareSignIn();

		Map<String, String> authData = new HashMap<String, String>();
		// The Google account id and ID token make up the auth data for the "google" login.
		authData.put("id", account.getId());
		authData.put("id_token", account.getIdToken());

		CloudBilling.login("google", authData)
				.continueWith(new Continuation<ParseUser, Void>() {
					@Override
					public Void then(Task<ParseUser> userTask) throws Exception {
						// A failed cloud login is no sign-in
						if (userTask.isFaulted()) {
							return null;
						}
						onSignedIn();
						// Perform backup
						if (shouldBackupAfterSignIn()) {
							backupToCloud();
						}
						return null;
					}
				});
	}

	private void setSyncEnabled(boolean enabled) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("pref_sync_cloud", enabled).apply();
	}

	protected String getCloudUserId() {
		return null;
	}

	protected void backupToCloud() {
		if (!CloudBilling.isGoogleLinked()) {
			return;
		}

		// Don't allow overlapping backups
		if (backingUp) {
			return;
		}
		backingUp = true;

		// Set cloud record to be assigned in the closures
		AtomicReference<BackupRecord> backup = new AtomicReference<>(null);

		Task<ParseUser> userTask = CloudBilling.ensureUser();
		Task backupTask = userTask
				// STEP 1 - Fetch object
				.onSuccessTask(new Continuation<ParseUser, Task<BackupRecord>>() {
					@Override
					public Task<BackupRecord> then(Task<ParseUser> task) throws Exception {
						return CloudBilling.fetchBackup();
					}
				})
				// STEP 2 - Prepare for saving
				.continueWithTask(new Continuation<BackupRecord, Task<Void>>() {
					@Override
					public Task<Void> then(Task<BackupRecord> fetchTask) throws Exception {
						// A failed user check is passed on; a failed fetch is taken to mean there
						// is no record yet, so a new one is made for the current user and app.
						if (userTask.isFaulted()) {
							return Task.forError(userTask.getError());
						}
						if (fetchTask.isFaulted()) {
							// We probably have to create a new object
							backup.set(new BackupRecord());
							backup.get().setUser(ParseUser.getCurrentUser());
							backup.get().setApp(CloudBilling.getAppId());
						} else {
							// Use the fetched record
							backup.set(fetchTask.getResult());

							// Restore from the fetched record before its data is overwritten
							restoreFromCloud(
									backup.get().getData(),
									backup.get().getCreatedAt());
						}

						// STEP 3 - Set data
						backup.get().setData(buildBackupData());

						// STEP 4 - Save to cloud
						return backup.get().saveInBackground();
					}
				}, Task.UI_THREAD_EXECUTOR);

		backupTask
				.continueWithTask(new Continuation<Void, Task<Boolean>>() {
					@Override
					public Task<Boolean> then(Task<Void> saveTask) throws Exception {
						// If ensureUser fails, this still runs and clears the flag, since
						// continueWithTask runs on any outcome.
						backingUp = false;

						if (!saveTask.isFaulted()) {
							onCloudRecordLoaded(backup.get().getData());
						}

						// STEP 5 - Start restoring purchases
						return CloudBilling.restorePurchases(getCloudUserId());
					}
				})
				.onSuccess(new Continuation<Boolean, Object>() {
					@Override
					public Object then(Task<Boolean> restoreTask) throws Exception {
						// onBackupCompleted runs only if restoring purchases succeeded and
						// reported true.
						if (restoreTask.getResult()) {
							onBackupCompleted();
						}
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Override this to change the behaviour and prevent cloud backup right after completing the sign in
	 */
	protected boolean shouldBackupAfterSignIn() {
		return true;
	}

	protected void onCloudRecordLoaded(JSONObject data) {
	}

	protected void onSignedIn() {
	}

	protected void onBackupCompleted() {
	}

	/**
	 * Abstract Methods
	 */

	protected abstract String getServerClientId();

	protected abstract JSONObject buildBackupData();

	protected abstract void restoreFromCloud(JSONObject data, Date server);

	protected abstract void prepareSignIn();

	/**
	 * Overrides
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for this class's random request code are handled; other requests pass
		// through unchanged.
		if (requestCode == REQUEST_SIGN_IN) {
			if (resultCode == Activity.RESULT_OK) {
				com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				GoogleSignInAccount account = task.getResult();
				if (account != null) {
					loginWithGoogleAccount(account);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Disable sign in completely
				setSyncEnabled(false);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start checks the preference: sign in when enabled, otherwise sign out of Google and
		// log out of the cloud.
		if (isSyncEnabled()) {
			startGoogleSignIn();
		} else {
			signOutGoogle();
			CloudBilling.logout();
		}
	}
}
