package plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.Random;

/**
 * The host's (Tasker's) extensions of the Locale plug-in protocol: host capabilities, returned
 * variables, variable replacement, timeouts, completion and the pass-through data of
 * REQUEST_QUERY. All keys are the protocol's own.
 */
public final class ResultExtrasHelper {

    static final String BASE = "net.dinglisch.android.tasker";
    static final String EXTRAS = BASE + ".extras.";

    public static final String HOST_CAPABILITIES = EXTRAS + "HOST_CAPABILITIES";
    public static final int CAP_SETTING_RETURN_VARIABLES = 2;
    public static final int CAP_CONDITION_RETURN_VARIABLES = 4;
    public static final int CAP_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
    public static final int CAP_SETTING_SYNCHRONOUS_EXECUTION = 32;

    public static final String VARIABLES = EXTRAS + "VARIABLES";
    public static final String VARIABLE_REPLACE_KEYS = EXTRAS + "VARIABLE_REPLACE_KEYS";
    public static final String REQUESTED_TIMEOUT = EXTRAS + "REQUESTED_TIMEOUT";
    public static final int REQUESTED_TIMEOUT_MAX_MS = 3599000;
    public static final int REQUESTED_TIMEOUT_NEVER = REQUESTED_TIMEOUT_MAX_MS + 1000;
    public static final String COMPLETION_INTENT = EXTRAS + "COMPLETION_INTENT";
    public static final String RESULT_CODE = EXTRAS + "RESULT_CODE";
    public static final String PASS_THROUGH_DATA = EXTRAS + "PASS_THROUGH_DATA";
    public static final String MESSAGE_ID = BASE + ".MESSAGE_ID";

    private ResultExtrasHelper() {
    }

    static boolean hostSupports(Bundle extras, int flag) {
        if (extras == null) return false;
        Object caps = extras.get(HOST_CAPABILITIES);
        return caps instanceof Integer && (((Integer) caps) & flag) > 0;
    }

    /** Puts the variables (names "%lower_case") into a result-extras bundle for the host. */
    public static void addVariables(Bundle resultExtras, Bundle variables) {
        if (resultExtras != null) {
            resultExtras.putBundle(VARIABLES, variables);
        }
    }

    /** The action (setting) side. */
    public static final class PluginHelper {
        private PluginHelper() {
        }

        /** The host can wait for the action to finish, so a timeout may be asked for. */
        public static boolean hostSupportsSynchronousExecution(Bundle hostExtras) {
            return hostSupports(hostExtras, CAP_SETTING_SYNCHRONOUS_EXECUTION);
        }

        public static void setTimeout(Intent resultIntent, int ms) {
            if (ms < 0) return;
            if (ms > REQUESTED_TIMEOUT_MAX_MS && ms != REQUESTED_TIMEOUT_NEVER) {
                ms = REQUESTED_TIMEOUT_MAX_MS;
            }
            resultIntent.putExtra(REQUESTED_TIMEOUT, ms);
        }

        /** The host that opened the edit screen replaces variables in the fired bundle. */
        public static boolean hostSupportsVariableReplacement(Activity editActivity) {
            if (hostSupports(editActivity.getIntent().getExtras(), CAP_SETTING_FIRE_VARIABLE_REPLACEMENT)) {
                return true;
            }
            // older hosts do not send their capabilities; those after version 80 replace variables
            ComponentName caller = editActivity.getCallingActivity();
            if (caller == null || !caller.getPackageName().startsWith(BASE)) return false;
            try {
                PackageInfo info = editActivity.getPackageManager().getPackageInfo(caller.getPackageName(), 0);
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
                return code > 80;
            } catch (Exception e) {
                return false;
            }
        }

        /** Tells the host which bundle keys to run variable replacement on before firing. */
        public static void setVariableKeys(Bundle resultBundle, String[] keys) {
            StringBuilder joined = new StringBuilder();
            for (String key : keys) {
                if (key == null || key.contains(" ")) continue;
                if (joined.length() > 0) joined.append(' ');
                joined.append(key);
            }
            resultBundle.putString(VARIABLE_REPLACE_KEYS, joined.toString());
        }

        /** The host accepts variables returned by the action. */
        public static boolean supportsVariables(Bundle hostExtras) {
            return hostSupports(hostExtras, CAP_SETTING_RETURN_VARIABLES);
        }

        /**
         * Tells a waiting host that the action is done, through the completion intent it put on
         * the fire intent. False when there is none.
         */
        public static boolean signalFinish(Context context, Intent fireIntent, int resultCode, Bundle variables) {
            String uri = fireIntent.getStringExtra(COMPLETION_INTENT);
            if (uri == null) return false;
            try {
                Intent completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                completion.putExtra(RESULT_CODE, resultCode);
                if (variables != null) {
                    completion.putExtra(VARIABLES, variables);
                }
                context.sendBroadcast(completion);
                return true;
            } catch (URISyntaxException e) {
                return false;
            }
        }
    }

    /** The event side: data handed through the host from REQUEST_QUERY to QUERY_CONDITION. */
    public static final class Extras {
        private static final Random RANDOM = new Random();
        private static final ArrayDeque<Integer> RECENT_IDS = new ArrayDeque<>();

        private Extras() {
        }

        private static Bundle passThrough(Intent intent) {
            Bundle data = intent.getBundleExtra(PASS_THROUGH_DATA);
            if (data == null) {
                data = new Bundle();
                intent.putExtra(PASS_THROUGH_DATA, data);
            }
            return data;
        }

        /** Gives the query request a message id that has not been used in the last 100 requests. */
        public static synchronized int prepare(Intent requestQuery) {
            int id;
            do {
                id = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            } while (RECENT_IDS.contains(id));
            RECENT_IDS.addLast(id);
            if (RECENT_IDS.size() > 100) RECENT_IDS.removeFirst();
            passThrough(requestQuery).putInt(MESSAGE_ID, id);
            return id;
        }

        public static void putExtras(Intent requestQuery, Bundle data) {
            passThrough(requestQuery).putAll(data);
        }

        /** The pass-through data the host sent back with QUERY_CONDITION, or null. */
        public static Bundle readExtras(Intent queryCondition) {
            Object data = queryCondition.getExtras() == null ? null : queryCondition.getExtras().get(PASS_THROUGH_DATA);
            return data instanceof Bundle ? (Bundle) data : null;
        }
    }

    /** The condition side. */
    public static final class IntentChecker {
        private IntentChecker() {
        }

        /** The host accepts variables returned by the condition. */
        public static boolean hostSupportsVariableReturn(Bundle hostExtras) {
            return hostSupports(hostExtras, CAP_CONDITION_RETURN_VARIABLES);
        }
    }
}
