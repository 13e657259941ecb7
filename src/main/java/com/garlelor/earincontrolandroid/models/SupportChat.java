/*
 * Runs a support conversation against an HTTP ticket endpoint through a Volley queue. Outgoing
 * comments go through messageQueue one at a time. The first comment creates the ticket with a POST
 * whose reply carries its ids, and later comments use PUT. Each reply or failure removes the head
 * of the queue and sends the next. Once a ticket id exists, start polls the ticket by GET and
 * appends new server comments to the shared messages list, which every Listener receives after
 * each change.
 */
package com.garlelor.earincontrolandroid.models;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garlelor.earincontrolandroid.GarlelorControlApplication;
import com.garlelor.earincontrolandroid.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportChat {
    private static final String TAG = SupportChat.class.getSimpleName();

    private static final String SUBJECT = "[APP]";
    private static final String TICKET_URI = "https://api.vendor.example/v1/support/ticket";
    public static final String TICKET_URI_SETTING = "ticketUri";
    /**
     * Resolved once when the class loads, so the application instance must exist before
     * SupportChat is first used.
     */
    private static final String WELCOME = GarlelorControlApplication.getInstance().getApplicationContext().getString(R.string.contact_initial_message);

    private String uuid;
    private SupportChatUserInfo userInfo;
    private ArrayList<SupportChatMessage> messages;
    private String country;
    private String userAgent;
    private ArrayList<Listener> listeners;
    private RequestQueue requestQueue;
    private Handler handler;
    private int delayMillis;
    /**
     * The head is the comment currently being sent. It stays there until that request's callback,
     * or a JSON build failure, removes it, so a non-empty queue means a request is in flight.
     */
    private Queue<String> messageQueue;
    private String ticketUri;

    public SupportChat(SupportChatUserInfo userInfo, RequestQueue volleyRequestQueue, int delayMillis) {
        this.delayMillis = delayMillis;
        // The URI comes from shared preferences under TICKET_URI_SETTING and falls back to
        // TICKET_URI. POST, PUT and GET all use it.
        this.ticketUri = GarlelorControlApplication.getInstance().getSharedPreferences(
                GarlelorControlApplication.SUPPORT_PREFERENCES_FILE, Context.MODE_PRIVATE).getString(TICKET_URI_SETTING, TICKET_URI);
        this.userInfo = userInfo;
        this.requestQueue = volleyRequestQueue;
        messageQueue = new ArrayDeque<String>();
        this.country = Locale.getDefault().getCountry();
        this.messages = new ArrayList<SupportChatMessage>();
        // A Handler built without a Looper binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one. Poll rescheduling runs on that thread.
        this.handler = new Handler();
        this.listeners = new ArrayList<Listener>();
        // Index 0 is always this local welcome entry with a null date, and the poll's subList
        // arithmetic counts on it being there.
        this.messages.add(new SupportChatMessage(WELCOME, "[n/a]", null));
        this.uuid = UUID.randomUUID().toString();

        String androidVersion = Build.VERSION.RELEASE;
        this.userAgent = "Android " + androidVersion + ", " + getDeviceName();

        // User info restored with both ids resumes polling the existing ticket at once. Otherwise
        // polling waits for the first POST to succeed.
        if (userInfo.ticketId != null && userInfo.requesterId != null) {
            start();
        }
    }

    /**
     * Returns the model alone when it already starts with the manufacturer string, so the name is
     * not repeated. Otherwise it joins the two with a space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }


    /**
     * Every registered listener, not only the new one, is called at once with the current list.
     */
    public void addListener(Listener listener) {
        this.listeners.add(listener);
        notifyListeners();
    }

    private void notifyListeners() {
        Log.d(TAG, "notifyListeners");
        for (final Listener listener : listeners) {
            listener.onResponse(messages);
        }
    }


    public void send(String comment) {

        // A non-empty queue means a send is already in progress, so the comment waits until
        // sendQueued picks it up.
        if (!messageQueue.isEmpty()) {
            messageQueue.add(comment);
            return;
        } else {
            messageQueue.add(comment);
        }

        if (userInfo.ticketId == null) {
            post();
        } else {
            put();
        }
    }

    /**
     * Called after the head is removed. It re-checks ticketId because a finished POST may have
     * just set it, in which case the next comment goes by PUT.
     */
    private void sendQueued() {
        if (!messageQueue.isEmpty()) {
            if (userInfo.ticketId == null) {
                post();
            } else {
                put();
            }
        }
    }


    private void post() {
        JSONObject jsonObject = new JSONObject();
        final String comment = messageQueue.element();
        try {
            jsonObject.put("email", userInfo.email);
            jsonObject.put("name", userInfo.name);
            jsonObject.put("subject", SUBJECT);
            jsonObject.put("body", comment);
            jsonObject.put("serialnr", userInfo.serialNumber);
            jsonObject.put("country", this.country);
            jsonObject.put("useragent", this.userAgent);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            // A comment whose JSON cannot be built is dropped, and the queue moves on instead of
            // stalling.
            messageQueue.remove();
            sendQueued();
            return;
        }

        Log.d(TAG, "jsonObject: " + jsonObject.toString());

        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                ticketUri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "JSON response: " + response);
                        // parseJson returns null on bad input. The resulting NullPointerException
                        // is caught below and logged like any missing field.
                        JSONObject json = parseJson(response);
                        try {
                            JSONObject ticket = json.getJSONObject("ticket");
                            // Stored on the shared user info, so later sends switch to PUT and
                            // start has an id to poll.
                            userInfo.ticketId = ticket.getString("id");
                            Log.d(TAG, "ticket id: " + userInfo.ticketId);
                            userInfo.requesterId = ticket.getString("requester_id");
                            Log.d(TAG, "requester id: " + userInfo.requesterId);
                            // The comment is recorded locally, with the requester id as author and
                            // the current time, only once the server has accepted it.
                            messages.add(new SupportChatMessage(comment, userInfo.requesterId, new Date()));
                            notifyListeners();
                            start();
                        } catch (Exception e) {
                            Log.w(TAG, "Response is missing data.");
                        }
                        // Runs after a success and after a malformed reply alike, so the comment
                        // is never retried.
                        messageQueue.remove();
                        sendQueued();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Create ticket request failed: " + error.getMessage());
                        messageQueue.remove();
                        sendQueued();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                return jsonObject.toString().getBytes();
            }
        };

        postRequest.setTag(uuid);
        requestQueue.add(postRequest);
    }


    private void put() {
        Log.d(TAG, "t_id: " + userInfo.ticketId);
        Log.d(TAG, "r_id: " + userInfo.requesterId);

        JSONObject jsonObject = new JSONObject();
        final String comment = messageQueue.element();
        try {
            jsonObject.put("id", userInfo.ticketId);
            jsonObject.put("requester_id", userInfo.requesterId);
            jsonObject.put("comment", comment);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            messageQueue.remove();
            sendQueued();
            return;
        }

        Log.d(TAG, "sending: " + jsonObject.toString());

        StringRequest putRequest = new StringRequest(
                Request.Method.PUT,
                ticketUri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "response: " + response);
                        // The reply body is not read, and any successful response counts as the
                        // comment being accepted.
                        messages.add(new SupportChatMessage(comment, userInfo.requesterId, new Date()));
                        notifyListeners();
                        messageQueue.remove();
                        sendQueued();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Failed to put comment.");
                        messageQueue.remove();
                        sendQueued();
                    }
                }
        ) {
            @Override
            public byte[] getBody() {
                return jsonObject.toString().getBytes();
            }
        };


        putRequest.setTag(uuid);
        requestQueue.add(putRequest);
    }

    public void start() {
        if (userInfo.ticketId != null) {
            // The Runnable reschedules itself from its own callbacks, so each loop has one GET
            // outstanding at a time and waits delayMillis after each reply. Each call to start
            // begins a separate loop.
            final Runnable poller = new Runnable() {
                @Override
                public void run() {
                    String uri = ticketUri + '/' + userInfo.ticketId;
                    Log.d(TAG, "uri: " + uri);
                    final Runnable self = this;
                    StringRequest stringRequest = new StringRequest(
                            Request.Method.GET,
                            uri,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d(TAG, "Messages: " + response);
                                    JSONObject json = parseJson(response);
                                    try {
                                        JSONArray comments = json.getJSONArray("comments");
                                        ArrayList<SupportChatMessage> receivedMessages = SupportChatMessage.fromJSONArray(comments);

                                        // messages holds the welcome entry plus every known
                                        // comment, so its size minus one is the count already
                                        // held. Example: with 3 local entries, 5 received comments
                                        // adds items 2 to 4, while 2 received adds nothing.
                                        if (receivedMessages.size() >= messages.size()) {
                                            messages.addAll(receivedMessages.subList(messages.size() - 1, receivedMessages.size()));
                                            notifyListeners();
                                        }
                                    } catch (Exception e) {
                                        Log.w(TAG, "Response is missing data: " + e.getMessage());
                                    }
                                    // Rescheduled whether or not the reply parsed, so a malformed
                                    // reply does not end polling.
                                    handler.postDelayed(self , delayMillis);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.w(TAG, "Failed to get chat messages: " + error.getMessage());
                                    handler.postDelayed(self , delayMillis);
                                }
                            }
                    );

                    stringRequest.setTag(uuid);
                    requestQueue.add(stringRequest);
                }
            };

            // The first poll runs immediately on the calling thread, and only later polls go
            // through the Handler.
            poller.run();
        }
    }

    public void stop() {
        // A null token removes every pending callback, which ends all poll loops. cancelAll then
        // drops queued or running requests tagged with uuid.
        handler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(uuid);
    }

    private String subjectFromComment(String comment) {
        String subject = (comment.length() > 30) ? comment.substring(0, 30) + '\u2026' : comment;
        return subject;
    }

    private JSONObject parseJson(String response) {
        JSONObject json = null;
        // Parses only the text between the first and last double quote. For the response "{}",
        // quotes at 0 and 3 give substring(1, 3), which is {}. A single quote gives an empty
        // string that fails to parse, and each failure returns null.
        int begin = response.indexOf('"');

        if (begin == -1) {
            Log.w(TAG, "Unexpected response format: No '\"'");
        } else {
            int end = response.lastIndexOf('"');
            if (end == -1) {
                Log.w(TAG, "Unexpected response format: No '\"'");
            } else {
                Log.d(TAG, "begin: " + Integer.toString(begin) + " end: " + Integer.toString(end));

                try {
                    String string = response.substring(begin + 1, end);
                    json = new JSONObject(string);
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected response format: " + e.getMessage());
                }
            }
        }
        return json;
    }

    public abstract static class Listener {
        public abstract void onResponse(ArrayList<SupportChatMessage> messages);
    }
}
