/*
 * Robolectric tests that drive the app's screens, its quick-settings tile and its home widget
 * through their real views, then check what they show or write: the reply history against rows put
 * straight into reply_stats, the settings screen's preference keys, the troubleshooting pager,
 * pausing through the "paused" file, the welcome screen and the battery screen. setUp fetches the
 * application and its default SharedPreferences before each test. idle lets posted and delayed
 * main-thread work run before an assertion. insertReply, count and latestDialog give the tests
 * direct access to the database and to the last dialog shown.
 */
package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.settings.BatteryOptimizationFragment;
import app.settings.NotWorkingFragment;
import app.settings.NotificationSettingsFragment;
import database.DatabaseHelper;
import fragments.PermissionsFragment;
import syvovex.autoresponderforsignal.widgets.OnOffWidget;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Assigned in setUp before each test, so every test reads and writes the same preferences file
     * that the screens use.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Moves the paused main looper's clock forward by 1.5 seconds and runs everything due in that
     * window, including delayed runnables such as the battery screen's one-second check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * Lists NotificationReceiver's flattened component in the secure setting of enabled listeners,
     * so code that checks notification access sees it as granted.
     */
    private void grantNotificationAccess() {
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReceiver.class).flattenToString());
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails; the test flag fills
     * is_test_message, which decides whether the history lists the row.
     */
    private long insertReply(SQLiteDatabase db, int ruleId, boolean test, String reply) {
        // The columns NotificationReceiver.insertReplyStat writes for a sent reply.
        ContentValues v = new ContentValues();
        v.put("messenger_package_name", "org.thoughtcrime.securesms@UserHandle{0}");
        v.put("rule_id", ruleId);
        v.put("timestamp", System.currentTimeMillis());
        v.put("contact_name", "Alice");
        v.put("is_group", false);
        v.put("received_message", "hello");
        v.put("reply_message", reply);
        v.put("multiple_reply_number", 0);
        v.put("priority", 1);
        v.put("received_count", 1);
        v.put("is_test_message", test);
        return db.insert("reply_stats", null, v);
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds and an empty table gives 0; this
     * counts every row, whatever its rule or test flag.
     */
    private static int count(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM reply_stats", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Call this right after an action that shows a dialog, so that its buttons can be clicked
     * directly.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void replyHistoryListsSentReplyDeletesItAndKeepsUnsavedRuleApart() {
        // Three rows: two for rule 5, one of them a test reply, and one for rule 7.
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        insertReply(db, 5, false, "Hi from rule 5");
        insertReply(db, 5, true, "test chat reply");
        insertReply(db, 7, false, "Hi from rule 7");

        ReplyHistory screen = Robolectric.buildActivity(ReplyHistory.class,
                new Intent(app, ReplyHistory.class).putExtra("rule_id", 5)).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view_reply_history);
        // Only one row shows: the test reply is not listed, and rule 7's row belongs to another
        // rule.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alice", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        // The row was stored with priority 1, so its emoji field shows the bell.
        assertEquals("\uD83D\uDD14", ((TextView) row.findViewById(R.id.reply_emoji)).getText().toString());

        // Tapping a row opens a dialog whose neutral button deletes that single reply.
        row.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Two of the three rows remain, rule 5's test reply and rule 7's reply, so only the tapped
        // row was removed.
        assertEquals(2, count(db));

        // A new rule that was never saved comes as rule_id 0: it must neither list nor delete other rules' replies.
        ReplyHistory unsaved = Robolectric.buildActivity(ReplyHistory.class,
                new Intent(app, ReplyHistory.class).putExtra("rule_id", 0)).setup().get();
        RecyclerView unsavedList = unsaved.findViewById(R.id.recycler_view_reply_history);
        assertEquals(0, unsavedList.getAdapter().getItemCount());
        // Runs the menu's delete action and confirms it; with rule_id 0 the row count must stay at
        // 2.
        unsaved.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, count(db));

        // Without a rule the history shows every rule's replies, test replies left out.
        ReplyHistory all = Robolectric.buildActivity(ReplyHistory.class).setup().get();
        RecyclerView allList = all.findViewById(R.id.recycler_view_reply_history);
        // The two remaining rows are rule 5's test reply and rule 7's reply; with the test reply
        // left out, one row is listed.
        assertEquals(1, allList.getAdapter().getItemCount());

        // A row that showed the bell, recycled for a reply without priority, shows none.
        db.execSQL("UPDATE reply_stats SET priority = 0");
        // This new screen loads its rows after the update, so its adapter holds the reply with
        // priority 0.
        RecyclerView plainList = Robolectric.buildActivity(ReplyHistory.class).setup().get().findViewById(R.id.recycler_view_reply_history);
        RecyclerView.ViewHolder recycled = allList.findViewHolderForAdapterPosition(0);
        // Binds the old holder, which still shows the bell, to the new data; the binder must clear
        // the emoji and not leave the old text in place.
        plainList.getAdapter().onBindViewHolder(recycled, 0);
        assertEquals("", ((TextView) recycled.itemView.findViewById(R.id.reply_emoji)).getText().toString());
    }

    @Test
    public void settingsScreenWritesTheKeysTheEngineReads() {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // findPreference returns null for a key that is missing from the screen, and the key is
        // passed as the assertion message so a failure names it.
        String[] keys = {"specific_contacts", "ignored_contacts", "reply_delay", "reply_delay_max", "prevent_repeating_rules",
                "prevent_repeating_rules_duration", "default_specific_contacts", "default_ignored_contacts",
                "default_reply_delay", "default_reply_delay_max", "default_receivers", "package_name", "package_name_simple",
                "ignore_message", "unignore_message", "disable_package_name", "reply_header", "reply_footer", "dont_reply_if",
                "multi_user_support", "ignore_accents", "similarity_confidence_score", "show_notifications",
                "show_priority_notifications", "disable_swipe_to_delete", "default_test_name", "applock",
                "notification_settings", "clear_specific_versions", "manage_subscriptions"};
        for (String key : keys) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // The XML default the engine also assumes, shown as the summary.
        assertEquals("2", prefs.getString("prevent_repeating_rules_duration", null));
        assertEquals("2", fragment.findPreference("prevent_repeating_rules_duration").getSummary().toString());

        // What the edit dialog does on OK.
        EditTextPreference header = fragment.findPreference("reply_header");
        // callChangeListener returns false only when a listener rejects the value; setText then
        // saves it, as the dialog's OK does.
        assertTrue(header.callChangeListener("Hello!"));
        header.setText("Hello!");
        assertEquals("Hello!", prefs.getString("reply_header", ""));
        assertEquals("Hello!", header.getSummary().toString());

        SwitchPreferenceCompat show = fragment.findPreference("show_notifications");
        // The value reads true even with false as the fallback, so the screen stored its default
        // of true.
        assertTrue(prefs.getBoolean("show_notifications", false));
        show.performClick();
        // One click flips the switch and saves the new value at once.
        assertFalse(prefs.getBoolean("show_notifications", true));

        // Turning the app lock on stays off until the prompt succeeds.
        fragment.<SwitchPreferenceCompat>findPreference("applock").performClick();
        idle();
        // Still false after idle, because no authentication prompt succeeded.
        assertFalse(prefs.getBoolean("applock", false));
    }

    @Test
    public void troubleshootingPagesOpenInTurn() {
        NotWorking screen = Robolectric.buildActivity(NotWorking.class).setup().get();
        idle();
        ViewPager2 pager = screen.findViewById(R.id.viewPager2);
        View back = screen.findViewById(R.id.back);
        View forward = screen.findViewById(R.id.forward);
        // The expected page classes, in pager order.
        Class<?>[] pages = {PermissionsFragment.class, BatteryOptimizationFragment.class,
                NotificationSettingsFragment.class, NotWorkingFragment.class};
        // The first page tells whether notification access is granted and opens its settings.
        View permissions = screen.getSupportFragmentManager().findFragmentByTag("f0").getView();
        // No access was granted in this test, so the page shows the missing-access text.
        assertEquals(app.getString(R.string.notification_access_missing),
                ((TextView) permissions.findViewById(R.id.notification_access_state)).getText().toString());
        permissions.findViewById(R.id.notification_access_button).performClick();
        assertEquals(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        // Page 0 is checked without a click; each later page is reached with one forward click.
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) {
                forward.performClick();
                idle();
            }
            assertEquals(i, pager.getCurrentItem());
            Fragment page = screen.getSupportFragmentManager().findFragmentByTag("f" + i);
            assertNotNull("page " + i, page);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView());
            // Back is hidden, not removed, on the first page, and forward is hidden on the last.
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, back.getVisibility());
            assertEquals(i == pages.length - 1 ? View.INVISIBLE : View.VISIBLE, forward.getVisibility());
        }
        back.performClick();
        idle();
        // From the last page, index 3, one back click goes to index 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void tileAndWidgetPauseAndResume() {
        grantNotificationAccess();
        TileService tileService = Robolectric.buildService(TileService.class).create().get();
        Tile tile = tileService.getQsTile();
        tileService.onStartListening();
        // Access is granted and nothing is paused yet, so the tile starts active.
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        tileService.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        // Pausing is kept as a file named "paused" in the app's files directory.
        assertTrue(app.getFileStreamPath("paused").exists());
        Intent ui = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (app.getPackageName() + ".updateui").equals(i.getAction())).reduce((a, b) -> b).get();
        assertTrue(ui.getBooleanExtra("paused", false));
        // Listening again reads the kept pause state, so the tile stays inactive.
        tileService.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        tileService.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // A second click resumes and deletes the file.
        assertFalse(app.getFileStreamPath("paused").exists());

        // The widget: ON while resumed; its tap sends disableAction, which pauses, and then enableAction resumes.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(OnOffWidget.class, R.layout.on_off_widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(app.getString(R.string.on), ((TextView) widget.findViewById(R.id.widget_text)).getText().toString());
        Intent tap = tapIntent(widget);
        assertEquals("disableAction", tap.getAction());
        // Calls the provider directly with the captured intent, in place of a delivered broadcast.
        new OnOffWidget().onReceive(app, tap);
        assertTrue(app.getFileStreamPath("paused").exists());

        // Updates the widget again so that it renders the paused state, which should read OFF and
        // send enableAction.
        new OnOffWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(app.getString(R.string.off), ((TextView) widget.findViewById(R.id.widget_text)).getText().toString());
        tap = tapIntent(widget);
        assertEquals("enableAction", tap.getAction());
        new OnOffWidget().onReceive(app, tap);
        assertFalse(app.getFileStreamPath("paused").exists());
    }

    private static Intent tapIntent(View widget) {
        // RemoteViews' click handler fires the PendingIntent it was given; read it back from the background view.
        widget.findViewById(android.R.id.background).performClick();
        // Keeps the last broadcast sent explicitly to OnOffWidget.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(OnOffWidget.class.getName()))
                .reduce((a, b) -> b).orElse(null);
        assertNotNull(sent);
        // Clears the list so that a later call cannot pick up this intent again.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void welcomeClearsFirstStartAndLeadsIntoTheApp() {
        // Set to true first so the test can see the screen clear it.
        prefs.edit().putBoolean("isFirstStart", true).apply();
        Welcome screen = Robolectric.buildActivity(Welcome.class).setup().get();
        // Cleared during setup, before any tap.
        assertFalse(prefs.getBoolean("isFirstStart", true));
        screen.findViewById(R.id.welcome_start).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Starting the main screen also finishes the welcome screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void batteryCardsTurnAccentOnceExempt() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Not exempt at start, so the cards must show red.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ActivityController<BatteryActivity> controller = Robolectric.buildActivity(BatteryActivity.class).setup();
        BatteryActivity screen = controller.get();
        int red = app.getColor(R.color.red_off);
        int accent = app.getColor(R.color.colorAccent);
        assertEquals(red, screen.findViewById(R.id.battery_settings_card).getBackgroundTintList().getDefaultColor());
        // The button stays gone until the exemption is granted.
        assertEquals(View.GONE, screen.findViewById(R.id.fab).getVisibility());

        // The exemption granted in the system settings shows on the check one second later.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // 1.5 seconds of looper time covers the one-second check.
        idle();
        assertEquals(accent, screen.findViewById(R.id.battery_settings_card).getBackgroundTintList().getDefaultColor());
        assertEquals(accent, screen.findViewById(R.id.battery_settings_card2).getBackgroundTintList().getDefaultColor());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());

        screen.findViewById(R.id.battery_settings).performClick();
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        // The button that appears once the app is exempt closes the screen.
        screen.findViewById(R.id.fab).performClick();
        assertTrue(screen.isFinishing());
    }
}
