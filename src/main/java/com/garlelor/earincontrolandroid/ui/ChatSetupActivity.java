/*
 * Decides where the support chat's user info comes from, then launches ChatActivity with it. On
 * start it connects to Google Drive. Once connected, it reads supportchat.json from the app folder
 * and starts the chat with its contents. If the query fails, no file exists, reading fails, the
 * connection fails with no resolution, or the user cancels the resolution, preferencesFallback
 * tries the local copy instead. If that also fails, the flipper switches to the setup form. save()
 * builds the info from the form, stores it locally, and also creates the Drive file when
 * connected. startChatActivity is the single exit into the chat.
 */
package com.garlelor.earincontrolandroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.models.SupportChatUserInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChatSetupActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = ChatSetupActivity.class.getSimpleName();
	/**
	 * Identifies the Google Play services resolution screen started in onConnectionFailed, and is
	 * matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_RESOLUTION = 3;

	private ViewFlipper viewFlipper;
	private View setupView;
	private View spinnerView;
	private EditText emailEditText;
	private EditText nameEditText;
	private GoogleApiClient googleApiClient;
	/**
	 * Set once the user cancels the resolution screen. onStart then stops reconnecting, so coming
	 * back to this activity does not show the prompt again.
	 */
	private boolean hasCanceledGoogleAuth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_setup);

		viewFlipper = (ViewFlipper) findViewById(R.id.support_view_flipper);
		spinnerView = findViewById(R.id.support_view_progress);
		setupView = findViewById(R.id.support_view_setup);
		nameEditText = (EditText) findViewById(R.id.support_name_edittext);
		emailEditText = (EditText) findViewById(R.id.support_email_edittext);

		hasCanceledGoogleAuth = false;
		googleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!hasCanceledGoogleAuth) {
			Log.i(TAG, "Trying to connect to Google API.");
			googleApiClient.connect();
		}
	}

	@Override
	protected void onStop() {
		// Disconnects before super.onStop(), which is the reverse of the order used in onStart.
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
		super.onStop();
	}

	public void closeWindow(View v) {
		finish();
	}

	/**
	 * Builds the user info from the two form fields plus the device serial number. The info always
	 * goes to preferences first, so preferencesFallback can find it later even if the Drive step
	 * fails.
	 */
	public void save(View v) {
		final String name = nameEditText.getText().toString();
		final String email = emailEditText.getText().toString();
		String serialNumber = Manager.getSharedManager().getSerialNumber();
		// With no serial number from the manager, a fixed default string is used so the
		// constructor always receives a value.
		if (serialNumber == null) {
			serialNumber = "000000";
		}
		final SupportChatUserInfo userInfo = new SupportChatUserInfo(name, email, serialNumber);
		Log.d(TAG, "Saving user info to preferences");
		JSONObject jsonObject = userInfo.toJson();
		SharedPreferences sharedPreferences = getSharedPreferences(GarlelorControlApplication.SUPPORT_PREFERENCES_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(ChatActivity.USER_INFO, jsonObject.toString());
		editor.commit();

		// When not connected, the chat starts at once. When connected, it starts only after the
		// Drive file is created successfully; on any Drive failure below the form stays open and
		// the failure is only logged. Unlike ChatActivity, this always creates a new file and
		// never looks for an existing one first.
		if (!googleApiClient.isConnected()) {
			startChatActivity(userInfo);
		} else {
			Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(
					new ResultCallback<DriveApi.DriveContentsResult>() {
						@Override
						public void onResult(DriveApi.DriveContentsResult result) {
							if (!result.getStatus().isSuccess()) {
								Log.w(TAG, "Failed to create new drive contents");
								return;
							}

							MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
									.setMimeType("application/json").setTitle("supportchat.json").build();

							DriveContents driveContents = result.getDriveContents();
							OutputStream outputStream = driveContents.getOutputStream();

							try {
								JSONObject jsonObject = userInfo.toJson();
								// Encoded with the platform default charset, matching what
								// ChatActivity writes.
								outputStream.write(jsonObject.toString().getBytes());
							} catch (Exception e) {
								Log.e(TAG, "Failed to turn user info into bytes: " + e.getMessage());
								return;
							}

							DriveFolder appFolder = Drive.DriveApi.getAppFolder(googleApiClient);
							appFolder.createFile(googleApiClient, metadataChangeSet, result.getDriveContents())
									.setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
										@Override
										public void onResult(DriveFolder.DriveFileResult driveFileResult) {
											if (!driveFileResult.getStatus().isSuccess()) {
												Log.w(TAG,
														"Failed to create drive file."
																+ driveFileResult.getStatus().getStatusMessage());
											} else {
												Log.d(TAG, "Created drive file!");
												startChatActivity(userInfo);
											}
										}
									});
						}
					});
		}
	}

	/**
	 * Passes the info as a JSON string under USER_INFO, which ChatActivity parses back in its
	 * onCreate. The setup activity then finishes, so Back from the chat does not return here.
	 */
	public void startChatActivity(SupportChatUserInfo userInfo) {
		JSONObject jsonObject = userInfo.toJson();
		Intent chatActivityIntent = new Intent(this, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(ChatActivity.USER_INFO, jsonObject.toString());
		chatActivityIntent.putExtras(bundle);
		startActivity(chatActivityIntent);
		finish();
	}

	/**
	 * Used whenever Drive cannot supply the info. It starts the chat from the preferences copy
	 * when that copy exists and parses. A missing or unparseable entry switches the flipper to
	 * child index 1 instead.
	 */
	private void preferencesFallback() {
		Log.d(TAG, "Loading local chat preferences...");
		SharedPreferences sharedPreferences = getSharedPreferences(GarlelorControlApplication.SUPPORT_PREFERENCES_FILE, MODE_PRIVATE);
		String userInfoAsString = sharedPreferences.getString(ChatActivity.USER_INFO, null);
		if (userInfoAsString == null) {
			Log.d(TAG, "Found no saved chat preferences.");
			viewFlipper.setDisplayedChild(1);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(userInfoAsString);
			SupportChatUserInfo userInfo = new SupportChatUserInfo(jsonObject);
			Log.d(TAG, "Found user info in preferences.");
			Log.d(TAG, "json: " + userInfoAsString);
			Log.d(TAG, "Starting chat...");
			startChatActivity(userInfo);
		} catch (Exception e) {
			Log.e(TAG, "Failed to parse chat preferences json, " + e.getMessage());
			viewFlipper.setDisplayedChild(1);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "API client connected.");
		// Called by the client after connect() succeeds; from here every Drive failure path ends
		// in preferencesFallback.
		DriveFolder appFolder = Drive.DriveApi.getAppFolder(googleApiClient);
		Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "supportchat.json")).build();
		appFolder.queryChildren(googleApiClient, query).setResultCallback(
				new ResultCallback<DriveApi.MetadataBufferResult>() {
					@Override
					public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
						if (!metadataBufferResult.getStatus().isSuccess()) {
							Log.w(TAG, "Failed to get query appfolder for support chat settings.");
							preferencesFallback();
							return;

						}
						MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
						if (metadataBuffer.getCount() == 0) {
							Log.d(TAG, "No support chat settings saved on drive.");
							preferencesFallback();
						} else {
							// Only the first file with the title is read, the same one
							// ChatActivity overwrites.
							Metadata metadata = metadataBuffer.get(0);
							DriveId driveId = metadata.getDriveId();
							DriveFile driveFile = driveId.asDriveFile();
							driveFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(
									new ResultCallback<DriveApi.DriveContentsResult>() {
										@Override
										public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
											if (!driveContentsResult.getStatus().isSuccess()) {
												Log.w(TAG, "Failed to get drive contents.");
												preferencesFallback();
												return;
											}
											DriveContents driveContents = driveContentsResult.getDriveContents();
											BufferedReader reader = new BufferedReader(new InputStreamReader(
													driveContents.getInputStream()));
											StringBuilder builder = new StringBuilder();
											String line;
											try {
												// readLine() drops line breaks, which does no harm
												// to JSON because newlines there are only
												// whitespace.
												while ((line = reader.readLine()) != null) {
													builder.append(line);
												}
												JSONObject jsonObject = new JSONObject(builder.toString());
												SupportChatUserInfo userInfo = new SupportChatUserInfo(jsonObject);
												Log.d(TAG, "Found user info on drive.");
												Log.d(TAG, "json: " + jsonObject.toString());
												Log.d(TAG, "Starting chat...");
												// startChatActivity sits inside the try, so an
												// exception it throws would also lead to
												// preferencesFallback.
												startChatActivity(userInfo);
											} catch (Exception e) {
												Log.e(TAG, "Failed to read support chat setup file: " + e.getMessage());
												preferencesFallback();
											}
											// Runs after both the success and failure paths,
											// closing the read-only contents without committing
											// anything.
											driveContents.discard(googleApiClient);
										}
									});
						}
						// Released after the DriveId is taken; the open callback does not touch
						// the buffer.
						metadataBuffer.release();
					}
				});
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
		// Without a resolution there is nothing for the user to fix, so the local copy is tried
		// straight away.
		if (!result.hasResolution()) {
			preferencesFallback();
			return;
		}
		try {
			// Shows the Google Play services resolution UI, such as account choice or consent; its
			// outcome arrives in onActivityResult with this request code.
			result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Exception while starting resolution activity", e);
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_RESOLUTION:
				Log.d(TAG, "onActivityResult REQUEST_CODE_RESOLUTION");
				if (resultCode == RESULT_OK) {
					Log.d(TAG, "OK");
					// After the user resolves the problem, connecting again restarts the
					// onConnected path.
					googleApiClient.connect();
				} else if (resultCode == RESULT_CANCELED) {
					Log.d(TAG, "RESULT_CANCELED");
					// Any result code other than OK or CANCELED takes no action here.
					hasCanceledGoogleAuth = true;
					preferencesFallback();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
