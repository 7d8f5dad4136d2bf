package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import com.google.firebase.FirebaseApp;

import app.rules.ActionOption;
import database.DatabaseHelper;

/** The rule editor as the main screen starts it: save, edit, delete, duplicate, sub-rules, export, replacements. */
@RunWith(RobolectricTestRunner.class)
public class RuleTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Android starts FirebaseApp through its init provider, which Robolectric does not run.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private int insertRule(String received, String reply, Integer parent) {
        ContentValues cv = new ContentValues();
        cv.put("received_message", received);
        cv.put("reply_message", reply);
        cv.put("recipients", "b");
        cv.put("contacts", "");
        cv.put("ignored_contacts", "");
        cv.put("pattern_matching", "none");
        cv.put("multiple_replies", "single");
        cv.put("pause_type", "seconds");
        cv.put("pause_value", 0);
        if (parent != null) cv.put("subrule_of", parent);
        return (int) db.insert("rules", null, cv);
    }

    private Rule open(Intent intent) {
        Rule rule = Robolectric.buildActivity(Rule.class, intent).setup().get();
        idle();
        return rule;
    }

    private Intent edit(int id, int position) {
        return new Intent(RuntimeEnvironment.getApplication(), Rule.class)
                .putExtra("position", position).putExtra("id", id).putExtra("premiumCache", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Activity a) {
        a.findViewById(R.id.fab).performClick();
        idle();
    }

    private static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String column(String col, String where, String... args) {
        try (Cursor c = db.query("rules", new String[]{col}, where, args, null, null, "_id")) {
            return c.moveToLast() ? c.getString(0) : null;
        }
    }

    private int count(String where, String... args) {
        try (Cursor c = db.query("rules", null, where, args, null, null, null)) {
            return c.getCount();
        }
    }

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
        assertEquals("hi back", column("reply_message", "received_message = ?", "hello there").toLowerCase());
        assertEquals("none", column("pattern_matching", "received_message = ?", "hello there"));
        assertEquals("single", column("multiple_replies", "received_message = ?", "hello there"));
        assertTrue(rule.isFinishing());
        Intent result = shadowOf(rule).getResultIntent();
        assertTrue(result.getBooleanExtra("newRule", false));
    }

    @Test
    public void editedRuleChangeIsStoredAndLabelSaved() {
        int id = insertRule("ping", "pong", null);
        Rule rule = open(edit(id, 3));
        assertEquals("ping", ((EditText) rule.findViewById(R.id.received_message)).getText().toString());
        setText(rule, R.id.reply_message, "pong again");
        rule.onOptionsItemSelected(new RoboMenuItem(R.id.add_label));
        idle();
        labelInput(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("work");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        save(rule);
        assertEquals("pong again", column("reply_message", "_id = ?", "" + id));
        assertEquals("work", column("label", "_id = ?", "" + id));
        assertEquals("3", shadowOf(rule).getResultIntent().getStringExtra("position"));
    }

    @Test
    public void deleteReportsPositionAndDuplicateInsertsACopy() {
        int id = insertRule("copy me", "ok", null);
        Rule rule = open(edit(id, 0));
        rule.onOptionsItemSelected(new RoboMenuItem(R.id.duplicate));
        save(rule);
        assertEquals(2, count("received_message = ?", "copy me"));

        Rule del = open(edit(id, 5));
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
        Intent childIntent = shadowOf(parent).getNextStartedActivityForResult().intent;
        Rule child = open(childIntent);
        setText(child, R.id.received_message, "child");
        setText(child, R.id.reply_message, "c");
        save(child);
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
        rule.onOptionsItemSelected(new RoboMenuItem(R.id.export_rule));
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(rule).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File out = File.createTempFile("rule", ".csv");
        shadowOf(rule).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        idle();
        String csv = new String(Files.readAllBytes(out.toPath()));
        assertTrue(csv, csv.contains("export me"));
    }

    @Test
    public void replacementAddedIsListedAndOfferedInRuleTags() {
        AnswerReplacementsEdit edit = Robolectric.buildActivity(AnswerReplacementsEdit.class).setup().get();
        setText(edit, R.id.name, "%My Name%");
        setText(edit, R.id.replacement, "Bob");
        save(edit);
        assertTrue(edit.isFinishing());

        AnswerReplacements list = Robolectric.buildActivity(AnswerReplacements.class).setup().get();
        ListAdapter rows = ((ListView) list.findViewById(R.id.answer_replacements_list)).getAdapter();
        assertEquals(1, rows.getCount());
        assertTrue(rows.getItem(0).toString().contains("%my_name%"));

        Rule rule = open(edit(insertRule("a", "b", null), 0));
        rule.findViewById(R.id.add_tags).performClick();
        idle();
        ListView tags = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals("%my_name%", ((ActionOption) tags.getAdapter().getItem(0)).getValue());
    }
}
