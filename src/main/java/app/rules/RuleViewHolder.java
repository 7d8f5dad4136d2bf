/*
 * Holds the views of one rule row, found by id when the holder is built. Taps on the toggle and
 * send buttons are passed to the adapter's ItemActionListener, together with the holder's current
 * adapter position.
 */
package app.rules;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.RuleListAdapter;

import syvovex.autoresponderforsignal.R;

public class RuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView receivedText, replyText, labelText;
    public ImageView handle;
    public ImageView toggleButton;
    public LinearLayout border;
    public ImageView submenuButton;
    public ImageView sendDirectlyButton;
    /**
     * setListener must be called before any tap, or onClick has no listener to call.
     * RuleListAdapter calls it in onCreateViewHolder.
     */
    private RuleListAdapter.ItemActionListener listener;

    public RuleViewHolder(View v) {
        super(v);

        receivedText = v.findViewById(R.id.received_message);
        replyText = v.findViewById(R.id.reply_message);
        labelText = v.findViewById(R.id.label_text);
        handle = v.findViewById(R.id.handle);
        toggleButton = v.findViewById(R.id.img_main_card_toggle);
        border = v.findViewById(R.id.border);

        submenuButton = v.findViewById(R.id.img_submenu);

        sendDirectlyButton = v.findViewById(R.id.send_directly);

        // The holder is the single click handler for both buttons and tells them apart by view id
        // in onClick.
        toggleButton.setOnClickListener(this);
        sendDirectlyButton.setOnClickListener(this);
    }

    public void setListener(RuleListAdapter.ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The position is read at tap time, so it matches the row's current place. It is
        // NO_POSITION once the holder is no longer in the adapter.
        int position = getAdapterPosition();
        // The branches rely on the two buttons having different ids. Taps on any other view do
        // nothing.
        if (view.getId() == toggleButton.getId()) {
            listener.toggleItem(position);
        } else if (view.getId() == sendDirectlyButton.getId()) {
            listener.sendManually(position);
        }
    }
}
