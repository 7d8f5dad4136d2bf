package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android starts FirebaseApp through its init provider at process start; Robolectric runs no providers.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        db = DatabaseHelper.getInstance(app).getWritableDatabase();
    }

    private long insertRule(String received, String reply, Integer subruleOf, double order) {
        ContentValues cv = new ContentValues();
        cv.put("received_message", received);
        cv.put("reply_message", reply);
        cv.put("multiple_replies", "single");
        cv.put("disabled", 0);
        cv.put("order_id2", order);
        if (subruleOf != null) {
            cv.put("subrule_of", subruleOf);
        }
        return db.insert("rules", null, cv);
    }

    private RecyclerView startList(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rules_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void topLevelRulesAreListedInOrder() {
        insertRule("second", "B", null, 2);
        long parent = insertRule("first", "A", null, 1);
        insertRule("child", "C", (int) parent, 3);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = startList(activity);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("first", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.received_message)).getText().toString());
        assertEquals("second", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.received_message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_empty_view).getVisibility());
    }

    @Test
    public void circleWritesDisabled() {
        long id = insertRule("hello", "hi", null, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = startList(activity);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_main_card_toggle).performClick();
        Cursor c = db.rawQuery("SELECT disabled FROM rules WHERE _id = ?", new String[]{Long.toString(id)});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void switchCreatesAndRemovesPausedFile() {
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReceiver.class).flattenToString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.enableSwitch.isChecked());

        activity.enableSwitch.performClick();
        assertTrue(app.getFileStreamPath("paused").exists());

        activity.enableSwitch.performClick();
        assertFalse(app.getFileStreamPath("paused").exists());
    }
}
