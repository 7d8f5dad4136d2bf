/*
 * Static helpers for the rules and answer_replacements tables. They move a row to another row's
 * place in the ordering column, delete rows, and export replacements, reply statistics and rules
 * as CSV to a content Uri. The move and delete helpers run inside a transaction on a database the
 * caller supplies, so a thrown exception ends the transaction without marking it successful and
 * nothing is committed. Each export opens its own DatabaseHelper, writes a header row, and reads
 * columns by name into a fixed position order. It then reports an empty result, success or failure
 * with a Toast, and it logs and swallows exceptions instead of passing them to the caller.
 */
package app.selterix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import database.DatabaseHelper;
import syvovex.autoresponderforsignal.R;

public abstract class BackupUtils {

	/**
	 * Moves the dragged rule to the target's place in order_id2 and shifts the rules in between by
	 * one, all in a single UPDATE. With order values 1 to 5, dragging the row at 4 onto the row at
	 * 2 sets the dragged row to 2 and adds 1 to the rows at 2 and 3, making them 3 and 4. Dragging
	 * 2 onto 4 sets it to 4 and subtracts 1 from the rows at 3 and 4. If both ids are the same,
	 * the row keeps its value and nothing else moves.
	 */
	public static void swapRuleOrder(SQLiteDatabase db, int draggedId, int targetId) {
		db.beginTransaction();
		try {
			Cursor cursor = db.query("rules", new String[]{"order_id2"}, "_id = ?", new String[]{Integer.toString(targetId)}, null, null, null);
			// Both ids must exist: on an empty cursor moveToFirst returns false and getDouble
			// throws, which rolls back the transaction.
			cursor.moveToFirst();
			double targetOrderId = cursor.getDouble(cursor.getColumnIndexOrThrow("order_id2"));
			cursor.close();
			cursor = db.query("rules", new String[]{"order_id2"}, "_id = ?", new String[]{Integer.toString(draggedId)}, null, null, null);
			cursor.moveToFirst();
			double draggedOrderId = cursor.getDouble(cursor.getColumnIndexOrThrow("order_id2"));
			cursor.close();
			// CASE branches are tested in order, so the dragged row always takes the first branch
			// and is never shifted by the range branches. Both order values are read before this
			// statement runs.
			db.execSQL("UPDATE rules " +
					"SET order_id2 = CASE " +
					"    WHEN _id = " + draggedId + " THEN " + targetOrderId +
					"    WHEN " + targetOrderId + " < " + draggedOrderId + " AND order_id2 >= " + targetOrderId +
					"         AND order_id2 < " + draggedOrderId + " THEN order_id2 + 1.0 " +
					"    WHEN " + targetOrderId + " > " + draggedOrderId + " AND order_id2 <= " + targetOrderId +
					"         AND order_id2 > " + draggedOrderId + " THEN order_id2 - 1.0 " +
					"    ELSE order_id2 " +
					"    END;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Applies the same move-and-shift as swapRuleOrder to the order_id column of
	 * answer_replacements.
	 */
	public static void swapReplacementOrder(SQLiteDatabase db, int draggedId, int targetId) {
		db.beginTransaction();
		try {
			Cursor cursor = db.query("answer_replacements", new String[]{"order_id"}, "_id = ?", new String[]{Integer.toString(targetId)}, null, null, null);
			cursor.moveToFirst();
			double targetOrderId = cursor.getDouble(cursor.getColumnIndexOrThrow("order_id"));
			cursor.close();
			cursor = db.query("answer_replacements", new String[]{"order_id"}, "_id = ?", new String[]{Integer.toString(draggedId)}, null, null, null);
			cursor.moveToFirst();
			double draggedOrderId = cursor.getDouble(cursor.getColumnIndexOrThrow("order_id"));
			cursor.close();
			db.execSQL("UPDATE answer_replacements " +
					"SET order_id = CASE " +
					"    WHEN _id = " + draggedId + " THEN " + targetOrderId +
					"    WHEN " + targetOrderId + " < " + draggedOrderId + " AND order_id >= " + targetOrderId +
					"         AND order_id < " + draggedOrderId + " THEN order_id + 1.0 " +
					"    WHEN " + targetOrderId + " > " + draggedOrderId + " AND order_id <= " + targetOrderId +
					"         AND order_id > " + draggedOrderId + " THEN order_id - 1.0 " +
					"    ELSE order_id " +
					"    END;");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static void deleteReplacement(SQLiteDatabase db, int replacementId) {
		String[] selectionParams = {Integer.toString(replacementId)};
		db.beginTransaction();
		try {
			// The delete count is not checked, so an unknown id removes nothing and nothing is
			// reported.
			db.delete("answer_replacements", "_id LIKE ?", selectionParams);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	//Method to delete rule, along with sub-rules, from database
	public static void deleteRule(SQLiteDatabase db, int ruleId) {
		String[] selectionParams = {Integer.toString(ruleId)};
		db.beginTransaction();
		try {
			// Removes the rule itself first. Each pass of the loop below then deletes every row
			// whose subrule_of points to an id that no longer exists, removing one level of
			// nesting per pass. For A with sub-rule B, and B with sub-rule C, pass one removes B,
			// pass two removes C, and pass three deletes nothing and ends the loop. Orphans of any
			// other rule already in the table are removed as well.
			db.delete("rules", "_id LIKE ?", selectionParams);
			// Keep deleting sub-rules until no orphans remain
			while (db.delete("rules", "rules._id IN "
					+ "(SELECT a._id FROM rules a "
					+ "LEFT JOIN rules b ON a.subrule_of=b._id "
					+ "WHERE b._id IS NULL) "
					+ "AND rules.subrule_of NOT NULL;", null) != 0);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// Method to export answer replacements as CSV to user specified path
	public static void exportAnswerReplacements(Context context, Uri uri) {
		SQLiteOpenHelper dbHandler = new DatabaseHelper(context.getApplicationContext());
		CSVWriter csvWriter;
		try {
			// Closing this writer at the end flushes the buffered text to the stream opened on the
			// Uri; an exception from opening that stream is caught below.
			csvWriter = new CSVWriter(new BufferedWriter(new OutputStreamWriter
					(context.getContentResolver().openOutputStream(uri), StandardCharsets.UTF_8)));
			Cursor cursor = dbHandler.getReadableDatabase().rawQuery("SELECT * FROM answer_replacements ORDER BY order_id", null);

			String[] columnsText = new String[]{"name", "replacement"};
			int[] columnsIndex = new int[columnsText.length];

			// The header is written before the empty check, so an empty table still leaves a file
			// holding just this row.
			csvWriter.writeNext(columnsText);

			for (int i=0; i<columnsText.length; i++) {
				// Indexes are looked up by column name, so the table's physical column order does
				// not matter; the write loop reads them as positions 0 and 1 of this array.
				columnsIndex[i] = cursor.getColumnIndex(columnsText[i]);
			}

			if (cursor.getCount() == 0) {
				Toast.makeText(context, context.getResources().getString(R.string.nothing_to_export), Toast.LENGTH_LONG).show();
				csvWriter.close();
				cursor.close();
				return;
			}

			while (cursor.moveToNext()) {
				// Newline characters are stripped, so a multi-line name or replacement is written
				// as one joined line.
				csvWriter.writeNext(new String[]{
						cursor.getString(columnsIndex[0]).replace("\n", ""),
						cursor.getString(columnsIndex[1]).replace("\n", "")});
			}
			csvWriter.close();
			cursor.close();
			Toast.makeText(context, context.getResources().getString(R.string.backup_successful), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e("ExportAnswerRepl", e.getMessage(), e);
			Toast.makeText(context, "Error: Unknown exception", Toast.LENGTH_LONG).show();
		}
	}

	public static void exportAllRepliesSent(Context context, Uri uri) {
		BackupUtils.exportRepliesSent(context, uri, -1);
	}

	// Method to export replies sent (all, or from one rule) to the given Uri
	public static void exportRepliesSent(Context context, Uri uri, int ruleId) {
		SQLiteOpenHelper dbHandler = new DatabaseHelper(context.getApplicationContext());
		Cursor cursor;
		String sqlQuery;
		CSVWriter csvWriter;
		BufferedWriter bw;

		// A negative ruleId exports all reply statistics; any other value keeps only the rows
		// whose rule_id equals it.
		if (ruleId < 0)
			sqlQuery = "SELECT * FROM reply_stats";
		else
			sqlQuery = "SELECT * FROM reply_stats WHERE rule_id = " + ruleId;

		try {
			bw = new BufferedWriter(new OutputStreamWriter
					(context.getContentResolver().openOutputStream(uri), StandardCharsets.UTF_8));
			// write byte order mark
			bw.write('\ufeff');
			// Wraps the same BufferedWriter that already holds the mark, so the mark stays the
			// first character of the file, ahead of the header.
			csvWriter = new CSVWriter(bw);
			cursor = dbHandler.getReadableDatabase().rawQuery(sqlQuery, null);

			String[] columnsText;
			int[] columnsIndex;
			columnsText = new String[]{"messenger_package_name", "rule_id", "timestamp", "contact_name",
					"is_group", "group_participant", "received_message", "reply_message",
					"multiple_reply_number", "priority", "received_count", "is_test_message"};
			columnsIndex = new int[columnsText.length];

			csvWriter.writeNext(columnsText);

			// get column indexes to append
			for (int i = 0; i < columnsText.length; i++) {
				columnsIndex[i] = cursor.getColumnIndex(columnsText[i]);
			}

			// Collect row IDs
			ArrayList<Integer> rowIds = new ArrayList<>();
			int columnIndexId = cursor.getColumnIndex("_id");
			while (cursor.moveToNext()) {
				rowIds.add(cursor.getInt(columnIndexId));
			}
			// Rewinds to the first row after the id scan, because the do-while below reads the
			// current row before advancing. On an empty cursor this returns false, and the count
			// check below handles that case.
			cursor.moveToFirst();

			if (cursor.getCount() == 0) {
				Toast.makeText(context, context.getResources().getString(R.string.nothing_to_export), Toast.LENGTH_LONG).show();
				csvWriter.close();
				cursor.close();
				return;
			}

			// cursor.moveToNext() returns false when at EOF
			do {
				// Values are copied as strings, without stripping newlines, in the same order as
				// the header; positions 6 and 7 hold the received and reply message texts.
				String messengerPackageName = cursor.getString(columnsIndex[0]);
				String ruleId2 = cursor.getString(columnsIndex[1]);
				String timestamp = cursor.getString(columnsIndex[2]);
				String contactName = cursor.getString(columnsIndex[3]);
				String isGroup = cursor.getString(columnsIndex[4]);
				String groupParticipant = cursor.getString(columnsIndex[5]);
				String questionText = cursor.getString(columnsIndex[6]);
				String answerText = cursor.getString(columnsIndex[7]);
				String multiReplyNumber = cursor.getString(columnsIndex[8]);
				String priority = cursor.getString(columnsIndex[9]);
				String receivedCount = cursor.getString(columnsIndex[10]);
				String isTestMessage = cursor.getString(columnsIndex[11]);
				csvWriter.writeNext(new String[]{messengerPackageName, ruleId2, timestamp,
						contactName, isGroup, groupParticipant, questionText, answerText, multiReplyNumber,
						priority, receivedCount, isTestMessage});
			} while (cursor.moveToNext());

			csvWriter.close();
			cursor.close();
			Toast.makeText(context, context.getResources().getString(R.string.export_successful), Toast.LENGTH_LONG).show();
		}
		catch (Exception e) {
			Log.e("ExportRepliesSent", e.getMessage(), e);
			Toast.makeText(context, "Error: Unknown exception", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes -1, which exportRules treats as no rule filter, so every rule is exported.
	 */
	public static void exportAllRules(Context context, boolean excludeContacts, Uri uri) {
		BackupUtils.exportRules(context, excludeContacts, uri, -1);
	}

	// Method to export rules (all, or one rule with its sub-rules) to the given Uri
	public static void exportRules(Context context, boolean excludeContacts, Uri uri, int ruleId) {
		SQLiteOpenHelper dbHandler = new DatabaseHelper(context.getApplicationContext());
		Cursor cursor;
		String sqlQuery;
		CSVWriter csvWriter;

		// A ruleId below zero exports all rules. Otherwise a recursive CTE starts at that rule and
		// keeps adding rows whose subrule_of is an id it has already collected, so sub-rules at
		// every depth are included. Both queries sort by order_id2.
		if (ruleId < 0)
			sqlQuery = "SELECT * FROM rules ORDER BY order_id2";
		else
			sqlQuery = "WITH RecSubrule AS (SELECT * FROM rules WHERE _id = " + ruleId + " UNION ALL SELECT a.* FROM rules a INNER JOIN RecSubrule b ON a.subrule_of = b._id ) SELECT * FROM RecSubrule ORDER BY order_id2";

		try {
			csvWriter = new CSVWriter(new BufferedWriter(new OutputStreamWriter
					(context.getContentResolver().openOutputStream(uri), StandardCharsets.UTF_8)));

			cursor = dbHandler.getReadableDatabase().rawQuery(sqlQuery, null);

			// Get matching rule's fields
			String[] columnsText;
			int[] columnsIndex;
			// The header and every row follow this order, and the write loops address fields by
			// position in it: 7 and 8 are the contact lists, 22 is subrule_of, 23 is go_to_rule
			// and 31 is probability.
			columnsText = new String[]{"received_message", "pattern_matching", "reply_message",
					"multiple_replies", "multiple_reply_delay",
					"multiple_reply_delay_max", "recipients", "contacts", "ignored_contacts",
					"reply_delay", "reply_delay_max", "specific_times", "monday", "tuesday",
					"wednesday", "thursday", "friday", "saturday", "sunday", "pause_type",
					"pause_value", "disabled", "subrule_of", "go_to_rule",
					"req_screen_off", "req_charging", "req_silent",
					"req_do_not_disturb", "req_car_mode",
					"prev_rule_timeout", "priority_alert", "probability", "package_names", "label"};
			columnsIndex = new int[columnsText.length];

			csvWriter.writeNext(columnsText);

			// get column indexes to append
			for (int i = 0; i < columnsText.length; i++) {
				columnsIndex[i] = cursor.getColumnIndex(columnsText[i]);
			}

			// Get row IDs to make new row IDs
			ArrayList<Integer> rowIds = new ArrayList<>();
			// Holds the _id of each exported rule in cursor order, so a rule's position in the
			// file can stand in for its database id.
			int columnIndexId = cursor.getColumnIndex("_id");
			while (cursor.moveToNext()) {
				rowIds.add(cursor.getInt(columnIndexId));
			}
			// Rewinds after the id scan so the do-while starts on the first row.
			cursor.moveToFirst();

			if (cursor.getCount() == 0) {
				Toast.makeText(context, context.getResources().getString(R.string.there_is_no_rule), Toast.LENGTH_LONG).show();
				csvWriter.close();
				cursor.close();
				return;
			}

			// Probability is formatted with '.' as the decimal separator, no grouping and up to
			// 340 fraction digits. The written value therefore does not depend on the device
			// locale, and small values come out as plain digits rather than in exponent form.
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			DecimalFormat df = new DecimalFormat("#", otherSymbols);
			df.setGroupingUsed(false);
			df.setMaximumFractionDigits(340);
			String probability;
			// cursor.moveToNext() returns false when at EOF
			if (excludeContacts) {
				// subrule_of and go_to_rule are rewritten as the 1-based position of the
				// referenced rule in rowIds. With exported ids [12, 7, 30], a reference to 7
				// becomes "2". A reference to an id outside the export gives indexOf -1; adding
				// one makes 0, and stripStart removes that lone "0", leaving an empty field. Only
				// leading zeros are stripped, so "10" stays "10".
				do {
					// A null probability stays null instead of going through getDouble and the
					// formatter.
					probability = cursor.isNull(columnsIndex[31]) ? null : df.format(cursor.getDouble(columnsIndex[31]));
					// Positions 7 and 8, the contacts and ignored_contacts columns, are written as
					// empty strings, although the header still names them.
					csvWriter.writeNext(new String[]{cursor.getString(columnsIndex[0]).replace("\n", ""),
							cursor.getString(columnsIndex[1]), cursor.getString(columnsIndex[2]).replace("\n", ""),
							cursor.getString(columnsIndex[3]), cursor.getString(columnsIndex[4]),
							cursor.getString(columnsIndex[5]), cursor.getString(columnsIndex[6]),
							"", "", cursor.getString(columnsIndex[9]),
							cursor.getString(columnsIndex[10]), cursor.getString(columnsIndex[11]),
							cursor.getString(columnsIndex[12]), cursor.getString(columnsIndex[13]),
							cursor.getString(columnsIndex[14]), cursor.getString(columnsIndex[15]),
							cursor.getString(columnsIndex[16]), cursor.getString(columnsIndex[17]),
							cursor.getString(columnsIndex[18]), cursor.getString(columnsIndex[19]),
							cursor.getString(columnsIndex[20]), cursor.getString(columnsIndex[21]),
							cursor.isNull(columnsIndex[22])? "":StringUtils.stripStart(String.valueOf(rowIds.indexOf(cursor.getInt(columnsIndex[22]))+1), "0"),
							cursor.isNull(columnsIndex[23])? "":StringUtils.stripStart(String.valueOf(rowIds.indexOf(cursor.getInt(columnsIndex[23]))+1), "0"),
							cursor.getString(columnsIndex[24]), cursor.getString(columnsIndex[25]), cursor.getString(columnsIndex[26]),
							cursor.getString(columnsIndex[27]), cursor.getString(columnsIndex[28]), cursor.getString(columnsIndex[29]),
							cursor.getString(columnsIndex[30]), probability, cursor.getString(columnsIndex[32]), cursor.getString(columnsIndex[33])});
				} while (cursor.moveToNext());
			} else {
				do {
					probability = cursor.isNull(columnsIndex[31]) ? null : df.format(cursor.getDouble(columnsIndex[31]));
					// Same row layout as the branch above, except that contacts and
					// ignored_contacts keep their values, with newlines stripped.
					csvWriter.writeNext(new String[]{cursor.getString(columnsIndex[0]).replace("\n", ""),
							cursor.getString(columnsIndex[1]), cursor.getString(columnsIndex[2]).replace("\n", ""),
							cursor.getString(columnsIndex[3]), cursor.getString(columnsIndex[4]),
							cursor.getString(columnsIndex[5]), cursor.getString(columnsIndex[6]),
							cursor.getString(columnsIndex[7]).replace("\n", ""), cursor.getString(columnsIndex[8]).replace("\n", ""), cursor.getString(columnsIndex[9]),
							cursor.getString(columnsIndex[10]), cursor.getString(columnsIndex[11]),
							cursor.getString(columnsIndex[12]), cursor.getString(columnsIndex[13]),
							cursor.getString(columnsIndex[14]), cursor.getString(columnsIndex[15]),
							cursor.getString(columnsIndex[16]), cursor.getString(columnsIndex[17]),
							cursor.getString(columnsIndex[18]), cursor.getString(columnsIndex[19]),
							cursor.getString(columnsIndex[20]), cursor.getString(columnsIndex[21]),
							cursor.isNull(columnsIndex[22])? "":StringUtils.stripStart(String.valueOf(rowIds.indexOf(cursor.getInt(columnsIndex[22]))+1), "0"),
							cursor.isNull(columnsIndex[23])? "":StringUtils.stripStart(String.valueOf(rowIds.indexOf(cursor.getInt(columnsIndex[23]))+1), "0"),
							cursor.getString(columnsIndex[24]), cursor.getString(columnsIndex[25]), cursor.getString(columnsIndex[26]),
							cursor.getString(columnsIndex[27]), cursor.getString(columnsIndex[28]), cursor.getString(columnsIndex[29]),
							cursor.getString(columnsIndex[30]), probability, cursor.getString(columnsIndex[32]), cursor.getString(columnsIndex[33])});
				} while (cursor.moveToNext());
			}
			// Closing flushes the buffered writer; the success Toast appears only after every row
			// has been written.
			csvWriter.close();
			cursor.close();
			Toast.makeText(context, context.getResources().getString(R.string.backup_successful), Toast.LENGTH_LONG).show();
		}
		catch (Exception e) {
			Log.e("ExportRules", e.getMessage(), e);
			Toast.makeText(context, "Error: Unknown exception", Toast.LENGTH_LONG).show();
		}
	}
}
