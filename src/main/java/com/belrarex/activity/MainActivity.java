package com.belrarex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.belrarex.AppConfig;
import com.belrarex.api.ApiException;
import com.belrarex.cache.SessionStore;
import com.belrarex.utils.AppUtils;
import com.belrarex.utils.ImportedFile;
import com.belrarex.utils.OrientationUtils;
import com.belrarex.utils.TaskExecutor;
import com.belrarex.utils.ToastUtils;
import com.pandasecurity.clouddrive.R;

import java.util.ArrayList;

/**
 * Main activity that handles starts and redirects them to the NavigationActivity,
 * the ImportActivity or the WelcomeActivity.
 *
 */
public class MainActivity extends SecureActivity {
	// setup check task
	private SetupCheckTask setupTask;
    // progress dialog
	private ProgressDialog progressDialog;
    // set when the app version changed since the last run
    private boolean versionChanged = false;
    
    /**
     * Work happens only on a fresh start. A recreated instance restarts neither the passcode
     * screen nor the setup check.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
            // True when the stored version differs from the running one, i.e. on first run or
            // after an update.
            this.versionChanged = hasVersionChanged();
            if(this.versionChanged) {
                // disable automatic backup on older devices
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    SessionStore.setAutomaticBackupContact(getApplicationContext(), false);
                // store the current app version
                String appVersion = AppUtils.getAppVersion(getApplicationContext());
                // Storing the version means later starts skip this block until the version changes
                // again.
                SessionStore.setApplicationVersion(getApplicationContext(), appVersion);
            }
            // check for passcode
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String passcode = sharedPreferences.getString("passcode", null);
            if (passcode != null) {
                // passcode challenge, result handled in onActivityResult
                Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
                passcodeIntent.putExtra("passcode_mode", 0);
                // Request code 0 is the code onActivityResult checks for the passcode result.
                startActivityForResult(passcodeIntent, 0);
            } else {
                // else execute setup checks
                setupTask = new SetupCheckTask();
                // track active task
                trackTask(setupTask);
                // continue on receiving onCheckDone
                TaskExecutor.executeTask(setupTask);
            }
		}
	}

    /**
     * Case-insensitive comparison, returning true on mismatch. The stored version must not be
     * null.
     */
    private boolean hasVersionChanged() {
        // current version
        String currentVersion = AppUtils.getAppVersion(getApplicationContext());
        // previous version
        String previousVersion = SessionStore.getApplicationVersion(getApplicationContext());
        boolean sameVersion = previousVersion.equalsIgnoreCase(currentVersion);
        return !sameVersion;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Executes after the login credentials were found. Imports the files of a sharing intent
	 * or opens the NavigationActivity
	 * */
	private void handleShareIntent() {
		// intent to determine explicit start
		Intent intent = getIntent();
        // explicit start
        String action = intent.getAction();

        // Import proceeds only when SessionStore.hasWritePermission returns true. Otherwise a
        // toast is shown and the activity finishes.
        if (Intent.ACTION_SEND.equals(action)) {
            if(SessionStore.hasWritePermission(this)) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        Uri streamUri = extras.getParcelable(Intent.EXTRA_STREAM);
                        // A single stream is wrapped in a list, so both send actions share
                        // UriImportTask.
                        ArrayList<Uri> imageUris = new ArrayList<>();
                        imageUris.add(streamUri);
                        // handle single file
                        UriImportTask importTask = new UriImportTask(imageUris);
                        importTask.execute();
                    } else {
                        finish();
                    }
                }
            } else {
                ToastUtils.showToast(this, R.string.error_nowritepermissions);
                finish();
            }
        } else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
        	if(SessionStore.hasWritePermission(this)) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        ArrayList<Uri> imageUris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
                        // handle multiple images
                        UriImportTask importTask = new UriImportTask(imageUris);
                        importTask.execute();
                    } else {
                        finish();
                    }
                }
            } else {
                ToastUtils.showToast(this, R.string.error_nowritepermissions);
                finish();
            }
        // otherwise default explicit start
        } else {
            // Any other action, including a plain launcher start, opens NavigationActivity.
            Intent navigationIntent = new Intent(this, NavigationActivity.class);
			startActivity(navigationIntent);
			finish();
        }
	}

    /**
     * Opens the welcome screen when no login credentials are available
     * */
    private void openWelcome() {
        // CUSTOM_BRANDING selects which WelcomeActivity class is launched.
        Intent launchIntent = (AppConfig.CUSTOM_BRANDING) ? new Intent(this,
                com.belrarex.orange.WelcomeActivity.class) : new Intent(this, WelcomeActivity.class);
        startActivity(launchIntent);
        finish();
    }
	
	/**
	 * ImportActivity opens when at least one file was imported. The error is shown only when
	 * nothing was, e.g. 3 URIs with 1 failure open the import with 2 files and no toast. The
	 * activity always finishes.
	 */
	private void openImport(ArrayList pathList, String errorMessage) {
		if(!pathList.isEmpty()) {
			Intent importIntent = new Intent(this, ImportActivity.class);
			importIntent.putExtra("path_list", pathList);
			startActivity(importIntent);
		} else if(errorMessage != null) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
		
		finish();
	}
	
	private class UriImportTask extends AsyncTask<Void, Void, String> {
		ArrayList uris, importedFiles;
		
		UriImportTask(ArrayList uris) {
			// The constructor locks orientation and shows the dialog before any work starts.
			// onImportDone undoes both.
			OrientationUtils.adjustOrientation(MainActivity.this);
			MainActivity.this.progressDialog = OrientationUtils.showProgressDialog(MainActivity.this, R.string.importing);
			this.uris = uris;
			this.importedFiles = new ArrayList();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String errorMessage = null;
			// A failing URI doesn't stop the rest. Only the last failure's message is kept.
			for(Object entryObject: this.uris) {
				Uri uri = (Uri) entryObject;
					try {
						ImportedFile file = AppUtils.importFile(MainActivity.this, uri);
						importedFiles.add(file);
					} catch(ApiException exception) {
						errorMessage = exception.getErrorMessage(MainActivity.this);
					}
				
			}
			return errorMessage;
		}
		
		@Override
		protected void onPostExecute(String errorMessage) {
			onImportDone(errorMessage);
		}
		
		protected void onImportDone(String errorMessage) {
			if(MainActivity.this.progressDialog != null) {
				MainActivity.this.progressDialog.dismiss();
			}
			
			OrientationUtils.unlockOrientation(MainActivity.this);
			
			openImport(importedFiles, errorMessage);
		}
	}

    /**
     * Executes setup check for user login credentials in background to avoid locking up system
     * */
    private class SetupCheckTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            // An ApiException leaves false, which is treated as no session and opens the welcome
            // screen.
            boolean result = false;
            try {
                result = SessionStore.hasCredentials(MainActivity.this);
            } catch(ApiException exception) {
                // fallback result is already set to default
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCheckDone(result);
        }

        /**
         * Executes on setup check completion
         * @param hasSession representing a valid login status
         * */
        protected void onCheckDone(Boolean hasSession) {
            if(hasSession) {
                // login credentials are available
                handleShareIntent();
            } else {
                // login credentials are unavailable
            	// start explicit welcome
                openWelcome();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is 0 and RESULT_OK is -1, so the custom result 1 is distinct from both.
        // Cancelling request 0 or 1 closes the app.
        if(resultCode == RESULT_CANCELED && (requestCode == 1 ||
                requestCode == 0)) {
            finish();
        } else if(requestCode == 0 && resultCode == RESULT_OK) {
            // invalid passcode
            ToastUtils.showToast(this, R.string.passcodeIncorrect);
            finish();
        } else if(requestCode == 0 && resultCode == 1) {
            // setup check after passcode was successful
            setupTask = new SetupCheckTask();
            // track active task
            trackTask(setupTask);
            // launch setup check
            TaskExecutor.executeTask(setupTask);
        }
    }

}
