/*
 * Drives the in-app test chat end to end under Robolectric. Two rules answering "hi" are stored,
 * one marked "g" and one "c". The send helper types a message into TestActivity, takes the
 * notification it posts and feeds it to NotificationReceiver, then reads back the reply bubble.
 * The helper is called once in the mode the chat opens in, which gets the "c" rule's reply. It is
 * called again after the switch to group, which gets the "g" rule's reply.
 */
package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatMessage;

/** The test chat: a typed message goes through the listener service and the rule's reply comes back as a bubble. */
@RunWith(RobolectricTestRunner.class)
public class TestChatTest {

    @Test
    public void typedMessageGetsTheRulesReplyAsBubble() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = EngineTest.freshDatabase(app);
        EngineTest.rule(db, 1, "none", "hi", "group-hi", "g", "single");
        EngineTest.rule(db, 2, "none", "hi", "user-hi", "c", "single");
        NotificationReceiver service = Robolectric.buildService(NotificationReceiver.class).create().get();
        TestActivity chat = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Runs work already posted to the main looper, so the service and the chat screen have
        // finished setting up before the first message is sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("user-hi", send(app, service, chat, "hi"));
        // The bubble just before the reply is the one that was sent; the test expects it to carry
        // type 2, while the reply carries type 1.
        assertEquals(2, ((ChatMessage) chat.messages.get(chat.messages.size() - 2)).getType());

        shadowOf(chat).clickMenuItem(R.id.action_switch_to_group);
        assertEquals("group-hi", send(app, service, chat, "hi"));
        // Two replies have been produced, yet the daily reply counter is still 0, so replies in
        // the test chat are kept out of that count.
        assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(app).getLong("reply_count_day", 0));
    }

    /** Types and sends {@code text}, hands the test notification to the listener and returns the last bubble (an incoming one). */
    private static String send(Application app, NotificationReceiver service, TestActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send_message_button).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat posts its test notification under id 735799. Reading it back from the shadow
        // manager and passing it to onNotificationPosted stands in for the system delivering it to
        // the listener.
        Notification posted = shadowOf(nm).getNotification(735799);
        assertNotNull(posted);
        service.onNotificationPosted(EngineTest.sbn(app.getPackageName(), 735799, posted));
        // The reply work is drained before the bubble list is read, so the reply is already in the
        // list when the last bubble is checked.
        EngineTest.drain(service);
        ChatMessage last = (ChatMessage) chat.messages.get(chat.messages.size() - 1);
        assertEquals(1, last.getType());
        return last.getText();
    }
}
