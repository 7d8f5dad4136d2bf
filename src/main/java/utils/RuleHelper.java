package utils;

import android.database.sqlite.SQLiteDatabase;

import app.selterix.JsonFileReader;

public abstract class RuleHelper {

    /** Whether any rule is a sub-rule of {@code ruleId} (the same test as JsonFileReader.isReferenced). */
    public static boolean hasSubrules(SQLiteDatabase db, int ruleId) {
        return JsonFileReader.isReferenced(db, ruleId);
    }
}
