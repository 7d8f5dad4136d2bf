/*
 * Robolectric tests for the rule editor, the answer replacement screens and the sub-rule list.
 * Each test starts from a fresh database from EngineTest and checks results by reading the rules
 * and answer_replacements tables directly. Helpers open Rule with the extras the main screen
 * passes (position, id, premiumCache), tap views, idle the main looper after each step so posted
 * work runs, and answer dialogs through their buttons. Paid modes are reached by feeding a
 * purchases answer into the editor's private PurchaseState. Drags and swipes call the list's
 * ItemTouchHelper callback directly, which is read by reflection.
 */
package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.Consumer;

import app.billing.PurchaseState;
import app.rules.ActionOption;

/** The rule editor as the main screen starts it: save, edit, delete, duplicate, sub-rules, export, replacements. */
@RunWith(RobolectricTestRunner.class)
public class RuleTest {
    /**
     * Recreated for each test in setUp; the activities under test write to the same database,
     * which is how their saves are seen here.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = EngineTest.freshDatabase(RuntimeEnvironment.getApplication());
    }

    private int insertRule(String received, String reply, Integer parent) {
        // Wraps MainActivityTest's insert with 0 as its last argument. A null parent gives a
        // top-level rule, while an id places the new rule under that rule; the long row id is
        // narrowed to int.
        return (int) MainActivityTest.insertRule(db, received, reply, parent, 0);
    }

    private Rule open(Intent intent) {
        // setup() runs the activity through create, start, resume and visible, and the idle then
        // lets work posted during start run before the test touches views.
        Rule rule = Robolectric.buildActivity(Rule.class, intent).setup().get();
        idle();
        return rule;
    }

    private Intent edit(int id, int position) {
        // These are the extras for editing an existing row. "position" comes back as a string
        // extra in the result, "id" picks the row, and premiumCache is false; the paid round trip
        // feeds a purchases answer afterwards instead.
        return new Intent(RuntimeEnvironment.getApplication(), Rule.class)
                .putExtra("position", position).putExtra("id", id).putExtra("premiumCache", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Activity a) {
        // The floating button saves in both Rule and AnswerReplacementsEdit; the idle lets posted
        // save work finish before the database is read.
        a.findViewById(R.id.fab).performClick();
        idle();
    }

    private static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Sorts matches by _id and takes the last one, so after a duplicate the newest copy is read;
     * returns null when no row matches.
     */
    private String column(String col, String where, String... args) {
        try (Cursor c = db.query("rules", new String[]{col}, where, args, null, null, "_id")) {
            return c.moveToLast() ? c.getString(0) : null;
        }
    }

    private int count(String where, String... args) {
        // A null column list selects every column, which has no effect on the count.
        try (Cursor c = db.query("rules", null, where, args, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Depth-first search that returns the first EditText in a view tree, or null; it finds the
     * label dialog's input without needing its id.
     */
    private static EditText labelInput(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = labelInput(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /**
     * Presses a button of the newest dialog, such as DialogInterface.BUTTON_POSITIVE, and idles so
     * its handler's work lands; a dialog that is not an androidx AlertDialog fails the cast.
     */
    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void newRuleIsSavedWithItsFields() {
        Rule rule = open(new Intent(RuntimeEnvironment.getApplication(), Rule.class).putExtra("premiumCache", false));
        setText(rule, R.id.received_message, "Hello There");
        setText(rule, R.id.reply_message, "Hi back");
        save(rule);
        // The row is found by "hello there", so the received text is stored in lower case; the
        // reply is compared in lower case, so either case passes.
        assertEquals("hi back", column("reply_message", "received_message = ?", "hello there").toLowerCase());
        // A rule saved with no mode chosen gets "none" pattern matching and "single" replies.
        assertEquals("none", column("pattern_matching", "received_message = ?", "hello there"));
        assertEquals("single", column("multiple_replies", "received_message = ?", "hello there"));
        assertTrue(rule.isFinishing());
        Intent result = shadowOf(rule).getResultIntent();
        // The result intent's boolean newRule tells the caller that a row was added rather than
        // edited.
        assertTrue(result.getBooleanExtra("newRule", false));
    }

    @Test
    public void editedRuleChangeIsStoredAndLabelSaved() {
        int id = insertRule("ping", "pong", null);
        Rule rule = open(edit(id, 3));
        assertEquals("ping", ((EditText) rule.findViewById(R.id.received_message)).getText().toString());
        setText(rule, R.id.reply_message, "pong again");
        // The menu handler is called directly with a RoboMenuItem, so no menu is inflated; the
        // dialog's positive button keeps the label, which the save then stores with the rule.
        rule.onOptionsItemSelected(new RoboMenuItem(R.id.add_label));
        idle();
        labelInput(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("work");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        save(rule);
        assertEquals("pong again", column("reply_message", "_id = ?", "" + id));
        assertEquals("work", column("label", "_id = ?", "" + id));
        // The position from the intent comes back as the string "3".
        assertEquals("3", shadowOf(rule).getResultIntent().getStringExtra("position"));
    }

    @Test
    public void deleteReportsPositionAndDuplicateInsertsACopy() {
        int id = insertRule("copy me", "ok", null);
        Rule rule = open(edit(id, 0));
        // Duplicate turns the open rule into an unsaved copy, so the save inserts a second row
        // with the same received text and keeps the first.
        rule.onOptionsItemSelected(new RoboMenuItem(R.id.duplicate));
        save(rule);
        assertEquals(2, count("received_message = ?", "copy me"));
        // a copy whose screen is rebuilt (a rotation) is still saved as a new rule
        ActivityController<Rule> turned = Robolectric.buildActivity(Rule.class, edit(id, 0)).setup();
        turned.get().onOptionsItemSelected(new RoboMenuItem(R.id.duplicate));
        setText(turned.get(), R.id.reply_message, "changed copy");
        // recreate rebuilds the activity from saved state. The copy must survive it: the original
        // keeps "ok", and exactly one new row holds the changed reply.
        turned.recreate();
        idle();
        save(turned.get());
        assertEquals("ok", column("reply_message", "_id = ?", "" + id));
        assertEquals(1, count("reply_message = ?", "changed copy"));

        Rule del = open(edit(id, 5));
        // Delete asks for confirmation. After the positive button the row is gone, and the result
        // carries the position as the string extra deletePosition.
        del.onOptionsItemSelected(new RoboMenuItem(R.id.delete_rule));
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("_id = ?", "" + id));
        assertEquals("5", shadowOf(del).getResultIntent().getStringExtra("deletePosition"));
    }

    @Test
    public void subRuleIsAddedUnderItsParentAndListed() {
        int parentId = insertRule("parent", "p", null);
        Rule parent = open(edit(parentId, 0));
        parent.findViewById(R.id.add_subrule).performClick();
        // The add-sub-rule button starts another Rule for a result. That intent opens the child
        // editor, and the child's result is delivered back to the parent by hand, as the framework
        // would.
        Intent childIntent = shadowOf(parent).getNextStartedActivityForResult().intent;
        Rule child = open(childIntent);
        setText(child, R.id.received_message, "child");
        setText(child, R.id.reply_message, "c");
        save(child);
        // subrule_of holds the parent's _id, compared as a string because column reads strings.
        assertEquals("" + parentId, column("subrule_of", "received_message = ?", "child"));
        shadowOf(parent).receiveResult(childIntent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
        idle();
        androidx.recyclerview.widget.RecyclerView list = parent.findViewById(R.id.recycler_view_subrules);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void exportedCsvHoldsTheRule() throws Exception {
        int id = insertRule("export me", "done", null);
        Rule rule = open(edit(id, 0));
        // Export shows a dialog first. Its positive button starts ACTION_CREATE_DOCUMENT, and a
        // temp file's URI is returned as the picked document, so the CSV is written there.
        rule.onOptionsItemSelected(new RoboMenuItem(R.id.export_rule));
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(rule).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File out = File.createTempFile("rule", ".csv");
        shadowOf(rule).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        idle();
        String csv = new String(Files.readAllBytes(out.toPath()));
        // Only checks that the received text is in the file; on failure, the message shows the
        // whole CSV.
        assertTrue(csv, csv.contains("export me"));
    }

    @Test
    public void replacementAddedIsListedAndOfferedInRuleTags() {
        AnswerReplacementsEdit edit = Robolectric.buildActivity(AnswerReplacementsEdit.class).setup().get();
        // The name "%My Name%" is listed as "%my_name%" and stored as "my_name": it is
        // lower-cased, the space becomes an underscore, and the table keeps it without percent
        // signs.
        setText(edit, R.id.name, "%My Name%");
        setText(edit, R.id.replacement, "Bob");
        save(edit);
        assertTrue(edit.isFinishing());

        AnswerReplacements list = Robolectric.buildActivity(AnswerReplacements.class).setup().get();
        assertEquals("%my_name% my_name", replacements(list.findViewById(R.id.answer_replacements_list)));

        Rule rule = open(edit(insertRule("a", "b", null), 0));
        rule.findViewById(R.id.add_tags).performClick();
        idle();
        ListView tags = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The tags dialog offers replacements as ActionOption values, and its first entry is the
        // new replacement's tag.
        assertEquals("%my_name%", ((ActionOption) tags.getAdapter().getItem(0)).getValue());
    }

    /** Test-only: Play's purchases answer reports an active yearly subscription, as on a subscriber's device. */
    private static Rule paid(Rule rule) throws Exception {
        // Reads the private purchaseState field and calls its listener as Play would after a
        // purchase query: code 0 and one acknowledged pro_yearly purchase. The idle lets the
        // editor enable its paid options.
        PurchaseState state = ReflectionHelpers.getField(rule, "purchaseState");
        state.getPurchaseListener().onPurchasesQueried(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(
                new Purchase("{\"productIds\":[\"pro_yearly\"],\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
        idle();
        return rule;
    }

    /** A paid user makes a new rule with {@code fill}, saves it, reopens it and saves it unchanged: the row must stay as it was. */
    private Rule roundTrip(String reply, String mode, Consumer<Rule> fill) throws Exception {
        // The received text doubles as the mode name, so each mode gets its own row and the
        // lookups below find it by mode.
        Rule rule = paid(open(new Intent(RuntimeEnvironment.getApplication(), Rule.class).putExtra("premiumCache", true)));
        setText(rule, R.id.received_message, mode);
        fill.accept(rule);
        idle();
        save(rule);
        // Checked after the first save and again after reopening and saving unchanged, so the
        // packed reply and the mode must both survive a load.
        assertEquals(reply, column("reply_message", "received_message = ?", mode));
        assertEquals(mode, column("multiple_replies", "received_message = ?", mode));
        // The reopened editor is made paid again, because for an unpaid user these modes are
        // disabled.
        Rule again = paid(open(edit(Integer.parseInt(column("_id", "received_message = ?", mode)), 0)));
        save(again);
        // The mode is the assertion message, so a failure names the mode whose second save did not
        // close the editor.
        assertTrue(mode, again.isFinishing());
        assertEquals(reply, column("reply_message", "received_message = ?", mode));
        assertEquals(mode, column("multiple_replies", "received_message = ?", mode));
        return again;
    }

    private static void click(Activity a, int id) {
        // Fails with the view's resource name when the view is disabled, so a test never presses
        // an option a user could not press.
        assertTrue(a.getResources().getResourceEntryName(id), a.findViewById(id).isEnabled());
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void eachReplyModesFieldsAreSavedAndLoadedBack() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rule_added", true).commit();
        // Two replies are stored joined by "<#>", so "a" and "b" give "a<#>b". add_reply appends a
        // new input at the end of reply_message_layout, which is why the last child is filled.
        roundTrip("a<#>b", "all", r -> {
            setText(r, R.id.reply_message, "a");
            click(r, R.id.add_reply);
            ViewGroup replies = r.findViewById(R.id.reply_message_layout);
            ((EditText) replies.getChildAt(replies.getChildCount() - 1)).setText("b");
            click(r, R.id.multiple_replies_all);
        });
        roundTrip("x", "random", r -> {
            setText(r, R.id.reply_message, "x");
            click(r, R.id.multiple_replies_random);
        });
        File key = File.createTempFile("key", ".json");
        Files.write(key.toPath(), "{\"project_id\":\"proj-1\"}".getBytes());
        // The stored value is built from the project_id read from the chosen key file, the typed
        // language and the beta choice; here it is "proj-1///de[beta]".
        Rule df = roundTrip("proj-1///de[beta]", "dialogflow2", r -> {
            click(r, R.id.dialogflow);
            click(r, R.id.choose_json);
            // The dialog before the picker must be accepted. The picker is ACTION_OPEN_DOCUMENT,
            // and the temp key file's URI is returned as the pick.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(key)));
            setText(r, R.id.dialogflow_language, "de");
            click(r, R.id.dialogflow_beta);
        });
        // The chosen key is copied into the app's files directory and named after its project id,
        // here proj-1.json.
        assertTrue(new File(df.getFilesDir(), "proj-1.json").exists());
        // The URL, user and password are joined with "<#>". Each header row follows "<##>" as
        // key<#>value, so the second row, which has only a key, ends the value as "<##>k2".
        roundTrip("https://example.org/hook<#>u<#>p<##>k<#>v<##>k2", "webhook", r -> {
            click(r, R.id.webhook);
            setText(r, R.id.webhook_url, "https://example.org/hook");
            setText(r, R.id.webhook_auth_user, "u");
            setText(r, R.id.webhook_auth_pw, "p");
            ViewGroup rows = r.findViewById(R.id.header_linearLayout);
            ((EditText) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).setText("k");
            ((EditText) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).setText("v");
            ((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).setText("k2");
        });
        // The prompt from the reply field comes first, then the eleven GPT fields in the order of
        // ids, all joined with "<#>"; ids and v must stay the same length and in the same order.
        Rule gpt = roundTrip("p<#>sk-1<#>gpt-4o<#>no<#>pre<#>50<#>0.5<#>0.8<#>s<#>0.1<#>0.2<#>err", "gpt3", r -> {
            click(r, R.id.gpt);
            setText(r, R.id.reply_message, "p");
            String[] v = {"sk-1", "gpt-4o", "no", "pre", "50", "0.5", "0.8", "s", "0.1", "0.2", "err"};
            int[] ids = {R.id.gpt_api_key, R.id.gpt_model, R.id.gpt_violation_reply, R.id.gpt_prefix_reply, R.id.gpt_max_tokens,
                    R.id.gpt_temperature, R.id.gpt_top_p, R.id.gpt_stop_sequences, R.id.gpt_presence_penalty, R.id.gpt_frequency_penalty, R.id.gpt_error_reply};
            for (int i = 0; i < ids.length; i++) setText(r, ids[i], v[i]);
        });
        // After the reload the model field shows "gpt-4o" again, so the stored string is split
        // back into the fields.
        assertEquals("gpt-4o", ((EditText) gpt.findViewById(R.id.gpt_model)).getText().toString());
        // Choosing tasker alone stores "Timeout" as the reply and 25 in pause_value.
        roundTrip("Timeout", "tasker", r -> click(r, R.id.tasker));
        assertEquals("25", column("pause_value", "received_message = ?", "tasker"));
    }

    private String subRules(int parent) {
        StringBuilder sb = new StringBuilder();
        // Joins the sub-rules' received texts in order_id2 order; each is one letter, so a result
        // such as "bca" shows the order directly.
        try (Cursor c = db.query("rules", new String[]{"received_message"}, "subrule_of = ?", new String[]{"" + parent}, null, null, "order_id2")) {
            while (c.moveToNext()) sb.append(c.getString(0));
        }
        return sb.toString();
    }

    /** The handle of the first row is pressed, the row is carried over the third and let go; gives the list's touch callback. */
    private static ItemTouchHelper.Callback dragFirstOverThird(Activity activity, RecyclerView list) {
        // itemTouchHelper is the activity's private field and mCallback is the helper's; the drag
        // is made by calling onMove directly rather than by moving touch events.
        ItemTouchHelper.Callback touch = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "itemTouchHelper"), "mCallback");
        RecyclerView.ViewHolder a = list.findViewHolderForAdapterPosition(0);
        // ACTION_DOWN on the handle starts the drag as a user would, and ACTION_UP on the list
        // ends it, so the test then sees the order stored after the drag.
        a.itemView.findViewById(R.id.handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // One onMove from position 0 to 2 carries the first row to the end, so a, b, c becomes b,
        // c, a.
        touch.onMove(list, a, list.findViewHolderForAdapterPosition(2));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        return touch;
    }

    /** The names the replacements list shows, then the names in the database by order_id. */
    private String replacements(RecyclerView list) {
        // Rows are read through their view holders, which must all be laid out, or
        // findViewHolderForAdapterPosition returns null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sb.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1)).getText());
        }
        sb.append(' ');
        try (Cursor c = db.query("answer_replacements", new String[]{"name"}, null, null, null, null, "order_id")) {
            while (c.moveToNext()) sb.append(c.getString(0));
        }
        return sb.toString();
    }

    @Test
    public void replacementDraggedFirstToLastKeepsTheNewOrder() {
        // order_id 10, 20 and 30 start the list as a, b, c; after the drag, both the screen and
        // the table must read b, c, a.
        db.execSQL("INSERT INTO answer_replacements (name, replacement, order_id) VALUES (?, ?, 10), (?, ?, 20), (?, ?, 30)",
                new Object[]{"a", "1", "b", "2", "c", "3"});
        AnswerReplacements screen = Robolectric.buildActivity(AnswerReplacements.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.answer_replacements_list);
        dragFirstOverThird(screen, list);
        assertEquals("%b%%c%%a% bca", replacements(list));
    }

    @Test
    public void subRulesReorderByDragAndSwipeDeleteWithUndo() {
        int parent = insertRule("parent", "p", null);
        for (String s : new String[]{"a", "b", "c"}) insertRule(s, s, parent);
        // Setting order_id2 to _id starts the sub-rules in insertion order a, b, c.
        db.execSQL("UPDATE rules SET order_id2 = _id");
        Rule rule = open(edit(parent, 0));
        RecyclerView list = rule.findViewById(R.id.recycler_view_subrules);
        ItemTouchHelper.Callback touch = dragFirstOverThird(rule, list);
        assertEquals("bca", subRules(parent));

        // "b" swiped away, then undone from the snackbar
        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        // The swiped row leaves the list at once; after undo the list has three rows again, and
        // the table still reads bca.
        assertEquals(2, list.getAdapter().getItemCount());
        rule.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("bca", subRules(parent));

        // swiped again, the snackbar times out: the row is gone
        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Idling 10 s lets the undo snackbar time out, after which the deletion is final in the
        // table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("ca", subRules(parent));
        assertEquals(2, list.getAdapter().getItemCount());

        // a drag while the undo snackbar shows makes that deletion final; a later undo keeps the dragged order
        for (String s : new String[]{"d", "e"}) insertRule(s, s, parent);
        // d and e take order_id2 from their larger _id values, so they sort after c and a, giving
        // "cade".
        db.execSQL("UPDATE rules SET order_id2 = _id WHERE received_message IN ('d', 'e')");
        rule = open(edit(parent, 0));
        list = rule.findViewById(R.id.recycler_view_subrules);
        // The reopened editor has a new touch helper, so its callback is read again.
        touch = ReflectionHelpers.getField(ReflectionHelpers.getField(rule, "itemTouchHelper"), "mCallback");
        assertEquals("cade", subRules(parent));
        // Swiping c shows an undo snackbar, and the drag that follows makes that deletion final. A
        // second swipe is then undone, which must bring back its row without undoing the drag's
        // order.
        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        dragFirstOverThird(rule, list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        rule.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.received_message)).getText());
        }
        // Whatever order results, the list on screen must match the table row for row.
        assertEquals(subRules(parent), shown.toString());
    }

    @Test
    public void unpaidUserIsKeptOutOfPaidModesAndSentToPro() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rule_added", true).commit();
        Rule rule = open(edit(insertRule("free", "f", null), 0));
        // Waits up to 100 × 20 ms for the Pro button, which appears only once the billing answer
        // has been handled on the looper.
        for (int i = 0; i < 100 && rule.findViewById(R.id.get_premium).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(View.VISIBLE, rule.findViewById(R.id.get_premium).getVisibility());
        // Each of the four paid modes and the all-replies option is disabled for an unpaid user.
        for (int id : new int[]{R.id.gpt, R.id.dialogflow, R.id.webhook, R.id.tasker, R.id.multiple_replies_all}) {
            assertFalse(rule.findViewById(id).isEnabled());
        }
        click(rule, R.id.get_premium);
        assertEquals(Pro.class.getName(), shadowOf(rule).getNextStartedActivity().getComponent().getClassName());
        // the fourth line of a reply is cut off, with the Pro prompt
        setText(rule, R.id.reply_message, "1\n2\n3\n4");
        assertEquals("1\n2\n3", ((EditText) rule.findViewById(R.id.reply_message)).getText().toString());
        // The positive button of the Pro prompt opens the Pro screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Pro.class.getName(), shadowOf(rule).getNextStartedActivity().getComponent().getClassName());
        // the export of replies sent leads to Pro too
        rule.onOptionsItemSelected(new RoboMenuItem(R.id.export_stats));
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Pro.class.getName(), shadowOf(rule).getNextStartedActivity().getComponent().getClassName());
    }
}
