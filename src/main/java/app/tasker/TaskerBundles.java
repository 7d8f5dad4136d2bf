/*
 * Builds and checks the Bundles of extras exchanged with Tasker for this app. Both builders put
 * the app's version code from VersionHelper and the message string into a new bundle.
 * buildRuleBundle then adds one string extra per rule setting, all keys sharing the same prefix.
 * isValidBundle is the check run on a received bundle, and it looks only at the message and
 * version-code keys.
 */
package app.tasker;

import android.content.Context;
import android.os.Bundle;

import app.version.VersionHelper;

/**
 * Declared abstract so it is not instantiated; every member is static.
 */
public abstract class TaskerBundles {
    /**
     * Holds only the two keys isValidBundle requires, so its result passes that check.
     */
    public static Bundle buildSimpleBundle(Context context, String message) {
        Bundle bundle = new Bundle();

        // putInt matters here, because isValidBundle rejects a version code stored as any other
        // type.
        bundle.putInt("syvovex.autoresponderforsignal.tasker.extra.INT_VERSION_CODE", VersionHelper.getVersionCode(context));
        // putString keeps the key even when message is null, so containsKey still finds it.
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING", message);

        return bundle;
    }

    /**
     * Every setting is passed and stored as a string, including numeric ones such as delays and
     * probability. Callers must format these values and readers must parse them back. A null
     * argument still creates its key.
     */
    public static Bundle buildRuleBundle(Context context,

                                         String message,

                                         String ruleId,

                                         String receivedMessage,
                                         String sendMessage,

                                         String specificContacts,
                                         String ignoredContacts,
                                         String recipients,

                                         String multipleAnswers,

                                         String time,
                                         String mo, String tu, String we, String th, String fr, String sa, String su,

                                         String replyDelay,
                                         String replyDelayMax,
                                         String multipleReplyDelay,
                                         String multipleReplyDelayMax,

                                         String patternMatching,
                                         String pauseType,
                                         String pauseValue,
                                         String reqScreenOff,
                                         String reqCharging,
                                         String reqSilent,
                                         String reqDoNotDisturb,
                                         String reqCarMode,
                                         String prevRuleTimeout,
                                         String priorityNotification,
                                         String probability,
                                         String randomMessageId,
                                         String directReply,
                                         String goToRuleId) {
        Bundle bundle = new Bundle();

        bundle.putInt("syvovex.autoresponderforsignal.tasker.extra.INT_VERSION_CODE", VersionHelper.getVersionCode(context));
        // These are the same two entries as in buildSimpleBundle, so a rule bundle also passes
        // isValidBundle.
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING", message);

        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_RULE_ID", ruleId);

        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_RECEIVED_MESSAGE", receivedMessage);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_SEND_MESSAGE", sendMessage);

        // Contact lists travel as single strings, and any separator format is left to the caller
        // and the reader.
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_SPECIFIC_CONTACTS", specificContacts);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_IGNORED_CONTACTS", ignoredContacts);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_RECIPIENTS", recipients);

        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_ANSWERS", multipleAnswers);

        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_TIME", time);

        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_MO", mo);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_TU", tu);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_WE", we);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_TH", th);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_FR", fr);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_SA", sa);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_SU", su);

        // Delay settings come in pairs, each with a companion MAX key. They are not compared here,
        // so a maximum below its minimum is stored unchanged.
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY", replyDelay);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_REPLY_DELAY_MAX", replyDelayMax);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY", multipleReplyDelay);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_MULTIPLE_REPLY_DELAY_MAX", multipleReplyDelayMax);

        // Each remaining option, from pattern matching to the go-to rule id, gets its own key
        // built the same way, with the prefix and a STRING_ tag.
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_PATTERN_MATCHING", patternMatching);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_PAUSE_TYPE", pauseType);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_PAUSE_VALUE", pauseValue);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SCREEN_OFF", reqScreenOff);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CHARGING", reqCharging);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_SILENT", reqSilent);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_DO_NOT_DISTURB", reqDoNotDisturb);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_REQ_CAR_MODE", reqCarMode);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_PREV_RULE_TIMEOUT", prevRuleTimeout);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_PRIORITY_NOTIFICATION", priorityNotification);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_PROBABILITY", probability);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_RANDOM_MESSAGE_ID", randomMessageId);

        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_DIRECT_REPLY", directReply);
        bundle.putString("syvovex.autoresponderforsignal.tasker.extra.STRING_GO_TO_RULE_ID", goToRuleId);

        return bundle;
    }

    public static boolean isValidBundle(Bundle bundle) {
        // A null bundle is treated as invalid instead of raising an error.
        if (bundle == null) return false;

        // Rule keys are not required, so a simple bundle qualifies as well as a rule bundle.
        if (!bundle.containsKey("syvovex.autoresponderforsignal.tasker.extra.STRING")) return false;

        // Example: a version code stored with putInt, say 42, reads 42 under both defaults, so the
        // comparison is true. If it is stored as a string, getInt meets the wrong type and returns
        // its defaults, 0 and 1, so the bundle is rejected.
        if (!bundle.containsKey("syvovex.autoresponderforsignal.tasker.extra.INT_VERSION_CODE")) return false;

        // the version code must be stored as an int (differing defaults reveal a wrong type)
        return bundle.getInt("syvovex.autoresponderforsignal.tasker.extra.INT_VERSION_CODE", 0)
                == bundle.getInt("syvovex.autoresponderforsignal.tasker.extra.INT_VERSION_CODE", 1);
    }
}
