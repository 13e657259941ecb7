/*
 * Holds one chat entry: its body, its author id and an optional date. An entry is built either
 * directly or from a server comment object, and fromJSONArray turns a comment array into a list of
 * entries.
 */
package com.garlelor.earincontrolandroid.models;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportChatMessage {

    private static final String TAG = SupportChatMessage.class.getSimpleName();

    public Date date;
    public String body;
    public String authorId;

    public SupportChatMessage(String body, String authorId, Date date) {
        this.body = body;
        this.authorId = authorId;
        this.date = date;
    }

    public SupportChatMessage(JSONObject jsonObject) throws JSONException, ParseException {
        this.authorId = jsonObject.getString("author_id");
        Log.d(TAG, "author id: " + this.authorId);

        this.body = jsonObject.getString("body");
        Log.d(TAG, "body: " + this.body);

        // created_at may be absent or null, which leaves date null. When present, it must match
        // the pattern exactly, read as UTC with a literal Z, or a ParseException is thrown.
        if (!jsonObject.isNull("created_at")) {
            String dateString = jsonObject.getString("created_at");
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(tz);
            this.date = df.parse(dateString);
        }
    }

    /**
     * Elements that fail to parse are logged and skipped, so the list can be shorter than the
     * array. That changes the counts SupportChat compares when polling.
     */
    public static ArrayList<SupportChatMessage> fromJSONArray(JSONArray jsonArray) {
        ArrayList<SupportChatMessage> supportChatMessages = new ArrayList<SupportChatMessage>();

        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                JSONObject supportChatMessage = jsonArray.getJSONObject(i);
                supportChatMessages.add(new SupportChatMessage(supportChatMessage));
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse json object: " + e.getMessage());
            }
        }

        return supportChatMessages;
    }
}
