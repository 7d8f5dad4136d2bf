/*
 * Handles one posted notification, from filtering through to a scheduled reply. It first filters
 * by source package and user. It then reads the sender, the message text and a reply action from
 * the notification, and when a reply action exists it queues a PendingReply on the receiver. Next
 * it keeps a row per sender in the SQLite contacts table, uses the notification time and post time
 * to drop reposts, and raises the received count. It then walks the rules table in priority order,
 * testing contact lists, device states, schedules, pauses and each rule's matching mode, and may
 * replace the reply with text from Dialogflow, a webhook, Tasker or a GPT-3 call. Finally it draws
 * a random delay and posts a ReplyRuleRunnable to the receiver's reply looper; settings, temporary
 * preferences and the database are all shared through the NotificationReceiver.
 */
package syvovex.autoresponderforsignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import app.text.DialogflowRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.rules.PendingReply;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import tasker.TaskerReply;
import tasker.TaskerReplyReceiver;

import app.selterix.AutoResponderUtils;
import app.selterix.AppUtils;

import database.DatabaseHelper;

/**
 * Each instance handles exactly one notification pair. All work happens in run, which reads and
 * writes fields of the receiver it was given.
 */
class NotificationTask implements Runnable {
    /**
     * The notification whose package, id, extras, times and channel drive every decision in run.
     */
    final StatusBarNotification sbn;
    /**
     * Read only for its user handle, which joins the package name in the "package@user" keys used
     * by the seen list, the disabled list and the per-rule package lists.
     */
    final StatusBarNotification userSbn;
    /**
     * Owner of the state this task reads and writes: settings and their editor, temporary
     * preferences, the database, the reply queue and looper, and the helper methods used for text
     * matching and Tasker events.
     */
    final NotificationReceiver notificationReceiver;

    /**
     * Only stores the references; the notification is not inspected until run executes.
     */
    NotificationTask(NotificationReceiver notificationReceiver, StatusBarNotification sbn, StatusBarNotification userSbn) {
        this.notificationReceiver = notificationReceiver;
        this.sbn = sbn;
        this.userSbn = userSbn;
    }


    /**
     * Returns early at many points without replying. Most exits after the contact update report
     * the outcome through sendTaskerEvent, while the package, user, timestamp, self-message,
     * missing-action and hold exits return with no event.
     */
    @Override
    public void run() {
        // Start of processing; the elapsed milliseconds are later passed to the reply runnable as
        // duration.
        long time_now = System.currentTimeMillis();
        String package_name_final = sbn.getPackageName();
        // String form of the user handle. Together with the package it forms keys like
        // "package@user", and a test notification may replace both.
        String user_final = userSbn.getUser() + "";
        // Plain test chats, that is test chats that do not imitate another app, bypass the seen
        // list, the disabled list and each rule's package-name list.
        boolean is_test_chat = false; //if triggered from within the app
        // Filled from the chosen reply action; the same list object goes into the queued
        // PendingReply and to the reply runnable.
        ArrayList<RemoteInput> remoteInputs = new ArrayList<RemoteInput>();

        // Resolves the package filter mode. "all" and "custom" use the stored comma list; "all2",
        // also the default, clears it so that only the built-in Signal and clone packages pass;
        // any other value is kept and treated as the list itself.
        String enabled_package_names = notificationReceiver.settings.getString("package_name_simple", "all2");
        if (enabled_package_names.equals("all") || enabled_package_names.equals("custom")) {
            enabled_package_names = notificationReceiver.settings.getString("package_name", "");
            enabled_package_names = enabled_package_names.trim();
        } else if (enabled_package_names.equals("all2")) {
            enabled_package_names = "";
        }
        notificationReceiver.initCache();

        // from_own_app marks a test notification that imitates another package and user.
        // enabled_package is set by a plain test notification or by a match in the package list.
        boolean from_own_app = false;
        boolean enabled_package = false;
        //test notification posted by this app
        if (package_name_final.toLowerCase().equals(notificationReceiver.appContext.getPackageName()) && sbn.getId() == 735799) {
            is_test_chat = true;
            String specific_version = sbn.getNotification().extras.getString("specific_version");
            if (!specific_version.trim().isEmpty()) {
                // Example: the value "pkg@u" gives package "pkg" and user "u"; any text after a
                // second '@' is dropped.
                package_name_final = StringUtils.split(specific_version, '@')[0];
                user_final = StringUtils.split(specific_version, '@')[1];
                from_own_app = true;
            } else {
                enabled_package = true;
            }
        }

        // A list made only of commas and blanks, such as ", ,", becomes empty, so the built-in
        // package check applies instead.
        enabled_package_names = enabled_package_names.replace(",", "").trim().isEmpty() ? "" : enabled_package_names;
        // Each entry is trimmed and lowercased, but the package name is compared as it is, so
        // entries only match lowercase package names.
        for (String enabled_package_name : StringUtils.split(enabled_package_names, ',')) {
            if (enabled_package_name.toLowerCase().trim().equals(package_name_final)) {
                enabled_package = true;
            }
        }

        // Passes when no list is set and the package is Signal or one of the clone-app packages,
        // or when the package was enabled above. Clone packages match by substring; Signal matches
        // only exactly.
        if (
                (enabled_package_names.isEmpty() &&
                        (package_name_final.toLowerCase().equals("org.thoughtcrime.securesms") ||
                                package_name_final.toLowerCase().contains("com.parallel.space") ||
                                package_name_final.toLowerCase().contains("com.excelliance.multiaccount") ||
                                package_name_final.toLowerCase().contains("com.excean.parallelspace"))) ||
                        enabled_package) { //either signal or in the user selection
            // On Android O and later, a package containing the parallel-space name must also post
            // on a channel whose id starts with "signal", so notifications from other cloned apps
            // are dropped. Other packages and older versions skip the channel check.
            if (!((package_name_final.toLowerCase().contains("com.parallel.space"))
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || sbn.getNotification().getChannelId().toLowerCase().startsWith("signal")) { //clone apps: only Signal notification channels


                // Records every package@user seen into a copy of the stored set, because the set
                // returned by getStringSet must not be changed in place. Plain test chats are not
                // recorded, and a key that is already present skips the write.
                Set<String> package_name_set = new HashSet<>(notificationReceiver.settings.getStringSet("package_name_set", new HashSet<String>()));
                if ((!package_name_set.contains(package_name_final + "@" + user_final)) &&
                        !(is_test_chat && !from_own_app)) {
                    package_name_set.add(package_name_final + "@" + user_final);
                    notificationReceiver.settingsEditor.putStringSet("package_name_set", package_name_set);
                    notificationReceiver.settingsEditor.apply();
                }
                // A package@user listed as disabled ends processing with no event; plain test
                // chats ignore this list.
                Set<String> package_name_set_disabled = notificationReceiver.settings.getStringSet("disable_package_name", new HashSet<String>());
                if (package_name_set_disabled.contains(package_name_final + "@" + user_final) &&
                        !(is_test_chat && !from_own_app)) {
                    return;
                }

                // Defaults for the values gathered below. contact_id and both timestamps stay 0
                // when no contact row exists, and contact_id is later handed to the reply
                // runnable.
                boolean group = false;
                String sender = "";
                boolean exists = false;
                int contact_id = 0;
                String incoming_message = "";
                long last_notification_timestamp = 0;
                long last_notification_first_post_timestamp = 0;

                // The reply action comes from the wearable extender first, and from the car
                // extender's unread conversation only when none is found there. A null result
                // later stops a matched rule before any reply is sent.
                NotificationCompat.Action wearableAction = NotificationReceiver.findReplyAction(sbn.getNotification());
                NotificationCompat.Action action = wearableAction != null ? wearableAction : NotificationReceiver.carReplyAction(new NotificationCompat.CarExtender(sbn.getNotification()).getUnreadConversation());

                // Extras are read once. Only the title, text and conversation title drive the
                // logic, the rest are only logged, and the extras bundle itself is passed to the
                // reply runnable.
                Bundle extras = sbn.getNotification().extras;
                String title = extras.getString(Notification.EXTRA_TITLE);
                CharSequence textCharSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
                String subText = extras.getString(Notification.EXTRA_SUB_TEXT);
                CharSequence[] textLinesCharSequence = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
                String infoText = extras.getString(Notification.EXTRA_INFO_TEXT);
                String summaryText = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
                String conversationTitle = extras.getString(Notification.EXTRA_CONVERSATION_TITLE);
                CharSequence bigTextCharSequence = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                // A missing ticker text becomes an empty string rather than null.
                String tickerText = sbn.getNotification().tickerText != null ? sbn.getNotification().tickerText.toString() : "";

                notificationReceiver.resumeBilling();

                // Debug dump of every extra read above; each missing value is logged as "null",
                // and the big text is logged under an empty tag.
                Log.d("****", "||||||||||||||||||||||||||||||||||");
                if (title == null) Log.d("incoming_sender", "null");
                else Log.d("incoming_sender", title);
                if (textCharSequence == null) Log.d("incoming_message", "null");
                else Log.d("incoming_message", textCharSequence.toString());
                if (subText == null) Log.d("sub_text", "null");
                else Log.d("sub_text", subText);
                if (textLinesCharSequence == null) Log.d("text_lines", "null");
                else if (textLinesCharSequence.length > 0)
                    Log.d("text_lines", textLinesCharSequence[textLinesCharSequence.length - 1].toString());
                else Log.d("text_lines", "empty");
                if (infoText == null) Log.d("info_text", "null");
                else Log.d("info_text", infoText);
                if (summaryText == null) Log.d("summary_text", "null");
                else Log.d("summary_text", summaryText);
                if (conversationTitle == null) Log.d("conversation_title", "null");
                else Log.d("conversation_title", conversationTitle);
                if (bigTextCharSequence == null) Log.d("", "null");
                else Log.d("", bigTextCharSequence.toString());
                if (tickerText != null) Log.d("tickerText", tickerText);
                else Log.d("tickerText", "null");
                Log.d("****", "||||||||||||||||||||||||||||||||||");

                // Both title and text must be present; any other notification ends here with no
                // event and no database change.
                if (title != null && textCharSequence != null
                        && !title.equals("Signal")
                        && !title.equals("Message delivery failed.")) {//eliminate the signal new messages notification
                    Cursor cursor;
                    ContentValues cv;
                    String last_sender = "";
                    boolean is_welcome_message = false;
                    String[] selectionArgs;

                    //received text
                    incoming_message = textCharSequence.toString();

                    try {
                        // When the notification's selfDisplayName extra appears in the title, the
                        // message was sent by the device owner and processing ends. Failures while
                        // reading it are only logged, and processing continues.
                        String self_name = sbn.getNotification().extras.getString("android.selfDisplayName");
                        if (self_name != null && !self_name.trim().isEmpty() && title.contains(self_name)) { //don't reply to self messages
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    group = false;
                    // A title containing ": " together with a conversation title marks a group
                    // message. The conversation title replaces the title and becomes the sender,
                    // so all members of the group share one contacts row.
                    if (title.contains(": ") && conversationTitle != null) { //group message
                        title = conversationTitle;
                        group = true;
                    }

                    // A NullPointerException during this cleanup is logged, and the message and
                    // title keep whatever values they had.
                    try { //clean up text
                        incoming_message = incoming_message
                                .replaceAll("", "")
                                .replaceAll("", "")
                                .replace("", "")
                                .replace("", "");
                        title = title
                                .replaceAll("", "")
                                .replaceAll("", "")
                                .replace("", "")
                                .replace("", "")
                                .replace("", "")
                                .replace("", "")
                                .replace("", "");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    // The trimmed title is the sender key used for the contacts row, the
                    // temporary-preference keys and all contact-list matching.
                    sender = title.trim();

                    // last_sender is the person name on the newest MessagingStyle message, which
                    // in a group is the member who wrote it; it stays empty when there is no style
                    // or there are no messages.
                    NotificationCompat.MessagingStyle messagingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());

                    if (messagingStyle != null) {
                        List<NotificationCompat.MessagingStyle.Message> messages = messagingStyle.getMessages();

                        if (messages != null && !messages.isEmpty()) {
                            try {
                                // Any failure here, such as a message without a person, ends
                                // processing with no event.
                                last_sender = messages.get(messages.size() - 1).getPerson().getName().toString();
                                last_sender = last_sender.replace("", "");
                                last_sender = last_sender.replace("", "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }

                    // Every notification that has a reply action is queued here, before any rule
                    // is checked, so the queue also receives notifications that never get a reply.
                    if (action != null) {
                        remoteInputs.addAll(Arrays.asList(action.getRemoteInputs()));

                        PendingReply pendingReply = new PendingReply();
                        // The greedy pattern drops everything up to the last "@ ", so "a @ b @ c"
                        // becomes "c".
                        pendingReply.setSender(sender.replaceFirst(".*@ ", ""));
                        pendingReply.setAction(action);
                        pendingReply.setRemoteInputs(remoteInputs);
                        pendingReply.setGroup(group);
                        notificationReceiver.queuedNotifications.add(pendingReply);
                    }

                    // Test chats mark a group with a leading "(g)", which is removed from the
                    // sender: "(g)Friends" becomes sender "Friends" with group true. This runs
                    // after the PendingReply was queued, so the queued entry keeps the earlier
                    // sender and group flag.
                    if (is_test_chat) {
                        if (sender.startsWith("(g)")) {
                            sender = sender.replaceFirst("\\(g\\)", "");
                            group = true;
                        } else {
                            group = false;
                        }
                    }

                    exists = false;

                    // The helper and the database are created lazily on the receiver and reused by
                    // later tasks; a closed database is reopened for writing.
                    if (notificationReceiver.databaseHelper == null)
                        notificationReceiver.databaseHelper = DatabaseHelper.getInstance(notificationReceiver.getApplicationContext());
                    if (notificationReceiver.database == null || !notificationReceiver.database.isOpen())
                        notificationReceiver.database = notificationReceiver.databaseHelper.getWritableDatabase();
                    // Reads the stored timestamps and id for this sender. If no row exists or
                    // reading fails, all three stay 0, so any positive notification time passes
                    // the freshness check.
                    try {
                        String[] projection = {"_id", "last_notification_timestamp", "last_notification_first_post_timestamp"};
                        String selection = "contact_name = ?";
                        selectionArgs = new String[]{sender};
                        cursor = notificationReceiver.database.query("contacts", projection, selection, selectionArgs, null, null, "");
                        if (cursor.getCount() > 0) {
                            exists = true;
                            cursor.moveToFirst();
                            try {
                                last_notification_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("last_notification_timestamp"));
                                last_notification_first_post_timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("last_notification_first_post_timestamp"));
                                contact_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.d("NotificationReceiver", "Last notification timestamp: " + last_notification_timestamp + " Notification timestamp: " + sbn.getNotification().when + " Last postTime: " + last_notification_first_post_timestamp + " postTime: " + sbn.getPostTime());
                    // Accepts a notification that is newer than the stored one, or one with the
                    // same time whose first post came less than 1.5 s before this post. Example:
                    // with a first post at 10000 ms, a repost at 11000 passes (10000 > 9500), but
                    // one at 12000 is dropped (10000 > 10500 is false).
                    if (!(sbn.getNotification().when < last_notification_timestamp) && //newer than the last notification
                            (!(sbn.getNotification().when == last_notification_timestamp) || (
                                    last_notification_first_post_timestamp > sbn.getPostTime() - 1500L))) { //within 1.5 seconds is considered sent at the same time


                        // For an equal notification time, the stored first post time is kept. This
                        // anchors the 1.5 s window at the first post, so a chain of reposts cannot
                        // keep extending it.
                        long new_notification_timestamp = sbn.getNotification().when;
                        long new_notification_first_post_timestamp;
                        if (new_notification_timestamp == last_notification_timestamp) {
                            new_notification_first_post_timestamp = last_notification_first_post_timestamp;
                        } else {
                            new_notification_first_post_timestamp = sbn.getPostTime();
                        }

                        // If the update fails, endTransaction runs without
                        // setTransactionSuccessful, which rolls the change back, and the exception
                        // is rethrown out of run.
                        if (exists) {
                            //update the last notification timestamp
                            notificationReceiver.database.beginTransaction();
                            try {
                                ContentValues cv2 = new ContentValues();
                                cv2.put("last_notification_timestamp", new_notification_timestamp);
                                cv2.put("last_notification_first_post_timestamp", new_notification_first_post_timestamp);
                                String where = "contact_name = ?";
                                selectionArgs = new String[]{sender};
                                notificationReceiver.database.update("contacts", cv2, where, selectionArgs);
                                notificationReceiver.database.setTransactionSuccessful();
                            } catch (Exception e) {
                                notificationReceiver.database.endTransaction();
                                throw e;
                            }
                            notificationReceiver.database.endTransaction();
                        } else {//doesn't exist
                            //add the contact to the database
                            cv = new ContentValues();
                            // A new contact starts with received and reply counts of zero and an
                            // empty cleverbot_cs value; the received count is raised just below.
                            cv.put("contact_name", sender);
                            cv.put("is_group", group);
                            cv.put("is_test_chat", is_test_chat);
                            cv.put("received_count", 0);
                            cv.put("reply_count", 0);
                            cv.put("last_notification_timestamp", new_notification_timestamp);
                            cv.put("last_notification_first_post_timestamp", new_notification_first_post_timestamp);
                            cv.put("cleverbot_cs", "");

                            notificationReceiver.database.beginTransaction();
                            try {
                                // insert returns the new row id, or -1 if the insert fails, and
                                // that value is stored as contact_id.
                                long rowId = notificationReceiver.database.insert("contacts", null, cv);
                                Log.d("Contact added with ID:", Long.toString(rowId));
                                contact_id = (int) rowId;
                                notificationReceiver.database.setTransactionSuccessful();
                            } catch (Exception e) {
                                notificationReceiver.database.endTransaction();
                                throw e;
                            }
                            notificationReceiver.database.endTransaction();
                        }

                        // When the service is off, the timestamps are already stored. A Tasker
                        // event with false as its first argument is sent, and no rule is tested.
                        notificationReceiver.active = notificationReceiver.isServiceActive();
                        if (!notificationReceiver.active) {
                            notificationReceiver.sendTaskerEvent(false, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", "", "", "", "", "", "");
                            return;
                        }

                        // Id of the rule that last replied to this sender, or 0 if none. It
                        // selects which subrules may run and drives repeat prevention.
                        int last_rule_id = notificationReceiver.tempPrefs.getInt(sender + "_rule", 0);

                        Log.i("incoming_sender", sender);
                        Log.i("incoming_message", incoming_message);
                        Log.i("isGroup", String.valueOf(group));
                        Log.i("last_rule_id", String.valueOf(last_rule_id));

                        String[] projection = {
                                "received_count",
                                "is_test_chat",
                                "first_message_timestamp",
                                "reply_count"
                        }; //previously received count

                        String selection = "contact_name = ?";
                        selectionArgs = new String[]{sender};
                        // Re-reads the counts of the row, which now exists. This cursor stays open
                        // across the update below and is closed after it.
                        cursor = notificationReceiver.database.query(
                                "contacts",        // table
                                projection,                   // columns
                                selection,                    // WHERE columns
                                selectionArgs,               // WHERE columns values
                                null,                            // GROUP BY
                                null,                            // HAVING
                                ""                       // ORDER
                        );
                        // Defaults used when reading fails: the count stays 0, a missing test flag
                        // counts as true, and a missing first-message time becomes now.
                        long last_message_time = System.currentTimeMillis();
                        int received_count_contact = 0;
                        boolean stored_test_chat = true;
                        long first_message_time = last_message_time;
                        int reply_count_contact = 0;
                        try {
                            cursor.moveToFirst();
                            // Adds one for the message being handled, so the first message from a
                            // new sender gives 1.
                            received_count_contact = cursor.getInt(cursor.getColumnIndexOrThrow("received_count")) + 1;
                            if (!cursor.isNull(cursor.getColumnIndexOrThrow("is_test_chat"))) {
                                stored_test_chat = cursor.getInt(cursor.getColumnIndexOrThrow("is_test_chat")) == 1;
                            }
                            if (!cursor.isNull(cursor.getColumnIndexOrThrow("first_message_timestamp"))) {
                                first_message_time = cursor.getLong(cursor.getColumnIndexOrThrow("first_message_timestamp"));
                            }
                            reply_count_contact = cursor.getInt(cursor.getColumnIndexOrThrow("reply_count"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A count of 1, or 0 when the read failed, enables the welcome rules.
                        if (received_count_contact <= 1) {
                            is_welcome_message = true;
                        }

                        //update contact received count
                        notificationReceiver.database.beginTransaction();
                        try {
                            cv = new ContentValues();
                            cv.put("received_count", received_count_contact);
                            // The test flag is only rewritten while the stored flag is true, so a
                            // sender once stored as a real chat never turns back into a test chat.
                            if (stored_test_chat) {
                                cv.put("is_test_chat", is_test_chat);
                            }
                            cv.put("first_message_timestamp", first_message_time);
                            cv.put("last_message_timestamp", last_message_time);
                            // is_group is updated except when a test chat hits a row stored as a
                            // real chat, so tests cannot change a real contact's group flag.
                            if (!is_test_chat || stored_test_chat) {
                                cv.put("is_group", group);
                            }

                            selection = "contact_name = ?";
                            selectionArgs = new String[]{sender};
                            notificationReceiver.database.update("contacts", cv, selection, selectionArgs);
                            notificationReceiver.database.setTransactionSuccessful();
                            Log.d("Received count contact", Integer.toString(received_count_contact));
                        } catch (Exception e) {
                            notificationReceiver.database.endTransaction();
                            throw e;
                        }
                        notificationReceiver.database.endTransaction();

                        cursor.close();
                        projection = new String[]{
                                "_id",
                                "label",
                                "received_message",
                                "reply_message",
                                "recipients",
                                "contacts",
                                "ignored_contacts",
                                "reply_delay",
                                "reply_delay_max",
                                "multiple_reply_delay",
                                "multiple_reply_delay_max",
                                "disabled",
                                "pattern_matching",
                                "multiple_replies",
                                "specific_times",
                                "monday",
                                "tuesday",
                                "wednesday",
                                "thursday",
                                "friday",
                                "saturday",
                                "sunday",
                                "pause_type",
                                "show_ad",
                                "pause_value",
                                "subrule_of",
                                "go_to_rule",
                                "req_screen_off",
                                "req_charging",
                                "req_silent",
                                "req_do_not_disturb",
                                "req_car_mode",
                                "prev_rule_timeout",
                                "priority_alert",
                                "probability",
                                "package_names"
                        };

                        // Subrules (subrule_of above 0) come first, and then all rules by
                        // order_id2, so a subrule of the previous rule is tested before any
                        // top-level rule.
                        cursor = notificationReceiver.database.query(
                                "rules",  // The table to query
                                projection,            // The array of columns to return (pass null to get all)
                                null,        // The columns for the WHERE clause
                                null,    // The values for the WHERE clause
                                null,                     // don't group the rows
                                null,                     // don't filter by row groups
                                "(CASE WHEN subrule_of > 0 THEN 1 ELSE 0 END) DESC, order_id2" // The sort order
                        );

                        // A rule's recipients text must be contained in this code. "cb" then
                        // matches only single contacts and "gb" only groups, while a text
                        // contained in both, such as "b", matches either.
                        String package_property = group ? "gb" : "cb";
                        // Message variants used for matching: stripUnsupported only,
                        // stripPunctuation only, both applied in turn, and normalizeText over
                        // both. Each matching mode picks one variant based on the rule text.
                        String stripped_unsupported_chars = notificationReceiver.stripUnsupported(incoming_message);
                        String incoming_no_ps = notificationReceiver.stripPunctuation(incoming_message);
                        String normalized_received_message_1st_level = notificationReceiver.stripPunctuation(stripped_unsupported_chars);
                        String normalized_received_message_2nd_level = notificationReceiver.normalizeText(normalized_received_message_1st_level);

                        // Values copied from the chosen rule. A delay of -1 means unset; it is
                        // later filled from settings or reset to 0.
                        String receivedMessage = "";
                        int ruleId = 0;
                        String patternMatching = "";
                        int replyDelay = -1;
                        int replyDelayMax = -1;
                        int multipleReplyDelay = -1;
                        int multipleReplyDelayMax = -1;
                        String replyMessage = "";
                        String multipleReplies = "single";
                        String ruleSubject = "";
                        int showAdPerRule = 0;
                        int goToRule = 0;
                        int priority_alert = 0;

                        // rule_found stops the rule loop. star_rule_found keeps the first "*" rule
                        // of mode none as a fallback without stopping the loop, and
                        // found_from_star_rule tells the runnable that the fallback was used.
                        boolean rule_found = false;
                        boolean star_rule_found = false;
                        boolean found_from_star_rule = false;

                        // A single contact who sends the configured unignore text is removed from
                        // ignored_contacts. Every literal occurrence of the name is deleted and
                        // then a leading comma is trimmed, so removing "Ann" from "Ann, Bob"
                        // leaves "Bob".
                        if (!group && incoming_message.equalsIgnoreCase(notificationReceiver.settings.getString("unignore_message", "").trim()) && !incoming_message.isEmpty()) {
                            String ignored_contacts = notificationReceiver.settings.getString("ignored_contacts", "");
                            ignored_contacts = ignored_contacts.replaceAll("" + Pattern.quote(sender) + "", "");
                            if (ignored_contacts.startsWith(",")) {
                                ignored_contacts = ignored_contacts.substring(1).trim();
                            }
                            notificationReceiver.settingsEditor.putString("ignored_contacts", ignored_contacts);
                            notificationReceiver.settingsEditor.apply();
                        }

                        // When the message matches the dont_reply_if text, a Tasker event with the
                        // received count is sent and processing ends before any rule is tested.
                        final String ignore_special_text = notificationReceiver.settings.getString("dont_reply_if", "").trim();
                        if (!ignore_special_text.isEmpty()) {
                            if (notificationReceiver.matchesRule(ignore_special_text, incoming_message)) { //if the message contains "don't reply" then don't reply and end
                                notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                cursor.close();
                                return;
                            }
                        }

                        // Global allow list. An entry with both a conversation part and a member
                        // part matches in a group when the conversation equals the first part and
                        // last_sender equals one of the members. Any other entry is compared with
                        // the sender and, in groups, also with the last sender.
                        final String specific_contacts = notificationReceiver.settings.getString("specific_contacts", "");
                        boolean specific_conversation_detected = false;
                        if (!specific_contacts.trim().isEmpty()) {
                            Matcher m = NotificationReceiver.RULE_SPLIT_PATTERN.matcher(specific_contacts); //regex
                            while (m.find() && !specific_conversation_detected) {
                                if (group && m.group(2) != null && m.group(3) != null && !last_sender.isEmpty()) {
                                    // Asterisks are removed and the rest is quoted, so matching is
                                    // a literal comparison of the whole string: "Ann*" matches
                                    // only "Ann".
                                    if (Pattern.matches("\\Q" + m.group(2).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                        for (String single_rule : StringUtils.split(m.group(3), ',')) {
                                            if (Pattern.matches("\\Q" + single_rule.trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                specific_conversation_detected = true;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                        specific_conversation_detected = true;
                                    }
                                    if (group && !last_sender.isEmpty()) {
                                        if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                            specific_conversation_detected = true;
                                        }
                                    }
                                }
                            }
                        }


                        // Global ignore list, parsed the same way. A match here blocks every rule
                        // that has no ignore list of its own.
                        boolean ignored_conversation_detected = false;
                        final String ignored_contacts = notificationReceiver.settings.getString("ignored_contacts", "");
                        if (!ignored_contacts.trim().isEmpty()) {
                            Matcher m = NotificationReceiver.RULE_SPLIT_PATTERN.matcher(ignored_contacts); //regex
                            while (m.find() && !ignored_conversation_detected) {
                                if (group && m.group(2) != null && m.group(3) != null && !last_sender.isEmpty()) {
                                    if (Pattern.matches("\\Q" + m.group(2).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                        for (String single_rule : StringUtils.split(m.group(3), ',')) {
                                            if (Pattern.matches("\\Q" + single_rule.trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                ignored_conversation_detected = true;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim()))
                                        ignored_conversation_detected = true;
                                    if (group && !last_sender.isEmpty()) {
                                        if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                            ignored_conversation_detected = true;
                                        }
                                    }
                                }

                            }
                        }

                        int specific_times;
                        long pause_value;
                        String pause_type;
                        String monday, tuesday, wednesday, thursday, friday, saturday, sunday;
                        double probability;


                        // Rules are tested in query order until one sets rule_found. A "*" rule
                        // does not stop the loop, so a later specific match still wins over it.
                        while (cursor.moveToNext() && !rule_found) {
                            //check if rule is enabled
                            boolean process_rule = false;
                            // Only rules whose disabled column is 0 are tested.
                            if (cursor.getInt(cursor.getColumnIndexOrThrow("disabled")) == 0) {
                                process_rule = true;
                            }

                            //check if rule is enabled
                            if (process_rule) {
                                //check if its the right receiver
                                if (package_property.contains(cursor.getString(cursor.getColumnIndexOrThrow("recipients")))) {
                                    // A rule is tested if it is top-level (subrule_of null or 0)
                                    // or a subrule of the rule that last replied to this sender.
                                    if ((!cursor.isNull(cursor.getColumnIndexOrThrow("subrule_of")) ? cursor.getInt(cursor.getColumnIndexOrThrow("subrule_of")) : 0) == 0 || cursor.getInt(cursor.getColumnIndexOrThrow("subrule_of")) == last_rule_id) {
                                        receivedMessage = cursor.getString(cursor.getColumnIndexOrThrow("received_message"));
                                        patternMatching = cursor.getString(cursor.getColumnIndexOrThrow("pattern_matching"));
                                        final String contacts = cursor.getString(cursor.getColumnIndexOrThrow("contacts"));
                                        final String rule_ignored_contacts = cursor.getString(cursor.getColumnIndexOrThrow("ignored_contacts"));

                                        // Each requirement defaults to 0, meaning not required,
                                        // and probability defaults to 1.0 when its column is null.
                                        int req_screen_off = !cursor.isNull(cursor.getColumnIndexOrThrow("req_screen_off")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_screen_off")) : 0;
                                        int req_charging = !cursor.isNull(cursor.getColumnIndexOrThrow("req_charging")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_charging")) : 0;
                                        int req_silent = !cursor.isNull(cursor.getColumnIndexOrThrow("req_silent")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_silent")) : 0;
                                        int req_dnd = !cursor.isNull(cursor.getColumnIndexOrThrow("req_do_not_disturb")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_do_not_disturb")) : 0;
                                        int req_car = !cursor.isNull(cursor.getColumnIndexOrThrow("req_car_mode")) ? cursor.getInt(cursor.getColumnIndexOrThrow("req_car_mode")) : 0;
                                        int prev_rule_timeout = !cursor.isNull(cursor.getColumnIndexOrThrow("prev_rule_timeout")) ? cursor.getInt(cursor.getColumnIndexOrThrow("prev_rule_timeout")) : 0;
                                        probability = !cursor.isNull(cursor.getColumnIndexOrThrow("probability")) ? cursor.getDouble(cursor.getColumnIndexOrThrow("probability")) : 1.0;
                                        // Entries in a rule's package list use the same
                                        // "package@user" form that is recorded in the seen set.
                                        String rule_package_names = "";
                                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("package_names"))) {
                                            rule_package_names = cursor.getString(cursor.getColumnIndexOrThrow("package_names")).trim();
                                        }

                                        //test other special criteria
                                        if ((rule_package_names.isEmpty() ||
                                                (is_test_chat && !from_own_app) ||
                                                Arrays.asList(StringUtils.stripAll(StringUtils.split(rule_package_names, ','))).contains(package_name_final + "@" + user_final)) && //check notification source package name
                                                (req_screen_off != 1 || AppUtils.isScreenOff(notificationReceiver.appContext)) &&
                                                (req_charging != 1 || AppUtils.isCharging(notificationReceiver.appContext)) &&
                                                (req_silent != 1 || AppUtils.isSilent(notificationReceiver.appContext)) &&
                                                (req_dnd != 1 || AppUtils.isDoNotDisturb(notificationReceiver.appContext)) &&
                                                (req_car != 1 || AppUtils.isCarMode(notificationReceiver.appContext)) &&
                                                (prev_rule_timeout == 0 || (notificationReceiver.tempPrefs.getLong(sender + "_rule_time", 0) + (prev_rule_timeout * 1000)) >= System.currentTimeMillis()) &&
                                                (probability == 1 || !(ThreadLocalRandom.current().nextDouble() > probability)) &&
                                                (specific_contacts.trim().isEmpty() || !contacts.trim().isEmpty() || specific_conversation_detected) &&
                                                (ignored_contacts.trim().isEmpty() || !rule_ignored_contacts.trim().isEmpty() || !ignored_conversation_detected)) {
                                            // A rule's own contact list, parsed like the global
                                            // one, must match the sender or the last sender, or
                                            // the rule is skipped.
                                            if (!contacts.trim().isEmpty()) { //test if the rule applies to this contact
                                                boolean allowed_contact_detected = false;
                                                Matcher m = NotificationReceiver.RULE_SPLIT_PATTERN.matcher(contacts); //regex
                                                while (m.find()) {
                                                    if (group && m.group(2) != null && m.group(3) != null && !last_sender.isEmpty()) {
                                                        if (Pattern.matches("\\Q" + m.group(2).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                            for (String single_rule : StringUtils.split(m.group(3), ',')) {
                                                                if (Pattern.matches("\\Q" + single_rule.trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                    allowed_contact_detected = true;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim()))
                                                            allowed_contact_detected = true;
                                                        if (group && !last_sender.isEmpty()) {
                                                            if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                allowed_contact_detected = true;
                                                            }
                                                        }
                                                    }
                                                }

                                                if (!allowed_contact_detected) {
                                                    continue;
                                                }
                                            }

                                            // A match in the rule's own ignore list skips the
                                            // rule.
                                            if (!rule_ignored_contacts.trim().isEmpty()) { //test if the rule doesn't apply to this contact
                                                boolean ignored_contact_detected = false;
                                                Matcher m = NotificationReceiver.RULE_SPLIT_PATTERN.matcher(rule_ignored_contacts); //regex
                                                while (m.find()) {
                                                    if (group && m.group(2) != null && m.group(3) != null && !last_sender.isEmpty()) {
                                                        if (Pattern.matches("\\Q" + m.group(2).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                            for (String single_rule : StringUtils.split(m.group(3), ',')) {
                                                                if (Pattern.matches("\\Q" + single_rule.trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                    ignored_contact_detected = true;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", sender.replace("", "").replace("", "").replace("", "").trim()))
                                                            ignored_contact_detected = true;
                                                        if (group && !last_sender.isEmpty()) {
                                                            if (Pattern.matches("\\Q" + m.group(1).trim().replace("*", "") + "\\E", last_sender.replace("", "").replace("", "").replace("", "").trim())) {
                                                                ignored_contact_detected = true;
                                                            }
                                                        }
                                                    }
                                                }

                                                if (ignored_contact_detected) {
                                                    continue;
                                                }
                                            }

                                            // Any value other than 1 turns the schedule check off.
                                            specific_times = cursor.getInt(cursor.getColumnIndexOrThrow("specific_times")) == 1 ? 1 : 0;
                                            monday = cursor.getString(cursor.getColumnIndexOrThrow("monday"));
                                            tuesday = cursor.getString(cursor.getColumnIndexOrThrow("tuesday"));
                                            wednesday = cursor.getString(cursor.getColumnIndexOrThrow("wednesday"));
                                            thursday = cursor.getString(cursor.getColumnIndexOrThrow("thursday"));
                                            friday = cursor.getString(cursor.getColumnIndexOrThrow("friday"));
                                            saturday = cursor.getString(cursor.getColumnIndexOrThrow("saturday"));
                                            sunday = cursor.getString(cursor.getColumnIndexOrThrow("sunday"));

                                            // Only hour and minute are changed on the range ends
                                            // below, so the ranges compare times within today.
                                            Calendar rightNow = Calendar.getInstance();
                                            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                            if (specific_times != 0) {
                                                boolean valid_time = false;
                                                try {
                                                    String specific_times_text = "";
                                                    // Picks today's range text. A null entry for the day
                                                    // makes the replace below throw; that is caught, and
                                                    // the rule is skipped.
                                                    switch (currentDay) {
                                                        case Calendar.SATURDAY:
                                                            specific_times_text = (saturday);
                                                            break;
                                                        case Calendar.SUNDAY:
                                                            specific_times_text = (sunday);
                                                            break;
                                                        case Calendar.MONDAY:
                                                            specific_times_text = (monday);
                                                            break;
                                                        case Calendar.TUESDAY:
                                                            specific_times_text = (tuesday);
                                                            break;
                                                        case Calendar.WEDNESDAY:
                                                            specific_times_text = (wednesday);
                                                            break;
                                                        case Calendar.THURSDAY:
                                                            specific_times_text = (thursday);
                                                            break;
                                                        case Calendar.FRIDAY:
                                                            specific_times_text = (friday);
                                                            break;
                                                    }

                                                    // Spaces are dropped and ':' becomes '.', so "9:00
                                                    // am - 5:30 pm, 20-22" becomes
                                                    // "9.00am-5.30pm,20-22", which splits into
                                                    // "9.00am-5.30pm" and "20-22".
                                                    specific_times_text = specific_times_text.replace(" ", "").replace(":", ".");
                                                    String[] periods = StringUtils.stripAll(StringUtils.split(specific_times_text, ','));
                                                    // Periods without '-' are ignored, and a text with
                                                    // no '-' at all leaves valid_time false.
                                                    if (specific_times_text.contains("-")) {
                                                        for (String period : periods) {
                                                            if (!period.contains("-")) {
                                                                continue;
                                                            } else {
                                                                // Each side is split at '.' into an hour and an
                                                                // optional minute. The am/pm check reads the whole
                                                                // side, because "pm" follows the minute.
                                                                String[] time_ranges = StringUtils.stripAll(StringUtils.split(period, '-'));
                                                                if (time_ranges.length > 1) {
                                                                    String[] start_time = StringUtils.stripAll(StringUtils.split(time_ranges[0], '.'));
                                                                    String[] end_time = StringUtils.stripAll(StringUtils.split(time_ranges[1], '.'));
                                                                    if (start_time.length > 0 && end_time.length > 0) {
                                                                        Calendar startTime = Calendar.getInstance();

                                                                        // Matches of the three letter patterns are removed
                                                                        // before parsing. "pm" adds 12 except to 12, and 12
                                                                        // am as a start becomes hour 0, so "9.00am-5.30pm"
                                                                        // runs from 9:00 to 17:30.
                                                                        int startTimeHour = Integer.parseInt(NotificationReceiver.LETTER_M_PATTERN.matcher(NotificationReceiver.LETTER_P_PATTERN.matcher(NotificationReceiver.LETTER_A_PATTERN.matcher(start_time[0]).replaceAll("")).replaceAll("")).replaceAll(""));
                                                                        if (time_ranges[0].toLowerCase().contains("pm")) {
                                                                            startTime.set(Calendar.HOUR_OF_DAY, startTimeHour + ((startTimeHour == 12) ? 0 : 12));
                                                                        } else if (time_ranges[0].toLowerCase().contains("am") && startTimeHour == 12) {
                                                                            startTime.set(Calendar.HOUR_OF_DAY, 0);
                                                                        } else {
                                                                            startTime.set(Calendar.HOUR_OF_DAY, startTimeHour);
                                                                        }
                                                                        if (start_time.length > 1) {
                                                                            startTime.set(Calendar.MINUTE, Integer.parseInt(NotificationReceiver.LETTER_M_PATTERN.matcher(NotificationReceiver.LETTER_P_PATTERN.matcher(NotificationReceiver.LETTER_A_PATTERN.matcher(start_time[1]).replaceAll("")).replaceAll("")).replaceAll("")));
                                                                        } else {
                                                                            startTime.set(Calendar.MINUTE, 0);
                                                                        }

                                                                        Calendar endTime = Calendar.getInstance();

                                                                        int endTimeHour = Integer.parseInt(NotificationReceiver.LETTER_M_PATTERN.matcher(NotificationReceiver.LETTER_P_PATTERN.matcher(NotificationReceiver.LETTER_A_PATTERN.matcher(end_time[0]).replaceAll("")).replaceAll("")).replaceAll(""));
                                                                        if (time_ranges[1].toLowerCase().contains("pm")) {
                                                                            endTime.set(Calendar.HOUR_OF_DAY, endTimeHour + ((endTimeHour == 12) ? 0 : 12));
                                                                        } else if (time_ranges[1].toLowerCase().contains("am") && endTimeHour == 12) {
                                                                            // 12 am as an end becomes hour 24, which the default
                                                                            // lenient Calendar rolls to the midnight that ends
                                                                            // today, so "10pm-12am" covers the rest of the day.
                                                                            endTime.set(Calendar.HOUR_OF_DAY, 24);
                                                                        } else {
                                                                            endTime.set(Calendar.HOUR_OF_DAY, endTimeHour);
                                                                        }
                                                                        if (end_time.length > 1) {
                                                                            endTime.set(Calendar.MINUTE, Integer.parseInt(NotificationReceiver.LETTER_M_PATTERN.matcher(NotificationReceiver.LETTER_P_PATTERN.matcher(NotificationReceiver.LETTER_A_PATTERN.matcher(end_time[1]).replaceAll("")).replaceAll("")).replaceAll("")));
                                                                        } else {
                                                                            endTime.set(Calendar.MINUTE, 0);
                                                                        }


                                                                        // Both ends are exclusive, and any one matching
                                                                        // period validates the rule. A range whose end comes
                                                                        // before its start, such as "22-6", does not match.
                                                                        if (rightNow.after(startTime) && rightNow.before(endTime)) {
                                                                            valid_time = true;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // A parse failure ends the period scan; valid_time
                                                    // keeps whatever an earlier period set.
                                                    Log.e("NotificationReceiver", "specific_times failed");
                                                }

                                                if (!valid_time) {
                                                    continue;
                                                }
                                            }

                                            // Pause check. The rule_executed row for this sender
                                            // and rule holds the message count and time of the
                                            // rule's last run. With no row, or with pause_value 0,
                                            // the rule is not paused.
                                            Cursor cursor2 = null;
                                            //check if the limit is reached
                                            try {
                                                pause_type = cursor.getString(cursor.getColumnIndexOrThrow("pause_type"));
                                                pause_value = cursor.getInt(cursor.getColumnIndexOrThrow("pause_value"));

                                                if (pause_value > 0) {
                                                    String[] projection3 = {
                                                            "message_count",
                                                            "timestamp"
                                                    };
                                                    String selection2 = "sender = ? AND rule_id = ?";
                                                    String[] selectionArgs2 = {sender, String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("_id")))};
                                                    cursor2 = notificationReceiver.database.query("rule_executed", projection3, selection2, selectionArgs2, null, null, "");
                                                    if (cursor2.moveToFirst()) {
                                                        switch (pause_type) {
                                                            case "seconds":
                                                                // Converted to milliseconds in long arithmetic, so 5
                                                                // minutes gives 300000. An unknown pause type keeps
                                                                // the raw value, which is then read as milliseconds.
                                                                pause_value = pause_value * 1000;
                                                                break;
                                                            case "minutes":
                                                                pause_value = (pause_value * 1000) * 60;
                                                                break;
                                                            case "hours":
                                                                pause_value = ((pause_value * 1000) * 60) * 60;
                                                                break;
                                                            case "days":
                                                                pause_value = (((pause_value * 1000) * 60) * 60) * 24;
                                                                break;
                                                        }

                                                        // For "messages", the rule waits until more than
                                                        // pause_value messages have arrived since it last
                                                        // ran: with a stored count of 5 and a pause of 2, it
                                                        // is skipped at 7 and fires at 8.
                                                        if (pause_type.equals("messages")) {
                                                            if ((received_count_contact - cursor2.getInt(cursor2.getColumnIndexOrThrow("message_count"))) <= pause_value) {
                                                                continue;
                                                            }
                                                        } else {
                                                            // An elapsed time up to and including the pause
                                                            // skips the rule. The finally block closes cursor2
                                                            // even when continue is taken.
                                                            if ((System.currentTimeMillis() - cursor2.getLong(cursor2.getColumnIndexOrThrow("timestamp"))) <= pause_value) {
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Errors here are logged, and the rule is then
                                                // tested as if it were not paused.
                                                e.printStackTrace();
                                            } finally {
                                                if (cursor2 != null) {
                                                    cursor2.close();
                                                }
                                            }

                                            // Mode none: each comma-separated entry must equal the
                                            // whole message after normalizeText. The message
                                            // variant strips only the kinds of characters the
                                            // entry itself lacks, so an entry that contains
                                            // punctuation is compared with punctuation kept.
                                            if (patternMatching.equals("none")) {
                                                String[] received_messages = StringUtils.split(receivedMessage, ',');
                                                boolean valid_message = false;
                                                for (String single_received_message : received_messages) {
                                                    single_received_message = single_received_message.trim();
                                                    // The message side is lowercased before
                                                    // normalizeText, while the entry side is not.
                                                    if (!single_received_message.isEmpty() && notificationReceiver.normalizeText(single_received_message).equals(notificationReceiver.normalizeText((notificationReceiver.hasUnsupportedChars(single_received_message) ? notificationReceiver.hasPunctuation(single_received_message) ? incoming_message : incoming_no_ps : notificationReceiver.hasPunctuation(single_received_message) ? stripped_unsupported_chars : normalized_received_message_1st_level).toLowerCase()))) {
                                                        valid_message = true;
                                                        break;
                                                    }
                                                }

                                                // The full rule text, commas included, is also
                                                // compared, so a message equal to the whole text can
                                                // match as well.
                                                if (valid_message || (!valid_message && receivedMessage.contains(",") && notificationReceiver.normalizeText(receivedMessage.trim()).equals(notificationReceiver.normalizeText((notificationReceiver.hasUnsupportedChars(receivedMessage.trim()) ? notificationReceiver.hasPunctuation(receivedMessage.trim()) ? incoming_message : incoming_no_ps : notificationReceiver.hasPunctuation(receivedMessage.trim()) ? stripped_unsupported_chars : normalized_received_message_1st_level).toLowerCase())))) {
                                                    rule_found = true;
                                                    // Copies the rule's reply settings; the same copying
                                                    // is repeated for each mode below.
                                                    replyMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                    String replyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                                                    String replyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String multipleReplyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String multipleReplyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleSubject = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                                                    showAdPerRule = cursor.getInt(cursor.getColumnIndexOrThrow("show_ad"));
                                                    goToRule = !cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) ? cursor.getInt(cursor.getColumnIndexOrThrow("go_to_rule")) : 0;
                                                    priority_alert = !cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert")) : 0;

                                                    // A null, blank or non-numeric delay becomes -1,
                                                    // meaning unset. The reply delays later fall back to
                                                    // settings, and the part delays fall back to 0.
                                                    if (replyDelay_string == null || replyDelay_string.equals("")) {
                                                        replyDelay = -1;
                                                    } else {
                                                        try {
                                                            replyDelay = Integer.parseInt(replyDelay_string);
                                                        } catch (Exception e) {
                                                            replyDelay = -1;
                                                        }
                                                    }

                                                    if (replyDelayMax_string == null || replyDelayMax_string.equals("")) {
                                                        replyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            replyDelayMax = Integer.parseInt(replyDelayMax_string);
                                                        } catch (Exception e) {
                                                            replyDelayMax = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelay_string == null || multipleReplyDelay_string.equals("")) {
                                                        multipleReplyDelay = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelay = Integer.parseInt(multipleReplyDelay_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelay = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelayMax_string == null || multipleReplyDelayMax_string.equals("")) {
                                                        multipleReplyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelayMax = Integer.parseInt(multipleReplyDelayMax_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMax = -1;
                                                        }
                                                    }
                                                }

                                                // The first "*" rule of mode none that passes every
                                                // gate is stored as a fallback. rule_found stays
                                                // false, so later rules can still match and
                                                // overwrite these values.
                                                if (receivedMessage.equals("*") && !star_rule_found) {
                                                    replyMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                    String replyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                                                    String replyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String multipleReplyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String multipleReplyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleSubject = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                                                    showAdPerRule = cursor.getInt(cursor.getColumnIndexOrThrow("show_ad"));
                                                    goToRule = !cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) ? cursor.getInt(cursor.getColumnIndexOrThrow("go_to_rule")) : 0;
                                                    priority_alert = !cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert")) : 0;

                                                    if (replyDelay_string == null || replyDelay_string.equals("")) {
                                                        replyDelay = -1;
                                                    } else {
                                                        try {
                                                            replyDelay = Integer.parseInt(replyDelay_string);
                                                        } catch (Exception e) {
                                                            replyDelay = -1;
                                                        }
                                                    }

                                                    if (replyDelayMax_string == null || replyDelayMax_string.equals("")) {
                                                        replyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            replyDelayMax = Integer.parseInt(replyDelayMax_string);
                                                        } catch (Exception e) {
                                                            replyDelayMax = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelay_string == null || multipleReplyDelay_string.equals("")) {
                                                        multipleReplyDelay = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelay = Integer.parseInt(multipleReplyDelay_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelay = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelayMax_string == null || multipleReplyDelayMax_string.equals("")) {
                                                        multipleReplyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelayMax = Integer.parseInt(multipleReplyDelayMax_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMax = -1;
                                                        }
                                                    }

                                                    star_rule_found = true;
                                                }

                                            } else if (patternMatching.equals("normal")) {
                                                boolean valid_message = false;
                                                String[] received_messages_proper = StringUtils.stripAll(StringUtils.splitByWholeSeparator(notificationReceiver.normalizeText(receivedMessage), "//"));
                                                for (String received_message : received_messages_proper) {
                                                    if (!received_message.isEmpty()) {
                                                        // Preserving empty tokens keeps leading and trailing
                                                        // wildcards: "*hi" splits into "" and "hi", which
                                                        // gives an empty quote followed by .* and then the
                                                        // quoted "hi".
                                                        String[] escaped_message_array = StringUtils.splitPreserveAllTokens(received_message, '*');
                                                        for (int i = 0; i < escaped_message_array.length; i++) {
                                                            escaped_message_array[i] = Pattern.quote(escaped_message_array[i]);
                                                        }

                                                        StringBuilder sb = new StringBuilder();
                                                        int count = 0;
                                                        for (String escaped_part : escaped_message_array) {
                                                            sb.append(escaped_part);
                                                            if (count < escaped_message_array.length - 1) {
                                                                sb.append(".*");
                                                            }
                                                            count++;
                                                        }

                                                        String fixed = sb.toString();

                                                        if (process_rule != false) {
                                                            try {
                                                                // The message variant is chosen from the whole rule
                                                                // text, not from the single alternative. A pattern
                                                                // error only leaves this alternative unmatched.
                                                                if (Pattern.matches("(?s)(?i)" + fixed, notificationReceiver.normalizeText(notificationReceiver.hasUnsupportedChars(receivedMessage) ? notificationReceiver.hasPunctuation(receivedMessage) ? incoming_message : incoming_no_ps : notificationReceiver.hasPunctuation(receivedMessage) ? stripped_unsupported_chars : normalized_received_message_1st_level))) {
                                                                    valid_message = true;
                                                                    break;
                                                                }
                                                            } catch (Exception e) {
                                                                //invalid pattern
                                                            }
                                                        }

                                                    }
                                                }

                                                if (valid_message) {
                                                    rule_found = true;
                                                    replyMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                    String replyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                                                    String replyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String multipleReplyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String multipleReplyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleSubject = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                                                    showAdPerRule = cursor.getInt(cursor.getColumnIndexOrThrow("show_ad"));
                                                    goToRule = !cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) ? cursor.getInt(cursor.getColumnIndexOrThrow("go_to_rule")) : 0;
                                                    priority_alert = !cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert")) : 0;

                                                    if (replyDelay_string == null || replyDelay_string.equals("")) {
                                                        replyDelay = -1;
                                                    } else {
                                                        try {
                                                            replyDelay = Integer.parseInt(replyDelay_string);
                                                        } catch (Exception e) {
                                                            replyDelay = -1;
                                                        }
                                                    }

                                                    if (replyDelayMax_string == null || replyDelayMax_string.equals("")) {
                                                        replyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            replyDelayMax = Integer.parseInt(replyDelayMax_string);
                                                        } catch (Exception e) {
                                                            replyDelayMax = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelay_string == null || multipleReplyDelay_string.equals("")) {
                                                        multipleReplyDelay = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelay = Integer.parseInt(multipleReplyDelay_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelay = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelayMax_string == null || multipleReplyDelayMax_string.equals("")) {
                                                        multipleReplyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelayMax = Integer.parseInt(multipleReplyDelayMax_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMax = -1;
                                                        }
                                                    }
                                                }

                                            } else if (patternMatching.equals("similar")) {
                                                // Mode similar: the rule text is lowercased and
                                                // normalized, then split at "//". Each alternative
                                                // is stripped and normalized again, then passed to
                                                // isSimilar together with the fully normalized
                                                // message.
                                                boolean valid_message = false;
                                                String[] received_messages_proper = StringUtils.stripAll(StringUtils.splitByWholeSeparator(notificationReceiver.normalizeText(receivedMessage.toLowerCase()), "//"));

                                                for (String received_message : received_messages_proper) {
                                                    if (!received_message.isEmpty() && process_rule) {
                                                        // The message is lowercased after normalizing, while
                                                        // the alternative was lowercased before normalizing.
                                                        if (notificationReceiver.isSimilar(notificationReceiver.normalizeText(notificationReceiver.stripPunctuation(notificationReceiver.stripUnsupported(received_message))), normalized_received_message_2nd_level.toLowerCase())) {
                                                            valid_message = true;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (valid_message) {
                                                    rule_found = true;
                                                    replyMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                    String replyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                                                    String replyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String multipleReplyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String multipleReplyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleSubject = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                                                    showAdPerRule = cursor.getInt(cursor.getColumnIndexOrThrow("show_ad"));
                                                    goToRule = !cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) ? cursor.getInt(cursor.getColumnIndexOrThrow("go_to_rule")) : 0;
                                                    priority_alert = !cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert")) : 0;

                                                    if (replyDelay_string == null || replyDelay_string.equals("")) {
                                                        replyDelay = -1;
                                                    } else {
                                                        try {
                                                            replyDelay = Integer.parseInt(replyDelay_string);
                                                        } catch (Exception e) {
                                                            replyDelay = -1;
                                                        }
                                                    }

                                                    if (replyDelayMax_string == null || replyDelayMax_string.equals("")) {
                                                        replyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            replyDelayMax = Integer.parseInt(replyDelayMax_string);
                                                        } catch (Exception e) {
                                                            replyDelayMax = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelay_string == null || multipleReplyDelay_string.equals("")) {
                                                        multipleReplyDelay = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelay = Integer.parseInt(multipleReplyDelay_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelay = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelayMax_string == null || multipleReplyDelayMax_string.equals("")) {
                                                        multipleReplyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelayMax = Integer.parseInt(multipleReplyDelayMax_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMax = -1;
                                                        }
                                                    }
                                                }

                                            } else if (patternMatching.equals("expert")) {
                                                // Mode expert: the rule text is a regular expression
                                                // matched against the unmodified whole message,
                                                // ignoring case and with '.' spanning line breaks.
                                                // An invalid expression means no match.
                                                boolean valid_message = false;

                                                if (process_rule != false) {
                                                    try {
                                                        if (Pattern.matches("(?s)(?i)" + receivedMessage, incoming_message)) {
                                                            valid_message = true;
                                                        }
                                                    } catch (Exception e) {
                                                        //invalid pattern
                                                    }
                                                }

                                                if (valid_message) {
                                                    rule_found = true;
                                                    replyMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                                                    ruleId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                    String replyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                                                    String replyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                                                    String multipleReplyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                    String multipleReplyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                    multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                                                    ruleSubject = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                                                    showAdPerRule = cursor.getInt(cursor.getColumnIndexOrThrow("show_ad"));
                                                    goToRule = !cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) ? cursor.getInt(cursor.getColumnIndexOrThrow("go_to_rule")) : 0;
                                                    priority_alert = !cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert")) : 0;

                                                    if (replyDelay_string == null || replyDelay_string.equals("")) {
                                                        replyDelay = -1;
                                                    } else {
                                                        try {
                                                            replyDelay = Integer.parseInt(replyDelay_string);
                                                        } catch (Exception e) {
                                                            replyDelay = -1;
                                                        }
                                                    }

                                                    if (replyDelayMax_string == null || replyDelayMax_string.equals("")) {
                                                        replyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            replyDelayMax = Integer.parseInt(replyDelayMax_string);
                                                        } catch (Exception e) {
                                                            replyDelayMax = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelay_string == null || multipleReplyDelay_string.equals("")) {
                                                        multipleReplyDelay = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelay = Integer.parseInt(multipleReplyDelay_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelay = -1;
                                                        }
                                                    }

                                                    if (multipleReplyDelayMax_string == null || multipleReplyDelayMax_string.equals("")) {
                                                        multipleReplyDelayMax = -1;
                                                    } else {
                                                        try {
                                                            multipleReplyDelayMax = Integer.parseInt(multipleReplyDelayMax_string);
                                                        } catch (Exception e) {
                                                            multipleReplyDelayMax = -1;
                                                        }
                                                    }
                                                }
                                            } else if (patternMatching.equals("welcome") && is_welcome_message) {
                                                //welcome message
                                                rule_found = true;
                                                // Mode welcome matches any text, but only for a
                                                // sender's first counted message.
                                                replyMessage = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                                                ruleId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                                                String replyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                                                String replyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                                                String multipleReplyDelay_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                                                String multipleReplyDelayMax_string = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                                                multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                                                ruleSubject = cursor.getString(cursor.getColumnIndexOrThrow("label"));
                                                showAdPerRule = cursor.getInt(cursor.getColumnIndexOrThrow("show_ad"));
                                                goToRule = !cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) ? cursor.getInt(cursor.getColumnIndexOrThrow("go_to_rule")) : 0;
                                                priority_alert = !cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert")) : 0;

                                                if (replyDelay_string == null || replyDelay_string.equals("")) {
                                                    replyDelay = -1;
                                                } else {
                                                    try {
                                                        replyDelay = Integer.parseInt(replyDelay_string);
                                                    } catch (Exception e) {
                                                        replyDelay = -1;
                                                    }
                                                }

                                                if (replyDelayMax_string == null || replyDelayMax_string.equals("")) {
                                                    replyDelayMax = -1;
                                                } else {
                                                    try {
                                                        replyDelayMax = Integer.parseInt(replyDelayMax_string);
                                                    } catch (Exception e) {
                                                        replyDelayMax = -1;
                                                    }
                                                }

                                                if (multipleReplyDelay_string == null || multipleReplyDelay_string.equals("")) {
                                                    multipleReplyDelay = -1;
                                                } else {
                                                    try {
                                                        multipleReplyDelay = Integer.parseInt(multipleReplyDelay_string);
                                                    } catch (Exception e) {
                                                        multipleReplyDelay = -1;
                                                    }
                                                }

                                                if (multipleReplyDelayMax_string == null || multipleReplyDelayMax_string.equals("")) {
                                                    multipleReplyDelayMax = -1;
                                                } else {
                                                    try {
                                                        multipleReplyDelayMax = Integer.parseInt(multipleReplyDelayMax_string);
                                                    } catch (Exception e) {
                                                        multipleReplyDelayMax = -1;
                                                    }
                                                }

                                            }

                                        }
                                    }
                                }
                            }

                        }

                        // With no specific match, the stored "*" fallback becomes the chosen rule.
                        if (!rule_found && star_rule_found) {
                            rule_found = true;
                            found_from_star_rule = true;
                        }

                        cursor.close();


                        //ignore message
                        final String ignore_message = notificationReceiver.settings.getString("ignore_message", "").trim();
                        // A single contact is added to ignored_contacts when the message equals
                        // the ignore_message text, or when the matched rule's id appears as "#id"
                        // in that comma list. For example, "stop, #12" ignores anyone who triggers
                        // rule 12. A name already found in the list is not added again.
                        if (!group && ignore_message.equalsIgnoreCase(incoming_message) && !incoming_message.isEmpty() ||
                                (!group && rule_found && !ignore_message.isEmpty() && Arrays.asList(StringUtils.splitByWholeSeparator(ignore_message.replace(" ", ""), ",")).contains("#" + ruleId))) {
                            String ignored_contacts_setting = notificationReceiver.settings.getString("ignored_contacts", "");
                            Pattern multiple_sender_pattern = Pattern.compile("" + Pattern.quote(sender) + "");
                            if (!multiple_sender_pattern.matcher(ignored_contacts_setting).find()) {
                                ignored_contacts_setting = ignored_contacts_setting.trim().isEmpty() ? sender : ignored_contacts_setting + ", " + sender;
                                notificationReceiver.settingsEditor.putString("ignored_contacts", ignored_contacts_setting);
                                notificationReceiver.settingsEditor.apply();
                            }
                        }

                        if (rule_found) {
                            // Unset rule delays fall back to the reply_delay and reply_delay_max
                            // settings, in seconds; blank or invalid settings give 0.
                            if (replyDelay == -1) {
                                String replyDelay_string = notificationReceiver.settings.getString("reply_delay", "");
                                if (replyDelay_string.trim().equals("")) {
                                    replyDelay = 0;
                                } else {
                                    try {
                                        replyDelay = Integer.parseInt(replyDelay_string);
                                    } catch (Exception e) {
                                        replyDelay = 0;
                                    }
                                }
                            }
                            if (replyDelayMax == -1) {
                                String replyDelayMax_string = notificationReceiver.settings.getString("reply_delay_max", "");
                                if (replyDelayMax_string.trim().equals("")) {
                                    replyDelayMax = 0;
                                } else {
                                    try {
                                        replyDelayMax = Integer.parseInt(replyDelayMax_string);
                                    } catch (Exception e) {
                                        replyDelayMax = 0;
                                    }
                                }
                            }


                            // Repeat prevention: when enabled, the same rule is not used again for
                            // this sender within the configured number of seconds (default 2),
                            // measured from the stored rule time. With 30 seconds and a last time
                            // T, the rule is blocked until T plus 30000 ms. A blank value is read
                            // as "0", which blocks the rule whenever it was also the last one
                            // used.
                            String prevent_repeating_rules_delay = notificationReceiver.settings.getString("prevent_repeating_rules_duration", "2");
                            if (prevent_repeating_rules_delay.trim().equals("")) {
                                prevent_repeating_rules_delay = "0";
                            }

                            // A non-numeric duration leaves 0 seconds without matching "0", so
                            // prevention then blocks nothing.
                            int prevent_repeating_rules_time = 0;
                            try {
                                prevent_repeating_rules_time = Integer.parseInt(prevent_repeating_rules_delay);
                            } catch (Exception e) {
                                //keep 0
                            }
                            // A blocked repeat sends a Tasker event with the received count and
                            // ends processing.
                            if ((notificationReceiver.settings.getBoolean("prevent_repeating_rules", false) &&
                                    ((last_rule_id == ruleId && ((notificationReceiver.tempPrefs.getLong(sender + "_rule_time", 0) + (prevent_repeating_rules_time * 1000)) > System.currentTimeMillis())) ||
                                            (last_rule_id == ruleId) && (prevent_repeating_rules_delay.equals("0"))))) {
                                Log.d("prevention", "triggered");
                                notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                return;
                            }

                            String[] splitReply;

                            //get action
                            if (action == null) {//action not found
                                // Without a reply action nothing can be sent, so processing ends
                                // with no event.
                                Log.d("action", "not found at all");
                                return;
                            } else {//action found
                                // The hold time set after scheduling blocks this sender and rule
                                // until the earlier delayed parts have had time to go out; a
                                // message arriving within it is dropped with no event.
                                if (System.currentTimeMillis() > notificationReceiver.tempPrefs.getLong(sender + "_rule_" + ruleId + "_hold", 0)) {
                                    String actionButton = "";
                                    boolean from_tasker = false;

                                    // Mode dialogflow: the rule's reply text holds the value
                                    // passed to DialogflowRequest, optionally followed by "///"
                                    // and a language code. The fetched reply then replaces the
                                    // text.
                                    if (multipleReplies.equals("dialogflow")) {
                                        //dialogflow
                                        try {
                                            // The query is the message with the
                                            // CONTROL_CHARS_PATTERN characters removed, limited by
                                            // AppUtils.truncate to 256. The session id is the
                                            // sender with those characters and '+' removed and
                                            // whitespace turned into '_', limited to 36, so "Ann
                                            // Lee" gives "Ann_Lee".
                                            String query = AppUtils.truncate(NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(incoming_message).replaceAll(""), 256);
                                            final String key = NotificationReceiver.CONTROL_CHARS_PATTERN.matcher(sender).replaceAll("").replace("+", "").replaceAll("\\s", "_");
                                            final String sessionId = AppUtils.truncate(key, 36);
                                            String encodedLocale = "";

                                            String[] replyMessageParts = StringUtils.splitByWholeSeparator(replyMessage, "///");
                                            if (replyMessageParts.length > 1) {
                                                replyMessage = replyMessageParts[0].trim();
                                                encodedLocale = replyMessageParts[1].trim();
                                                // The language is URL-encoded in UTF-8, like the
                                                // query and the session id; without "///" it stays
                                                // empty.
                                                encodedLocale = URLEncoder.encode(encodedLocale, "utf-8");
                                            }

                                            final String dialogFlowRequestURL = "https://api.dialogflow.com/v1/query?v=20150910&lang=" + encodedLocale + "&query=" + URLEncoder.encode(query, "utf-8") + "&sessionId=" + URLEncoder.encode(sessionId, "utf-8");
                                            // get blocks this worker thread until the request
                                            // completes. A null result sends a Tasker event and
                                            // ends processing.
                                            JSONObject response = new DialogflowRequest().execute(new String[]{dialogFlowRequestURL, replyMessage.trim()}).get();
                                            if (response == null) {
                                                notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                                return;
                                            }

                                            // An ar_error entry is shown as a long Toast before
                                            // processing ends with a Tasker event.
                                            if (response.has("ar_error")) { //error
                                                Toast.makeText(notificationReceiver.appContext, response.getString("ar_error"), Toast.LENGTH_LONG).show();
                                                notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                                return;
                                            }

                                            StringBuilder sb = new StringBuilder();
                                            boolean first = true;
                                            // Text messages are those of type "0" that have no
                                            // platform; they are joined with "<#>", the separator
                                            // later used to split the reply into parts. Without a
                                            // messages array, processing ends with a Tasker event.
                                            if (response.getJSONObject("result").getJSONObject("fulfillment").has("messages")) {
                                                JSONArray messages = response.getJSONObject("result").getJSONObject("fulfillment").getJSONArray("messages");
                                                for (int i = 0; i < messages.length(); i++) {
                                                    JSONObject message = messages.getJSONObject(i);
                                                    if (message.getString("type").equals("0") && !message.has("platform")) { //text
                                                        if (!first) {
                                                            sb.append("<#>");
                                                        }
                                                        sb.append(message.getString("speech"));
                                                        first = false;
                                                    }
                                                }
                                            } else {
                                                notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                                return;
                                            }
                                            replyMessage = sb.toString();

                                            // A blank combined reply also ends processing with a
                                            // Tasker event.
                                            if (replyMessage.trim().isEmpty()) {
                                                notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                                return;
                                            }

                                            // Logs a dialogflow_reply analytics event for each
                                            // reply that reaches this point.
                                            Bundle params = new Bundle();
                                            params.putString("content_type", "dialogflow_reply");
                                            notificationReceiver.analytics.logEvent("dialogflow_reply", params);

                                            //read the Dialogflow action
                                            try {
                                                // The Dialogflow action name goes to the runnable as
                                                // actionButton. If it is missing, a Tasker event is
                                                // sent, but the reply still proceeds.
                                                actionButton = response.getJSONObject("result").getString("action");
                                            } catch (Exception e) {
                                                notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                                e.printStackTrace();
                                            }

                                        } catch (Exception e) {
                                            // Any other failure in this block sends a Tasker event
                                            // and ends processing.
                                            notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                            e.printStackTrace();
                                            return;
                                        }

                                        // Set to "all", as in the other service modes, before the
                                        // reply is split into parts below.
                                        multipleReplies = "all";

                                    } else if (multipleReplies.equals("dialogflow2")) {
                                        // Mode dialogflow2: results holds the reply text first and
                                        // the action second; null ends processing with a Tasker
                                        // event.
                                        String[] results = AutoResponderUtils.dialogflowReply(
                                                notificationReceiver.appContext, notificationReceiver.analytics, incoming_message,
                                                sender, replyMessage);
                                        if (results == null) {
                                            notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                            return;
                                        } else {
                                            replyMessage = results[0];
                                            actionButton = results[1];
                                            multipleReplies = "all";
                                        }

                                    } else if (multipleReplies.equals("webhook")) { //webhook
                                        // Mode webhook: the reply text, rule data and counters are
                                        // handed to webhookReply, whose output becomes the reply;
                                        // null ends processing with a Tasker event.
                                        String output = AutoResponderUtils.webhookReply(notificationReceiver.appContext,
                                                notificationReceiver.analytics, package_name_final, ruleId,
                                                incoming_message, sender, group, last_sender,
                                                replyMessage, is_test_chat, notificationReceiver.settings,
                                                notificationReceiver.database, receivedMessage, patternMatching,
                                                received_count_contact, reply_count_contact);
                                        if (output == null) {
                                            notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                            return;
                                        }
                                        replyMessage = output;
                                        multipleReplies = "all";

                                    } else if (!multipleReplies.equals("gpt3")) {
                                        if (multipleReplies.equals("tasker")) { //tasker
                                            // The latch and the request are handed to
                                            // TaskerReplyReceiver, and the latch count is read
                                            // below to tell whether a reply came. The random id
                                            // ties the broadcast action to this one request.
                                            CountDownLatch signal = new CountDownLatch(1);

                                            TaskerReply request = new TaskerReply(ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE));
                                            TaskerReplyReceiver replyReceiver = new TaskerReplyReceiver(signal, request);

                                            // The event carries the rule reply, rule id, label,
                                            // received count and request id, so Tasker can answer
                                            // this specific request.
                                            notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, replyMessage, replyMessage, Integer.toString(ruleId), ruleSubject, Integer.toString(received_count_contact), "", "", "", "", String.valueOf(request.getId()));

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                // The receiver listens on an action built from the
                                                // package name and the request id; on Android 13 and
                                                // later it is registered as not exported.
                                                notificationReceiver.registerReceiver(replyReceiver, new IntentFilter(notificationReceiver.getPackageName() + ".TASKER_REPLY." + request.getId()), Context.RECEIVER_NOT_EXPORTED);
                                            } else {
                                                notificationReceiver.registerReceiver(replyReceiver, new IntentFilter(notificationReceiver.getPackageName() + ".TASKER_REPLY." + request.getId()));
                                            }
                                            try {
                                                // Waits up to 25 seconds on this worker thread. An
                                                // interrupt is logged and treated like a timeout
                                                // unless the latch has already reached 0.
                                                signal.await(25, TimeUnit.SECONDS);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            // The receiver is unregistered in every case before
                                            // the outcome is read.
                                            notificationReceiver.unregisterReceiver(replyReceiver);

                                            // A nonzero count means no reply arrived in time, and
                                            // the rule's own reply text is sent instead.
                                            if (signal.getCount() != 0) //expired
                                            {
                                                multipleReplies = "all";
                                            } else {
                                                replyMessage = request.getReply();

                                                // Digits from Tasker's go-to-rule value override the
                                                // rule's own value, so "#12" gives 12. No digits, or
                                                // a number too large for int, keeps the rule's
                                                // value.
                                                String goToRuleDigits = request.getGoToRule().replaceAll("[^0-9]", "");
                                                if (!goToRuleDigits.isEmpty()) {
                                                    try {
                                                        goToRule = Integer.parseInt(goToRuleDigits);
                                                    } catch (NumberFormatException e) {
                                                        //keep the rule's go_to_rule
                                                    }
                                                }
                                                multipleReplies = "all";
                                            }
                                            // from_tasker is set whether or not Tasker answered.
                                            from_tasker = true;
                                        }

                                    } else {
                                        // Mode gpt3: the reply text is a "<#>" list with empty
                                        // fields kept. At least 11 fields are needed; otherwise
                                        // the reply becomes null and processing ends with a Tasker
                                        // event.
                                        splitReply = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyMessage, "<#>");
                                        if (splitReply.length >= 11) {
                                            // Fields 0, 3 and 4, and field 11 when present, have
                                            // placeholders replaced; fields 1, 2 and 5 to 10 are
                                            // passed to gpt3Reply unchanged.
                                            replyMessage = AutoResponderUtils.replacePlaceholders(
                                                    notificationReceiver.appContext, notificationReceiver.settings,
                                                    notificationReceiver.database, incoming_message, ruleId, receivedMessage,
                                                    splitReply[0], patternMatching, sender, last_sender, -1L,
                                                    received_count_contact, reply_count_contact);

                                            String engine = AutoResponderUtils.replacePlaceholders(
                                                    notificationReceiver.appContext, notificationReceiver.settings,
                                                    notificationReceiver.database, incoming_message, ruleId, receivedMessage,
                                                    splitReply[3], patternMatching, sender, last_sender, -1L,
                                                    received_count_contact, reply_count_contact);

                                            String temperature = "";
                                            // Field 11 is optional and read as the temperature;
                                            // with exactly 11 fields it stays empty.
                                            if (splitReply.length >= 12) {
                                                temperature = AutoResponderUtils.replacePlaceholders(
                                                        notificationReceiver.appContext, notificationReceiver.settings,
                                                        notificationReceiver.database, incoming_message, ruleId,
                                                        receivedMessage, splitReply[11], patternMatching, sender,
                                                        last_sender, -1L, received_count_contact, reply_count_contact);
                                            }

                                            String question = AutoResponderUtils.replacePlaceholders(
                                                    notificationReceiver.appContext, notificationReceiver.settings,
                                                    notificationReceiver.database, incoming_message, ruleId, receivedMessage,
                                                    splitReply[4], patternMatching, sender, last_sender, -1L,
                                                    received_count_contact, reply_count_contact);



                                            replyMessage = AutoResponderUtils.gpt3Reply(
                                                    notificationReceiver.appContext, notificationReceiver.analytics,
                                                    replyMessage, splitReply[1], splitReply[2], engine, temperature,
                                                    question, splitReply[5], splitReply[6], splitReply[7], splitReply[8],
                                                    splitReply[9], splitReply[10]);


                                            // "single" is set after a GPT-3 reply, unlike the
                                            // service modes, which set "all".
                                            multipleReplies = "single";
                                        } else {
                                            replyMessage = null;
                                        }
                                        if (replyMessage == null) { //error
                                            notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                                            return;
                                        }
                                    }

                                    // A blank minimum delay between parts counts as 0, so no part is
                                    // drawn a negative delay that would post it before an earlier one.
                                    if (multipleReplyDelay < 0) multipleReplyDelay = 0;
                                    // A missing or smaller maximum is raised to the minimum: a
                                    // minimum of 3 with a maximum of 0 gives a fixed 3.
                                    if (multipleReplyDelayMax == 0 || multipleReplyDelay > multipleReplyDelayMax) {
                                        multipleReplyDelayMax = multipleReplyDelay;
                                    }

                                    // The same rule applies to the first-reply range: a delay of 5
                                    // with a maximum of 0 gives a fixed 5 seconds.
                                    if (replyDelayMax == 0 || replyDelay > replyDelayMax) {
                                        replyDelayMax = replyDelay;
                                    }

                                    int selected_delay = 0;
                                    // Draws a whole number of seconds from replyDelay to
                                    // replyDelayMax inclusive: 5 and 10 give nextInt(6) plus 5, so
                                    // 5 to 10.
                                    if ((replyDelayMax >= replyDelay)) {
                                        selected_delay = (notificationReceiver.random.nextInt((replyDelayMax - replyDelay) + 1) + replyDelay);
                                    }

                                    // Splits the final reply into parts at "<#>" and strips each
                                    // one; adjacent separators do not produce empty parts.
                                    splitReply = StringUtils.splitByWholeSeparator(replyMessage, "<#>");
                                    splitReply = StringUtils.stripAll(splitReply);

                                    // Upper bound on the time needed to send all parts: 3 parts
                                    // with a part-delay maximum of 4 and a drawn delay of 10 give
                                    // 2 * 4 + 10 = 18 seconds.
                                    long delayTotalSeconds = (splitReply.length - 1) * multipleReplyDelayMax + selected_delay;
                                    // Reply counters are computed with this reply counted in the
                                    // group or the contact total, as fits. They are not saved
                                    // here; they are handed to the runnable.
                                    long reply_count_group = notificationReceiver.settings.getLong("reply_count_group", 0);
                                    long reply_count_contacts = notificationReceiver.settings.getLong("reply_count_contact", 0);
                                    reply_count_group = group ? ++reply_count_group : reply_count_group;
                                    reply_count_contacts = group ? reply_count_contacts : ++reply_count_contacts;
                                    long reply_count_total = (reply_count_group + reply_count_contacts);
                                    long reply_count_day = notificationReceiver.settings.getLong("reply_count_day", 0) + 1;
                                    // Processing time so far, in milliseconds.
                                    long duration = System.currentTimeMillis() - time_now;

                                    // On the first reply of a new day, outside test chats, the
                                    // stored date and the day count are reset. apply updates the
                                    // in-memory preferences at once, so the limit check below
                                    // already sees 0.
                                    boolean sameDate = DateUtils.isToday(notificationReceiver.lastDate);
                                    if (!sameDate && !is_test_chat) {
                                        notificationReceiver.settingsEditor.putLong("date", System.currentTimeMillis()); //store date
                                        notificationReceiver.settingsEditor.putLong("reply_count_day", 0);
                                        notificationReceiver.lastDate = System.currentTimeMillis();
                                        notificationReceiver.settingsEditor.apply();
                                    }

                                    // Once 500 replies have been counted today without premium
                                    // setup, a notification offering the purchase dialog is shown
                                    // instead of replying. Test chats are never limited.
                                    if (!is_test_chat && !notificationReceiver.premiumSetupDone &&
                                            notificationReceiver.settings.getLong("reply_count_day", 0) >= 500) {
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(notificationReceiver.getApplicationContext(), "")
                                                .setSmallIcon(R.drawable.autoresponderai_white)
                                                .setLargeIcon(BitmapFactory.decodeResource(notificationReceiver.appContext.getResources(), R.drawable.launcher))
                                                .setContentTitle(notificationReceiver.appContext.getResources().getString(R.string.daily_limit_reached))
                                                .setContentText(notificationReceiver.appContext.getResources().getString(R.string.daily_limit_reached_text))
                                                .setStyle(new NotificationCompat.BigTextStyle()
                                                        .bigText(notificationReceiver.appContext.getResources().getString(R.string.daily_limit_reached_text)))

                                                .setColor(ContextCompat.getColor(notificationReceiver.getApplicationContext(), R.color.colorAccent))
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setOnlyAlertOnce(true)
                                                .setAutoCancel(true);
                                        // Tapping the notification opens MainActivity with
                                        // show_purchase_dialog set. FLAG_UPDATE_CURRENT refreshes
                                        // the extras of an existing pending intent, and the intent
                                        // is immutable.
                                        Intent resultIntent = new Intent(notificationReceiver.getApplicationContext(), MainActivity.class);
                                        resultIntent.putExtra("show_purchase_dialog", true);
                                        PendingIntent notification_intent = PendingIntent.getActivity(notificationReceiver.appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        mBuilder.setContentIntent(notification_intent);
                                        NotificationManager mNotificationManager = (NotificationManager) notificationReceiver.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // The fixed id 500 makes a new limit notification replace
                                        // the previous one rather than stack.
                                        mNotificationManager.notify(500, mBuilder.build());


                                    } else {
                                        // A partial wake lock keeps the CPU awake for the whole
                                        // send plus 5 seconds; 18 seconds gives 23000 ms. The lock
                                        // is passed to the runnable with the other values.
                                        PowerManager.WakeLock wl = ((PowerManager) notificationReceiver.appContext.getSystemService(Context.POWER_SERVICE))
                                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoResponder:DelayWakeLock");
                                        wl.acquire(((delayTotalSeconds * 1000) + 5000));

                                        // The runnable is posted to the receiver's reply looper
                                        // after the drawn delay in seconds. It carries the reply,
                                        // the delays, the matching data, the counters and the
                                        // reply action.
                                        Handler delayHandler = new Handler(notificationReceiver.replyLooper);
                                        delayHandler.postDelayed(new ReplyRuleRunnable(this, replyMessage, multipleReplies, multipleReplyDelayMax, multipleReplyDelay, incoming_message, ruleId, receivedMessage, patternMatching, sender, last_sender, duration, received_count_contact, reply_count_contact, remoteInputs, extras, action, selected_delay, group, found_from_star_rule, showAdPerRule, is_welcome_message, is_test_chat, package_name_final, priority_alert, user_final, delayTotalSeconds, from_tasker, actionButton, ruleSubject, reply_count_contacts, reply_count_group, reply_count_total, reply_count_day, contact_id, wl, goToRule
                                        ), selected_delay * 1000);

                                        // Sets the hold checked earlier to now plus the total, so
                                        // with 18 seconds this sender and rule are skipped for
                                        // 18000 ms; a zero total sets no hold.
                                        if (delayTotalSeconds != 0) {
                                            notificationReceiver.tempEditor.putLong(sender + "_rule_" + ruleId + "_hold", System.currentTimeMillis() + delayTotalSeconds * 1000);
                                            notificationReceiver.tempEditor.apply();
                                        }
                                    }


                                }
                            }
                        } else {
                            // No rule matched, so a Tasker event with the received count is sent.
                            notificationReceiver.sendTaskerEvent(true, package_name_final, "", incoming_message, sender, group, last_sender, false, "", "", "", "", Integer.toString(received_count_contact), "", "", "", "", "");
                            return;
                        }



                    } else {
                        // Older notifications, and reposts with the same time outside the 1.5 s
                        // window, are dropped here with no further change.
                        Log.i("NotificationReceiver", "Notification timestamp: return");
                        return;
                    }
                }
            }
        }
    }
}
