/*
 * Turns a rule's reply text into a chain of ReplyPostRunnable steps on the receiver's reply
 * looper, then records which rule answered the sender and when. The text is split on "<#>", and
 * the mode decides which parts post: "single" the first, "random" one drawn part, "all" up to 25
 * in order, each later one waiting on a growing random delay. Every step shares this object, the
 * parts array and one StringBuilder, so the finishing step sees the whole reply.
 */
package syvovex.autoresponderforsignal;

import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

class ReplyRuleRunnable implements Runnable {
    final NotificationTask task;
    final String text;
    /**
     * Compared with "single", "random" and "all"; any other value posts every part at once, each
     * as a finishing step.
     */
    final String mode;
    /**
     * Delay bounds in seconds; when maxDelay is below minDelay no delay is added.
     */
    final int maxDelay;
    final int minDelay;
    final String message;
    final int ruleId;
    final String receivedMessage;
    final String patternMatching;
    final String sender;
    final String lastSender;
    final long processingTime;
    final int receivedCount;
    final int replyCount;
    final ArrayList remoteInputs;
    final Bundle extras;
    final NotificationCompat.Action replyAction;
    final int selectedDelay;
    final boolean isGroup;
    final boolean fromStarRule;
    final int groupId;
    final boolean isWelcomeMessage;
    final boolean isTestChat;
    final String sourceApp;
    final int priority;
    final String user;
    /**
     * When nonzero, the finishing step removes the sender's "_hold" key.
     */
    final long delayTotalSeconds;
    final boolean skipTasker;
    final String dialogflowAction;
    final String ruleLabel;
    final long replyCountContacts;
    final long replyCountGroups;
    final long replyCountAll;
    final long replyCountDay;
    /**
     * Base of the reply notification id, offset by the finishing step according to priority.
     */
    final int notificationId;
    /**
     * Released by the finishing step once the chain is done.
     */
    final PowerManager.WakeLock wakeLock;
    /**
     * When nonzero, stored in place of ruleId as the rule that answered the sender.
     */
    final int overrideRuleId;
    ReplyRuleRunnable(NotificationTask task, String text, String mode, int maxDelay, int minDelay, String message, int ruleId, String receivedMessage, String patternMatching, String sender, String lastSender, long processingTime, int receivedCount, int replyCount, ArrayList remoteInputs, Bundle extras, NotificationCompat.Action replyAction, int selectedDelay, boolean isGroup, boolean fromStarRule, int groupId, boolean isWelcomeMessage, boolean isTestChat, String sourceApp, int priority, String user, long delayTotalSeconds, boolean skipTasker, String dialogflowAction, String ruleLabel, long replyCountContacts, long replyCountGroups, long replyCountAll, long replyCountDay, int notificationId, PowerManager.WakeLock wakeLock, int overrideRuleId) {
        this.task = task;
        this.text = text;
        this.mode = mode;
        this.maxDelay = maxDelay;
        this.minDelay = minDelay;
        this.message = message;
        this.ruleId = ruleId;
        this.receivedMessage = receivedMessage;
        this.patternMatching = patternMatching;
        this.sender = sender;
        this.lastSender = lastSender;
        this.processingTime = processingTime;
        this.receivedCount = receivedCount;
        this.replyCount = replyCount;
        this.remoteInputs = remoteInputs;
        this.extras = extras;
        this.replyAction = replyAction;
        this.selectedDelay = selectedDelay;
        this.isGroup = isGroup;
        this.fromStarRule = fromStarRule;
        this.groupId = groupId;
        this.isWelcomeMessage = isWelcomeMessage;
        this.isTestChat = isTestChat;
        this.sourceApp = sourceApp;
        this.priority = priority;
        this.user = user;
        this.delayTotalSeconds = delayTotalSeconds;
        this.skipTasker = skipTasker;
        this.dialogflowAction = dialogflowAction;
        this.ruleLabel = ruleLabel;
        this.replyCountContacts = replyCountContacts;
        this.replyCountGroups = replyCountGroups;
        this.replyCountAll = replyCountAll;
        this.replyCountDay = replyCountDay;
        this.notificationId = notificationId;
        this.wakeLock = wakeLock;
        this.overrideRuleId = overrideRuleId;
    }
    @Override
    public void run() {
        // Parts are split on "<#>" and trimmed. An empty text, or one of separators only, yields no
        // part, and then nothing is posted.
        String[] parts = StringUtils.stripAll(StringUtils.splitByWholeSeparator(text, "<#>"));
        /**
         * Make a chain of delayed runnables
         */
        int delay = 0;
        StringBuilder builder = new StringBuilder();
        // Drawn once before the loop; the zero check avoids nextInt(0), which throws
        // IllegalArgumentException.
        int randomReply = parts.length == 0 ? 0 : task.notificationReceiver.random.nextInt(parts.length);
        for (int i = 0; i < parts.length; i++) {
            /**
             * If mode is single reply, post one reply then stop
             */
            if (i != 0 && mode.equals("single")) {
                break;
            }

            if (mode.equals("random") && i != randomReply) {
                /**
                 * Skip all replies not chosen
                 */
                continue;
            }

            // Indices 0 to 24 post, so "all" sends at most 25 parts.
            if (mode.equals("all") && i >= 25) {
                break;
            }

            // Parts outside "all" mode, and the first "all" part, post at once with no delay.
            boolean runNow = (!mode.equals("all") || i == 0);
            int additionalDelay = 0;

            /**
             * Random delay in seconds between minDelay and maxDelay
             */
            if (maxDelay >= minDelay) {
                // With minDelay 2 and maxDelay 5, nextInt(4) gives 0 to 3, so the draw is 2 to 5;
                // it is drawn for every part, even ones posted at once.
                additionalDelay = task.notificationReceiver.random.nextInt((maxDelay - minDelay) + 1) + minDelay;
            }

            // Later "all" parts wait for the running sum. With draws 3 then 2, part 1 posts after
            // 3 s and part 2 after 5 s. The part index is passed as the reply number, or 0 when the
            // part posts immediately.
            new Handler(task.notificationReceiver.replyLooper).postDelayed(new ReplyPostRunnable(this, parts, i, runNow ? 0 : i, builder), runNow ? 0 : ((additionalDelay + delay) * 1000));

            if (!runNow) {
                // Only delayed parts add to the running total, so the first "all" part's draw is
                // never used.
                delay += additionalDelay;
            }
        }
        // Keys are the sender plus "_rule" and "_rule_time", e.g. "Ann_rule" and "Ann_rule_time";
        // they are written once every step is scheduled, not after the steps run.
        task.notificationReceiver.tempEditor.putInt(sender + "_rule", overrideRuleId == 0 ? ruleId : overrideRuleId);
        task.notificationReceiver.tempEditor.putLong(sender + "_rule_time", System.currentTimeMillis());
        task.notificationReceiver.tempEditor.apply();
    }
}
