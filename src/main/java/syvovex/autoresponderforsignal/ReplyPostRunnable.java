/*
 * Posts one reply part of a rule's chain and, when it is the chain's finishing step, wraps the
 * chain up. Each run fills placeholders in its part, hands it to the receiver's
 * replyToLastNotification, and appends it after a "<#>" marker to a builder shared by every step
 * of the chain. The finishing step clears the sender's hold key and fires the Tasker event with
 * the joined text. It then shows a grouped MessagingStyle notification of the exchange and
 * releases the rule's wake lock. All settings and counters are read from the ReplyRuleRunnable
 * that scheduled the step.
 */
package syvovex.autoresponderforsignal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import app.selterix.AppUtils;
import app.selterix.AutoResponderUtils;

/**
 * One scheduled step of a reply chain; the steps of one chain share the same rule, parts array and
 * builder.
 */
class ReplyPostRunnable implements Runnable {
    final ReplyRuleRunnable rule;
    /**
     * Array shared by every step of the chain; a step writes its placeholder-filled text back into
     * its own slot.
     */
    final String[] parts;
    /**
     * Slot of parts this step posts; in "all" mode the step at the last slot is the one that
     * finishes the chain.
     */
    final int index;
    final int replyNumber;
    /**
     * Collects "<#>" plus each posted part in the order the steps run, so a later step sees the
     * text of the earlier ones.
     */
    final StringBuilder builder;
    ReplyPostRunnable(ReplyRuleRunnable rule, String[] parts, int index, int replyNumber, StringBuilder builder) {
        this.rule = rule;
        this.parts = parts;
        this.index = index;
        this.replyNumber = replyNumber;
        this.builder = builder;
    }
    @Override
    public void run() {
        // A part of exactly "###" is a pause: replyToLastNotification gets isPause true, Tasker
        // gets its negation, and no normal-priority notification is shown for it.
        boolean isPause = parts[index].equals("###");
        if (parts[index].contains("%")) {
            // The filled text overwrites the slot, so the builder, Tasker and the notification all
            // use it rather than the raw template.
            parts[index] = AutoResponderUtils.replacePlaceholders(rule.task.notificationReceiver.appContext, rule.task.notificationReceiver.settings, rule.task.notificationReceiver.database, rule.message, rule.ruleId, rule.receivedMessage, parts[index], rule.patternMatching, rule.sender, rule.lastSender, rule.processingTime, rule.receivedCount, rule.replyCount);
            rule.task.notificationReceiver.replyToLastNotification(rule.remoteInputs, rule.extras, parts[index], rule.replyAction, rule.selectedDelay, rule.sender, rule.ruleId, rule.isGroup, rule.fromStarRule, rule.message, rule.receivedCount, rule.groupId, rule.isWelcomeMessage, rule.isTestChat, rule.sourceApp, rule.lastSender, replyNumber, rule.priority, isPause, rule.user);
        } else {
            rule.task.notificationReceiver.replyToLastNotification(rule.remoteInputs, rule.extras, parts[index], rule.replyAction, rule.selectedDelay, rule.sender, rule.ruleId, rule.isGroup, rule.fromStarRule, rule.message, rule.receivedCount, rule.groupId, rule.isWelcomeMessage, rule.isTestChat, rule.sourceApp, rule.lastSender, replyNumber, rule.priority, isPause, rule.user);
        }

        // A marker goes before every part, the first included, so parts "Hi" and "Bye" build
        // "<#>Hi<#>Bye"; readers below strip only the leading one.
        builder.append("<#>");
        builder.append(parts[index]);

        // In "all" mode only the step at the last index finishes the chain; in any other mode
        // every step finishes it, and "single" and "random" schedule just one step.
        if (!rule.mode.equals("all") || index == (parts.length - 1)) {
            if (rule.delayTotalSeconds != 0) {
                // The key joins sender, rule id and "_hold", e.g. sender "Ann" with rule 7 gives
                // "Ann_rule_7_hold".
                rule.task.notificationReceiver.tempEditor.remove(rule.sender + "_rule_" + rule.ruleId + "_hold");
                rule.task.notificationReceiver.tempEditor.apply();
            }

            if (!rule.skipTasker) {
                // Removing the first marker turns "<#>Hi<#>Bye" into "Hi<#>Bye", so Tasker still
                // gets the separators between parts.
                rule.task.notificationReceiver.sendTaskerEvent(true, rule.sourceApp, rule.dialogflowAction, rule.message, rule.sender, rule.isGroup, rule.lastSender, !isPause, rule.text, builder.toString().replaceFirst("<#>", ""), Integer.toString(rule.ruleId), rule.ruleLabel, Integer.toString(rule.receivedCount), Long.toString(rule.replyCountContacts), Long.toString(rule.replyCountGroups), Long.toString(rule.replyCountAll), Long.toString(rule.replyCountDay), "");
            }

            // Priority 0 replies need show_notifications and must not be a pause; priority 1 or
            // more needs show_priority_notifications and is shown even for a pause; both settings
            // default to true.
            if ((rule.task.notificationReceiver.settings.getBoolean("show_notifications", true) && rule.priority == 0 && !isPause) || (rule.task.notificationReceiver.settings.getBoolean("show_priority_notifications", true) && rule.priority >= 1)) {
                // Test chats never get a reply notification.
                if (!rule.isTestChat) {
                    String groupKey = rule.priority >= 1 ? ".PRIORITY_REPLY" : ".REPLY";
                    String channel = rule.priority >= 1 ? "priority_reply_notifications" : "reply_notifications";
                    // One summary per group: 5477161 for normal replies, 5477162 for priority
                    // ones.
                    int notificationSummaryId = rule.priority >= 1 ? (5477000 + 162) : (5477000 + 161);

                    try {
                        // The id is offset from the rule's notification id, e.g. 42 becomes
                        // 147000042 for a normal reply or 1147000042 for a priority one.
                        int replyNotificationId = rule.notificationId;
                        String statusEmoji = "";
                        if (rule.priority >= 1) {
                            replyNotificationId += 1_147_000_000;
                            statusEmoji = "🔔" + " ";
                        } else {
                            replyNotificationId += 147_000_000;
                            statusEmoji = "🤖" + " ";
                        }

                        NotificationManager nm = (NotificationManager) rule.task.notificationReceiver.getSystemService(Context.NOTIFICATION_SERVICE);

                        // The bot Person is the style's own user, named by the robot emoji.
                        Person user = new Person.Builder().setName("🤖").setBot(true).setIcon(IconCompat.createWithResource(rule.task.notificationReceiver.appContext, R.drawable.launcher)).build();
                        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(user);
                        messagingStyle.setGroupConversation(rule.isGroup);

                        if (rule.isGroup) {
                            messagingStyle.setConversationTitle(rule.sender);
                        }

                        // If a reply notification with this id is still showing, its messages are
                        // copied in first so the conversation grows instead of being replaced.
                        Notification existingNotification = AppUtils.getNotificationById(rule.task.notificationReceiver.appContext, replyNotificationId);
                        if (existingNotification != null) {
                            NotificationCompat.MessagingStyle existingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(existingNotification);
                            if (existingStyle != null) {
                                List<NotificationCompat.MessagingStyle.Message> existingMessages = existingStyle.getMessages();
                                for (NotificationCompat.MessagingStyle.Message msg : existingMessages) {
                                    messagingStyle.addMessage(msg);
                                }
                            }
                        }

                        /**
                         * Flatten line breaks and join the reply parts with the status emoji
                         */
                        String replied = builder.toString().replace("\n", " ");
                        // With builder "<#>Hi<#>Bye" and emoji "🤖 " this gives "🤖 Hi 🤖 Bye"; line
                        // breaks in the parts were already turned into spaces.
                        replied = statusEmoji + replied.replaceFirst("<#>", "").replace("<#>", " " + statusEmoji);

                        // Style of the incoming notification that triggered the rule; its messages
                        // form the conversation history.
                        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(rule.task.sbn.getNotification());
                        List<NotificationCompat.MessagingStyle.Message> messages;
                        Person sender;

                        // With no history, the rule's message and the reply are both added under
                        // one Person named after the sender.
                        if (style == null || style.getMessages().size() <= 0) {
                            sender = new Person.Builder().setName(rule.sender).build();
                            messagingStyle.addMessage(rule.message.replace("\n", " "), System.currentTimeMillis(), sender);
                            // Text over 80 characters is cut to its first 80 plus "…", so a
                            // 100-character reply shows 80 characters and the ellipsis.
                            messagingStyle.addMessage((replied.substring(0, Math.min(80, replied.length())) + (replied.length() > 80 ? "…" : "")), System.currentTimeMillis(), sender);
                        } else {
                            messages = style.getMessages();
                            // A message already copied from the earlier reply notification (same
                            // time and text) is not added a second time.
                            List<NotificationCompat.MessagingStyle.Message> shown = new ArrayList<>(messagingStyle.getMessages());
                            for (NotificationCompat.MessagingStyle.Message message : messages) {
                                boolean alreadyShown = false;
                                for (NotificationCompat.MessagingStyle.Message old : shown) {
                                    alreadyShown |= old.getTimestamp() == message.getTimestamp() && TextUtils.equals(old.getText(), message.getText());
                                }
                                if (!alreadyShown) messagingStyle.addMessage(message);
                            }
                            // The reply is attributed to the Person of the last incoming message.
                            sender = messages.get(messages.size()-1).getPerson();
                            messagingStyle.addMessage((replied.substring(0, Math.min(80, replied.length())) + (replied.length() > 80 ? "…" : "")), System.currentTimeMillis(), sender);
                        }

                        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(rule.task.notificationReceiver.appContext, channel).setStyle(messagingStyle).setColor(ContextCompat.getColor(rule.task.notificationReceiver.getApplicationContext(), R.color.colorAccent)).setAutoCancel(true);
                        if (rule.priority >= 1) {
                            notiBuilder.setSmallIcon(R.drawable.robot_reply_priority);
                            notiBuilder.setPriority(Notification.PRIORITY_HIGH);
                        } else {
                            notiBuilder.setSmallIcon(R.drawable.robot_reply);
                        }
                        // The group key is the package name plus ".REPLY" or ".PRIORITY_REPLY",
                        // matching the summary built next.
                        notiBuilder.setGroup(rule.task.notificationReceiver.getPackageName() + groupKey);

                        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(rule.task.notificationReceiver.appContext, channel).setStyle(messagingStyle).setColor(ContextCompat.getColor(rule.task.notificationReceiver.getApplicationContext(), R.color.colorAccent)).setAutoCancel(true).setOnlyAlertOnce(true).setGroup(rule.task.notificationReceiver.getPackageName() + groupKey).setGroupSummary(true);
                        if (rule.priority >= 1) {
                            summaryBuilder.setSmallIcon(R.drawable.robot_reply_priority);
                        } else {
                            summaryBuilder.setSmallIcon(R.drawable.robot_reply);
                        }

                        // The summary is posted before the child; setOnlyAlertOnce keeps later
                        // updates of it from alerting again.
                        nm.notify(notificationSummaryId, summaryBuilder.build());

                        try {
                            // Tap action and large icon come from the incoming notification; if
                            // reading them fails, the error is logged and the reply notification
                            // is still posted without them.
                            notiBuilder.setContentIntent(rule.task.sbn.getNotification().contentIntent);
                            notiBuilder.setLargeIcon(rule.task.sbn.getNotification().largeIcon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            nm.notify(replyNotificationId, notiBuilder.build());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // The analytics event name depends only on priority.
                        if (rule.priority >= 1) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "priority_notification_shown");
                            rule.task.notificationReceiver.analytics.logEvent("priority_notification_shown", bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "reply_notification_shown");
                            rule.task.notificationReceiver.analytics.logEvent("reply_notification_shown", bundle);
                        }
                    } catch (Exception e) {
                        // Any failure while building or posting is logged, and the wake lock
                        // release below still runs.
                        e.printStackTrace();

                    }
                }
            }

            // Checked first because releasing a wake lock that is not held throws.
            if (rule.wakeLock.isHeld()) {
                rule.wakeLock.release();
            }
        }
    }
}
