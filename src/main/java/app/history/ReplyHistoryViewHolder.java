/*
 * Holds the five text views of one reply-history row, found by id once when the holder is created,
 * so ReplyHistoryAdapter can fill them directly on each bind.
 */
package app.history;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import syvovex.autoresponderforsignal.R;

public class ReplyHistoryViewHolder extends RecyclerView.ViewHolder {
    public TextView receivedMessage;
    public TextView replyMessage;
    public TextView contactName;
    public TextView replyEmoji;
    public TextView timestamp;

    public ReplyHistoryViewHolder(View v) {
        super(v);
        receivedMessage = v.findViewById(R.id.received_message);
        replyMessage = v.findViewById(R.id.reply_message);
        contactName = v.findViewById(R.id.contact_name);
        replyEmoji = v.findViewById(R.id.reply_emoji);
        timestamp = v.findViewById(R.id.timestamp);
    }
}
