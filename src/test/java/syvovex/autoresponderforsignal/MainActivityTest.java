/*
 * Drives MainActivity and the Rule editor it opens through Robolectric. Rules rows are inserted
 * directly, then the activity is built and set up. Its RecyclerView is measured and laid out by
 * hand so that view holders exist to click, swipe and drag. Gestures are replayed as MotionEvent
 * series, with the main looper's clock moved on between events. Each check compares the rows shown
 * with the top-level rules in the database by order_id2. Editor results are handed back through
 * the activity shadow, and the drawer, menu and purchase paths are checked through the activities
 * they start.
 */
package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reuses the engine test's setup, so FirebaseApp exists before any activity starts.
        db = EngineTest.freshDatabase(app);
    }

    /** A rule row as the editor saves it (RuleTest uses it too). */
    static long insertRule(SQLiteDatabase db, String received, String reply, Integer subruleOf, double order) {
        // A null subruleOf leaves subrule_of unset, which makes the row a top-level rule.
        ContentValues cv = new ContentValues();
        cv.put("received_message", received);
        cv.put("reply_message", reply);
        cv.put("multiple_replies", "single");
        cv.put("disabled", 0);
        cv.put("pattern_matching", "normal");
        cv.put("recipients", "b");
        cv.put("contacts", "");
        cv.put("ignored_contacts", "");
        cv.put("pause_type", "seconds");
        cv.put("pause_value", 0);
        cv.put("order_id2", order);
        if (subruleOf != null) {
            cv.put("subrule_of", subruleOf);
        }
        return db.insert("rules", null, cv);
    }

    /** The main screen's rule list, laid out as on a phone screen so that its rows exist. */
    static RecyclerView startList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rules_list);
        // Exact 1080 by 1920 measure and layout make the list bind rows, so
        // findViewHolderForAdapterPosition returns them instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void topLevelRulesAreListedInOrder() {
        // The rules go in out of order and one of them is a sub-rule, so the list must sort by
        // order_id2 and leave the child out.
        insertRule(db, "second", "B", null, 2);
        long parent = insertRule(db, "first", "A", null, 1);
        insertRule(db, "child", "C", (int) parent, 3);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = startList(activity);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("first", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.received_message)).getText().toString());
        assertEquals("second", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.received_message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_empty_view).getVisibility());
    }

    @Test
    public void circleWritesDisabled() {
        long id = insertRule(db, "hello", "hi", null, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = startList(activity);

        // Clicking the round toggle of the first row flips disabled from 0 to 1 in the database.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_main_card_toggle).performClick();
        Cursor c = db.rawQuery("SELECT disabled FROM rules WHERE _id = ?", new String[]{Long.toString(id)});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void switchCreatesAndRemovesPausedFile() {
        // Naming the service as an enabled notification listener makes the activity see listener
        // access as granted, so the switch starts checked.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReceiver.class).flattenToString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.enableSwitch.isChecked());

        activity.enableSwitch.performClick();
        // Switching off creates the "paused" file in the app's files dir, and switching on again
        // deletes it.
        assertTrue(app.getFileStreamPath("paused").exists());

        activity.enableSwitch.performClick();
        assertFalse(app.getFileStreamPath("paused").exists());
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rows' received messages as the list shows them, and the top-level rules in the database by order_id2. */
    private String shown(MainActivity activity) {
        // Laying the list out again first binds rows that were added or moved since the last
        // layout.
        RecyclerView list = startList(activity);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sb.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.received_message)).getText()).append(',');
        }
        sb.append(" db ");
        // Only top-level rules are read, in the order the list should show them.
        try (Cursor c = db.rawQuery("SELECT received_message FROM rules WHERE subrule_of IS NULL ORDER BY order_id2", null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(',');
        }
        return sb.toString();
    }

    /** A finger goes down at (x, y) of the list, moves by (dx, dy) in steps, and lifts. */
    private void gesture(MainActivity activity, float x, float y, float dx, float dy) {
        RecyclerView list = startList(activity);
        long down = SystemClock.uptimeMillis();
        // The loop sends 22 events: down at step 0, moves for steps 1 to 20 and up at step 21. f
        // reaches 1 at step 20, so the up lands at the full offset.
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 20) / 20f;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
            // Moving the clock 16 ms and laying out after each event lets the list react to every
            // move as it would between frames.
            idle(16);
            startList(activity);
        }
        // One more second lets running animations finish before the result is read.
        idle(1000);
    }

    private void swipeLeft(MainActivity activity, int row) {
        View v = startList(activity).findViewHolderForAdapterPosition(row).itemView;
        // The finger starts 900 px across at the row's vertical middle and moves 800 px to the
        // left.
        gesture(activity, 900, v.getTop() + v.getHeight() / 2f, -800, 0);
    }

    /** Drags a row by its handle down by a number of rows. */
    private void drag(MainActivity activity, int row, float rows) {
        View v = startList(activity).findViewHolderForAdapterPosition(row).itemView;
        View handle = v.findViewById(R.id.handle);
        // Starting at the handle's centre, the row moves down by its height times rows, so 2.2
        // carries the first of three rows past the last.
        gesture(activity, handle.getLeft() + handle.getWidth() / 2f, v.getTop() + v.getHeight() / 2f, 0, v.getHeight() * rows);
    }

    @Test
    public void swipeDeletesWithUndoAndDragReorders() {
        insertRule(db, "a", "1", null, 1);
        insertRule(db, "b", "2", null, 2);
        insertRule(db, "c", "3", null, 3);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Dragging a below c moves it to the end, and the new order is written at once: b, c, a in
        // both the list and the database.
        drag(activity, 0, 2.2f);
        assertEquals("b,c,a, db b,c,a,", shown(activity));

        swipeLeft(activity, 0);
        // The swiped row leaves the list while the database keeps it for as long as the undo
        // snackbar shows.
        assertEquals("c,a, db b,c,a,", shown(activity));
        // the buttons at the bottom rest above the snackbar once it has slid in
        View snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        while (!(snackbar.getParent() instanceof androidx.coordinatorlayout.widget.CoordinatorLayout)) snackbar = (View) snackbar.getParent();
        assertEquals(-snackbar.getHeight(), activity.findViewById(R.id.bottom_buttons).getTranslationY(), 0.5f);
        // Undo puts b back in its former place, and the database never lost it.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(1000);
        assertEquals("b,c,a, db b,c,a,", shown(activity));

        // A drag while the undo snackbar shows makes that deletion final; a later undo keeps the dragged order.
        swipeLeft(activity, 0);
        drag(activity, 0, 1.2f);
        // b was swiped, then c was dragged below a, which made b's deletion final, so the database
        // holds only a and c.
        assertEquals("a,c, db a,c,", shown(activity));
        swipeLeft(activity, 0);
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle(1000);
        // This undo brings a back to its place in the dragged order.
        assertEquals("a,c, db a,c,", shown(activity));

        swipeLeft(activity, 1);
        // Left alone for seven seconds, the snackbar goes away and the deletion of c reaches the
        // database.
        idle(7000);
        assertEquals("a, db a,", shown(activity));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_swipe_to_delete", true).commit();
        // Pausing and resuming makes the activity read the preference again, and with it set a
        // swipe removes nothing.
        controller.pause().resume();
        swipeLeft(activity, 0);
        assertEquals("a, db a,", shown(activity));
    }

    @Test
    public void ruleResultUpdatesTheList() {
        insertRule(db, "a", "1", null, 1);
        insertRule(db, "b", "2", null, 2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Clicking row 1 opens the editor for rule b, the second row inserted, whose id is 2.
        startList(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Rule edit = openRule(activity, 2);
        ((EditText) edit.findViewById(R.id.received_message)).setText("b changed");
        finishRule(activity, edit, R.id.fab);
        assertEquals("a,b changed, db a,b changed,", shown(activity));

        // The floating button opens the editor with no id, and the saved rule is added at the end
        // of the list.
        activity.findViewById(R.id.fab).performClick();
        Rule added = openRule(activity, -1);
        ((EditText) added.findViewById(R.id.received_message)).setText("new");
        ((EditText) added.findViewById(R.id.reply_message)).setText("x");
        finishRule(activity, added, R.id.fab);
        assertEquals("a,b changed,new, db a,b changed,new,", shown(activity));

        startList(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        Rule deleted = openRule(activity, 1);
        // Deleting from the editor's menu opens a confirmation dialog, which finishRule confirms
        // when given button 0.
        deleted.onOptionsItemSelected(new RoboMenuItem(R.id.delete_rule));
        shadowOf(Looper.getMainLooper()).idle();
        finishRule(activity, deleted, 0);
        assertEquals("b changed,new, db b changed,new,", shown(activity));
    }

    /** Starts the Rule screen that the main screen asked for, checking the rule id it was given (-1: none). */
    private Rule openRule(MainActivity activity, int id) {
        // peek leaves the request queued, so finishRule can still take it with
        // getNextStartedActivityForResult; the two must be called in this order for each editor
        // opened.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Rule.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("id", -1));
        Rule rule = Robolectric.buildActivity(Rule.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return rule;
    }

    /** Saves with the button (or confirms the open dialog when 0) and hands Rule's result to the main screen. */
    private void finishRule(MainActivity activity, Rule rule, int button) {
        if (button != 0) rule.findViewById(button).performClick();
        else ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rule.isFinishing());
        // receiveResult pairs the editor's result code and intent with the request that started
        // it, so the list update runs as it would after a real return.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, shadowOf(rule).getResultCode(), shadowOf(rule).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerOpensEveryScreenAndEachStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Each drawer entry must start an activity that is built from its intent and does not
            // finish itself within 1.5 s.
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            idle(1500);
            assertFalse(intent.toString(), screen.isFinishing());
            opened.add(intent.getComponent().getShortClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList(".Settings", ".TestActivity", ".ReplyHistory", ".AnswerReplacements", ".Pro",
                ".About", ".NotWorking", ".BatteryActivity", ".Tasker")), opened);
    }

    /**
     * Class.forName returns a Class<?>, so the cast to an Activity subclass is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unpaidRepliesExportOpensProAndNoPicker() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a purchase, exporting replies starts only the Pro screen; any second started
        // activity, such as a document picker, would fail the last check.
        shadowOf(activity).clickMenuItem(R.id.action_export_replies);
        assertEquals(Pro.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchaseExtraAndGoProBroadcastOpenOneProScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("show_purchase_dialog", true)).setup().get();
        // The extra alone makes the activity start Pro while it is being created.
        assertEquals(Pro.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // EditActivityEvent/Action send the broadcast a second after the extra: it must not stack a second Pro screen.
        app.sendBroadcast(new Intent("syvovex.autoresponderforsignal.gopro").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent pro = shadowOf(activity).getNextStartedActivity();
        assertEquals(Pro.class.getName(), pro.getComponent().getClassName());
        // The Pro intent from the broadcast carries FLAG_ACTIVITY_SINGLE_TOP, so a Pro screen
        // already on top is reused.
        assertTrue((pro.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }
}
