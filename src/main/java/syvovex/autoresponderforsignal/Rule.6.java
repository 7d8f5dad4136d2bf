/*
 * Shows the subrules of one rule as a reorderable, swipe-to-delete list. loadRules reads every row
 * of the rules table whose subrule_of equals ruleId, sorted by order_id2, into two lists: rules,
 * which the adapter displays, and pendingItems, a shadow copy used to restore a swiped row. A
 * touch helper saves a drag to the database through BackupUtils.swapRuleOrder once the drag ends,
 * and removes a swiped row from the database only after its undo snackbar closes without undo.
 * Tapping a row opens another Rule screen for it. database2, recyclerEmptyList, addFab,
 * addButtonIcon and analytics2 must be set before loadRules runs.
 */
package syvovex.autoresponderforsignal;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.adapters.RuleListAdapter;
import app.adapters.RuleListener;
import app.billing.BillingListener;
import app.selterix.BackupUtils;
import app.selterix.JsonFileReader;
import app.rules.RuleItem;
import app.text.ItemClickListener;
import java.util.ArrayList;

/**
 * Passes itself to RuleListAdapter as the RuleListener, so the adapter reports row events back to
 * this screen.
 */
public class Rule extends AppCompatActivity implements BillingListener, RuleListener {
    EditText messageField;
    EditText labelInput;
    TextView multipleRepliesLabel;
    CheckBox enabledCheckBox2;
    EditText fridayInput;
    TextView titleView;
    RadioButton radioButton;
    SQLiteDatabase database2;
    private RuleListAdapter adapter;
    private FirebaseAnalytics analytics2;
    private int counter = 0;
    /**
     * Value matched against subrule_of, so it picks which rows are listed and is handed to child
     * screens as ref_rule; it starts at 0.
     */
    private int ruleId = 0;
    private final ArrayList<RuleItem> rules = new ArrayList<>();
    /**
     * Holds the same RuleItem objects as rules, but a swiped item is kept here until its deletion
     * is final, so undo can rebuild rules from it.
     */
    private final ArrayList<RuleItem> pendingItems = new ArrayList<>();
    FloatingActionButton addFab;
    ImageView addButtonIcon;
    private Snackbar snackbar;
    private EmptyRecyclerView recyclerEmptyList;
    private ItemTouchHelper itemTouchHelper;
    /**
     * When true, getMovementFlags allows dragging only and turns swiping off.
     */
    private boolean dragEnabled = false;
    /**
     * Forwarded to child Rule screens as the premiumCache extra.
     */
    boolean isPremium=false;

    public void loadRules() {
        String[] projection = {"_id","received_message","reply_message","label","disabled","go_to_rule","multiple_replies"};
        String selection = "subrule_of = ?";
        String[] selectionArgs = {Integer.toString(ruleId)};
        // A null orderBy would leave rows unsorted; order_id2 keeps the list in the order that
        // swapRuleOrder maintains.
        Cursor cursor = database2.query("rules", projection, selection, selectionArgs, null, null, "order_id2");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RuleItem r = new RuleItem();
                    r.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    r.setReceivedMessage(cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
                    r.setReplyMessage(cursor.getString(cursor.getColumnIndexOrThrow("reply_message")));
                    // The column stores disabled, so 0 means the rule is enabled.
                    r.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("disabled"))==0);
                    // A rule that jumps with go_to_rule is never marked as having subrules; the
                    // lookup runs only when go_to_rule is null.
                    r.setHasSubrules(cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) && JsonFileReader.hasSubrules(database2, cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                    r.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
                    r.setMultipleReplies(cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies")));
                    rules.add(r);
                    // Both lists get the same instance, so later edits to an item show in both
                    // lists.
                    pendingItems.add(r);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // By default rows drag up or down and swipe left only.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT){
            private int fromPosition = -1;
            private int toPosition = -1;

            // With dragEnabled the swipe flags are 0, so a left swipe cannot delete while
            // reordering.
            @Override  public int getMovementFlags(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
                if (dragEnabled)
                    return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long press never starts a drag; a drag begins only when startDrag is called on
                // itemTouchHelper.
                return false;
            }

            // Moves the row on screen only; the lists keep their order until the drag ends, and
            // toPosition keeps the last target reached.
            @Override public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                toPosition=target.getAdapterPosition();
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                return true; // true if moved, false otherwise
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                switch (actionState) {
                    // Example: with rules [A,B,C,D], dragging B from 1 to 3 gives replaced D; B is
                    // removed, giving [A,C,D], then inserted at 3, giving [A,C,D,B]; the ids of B
                    // and D then go to swapRuleOrder.
                    case ItemTouchHelper.ACTION_STATE_IDLE:
                        // drag finished: persist the new order
                        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
                            // Dismissing an open undo snackbar first settles that pending
                            // deletion, so pendingItems matches rules before both are edited.
                            if (snackbar != null) snackbar.dismiss();
                            RuleItem replaced = rules.get(toPosition);
                            RuleItem item = rules.get(fromPosition);
                            rules.remove(item);
                            pendingItems.remove(item);
                            rules.add(toPosition, item);
                            pendingItems.add(toPosition, item);
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int orderId = item.getId();
                            int replacedOrderId = replaced.getId();
                            try {
                                BackupUtils.swapRuleOrder(database2, orderId, replacedOrderId);
                                Log.d("RuleActivity", "rule dragged from: " + fromPosition + " to: " + toPosition);
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_dragged");
                                analytics2.logEvent("rule_dragged", bundle);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                rules.clear();
                                pendingItems.clear();
                                loadRules();
                            }
                        }
                        // Reset so a tap or a drag that goes nowhere does not reuse the last
                        // drag's positions.
                        fromPosition = -1;
                        toPosition = -1;
                        break;
                    case ItemTouchHelper.ACTION_STATE_DRAG:
                        // Position when the drag starts; it is read back when the state returns to
                        // idle.
                        fromPosition = viewHolder.getAdapterPosition();
                        break;
                }
            }

            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                // Only view type 0 can be deleted; any other row is redrawn in place, which undoes
                // the swipe.
                if (viewHolder.getItemViewType()==0) {

                    final RuleItem item = rules.get(position);
                    final int id = item.getId();
                    // Removed from rules only; pendingItems keeps the item at its old index for
                    // undo.
                    rules.remove(position);
                    adapter.notifyItemRemoved(position);
                    // Rebinds the rows from the gap to the end, since their positions all moved
                    // down by one.
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                    if (snackbar!=null) snackbar.dismiss();
                    // Once the last row is gone, the soft keyboard is hidden if a view has focus.
                    if (rules.size()==0) {
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                    }

                    // the rule is only deleted from the database once the undo snackbar goes away without undo
                    snackbar = Snackbar.make(addFab, getResources().getString(R.string.rule_deleted), 6000).T(true).addCallback(new Snackbar.Callback() {
                            @Override public void onShown(Snackbar sb) {}

                            // DISMISS_EVENT_ACTION means undo: rules is rebuilt from pendingItems,
                            // which still holds the item. Any other close makes the deletion final
                            // in the database and in pendingItems. A new snackbar replacing this
                            // one sends DISMISS_EVENT_CONSECUTIVE, so the earlier deletion is
                            // saved first.
                            @Override public void onDismissed(Snackbar transientBottomBar, int event) {
                                switch (event) {
                                    case DISMISS_EVENT_ACTION:
                                        rules.clear();
                                        rules.addAll(pendingItems);
                                        adapter.notifyItemInserted(position);
                                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                                        // Restored rows at either end may be off screen, so the
                                        // list scrolls to them.
                                        if (position==0 || position==rules.size()-1) recyclerEmptyList.scrollToPosition(position);
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "subrule_deleted_undo");
                                        analytics2.logEvent("subrule_deleted_undo", bundle);
                                        break;
                                    case DISMISS_EVENT_MANUAL:
                                    case DISMISS_EVENT_CONSECUTIVE:
                                    case DISMISS_EVENT_SWIPE:
                                    case DISMISS_EVENT_TIMEOUT:
                                        pendingItems.remove(item);
                                        BackupUtils.deleteRule(database2, id);
                                        Bundle bundle2 = new Bundle();
                                        bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "subrule_deleted");
                                        analytics2.logEvent("subrule_deleted", bundle2);
                                        break;
                                }
                            }
                        })
                        .setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                        // Empty on purpose: tapping the action dismisses the snackbar with
                        // DISMISS_EVENT_ACTION, and onDismissed then does the restore.
                        @Override public void onClick(View view) {}
                        });
                    snackbar.show();
                } else adapter.notifyItemChanged(position);
            }
        };

        itemTouchHelper = new ItemTouchHelper(callback);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        // The adapter shares the rules list, so every change to rules above shows up once it is
        // notified.
        adapter = new RuleListAdapter(this, rules, this);
        adapter.notifyDataSetChanged();
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // A position from a stale tap may be past the end of rules; that tap is
                    // ignored.
                    if (rules.size()<=position) return;
                    // Item clicks and the add icon are turned off before the child screen starts,
                    // so a second tap does not open another one.
                    adapter.setItemsClickable(false);
                    addButtonIcon.setEnabled(false);
                    Intent intent = new Intent(getApplicationContext(), Rule.class);
                    intent.putExtra("position", position);
                    intent.putExtra("id", rules.get(position).getId());
                    intent.putExtra("ref_rule", ruleId);
                    intent.putExtra("premiumCache", isPremium);
                    // Opens this same screen for the tapped row with request code 2, passing its
                    // position, its id and this screen's ruleId as the parent.
                    startActivityForResult(intent, 2);
                } catch (Exception ignored) {}
            }
        });
        recyclerEmptyList.setHasFixedSize(false);
        recyclerEmptyList.setLayoutManager(mLayoutManager);
        recyclerEmptyList.setAdapter(adapter);
        // Attaching the helper turns on the drag and swipe handling defined in the callback above.
        itemTouchHelper.attachToRecyclerView(recyclerEmptyList);
    }

}
