/*
 * Drives the reply engine end to end inside Robolectric. Each test inserts rules rows, starts the
 * NotificationReceiver service and posts built messenger notifications to it. It then runs the
 * main looper, the service's message looper and its reply looper in turn until the work settles.
 * Replies are read back from the broadcasts fired through each notification's reply PendingIntent,
 * taking the text the RemoteInput filled in. Counters, stats rows and posted notifications are
 * checked through SharedPreferences, the database and the NotificationManager shadow. Private
 * loopers and threads of the service are reached through reflection by field name.
 */
package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.selterix.AutoResponderUtils;
import database.DatabaseHelper;

/** The reply engine driven the way Android drives it: the listener service gets a messenger notification. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Package name under which every test notification is posted.
     */
    static final String SIGNAL = "org.thoughtcrime.securesms";
    /**
     * Action of the reply PendingIntent; sent filters on it to tell the engine's replies apart
     * from any other broadcast.
     */
    static final String REPLY_ACTION = "test.SIGNAL_REPLY";
    /**
     * Post time of the last built notification. It is static, so it keeps rising across tests and
     * each notification gets a later time than the one before.
     */
    static long when = 1_000_000L;

    Application app;
    SharedPreferences prefs;
    SQLiteDatabase db;
    ServiceController<NotificationReceiver> controller;
    NotificationReceiver service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        db = freshDatabase(app);
    }

    @After
    public void tearDown() {
        // The service only exists in tests that called startService, so the controller can still
        // be null here.
        if (controller != null) controller.destroy();
    }

    /**
     * Android starts FirebaseApp through its init provider, which Robolectric does not run; then the
     * database (a fresh one: each test has a new application, for which DatabaseHelper makes a new helper).
     */
    static SQLiteDatabase freshDatabase(Context app) {
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        return DatabaseHelper.getInstance(app).getWritableDatabase();
    }

    NotificationReceiver startService() {
        controller = Robolectric.buildService(NotificationReceiver.class).create();
        service = controller.get();
        return service;
    }

    /**
     * Inserts an enabled rule with zero reply delays and no contact filters. mode goes to
     * pattern_matching, recipients and the multiple_replies mode are stored as given, and
     * order_id2 decides the rule's place among the others.
     */
    static long rule(SQLiteDatabase db, int order, String mode, String received, String reply, String recipients, String replies) {
        ContentValues v = new ContentValues();
        v.put("received_message", received);
        v.put("reply_message", reply);
        v.put("recipients", recipients);
        v.put("contacts", "");
        v.put("ignored_contacts", "");
        v.put("reply_delay", "0");
        v.put("reply_delay_max", "0");
        v.put("multiple_reply_delay", "0");
        v.put("multiple_reply_delay_max", "0");
        v.put("disabled", 0);
        v.put("pattern_matching", mode);
        v.put("multiple_replies", replies);
        v.put("specific_times", 0);
        v.put("pause_type", "");
        v.put("pause_value", 0);
        v.put("show_ad", 0);
        v.put("label", "");
        v.put("order_id2", order);
        return db.insert("rules", null, v);
    }

    /**
     * Wraps a notification as posted by pkg for the current user, with the given id, a null tag
     * and zero uid, pid and score.
     */
    static StatusBarNotification sbn(String pkg, int id, Notification n) {
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis());
    }

    /** A messenger notification from contact {@code from} whose reply action carries a RemoteInput. */
    StatusBarNotification message(String from, String text) {
        return message(from, text, null);
    }

    StatusBarNotification message(String from, String text, NotificationCompat.Style style) {
        // The intent must be mutable so that the reply text can be added to it when the action is
        // fired.
        PendingIntent pi = PendingIntent.getBroadcast(app, 1, new Intent(REPLY_ACTION), PendingIntent.FLAG_MUTABLE);
        // "signal_reply" is the RemoteInput key that sent reads the reply text back from.
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(0, "Reply", pi)
                .addRemoteInput(new RemoteInput.Builder("signal_reply").setLabel("Reply").build()).build();
        Notification n = new NotificationCompat.Builder(app, "signal_messages").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(from).setContentText(text).setWhen(when += 1000).addAction(reply).setStyle(style).build();
        return sbn(SIGNAL, 7, n);
    }

    /**
     * Reads a private field of the service by name and returns its Looper, whether the field holds
     * a HandlerThread or a Looper itself.
     */
    static Looper looper(NotificationReceiver service, String name) throws Exception {
        Field f = NotificationReceiver.class.getDeclaredField(name);
        f.setAccessible(true);
        Object o = f.get(service);
        return o instanceof HandlerThread ? ((HandlerThread) o).getLooper() : (Looper) o;
    }

    /** Runs the message task, the reply parts and the broadcasts they send. */
    static void drain(NotificationReceiver service) throws Exception {
        // Work on one looper can post to another, so three rounds go over all three loopers, and a
        // last pass on the main looper runs what the final round posted there.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(looper(service, "messageLooper")).idle();
            shadowOf(service.replyLooper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts sent through the notifications' RemoteInput, in order. */
    static List<String> sent(String action) {
        List<String> out = new ArrayList<>();
        // The application keeps every broadcast sent so far, so the list grows across calls; only
        // intents with the given action and RemoteInput results are counted.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            Bundle results = RemoteInput.getResultsFromIntent(i);
            if (action.equals(i.getAction()) && results != null) out.add(String.valueOf(results.getCharSequence("signal_reply")));
        }
        return out;
    }

    /**
     * Posts one message, runs the engine and returns the reply it caused, or null. The count taken
     * before posting separates new replies from older ones, and more than one new reply fails the
     * test.
     */
    String answer(String from, String text) throws Exception {
        int before = sent(REPLY_ACTION).size();
        service.onNotificationPosted(message(from, text));
        drain(service);
        List<String> all = sent(REPLY_ACTION);
        assertTrue("at most one reply to " + text, all.size() <= before + 1);
        return all.size() > before ? all.get(all.size() - 1) : null;
    }

    @Test
    public void eachMatchModeAnswersItsRule() throws Exception {
        rule(db, 1, "none", "ping", "R-disabled", "b", "single");
        // This runs while rule 1 is the only row, so only that rule ends up disabled.
        db.execSQL("UPDATE rules SET disabled = 1");
        rule(db, 2, "none", "hello, hi", "R-groups-only", "g", "single");
        rule(db, 3, "none", "hello, hi", "R-none", "b", "single");
        rule(db, 4, "normal", "*price*//cost", "R-normal", "b", "single");
        rule(db, 5, "expert", "order \\d+", "R-expert", "b", "single");
        rule(db, 6, "similar", "good morning", "R-similar", "b", "single");
        rule(db, 7, "welcome", "", "R-welcome", "b", "single");
        long star = rule(db, 8, "none", "*", "R-star", "b", "single");
        startService();

        // "Hi" passes over rule 2, whose recipients are "g", and matches rule 3 although its case
        // differs from "hi".
        assertEquals("R-none", answer("Alice", "Hi"));
        // Normal mode finds *price* inside the sentence regardless of case, and the expert pattern
        // "order \d+" matches "ORDER 42" likewise.
        assertEquals("R-normal", answer("Alice", "What is the PRICE today?"));
        assertEquals("R-expert", answer("Alice", "ORDER 42"));
        // "good mornin" is one letter short of the similar rule's text and still matches it.
        assertEquals("R-similar", answer("Alice", "good mornin"));
        // Bob writes for the first time and nothing earlier matches, so the welcome rule answers.
        // Alice's "ping" then skips the disabled rule 1 and falls through to the star rule.
        assertEquals("R-welcome", answer("Bob", "something new"));
        assertEquals("R-star", answer("Alice", "ping"));

        // reply_stats, rule_executed and the counters are written
        try (Cursor c = db.rawQuery("SELECT contact_name, reply_message, is_test_message FROM reply_stats WHERE rule_id = ?", new String[]{String.valueOf(star)})) {
            assertTrue(c.moveToFirst());
            assertEquals("Alice", c.getString(0));
            assertEquals("R-star", c.getString(1));
            assertEquals(0, c.getInt(2));
        }
        try (Cursor c = db.rawQuery("SELECT count(*) FROM rule_executed WHERE sender = 'Alice' AND rule_id = ?", new String[]{String.valueOf(star)})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        // One reply was sent per answer call above, six in all, so both counters read 6.
        assertEquals(6L, prefs.getLong("reply_count_contact", 0));
        assertEquals(6L, prefs.getLong("reply_count_day", 0));
    }

    @Test
    public void contactFiltersMatchEntriesAsPlainText() throws Exception {
        rule(db, 2, "none", "*", "R-star", "b", "single");
        // The filter entry, with its plus sign and spaces, must equal the sender's title exactly
        // as written.
        prefs.edit().putString("specific_contacts", "+49 151 2345").apply();
        startService();
        assertEquals("R-star", answer("+49 151 2345", "hi"));
        assertNull(answer("Alice", "hi"));

        prefs.edit().putString("specific_contacts", "").apply();
        long team = rule(db, 1, "none", "*", "R-team", "b", "single");
        // Team{Bob} limits the rule to Bob within the group Team; with order 1 it is tried before
        // the star rule.
        db.execSQL("UPDATE rules SET contacts = 'Team{Bob}' WHERE _id = ?", new Object[]{team});
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("Me").build())
                .setConversationTitle("Team").setGroupConversation(true)
                .addMessage("hi all", when, new Person.Builder().setName("Bob").build());
        int before = sent(REPLY_ACTION).size();
        // The title "Team: Bob" and a group MessagingStyle whose latest message comes from Bob
        // make this a group message from Bob.
        service.onNotificationPosted(message("Team: Bob", "hi all", style));
        drain(service);
        assertEquals(Arrays.asList("R-team"), sent(REPLY_ACTION).subList(before, before + 1));
        // Alice is not Bob in Team, so the team rule is skipped and the star rule answers.
        assertEquals("R-star", answer("Alice", "hello"));
    }

    @Test
    public void placeholdersAndEmptyReplies() throws Exception {
        // a zone whose daylight saving time starts in three days; the countdown target is ten calendar days ahead
        TimeZone saved = TimeZone.getDefault();
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+01:00"));
        day.add(Calendar.DAY_OF_MONTH, 3);
        Calendar end = (Calendar) day.clone();
        end.add(Calendar.DAY_OF_MONTH, 30);
        // Start and end day-of-week values of 0 make SimpleTimeZone take the day of month as
        // given. 7200000 ms puts each switch at two in the morning, so the offset changes three
        // days from now and changes back thirty days later.
        TimeZone.setDefault(new SimpleTimeZone(3600000, "GMT+01:00", day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 7200000,
                end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7200000));
        try {
            Calendar target = Calendar.getInstance();
            // Ten calendar days ahead at noon lie across the switch, so the span in milliseconds
            // is ten days minus one hour, and the countdown must still show 10.
            target.add(Calendar.DAY_OF_MONTH, 10);
            target.set(Calendar.HOUR_OF_DAY, 12);
            // The second group is optional. "order 42" leaves its placeholder untouched, while
            // "order 7 now" fills it with " now", URL-encoded as "%20now".
            rule(db, 1, "expert", "order (\\d+)( now)?", "%capturing_group_1_url_encoded%|%capturing_group_2_url_encoded%", "b", "single");
            rule(db, 2, "none", "countdown", "%countdown_days_" + target.getTimeInMillis() / 1000 + "%", "b", "single");
            // A rule whose reply is empty sends nothing, even in random mode.
            rule(db, 3, "none", "empty", "", "b", "random");
            startService();

            assertEquals("42|%capturing_group_2_url_encoded%", answer("Alice", "order 42"));
            assertEquals("10", answer("Alice", "countdown"));
            assertNull(answer("Alice", "empty"));
            assertEquals("7|%20now", answer("Alice", "order 7 now"));
        } finally {
            // The default zone is shared by the whole JVM and would carry into later tests if it
            // were not put back.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void replyNotificationShowsEachMessageOfTheConversationOnce() throws Exception {
        rule(db, 1, "none", "*", "R", "b", "single");
        startService();
        Person bob = new Person.Builder().setName("Bob").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("Me").build())
                .addMessage("hi", 1000L, bob);
        service.onNotificationPosted(message("Bob", "hi", style));
        drain(service);
        // The second notification carries both messages in its style, the way a conversation
        // notification grows.
        style.addMessage("are you there?", 2000L, bob);
        service.onNotificationPosted(message("Bob", "are you there?", style));
        drain(service);

        List<String> shown = new ArrayList<>();
        for (StatusBarNotification s : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            Notification n = s.getNotification();
            // Only conversation notifications on the reply channel are read; the group summary is
            // skipped.
            if ("reply_notifications".equals(n.getChannelId()) && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                for (NotificationCompat.MessagingStyle.Message m : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages()) {
                    shown.add(m.getText().toString());
                }
            }
        }
        // Each incoming message appears once, followed by its prefixed reply, although the second
        // notification repeated "hi".
        assertEquals(Arrays.asList("hi", "\uD83E\uDD16 R", "are you there?", "\uD83E\uDD16 R"), shown);
    }

    @Test
    public void allRepliesSendEveryPartWithHeaderAndFooter() throws Exception {
        // In "all" mode the reply is split at every "<#>" and each part is sent as a reply of its
        // own.
        rule(db, 1, "none", "menu", "one<#>two<#>three", "b", "all");
        prefs.edit().putString("reply_header", "[bot]").putString("reply_footer", "--").apply();
        startService();

        service.onNotificationPosted(message("Carol", "menu"));
        drain(service);
        // Each part is wrapped as header, line break, part, line break, footer.
        assertEquals(Arrays.asList("[bot]\none\n--", "[bot]\ntwo\n--", "[bot]\nthree\n--"), sent(REPLY_ACTION));
        try (Cursor c = db.rawQuery("SELECT reply_message FROM reply_stats ORDER BY multiple_reply_number", null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            // The stats rows hold the bare parts without header or footer, one row per part in
            // multiple_reply_number order.
            assertEquals("one", c.getString(0));
        }

        // a blank minimum delay between parts with a maximum of 4 s: the parts still go out in order
        db.execSQL("UPDATE rules SET multiple_reply_delay = '', multiple_reply_delay_max = '4'");
        // The stub returns 0 for any bound below 5. Of the calls with larger bounds, only the
        // second gets bound minus one, which makes that part's delay the largest possible.
        service.random = new java.util.Random() {
            int part;
            @Override public int nextInt(int bound) { // the second part waits longest, the third shortest
                return bound < 5 ? 0 : part++ == 1 ? bound - 1 : 0;
            }
        };
        service.onNotificationPosted(message("Carol", "menu"));
        drain(service);
        // The delayed parts wait on the reply looper, whose clock is moved on by 20 s so that
        // every delay runs out.
        shadowOf(service.replyLooper).idleFor(java.time.Duration.ofSeconds(20));
        // Entries 3 to 5 are this round's replies, after the three from the first round.
        assertEquals(Arrays.asList("[bot]\none\n--", "[bot]\ntwo\n--", "[bot]\nthree\n--"), sent(REPLY_ACTION).subList(3, 6));
    }

    @Test
    public void pausedServiceSendsNothingUntilResumed() throws Exception {
        rule(db, 1, "none", "*", "R-star", "b", "single");
        startService();
        // Connecting the listener posts the notification with id 1337, which pausing must remove.
        service.onListenerConnected();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1337));

        AutoResponderUtils.pause(app);
        // pause requests a service start with the disable action. The shadow only records that
        // start, so the test hands the intent to the running service itself.
        Intent disable = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".DISABLE_ACTION", disable.getAction());
        service.onStartCommand(disable, 0, 1);
        assertNull(shadowOf(nm).getNotification(1337));
        assertNull(answer("Dave", "are you there?"));

        AutoResponderUtils.resume(app);
        Intent enable = shadowOf(app).getNextStartedService();
        // The enable intent from resume brings the notification back, and replies are sent again.
        service.onStartCommand(enable, 0, 2);
        assertNotNull(shadowOf(nm).getNotification(1337));
        assertEquals("R-star", answer("Dave", "hello?"));
    }

    @Test
    public void unpaidUserSpendsFreeRepliesAndStopsAtDailyLimit() throws Exception {
        long id = rule(db, 1, "none", "*", "R-star", "b", "single");
        db.execSQL("UPDATE rules SET show_ad = 1 WHERE _id = ?", new Object[]{id});
        prefs.edit().putLong("date", ShadowSystem.currentTimeMillis()) // "today" on Robolectric's clock
                .putLong("reply_count_day", 499).putLong("dmnds", 1).apply();
        startService();

        // The day's count stands at 499 with dmnds at 1. The reply is sent, dmnds drops to 0 and
        // the count reaches 500.
        assertEquals("R-star", answer("Erin", "hi"));
        assertEquals(0L, prefs.getLong("dmnds", -1));
        assertEquals(500L, prefs.getLong("reply_count_day", 0));

        // At 500 with no dmnds left nothing is sent, and the notification with id 500 is posted
        // instead.
        assertNull(answer("Erin", "hi again"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(500));
    }

    @Test
    public void taskerRuleSendsPluginReplyOrFallsBack() throws Exception {
        // In "tasker" mode the rule's own reply is used only when the plug-in does not answer.
        rule(db, 1, "none", "*", "fallback text", "b", "tasker");
        startService();

        service.onNotificationPosted(message("Frank", "weather?"));
        // The engine waits on its message thread, not on a looper the test can idle, so the test
        // polls from its own thread until the receiver appears.
        String action = awaitTaskerReceiver();
        // The broadcast goes to the receiver's own action, restricted to the app's package, with
        // the reply text and an empty go_to_rule_id; its text is sent as the reply.
        app.sendBroadcast(new Intent(action).putExtra("reply", "from tasker").putExtra("go_to_rule_id", "").setPackage(app.getPackageName()));
        drain(service);
        assertEquals(Arrays.asList("from tasker"), sent(REPLY_ACTION));

        // no answer from the plug-in: the wait ends (interrupted here instead of 25 s) with the rule's own text
        service.onNotificationPosted(message("Frank", "and tomorrow?"));
        awaitTaskerReceiver();
        // Interrupting the message thread ends the engine's wait at once, so the rule's fallback
        // text is sent.
        Field f = NotificationReceiver.class.getDeclaredField("messageThread");
        f.setAccessible(true);
        ((HandlerThread) f.get(service)).interrupt();
        drain(service);
        assertEquals(Arrays.asList("from tasker", "fallback text"), sent(REPLY_ACTION));
    }

    /** Waits until the engine registered its receiver for the plug-in's reply and returns its action. */
    String awaitTaskerReceiver() throws InterruptedException {
        // The action is the package name, ".TASKER_REPLY." and a suffix that changes per wait, so
        // only the prefix can be matched and the full action is returned.
        String prefix = app.getPackageName() + ".TASKER_REPLY.";
        // 250 tries 20 ms apart give the engine about five seconds to register.
        for (int i = 0; i < 250; i++) {
            try {
                for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                    if (w.getIntentFilter().countActions() > 0 && w.getIntentFilter().getAction(0).startsWith(prefix)) {
                        return w.getIntentFilter().getAction(0);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // registered on the message thread meanwhile: look again
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no Tasker reply receiver registered");
    }
}
