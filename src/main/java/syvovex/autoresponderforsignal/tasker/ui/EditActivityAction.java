/*
 * Lets the user pick a rule-management action for a plugin host app and returns it as a result
 * Intent. The screen lists the stored reply rules and offers pause, unpause, toggle, add, delete
 * and direct-reply actions, plus per-rule enable, disable, toggle and edit. Each chosen action
 * ends in returnResult, which builds the settings bundle through TaskerBundles, adds a blurb and
 * host extras, sets RESULT_OK and finishes. The unlocked flag gates all of this; only
 * enableButtons sets it, once the billing callbacks confirm an active subscription, and otherwise
 * showProRequiredDialog offers to leave or go PRO. Adding and editing a rule run through
 * TaskerAddEditRule, and onActivityResult forwards its returned extras to returnResult.
 */
package syvovex.autoresponderforsignal.tasker.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import activities.BaseTaskerActivity;
import app.adapters.RuleListAdapter;
import app.adapters.TextArrayAdapter;
import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.PurchaseState;
import app.tasker.PluginIntentHelper;
import app.tasker.TaskerBundles;
import database.DatabaseHelper;
import app.text.ItemClickListener;
import plugin.ResultExtrasHelper;
import app.rules.ActionOption;
import app.rules.RuleItem;
import app.selterix.AppUtils;
import utils.RuleHelper;

import java.util.ArrayList;

import syvovex.autoresponderforsignal.EmptyRecyclerView;
import syvovex.autoresponderforsignal.MainActivity;
import syvovex.autoresponderforsignal.R;
import syvovex.autoresponderforsignal.tasker.TaskerAddEditRule;

/**
 * Plugin edit screen that also serves as the BillingListener of its own BillingManager, so
 * purchase state changes arrive here and switch the screen between locked and unlocked.
 */
public final class EditActivityAction extends BaseTaskerActivity implements BillingListener {
    /**
     * List of rules loaded from the database; its empty view is shown while the adapter holds no
     * rows.
     */
    private EmptyRecyclerView recyclerView;
    /**
     * Adapter over the rules list; built in loadRules, which also sets its click listener.
     */
    private RuleListAdapter ruleAdapter;
    Button pauseButton, unpauseButton, toggleButton, addRuleButton, deleteRuleButton, directReplyButton;
    /**
     * Rules in database order. The adapter is built over this list, and item click positions index
     * into it, so its order must match what is displayed.
     */
    private final ArrayList rules = new ArrayList();
    /**
     * Filled with the same RuleItem objects as rules while loading.
     */
    private final ArrayList allRules = new ArrayList();
    /**
     * Request code for TaskerAddEditRule in add mode. Because the field is final and set from a
     * constant, it can serve as a case label in onActivityResult.
     */
    final int addRuleRequest = 1;
    /**
     * Request code for TaskerAddEditRule in edit mode, matched by its case in onActivityResult.
     */
    final int editRuleRequest = 2;
    /**
     * Holds the rule id returned by an edit; onActivityResult assigns it only in the edit case.
     */
    String ruleId;
    /**
     * Billing manager created in onCreate with licenseChecker's purchase listener; released in
     * onDestroy and asked to requery purchases in onResume.
     */
    private BillingManager ruleController;
    /**
     * Shared helper from DatabaseHelper.getInstance, used only to open the writable database.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Writable database that loadRules queries, and that RuleHelper.hasSubrules receives.
     */
    private SQLiteDatabase database;
    /**
     * Cursor over the rules query; loadRules closes it once every row has been read.
     */
    private Cursor cursor;
    /**
     * Purchase state whose hasActiveSubscription answer decides whether the screen unlocks.
     */
    private PurchaseState licenseChecker;
    /**
     * Kept in a field so a second pro dialog is not stacked and so enableButtons can dismiss it
     * after a purchase is confirmed.
     */
    private AlertDialog proDialog;
    // set once the PRO purchase is confirmed; all actions are ignored until then
    private boolean unlocked = false;
    /**
     * Analytics instance created in onCreate and used to log the pro-required and go-PRO events.
     */
    private FirebaseAnalytics analytics;

    /**
     * Trims the blurb to the maximum length given by an integer resource. For example, if that
     * resource held 60, a 75 character blurb would keep its first 60 characters, and a 20
     * character blurb would be returned unchanged.
     */
    static String truncateBlurb(final Context context,
                                final String blurbText) {
        final int maxBlurbLength = context.getResources()
            .getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        if (blurbText.length() > maxBlurbLength) {
            return blurbText.substring(0, maxBlurbLength);
        }
        return blurbText;
    }

    /**
     * Builds the result Intent for the host and finishes the activity. Every caller passes all 33
     * strings in fixed order; actions that need few fields pass empty strings for the rest.
     * Nothing happens while the screen is locked, so the pause, unpause and toggle buttons rely on
     * this check alone.
     */
    private void returnResult(String action, String ruleId, String receivedMessage, String replyMessage, String patternMatching, String multipleAnswers, String recipients, String specificContacts, String ignoredContacts, String time, String mo, String tu, String we, String th, String fr, String sa, String su, String replyDelay, String replyDelayMax, String multipleReplyDelay, String multipleReplyDelayMax, String pauseType, String pauseValue, String reqScreenOff, String reqCharging, String reqSilent, String reqDoNotDisturb, String reqCarMode, String prevRuleTimeout, String priorityNotification, String probability, String directReply, String goToRule) {

        if (!unlocked) {
            return;
        }

        final Intent returnIntent = new Intent();
        // The arguments are named, so their order here differs from this method's own parameter
        // list without mixing up fields. The random message id is passed as the literal
        // %random_message_id, and its key is among the variable keys below, so a host that
        // replaces variables can fill it in.
        final Bundle resultBundle = TaskerBundles.buildRuleBundle(getApplicationContext(), action, ruleId, receivedMessage, replyMessage, specificContacts, ignoredContacts, recipients, multipleAnswers, time, mo, tu, we, th, fr, sa, su, replyDelay, replyDelayMax, multipleReplyDelay, multipleReplyDelayMax, patternMatching, pauseType, pauseValue, reqScreenOff, reqCharging, reqSilent, reqDoNotDisturb, reqCarMode, prevRuleTimeout, priorityNotification, probability, "%random_message_id", directReply, goToRule);

        // The bundle goes under the host's BUNDLE extra key; the host hands it back when it runs
        // the action.
        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

        // An empty action keeps an empty blurb. Otherwise the action and rule id are joined and
        // trimmed, so "pause" with an empty id gives "pause" and "delete_rule" with id "12" gives
        // "delete_rule 12".
        String blurb = action;

        if (!action.equals("")) {
            blurb = (action + " " + ruleId).trim();

        }

        // The host shows the blurb as the summary of the configured action.
        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncateBlurb(getApplicationContext(), blurb));

        // ask the host for a 30 second timeout
        if (ResultExtrasHelper.PluginHelper.hostSupportsSynchronousExecution(getIntent().getExtras())) {
            ResultExtrasHelper.PluginHelper.setTimeout(returnIntent, 30000);
        }

        // let the host replace variables in these extras
        if (ResultExtrasHelper.PluginHelper.hostSupportsVariableReplacement(this)) {
            // Keys in the result bundle whose values the host may replace with variables; the list
            // covers the string extras, including the direct reply and go-to-rule ones.
            String[] variableKeys = {
                "syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_RECEIVED_MESSAGE",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_SEND_MESSAGE",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_SPECIFIC_CONTACTS",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_IGNORED_CONTACTS",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_TIME",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_MO",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_TU",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_WE",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_TH",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_FR",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_SA",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_SU",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY_MAX",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_PAUSE_VALUE",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SCREEN_OFF",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CHARGING",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SILENT",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_DO_NOT_DISTURB",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CAR_MODE",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_PREV_RULE_TIMEOUT",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_PRIORITY_NOTIFICATION",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_PROBABILITY",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_RANDOM_MESSAGE_ID",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_DIRECT_REPLY",
                "syvovex.autoresponderforsignal.tasker.extra.STRING_GO_TO_RULE_ID",
            };
            ResultExtrasHelper.PluginHelper.setVariableKeys(resultBundle, variableKeys);
        }

        // RESULT_OK together with the bundle marks the configuration as saved; finish() hands the
        // result back to the host.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void showProRequiredDialog() {
        // A finishing activity can no longer show a dialog, so no dialog is built.
        if (isFinishing()) {
            return;
        }
        // Both onBillingError and onPurchasesChanged lead here. This check keeps a second dialog from
        // stacking on one already showing.
        if ((proDialog != null) && (proDialog.isShowing())) {
            return;
        }

        // The dialog cannot be cancelled by tapping outside, so the user must pick one of the two
        // buttons. The negative button finishes without setting a result, which Android reports as
        // RESULT_CANCELED.
        proDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.tasker_pro_req)).setCancelable(false).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        }).setPositiveButton("Go PRO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Opens the main screen and asks it to show its purchase dialog.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.putExtra("show_purchase_dialog", true);
                startActivity(i);

                // After a delay of 1000 ms, a go-PRO broadcast limited to this app's package is
                // sent, so the delayed send follows the start of the main screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent iBilling = new Intent("syvovex.autoresponderforsignal.gopro");
                        iBilling.setPackage(getPackageName());
                        sendBroadcast(iBilling);
                    }
                }, 1000);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tasker_edit_go_pro");
                analytics.logEvent("tasker_edit_go_pro", bundle);

                // The plugin screen closes without a result, while the purchase flow continues in
                // the main screen.
                finish();
            }
        }).show();
        // Logged each time the dialog is actually built; the early returns above skip it.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tasker_pro_req");
        analytics.logEvent("tasker_pro_req", bundle);
    }

    /**
     * Unlocks the screen once a subscription is confirmed. It enables all six action buttons and
     * closes the pro dialog if it was opened by an earlier error or a failed check.
     */
    private void enableButtons() {
        if (isFinishing()) {
            return;
        }
        unlocked = true;
        pauseButton.setEnabled(true);
        unpauseButton.setEnabled(true);
        toggleButton.setEnabled(true);
        addRuleButton.setEnabled(true);
        deleteRuleButton.setEnabled(true);
        directReplyButton.setEnabled(true);
        // Needed when the purchase check succeeds after the dialog was already shown, for example
        // on a later onPurchasesChanged call.
        if ((proDialog != null) && (proDialog.isShowing())) {
            proDialog.dismiss();
        }
    }

    /**
     * Any billing error, whatever its code, shows the pro-required dialog; the screen stays
     * locked.
     */
    @Override
    public void onBillingError(int code) {
        showProRequiredDialog();
    }

    /**
     * Nothing happens here; in this class only onPurchasesChanged and onBillingError change the
     * lock state.
     */
    @Override
    public void onBillingConnected() {
    }

    /**
     * Called whenever the purchase listener reports new purchase state. It unlocks the screen when
     * a subscription is active, and otherwise offers the pro dialog.
     */
    @Override
    public void onPurchasesChanged() {
        if (isProUnlocked()) {
            enableButtons();
        } else {
            showProRequiredDialog();
        }
    }

    /**
     * Sets up the window, reads the incoming bundle, wires the billing objects and the database,
     * loads the rules and attaches all button handlers. The buttons are set up here, but any
     * action beyond the lock check waits until a purchase callback sets unlocked.
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setBackgroundDrawable(
                new ColorDrawable(
                    ContextCompat.getColor(this, R.color.colorPrimary)
                )
            );
        }
        // Both the incoming intent and its bundle go through PluginIntentHelper before their
        // values are read.
        PluginIntentHelper.scrubIntent(getIntent());
        // The previous configuration bundle, which may be null; only the direct-reply dialog reads
        // it, behind a null check.
        final Bundle fireBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginIntentHelper.scrubBundle(fireBundle);

        setContentView(R.layout.tasker_edit_action);

        analytics = FirebaseAnalytics.getInstance(this);

        pauseButton = findViewById(R.id.pause);
        unpauseButton = findViewById(R.id.unpause);
        toggleButton = findViewById(R.id.toggle);
        addRuleButton = findViewById(R.id.add_rule);
        deleteRuleButton = findViewById(R.id.delete_rule);
        directReplyButton = findViewById(R.id.direct_reply);

        // Must be created before the billing manager, which receives this object's purchase
        // listener.
        licenseChecker = new PurchaseState(this);

        ruleController = new BillingManager(this, licenseChecker.getPurchaseListener());

        // The database is opened before loadRules, which queries it at once.
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        database = databaseHelper.getWritableDatabase();

        recyclerView = findViewById(R.id.recycler_view_rules);
        // The empty view is set before loadRules attaches the adapter, so an empty rules table
        // shows it.
        recyclerView.setEmptyView(findViewById(R.id.recycler_empty_view));

        loadRules();

        // The pause, unpause and toggle buttons send their action at once with every other field
        // empty; returnResult does the lock check for them.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult("pause",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "");
            }
        });

        unpauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult("unpause",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "");
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult("toggle",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "");
            }
        });

        // Opens the rule editor in add mode; the result comes back to onActivityResult under
        // addRuleRequest.
        addRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unlocked) {
                    Intent intent = new Intent(EditActivityAction.this, TaskerAddEditRule.class);
                    intent.putExtra("data", "add_rule");
                    startActivityForResult(intent, addRuleRequest);
                }
            }
        });

        // Asks for a rule id to delete. The check on unlocked keeps a locked screen from even
        // opening the dialog.
        deleteRuleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unlocked) {
                    if (isFinishing()) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(EditActivityAction.this);
                    builder.setTitle(getResources().getString(R.string.rule_id));

                    // Free-text input with suggestions off; whatever is typed is passed on as the
                    // rule id without checking it against the loaded rules.
                    final EditText text = new EditText(EditActivityAction.this);
                    text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    builder.setView(text);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Spaces around the typed id are trimmed. An empty entry sends nothing
                            // and leaves the screen open, so a blank OK acts like cancel.
                            String value = text.getText().toString().trim();
                            dialog.cancel();
                            if (!value.isEmpty()) {
                                returnResult("delete_rule", value,
                                    "", "", "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "", "", "", "",
                                    "", "", "", "", "", "", "", "", "", "",
                                    "");
                            }
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    // The keyboard is asked to open with the dialog, so the id field can be typed
                    // into right away.
                    Dialog dialog = builder.create();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    dialog.show();
                }
            }
        });

        // Sets a reply for a message plus an optional rule to go to. A note dialog comes first,
        // and only its OK opens the actual input dialog.
        directReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unlocked) {
                    if (isFinishing()) {
                        return;
                    }

                    new AlertDialog.Builder(EditActivityAction.this)
                        .setTitle(R.string.note)
                        .setMessage(R.string.tasker_direct_reply_info)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // The input dialog is built only after the note is accepted, so
                                // its fields read the previous bundle at that moment.
                                AlertDialog.Builder builder = new AlertDialog.Builder(EditActivityAction.this);
                                builder.setTitle(getResources().getString(R.string.reply_message));

                                LayoutInflater inflater = LayoutInflater.from(EditActivityAction.this);
                                View dialogView = inflater.inflate(R.layout.tasker_direct_reply_dialog, null);

                                // The info icon opens a help page in an outside viewer.
                                ImageView info_go_to_rule = dialogView.findViewById(R.id.info_go_to_rule);
                                info_go_to_rule.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppUtils.openUrl(EditActivityAction.this, "https://www.help-center.example/submenu");
                                    }
                                });

                                final EditText replyMessage = dialogView.findViewById(R.id.reply_message);
                                final EditText goToRule = dialogView.findViewById(R.id.go_to_rule_custom_et);
                                goToRule.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                builder.setView(dialogView);

                                // Both fields start empty unless the previous configuration
                                // carries values, so reopening a saved action shows its earlier
                                // reply and target rule.
                                String directReply = null;
                                String go_to_rule = null;

                                if (fireBundle != null) {
                                    directReply = fireBundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_DIRECT_REPLY");
                                    go_to_rule = fireBundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_GO_TO_RULE_ID");
                                }

                                replyMessage.setText(directReply != null ? directReply : "");
                                goToRule.setText(go_to_rule != null ? go_to_rule : "");

                                // OK sends the trimmed reply and rule. An empty reply is swapped
                                // for the marker, so OK with an empty field gives the same result
                                // as the don't-reply button.
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String reply = replyMessage.getText().toString().trim();
                                        String rule = goToRule.getText().toString().trim();
                                        dialog.cancel();
                                        // "###" stands for an empty reply
                                        reply = reply.isEmpty() ? "###" : reply;
                                        returnResult("reply",
                                            "", "", "", "", "", "", "", "", "", "",
                                            "", "", "", "", "", "", "", "", "", "",
                                            "", "", "", "", "", "", "", "", "", "",
                                            reply, rule);
                                    }
                                });

                                // Don't-reply always sends the marker as the reply, whatever was
                                // typed, together with the trimmed go-to-rule value, which may be
                                // empty.
                                builder.setNeutralButton(R.string.dont_reply, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String rule = goToRule.getText().toString().trim();
                                        dialog.cancel();
                                        returnResult("reply",
                                            "", "", "", "", "", "", "", "", "", "",
                                            "", "", "", "", "", "", "", "", "", "",
                                            "", "", "", "", "", "", "", "", "", "",
                                            "###", rule);
                                    }
                                });

                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                // As in the delete dialog, the keyboard is asked to open along
                                // with the input dialog.
                                Dialog d = builder.create();
                                if (d.getWindow() != null) {
                                    d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                }
                                d.show();
                            }
                        }).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the billing manager before the activity itself is torn down.
        disposeController();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Tears down the billing manager if onCreate created it; a null field is skipped.
     */
    public void disposeController() {
        if (ruleController != null) {
            ruleController.destroy();
        }
    }

    /**
     * Unlocked means licenseChecker reports an active subscription; onPurchasesChanged is the only
     * caller here.
     */
    public boolean isProUnlocked() {
        return licenseChecker.hasActiveSubscription();
    }

    /**
     * Reads every rule into RuleItem objects, then builds the adapter and its click handling and
     * attaches it to the list. Items are appended to rules and allRules without clearing them, and
     * onCreate is the only caller here.
     */
    public void loadRules() {
        String[] columns = new String[]{"_id", "received_message", "reply_message", "label", "disabled", "go_to_rule", "multiple_replies"};

        // Rows come back sorted by order_id2, which sets the display order and therefore the
        // positions used by clicks.
        cursor = database.query("rules", columns, null, null, null, null, "order_id2");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RuleItem item = new RuleItem();
                    // The id is read as text and parsed, so a stored "12" becomes 12; a value that
                    // is not an integer would throw NumberFormatException.
                    item.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id"))));
                    item.setReceivedMessage(cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
                    item.setReplyMessage(cursor.getString(cursor.getColumnIndexOrThrow("reply_message")));
                    String label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                    // A stored disabled value of 0 means enabled; any other value, such as 1,
                    // means disabled.
                    boolean enabled = cursor.getInt(cursor.getColumnIndexOrThrow("disabled")) == 0;
                    item.setEnabled(enabled);

                    boolean loop = false;

                    // Only rules without their own go_to_rule are checked, and for them the loop
                    // flag comes from RuleHelper.hasSubrules on this rule's id. Rules with
                    // go_to_rule set always get false.
                    if (cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule"))) {
                        loop = RuleHelper.hasSubrules(database, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    }

                    item.setHasSubmenu(loop);
                    item.setLabel(label);
                    item.setMultipleReplies(cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies")));
                    // The same RuleItem object goes into both lists.
                    rules.add(item);
                    allRules.add(item);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // The list gets a vertical linear layout.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getApplicationContext());
        ruleAdapter = new RuleListAdapter(this, rules, null);
        // Direct sending is switched off in this adapter, and the item click listener below
        // handles taps.
        ruleAdapter.setSendDirectlyEnabled(false);
        ruleAdapter.notifyDataSetChanged();

        // Tapping a rule opens a menu of actions for that rule; a locked screen ignores the tap.
        ruleAdapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                if (unlocked) {
                    if (isFinishing()) {
                        return;
                    }
                    // The title is the label of the tapped rule, looked up by the same position in
                    // rules.
                    final Dialog dialog = new AlertDialog.Builder(EditActivityAction.this).
                        setView(R.layout.list_view).
                        setTitle(((RuleItem) rules.get(position)).getLabel()).
                        setCancelable(true).
                        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create();
                    dialog.show();

                    // The list view is looked up only after show(), once the dialog's layout is in
                    // place.
                    ListView listView = dialog.findViewById(R.id.listView);

                    // Four options in fixed order (enable, disable, toggle, edit); the clicked
                    // position indexes this list, and each value selects a case below.
                    final ArrayList options = new ArrayList();

                    ActionOption option = new ActionOption();
                    option.setTitle(getResources().getString(R.string.enable));
                    option.setValue("enable");
                    options.add(option);

                    option = new ActionOption();
                    option.setTitle(getResources().getString(R.string.disable));
                    option.setValue("disable");
                    options.add(option);

                    option = new ActionOption();
                    option.setTitle(getResources().getString(R.string.toggle));
                    option.setValue("toggle");
                    options.add(option);

                    option = new ActionOption();
                    option.setTitle(getResources().getString(R.string.edit));
                    option.setValue("edit");
                    options.add(option);

                    // Option titles are drawn in black through TextArrayAdapter.
                    TextArrayAdapter adapter = new TextArrayAdapter(EditActivityAction.this, 0, options, android.R.color.black);

                    listView.setAdapter(adapter);
                    listView.setClickable(true);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int optionPosition, long id) {
                            String value = ((ActionOption) options.get(optionPosition)).getValue();
                            dialog.cancel();
                            // The rule's numeric id is sent as text, so id 7 becomes "7" in the
                            // result bundle.
                            int selectedRuleId = ((RuleItem) rules.get(position)).getId();
                            switch (value) {
                                case "enable":
                                    returnResult("enable_rule", Integer.toString(selectedRuleId),
                                        "", "", "", "", "", "", "", "", "", "",
                                        "", "", "", "", "", "", "", "", "", "",
                                        "", "", "", "", "", "", "", "", "", "",
                                        "");
                                    break;
                                case "disable":
                                    returnResult("disable_rule", Integer.toString(selectedRuleId),
                                        "", "", "", "", "", "", "", "", "", "",
                                        "", "", "", "", "", "", "", "", "", "",
                                        "", "", "", "", "", "", "", "", "", "",
                                        "");
                                    break;
                                case "toggle":
                                    returnResult("toggle_rule", Integer.toString(selectedRuleId),
                                        "", "", "", "", "", "", "", "", "", "",
                                        "", "", "", "", "", "", "", "", "", "",
                                        "", "", "", "", "", "", "", "", "", "",
                                        "");
                                    break;
                                // Edit does not finish yet: it opens the editor with the list
                                // position and rule id, and the result comes back under
                                // editRuleRequest.
                                case "edit":
                                    Intent intent = new Intent(getApplicationContext(), TaskerAddEditRule.class);
                                    intent.putExtra("data", "edit_rule");
                                    intent.putExtra("position", position);
                                    intent.putExtra("id", selectedRuleId);
                                    startActivityForResult(intent, editRuleRequest);
                                    break;
                            }
                            return;
                        }
                    });
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setAdapter(ruleAdapter);
    }

    /**
     * Asks the billing manager for purchases again only when its response code is 0; the answer
     * arrives through onPurchasesChanged.
     */
    public void refreshPurchases() {
        if (ruleController != null) {
            if (ruleController.getResponseCode() == 0) {
                ruleController.queryPurchases();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume lets a purchase made in the main screen unlock this screen when
        // the user returns.
        refreshPurchases();
    }

    /**
     * Forwards the editor's extras to returnResult. Results that are not RESULT_OK, or that have
     * an unknown request code, return early and keep the screen open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String action = null;
        String ruleId = null;
        String receivedMessage = null;
        String replyMessage = null;
        String patternMatching = null;
        String multipleAnswers = null;
        String recipients = null;
        String specificContacts = null;
        String ignoredContacts = null;
        String time = null;
        String mo = null;
        String tu = null;
        String we = null;
        String th = null;
        String fr = null;
        String sa = null;
        String su = null;
        String replyDelay = null;
        String replyDelayMax = null;
        String multipleReplyDelay = null;
        String multipleReplyDelayMax = null;
        String pauseType = null;
        String pauseValue = null;
        String reqScreenOff = null;
        String reqCharging = null;
        String reqSilent = null;
        String reqDoNotDisturb = null;
        String reqCarMode = null;
        String prevRuleTimeout = null;
        String priorityNotification = null;
        String probability = null;

        // The two cases read the same extras and differ only in action name and rule id.
        switch (requestCode) {
            case addRuleRequest:
                if (resultCode != RESULT_OK) return;

                action = "add_rule";
                // A new rule has no id yet, so the blurb becomes just "add_rule".
                ruleId = "";
                receivedMessage = data.getStringExtra("received_message");
                replyMessage = data.getStringExtra("reply_message");
                patternMatching = data.getStringExtra("pattern_matching");
                multipleAnswers = data.getStringExtra("multiple_answers");
                recipients = data.getStringExtra("recipients");
                specificContacts = data.getStringExtra("specific_contacts");
                ignoredContacts = data.getStringExtra("ignored_contacts");
                time = data.getStringExtra("time");
                mo = data.getStringExtra("mo");
                tu = data.getStringExtra("tu");
                we = data.getStringExtra("we");
                th = data.getStringExtra("th");
                fr = data.getStringExtra("fr");
                sa = data.getStringExtra("sa");
                su = data.getStringExtra("su");
                replyDelay = data.getStringExtra("reply_delay");
                replyDelayMax = data.getStringExtra("reply_delay_max");
                multipleReplyDelay = data.getStringExtra("multiple_reply_delay");
                multipleReplyDelayMax = data.getStringExtra("multiple_reply_delay_max");
                pauseType = data.getStringExtra("pause_type");
                pauseValue = data.getStringExtra("pause_value");
                reqScreenOff = data.getStringExtra("req_screen_off");
                reqCharging = data.getStringExtra("req_charging");
                reqSilent = data.getStringExtra("req_silent");
                reqDoNotDisturb = data.getStringExtra("req_do_not_disturb");
                reqCarMode = data.getStringExtra("req_car_mode");
                prevRuleTimeout = data.getStringExtra("prev_rule_timeout");
                priorityNotification = data.getStringExtra("priority_notification");
                probability = data.getStringExtra("probability");

                break;
            case editRuleRequest:
                if (resultCode != RESULT_OK) return;

                action = "edit_rule";
                // The edited rule's id comes back as a string extra and is kept in the field as
                // well as passed on.
                this.ruleId = data.getStringExtra("id");
                receivedMessage = data.getStringExtra("received_message");
                replyMessage = data.getStringExtra("reply_message");
                patternMatching = data.getStringExtra("pattern_matching");
                multipleAnswers = data.getStringExtra("multiple_answers");
                recipients = data.getStringExtra("recipients");
                specificContacts = data.getStringExtra("specific_contacts");
                ignoredContacts = data.getStringExtra("ignored_contacts");
                time = data.getStringExtra("time");
                mo = data.getStringExtra("mo");
                tu = data.getStringExtra("tu");
                we = data.getStringExtra("we");
                th = data.getStringExtra("th");
                fr = data.getStringExtra("fr");
                sa = data.getStringExtra("sa");
                su = data.getStringExtra("su");
                replyDelay = data.getStringExtra("reply_delay");
                replyDelayMax = data.getStringExtra("reply_delay_max");
                multipleReplyDelay = data.getStringExtra("multiple_reply_delay");
                multipleReplyDelayMax = data.getStringExtra("multiple_reply_delay_max");
                pauseType = data.getStringExtra("pause_type");
                pauseValue = data.getStringExtra("pause_value");
                reqScreenOff = data.getStringExtra("req_screen_off");
                reqCharging = data.getStringExtra("req_charging");
                reqSilent = data.getStringExtra("req_silent");
                reqDoNotDisturb = data.getStringExtra("req_do_not_disturb");
                reqCarMode = data.getStringExtra("req_car_mode");
                prevRuleTimeout = data.getStringExtra("prev_rule_timeout");
                priorityNotification = data.getStringExtra("priority_notification");
                probability = data.getStringExtra("probability");

                ruleId = this.ruleId;

                break;
            default:
                return;
        }

        // Rule results carry no direct reply or go-to-rule value, so both of the last two
        // arguments are empty.
        returnResult(action,
            ruleId,
            receivedMessage,
            replyMessage,
            patternMatching,
            multipleAnswers,
            recipients,
            specificContacts,
            ignoredContacts,
            time,
            mo,
            tu,
            we,
            th,
            fr,
            sa,
            su,
            replyDelay,
            replyDelayMax,
            multipleReplyDelay,
            multipleReplyDelayMax,
            pauseType,
            pauseValue,
            reqScreenOff,
            reqCharging,
            reqSilent,
            reqDoNotDisturb,
            reqCarMode,
            prevRuleTimeout,
            priorityNotification,
            probability,
            "",
            "");
    }
}
