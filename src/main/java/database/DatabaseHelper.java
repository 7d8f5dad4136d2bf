/*
 * Creates the SQLite file that holds rules, contacts, reply statistics, executed-rule records and
 * answer replacements, and hands out one shared helper per application context through the
 * synchronized getInstance. onCreate builds all five tables in one pass when the file does not
 * exist yet. onUpgrade is empty, so raising DATABASE_VERSION alone would leave tables in an
 * existing file as they are.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: rules, contacts, reply_stats, rule_executed and answer_replacements.
 * Shared through {@link #getInstance(Context)}.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "rules.db";
    /**
     * Compared by SQLiteOpenHelper with the version stored in the file; a higher value here makes
     * it call onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;
    /**
     * The application context the shared instance was built from, compared by identity so that a
     * new application object gets a new helper.
     */
    private static Context instanceContext;

    /** The one helper of the application (made anew only if the application object changes). */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Taking the application context keeps the shared helper from holding on to an activity or
        // service that passed itself in.
        Context appContext = context.getApplicationContext();
        // The helper is rebuilt only on the first call or when the application context differs
        // from the one it was made with; every other call returns the same object.
        if (instance == null || instanceContext != appContext) {
            instance = new DatabaseHelper(appContext);
            instanceContext = appContext;
        }
        return instance;
    }

    /**
     * Public, so a helper can also be built apart from the shared instance.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns _id; disabled, specific_times and show_ad become 0 when an insert leaves
        // them out, while every other column without a default stays NULL.
        db.execSQL("CREATE TABLE rules ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "received_message TEXT, "
                + "reply_message TEXT, "
                + "recipients TEXT, "
                + "contacts TEXT, "
                + "ignored_contacts TEXT, "
                + "reply_delay TEXT, "
                + "reply_delay_max TEXT, "
                + "multiple_reply_delay TEXT, "
                + "multiple_reply_delay_max TEXT, "
                + "disabled INTEGER DEFAULT 0, "
                + "pattern_matching TEXT, "
                + "multiple_replies TEXT, "
                + "specific_times INTEGER DEFAULT 0, "
                + "monday TEXT, tuesday TEXT, wednesday TEXT, thursday TEXT, friday TEXT, saturday TEXT, sunday TEXT, "
                + "pause_type TEXT, "
                + "pause_value INTEGER, "
                + "show_ad INTEGER DEFAULT 0, "
                + "subrule_of INTEGER, "
                + "go_to_rule INTEGER, "
                + "req_screen_off INTEGER, "
                + "req_charging INTEGER, "
                + "req_silent INTEGER, "
                + "req_do_not_disturb INTEGER, "
                + "req_car_mode INTEGER, "
                + "prev_rule_timeout INTEGER, "
                + "priority_alert INTEGER, "
                + "probability REAL, "
                + "package_names TEXT, "
                + "label TEXT, "
                + "order_id2 REAL)");
        // received_count and reply_count start at 0, so a new contact row can be incremented
        // without a NULL check.
        db.execSQL("CREATE TABLE contacts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contact_name TEXT, "
                + "is_group INTEGER DEFAULT 0, "
                + "is_test_chat INTEGER, "
                + "received_count INTEGER DEFAULT 0, "
                + "reply_count INTEGER DEFAULT 0, "
                + "last_notification_timestamp INTEGER, "
                + "last_notification_first_post_timestamp INTEGER, "
                + "first_message_timestamp INTEGER, "
                + "last_message_timestamp INTEGER, "
                + "first_reply_timestamp INTEGER, "
                + "last_reply_timestamp INTEGER, "
                + "cleverbot_cs TEXT)");
        // is_group, multiple_reply_number and is_test_message default to 0; the remaining columns
        // are NULL unless an insert sets them.
        db.execSQL("CREATE TABLE reply_stats ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "messenger_package_name TEXT, "
                + "rule_id INTEGER, "
                + "timestamp INTEGER, "
                + "contact_name TEXT, "
                + "is_group INTEGER DEFAULT 0, "
                + "group_participant TEXT, "
                + "received_message TEXT, "
                + "reply_message TEXT, "
                + "multiple_reply_number INTEGER DEFAULT 0, "
                + "priority INTEGER, "
                + "received_count INTEGER, "
                + "is_test_message INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE rule_executed ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sender TEXT, "
                + "rule_id INTEGER, "
                + "message_count INTEGER, "
                + "timestamp INTEGER)");
        // order_id is REAL, and the answer replacements screen sorts by this column.
        db.execSQL("CREATE TABLE answer_replacements ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "replacement TEXT, "
                + "order_id REAL)");
    }

    /**
     * Runs only when DATABASE_VERSION is higher than the version stored in the file; as it stands
     * it changes no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
