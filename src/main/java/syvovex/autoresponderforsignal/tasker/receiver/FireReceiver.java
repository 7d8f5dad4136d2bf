/*
 * Handles the plugin fire broadcast from a Locale/Tasker-style host. onReceive checks the action,
 * reads the plugin bundle and switches on its action string: each case edits the rules table,
 * pauses or resumes the responder, or forwards a reply. Rule edits use the writable database from
 * DatabaseHelper, and inserts, deletes and full edits run in transactions that roll back and
 * rethrow on failure. After the switch, pause changes are announced to the app's UI by a
 * package-scoped broadcast, an analytics event is logged, and the affected rule id goes back to
 * the host as the %rule_id_action variable. add_rule passes its new row id to that last step
 * through lastInsertedRuleId, so the result logic must run after the switch.
 */
package syvovex.autoresponderforsignal.tasker.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Pattern;

import database.DatabaseHelper;
import plugin.ResultExtrasHelper;
import app.tasker.PluginIntentHelper;
import app.tasker.TaskerBundles;
import app.selterix.AutoResponderUtils;

/**
 * Receives the Locale/Tasker fire-setting broadcast and runs the requested rule, pause or reply action.
 */
public final class FireReceiver extends BroadcastReceiver {

    /**
     * Matches any character outside 0-9. The numeric rule settings are stripped with it, so "5
     * sec" is stored as "5", "-3" as "3" and "1.5" as "15".
     */
    private static final Pattern nonDigitPattern = Pattern.compile("[^0-9]");

    /**
     * Assigned from DatabaseHelper.getInstance at the start of each rule-editing case before use;
     * the pause, toggle and reply cases never touch them.
     */
    DatabaseHelper databaseHelper;
    SQLiteDatabase database;

    /**
     * Fetched on every matching broadcast and used once, after the switch, to log the triggered
     * action.
     */
    private FirebaseAnalytics analytics;

    /**
     * Stays -1 unless add_rule stores the row id returned by insert. The result step then reports
     * this id instead of the bundle's rule id.
     */
    long lastInsertedRuleId = -1;

    /**
     * Runs synchronously on the broadcast. An exception rethrown from a database case leaves the
     * method before the UI refresh, the analytics event and the host result.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action returns at once, with no result code set and no finish signalled to the
        // host.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }

        // Obtained here because it needs the Context, which only arrives with the broadcast.
        analytics = FirebaseAnalytics.getInstance(context);

        // The intent and its bundle arrive from the host app, so both go through
        // PluginIntentHelper before any extra is read.
        PluginIntentHelper.scrubIntent(intent);

        // getBundleExtra returns null when this extra is absent; the validity check below decides
        // whether anything runs.
        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        PluginIntentHelper.scrubBundle(bundle);

        // Only a bundle that TaskerBundles accepts reaches the dispatch. Otherwise nothing is done
        // and no finish is signalled.
        if (TaskerBundles.isValidBundle(bundle)) {
            // The action string picks the case below. An unknown value matches no case but still
            // goes through the analytics and result steps.
            final String action = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING");
            if (action != null) {

                // These two are written only by the toggle, pause and unpause cases. They are read
                // after the switch to decide whether to broadcast a UI refresh and which state to
                // send.
                boolean paused = false;
                boolean showUpdateUI = false;

                switch (action) {
                    // Clears the disabled flag of the rule whose _id equals the bundle's rule id.
                    // An id with no row updates nothing and raises no error.
                    case "enable_rule": {
                        databaseHelper = DatabaseHelper.getInstance(context);
                        database = databaseHelper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        values.put("disabled", false);

                        String[] args = {bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID")};
                        database.update("rules", values, "_id = ?", args);

                        break;
                    }
                    // Same as enable_rule but sets the flag. Like the other flag changes, it is a
                    // single update with no transaction.
                    case "disable_rule": {
                        databaseHelper = DatabaseHelper.getInstance(context);
                        database = databaseHelper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        values.put("disabled", true);

                        String[] args = {bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID")};
                        database.update("rules", values, "_id = ?", args);

                        break;
                    }
                    // Reads the stored flag first and writes its opposite, so the row must exist.
                    case "toggle_rule": {
                        databaseHelper = DatabaseHelper.getInstance(context);
                        database = databaseHelper.getWritableDatabase();

                        Cursor ruleCursor = database.query("rules",
                                new String[]{"_id", "disabled"},
                                "_id = ?",
                                new String[]{bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID")},
                                null, null, "order_id2");
                        // A rule id that no longer exists leaves nothing to toggle.
                        if (!ruleCursor.moveToFirst()) {
                            ruleCursor.close();
                            break;
                        }
                        // True when the stored flag is 0, meaning the rule is currently enabled.
                        // That value is written back as the new flag, so 0 becomes true and any
                        // non-zero value becomes false.
                        boolean isDisabled = (ruleCursor.getInt(ruleCursor.getColumnIndexOrThrow("disabled")) == 0);
                        ruleCursor.close();

                        ContentValues values = new ContentValues();
                        values.put("disabled", isDisabled);

                        String[] args = {bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID")};
                        database.update("rules", values, "_id = ?", args);

                        break;
                    }
                    // Builds a complete rule row from the bundle and normalises its text and
                    // numeric fields. It then places the rule after the current last one by
                    // order_id2 and inserts it in a transaction.
                    case "add_rule": {
                        databaseHelper = DatabaseHelper.getInstance(context);
                        database = databaseHelper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        String receivedMessage = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RECEIVED_MESSAGE");
                        String sendMessage = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SEND_MESSAGE");
                        String patternMatch = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PATTERN_MATCHING");

                        // Missing message texts and a missing matching mode get fixed fallbacks,
                        // so the later trim and equals calls never see null.
                        if (receivedMessage == null) {
                            receivedMessage = "error";
                        }

                        if (sendMessage == null) {
                            sendMessage = "error";
                        }

                        if (patternMatch == null) {
                            patternMatch = "none";
                        }

                        // Unlike the other delays, a missing reply delay stays null and is stored
                        // as NULL rather than as an empty string.
                        String replyDelay = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY");
                        if (replyDelay != null) {
                            replyDelay = nonDigitPattern.matcher(replyDelay).replaceAll("");
                        }

                        // A missing max delay, and likewise either multiple-reply delay below,
                        // becomes an empty string, not NULL, in the stored row.
                        String replyDelayMax = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY_MAX");
                        if (replyDelayMax != null) {
                            replyDelayMax = nonDigitPattern.matcher(replyDelayMax).replaceAll("");
                        } else {
                            replyDelayMax = "";
                        }

                        String multipleReplyDelay = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY");
                        if (multipleReplyDelay != null) {
                            multipleReplyDelay = nonDigitPattern.matcher(multipleReplyDelay).replaceAll("");
                        } else {
                            multipleReplyDelay = "";
                        }

                        String multipleReplyDelayMax = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX");
                        if (multipleReplyDelayMax != null) {
                            multipleReplyDelayMax = nonDigitPattern.matcher(multipleReplyDelayMax).replaceAll("");
                        } else {
                            multipleReplyDelayMax = "";
                        }

                        // The pause value and the requirement flags below default to "0" when
                        // absent. For the requirement flags and prev_rule_timeout, that "0" is
                        // turned into NULL further down.
                        String pauseValue = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PAUSE_VALUE");
                        if (pauseValue != null) {
                            pauseValue = nonDigitPattern.matcher(pauseValue).replaceAll("");
                        } else {
                            pauseValue = "0";
                        }

                        String reqScreenOff = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SCREEN_OFF");
                        // A value with no digits at all, such as "yes", strips to an empty string.
                        // That is not "0", so it is stored as an empty string, not NULL.
                        if (reqScreenOff != null) {
                            reqScreenOff = nonDigitPattern.matcher(reqScreenOff).replaceAll("");
                        } else {
                            reqScreenOff = "0";
                        }

                        String reqCharging = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CHARGING");
                        if (reqCharging != null) {
                            reqCharging = nonDigitPattern.matcher(reqCharging).replaceAll("");
                        } else {
                            reqCharging = "0";
                        }

                        String reqSilent = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SILENT");
                        if (reqSilent != null) {
                            reqSilent = nonDigitPattern.matcher(reqSilent).replaceAll("");
                        } else {
                            reqSilent = "0";
                        }

                        String reqDoNotDisturb = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_DO_NOT_DISTURB");
                        if (reqDoNotDisturb != null) {
                            reqDoNotDisturb = nonDigitPattern.matcher(reqDoNotDisturb).replaceAll("");
                        } else {
                            reqDoNotDisturb = "0";
                        }

                        String reqCarMode = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CAR_MODE");
                        if (reqCarMode != null) {
                            reqCarMode = nonDigitPattern.matcher(reqCarMode).replaceAll("");
                        } else {
                            reqCarMode = "0";
                        }

                        String prevRuleTimeout = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PREV_RULE_TIMEOUT");
                        if (prevRuleTimeout != null) {
                            prevRuleTimeout = nonDigitPattern.matcher(prevRuleTimeout).replaceAll("");
                        } else {
                            prevRuleTimeout = "0";
                        }

                        String priorityAlert = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PRIORITY_NOTIFICATION");
                        if (priorityAlert != null) {
                            priorityAlert = nonDigitPattern.matcher(priorityAlert).replaceAll("");
                        } else {
                            priorityAlert = "0";
                        }

                        // Handle probability - convert empty/null to NULL, and parse valid values
                        String probabilityStr = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PROBABILITY");
                        if (probabilityStr == null || probabilityStr.isEmpty()) {
                            values.putNull("probability");
                        } else {
                            try {
                                // Remove any non-digit/non-decimal characters
                                String cleanProb = probabilityStr.replaceAll("[^0-9.]", "");
                                // Only digits and dots survive the cleanup. "0.25" parses to 0.25
                                // and "25%" to 25, while "0.2.5", or input with no digits left,
                                // fails to parse and is caught below.
                                double probValue = Double.parseDouble(cleanProb);
                                // Both bounds are exclusive. 0, 1 and anything larger, such as 25
                                // from "25%", store NULL just like unparsable input.
                                if (probValue > 0 && probValue < 1) {
                                    values.put("probability", probValue);
                                } else {
                                    values.putNull("probability");
                                }
                            } catch (NumberFormatException e) {
                                values.putNull("probability");
                            }
                        }

                        // Modes other than none and normal keep the message's case, while those
                        // two store it lower-cased. In both, each literal backslash-n pair becomes
                        // a real newline before trimming, so under normal "Hi\nYou " is stored as
                        // "hi", a line break and "you".
                        if (!patternMatch.equals("none") && !patternMatch.equals("normal")) {
                            receivedMessage = receivedMessage.replace("\\n", "\n").trim();
                        } else {
                            receivedMessage = receivedMessage.replace("\\n", "\n").trim().toLowerCase();
                        }

                        values.put("received_message", receivedMessage);
                        // Only the reply is trimmed; its case and any backslash-n pairs are kept
                        // as received.
                        values.put("reply_message", sendMessage.trim());
                        // Recipient, contact, schedule and weekday fields are copied straight from
                        // the bundle, so a missing extra stores NULL.
                        values.put("recipients", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RECIPIENTS"));
                        values.put("contacts", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SPECIFIC_CONTACTS"));
                        values.put("ignored_contacts", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_IGNORED_CONTACTS"));
                        values.put("reply_delay", replyDelay);
                        values.put("reply_delay_max", replyDelayMax);
                        values.put("multiple_reply_delay", multipleReplyDelay);
                        values.put("multiple_reply_delay_max", multipleReplyDelayMax);
                        values.put("pattern_matching", patternMatch);
                        values.put("multiple_replies", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_ANSWERS"));
                        values.put("specific_times", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_TIME"));
                        values.put("monday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MO"));
                        values.put("tuesday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_TU"));
                        values.put("wednesday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_WE"));
                        values.put("thursday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_TH"));
                        values.put("friday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_FR"));
                        values.put("saturday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SA"));
                        values.put("sunday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SU"));

                        // Handle req_screen_off - convert "0" to NULL, keep other values
                        if (!reqScreenOff.equals("0")) {
                            values.put("req_screen_off", reqScreenOff);
                        } else {
                            values.putNull("req_screen_off");
                        }

                        // Handle req_charging - convert "0" to NULL, keep other values
                        if (!reqCharging.equals("0")) {
                            values.put("req_charging", reqCharging);
                        } else {
                            values.putNull("req_charging");
                        }

                        // Handle req_silent - convert "0" to NULL, keep other values
                        if (!reqSilent.equals("0")) {
                            values.put("req_silent", reqSilent);
                        } else {
                            values.putNull("req_silent");
                        }

                        // Handle req_do_not_disturb - convert "0" to NULL, keep other values
                        if (!reqDoNotDisturb.equals("0")) {
                            values.put("req_do_not_disturb", reqDoNotDisturb);
                        } else {
                            values.putNull("req_do_not_disturb");
                        }

                        // Handle req_car_mode - convert "0" to NULL, keep other values
                        if (!reqCarMode.equals("0")) {
                            values.put("req_car_mode", reqCarMode);
                        } else {
                            values.putNull("req_car_mode");
                        }

                        // Handle prev_rule_timeout - convert "0" to NULL, keep other values
                        if (!prevRuleTimeout.equals("0")) {
                            values.put("prev_rule_timeout", prevRuleTimeout);
                        } else {
                            values.putNull("prev_rule_timeout");
                        }

                        // Handle priority_alert - store 1 unless "0", which becomes NULL
                        if (!priorityAlert.equals("0")) {
                            // Any value other than "0" is stored as 1, even the empty string left
                            // by stripping text with no digits, so this column only ever receives
                            // 1 or NULL.
                            values.put("priority_alert", 1);
                        } else {
                            values.putNull("priority_alert");
                        }

                        // pause_type is copied unchecked. pause_value is stored as the stripped
                        // string, and unlike the requirement flags a "0" stays "0" rather than
                        // becoming NULL.
                        values.put("pause_type", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PAUSE_TYPE"));
                        values.put("pause_value", pauseValue);

                        // New rules start enabled
                        values.put("disabled", false);

                        // Calculate new order_id2 value (max + 1) for the new rule
                        String[] projection = {
                                "MAX(order_id2+0) AS max_order_id"
                        };
                        // The +0 makes SQLite compare order_id2 as a number, so stored values "10"
                        // and "9" give 10 rather than the text maximum "9".
                        String sortOrder = "order_id2";
                        Cursor cursor = database.query(
                                "rules",
                                projection,
                                null,
                                null,
                                null,
                                null,
                                sortOrder
                        );
                        // An aggregate query without GROUP BY returns exactly one row, so there is
                        // always a first row to move to.
                        cursor.moveToFirst();
                        Double maxOrderId = cursor.getDouble(cursor.getColumnIndexOrThrow("max_order_id"));
                        cursor.close();

                        Log.d("max_order_id", Double.toString(maxOrderId));

                        // The maximum is read as a double, so with a current maximum of 7 the new
                        // rule gets order_id2 8.0 and sorts last.
                        values.put("order_id2", maxOrderId + 1);

                        // The order_id2 query runs before this transaction starts, so the maximum
                        // is read outside it.
                        database.beginTransaction();
                        try {
                            // insert reports a constraint or disk error by returning -1 instead of
                            // throwing. In that case the catch is skipped, no toast appears and
                            // lastInsertedRuleId is set to -1.
                            long new_id = database.insert("rules", null, values);
                            Log.d("Rule added with ID:", Long.toString(new_id));
                            lastInsertedRuleId = new_id;
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            // Ending without setTransactionSuccessful rolls the insert back. The
                            // throw then leaves the case, so the second endTransaction below is
                            // not reached.
                            database.endTransaction();
                            Toast.makeText(context,
                                    "Database error! Not enough disk space? " +
                                            "Try again to add rule with Tasker please.",
                                    Toast.LENGTH_LONG
                            ).show();
                            // The rethrown exception leaves onReceive, so this broadcast produces
                            // no analytics event and no host result.
                            throw e;
                        }
                        // Reached only on success; ending after setTransactionSuccessful commits
                        // the insert.
                        database.endTransaction();

                        break;
                    }
                    // Deletes the row with the bundle's rule id in its own transaction. A missing
                    // id deletes nothing and still commits.
                    case "delete_rule": {
                        databaseHelper = DatabaseHelper.getInstance(context);
                        database = databaseHelper.getWritableDatabase();

                        String[] args = {bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID")};

                        database.beginTransaction();
                        try {
                            database.delete("rules", "_id = ?", args);
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            database.endTransaction();
                            throw e;
                        }
                        database.endTransaction();

                        break;
                    }
                    // Rebuilds the rule's settings as add_rule does and overwrites the row that
                    // has the bundle's rule id. disabled and order_id2 are not put into values, so
                    // the rule keeps its enabled state and its position.
                    case "edit_rule": {
                        databaseHelper = DatabaseHelper.getInstance(context);
                        database = databaseHelper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        String receivedMessage = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RECEIVED_MESSAGE");
                        String sendMessage = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SEND_MESSAGE");
                        String patternMatch = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PATTERN_MATCHING");

                        if (receivedMessage == null) {
                            receivedMessage = "error";
                        }

                        if (sendMessage == null) {
                            sendMessage = "error";
                        }

                        if (patternMatch == null) {
                            patternMatch = "none";
                        }

                        // Each field gets the same default as in add_rule. An extra the host
                        // leaves out therefore overwrites the stored value with that default
                        // instead of keeping it.
                        String replyDelay = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY");
                        if (replyDelay != null) {
                            replyDelay = nonDigitPattern.matcher(replyDelay).replaceAll("");
                        }

                        String replyDelayMax = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY_MAX");
                        if (replyDelayMax != null) {
                            replyDelayMax = nonDigitPattern.matcher(replyDelayMax).replaceAll("");
                        } else {
                            replyDelayMax = "";
                        }

                        String multipleReplyDelay = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY");
                        if (multipleReplyDelay != null) {
                            multipleReplyDelay = nonDigitPattern.matcher(multipleReplyDelay).replaceAll("");
                        } else {
                            multipleReplyDelay = "";
                        }

                        String multipleReplyDelayMax = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX");
                        if (multipleReplyDelayMax != null) {
                            multipleReplyDelayMax = nonDigitPattern.matcher(multipleReplyDelayMax).replaceAll("");
                        } else {
                            multipleReplyDelayMax = "";
                        }

                        String pauseValue = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PAUSE_VALUE");
                        if (pauseValue != null) {
                            pauseValue = nonDigitPattern.matcher(pauseValue).replaceAll("");
                        } else {
                            pauseValue = "0";
                        }

                        String reqScreenOff = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SCREEN_OFF");
                        if (reqScreenOff != null) {
                            reqScreenOff = nonDigitPattern.matcher(reqScreenOff).replaceAll("");
                        } else {
                            reqScreenOff = "0";
                        }

                        String reqCharging = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CHARGING");
                        if (reqCharging != null) {
                            reqCharging = nonDigitPattern.matcher(reqCharging).replaceAll("");
                        } else {
                            reqCharging = "0";
                        }

                        String reqSilent = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SILENT");
                        if (reqSilent != null) {
                            reqSilent = nonDigitPattern.matcher(reqSilent).replaceAll("");
                        } else {
                            reqSilent = "0";
                        }

                        String reqDoNotDisturb = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_DO_NOT_DISTURB");
                        if (reqDoNotDisturb != null) {
                            reqDoNotDisturb = nonDigitPattern.matcher(reqDoNotDisturb).replaceAll("");
                        } else {
                            reqDoNotDisturb = "0";
                        }

                        String reqCarMode = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CAR_MODE");
                        if (reqCarMode != null) {
                            reqCarMode = nonDigitPattern.matcher(reqCarMode).replaceAll("");
                        } else {
                            reqCarMode = "0";
                        }

                        String prevRuleTimeout = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PREV_RULE_TIMEOUT");
                        if (prevRuleTimeout != null) {
                            prevRuleTimeout = nonDigitPattern.matcher(prevRuleTimeout).replaceAll("");
                        } else {
                            prevRuleTimeout = "0";
                        }

                        String priorityAlert = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PRIORITY_NOTIFICATION");
                        if (priorityAlert != null) {
                            priorityAlert = nonDigitPattern.matcher(priorityAlert).replaceAll("");
                        } else {
                            priorityAlert = "0";
                        }

                        // Handle probability - convert empty/null to NULL, and parse valid values
                        String probabilityStr = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PROBABILITY");
                        if (probabilityStr == null || probabilityStr.isEmpty()) {
                            values.putNull("probability");
                        } else {
                            try {
                                // Remove any non-digit/non-decimal characters
                                String cleanProb = probabilityStr.replaceAll("[^0-9.]", "");
                                double probValue = Double.parseDouble(cleanProb);
                                if (probValue > 0 && probValue < 1) {
                                    values.put("probability", probValue);
                                } else {
                                    values.putNull("probability");
                                }
                            } catch (NumberFormatException e) {
                                values.putNull("probability");
                            }
                        }

                        // Same case rule as add_rule: only none and normal store the trigger text
                        // lower-cased.
                        if (!patternMatch.equals("none") && !patternMatch.equals("normal")) {
                            receivedMessage = receivedMessage.replace("\\n", "\n").trim();
                        } else {
                            receivedMessage = receivedMessage.replace("\\n", "\n").trim().toLowerCase();
                        }

                        values.put("received_message", receivedMessage);
                        values.put("reply_message", sendMessage.trim());
                        values.put("recipients", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RECIPIENTS"));
                        values.put("contacts", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SPECIFIC_CONTACTS"));
                        values.put("ignored_contacts", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_IGNORED_CONTACTS"));
                        values.put("reply_delay", replyDelay);
                        values.put("reply_delay_max", replyDelayMax);
                        values.put("multiple_reply_delay", multipleReplyDelay);
                        values.put("multiple_reply_delay_max", multipleReplyDelayMax);
                        values.put("pattern_matching", patternMatch);
                        values.put("multiple_replies", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_ANSWERS"));
                        values.put("specific_times", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_TIME"));
                        values.put("monday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_MO"));
                        values.put("tuesday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_TU"));
                        values.put("wednesday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_WE"));
                        values.put("thursday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_TH"));
                        values.put("friday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_FR"));
                        values.put("saturday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SA"));
                        values.put("sunday", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_SU"));

                        // Handle req_screen_off - convert "0" to NULL, keep other values
                        if (!reqScreenOff.equals("0")) {
                            values.put("req_screen_off", reqScreenOff);
                        } else {
                            values.putNull("req_screen_off");
                        }

                        // Handle req_charging - convert "0" to NULL, keep other values
                        if (!reqCharging.equals("0")) {
                            values.put("req_charging", reqCharging);
                        } else {
                            values.putNull("req_charging");
                        }

                        // Handle req_silent - convert "0" to NULL, keep other values
                        if (!reqSilent.equals("0")) {
                            values.put("req_silent", reqSilent);
                        } else {
                            values.putNull("req_silent");
                        }

                        // Handle req_do_not_disturb - convert "0" to NULL, keep other values
                        if (!reqDoNotDisturb.equals("0")) {
                            values.put("req_do_not_disturb", reqDoNotDisturb);
                        } else {
                            values.putNull("req_do_not_disturb");
                        }

                        // Handle req_car_mode - convert "0" to NULL, keep other values
                        if (!reqCarMode.equals("0")) {
                            values.put("req_car_mode", reqCarMode);
                        } else {
                            values.putNull("req_car_mode");
                        }

                        // Handle prev_rule_timeout - convert "0" to NULL, keep other values
                        if (!prevRuleTimeout.equals("0")) {
                            values.put("prev_rule_timeout", prevRuleTimeout);
                        } else {
                            values.putNull("prev_rule_timeout");
                        }

                        // Handle priority_alert - store 1 unless "0", which becomes NULL
                        if (!priorityAlert.equals("0")) {
                            values.put("priority_alert", 1);
                        } else {
                            values.putNull("priority_alert");
                        }

                        values.put("pause_type", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_PAUSE_TYPE"));
                        values.put("pause_value", pauseValue);

                        // On failure this rolls back, shows a toast and rethrows like add_rule. An
                        // id with no row updates nothing and still commits.
                        database.beginTransaction();
                        try {
                            String[] args = {bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID")};
                            database.update("rules", values, "_id = ?", args);
                            // The id logged is the one from the bundle, so it is logged even when
                            // no row matched.
                            Log.d("Rule updated with ID:", bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID"));
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            database.endTransaction();
                            Toast.makeText(context,
                                    "Database error! Not enough disk space? " +
                                            "Try again to update rule with Tasker please.",
                                    Toast.LENGTH_LONG
                            ).show();
                            throw e;
                        }
                        database.endTransaction();

                        break;
                    }
                    // Takes the existence of the "paused" file in app storage as the current state
                    // and applies the opposite action. paused records the new state for the UI
                    // broadcast.
                    case "toggle": {
                        if (context.getFileStreamPath("paused").exists()) {
                            paused = false;
                            AutoResponderUtils.resume(context);
                        } else {
                            paused = true;
                            AutoResponderUtils.pause(context);
                        }
                        showUpdateUI = true;
                        break;
                    }
                    // Resumes without checking the current state.
                    case "unpause": {
                        paused = false;
                        showUpdateUI = true;
                        AutoResponderUtils.resume(context);
                        break;
                    }
                    // Pauses without checking the current state.
                    case "pause": {
                        paused = true;
                        showUpdateUI = true;
                        AutoResponderUtils.pause(context);
                        break;
                    }
                    // Forwards a reply text and an optional rule id to the part of the app waiting
                    // on the bundle's message id. A missing text or rule id becomes an empty
                    // string.
                    case "reply": {
                        String reply = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_DIRECT_REPLY");
                        if (reply == null) {
                            reply = "";
                        }

                        String goToRuleId = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_GO_TO_RULE_ID");
                        if (goToRuleId == null) {
                            goToRuleId = "";
                        }

                        String randomMessageId = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RANDOM_MESSAGE_ID");

                        // Without an id the broadcast goes to the fixed NOT_SET action, which only
                        // a receiver registered for that exact action would get.
                        if (randomMessageId == null) {
                            randomMessageId = "NOT_SET";
                        }

                        // Hand the reply to the in-app receiver waiting for this message id
                        Intent replyIntent = new Intent(context.getPackageName() + ".TASKER_REPLY." + randomMessageId);
                        // The action name carries the message id, for example the package name
                        // followed by ".TASKER_REPLY.42", so each pending message can listen for
                        // its own reply.
                        replyIntent.putExtra("reply", reply);
                        replyIntent.putExtra("go_to_rule_id", goToRuleId);
                        // Limiting the broadcast to this package keeps the reply from reaching
                        // other apps.
                        replyIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(replyIntent);

                        break;
                    }
                }

                // Only toggle, pause and unpause set showUpdateUI, so rule edits and replies send
                // no UI refresh.
                if (showUpdateUI) {
                    Intent updateIntent = new Intent("syvovex.autoresponderforsignal.updateui");
                    updateIntent.setPackage(context.getPackageName());
                    // The extra carries the state after the action; for toggle that is the
                    // opposite of what the file check found.
                    updateIntent.putExtra("paused", paused);
                    context.sendBroadcast(updateIntent);
                }

                // Logged for every non-null action string, including one that matched no case,
                // always with the same event name and content type.
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tasker_action_triggered");
                analytics.logEvent("tasker_action_triggered", analyticsBundle);

                // Return the affected rule id as a Tasker variable when the host supports it
                final Bundle resultBundle = new Bundle();

                // A result code and variables can only be returned on an ordered broadcast.
                // Otherwise resultBundle stays empty.
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);

                    // Variables are added only when the host's extras show that it supports them.
                    if (ResultExtrasHelper.PluginHelper.supportsVariables(intent.getExtras())) {

                        // -1 means no insert id was recorded, so the bundle's rule id is returned
                        // instead; for pause, toggle or reply actions that extra may be absent and
                        // the value null.
                        if (lastInsertedRuleId == -1) {
                            resultBundle.putString("%rule_id_action",
                                    bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID"));
                        } else {
                            resultBundle.putString("%rule_id_action", Long.toString(lastInsertedRuleId));
                        }

                        // getResultExtras(true) creates the result extras when none exist yet, so
                        // the variables always have a bundle to go into.
                        ResultExtrasHelper.addVariables(getResultExtras(true), resultBundle);
                    }

                }

                // Called for every accepted bundle with a non-null action, ordered or not, with
                // the same resultBundle, which may be empty.
                ResultExtrasHelper.PluginHelper.signalFinish(context, intent, Activity.RESULT_OK, resultBundle);
            }
        }
    }
}
