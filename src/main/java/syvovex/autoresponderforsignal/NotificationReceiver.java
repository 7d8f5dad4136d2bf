/*
 * Listens to posted notifications and answers them automatically. Each new notification that is
 * not ongoing is passed to a NotificationTask on a background looper. That task relies on the
 * helpers here: finding a free-form reply action, normalizing text and matching it against rule
 * keywords, fuzzy similarity, and sending a reply through the notification's own PendingIntent.
 * After a reply, the service bumps preference counters, writes the contacts, reply_stats and
 * rule_executed tables, and logs analytics events. onCreate must run first because it sets up
 * preferences, billing, analytics and both handler threads. Billing callbacks turn on
 * premiumEnabled, which gates the text cache, the appended promo line and the free-reply diamond
 * charge.
 */
package syvovex.autoresponderforsignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import text.TextCache;
import app.text.TextHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Pattern;

import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.PurchaseState;

import app.selterix.AppUtils;
import app.selterix.AutoResponderUtils;

import database.DatabaseHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

import plugin.ResultExtrasHelper;

import syvovex.autoresponderforsignal.tasker.ui.EditActivityEvent;

/**
 * Service instance shared by the tasks it spawns; the database field must hold an open database
 * before any reply is recorded, since every stats method writes through it.
 */
public class NotificationReceiver extends NotificationListenerService implements BillingListener {
    Context appContext;
    SQLiteDatabase database;
    SharedPreferences settings, tempPrefs;
    SharedPreferences.Editor settingsEditor, tempEditor;
    /**
     * Read once from the "date" preference in onCreate and not refreshed by this class.
     */
    Long lastDate;
    FirebaseAnalytics analytics;
    DatabaseHelper databaseHelper;
    /**
     * Both premium flags are only ever set to true, in onPurchasesChanged; nothing in this class
     * sets them back to false for the life of the instance.
     */
    boolean premiumSetupDone = false;
    private boolean premiumEnabled = false;
    Random random = new Random();
    final ArrayList queuedNotifications = new ArrayList();
    private FirebaseRemoteConfig remoteConfig = null;
    /**
     * messageThread runs one NotificationTask per posted notification, so notifications are
     * handled one at a time and off the main thread.
     */
    private HandlerThread messageThread;
    private BillingManager responderManager;
    private PurchaseState purchaseManager;
    private Looper messageLooper;
    private HandlerThread replyThread;
    /**
     * Package-visible so other classes can post reply work on the second thread; it is obtained in
     * onCreate right after the thread starts.
     */
    Looper replyLooper;
    boolean active;
    private boolean cacheStarted = false;
    /**
     * Matches control, format, private-use and unassigned code points, but keeps whitespace, the
     * zero-width joiner and variation selector-16 so joined emoji stay intact.
     */
    static final Pattern CONTROL_CHARS_PATTERN = Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200d\ufe0f]]");
    /**
     * Matches one comma-separated item, either "name{content}" with name in group 2 and the lazy
     * content in group 3, or a plain item in group 1; extra commas around it are consumed. For
     * "a{b,c},d" the first match gives group 2 "a" and group 3 "b,c", and the second match gives
     * "d".
     */
    static final Pattern RULE_SPLIT_PATTERN = Pattern.compile(",*(([^,]+)\\{(.*?)\\}|[^,]+),*");
    /**
     * matches() must cover the whole string, so the leading and trailing ".*" (with DOTALL for
     * multi-line text) turn it into "contains any punctuation".
     */
    private static final Pattern HAS_PUNCTUATION_PATTERN = Pattern.compile("(?s).*[\\p{P}].*");
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[\\p{P}]");
    /**
     * True when the text holds any character outside letters, digits, punctuation, whitespace,
     * currency symbols and combining marks, for example an emoji or a math symbol.
     */
    private static final Pattern UNSUPPORTED_CHARS_PATTERN = Pattern.compile("(?s).*[^\\p{L}\\p{N}\\p{P}\\s\\p{Sc}\\p{Mn}\\p{Mc}].*");
    /**
     * Same allowed set as above, used for removal. Variation selector-16 is a nonspacing mark, so
     * it would otherwise survive; it is listed explicitly to strip it too.
     */
    private static final Pattern DISALLOWED_CHARS_PATTERN = Pattern.compile("[^\\p{L}\\p{N}\\p{P}\\s\\p{Sc}\\p{Mn}\\p{Mc}]|\u200d|\ufe0f");
    /**
     * Covers the combining diacritics block; after NFKD decomposition these are the separated
     * accents.
     */
    private static final Pattern COMBINING_MARKS_PATTERN = Pattern.compile("[\\p{InCombiningDiacriticalMarks}]");
    private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\s{2,}");
    /**
     * Java treats each surrogate pair here as one code point, so the class holds the five emoji
     * skin-tone modifiers plus variation selector-16.
     */
    private static final Pattern SKIN_TONE_PATTERN = Pattern.compile("[\ud83c\udffb\ud83c\udffc\ud83c\udffd\ud83c\udffe\ud83c\udfff\ufe0f]");
    static final Pattern LETTER_A_PATTERN = Pattern.compile("(?i)a");
    static final Pattern LETTER_P_PATTERN = Pattern.compile("(?i)p");
    static final Pattern LETTER_M_PATTERN = Pattern.compile("(?i)m");
    /**
     * Plugin "request query" broadcast naming EditActivityEvent as its activity; the same static
     * Intent object is handed to sendTaskerEvent on every call.
     */
    protected static final Intent QUERY_INTENT = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
            .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivityEvent.class.getName());

    /**
     * Accepts an action only if at least one of its RemoteInputs allows typed text. Actions with
     * no inputs, or with only fixed choices, return false because a free-text reply could not be
     * delivered through them.
     */
    private static boolean allowsFreeFormInput(NotificationCompat.Action action) {
        if (action.getRemoteInputs() == null) {
            return false;
        } else {
            RemoteInput[] remoteInputs = action.getRemoteInputs();
            int count = remoteInputs.length;

            for (int index = 0; index < count; index++) {
                RemoteInput remoteInput = remoteInputs[index];
                if (remoteInput.getAllowFreeFormInput()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Changes the reply only for premium, non-test sends. A line decoded from a fixed Base64
     * string is appended when the stored "rand_val_r" equals the hash of a fixed prefix plus
     * rand_val / 3. The division is integer, so rand_val 7 and 8 both hash with 2.
     */
    private String appendPromo(String reply, boolean isTest) {
        if (premiumEnabled && !isTest) {
            long randVal = settings.getLong("rand_val", 0L);
            if (settings.getString("rand_val_r", "").equals(AppUtils.hashString("Ar.ar.ar." + (randVal / 3L)))) {
                reply += "\n" + new String(Base64.decode(TextHelper.swapCase("qxv0B1jLC3bVBMrLCI5HAq=="), 0));
            }
        }

        return reply;
    }

    /**
     * Runs at most once per service instance and only after premium is detected; the TextCache is
     * constructed for its side effects and the reference is not kept.
     */
    final void initCache() {
        if (!cacheStarted && premiumEnabled) {
            new TextCache(this.getApplicationContext());
            cacheStarted = true;
        }
    }

    /**
     * Builds the outgoing text as header, then reply, then footer, and may charge a free-reply
     * diamond or append a link. It puts the same text under every RemoteInput result key and fires
     * the action's PendingIntent. After that it records counters, database rows and analytics
     * events. With suppressReply nothing is sent, but the rule execution is still stored. Only
     * PendingIntent.CanceledException is caught; any other exception reaches the caller.
     */
    final void replyToLastNotification(ArrayList lastRemoteInputs, Bundle lastResultBundle, String reply, NotificationCompat.Action wearableAction, int selectedDelay, String sender, int ruleId, boolean isGroup, boolean replyAll, String lastRcvMsg, int receivedCountBySender, int freeReplyMode, boolean isNewContact, boolean isTest, String messengerPackageName, String groupParticipant, int multipleReplyNumber, int priority, boolean suppressReply, String user) {
        try {
            // The decorated text is sent; the plain reply is what gets stored in the stats
            String message = reply;
            Log.i("send_reply", reply);
            // Each header line is trimmed unless it is blank, so blank lines survive as spacing.
            // Example: header "Hi \nThanks" with reply "OK" becomes "Hi\nThanks\nOK" after the
            // final trim.
            String header = this.settings.getString("reply_header", "");
            if (header != null && !header.trim().isEmpty() && !suppressReply) {
                String[] headerParts = StringUtils.splitPreserveAllTokens(header, "\r\n");
                StringBuilder headerBuilder = new StringBuilder();

                for (String headerPart : headerParts) {
                    if (!headerPart.trim().isEmpty()) {
                        headerPart = headerPart.trim();
                    }

                    headerBuilder.append(headerPart).append("\n");
                }

                message = headerBuilder.append(reply).toString().trim();
            }

            // Each footer line is prefixed with a newline, so footer "Bye" turns "Hi\nOK" into
            // "Hi\nOK\nBye"; the final trim removes stray edge whitespace.
            String footer = this.settings.getString("reply_footer", "");
            if (footer != null && !footer.trim().isEmpty() && !suppressReply) {
                String[] footerParts = StringUtils.splitPreserveAllTokens(footer, "\r\n");
                StringBuilder footerBuilder = new StringBuilder();

                for (String footerPart : footerParts) {
                    footerBuilder.append("\n");
                    if (!footerPart.trim().isEmpty()) {
                        footerPart = footerPart.trim();
                    }

                    footerBuilder.append(footerPart);
                }

                message = (message + footerBuilder).trim();
            }

            // Called before the "dmnds" balance is read below, so that read sees whatever this
            // call stores.
            AutoResponderUtils.grantFreeDiamonds(this, this.settings, this.settingsEditor, this.premiumEnabled);
            // Applies only to free users in freeReplyMode 1 on real, sent replies. A positive
            // balance is reduced by one and the new count is broadcast inside this package. At
            // zero, the remote-config link is appended to the message instead. If anything in this
            // block throws, a fixed store link is appended. The try-free analytics event is logged
            // in every case.
            if (!this.premiumEnabled && freeReplyMode == 1 && !isTest && !suppressReply) {
                try {
                    if (this.remoteConfig == null) {
                        // Created lazily on first use; the defaults load asynchronously, so
                        // getString may return either the bundled default or a fetched value.
                        this.remoteConfig = FirebaseRemoteConfig.getInstance();
                        this.remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
                    }

                    long diamondsAvailable = this.settings.getLong("dmnds", 0L);
                    if (diamondsAvailable > 0L) {
                        this.settingsEditor.putLong("dmnds", diamondsAvailable - 1L);
                        this.settingsEditor.apply();
                        Intent dimensionBroadcastIntent = new Intent(this.getPackageName() + ".UPDATE_FREE_REPLIES");
                        dimensionBroadcastIntent.putExtra("diamonds", diamondsAvailable - 1L);
                        dimensionBroadcastIntent.setPackage(this.getPackageName());
                        this.sendBroadcast(dimensionBroadcastIntent);
                    } else {
                        message = message + "\n" + this.remoteConfig.getString("try_free_url");
                    }
                } catch (Exception xe) {
                    xe.printStackTrace();
                    message = message + "\nhttps://play.google.com/store/apps/details?id=syvovex.autoresponderforsignal";
                }

                Bundle bundleTryFree = new Bundle();
                bundleTryFree.putString("content_type", "send_reply_try_free");
                analytics.logEvent("send_reply_try_free", bundleTryFree);
            }

            if (!suppressReply) {
                // The array is sized to the list so every input is passed. Each result key gets
                // the same replyText, and addResultsToIntent attaches the bundle to the fill-in
                // intent that the PendingIntent delivers back to the messenger app.
                RemoteInput[] remoteInputs = new RemoteInput[lastRemoteInputs.size()];
                Intent localIntent = new Intent();
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The promo is added only to the sent text; the reply passed to insertReplyStat
                // below stays without header, footer or promo.
                String replyText = this.appendPromo(message, isTest);
                int i = 0;

                Iterator inputIterator = lastRemoteInputs.iterator();
                while (inputIterator.hasNext()) {
                    RemoteInput remoteInput = (RemoteInput) inputIterator.next();
                    remoteInputs[i] = remoteInput;
                    lastResultBundle.putCharSequence(remoteInput.getResultKey(), replyText);
                    ++i;
                }

                RemoteInput.addResultsToIntent(remoteInputs, localIntent, lastResultBundle);
                // If this send is cancelled, the exception skips every counter, stats row and
                // analytics event below, so nothing about the attempt is recorded.
                wearableAction.actionIntent.send(this.appContext, 0, localIntent);
            }

            // Test and suppressed replies leave the counters alone; a reply adds one to either the
            // group or the contact counter, and always adds one to the daily counter.
            if (!isTest && !suppressReply) {
                if (isGroup) {
                    this.settingsEditor.putLong("reply_count_group", this.settings.getLong("reply_count_group", 0L) + 1L);
                } else {
                    this.settingsEditor.putLong("reply_count_contact", this.settings.getLong("reply_count_contact", 0L) + 1L);
                }

                this.settingsEditor.putLong("reply_count_day", this.settings.getLong("reply_count_day", 0L) + 1L);
                this.settingsEditor.apply();
            }

            // One timestamp is shared by the contact row and the reply_stats row so both show the
            // same reply time.
            long lastTimeOfReply = System.currentTimeMillis();
            // Runs even when the reply is suppressed, so the rule still counts as executed for
            // this sender.
            this.recordRuleExecuted(sender, ruleId, receivedCountBySender);
            if (!suppressReply) {
                this.updateContactStats(sender, lastTimeOfReply);
                this.insertReplyStat(messengerPackageName, ruleId, lastTimeOfReply, sender, isGroup, groupParticipant, lastRcvMsg, reply, multipleReplyNumber, priority, receivedCountBySender, isTest, user);
            }

            // A test send logs only the test event. A real send can log a new-contact event, an
            // event for a non-group sender starting with "+", exactly one of four events chosen by
            // replyAll and isGroup, and the general event.
            if (!suppressReply) {
                if (!isTest) {
                    if (isNewContact) {
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "new_contact_reply");
                        analytics.logEvent("new_contact_reply", bundle);
                    }

                    if (!isGroup && sender.startsWith("+")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "unknown_contact_reply");
                        analytics.logEvent("unknown_contact_reply", bundle);
                    }

                    if (replyAll) {
                        if (isGroup) {
                            Bundle bundle = new Bundle();
                            bundle.putString("content_type", "send_reply_group_all");
                            analytics.logEvent("send_reply_group_all", bundle);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("content_type", "send_reply_all");
                            analytics.logEvent("send_reply_all", bundle);
                        }
                    } else if (isGroup) {
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "send_reply_group");
                        analytics.logEvent("send_reply_group", bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("content_type", "send_reply");
                        analytics.logEvent("send_reply", bundle);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "send_reply_general");
                    analytics.logEvent("send_reply_general", bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("content_type", "send_reply_test");
                    analytics.logEvent("send_reply_test", bundle);
                }
            }

            // A suppressed, non-test run logs only this event; the sent-reply events above require
            // suppressReply to be false.
            if (suppressReply && !isTest) {
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "send_no_reply");
                analytics.logEvent("send_no_reply", bundle);
            }
        } catch (PendingIntent.CanceledException e) {
            Log.e("NotificationReceiver", "replyToLastNotification error: " + e.getLocalizedMessage());
        }

    }

    /**
     * Accepts any text despite the parameter name; true means stripUnsupported would change it.
     */
    final boolean hasUnsupportedChars(String sender) {
        return UNSUPPORTED_CHARS_PATTERN.matcher(sender).matches();
    }

    final boolean hasPunctuation(String sender) {
        return HAS_PUNCTUATION_PATTERN.matcher(sender).matches();
    }

    /**
     * On Android O and later, the low-importance "notification_receiver" channel is (re)created
     * with lights and sound off; recreating an existing id leaves its user settings in place.
     * Below O the empty channel id is never read. Tapping the notification opens MainActivity,
     * reusing an instance already on top.
     */
    private Notification buildForegroundNotification() {
        String CHANNEL_ID = "";
        android.app.Notification notification;
        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getResources().getString(R.string.waiting_for_new_messages);
            CHANNEL_ID = "notification_receiver";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(false);
            mChannel.setSound(null, null);
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder = new NotificationCompat.Builder(this.appContext, CHANNEL_ID).setLargeIcon(BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.launcher)).setSmallIcon(R.drawable.autoresponderai_white).setContentTitle(this.getResources().getString(R.string.hello_im_your_autoresponder)).setContentText(this.getResources().getString(R.string.waiting_for_new_messages)).setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(NotificationCompat.PRIORITY_LOW).setSound(null).setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorAccent));
        } else {
            mBuilder = new NotificationCompat.Builder(this.appContext, CHANNEL_ID).setLargeIcon(BitmapFactory.decodeResource(this.appContext.getResources(), R.drawable.launcher)).setSmallIcon(R.drawable.autoresponderai_white).setContentTitle(this.getResources().getString(R.string.hello_im_your_autoresponder)).setContentText(this.getResources().getString(R.string.waiting_for_new_messages)).setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(NotificationCompat.PRIORITY_LOW).setSound(null).setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorAccent));
        }

        Intent intent = new Intent(this.appContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);
        // The ongoing flag is set only up to API 32; on newer releases the notification is built
        // without it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            mBuilder.setOngoing(true);
        }
        notification = mBuilder.build();
        return notification;
    }

    /**
     * Looks first through the regular actions, in order, then through the wearable extender's
     * actions. It returns the first action that accepts typed input, or null if there is none.
     */
    static NotificationCompat.Action findReplyAction(Notification notification) {
        if (null != notification && null != notification.actions) {
            int i = 0;

            while (i < NotificationCompat.getActionCount(notification)) {
                NotificationCompat.Action a = NotificationCompat.getAction(notification, i);
                if (allowsFreeFormInput(a)) {
                    return a;
                }

                ++i;
            }
        }

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
        Iterator actionIterator = wearableExtender.getActions().iterator();

        while (actionIterator.hasNext()) {
            NotificationCompat.Action wa = (NotificationCompat.Action) actionIterator.next();
            if (allowsFreeFormInput(wa)) {
                return wa;
            }
        }

        return null;
    }

    /**
     * Wraps a car-extender conversation's reply intent and RemoteInput into an Action titled
     * "send_reply" with icon 0, so the same reply path can fire it; returns null if either part is
     * missing.
     */
    static NotificationCompat.Action carReplyAction(NotificationCompat.CarExtender.UnreadConversation unreadConversation) {
        return null != unreadConversation && null != unreadConversation.getReplyPendingIntent() && null != unreadConversation.getRemoteInput() ? (new NotificationCompat.Action.Builder(0, "send_reply", unreadConversation.getReplyPendingIntent())).addRemoteInput(unreadConversation.getRemoteInput()).build() : null;
    }

    /**
     * Removes each disallowed character, for example an emoji or a skin-tone modifier, then trims
     * the result.
     */
    final String stripUnsupported(String message) {
        return DISALLOWED_CHARS_PATTERN.matcher(message).replaceAll("").trim();
    }

    /**
     * Removes every punctuation character and trims, so "Hi, there!" becomes "Hi there".
     */
    final String stripPunctuation(String message) {
        return PUNCTUATION_PATTERN.matcher(message).replaceAll("").trim();
    }

    // Keywords are separated by "//" and may contain "*" wildcards
    final boolean matchesRule(String keywords, String message) {
        // Keywords and message both pass through normalizeText. Each trimmed, non-empty keyword is
        // split at "*"; the pieces are quoted literally and joined with ".*". The whole message
        // must then match, case-insensitively and across newlines. So "hi" does not match "hi
        // there", "*hi*" matches any message containing "hi", and "hel*o" matches "help me to". A
        // regex error counts as no match for that keyword.
        boolean isMatching = false;
        String[] splitKeywords = StringUtils.splitByWholeSeparator(normalizeText(keywords), "//");
        splitKeywords = StringUtils.stripAll(splitKeywords);
        for (String keyword : splitKeywords) {
            if (!keyword.isEmpty()) {
                String[] wordsWithWildcards = StringUtils.splitPreserveAllTokens(keyword, '*');
                int i = 0;
                while (i < wordsWithWildcards.length) {
                    wordsWithWildcards[i] = Pattern.quote(wordsWithWildcards[i]);
                    ++i;
                }
                StringBuilder patternBuilder = new StringBuilder();
                i = 0;
                for (String escaped : wordsWithWildcards) {
                    patternBuilder.append(escaped);
                    if (i < wordsWithWildcards.length - 1) {
                        patternBuilder.append(".*");
                    }
                    ++i;
                }
                String keywordPattern = patternBuilder.toString();
                try {
                    if (Pattern.matches("(?s)(?i)" + keywordPattern, normalizeText(message))) {
                        isMatching = true;
                        break;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return isMatching;
    }

    /**
     * If the "enabled" preference is false, it is reset to true, AutoResponderUtils.pause is
     * called, and false is returned, so later calls skip this branch. Otherwise the service is
     * active exactly when no "paused" file exists in the app's files directory.
     */
    final boolean isServiceActive() {
        boolean isEnabled;
        if (!this.settings.getBoolean("enabled", true)) {
            this.settingsEditor.putBoolean("enabled", true);
            this.settingsEditor.apply();
            AutoResponderUtils.pause(this.appContext);
            isEnabled = false;
        } else {
            isEnabled = !this.getFileStreamPath("paused").exists();
        }
        return isEnabled;
    }

    // Allowed edit distance shrinks as the similarity confidence score grows
    final boolean isSimilar(String original, String toMatch) {
        // The allowed distance is the longer length minus the score percent of it, truncated.
        // Example: longest length 10 and score 50 give 10 - 5 = 5; length 12 and score 80 give
        // 2.4, truncated to 2. A score of 100 allows only identical strings. The thresholded
        // LevenshteinDistance returns -1 once the limit is exceeded, and it rejects a negative
        // threshold, so the score must stay within 0 to 100.
        String longestToMatch = toMatch;
        if (original.length() >= toMatch.length()) {
            longestToMatch = original;
        }
        int longestLength = longestToMatch.length();
        int discrepancy = (int) (Float.valueOf(longestLength) - (float) settings.getInt("similarity_confidence_score", 50) / 100.0F * Float.valueOf(longestLength));
        LevenshteinDistance ed = new LevenshteinDistance(discrepancy);
        return ed.apply(original, toMatch) != -1;
    }

    /**
     * Reads the first row for the sender, ordered by _id. A null first_reply_timestamp counts as
     * 0. When no row exists, reading the cursor throws, which is caught, and both values stay 0.
     * The update then changes only existing rows, so this method never creates a contact. It
     * writes the first-reply time only when none was stored, keeping the earliest one.
     */
    private void updateContactStats(String sender, long currentTimeMillis) {
        String[] projection = new String[]{"reply_count", "first_reply_timestamp"};
        String selection = "contact_name = ?";
        String[] selectionArgs = new String[]{sender};
        String sortOrder = "_id";
        Cursor cursor = this.database.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        long firstReplyTimestamp = 0L;
        int replyCountValue = 0;

        try {
            cursor.moveToFirst();
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("first_reply_timestamp"))) {
                firstReplyTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("first_reply_timestamp"));
            } else {
                firstReplyTimestamp = 0L;
            }

            replyCountValue = cursor.getInt(cursor.getColumnIndexOrThrow("reply_count"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        cursor.close();
        this.database.beginTransaction();

        try {
            ContentValues contactUpdateValues = new ContentValues();
            contactUpdateValues.put("reply_count", replyCountValue + 1);
            if (firstReplyTimestamp == 0L) {
                contactUpdateValues.put("first_reply_timestamp", currentTimeMillis);
            }

            contactUpdateValues.put("last_reply_timestamp", currentTimeMillis);
            String updateWhereClause = "contact_name = ?";
            String[] updateWhereArgs = new String[]{sender};
            this.database.update("contacts", contactUpdateValues, updateWhereClause, updateWhereArgs);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * The package is stored as "package@user" so the same messenger under different users stays
     * apart. group_participant is null for one-to-one chats. An insert failure returns -1 rather
     * than throwing, so the transaction is still committed.
     */
    private void insertReplyStat(String messengerPackageName, int ruleId, long currentTimeMillis, String sender, boolean isGroup, String groupParticipant, String lastRcvMsg, String message, int multipleReplyNumber, int priority, int receivedCountBySender, boolean isTest, String user) {
        ContentValues statisticsValues = new ContentValues();
        statisticsValues.put("messenger_package_name", messengerPackageName + "@" + user);
        statisticsValues.put("rule_id", ruleId);
        statisticsValues.put("timestamp", currentTimeMillis);
        statisticsValues.put("contact_name", sender);
        statisticsValues.put("is_group", isGroup);
        statisticsValues.put("group_participant", isGroup ? groupParticipant : null);
        statisticsValues.put("received_message", lastRcvMsg);
        statisticsValues.put("reply_message", message);
        statisticsValues.put("multiple_reply_number", multipleReplyNumber);
        statisticsValues.put("priority", priority);
        statisticsValues.put("received_count", receivedCountBySender);
        statisticsValues.put("is_test_message", isTest);
        this.database.beginTransaction();

        try {
            this.database.insert("reply_stats", null, statisticsValues);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * Acts as an upsert keyed on sender and rule_id. The row's count and time are updated; if no
     * row changed, or the update threw and left the count at 0, a new row is inserted. Errors in
     * either step are swallowed.
     */
    private void recordRuleExecuted(String sender, int ruleId, int receivedCount) {
        ContentValues ruleExecutedValues = new ContentValues();
        ruleExecutedValues.put("sender", sender);
        ruleExecutedValues.put("rule_id", ruleId);
        ruleExecutedValues.put("message_count", receivedCount);
        ruleExecutedValues.put("timestamp", System.currentTimeMillis());
        this.database.beginTransaction();
        int rowsUpdated = 0;

        try {
            String where = "sender = ? AND rule_id = ?";
            String[] whereArgs = new String[]{sender, String.valueOf(ruleId)};
            rowsUpdated = this.database.update("rule_executed", ruleExecutedValues, where, whereArgs);
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
        } finally {
            this.database.endTransaction();
        }

        if (rowsUpdated == 0) {
            this.database.beginTransaction();

            try {
                long newRowId = this.database.insert("rule_executed", null, ruleExecutedValues);
                Log.d("New RuleExecuted w/ ID:", Long.toString(newRowId));
                this.database.setTransactionSuccessful();
            } catch (Exception ex) {
            } finally {
                this.database.endTransaction();
            }

        }
    }

    /**
     * Every value is sent as a string, with booleans as "1" or "0". The sender is stripped of the
     * directional embedding and pop characters U+202A to U+202C. The "tasker_event_sent" log line
     * is written even when the broadcast failed.
     */
    final void sendTaskerEvent(boolean enabled, String messengerPackageName, String action, String lastRcvMessage, String sender, boolean isGroup, String groupParticipant, boolean replySent, String repliesRaw, String repliesProcessed, String ruleId, String ruleLabel, String receivedCountSender, String replyCountContact, String replyCountGroup, String replyCountAll, String replyCountDay, String randomMessageId) {
        Bundle localBundle = new Bundle();
        localBundle.putString("bot_enabled", enabled ? "1" : "0");
        localBundle.putString("messenger_package", messengerPackageName);
        localBundle.putString("message", lastRcvMessage);
        localBundle.putString("sender", sender.replace(Character.toString('\u202A'), "").replace(Character.toString('\u202B'), "").replace(Character.toString('\u202C'), ""));
        localBundle.putString("is_group", isGroup ? "1" : "0");
        localBundle.putString("group_participant", isGroup ? groupParticipant : "");
        localBundle.putString("reply_sent", replySent ? "1" : "0");
        localBundle.putString("raw_reply", repliesRaw);
        localBundle.putString("reply", repliesProcessed);
        localBundle.putString("rule_id", ruleId);
        localBundle.putString("rule_label", ruleLabel);
        localBundle.putString("received_count_sender", receivedCountSender);
        localBundle.putString("reply_count_contacts", replyCountContact);
        localBundle.putString("reply_count_groups", replyCountGroup);
        localBundle.putString("reply_count_all", replyCountAll);
        localBundle.putString("reply_count_day", replyCountDay);
        localBundle.putString("action", action);
        localBundle.putString("random_message_id", randomMessageId);

        try {
            Intent intent = QUERY_INTENT;
            ResultExtrasHelper.Extras.prepare(intent);
            ResultExtrasHelper.Extras.putExtras(intent, localBundle);
            this.appContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.d("NotificationReceiver", "failed tasker_event_sent", e);
        }

        Log.i("NotificationReceiver", "tasker_event_sent");
    }

    /**
     * Enabled by default. NFKD splits "é" into "e" plus a combining accent, which is then removed,
     * and it also folds compatibility forms such as the "ﬁ" ligature into "fi".
     */
    private String removeAccents(String message) {
        if (settings.getBoolean("ignore_accents", true)) {
            message = Normalizer.normalize(message, Normalizer.Form.NFKD);
            message = COMBINING_MARKS_PATTERN.matcher(message).replaceAll("").trim();
        }

        return message;
    }

    private String removeSkinTones(String message) {
        return SKIN_TONE_PATTERN.matcher(message).replaceAll("");
    }

    private String collapseSpaces(String message) {
        return MULTI_SPACE_PATTERN.matcher(message).replaceAll(" ");
    }

    /**
     * Order is accents, then runs of two or more whitespace characters collapsed to one space,
     * then skin tones; "Café  👍🏽" becomes "Cafe 👍".
     */
    final String normalizeText(String message) {
        return this.removeSkinTones(this.collapseSpaces(this.removeAccents(message)));
    }

    public void releaseBilling() {
        if (responderManager != null) {
            responderManager.destroy();
        }
    }

    /**
     * Uses the PurchaseState created in onCreate, so calling this before onCreate would hit a null
     * field.
     */
    public boolean isPremium() {
        return purchaseManager.hasActiveSubscription();
    }

    @Override
    public void onBillingError(int responseCode) {
        Log.d("NotificationReceiver", "onBillingClientSetupFailed");
    }

    @Override
    public void onBillingConnected() {
        Log.d("NotificationReceiver", "onBillingManagerSetupFinished");
    }

    /**
     * Premium is only switched on here. initCache runs after the flag is set so the cache starts
     * on the first premium detection, and the free diamonds are refreshed with the current flag.
     */
    @Override
    public void onPurchasesChanged() {
        if (isPremium()) {
            premiumSetupDone = true;
            premiumEnabled = true;
        }

        initCache();
        AutoResponderUtils.grantFreeDiamonds(this, settings, settingsEditor, premiumEnabled);
    }

    public void resumeBilling() {
        if (responderManager != null) {
            responderManager.queryPurchases();
        }
    }

    /**
     * Clears the temp preferences on every creation. Billing and analytics are created before the
     * listener can connect, because onListenerConnected logs through analytics. Threads start only
     * when their fields are null. getLooper waits until each thread's looper is ready, so the
     * loopers are never null afterwards.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationReceiver", "onCreate called.");
        this.appContext = this.getApplicationContext();
        this.settings = PreferenceManager.getDefaultSharedPreferences(this);
        this.settingsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        this.tempPrefs = this.getSharedPreferences("temp", Context.MODE_PRIVATE);
        this.tempEditor = this.getSharedPreferences("temp", Context.MODE_PRIVATE).edit();
        this.lastDate = this.settings.getLong("date", 0L);
        this.tempEditor.clear().apply();
        purchaseManager = new PurchaseState(this);
        responderManager = new BillingManager(appContext, purchaseManager.getPurchaseListener());
        analytics = FirebaseAnalytics.getInstance(this);
        if (messageThread == null) {
            messageThread = new HandlerThread("MessageHandlerThread");
            messageThread.start();
        }

        messageLooper = messageThread.getLooper();
        if (replyThread == null) {
            replyThread = new HandlerThread("ReplyHandlerThread");
            replyThread.start();
        }

        replyLooper = replyThread.getLooper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // the channels ReplyPostRunnable posts the reply notifications on
            NotificationManager channelManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(new NotificationChannel("reply_notifications", getString(R.string.reply_notifications), NotificationManager.IMPORTANCE_LOW));
            channelManager.createNotificationChannel(new NotificationChannel("priority_reply_notifications", getString(R.string.priority_reply_notifications), NotificationManager.IMPORTANCE_HIGH));
            // the channel NotificationTask posts the daily-limit notification on, under the id it names
            channelManager.createNotificationChannel(new NotificationChannel("", getString(R.string.daily_limit_reached), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Drops the foreground state and notification 1337, then releases billing. quitSafely lets
     * messages already due finish but drops delayed ones. The thread fields are nulled so a new
     * onCreate starts fresh threads.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            notificationManager.cancel(1337);
        }
        releaseBilling();
        super.onDestroy();
        Log.d("NotificationReceiver", "onDestroy called.");
        if (this.messageThread != null) {
            this.messageThread.quitSafely();
            this.messageThread = null;
        }

        if (this.replyThread != null) {
            this.replyThread.quitSafely();
            this.replyThread = null;
        }

        AutoResponderUtils.updateWidget(this.appContext);
    }

    /**
     * Shows notification 1337 and promotes the service to the foreground only while
     * isServiceActive holds; API 34 and later need the special-use type. The no-argument Handler
     * runs on the connecting thread's looper and opens Welcome 200 ms later while "isFirstStart"
     * is still true.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d("NotificationReceiver", "Listener connected.");
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "notiflistener_connected");
        analytics.logEvent("notiflistener_connected", bundle);
        if (isServiceActive()) {
            android.app.Notification notification = buildForegroundNotification();
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.notify(1337, notification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1337, notification);
            }
        }

        AutoResponderUtils.updateWidget(this);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NotificationReceiver.this.settings.getBoolean("isFirstStart", true)) {
                    NotificationReceiver.this.startActivity((new Intent(NotificationReceiver.this.appContext, Welcome.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            }
        }, 200L);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Log.d("NotificationReceiver", "Listener disconnected.");
    }

    /**
     * Ongoing notifications are skipped. With "multi_user_support" off, only notifications from
     * this process's own user are handled. Each accepted one is queued to the message looper as a
     * NotificationTask.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (!sbn.isOngoing()) {
            if (settings.getBoolean("multi_user_support", true) || android.os.Process.myUserHandle().equals(sbn.getUser())) {
                (new Handler(messageLooper)).post(new NotificationTask(this, sbn, sbn));
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Only this package's DISABLE_ACTION and ENABLE_ACTION change foreground state; a null or
     * other intent just refreshes the widget. START_STICKY asks the system to restart the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NotificationReceiver", "NotificationListener onStartCommandCalled");
        if (null != intent && null != intent.getAction() && intent.getAction().equals(this.getPackageName() + ".DISABLE_ACTION")) {
            stopForeground(true);
            NotificationManager disableNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != disableNotificationManager) {
                disableNotificationManager.cancel(1337);
            }
        } else if (null != intent && null != intent.getAction() && intent.getAction().equals(this.getPackageName() + ".ENABLE_ACTION")) {
            android.app.Notification notification = buildForegroundNotification();
            NotificationManager enableNotificationManager;
            enableNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != enableNotificationManager) {
                enableNotificationManager.notify(1337, notification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1337, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(1337, notification);
            }
        }

        AutoResponderUtils.updateWidget(this.appContext);
        return START_STICKY;
    }
}
