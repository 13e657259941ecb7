/*
 * Renders support chat messages as speech bubbles in a list. Each message is drawn with one of two
 * layouts, chosen by whether its authorId matches the requesterId in the supplied user info.
 * getViewTypeCount and getItemViewType tell the ListView to recycle a row only into a row of the
 * same bubble kind. That lets getView reuse the ViewHolder stored in a recycled row's tag, then
 * set the body text and a locale-formatted date.
 */
package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlelor.earincontrolandroid.R;
import com.garlelor.earincontrolandroid.models.SupportChatMessage;
import com.garlelor.earincontrolandroid.models.SupportChatUserInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class SupportChatAdapter extends ArrayAdapter<SupportChatMessage> {
    private final static String TAG = SupportChatAdapter.class.getSimpleName();
    /**
     * Supplies requesterId, which each message's authorId is compared against to choose its bubble
     * layout.
     */
    private SupportChatUserInfo userInfo;

    public SupportChatAdapter( Context context, ArrayList<SupportChatMessage> messages,
                               SupportChatUserInfo userInfo) {
        super(context, R.layout.layout_speech_bubble, messages );
        this.userInfo = userInfo;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    // Return a 0 if it is an own message and a 1 if it is from someone else
    @Override
    public int getItemViewType(int position) {
        Log.d(TAG, "authorId: " + getItem(position).authorId + " userInfo.requesterId: " + userInfo.requesterId);
        // Objects.equals handles nulls. If both ids are null the message counts as own (0); if
        // only one is null it counts as someone else's (1).
        return Objects.equals(getItem(position).authorId, userInfo.requesterId) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SupportChatMessage message = getItem(position);

        ViewHolder holder;
        // The ListView supplies a convertView only from the same view type, so a recycled row
        // already has the matching layout and a ViewHolder in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Inflating the layout based on itemType
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.layout_speech_bubble_own, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.layout_speech_bubble, parent, false);
            }

            // Using the ViewHolder for caution gain (optimization)
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(message.body);

        // Date manipulation
        if (message.date != null) {
            // Uses medium-length date and time in the device's current locale.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            holder.date.setText(df.format(message.date));
        } else {
            // A recycled row would otherwise keep the date of the message it showed before.
            holder.date.setText("");
        }

        return convertView;
    }

    /**
     * Caches the two TextViews so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class ViewHolder {
        TextView text;
        TextView date;

        public ViewHolder(View v) {
            text = (TextView) v.findViewById(R.id.support_view_message_text);
            date = (TextView) v.findViewById(R.id.support_view_message_date);
        }
    }
}
