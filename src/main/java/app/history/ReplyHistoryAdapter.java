/*
 * Shows reply history as a RecyclerView list, one row per ReplyHistoryItem. onCreateViewHolder
 * inflates each row into a ReplyHistoryViewHolder, and onBindViewHolder fills its text views from
 * the item at that position. A tap on a row is forwarded to the ItemClickListener given to
 * setClickListener, if one was set.
 */
package app.history;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.selterix.AppUtils;
import app.text.ItemClickListener;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import syvovex.autoresponderforsignal.R;

public class ReplyHistoryAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * The constructor always replaces this empty default with the caller's list, which is kept,
     * not copied.
     */
    private List items = Collections.emptyList();

    private ItemClickListener clickListener;

    // data is passed into the constructor
    public ReplyHistoryAdapter(Activity activity, List data) {
        this.activity = activity;
        this.items = data;
    }


    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so any holder can be rebound to any position.
        return 0;
    }

    // binds the data to the TextView in each row
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);

        ReplyHistoryItem item = (ReplyHistoryItem) items.get(position);

        ReplyHistoryViewHolder replyHistoryViewHolder = (ReplyHistoryViewHolder) holder;

        replyHistoryViewHolder.receivedMessage.setText(item.getReceivedMessage());
        replyHistoryViewHolder.replyMessage.setText(AppUtils.formatMessage(activity.getApplicationContext(), item.getReplyMessage()));
        // Group rows show the contact and the sender joined by a colon and a space, as in
        // <contact>: <sender>.
        if (item.isGroupMessage()) {
            replyHistoryViewHolder.contactName.setText(item.getContactName() + ": " + item.getSenderName());
        } else {
            replyHistoryViewHolder.contactName.setText(item.getContactName());
        }
        // The emoji shows only when the reply count is 1 or more; recycled rows are cleared.
        if (item.getReplyCount() >= 1) {
            replyHistoryViewHolder.replyEmoji.setText("\uD83D\uDD14");
        } else {
            replyHistoryViewHolder.replyEmoji.setText("");
        }
        DateFormat df;
        // Today's timestamps show only a short time, while older ones add a medium date, both in
        // the default locale.
        if (DateUtils.isToday(item.getTimestamp())) {
            df = DateFormat.getTimeInstance(DateFormat.SHORT);
        } else {
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT); // date + hours/minutes
        }
        String dateText = df.format(new Date(item.getTimestamp()));
        replyHistoryViewHolder.timestamp.setText(dateText);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at tap time, so one set after binding still works. The
                // position is the one captured at bind time.
                if (clickListener != null) clickListener.onItemClick(position);
            }
        });
    }

    // inflates the row layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reply_history_list_item, parent, false);
        return new ReplyHistoryViewHolder(view);
    }
}
