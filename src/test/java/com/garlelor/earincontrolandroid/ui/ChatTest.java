/*
 * Drives the support chat under Robolectric against a local TicketServer, whose address is saved
 * as the ticket URI setting before each test. The setup tests build ChatSetupActivity and check
 * which user info it hands to ChatActivity: from the Drive app folder first, from preferences
 * next, or from the form. The chat tests send messages through the edit field and wait for the
 * adapter to grow. They then check the ticket over HTTP and the saved user info, including the
 * read count. After each test, the chat activity is destroyed before the server stops.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.garlelor.earincontrolandroid.AppTestCase;
import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.models.SupportChat;
import com.garlelor.earincontrolandroid.models.SupportChatUserInfo;
import com.garlelor.earincontrolandroid.stubs.TicketServer;
import com.google.android.gms.drive.DriveAppFolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support chat, from the setup screen to the ticket server and back, as a user goes through it. */
public class ChatTest extends AppTestCase {

    /**
     * Started on port 0 so the system picks a free port; base holds the address the server
     * returns.
     */
    private final TicketServer server = new TicketServer();
    private String base;
    private SharedPreferences prefs;
    private ActivityController<ChatActivity> chatController;

    @Before
    public void startServer() throws Exception {
        // Cleared so that no file from an earlier test decides what the setup screen does.
        DriveAppFolder.clear();
        base = server.start(0).toString();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                GarlelorControlApplication.SUPPORT_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Committed synchronously so the local server's address is in place before any activity
        // reads it.
        prefs.edit().putString(SupportChat.TICKET_URI_SETTING, base).commit();
    }

    @After
    public void stopServer() {
        if (chatController != null) {
            chatController.pause().stop().destroy(); // stops polling and cancels requests
        }
        server.stop();
    }

    @Test
    public void setupWithNothingSavedShowsFormAndSaveOpensChat() throws Exception {
        // With nothing in Drive or in preferences, setup shows the form.
        Intent intent = saveForm("Ann Example", "ann@example.com");

        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject extra = new JSONObject(intent.getStringExtra(ChatActivity.USER_INFO));
        assertEquals("Ann Example", extra.getString("name"));
        assertEquals("ann@example.com", extra.getString("email"));
        // The info is kept both in preferences and as exactly one supportchat.json in the Drive
        // app folder.
        JSONObject stored = new JSONObject(prefs.getString(ChatActivity.USER_INFO, null));
        assertEquals("ann@example.com", stored.getString("email"));
        assertEquals(1, DriveAppFolder.count("supportchat.json"));
        assertEquals("Ann Example", new JSONObject(DriveAppFolder.read("supportchat.json")).getString("name"));
    }

    @Test
    public void infoSavedEarlierOpensChatAtOnce() throws Exception {
        String onDrive = new SupportChatUserInfo("Drive Dan", "dan@drive.example", "111").toJson().toString();
        String inPrefs = new SupportChatUserInfo("Pref Pat", "pat@prefs.example", "222").toJson().toString();
        prefs.edit().putString(ChatActivity.USER_INFO, inPrefs).commit();

        // (a) The Drive app folder wins over preferences.
        DriveAppFolder.put("supportchat.json", onDrive);
        // Setup runs twice: first with both sources filled, then with the folder emptied and the
        // preferences copy unchanged.
        for (String expected : new String[] {"dan@drive.example", "pat@prefs.example"}) {
            final ChatSetupActivity setup = Robolectric.buildActivity(ChatSetupActivity.class).setup().get();
            // Setup looks up saved info asynchronously, so the test waits for the started activity
            // rather than expecting it right after setup.
            idleUntil("chat started", () -> shadowOf(setup).peekNextStartedActivity() != null, 5000);
            Intent intent = shadowOf(setup).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected, new JSONObject(intent.getStringExtra(ChatActivity.USER_INFO)).getString("email"));
            assertTrue(setup.isFinishing());
            // (b) With nothing in the folder, preferences are used.
            DriveAppFolder.clear();
        }
    }

    @Test
    public void twoMessagesMakeOneTicketWithBothComments() throws Exception {
        ChatActivity chat = openChat();
        EditText edit = (EditText) chat.findViewById(R.id.support_edittext);
        final ListView list = (ListView) chat.findViewById(R.id.support_view_message);
        final SupportChatAdapter adapter = (SupportChatAdapter) list.getAdapter();
        edit.setText("My left earbud is silent");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The welcome and the first message make two entries. The second message is sent only
        // after the ticket exists.
        idleUntil("ticket created", () -> adapter.getCount() == 2, 10000);
        edit.setText("It has been charged");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idleUntil("both messages shown", () -> adapter.getCount() >= 3, 10000);
        // Exactly three entries show that polling did not add the sent messages a second time.
        assertEquals("welcome and both messages, once each", 3, adapter.getCount());

        JSONObject saved = new JSONObject(prefs.getString(ChatActivity.USER_INFO, null));
        // The saved info holds the ticket id, and http strips the quotes around the server's JSON.
        JSONArray comments = new JSONObject(http("GET", base + "/" + saved.getString("ticketId"), null))
                .getJSONArray("comments");
        assertEquals(2, comments.length());
        assertEquals("My left earbud is silent", comments.getJSONObject(0).getString("body"));
        assertEquals("It has been charged", comments.getJSONObject(1).getString("body"));
        // The second comment lands on the same ticket under the requester id saved with the first.
        assertEquals(saved.getString("requesterId"), comments.getJSONObject(1).getString("author_id"));

        assertEquals(chat.getString(R.string.contact_initial_message), adapter.getItem(0).body);
        // View type 1 is the support side, used for the welcome; type 0 is the user's own
        // messages.
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals("My left earbud is silent", adapter.getItem(1).body);
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals("It has been charged", adapter.getItem(2).body);
        assertEquals(0, adapter.getItemViewType(2));
        // All three entries, the welcome included, count as read.
        assertEquals(3, saved.getInt("numberOfRead"));
    }

    @Test
    public void supportAnswerAppearsAfterPollInOtherBubble() throws Exception {
        ChatActivity chat = openChat();
        EditText edit = (EditText) chat.findViewById(R.id.support_edittext);
        edit.setText("Hello?");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        final ListView list = (ListView) chat.findViewById(R.id.support_view_message);
        final SupportChatAdapter adapter = (SupportChatAdapter) list.getAdapter();
        idleUntil("ticket created", () -> adapter.getCount() == 2, 10000);

        String ticketId = new JSONObject(prefs.getString(ChatActivity.USER_INFO, null)).getString("ticketId");
        // The PUT adds a comment by another author, 9001, to the ticket, so it shows up as a
        // support answer.
        http("PUT", base, new JSONObject().put("id", ticketId).put("requester_id", "9001")
                .put("comment", "Try resetting the earbuds").toString());
        idleUntil("answer polled", () -> {
            // Each check advances the looper clock by 5 s so the polling delay passes without real
            // waiting. The 10 s limit is wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return adapter.getCount() == 3;
        }, 10000);

        assertEquals("Try resetting the earbuds", adapter.getItem(2).body);
        assertEquals("9001", adapter.getItem(2).authorId);
        assertEquals(1, adapter.getItemViewType(2));
        assertEquals(0, adapter.getItemViewType(1));
        // Support answers sit on the left and the user's messages on the right.
        assertEquals(Gravity.LEFT, bubbleGravity(adapter.getView(2, null, list)));
        assertEquals(Gravity.RIGHT, bubbleGravity(adapter.getView(1, null, list)));
        // The read count rises to include the polled answer.
        assertEquals(3, new JSONObject(prefs.getString(ChatActivity.USER_INFO, null)).getInt("numberOfRead"));
    }

    /** Types name and email into the setup form (shown once Drive has nothing) and presses Save. */
    private Intent saveForm(String name, String email) throws Exception {
        final ChatSetupActivity setup = Robolectric.buildActivity(ChatSetupActivity.class).setup().get();
        final ViewFlipper flipper = (ViewFlipper) setup.findViewById(R.id.support_view_flipper);
        // Child 1 of the flipper is the form. It appears only after the Drive lookup has found
        // nothing.
        idleUntil("form shown", () -> flipper.getDisplayedChild() == 1, 5000);
        // Nothing is started while the form waits for input.
        assertNull(shadowOf(setup).peekNextStartedActivity());
        ((EditText) setup.findViewById(R.id.support_name_edittext)).setText(name);
        ((EditText) setup.findViewById(R.id.support_email_edittext)).setText(email);
        ViewGroup form = (ViewGroup) setup.findViewById(R.id.support_view_setup);
        // The Save button is found as the last child of the form layout, not by id.
        View save = form.getChildAt(form.getChildCount() - 1);
        assertTrue(save.performClick());
        idleUntil("chat started", () -> shadowOf(setup).peekNextStartedActivity() != null, 5000);
        assertTrue(setup.isFinishing());
        return shadowOf(setup).getNextStartedActivity();
    }

    private ChatActivity openChat() throws Exception {
        // The controller is kept so stopServer can destroy the activity.
        chatController = Robolectric.buildActivity(ChatActivity.class, saveForm("Bo Tester", "bo@example.com")).setup();
        return chatController.get();
    }

    private static int bubbleGravity(View row) {
        // Masked so only horizontal gravity is compared; vertical flags on the row make no
        // difference.
        return ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test, naming the method and URL.
        assertEquals(method + " " + url, 200, connection.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream in 4 KB chunks.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Trimmed first so surrounding whitespace does not shift the quote removal below.
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        assertNotNull(text);
        return text.substring(1, text.length() - 1); // answers are wrapped in one pair of quotes
    }
}
