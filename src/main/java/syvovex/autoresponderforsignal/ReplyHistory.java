/*
 * Shows the auto-reply history stored in the reply_stats table, narrowed to one rule when the
 * launching intent carries "rule_id" and to one messenger package picked from a dialog. onCreate
 * sets up the window, reads the rule id, opens the writable database through the DatabaseHelper
 * singleton and calls loadHistory. loadHistory rebuilds the shared replies list and a new adapter
 * on every call. The ruleId and packageFilter fields are read by both loadHistory and
 * deleteRecords, so deletions use the same rule and package scope as the list. Menu actions
 * refresh the list, change the package filter or delete everything in scope; tapping a row opens
 * details with a single-row delete.
 */
package syvovex.autoresponderforsignal;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.text.ItemClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import database.DatabaseHelper;

import org.apache.commons.lang3.StringUtils;

import app.history.ReplyHistoryAdapter;
import app.history.ReplyHistoryItem;
import app.selterix.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ReplyHistory extends AppCompatActivity {

    private ReplyHistoryAdapter adapter;
    private EmptyRecyclerView recyclerView;
    /**
     * Raw list of ReplyHistoryItem objects, so each get needs a cast; click positions from the
     * adapter index straight into it, so it must stay aligned with what the adapter shows.
     */
    private ArrayList replies;
    private SharedPreferences preferences;

    private Menu menu;
    private ContextThemeWrapper dialogContext;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Set in onCreate: the "rule_id" extra when present, else -1, which means every rule.
     */
    private int ruleId;
    /**
     * A value that trims to empty means no package filter; the package picker offers this same " "
     * entry so the user can return to the unfiltered view.
     */
    private String packageFilter = " ";

    public ReplyHistory() {
        replies = new ArrayList();
    }

    //Delete all entries
    private void deleteAll() {
        // With -1 no _id condition is built, so the scope comes only from ruleId and
        // packageFilter; with ruleId -1 and a blank filter that is the whole table.
        deleteRecords(-1);
    }

    /**
     * With id >= 0 only that row is removed. Otherwise the current rule is used if ruleId >= 0
     * (0 is an unsaved rule, which has no rows), else (-1) every rule. With no rule and no
     * package, where stays null and the whole reply_stats table is cleared, test rows included,
     * since no is_test_message condition is added here.
     */
    private void deleteRecords(int id) { //Delete all records if id < 0
        String where = null;

        final ArrayList args = new ArrayList();

        if (id >= 0) {
            args.add("" + id);
            where = "_id = ?";
        } else if (ruleId >= 0) {
            args.add("" + ruleId);
            where = "rule_id = ?";
        }

        // Also applied to single-row deletes; a tapped row was loaded under the current
        // packageFilter, because every change of the filter is followed by loadHistory, so the
        // extra condition still matches it.
        if(!packageFilter.trim().isEmpty()) {
            if(where == null) where = "messenger_package_name = ?";
            else where += " AND messenger_package_name = ?";
            args.add("" + packageFilter);
        }

        // Argument order matches the placeholders: the _id or rule_id value first, the package
        // last; with no conditions the array is empty and where stays null.
        final String[] sqlWhereArgs = (String[]) args.toArray(new String[0]);

        // The delete runs in a transaction that is committed only if delete returns normally;
        // endTransaction in finally rolls back if it throws.
        database.beginTransaction();
        try {
            database.delete("reply_stats", where, sqlWhereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Clears replies, fills it from one query under the current rule and package filter, then
     * builds a new adapter, layout manager and click listener and attaches them to the
     * RecyclerView, replacing whatever was attached before.
     */
    private void loadHistory() {

        //Clear previously loaded entries
        replies.clear();

        //Retrieve the latest 500 non-test records from table
        final String[] projection = {
                "_id",
                "messenger_package_name",
                "rule_id",
                "timestamp",
                "contact_name",
                "is_group",
                "group_participant",
                "received_message",
                "reply_message",
                "multiple_reply_number",
                "priority",
                "is_test_message"
        };

        String filter = "is_test_message = 0";
        String[] selectionArgs = null;

        // The rule id is an int, so concatenating it cannot inject text; -1 from onCreate shows
        // every rule, while 0 (an unsaved rule) shows only its own rows.
        if(ruleId >= 0) filter += " AND rule_id = " + ruleId;
        if(!packageFilter.trim().isEmpty()) {
            filter += " AND messenger_package_name = ?";
            selectionArgs = new String[]{packageFilter};
        }

        // query places this string after ORDER BY, so the LIMIT goes along with it: with 700
        // matching rows, the 500 with the highest _id are loaded, newest first.
        final String sortOrder = "_id DESC LIMIT 500";

        final Cursor cursor = database.query( "reply_stats", projection, filter, selectionArgs, null, null, sortOrder);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ReplyHistoryItem r = new ReplyHistoryItem();
                    r.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id") ) );
                    r.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("messenger_package_name") ) );
                    r.setRuleId(cursor.getInt(cursor.getColumnIndexOrThrow("rule_id") ) );
                    r.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp") ) );
                    r.setContactName(cursor.getString(cursor.getColumnIndexOrThrow("contact_name") ) );
                    // Only a stored 1 counts as a group; 0 or any other value gives false.
                    r.setGroup(cursor.getInt(cursor.getColumnIndexOrThrow("is_group") ) == 1 ? true : false);
                    r.setGroupParticipant(cursor.getString(cursor.getColumnIndexOrThrow("group_participant") ) );
                    r.setReceivedMessage(cursor.getString(cursor.getColumnIndexOrThrow("received_message") ) );
                    r.setReplyMessage(cursor.getString(cursor.getColumnIndexOrThrow("reply_message") ) );
                    r.setMultipleReplyNumber(cursor.getInt(cursor.getColumnIndexOrThrow("multiple_reply_number") ) );
                    r.setPriority(cursor.getInt(cursor.getColumnIndexOrThrow("priority") ) );
                    replies.add(r);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //Layout Manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        //Adapter
        adapter = new ReplyHistoryAdapter(this, replies);
        adapter.notifyDataSetChanged(); //Notify that data has been loaded

        //Event when item is clicked
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                // Any exception while building or showing the details dialog is printed and
                // swallowed, so a bad position leaves the list unchanged.
                try {
                    final StringBuilder r = new StringBuilder();

                    r.append(ReplyHistory.this.getResources().getString(R.string.rule_id)).append(": ")
                            .append(((ReplyHistoryItem) replies.get(position)).getRuleId())
                            .append("\n").append("Package name: ").append(((ReplyHistoryItem) replies.get(position)).getPackageName());


                    new MaterialAlertDialogBuilder(dialogContext)
                            .setTitle(ReplyHistory.this.getResources().getString(R.string.details))
                            .setMessage(r)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.cancel();
                                }
                            }).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                            // The row id must be read before replies.remove, because after the
                            // removal the same position refers to the next item.
                            deleteRecords(((ReplyHistoryItem) replies.get(position)).getId());
                            replies.remove(position);
                            adapter.notifyItemRemoved(position);
                            // Rebinds every row from the removed position to the end, so later
                            // rows get their new positions for future clicks.
                            adapter.notifyItemRangeChanged( position, adapter.getItemCount() );
                        }
                    })
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //RecyclerView
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_history);

        //Action bar back arrow
        if(getSupportActionBar() != null) {
            final Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0f);
        }

        //Change navigation bar color of devices that support it (API 27+)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Keeps only the night-mode bits of uiMode, so other configuration flags cannot affect
            // the comparison.
            final int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (uiMode == Configuration.UI_MODE_NIGHT_NO
                    || uiMode == Configuration.UI_MODE_NIGHT_UNDEFINED) {
                // Night mode is not active: use dark status and navigation bar icons
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            final TypedValue typedValue = new TypedValue();
            final Resources.Theme theme = getTheme();
            theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true);

            // windowBackground may resolve to a drawable rather than a color; only a color int is
            // used as the navigation bar color.
            if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                getWindow().setNavigationBarColor(typedValue.data);
            }
        }

        final Bundle extras = getIntent().getExtras();

        // Without the extra, ruleId -1 shows every rule and the default title is kept.
        if(extras != null && extras.containsKey("rule_id")) {
            ruleId = extras.getInt("rule_id");
            setTitle( getResources().getString(R.string.rule) + " " +  ruleId);
        } else {
            ruleId = -1;
        }

        //Initialize variables and database
        dialogContext = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dbHelper = DatabaseHelper.getInstance( getApplicationContext() );
        // A writable handle is needed because this screen deletes rows as well as reading them.
        database = dbHelper.getWritableDatabase();

        recyclerView = findViewById(R.id.recycler_view_reply_history);
        final View emptyView = findViewById( R.id.empty_history_view );
        recyclerView.setEmptyView(emptyView);

        //Initialize and load history
        loadHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reply_history, menu);

        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            //Finish the activity
            finish();
            return true;
        } else if (id == R.id.action_refresh) {
            // Falls through to the super call at the end instead of returning true.
            loadHistory();
        } else if (id == R.id.specific_version) {
            Set<String> packageSet;

            try {
                // getStringSet's result is copied because SharedPreferences forbids changing the
                // returned set, and " " is added to it below; any exception gives an empty set.
                packageSet = new HashSet<>(Objects.requireNonNull(preferences.getStringSet("package_name_set",
                        new HashSet<>())));
            } catch (Exception e){
                packageSet = new HashSet<>();
                e.printStackTrace();
            }

            final String title;

            // With no packages the dialog shows only this title and no items, and OK changes
            // nothing.
            if(packageSet.size() == 0) {
                title = getString(R.string.no_notifications_received_yet);
            } else {
                packageSet.add(" ");
                title = getString(R.string.choose_signal_version);
            }

            // HashSet gives no defined order, so the entries appear unsorted; displayNames stays
            // index-aligned with packageNames.
            final CharSequence[] packageNames = packageSet.toArray(new CharSequence[0]);
            final CharSequence[] displayNames = packageNames.clone();

            for(int i = 0; i < displayNames.length; i++) {
                // The part before the first '@' is passed to AppUtils.getAppName and the remaining
                // parts are joined back, so "pkg@x" is shown as the app name followed by "@x"; " "
                // contains no '@' and stays a single part.
                final String split[] = StringUtils.split(displayNames[i].toString(),'@');
                split[0] = AppUtils.getAppName(this, split[0]);
                displayNames[i] = TextUtils.join("@",split);
            }

            // A one-element array lets the anonymous listener change the choice; it stays 0 if the
            // current filter is not among the entries.
            final int selectedIndex[] = {0};

            for(int i = 0; i < packageNames.length; i++) {
                if(packageNames[i].equals(packageFilter)) {
                    selectedIndex[0] = i;
                    break;
                }
            }

            final ContextThemeWrapper dialogContext = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);

            new MaterialAlertDialogBuilder(dialogContext)
                    .setTitle(title)
                    .setSingleChoiceItems(displayNames, selectedIndex[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedIndex[0] = which;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(packageNames.length > 0) {
                                // Indexes packageNames, not displayNames, so the filter holds the
                                // raw stored string that the queries compare against.
                                packageFilter = packageNames[selectedIndex[0]].toString();
                                loadHistory();
                            }
                            dialogInterface.cancel();
                        }
                    })
                    .show();
            return true;
        } else if(id == R.id.action_delete) {
            new MaterialAlertDialogBuilder(dialogContext)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.delete_reply_history_info))
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                            // Deletes every row matching the current rule and package filter, test
                            // rows included, not only the 500 shown, then reloads the list.
                            deleteAll();
                            loadHistory();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.cancel();
                        }
                    }).show();
        }

        // Refresh and delete reach this line too, so their result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

}
