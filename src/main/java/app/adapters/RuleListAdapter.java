/*
 * Shows rule items in a RecyclerView and handles the two per-row actions. onBindViewHolder fills
 * each row from a RuleItem: it sets the texts, the optional label, and the enabled or disabled
 * styling, and it hides or shows the drag handle, submenu and send button according to the
 * adapter's flags. onCreateViewHolder gives each holder an ItemActionListener. Its toggle flips a
 * rule's enabled state, saves it to the "rules" table and rebinds the row. Its manual send builds
 * the reply text on a worker thread, depending on the reply mode, and opens a share chooser with
 * it. The pendingPosition field is shared between the UI thread and the worker, and it stops
 * repeat sends for the same row.
 */
package app.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.text.ItemClickListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import app.rules.RuleItem;
import app.rules.RuleViewHolder;

import database.DatabaseHelper;

import org.apache.commons.lang3.StringUtils;

import syvovex.autoresponderforsignal.MainActivity;
import syvovex.autoresponderforsignal.R;
import syvovex.autoresponderforsignal.Rule;

import app.selterix.AppUtils;
import app.selterix.AutoResponderUtils;

/**
 * Elements of items are cast to RuleItem on every access, so the list must hold only RuleItem
 * objects.
 */
public class RuleListAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    private final RuleListener dragHelper;
    /**
     * The constructor keeps the caller's list by reference, so changes the caller makes to it show
     * up after the next notify call.
     */
    List items = Collections.emptyList();
    /**
     * The three flags are read only in onBindViewHolder, so a change takes effect for rows as they
     * are next bound.
     */
    private boolean clickEnabled = true;
    private boolean handleEnabled = true;
    private boolean sendDirectlyEnabled = true;
    private ItemClickListener clickListener;
    private FirebaseAnalytics analytics;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private SharedPreferences preferences;
    /**
     * A value of -1 means no manual send is pending. Otherwise it holds the row whose reply is
     * being built on the worker thread.
     */
    private int pendingPosition = -1;

    public RuleListAdapter(Activity activity, List data, RuleListener dragHelper) {
        super();
        this.activity = activity;
        this.items = data;
        this.dragHelper = dragHelper;

        analytics = FirebaseAnalytics.getInstance(activity);

        preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        dbHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
        // This readable database is passed to the placeholder and webhook helpers that run on the
        // worker thread. Toggle writes go through its own writable handle.
        database = dbHelper.getReadableDatabase();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type, so every row is inflated from rules_list_item.
        return 0;
    }

    public void setHandleEnabled(boolean enabled) {
        handleEnabled = enabled;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSendDirectlyEnabled(boolean enabled) {
        sendDirectlyEnabled = enabled;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        getItemViewType(position);
        RuleItem item = (RuleItem) items.get(position);
        RuleViewHolder ruleViewHolder = (RuleViewHolder) holder;
        ruleViewHolder.receivedText.setText(item.getReceivedMessage());
        // Only single, all and random replies without a "<#>" separator pass through
        // AppUtils.formatMessage. For example, mode "random" with "Hi<#>Hello", or any other mode,
        // is shown as the raw stored text.
        if (((item.getReplyMode().equals("single") || item.getReplyMode().equals("all")) || item.getReplyMode().equals("random")) && !item.getReplyMessage().contains("<#>")
           ) {
            ruleViewHolder.replyText.setText(AppUtils.formatMessage(activity.getApplicationContext(), item.getReplyMessage()));
        } else {
            ruleViewHolder.replyText.setText(item.getReplyMessage());
        }
        // getLabel must not return null. An empty label hides the view, and the text is cleared so
        // a recycled row keeps no old label.
        if (!(item.getLabel().isEmpty())) {
            ruleViewHolder.labelText.setText(item.getLabel());
            ruleViewHolder.labelText.setVisibility(View.VISIBLE);
        } else {
            ruleViewHolder.labelText.setVisibility(View.GONE);
            ruleViewHolder.labelText.setText("");
        }
        if (item.hasSubmenu()) {
            ruleViewHolder.submenuButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the submenu's space in the layout, unlike the GONE used for the
            // handle and the send button.
            ruleViewHolder.submenuButton.setVisibility(View.INVISIBLE);
        }
        // A drag starts on ACTION_DOWN on the handle. The listener returns false, so the touch
        // event is not consumed and goes on to other handlers.
        if (dragHelper != null && handleEnabled) {
            ruleViewHolder.handle.setVisibility(View.VISIBLE);
            ruleViewHolder.handle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        dragHelper.onStartDrag(holder);
                    }
                    return false;
                }
            });
        } else {
            ruleViewHolder.handle.setVisibility(View.GONE);
        }
        // The state decides four things at once: the toggle icon, the card border, the
        // accessibility description of the action a tap will perform, and the label colour.
        if (item.isEnabled()) {
            ruleViewHolder.toggleButton.setImageResource(R.drawable.circle);
            ruleViewHolder.border.setBackground(ContextCompat.getDrawable(activity, R.drawable.cardview_border));
            ruleViewHolder.toggleButton.setContentDescription(activity.getResources().getString(R.string.disable));
            ruleViewHolder.labelText.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        } else {
            ruleViewHolder.toggleButton.setImageResource(R.drawable.circle_red);
            ruleViewHolder.border.setBackground(ContextCompat.getDrawable(activity, R.drawable.cardview_border_red));
            ruleViewHolder.toggleButton.setContentDescription(activity.getResources().getString(R.string.enable));
            ruleViewHolder.labelText.setTextColor(activity.getResources().getColor(android.R.color.holo_red_dark));
        }
        if (sendDirectlyEnabled) {
            ruleViewHolder.sendDirectlyButton.setVisibility(View.VISIBLE);
        } else {
            ruleViewHolder.sendDirectlyButton.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null && clickEnabled) {
                    // The position is read at click time, not captured at bind time, so it stays
                    // right after rows move. It can be NO_POSITION.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // The long-click hint toast is attached only when the host activity is MainActivity or
        // Rule.
        if (activity instanceof MainActivity || activity instanceof Rule) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.swipe_left), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rules_list_item, parent, false);
        RuleViewHolder holder = new RuleViewHolder(v);
        // One listener is made per holder. It works only on the position passed in, so it serves
        // every item the holder is later bound to.
        holder.setListener(new ItemActionListener() {

            @Override
            public boolean toggleItem(int position) {
                // A holder no longer in the adapter reports NO_POSITION. In that case nothing
                // changes and false is returned.
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                RuleItem item = (RuleItem) items.get(position);
                // The in-memory item is flipped before the database write, so the stored value
                // below is read from the already updated state.
                item.setEnabled(!item.isEnabled());

                DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity.getApplicationContext());

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                // The column holds the inverse of enabled. For example, a rule switched on is
                // stored with disabled = false.
                values.put("disabled", (!((RuleItem) items.get(position)).isEnabled()));

                String where = "_id LIKE ?";
                String[] whereArgs = {Integer.toString(item.getId())};
                // The row is matched on the rule's id, given as its decimal string.
                db.update("rules", values, where, whereArgs);

                // Rebinding the row applies the new icon, border and label colour.
                notifyItemChanged(position);

                // The return value is the new enabled state.
                return item.isEnabled();
            }

            @Override
            public void sendManually(int position) {
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // Further taps on the same row are ignored while its reply is still pending. A tap
                // on another row starts a second send and moves the guard to that row.
                if (pendingPosition == position) {
                    return;
                } else {
                    pendingPosition = position;
                }

                // The item is captured here, so the worker uses this object even if the list
                // changes while it runs.
                RuleItem item = (RuleItem) items.get(position);

                // Reply lookups run on a fresh single worker thread, which is shut down as soon as
                // its one task is queued, so it ends with that task however run returns.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The stored reply is the starting point. For the remote modes it is also
                        // the fallback whenever the remote call yields null.
                        String replyResult = item.getReplyMessage();

                        String fetchMode = item.getReplyMode();
                        // For dialogflow2, only the first element of the result is used. The text
                        // is then handled as mode "all", so each of its "<#>" parts is sent.
                        if (fetchMode.equals("dialogflow2")) {
                            String[] dialogflowResult = AutoResponderUtils.dialogflowReply(activity.getApplicationContext(), analytics, item.getReceivedMessage(), "AutoResponder", replyResult);
                            // This check runs after the blocking remote call, so no chooser is
                            // opened for an activity that is finishing.
                            if (activity.isFinishing()) {
                                return;
                            }

                            if (dialogflowResult != null) {
                                replyResult = dialogflowResult[0];
                            }
                            fetchMode = "all";
                        } else if (fetchMode.equals("webhook")) {
                            String webhookResult = AutoResponderUtils.webhookReply(activity.getApplicationContext(), analytics, activity.getPackageName(), item.getId(), item.getReceivedMessage(), "AutoResponder", false, "", replyResult, false, preferences, database, item.getReceivedMessage(), "", -1, -1);
                            if (activity.isFinishing()) {
                                return;
                            }

                            if (webhookResult != null) {
                                replyResult = webhookResult;
                            }
                            // A webhook reply is likewise split on "<#>" and sent in full, as mode
                            // "all".
                            fetchMode = "all";
                        } else if (fetchMode.equals("gpt3")) {
                            // Empty tokens are preserved so each field keeps its index. Fields 0,
                            // 3, 4 and 11 get placeholder substitution, while fields 1, 2 and 5 to
                            // 10 are passed on unchanged.
                            String[] contentList = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyResult, "<#>");
                            String gpt3Result = null;
                            // With fewer than 11 fields, gpt3Result stays null and the mode stays
                            // "gpt3". No split branch below then matches, and the raw stored text
                            // is sent.
                            if (contentList.length >= 11) {
                                String prompt = AutoResponderUtils.replacePlaceholders(activity.getApplicationContext(), preferences, database, item.getReceivedMessage(), item.getId(), item.getReceivedMessage(), contentList[0], "", "", "", -1, -1, -1);
                                String moderationReply = AutoResponderUtils.replacePlaceholders(activity.getApplicationContext(), preferences, database, item.getReceivedMessage(), item.getId(), item.getReceivedMessage(), contentList[3], "", "", "", -1, -1, -1);
                                // the twelfth field is optional
                                String errorReply = "";
                                if (contentList.length >= 12) {
                                    errorReply = AutoResponderUtils.replacePlaceholders(activity.getApplicationContext(), preferences, database, item.getReceivedMessage(), item.getId(), item.getReceivedMessage(), contentList[11], "", "", "", -1, -1, -1);
                                }
                                String replyPrefix = AutoResponderUtils.replacePlaceholders(activity.getApplicationContext(), preferences, database, item.getReceivedMessage(), item.getId(), item.getReceivedMessage(), contentList[4], "", "", "", -1, -1, -1);
                                gpt3Result = AutoResponderUtils.gpt3Reply(activity.getApplicationContext(), analytics, prompt, contentList[1], contentList[2], moderationReply, errorReply, replyPrefix, contentList[5], contentList[6], contentList[7], contentList[8], contentList[9], contentList[10]);
                                // Only the first "<#>" part of the generated reply is kept.
                                fetchMode = "single";
                            }
                            if (activity.isFinishing()) {
                                return;
                            }

                            if (gpt3Result != null) {
                                replyResult = gpt3Result;
                            }
                        } else if (fetchMode.equals("tasker")) {
                            // The stored text is split on "<#>" and every part is sent.
                            fetchMode = "all";
                        }

                        // Unlike the gpt3 split, runs of separators give no empty parts, and each
                        // part is trimmed. For example, "Hi <#><#> Hello" becomes ["Hi", "Hello"].
                        String[] contentList = StringUtils.stripAll(StringUtils.splitByWholeSeparator(replyResult, "<#>"));
                        if (contentList.length == 0) {
                            // An empty reply, or one of separators only, has no part to pick.
                            replyResult = "";
                        } else if (fetchMode.equals("single")) {
                            replyResult = contentList[0];
                        } else if (fetchMode.equals("all")) {
                            StringBuilder allReplyBuilder = new StringBuilder();
                            for (String r : contentList) {
                                // Each part is followed by a blank line. For example, ["Hi",
                                // "Hello"] gives "Hi\n\nHello\n\n", and the trim below removes the
                                // trailing newlines.
                                allReplyBuilder.append(r).append("\n\n");
                            }
                            replyResult = allReplyBuilder.toString();
                        } else if (fetchMode.equals("random")) {
                            // nextInt picks a part with equal chance from index 0 to length - 1.
                            replyResult = contentList[ThreadLocalRandom.current().nextInt(contentList.length)];
                        }

                        // Substitution runs after a part is chosen, so only the text actually sent
                        // is processed.
                        if (replyResult.contains("%")) {
                            replyResult = AutoResponderUtils.replacePlaceholders(activity.getApplicationContext(), preferences, database, "", item.getId(), item.getReceivedMessage(), replyResult, "", "", "", -1, -1, -1);
                        }

                        replyResult = replyResult.trim();

                        try {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, replyResult);
                            sendIntent.setType("text/plain");
                            // The chooser is started from the worker thread. Any exception is
                            // printed and skips the analytics event that follows.
                            activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getText(R.string.send_manually)));

                            Bundle sendManuallyBundle = new Bundle();
                            sendManuallyBundle.putString("content_type", "send_reply_manually");
                            analytics.logEvent("send_reply_manually", sendManuallyBundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only this row's guard is cleared, on the UI thread that sets it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pendingPosition == position) pendingPosition = -1;
                            }
                        });

                    }
                });
                // shutdown lets the one queued task finish and accepts no more tasks.
                executor.shutdown();

            }
        });

        return holder;
    }

    /**
     * Implemented inside onCreateViewHolder and called by RuleViewHolder when a button is tapped.
     * The position given may be NO_POSITION.
     */
    public interface ItemActionListener {
        boolean toggleItem(int position);

        void sendManually(int position);
    }
}
