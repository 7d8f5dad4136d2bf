/*
 * Stateless static helpers that fall into three groups. Text helpers truncate, turn messenger
 * markup into styles, and hash to SHA-256 hex. Device probes read battery, screen, ringer, Do Not
 * Disturb, car mode and this app's active notifications. Intent launchers open web pages, store
 * listings, mail, sharing and vendor battery screens. Every launcher adds FLAG_ACTIVITY_NEW_TASK
 * when the context is not an Activity. openUrl, sendEmail and openAppInStore turn a missing
 * handler into a toast or a false result instead of an exception. The class holds only constants.
 */
package app.selterix;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syvovex.autoresponderforsignal.R;

/**
 * Small static helpers shared by the screens and the reply engine.
 */
public abstract class AppUtils {

    /** Messenger markup: ```mono```, *bold*, _italic_, ~strike~. */
    private static final Pattern MARKUP = Pattern.compile("```(.+?)```|\\*(\\S(?:.*?\\S)?)\\*|_(\\S(?:.*?\\S)?)_|~(\\S(?:.*?\\S)?)~", Pattern.DOTALL);

    /** Vendor screens for auto-start / battery management; the first that resolves is used. */
    private static final ComponentName[] BATTERY_COMPONENTS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"),
    };

    /** Cuts the text to at most maxLength characters. */
    public static String truncate(String text, int maxLength) {
        // A null text returns null. maxLength must not be negative, or substring throws. Example:
        // ("hello", 3) gives "hel" and ("hi", 3) gives "hi".
        if (text == null) {
            return null;
        }
        return text.substring(0, Math.min(maxLength, text.length()));
    }

    /** Battery charge in percent (0-100), or -1 when unknown. */
    public static float getBatteryLevel(Context context) {
        // Passing a null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED intent, so nothing needs unregistering.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1f;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras come back as -1, and a scale of 0 is rejected to avoid a division by
        // zero.
        if (level < 0 || scale <= 0) {
            return -1f;
        }
        // Float math keeps fractions: level 3 of scale 5 gives 60.0, and level 45 of scale 100
        // gives 45.0.
        return level * 100f / scale;
    }

    /** Opens a web address; tells the user when nothing can open it. */
    public static void openUrl(Context context, String url) {
        startOrTell(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.string.no_browser_found);
    }

    /** Starts the intent (as a new task outside an activity); shows {@code missingMessage} when nothing can handle it. */
    private static void startOrTell(Context context, Intent intent, int missingMessage) {
        // A service or application context can only start an activity in a new task. Without the
        // flag, startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(context, missingMessage);
        }
    }

    /** Opens the store listing of a package (market:// first, the web page as fallback); false when neither opens. */
    public static boolean openAppInStore(Context context, String packageName) {
        // Flags are zero for an Activity, so the same addFlags call works for both kinds of
        // context.
        int flags = context instanceof android.app.Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).addFlags(flags));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(flags));
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }

    /** The installed app's label for a package, or the input unchanged when it is not installed. */
    public static String getAppName(Context context, String packageName) {
        // Any failure, including a package that is not installed, falls back to the raw package
        // name, so callers always get something to show.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Exception e) {
            return packageName;
        }
    }

    /** A reply text for display: messenger markup (*bold*, _italic_, ~strike~, ```mono```) as styles. */
    public static CharSequence formatMessage(Context context, String text) {
        if (text == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher m = MARKUP.matcher(text);
        int last = 0;
        // For each match, the plain text before it is copied as is, then the inner text is
        // appended without its markers and styled. Example: "a *b* c" appends "a ", then "b" bold
        // over 2..3, then " c" after the loop.
        while (m.find()) {
            builder.append(text, last, m.start());
            int start = builder.length();
            Object span;
            String inner;
            // Only one group is non-null per match. Alternatives are tried left to right, so
            // ```...``` wins at the same position. Bold, italic and strike need a non-space right
            // inside each marker, so "* a *" stays plain. The lazy match closes at the first
            // marker, so "*a* *b*" gives two bold runs. DOTALL lets a span cross line breaks.
            if (m.group(1) != null) {
                inner = m.group(1);
                span = new TypefaceSpan("monospace");
            } else if (m.group(2) != null) {
                inner = m.group(2);
                span = new StyleSpan(Typeface.BOLD);
            } else if (m.group(3) != null) {
                inner = m.group(3);
                span = new StyleSpan(Typeface.ITALIC);
            } else {
                inner = m.group(4);
                span = new StrikethroughSpan();
            }
            builder.append(inner);
            // EXCLUSIVE_EXCLUSIVE keeps text appended later at either edge out of the style.
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = m.end();
        }
        // Copies the text after the last match unchanged, or the whole text when nothing matched.
        builder.append(text, last, text.length());
        return builder;
    }

    public static boolean isScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Not interactive means the screen is off or the device is asleep. A missing PowerManager
        // counts as screen on.
        return pm != null && !pm.isInteractive();
    }

    public static boolean isCharging(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery and a non-zero plug type when plugged in. A missing sticky
        // intent counts as not charging.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Ringer on silent or vibrate. */
    public static boolean isSilent(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Anything other than RINGER_MODE_NORMAL counts, so vibrate-only is treated as silent.
        return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isDoNotDisturb(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        // ALL means no filtering and UNKNOWN means the state can't be read. Every other filter,
        // such as priority only, alarms only or none, counts as Do Not Disturb.
        int filter = nm.getCurrentInterruptionFilter();
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    public static boolean isCarMode(Context context) {
        UiModeManager um = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only car UI mode counts; desk, TV and other modes return false.
        return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** One of this app's notifications that is showing, by id, or null. */
    public static Notification getNotificationById(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return null;
        }
        // getActiveNotifications lists only this app's notifications. The first one with a
        // matching id wins, whatever its tag.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() == id) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    /** SHA-256 of the UTF-8 text, as lower-case hex. */
    public static String hashString(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and printed as two hex digits, so a byte of -1
                // becomes "ff" and the full digest is 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static void sendEmail(Context context, String[] to, String subject) {
        sendEmail(context, to, subject, null);
    }

    /** Opens the mail app with the addresses, subject and (if given) body filled in. */
    public static void sendEmail(Context context, String[] to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to mail apps. The addresses
        // travel in EXTRA_EMAIL, not in the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        startOrTell(context, intent, R.string.no_email_app_found);
    }

    /** Shares a text through the system share sheet. */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title lets the system use its default. The new-task flag goes on the chooser,
        // because the chooser is the intent that is started.
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void showMessage(Context context, int resId) {
        // Takes a string resource id, so callers pass R.string values. The toast is long.
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /** The vendor's auto-start/battery settings screen if this device has one, else null. */
    public static Intent getBatteryIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        // Entries are checked in array order, and the first one the package manager resolves is
        // returned. The component is set explicitly, so the intent targets only that activity.
        for (ComponentName component : BATTERY_COMPONENTS) {
            Intent intent = new Intent().setComponent(component);
            if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

    /** dp to pixels. */
    public static int dpToPx(Context context, float dp) {
        // The result is rounded to the nearest pixel: at density 2.0, 16 dp gives 32 px; at 1.5,
        // 10.5 dp gives 15.75, which rounds to 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** Pulses the view's background tint between two colours until the returned animator is cancelled. */
    public static ValueAnimator startColorAnimation(View view, int fromColor, int toColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        // One second per leg. REVERSE with INFINITE runs from, to, from without end, so the caller
        // must cancel the returned animator to stop the tint updates.
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast relies on ArgbEvaluator producing Integer colours. The background tint
                // is changed, not the background itself, so the effect shows only when the
                // background drawable honours tinting.
                view.setBackgroundTintList(ColorStateList.valueOf((Integer) animation.getAnimatedValue()));
            }
        });
        animator.start();
        return animator;
    }
}
