/*
 * Exercises the backup helper against a Robolectric SQLite database. Rows are inserted straight
 * into the tables. Each CSV export is pointed at a file Uri in the app's files directory and then
 * read back as text. The two reorder helpers are checked by reading the rows back sorted by their
 * order column.
 */
package app.selterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import database.DatabaseHelper;

/** BackupUtils: the CSV exports write their rows to the document Uri, the drag reorder moves order ids. */
@RunWith(RobolectricTestRunner.class)
public class UtilsBackupTest {
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app).getWritableDatabase();
    }

    /**
     * Inserts a rules row with contact "Ann", a reply made of "re", a line break and the received
     * text, the given parent id (null for a top-level rule) and order_id2, and returns the row id
     * that SQLiteDatabase.insert gives back.
     */
    private long rule(String received, Long parent, double order) {
        ContentValues v = new ContentValues();
        v.put("received_message", received);
        v.put("reply_message", "re\n" + received);
        v.put("contacts", "Ann");
        v.put("ignored_contacts", "");
        v.put("subrule_of", parent);
        v.put("probability", 0.5);
        v.put("order_id2", order);
        return db.insert("rules", null, v);
    }

    /**
     * Runs the export against a file Uri and splits the UTF-8 text on line breaks, so a quoted
     * field that holds a line break spans two array entries.
     */
    private String[] export(String name, ExportCall call) throws Exception {
        File file = new File(app.getFilesDir(), name);
        call.run(Uri.fromFile(file));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
    }

    private interface ExportCall {
        void run(Uri uri);
    }

    @Test
    public void exportRulesWritesTheRuleWithItsSubrules() throws Exception {
        rule("other", null, 1);
        long parent = rule("hi", null, 2);
        rule("sub", parent, 3);
        // Only the rule passed by id and its sub-rule are exported and the "other" rule is left
        // out, which gives a header plus two rows.
        String[] lines = export("rules.csv", uri -> BackupUtils.exportRules(app, false, uri, (int) parent));
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("\"received_message\",\"pattern_matching\","));
        // The unset pattern_matching column comes out as an empty unquoted field, and the reply's
        // line break is dropped, so "re\nhi" is written as "rehi".
        assertTrue(lines[1].startsWith("\"hi\",,\"rehi\","));
        // the sub-rule's parent is its 1-based row in the file; contacts are kept
        assertTrue(lines[2].startsWith("\"sub\",") && lines[2].contains("\"Ann\"") && lines[2].contains(",\"1\",\"\","));
    }

    @Test
    public void exportRepliesSentWritesTheRuleRows() throws Exception {
        for (int ruleId : new int[]{4, 5}) {
            ContentValues v = new ContentValues();
            v.put("messenger_package_name", "org.thoughtcrime.securesms");
            v.put("rule_id", ruleId);
            v.put("contact_name", "Bob" + ruleId);
            v.put("reply_message", "line1\nline2");
            db.insert("reply_stats", null, v);
        }
        String text = String.join("\n", export("stats.csv", uri -> BackupUtils.exportRepliesSent(app, uri, 5)));
        // The file starts with a byte order mark and holds only rule 5's row; its multi-line reply
        // stays inside one quoted field.
        assertEquals('\ufeff', text.charAt(0));
        assertTrue(text.contains("\"Bob5\"") && text.contains("\"line1\nline2\"") && !text.contains("Bob4"));
    }

    @Test
    public void exportAnswerReplacementsWritesTheRows() throws Exception {
        ContentValues v = new ContentValues();
        v.put("name", "%shop%");
        v.put("replacement", "Open 9-5");
        v.put("order_id", 1);
        db.insert("answer_replacements", null, v);
        String[] lines = export("repl.csv", uri -> BackupUtils.exportAnswerReplacements(app, uri));
        assertEquals("\"name\",\"replacement\"|\"%shop%\",\"Open 9-5\"", lines[0] + "|" + lines[1]);
    }

    @Test
    public void reorderMovesTheDraggedRuleAndReplacement() {
        long a = rule("a", null, 1), b = rule("b", null, 2), c = rule("c", null, 3);
        // Moving c onto a's place shifts the others down instead of swapping two rows: a, b, c at
        // orders 1, 2, 3 become c, a, b.
        BackupUtils.swapRuleOrder(db, (int) c, (int) a);
        assertEquals("c a b", order("rules", "order_id2", "received_message"));

        for (String name : new String[]{"x", "y"}) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("order_id", name.equals("x") ? 1 : 2);
            db.insert("answer_replacements", null, v);
        }
        BackupUtils.swapReplacementOrder(db, 1, 2);
        assertEquals("y x", order("answer_replacements", "order_id", "name"));
    }

    /**
     * Joins one column of a table with spaces, sorted by the given order column, so an order can
     * be compared as one string.
     */
    private String order(String table, String orderColumn, String column) {
        StringBuilder sb = new StringBuilder();
        try (Cursor cursor = db.query(table, new String[]{column}, null, null, null, null, orderColumn)) {
            while (cursor.moveToNext()) {
                sb.append(sb.length() == 0 ? "" : " ").append(cursor.getString(0));
            }
        }
        return sb.toString();
    }
}
