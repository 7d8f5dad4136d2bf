/*
 * Shows a list of chat messages in a RecyclerView, one card per message. onCreateViewHolder
 * inflates a row, and MessageViewHolder looks up its views once. onBindViewHolder passes each
 * holder to bindMessage, which reads the ChatMessage at that position and lets its type choose
 * margins, alignment, colours, the time label and link handling. The top gap also depends on the
 * previous message's type.
 */
package app.chat;

import android.content.Context;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.selterix.AppUtils;

import java.text.DateFormat;
import java.util.ArrayList;

import syvovex.autoresponderforsignal.R;

public class ChatMessageAdapter extends RecyclerView.Adapter {

    /**
     * This is the caller's list itself, not a copy. Entries are cast to ChatMessage on every read,
     * so any other element fails at bind time.
     */
    ArrayList messages;

    public ChatMessageAdapter(ArrayList messages) {
        this.messages = messages;
    }

    /**
     * Uses the default locale's short time style. The long is boxed, and DateFormat reads a Number
     * as milliseconds since the epoch.
     */
    public static String formatTime(long timestamp) {
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        return df.format(timestamp);
    }

    // Replace the contents of a view (invoked by the layout manager)
    public void bindMessage(final MessageViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Context context = holder.rowLayout.getContext();
        int messageType = ((ChatMessage) messages.get(position)).getType();
        // Built fresh on each bind, so margins and gravity from an earlier bind never carry over.
        // The card wraps its width and fills the row's height.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        // Density converts dp to pixels and the int casts truncate, so at density 2.625 the 4 dp
        // bottom margin becomes 10 px.
        float dp = context.getResources().getDisplayMetrics().density;
        linearLayoutParams.bottomMargin = (int) (dp * 4);

        // consecutive messages of the same type are stacked without a gap
        if (position > 0) {
            if (messageType == ((ChatMessage) messages.get(position - 1)).getType()) {
                linearLayoutParams.topMargin = 0;
            } else {
                // Position is above 0 here, so the conditional adds nothing and a change of type
                // gives 4 dp, for example 8 px at density 2.
                linearLayoutParams.topMargin = (int) (((position == 0 ? 4 : 0) + 4) * dp);
            }
        } else {
            // Only the first row lands here and gets 4 + 4 = 8 dp, for example 16 px at density 2.
            linearLayoutParams.topMargin = (int) (((position == 0 ? 4 : 0) + 4) * dp);
        }

        // The text must be in place before Linkify runs in types 1 and 2, since Linkify scans the
        // view's current text.
        holder.messageText.setText(AppUtils.formatMessage(context, ((ChatMessage) messages.get(position)).getText()));

        // A type outside 0, 1 and 2 matches no branch, so its card gets the text but keeps the
        // layout params and colours it already had.
        if (messageType == 0) {
            // centered day bubble

            linearLayoutParams.setMarginEnd((int) (16 * dp));
            linearLayoutParams.setMarginStart((int) (16 * dp));
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            holder.cardView.setLayoutParams(linearLayoutParams);
            holder.timeText.setVisibility(View.GONE);
            holder.constraintLayout.setMinWidth(0);
            holder.constraintLayout.setPadding(0, 0, 0, (int) (dp * 4));
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.chat_daily_bubble_color));
            holder.messageText.setTextColor(ContextCompat.getColor(context, R.color.chat_daily_bubble_textColor));

        } else if (messageType == 1) {
            // message of the other party, aligned to the start

            linearLayoutParams.setMarginEnd((int) (64 * dp));
            linearLayoutParams.setMarginStart((int) (16 * dp));

            holder.cardView.setLayoutParams(linearLayoutParams);
            holder.timeText.setText(formatTime(((ChatMessage) messages.get(position)).getTimestamp()));
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.chat_other_message_color));
            holder.messageText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.messageText.setLinkTextColor(ContextCompat.getColor(context, R.color.chat_other_link_color));
            // Turns web addresses and e-mail addresses into link spans in the link colour set
            // above. setLinksClickable lets taps on them act.
            Linkify.addLinks(holder.messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            holder.messageText.setLinksClickable(true);
        } else if (messageType == 2) {
            // own message, aligned to the end

            linearLayoutParams.setMarginEnd((int) (16 * dp));
            linearLayoutParams.setMarginStart((int) (64 * dp));
            linearLayoutParams.gravity = Gravity.END;

            holder.cardView.setLayoutParams(linearLayoutParams);
            holder.timeText.setText(formatTime(((ChatMessage) messages.get(position)).getTimestamp()));

            holder.blueTicksIcon.setVisibility(View.VISIBLE);
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.chat_my_message_color));

            holder.messageText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            holder.timeText.setTextColor(ContextCompat.getColor(context, R.color.chat_my_message_timestamp_color));

            holder.messageText.setLinkTextColor(ContextCompat.getColor(context, R.color.chat_my_link_color));
            Linkify.addLinks(holder.messageText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            holder.messageText.setLinksClickable(true);
        }
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // A null parent drops the XML root's layout params, so the next statement sets full width
        // and wrapped height for the RecyclerView.
        View row = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.message_item, null, false);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new MessageViewHolder(row);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return messages.size();
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id shifts when entries are inserted or removed before
        // it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder bound to one position is only rebound to
        // that same position.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((MessageViewHolder) holder, position);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView timeText;
        ImageView blueTicksIcon;
        ConstraintLayout constraintLayout;
        CardView cardView;
        LinearLayout rowLayout;

        MessageViewHolder(View v) {
            super(v);
            rowLayout = itemView.findViewById(R.id.linearLayout);
            constraintLayout = itemView.findViewById(R.id.constraintLayout);
            cardView = itemView.findViewById(R.id.card_view);
            messageText = itemView.findViewById(R.id.message);
            timeText = itemView.findViewById(R.id.time);
            blueTicksIcon = itemView.findViewById(R.id.blue_ticks);
        }
    }
}
