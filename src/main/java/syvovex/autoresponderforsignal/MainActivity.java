/*
 * Runs the app's main screen around one SQLite "rules" table: the top-level rows are loaded into a
 * reorderable, swipe-to-delete list, and the editor, export and Pro screens report back through
 * onActivityResult keyed by the request codes below. Two lists share the same RuleItem objects:
 * rules drives the adapter, and pendingItems lags behind it so one swiped row can be restored
 * until its snackbar closes. The master switch mirrors a "paused" file plus notification access,
 * and broadcasts from elsewhere in the app move it, the free-reply count or the Pro screen.
 * Billing callbacks set premium, which gates the replies export and the free-replies button.
 * Consent leads to ad setup, and an optional biometric lock and a timed rating prompt run from
 * onCreate and onResume.
 */
package syvovex.autoresponderforsignal;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import app.adapters.RuleListAdapter;
import app.adapters.RuleListener;
import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.PurchaseState;
import app.rules.RuleItem;
import app.selterix.AdConfig;
import app.selterix.AutoResponderUtils;
import app.selterix.BackupUtils;
import app.selterix.JsonFileReader;
import app.selterix.SelteRixDialog;
import app.text.ItemClickListener;
import database.DatabaseHelper;

/**
 * The main screen: the top-level rules, the master on/off switch, the drawer to the other screens,
 * the add, not-working and free-replies buttons, and the prompts (rating, forced update, app lock,
 * consent).
 */
public class MainActivity extends AppCompatActivity implements RuleListener, BillingListener {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the editor and the three
     * CSV exports apart only by these values, so they must stay distinct.
     */
    static final int REQUEST_NEW_RULE = 1;
    static final int REQUEST_EDIT_RULE = 2;
    static final int REQUEST_EXPORT_RULES = 3;
    static final int REQUEST_EXPORT_REPLIES = 4;
    static final int REQUEST_EXPORT_REPLACEMENTS = 5;

    FirebaseAnalytics analytics;
    FirebaseRemoteConfig remoteConfig;
    ConsentInformation consentInfo;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context themedContext;
    /**
     * False until onPurchasesChanged finds an active subscription; passed to the editor as
     * premiumCache and checked before the replies export.
     */
    boolean premium = false;
    /**
     * Set in onResume when either reply counter is above zero; the rating prompt waits for it.
     */
    boolean hasReplied = false;
    CompoundButton enableSwitch;
    EmptyRecyclerView rulesList;
    FloatingActionButton fab;
    Button diamondsButton;
    Dialog dialog;
    Dialog promoDialog;
    OnBackPressedCallback backCallback;

    private DrawerLayout drawerLayout;
    private SQLiteDatabase database;
    private final List<RuleItem> rules = new ArrayList<>();
    /** Shadow of rules that still holds a swiped row until its undo snackbar closes. */
    private final List<RuleItem> pendingItems = new ArrayList<>();
    private RuleListAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private Snackbar snackbar;
    private boolean swipeDisabled;
    private SelteRixDialog selteRixHelper;
    private PurchaseState purchaseState;
    private BillingManager billingManager;
    /**
     * Main-thread handler; the remote-config fetch is posted here so it runs after onCreate has
     * returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The analytics event at the end records the user's tap, so "switch_on" is logged
                // even when the switch is flipped back here for lack of access.
                if (hasNotificationAccess()) {
                    AutoResponderUtils.resume(MainActivity.this);
                } else {
                    // Without notification access nothing can be answered: the user is sent to
                    // the setting and the responder stays paused.
                    AutoResponderUtils.pause(MainActivity.this);
                    // Goes through setSwitchChecked so that turning the switch off does not
                    // re-enter this listener and pause a second time.
                    setSwitchChecked(false);
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, R.string.could_not_find_setting, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                AutoResponderUtils.pause(MainActivity.this);
            }
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, isChecked ? "switch_on" : "switch_off");
            analytics.logEvent(isChecked ? "switch_on" : "switch_off", params);
        }
    };

    /** State changes from the tile and Tasker (<pkg>.updateui, extra paused). */
    private final BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a "paused" extra, the default !isRunning() makes the switch simply show the
            // current state; with paused=true it is unchecked.
            setSwitchChecked(!intent.getBooleanExtra("paused", !isRunning()));
        }
    };

    /** New free-reply balance (<pkg>.UPDATE_FREE_REPLIES, extra diamonds). */
    private final BroadcastReceiver freeRepliesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // Only intents with extras are used, and a missing "diamonds" value falls back to
                // the stored "dmnds" count.
                showDiamonds(intent.getExtras().getLong("diamonds", prefs.getLong("dmnds", 0)));
            }
        }
    };

    /** The Tasker screens ask for the purchase page through this broadcast. */
    private final BroadcastReceiver goProReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openProPage(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are set before any fetch so remoteConfig.getBoolean in onResume has a value on
        // the first launch.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        themedContext = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);
        // Opened through the application context, so the database is not tied to this activity's
        // lifetime.
        database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Its handler closes the start drawer.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        };
        // DrawerToggle also receives this activity as a second argument.
        DrawerToggle toggle = new DrawerToggle(this, this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The drawer closes before the target opens, so it is shut when the user comes
                // back.
                drawerLayout.closeDrawer(GravityCompat.START);
                openDrawerItem(item.getItemId());
                return true;
            }
        });

        enableSwitch = findViewById(R.id.enable_switch);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new DialogClickListener(this));
        findViewById(R.id.not_working_button).setOnClickListener(new NotWorkingButtonListener(this));
        diamondsButton = findViewById(R.id.diamonds_button);
        diamondsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupSelteRix();
            }
        });

        // rulesList must be assigned before setupRulesList, which attaches the adapter and the
        // touch helper to it.
        rulesList = findViewById(R.id.rules_list);
        setupRulesList();

        // PurchaseState is built first because BillingManager is handed its purchase listener.
        purchaseState = new PurchaseState(this);
        billingManager = new BillingManager(this, purchaseState.getPurchaseListener());

        // All three receivers are unregistered in onDestroy, so each registration here must stay
        // unconditional to match.
        registerAppReceiver(updateUiReceiver, getPackageName() + ".updateui");
        registerAppReceiver(freeRepliesReceiver, getPackageName() + ".UPDATE_FREE_REPLIES");
        registerAppReceiver(goProReceiver, "syvovex.autoresponderforsignal.gopro");

        // The lock prompt shows only when the "applock" preference is on and only in onCreate, not
        // on each resume.
        if (prefs.getBoolean("applock", false)) {
            showAppLock();
        }
        requestConsentInfo();
        handler.post(new RemoteConfigFetcher(this));
        // Covers a launch whose intent already asks for the purchase page; later intents arrive
        // through onNewIntent.
        handlePurchaseExtra(getIntent());
    }

    /** Registers for a broadcast that only this app sends. */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        // From API 33 the not-exported flag is passed so the receiver accepts broadcasts from this
        // app only; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent instead of the one that started the
        // activity.
        setIntent(intent);
        handlePurchaseExtra(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-synced on each resume because notification access can be granted or withdrawn in
        // system settings while the app is in the background.
        setSwitchChecked(isRunning());
        hasReplied = prefs.getLong("reply_count_contact", 0) + prefs.getLong("reply_count_group", 0) > 0;
        // Read again here so getMovementFlags picks up a change made in settings without
        // rebuilding the list.
        swipeDisabled = prefs.getBoolean("disable_swipe_to_delete", false);
        // Shown only to non-premium users while the remote flag free_replies_enabled is on.
        diamondsButton.setVisibility(!premium && remoteConfig.getBoolean("free_replies_enabled") ? View.VISIBLE : View.GONE);
        showDiamonds(prefs.getLong("dmnds", 0));
        maybeShowRatingPrompt();
        // Only a helper that has already been created is asked for a pending reward; none is made
        // here.
        if (selteRixHelper != null) {
            selteRixHelper.showPendingReward();
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver was registered in onCreate.
        unregisterReceiver(updateUiReceiver);
        unregisterReceiver(freeRepliesReceiver);
        unregisterReceiver(goProReceiver);
        // Dismissing routes a still-open swipe to the delete branch of its snackbar callback.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (selteRixHelper != null) {
            selteRixHelper.release();
        }
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    // ### Rules list ###

    private void loadRules() {
        // Both lists are rebuilt from the same RuleItem objects, so identity lookups between them
        // match until a row is swiped.
        rules.clear();
        pendingItems.clear();
        String[] projection = {"_id", "received_message", "reply_message", "label", "disabled", "go_to_rule", "multiple_replies"};
        // Only rules that are not subrules are listed, in ascending order_id2.
        Cursor cursor = database.query("rules", projection, "subrule_of IS NULL", null, null, null, "order_id2");
        while (cursor.moveToNext()) {
            RuleItem r = new RuleItem();
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            r.setId(id);
            r.setReceivedMessage(cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
            r.setReplyMessage(cursor.getString(cursor.getColumnIndexOrThrow("reply_message")));
            r.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("disabled")) == 0);
            // A row counts as having a submenu only when go_to_rule is NULL and
            // JsonFileReader.isReferenced also holds for its id.
            r.setHasSubmenu(cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) && JsonFileReader.isReferenced(database, id));
            r.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
            r.setMultipleReplies(cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies")));
            rules.add(r);
            pendingItems.add(r);
        }
        cursor.close();
    }

    private void setupRulesList() {
        loadRules();
        adapter = new RuleListAdapter(this, rules, this);
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Guards against clicks that arrive with a stale or NO_POSITION index after a
                // removal.
                if (position < 0 || position >= rules.size()) {
                    return;
                }
                Intent intent = new Intent(getApplicationContext(), Rule.class);
                intent.putExtra("position", position);
                intent.putExtra("id", rules.get(position).getId());
                intent.putExtra("premiumCache", premium);
                // The editor gets both the list position and the database id, and its answer comes
                // back under REQUEST_EDIT_RULE.
                startActivityForResult(intent, REQUEST_EDIT_RULE);
            }
        });

        RowDragCallback callback = new RowDragCallback(ItemTouchHelper.LEFT) {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // With swipe-to-delete off, rows can still be dragged up and down, but the swipe
                // flags are zero.
                if (swipeDisabled) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            void onDragged(int from, int to) {
                moveRule(from, to);
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // getAdapterPosition can be NO_POSITION (-1); swipeRule's range check drops that
                // case.
                swipeRule(viewHolder.getAdapterPosition());
            }
        };
        itemTouchHelper = new ItemTouchHelper(callback);
        rulesList.setLayoutManager(new LinearLayoutManager(this));
        rulesList.setAdapter(adapter);
        rulesList.setEmptyView(findViewById(R.id.recycler_empty_view));
        // Attached last, after the layout manager and adapter are in place.
        itemTouchHelper.attachToRecyclerView(rulesList);
    }

    /** Saves a finished drag: the dragged rule takes the target's place in order_id2. */
    void moveRule(int from, int to) {
        // Settles any open swipe before the order changes.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Example: with [A, B, C] and a drag from 0 to 2, replaced is C and item is A; the list
        // becomes [B, C, A], and the ids of A and C go to BackupUtils.swapRuleOrder.
        RuleItem replaced = rules.get(to);
        RuleItem item = rules.get(from);
        rules.remove(item);
        rules.add(to, item);
        // The dismissed snackbar settles its deletion later, so the shadow list is copied from rules.
        pendingItems.clear();
        pendingItems.addAll(rules);
        adapter.notifyDataSetChanged();
        BackupUtils.swapRuleOrder(database, item.getId(), replaced.getId());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_dragged");
        analytics.logEvent("rule_dragged", bundle);
    }

    /** Removes a swiped rule from the list; the database row goes once the undo snackbar closes without undo. */
    void swipeRule(final int position) {
        // A position outside the list, such as -1 from a row that is already gone, is ignored.
        if (position < 0 || position >= rules.size()) {
            return;
        }
        // The rule leaves only rules; pendingItems still holds it at its old index, which is what
        // the undo restores.
        final RuleItem item = rules.remove(position);
        adapter.notifyItemRemoved(position);
        // Rebinds the rows below the gap so the positions they show stay in line with the list.
        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
        if (snackbar != null) {
            // Closing an earlier snackbar sends its rule to the delete branch, so only the latest
            // swipe can be undone.
            snackbar.dismiss();
        }
        // Custom duration of 6000 ms, passed as milliseconds.
        snackbar = Snackbar.make(findViewById(R.id.background), getString(R.string.rule_deleted), 6000)
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // An undo tap dismisses the snackbar with DISMISS_EVENT_ACTION; timeout, a
                        // swipe-away, a manual dismiss or a newer snackbar take the delete branch
                        // instead.
                        if (event == DISMISS_EVENT_ACTION) {
                            rules.clear();
                            // rules is rebuilt from pendingItems, which puts the swiped rule back
                            // at its old index.
                            rules.addAll(pendingItems);
                            adapter.notifyItemInserted(position);
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                            // The restored row is scrolled into view only when it is the first or
                            // the last one.
                            if (position == 0 || position == rules.size() - 1) {
                                rulesList.scrollToPosition(position);
                            }
                        } else {
                            pendingItems.remove(item);
                            // The database row is removed only now, after the undo window has
                            // closed.
                            BackupUtils.deleteRule(database, item.getId());
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_deleted");
                            analytics.logEvent("rule_deleted", bundle);
                        }
                    }
                })
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
        snackbar.show();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Null before setupRulesList has run.
        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(holder);
        }
    }

    /** Opens the editor for a new rule. */
    void addNewRule() {
        // Settles any open swipe before the editor takes over.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        Intent intent = new Intent(getApplicationContext(), Rule.class);
        // No id extra is sent here, unlike an edit.
        intent.putExtra("premiumCache", premium);
        startActivityForResult(intent, REQUEST_NEW_RULE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or file picker, or a result without data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Export results carry the document Uri chosen in the system file picker; the request code
        // picks which table is written to it.
        if (requestCode == REQUEST_EXPORT_RULES || requestCode == REQUEST_EXPORT_REPLIES || requestCode == REQUEST_EXPORT_REPLACEMENTS) {
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            if (requestCode == REQUEST_EXPORT_RULES) {
                BackupUtils.exportAllRules(this, false, uri);
            } else if (requestCode == REQUEST_EXPORT_REPLIES) {
                BackupUtils.exportAllRepliesSent(this, uri);
            } else {
                BackupUtils.exportAnswerReplacements(this, uri);
            }
            return;
        }
        // The editor can ask for the purchase page instead of returning a rule.
        if (data.getBooleanExtra("show_purchase_dialog", false)) {
            openProPage(false);
            return;
        }
        String id = data.getStringExtra("id");
        if (id == null) {
            return;
        }
        // The editor must return the id as a decimal string; Integer.parseInt throws on anything
        // else.
        int ruleId = Integer.parseInt(id);
        // Only the presence of deletePosition matters; the rule is found again by id, so a shifted
        // position does no harm.
        if (data.getStringExtra("deletePosition") != null) {
            int index = indexOfRule(ruleId);
            if (index >= 0) {
                // The rule is removed from both lists so a later undo cannot bring it back.
                pendingItems.remove(rules.remove(index));
                adapter.notifyItemRemoved(index);
                adapter.notifyItemRangeChanged(index, adapter.getItemCount());
            }
            return;
        }
        RuleItem item = new RuleItem();
        item.setId(ruleId);
        item.setReceivedMessage(data.getStringExtra("received_message"));
        item.setReplyMessage(data.getStringExtra("reply_message"));
        item.setEnabled(data.getBooleanExtra("enabled", true));
        item.setHasSubmenu(data.getBooleanExtra("hasSubmenu", false));
        item.setLabel(data.getStringExtra("label"));
        item.setMultipleReplies(data.getStringExtra("multipleReplies"));
        int index = indexOfRule(ruleId);
        // An id missing from the list is treated as new, so an edited rule that was never listed
        // is appended instead of lost.
        if (data.getBooleanExtra("newRule", false) || index < 0) {
            rules.add(item);
            pendingItems.add(item);
            // New rules go to the end, matching the bottom of the order_id2 sort in loadRules.
            adapter.notifyItemInserted(rules.size() - 1);
            rulesList.scrollToPosition(rules.size() - 1);
            prefsEditor.putBoolean("rule_added", true).apply();
            Bundle bundle = new Bundle();
            String event = data.getBooleanExtra("is_first_rule", false) ? "first_rule_added" : "rule_added";
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);
            analytics.logEvent(event, bundle);
        } else {
            // The shadow index is looked up before rules.set replaces the old object, while both
            // lists still hold the same instance.
            int pendingIndex = pendingItems.indexOf(rules.get(index));
            rules.set(index, item);
            if (pendingIndex >= 0) {
                pendingItems.set(pendingIndex, item);
            }
            adapter.notifyItemChanged(index);
        }
    }

    private int indexOfRule(int ruleId) {
        // Linear scan by database id that returns the first match, or -1 when none is found.
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).getId() == ruleId) {
                return i;
            }
        }
        return -1;
    }

    // ### Master switch ###

    boolean hasNotificationAccess() {
        String listeners = android.provider.Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        // The setting holds the enabled listener components; a substring match on the package name
        // counts as access, and a null value as none.
        return listeners != null && listeners.contains(getPackageName());
    }

    /** Running means not paused and allowed to read notifications. */
    boolean isRunning() {
        // Only the presence of a "paused" file in the app's files directory counts, not its
        // contents.
        return !getFileStreamPath("paused").exists() && hasNotificationAccess();
    }

    private void setSwitchChecked(boolean checked) {
        // The listener is detached so a change made in code does not pause, resume, open settings
        // or log an event.
        enableSwitch.setOnCheckedChangeListener(null);
        enableSwitch.setChecked(checked);
        enableSwitch.setOnCheckedChangeListener(switchListener);
    }

    // ### Drawer and options menu ###

    private void openDrawerItem(int itemId) {
        Class<?> target = null;
        if (itemId == R.id.nav_settings) {
            target = Settings.class;
        } else if (itemId == R.id.nav_test) {
            target = TestActivity.class;
        } else if (itemId == R.id.nav_reply_history) {
            target = ReplyHistory.class;
        } else if (itemId == R.id.nav_answer_replacements) {
            target = AnswerReplacements.class;
        } else if (itemId == R.id.nav_pro) {
            // Pro opens through openProPage and target stays null, so only one screen starts.
            openProPage(false);
        } else if (itemId == R.id.nav_not_working) {
            target = NotWorking.class;
        } else if (itemId == R.id.nav_battery) {
            target = BatteryActivity.class;
        } else if (itemId == R.id.nav_tasker) {
            target = Tasker.class;
        } else if (itemId == R.id.nav_about) {
            target = About.class;
        }
        // An id not handled above leaves target null and does nothing.
        if (target != null) {
            startActivity(new Intent(getApplicationContext(), target));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_export_rules) {
            createCsvDocument("rules.csv", REQUEST_EXPORT_RULES);
            return true;
        } else if (id == R.id.action_export_replies) {
            // The replies export needs premium; the rules and replacements exports do not.
            if (premium) {
                createCsvDocument("replies_sent.csv", REQUEST_EXPORT_REPLIES);
            } else {
                openProPage(false);
            }
            return true;
        } else if (id == R.id.action_export_replacements) {
            createCsvDocument("answer_replacements.csv", REQUEST_EXPORT_REPLACEMENTS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createCsvDocument(String name, int requestCode) {
        // The system file picker lets the user choose where the file goes, with the given name
        // suggested; the chosen Uri returns to onActivityResult under requestCode.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Shown when no app on the device can handle the create-document request.
            Toast.makeText(this, R.string.could_not_find_setting, Toast.LENGTH_LONG).show();
        }
    }

    // ### Purchases and free replies ###

    void openProPage(boolean fromLimit) {
        Intent intent = new Intent(getApplicationContext(), Pro.class);
        // The Tasker screens send the extra and the gopro broadcast for one request: one Pro screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        Bundle bundle = new Bundle();
        // fromLimit only changes the analytics event name; every call in this class passes false.
        String event = fromLimit ? "pro_from_daily_limit" : "pro_from_main";
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);
        analytics.logEvent(event, bundle);
    }

    private void handlePurchaseExtra(Intent intent) {
        if (intent != null && intent.getBooleanExtra("show_purchase_dialog", false)) {
            // The extra is removed so a later look at the same Intent object does not open the Pro
            // screen again.
            intent.removeExtra("show_purchase_dialog");
            openProPage(false);
        }
    }

    void setupSelteRix() {
        // Created on first use and then reused; initAds may already have created it.
        if (selteRixHelper == null) {
            selteRixHelper = new SelteRixDialog(this, remoteConfig);
        }
        selteRixHelper.show();
    }

    private void showDiamonds(long diamonds) {
        diamondsButton.setText(String.valueOf(diamonds));
    }

    @Override
    public void onBillingConnected() {
        billingManager.queryPurchases();
    }

    @Override
    public void onBillingError(int responseCode) {
        // A billing error clears premium for this session, so the premium-gated actions go to the
        // Pro screen.
        premium = false;
    }

    @Override
    public void onPurchasesChanged() {
        premium = purchaseState.hasActiveSubscription();
        // Only hides the button; when premium is false, onResume decides whether it is shown.
        if (premium) {
            diamondsButton.setVisibility(View.GONE);
        }
    }

    // ### Consent and ads ###

    private void requestConsentInfo() {
        // Requests are marked as not for users under the age of consent; the results go to the two
        // listener classes.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(this, params, new ConsentStatusListener(this), new ConsentErrorListener(this));
    }

    /** Shows the consent form only while consent is required; ads start once it is obtained. */
    void requestConsent() {
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                // Status is checked again after loading, and a finishing activity gets no form.
                if (consentInfo.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED || isFinishing()) {
                    return;
                }
                consentForm.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        // Ads start only when consent ended up OBTAINED; a dismissal without it
                        // leaves them off.
                        if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                            utils.ConsentState.obtained = true;
                            initAds();
                        }
                    }
                });
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
            }
        });
    }

    void initAds() {
        // Runs after consent is obtained, from the form's dismiss callback.
        AdConfig.initAds(this);
        // The helper and its ad services are created here only when none exists yet and
        // free_replies_enabled is on.
        if (selteRixHelper == null && remoteConfig.getBoolean("free_replies_enabled")) {
            selteRixHelper = new SelteRixDialog(this, remoteConfig);
            selteRixHelper.initAdServices();
        }
    }

    // ### App lock ###

    private void showAppLock() {
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricAuthCallback(this));
        // Accepts either the device credential or a weak biometric; BiometricAuthCallback handles
        // the result.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.unlock_app))
                .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build();
        prompt.authenticate(promptInfo);
    }

    // ### Rating prompt ###

    /** Asks for a rating once the app has replied, until the user has rated, at most every 16 hours. */
    private void maybeShowRatingPrompt() {
        // Example: rated false, a reply already sent, and rate_next_timestamp of 0 or in the past
        // lets the prompt through.
        if (!hasReplied || prefs.getBoolean("rated", false) || System.currentTimeMillis() < prefs.getLong("rate_next_timestamp", 0)) {
            return;
        }
        // 16 * 60 * 60 * 1000 = 57,600,000 ms, which fits in an int; the next time is saved before
        // the dialog shows, so "not now" or a dismissal also waits 16 hours.
        prefsEditor.putLong("rate_next_timestamp", System.currentTimeMillis() + 16 * 60 * 60 * 1000).apply();
        AlertDialog ratingDialog = new MaterialAlertDialogBuilder(themedContext)
                .setTitle(R.string.rate_title)
                .setView(R.layout.rate_dialog)
                .setPositiveButton(R.string.rate, new RatingClickListener(this))
                .setNegativeButton(R.string.not_now, new CancelClickListener(this))
                .create();
        ratingDialog.show();
        // Dialog buttons exist only after show(), so they are looked up after it; the rate button
        // starts disabled.
        ratingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        RatingBar ratingBar = ratingDialog.findViewById(R.id.ratingBar);
        if (ratingBar != null) {
            // The rating-bar listener is given the dialog, so it can reach its buttons.
            ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this, ratingDialog));
        }
    }
}
