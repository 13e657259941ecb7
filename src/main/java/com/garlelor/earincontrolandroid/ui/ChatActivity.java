/*
 * Shows a support chat for a user whose details arrive as JSON in the launching intent, and keeps
 * those details saved both locally and in Google Drive. The SupportChat object runs on a Volley
 * queue. Each response it delivers replaces the listed messages, stores the message count as
 * numberOfRead, and calls saveUserInfo. saveUserInfo always writes the JSON to shared preferences.
 * When the Drive client is connected, it also overwrites supportchat.json in the app folder, or
 * creates that file through saveNewUserInfo. onStart connects Drive and starts the chat, and
 * onStop undoes both; onConnected triggers one save so the Drive copy catches up.
 */
package com.garlelor.earincontrolandroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.models.SupportChat;
import com.garlelor.earincontrolandroid.models.SupportChatMessage;
import com.garlelor.earincontrolandroid.models.SupportChatUserInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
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

import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChatActivity extends Activity implements GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {

	private static final String TAG = ChatActivity.class.getSimpleName();
	/**
	 * Key used both for the intent extra and for the shared-preferences entry; ChatSetupActivity
	 * reads and writes the same key, so the two activities must keep it identical.
	 */
	public static final String USER_INFO = "userInfo";
	private static final int REQUEST_CODE_RESOLUTION = 3;
	/**
	 * Handed unchanged to the SupportChat constructor; this class never uses it otherwise.
	 */
	private static final int DELAY_MILLIS = 5000;

	private SupportChatUserInfo userInfo;
	private SupportChat supportChat;
	private GoogleApiClient googleApiClient;
	/**
	 * Only onConnected sets this to true, and onStop sets it back to false when it disconnects.
	 * While it is false, saveUserInfo stops after the local write and skips Drive.
	 */
	private boolean isConnected;

	private ListView listView;
	private ArrayList<SupportChatMessage> messages;
	private SupportChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		listView = (ListView) findViewById(R.id.support_view_message);

		Bundle bundle = getIntent().getExtras();
		// Each failed check finishes the activity and returns before any field is set. Android
		// skips onStart and onStop when finish() is called inside onCreate, so the null
		// supportChat and googleApiClient are never reached.
		if (bundle == null) {
			Log.e(TAG, "No bundle sent to chat activity");
			finish();
			return;
		}
		String infoAsString = bundle.getString(USER_INFO);
		if (infoAsString == null) {
			Log.e(TAG, "bundle did not contain user info");
			finish();
			return;
		}
		try {
			userInfo = new SupportChatUserInfo(new JSONObject(infoAsString));
		} catch (Exception e) {
			Log.e(TAG, "Failed to parse user info json");
			finish();
			return;
		}

		// This list is the adapter's backing data, and the chat listener rewrites it through the
		// adapter.
		messages = new ArrayList<SupportChatMessage>();
		adapter = new SupportChatAdapter(this, messages, userInfo);
		listView.setAdapter(adapter);

		RequestQueue requestQueue = Volley.newRequestQueue(this);
		supportChat = new SupportChat(userInfo, requestQueue, DELAY_MILLIS);
		SupportChat.Listener listener = new SupportChat.Listener() {
			@Override
			public void onResponse(ArrayList<SupportChatMessage> messages) {
				// The shown list is replaced, not appended to, so numberOfRead equals the size of
				// the latest response: a response of 12 messages stores 12.
				adapter.clear();
				adapter.addAll(messages);

				Log.d(TAG, "Saving number of read: " + messages.size());
				userInfo.numberOfRead = messages.size();
				// Runs on every response, so the preferences file, and the Drive file while
				// connected, are rewritten each time.
				saveUserInfo();
			}
		};
		supportChat.addListener(listener);

		final EditText editText = (EditText) findViewById(R.id.support_edittext);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's send action is handled and consumed; any other action
				// returns false and keeps its default behaviour.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					Log.d(TAG, "send pressed.");
					supportChat.send(editText.getText().toString());
					editText.setText("");
					return true;
				}
				return false;
			}
		});

		// Stays false until onConnected, so saves triggered by early chat responses write only to
		// preferences.
		isConnected = false;
		googleApiClient = new GoogleApiClient.Builder(this).addOnConnectionFailedListener(this)
				.addConnectionCallbacks(this).addApi(Drive.API).addScope(Drive.SCOPE_APPFOLDER).build();
	}

	@Override
	public void onStart() {
		super.onStart();
		// connect() returns at once; the result comes back later through onConnected or
		// onConnectionFailed.
		googleApiClient.connect();
		supportChat.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		supportChat.stop();
		googleApiClient.disconnect();
		// Cleared after disconnecting so that any save arriving after stop stays local.
		isConnected = false;
	}

	/**
	 * Creates a new Drive file in the app folder and writes the current user info into it.
	 * saveUserInfo calls it only when its title query finds no supportchat.json. Each failure is
	 * logged and dropped, with no retry.
	 */
	private void saveNewUserInfo() {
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
							// getBytes() encodes with the platform default charset.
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
											Log.w(
													TAG,
													"Failed to create drive file."
															+ driveFileResult.getStatus().getStatusMessage());
										} else {

											Log.d(TAG, "Created drive file!");
										}
									}
								});
					}
				});
	}

	/**
	 * The local write comes first and is synchronous through commit(), so preferences hold the
	 * latest info even when the Drive step is skipped or fails. The Drive step then finds the file
	 * by title and either overwrites it or hands off to saveNewUserInfo.
	 */
	private void saveUserInfo() {
		Log.d(TAG, "Saving user info to preferences.");
		JSONObject jsonObject = userInfo.toJson();
		SharedPreferences sharedPreferences = getSharedPreferences(GarlelorControlApplication.SUPPORT_PREFERENCES_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(USER_INFO, jsonObject.toString());
		editor.commit();

		if (!isConnected) {
			return;
		}

		Log.d(TAG, "Saving user info to cloud");
		DriveFolder appFolder = Drive.DriveApi.getAppFolder(googleApiClient);
		// When several files share this title, only the first returned is overwritten.
		Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, "supportchat.json")).build();
		appFolder.queryChildren(googleApiClient, query).setResultCallback(
				new ResultCallback<DriveApi.MetadataBufferResult>() {
					@Override
					public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
						if (!metadataBufferResult.getStatus().isSuccess()) {
							Log.w(TAG, "Failed to get query appfolder for support chat settings.");
							return;

						}
						MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
						if (metadataBuffer.getCount() == 0) {
							Log.d(TAG, "No support chat settings saved on drive, creating new file.");
							saveNewUserInfo();
						} else {
							Metadata metadata = metadataBuffer.get(0);
							DriveId driveId = metadata.getDriveId();
							DriveFile driveFile = driveId.asDriveFile();
							// MODE_WRITE_ONLY means the JSON written below replaces the file's
							// whole contents.
							driveFile.open(googleApiClient, DriveFile.MODE_WRITE_ONLY, null).setResultCallback(
									new ResultCallback<DriveApi.DriveContentsResult>() {
										@Override
										public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
											if (!driveContentsResult.getStatus().isSuccess()) {
												Log.w(TAG, "Failed to get drive contents.");
												return;
											}
											DriveContents driveContents = driveContentsResult.getDriveContents();
											OutputStream outputStream = driveContents.getOutputStream();
											try {
												JSONObject jsonObject = userInfo.toJson();
												outputStream.write(jsonObject.toString().getBytes());
											} catch (Exception e) {
												Log.e(TAG, "Failed to turn user info into bytes: " + e.getMessage());
												return;
											}
											// Passing a null change set commits new contents and
											// leaves the file's metadata as it was.
											driveContents.commit(googleApiClient, null).setResultCallback(
													new ResultCallback<Status>() {
														@Override
														public void onResult(Status status) {
															if (!status.isSuccess()) {
																Log.w(TAG, "Failed to save to drive");
															} else {
																Log.d(TAG, "Save successful");
															}
														}
													});
										}
									});
						}
						// Runs after both branches. The open callback uses only the DriveFile
						// taken from the metadata beforehand, not the buffer.
						metadataBuffer.release();
					}
				});
	}

	/**
	 * Takes a View so it can serve as a click handler.
	 */
	public void closeWindow(View v) {
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so its font handling applies to this activity's
		// views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The failure is only logged: isConnected stays false, so saves stay local.
		Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "API client connected.");
		// The flag must be set before saveUserInfo runs, or this save would stop after the local
		// write.
		isConnected = true;
		saveUserInfo();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Suspension does not clear isConnected.
		Log.i(TAG, "GoogleApiClient connection suspended");
	}

}
