/*
 * Carries the contact details sent when a support ticket is created, plus the ticket and requester
 * ids returned for it. It converts to and from a JSONObject so it can be stored and restored.
 * SupportChat reads and writes these public fields directly.
 */
package com.garlelor.earincontrolandroid.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportChatUserInfo {
    private static final String TAG = SupportChatUserInfo.class.getSimpleName();

    /**
     * ticketId and requesterId stay null until the first POST reply fills them, and SupportChat
     * uses a null ticketId to choose POST over PUT.
     */
    public String name, email, serialNumber, ticketId, requesterId;
    public int numberOfRead;

    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String TICKET_ID = "ticketId";
    private static final String REQUESTER_ID = "requesterId";
    private static final String NUMBER_OF_READ = "numberOfRead";

    public SupportChatUserInfo(String name, String email, String serialNumber) {
        this.name = name;
        this.email = email;
        this.serialNumber = serialNumber;
        this.numberOfRead = 0;
    }

    /**
     * name, email, serialNumber and numberOfRead are required and throw if absent. A missing or
     * null ticketId or requesterId stays null.
     */
    public SupportChatUserInfo(JSONObject jsonObject) throws JSONException {
        this.name = jsonObject.getString(NAME);
        this.email = jsonObject.getString(EMAIL);
        this.serialNumber = jsonObject.getString(SERIAL_NUMBER);
        if (!jsonObject.isNull(TICKET_ID)) {
            this.ticketId = jsonObject.getString(TICKET_ID);
        }
        if (!jsonObject.isNull(REQUESTER_ID)) {
            this.requesterId = jsonObject.getString(REQUESTER_ID);
        }
        this.numberOfRead = jsonObject.getInt(NUMBER_OF_READ);
    }

    /**
     * Returns null if building fails. A null name, email or serialNumber drops that key, and the
     * JSON constructor then throws when reading it back.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(NAME, this.name);
            jsonObject.put(EMAIL, this.email);
            jsonObject.put(SERIAL_NUMBER, this.serialNumber);

            // NOTE: JSONObject.put drops the key for a null value. Must insert
            //       JSONObject.NULL instead.
            jsonObject.put(TICKET_ID, this.ticketId == null ? JSONObject.NULL : this.ticketId);
            jsonObject.put(REQUESTER_ID, this.requesterId == null ? JSONObject.NULL : this.requesterId);
            jsonObject.put(NUMBER_OF_READ, this.numberOfRead);


        } catch (JSONException e) {
            Log.e(TAG, "toJson failed: " + e.getMessage());
            jsonObject = null;
        }
        return jsonObject;
    }
}
