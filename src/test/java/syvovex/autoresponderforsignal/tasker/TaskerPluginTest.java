/*
 * Acts as the automation host against the plug-in. Tests build setting bundles with TaskerBundles
 * and deliver them to FireReceiver, either directly or as ordered broadcasts. They then check the
 * rules table, the "paused" file and the broadcast handed on to the reply engine. Condition
 * queries carry event data, to see which saved rule id is satisfied and which variables come back.
 * The edit screens are opened both unpaid, to reach the Pro dialog, and paid, by feeding a yearly
 * purchase into their license checker. Within a test, each check reads the state that the previous
 * fire left in the database or files.
 */
package syvovex.autoresponderforsignal.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.billing.PurchaseState;
import app.tasker.TaskerBundles;
import database.DatabaseHelper;
import syvovex.autoresponderforsignal.MainActivity;
import syvovex.autoresponderforsignal.Pro;
import syvovex.autoresponderforsignal.R;
import syvovex.autoresponderforsignal.Tasker;
import syvovex.autoresponderforsignal.tasker.receiver.FireReceiver;
import syvovex.autoresponderforsignal.tasker.ui.EditActivityAction;
import syvovex.autoresponderforsignal.tasker.ui.EditActivityEvent;

/** The host's side of the plug-in protocol, played by the test. */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {

    /**
     * This prefix is put in front of the plug-in's own extra keys inside a bundle. The reply test
     * sets STRING_RANDOM_MESSAGE_ID, STRING_DIRECT_REPLY and STRING_GO_TO_RULE_ID under it, and
     * the replace-keys check looks for STRING_RULE_ID.
     */
    private static final String P = "syvovex.autoresponderforsignal.tasker.extra.";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    /**
     * These are the host capability flags sent with a fire, query or edit intent. Each test sets
     * its own value: 2, 4 or 8 | 32.
     */
    private static final String CAPS = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    /**
     * The returned variables travel under this key, inside the result extras of the ordered
     * broadcast.
     */
    private static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every free-text argument of buildRuleBundle is filled with "" and the other arguments are
     * fixed, so tests vary only the action, rule id, received text and reply text.
     */
    private Bundle ruleBundle(String action, String ruleId, String received, String reply) {
        String[] f = new String[29];
        java.util.Arrays.fill(f, "");
        // The literal "%random_message_id" is left for the host to replace with the event's id;
        // the reply test does that replacement itself with "77".
        return TaskerBundles.buildRuleBundle(app, action, ruleId, received, reply, f[0], f[1], "b", "single",
            "0", f[2], f[3], f[4], f[5], f[6], f[7], f[8], "5", f[9], f[10], f[11], "normal", f[12], f[13],
            "0", "0", "0", "0", "0", "0", "0", f[14], "%random_message_id", f[15], f[16]);
    }

    /**
     * FireReceiver.onReceive is called directly instead of through a broadcast. Idling the main
     * looper afterwards runs anything the receiver posted, so the assertions that follow see its
     * effect.
     */
    private void fire(Bundle bundle) {
        new FireReceiver().onReceive(app, new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
            .putExtra(BUNDLE, bundle));
        ShadowLooper.idleMainLooper();
    }

    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance(app).getWritableDatabase();
    }

    private String column(long id, String column) {
        // Reads one column of the rule row with this _id, and returns null when no such row
        // exists; the delete checks rely on this null.
        try (Cursor c = db().query("rules", new String[]{column}, "_id = ?", new String[]{Long.toString(id)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Sends an ordered broadcast the way the host does and returns the last receiver's result. */
    private Object[] ordered(Intent intent) {
        // Slot 0 receives the final result code and slot 1 the returned variables bundle, both
        // filled in by the last receiver of the ordered broadcast.
        final Object[] result = new Object[2];
        // Limiting the intent to the app's package means only the plug-in's own receivers answer,
        // before the final receiver collects the result.
        app.sendOrderedBroadcast(intent.setPackage(app.getPackageName()), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultCode();
                // getResultExtras(true) gives an empty bundle when no receiver set any extras, so
                // a missing variables bundle reads as null instead of failing.
                result[1] = getResultExtras(true).getBundle(VARIABLES);
            }
        }, null, 0, null, null);
        // The ordered chain, including the final receiver, runs only while the main looper is
        // idled, so the result array stays empty until this call.
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void fireActionsChangeRulesPauseAndHandReplyToEngine() {
        // add_rule, with the host asking for returned variables: the new row id comes back
        Object[] added = ordered(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
            .putExtra(CAPS, 2).putExtra(BUNDLE, ruleBundle("add_rule", "", " Hello ", "Hi there")));
        assertEquals(Activity.RESULT_OK, added[0]);
        // The new row id comes back as the string variable %rule_id_action, and parsing it gives
        // the id used for every later check.
        long id = Long.parseLong(((Bundle) added[1]).getString("%rule_id_action"));
        // " Hello " is stored as "hello", so received text is trimmed and lowercased, while "Hi
        // there" stays as given.
        assertEquals("hello", column(id, "received_message"));
        assertEquals("Hi there", column(id, "reply_message"));
        // getString reads the flag as text, so an enabled rule shows "0" and a disabled one shows
        // "1".
        assertEquals("0", column(id, "disabled"));

        fire(ruleBundle("disable_rule", Long.toString(id), "", ""));
        assertEquals("1", column(id, "disabled"));
        fire(ruleBundle("enable_rule", Long.toString(id), "", ""));
        assertEquals("0", column(id, "disabled"));
        // Toggling from enabled ("0") sets the flag to "1".
        fire(ruleBundle("toggle_rule", Long.toString(id), "", ""));
        assertEquals("1", column(id, "disabled"));

        // Editing replaces both texts, and the received text is lowercased again: "Bye" becomes
        // "bye".
        fire(ruleBundle("edit_rule", Long.toString(id), "Bye", "See you"));
        assertEquals("bye", column(id, "received_message"));
        assertEquals("See you", column(id, "reply_message"));

        fire(ruleBundle("delete_rule", Long.toString(id), "", ""));
        // Once the row is deleted, reading its _id gives null.
        assertEquals(null, column(id, "_id"));
        fire(ruleBundle("toggle_rule", Long.toString(id), "", "")); // a deleted rule: nothing to toggle
        assertEquals(null, column(id, "_id"));

        fire(TaskerBundles.buildSimpleBundle(app, "pause"));
        // The paused state is the existence of a file named "paused" in the app's files directory.
        // Toggling from unpaused creates that file again.
        assertTrue(app.getFileStreamPath("paused").exists());
        fire(TaskerBundles.buildSimpleBundle(app, "unpause"));
        assertFalse(app.getFileStreamPath("paused").exists());
        fire(TaskerBundles.buildSimpleBundle(app, "toggle"));
        assertTrue(app.getFileStreamPath("paused").exists());

        // the reply for the message the engine is waiting on (id replaced by the host)
        Bundle reply = ruleBundle("reply", "", "", "");
        // The host would have replaced the "%random_message_id" placeholder with the event's id;
        // the test writes "77" in its place.
        reply.putString(P + "STRING_RANDOM_MESSAGE_ID", "77");
        reply.putString(P + "STRING_DIRECT_REPLY", "On my way");
        reply.putString(P + "STRING_GO_TO_RULE_ID", "3");
        fire(reply);
        Intent handed = null;
        // The engine waits for a broadcast whose action ends in its message id, so only the intent
        // for message 77 matches; if several match, the last one is kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".TASKER_REPLY.77").equals(i.getAction())) handed = i;
        }
        assertNotNull(handed);
        // The handed-on intent is limited to the app's own package.
        assertEquals(app.getPackageName(), handed.getPackage());
        assertEquals("On my way", handed.getStringExtra("reply"));
        assertEquals("3", handed.getStringExtra("go_to_rule_id"));
    }

    @Test
    public void queryIsSatisfiedOnlyForTheSavedRuleAndReturnsVariables() {
        Bundle event = new Bundle();
        // The event's rule_id "12" is compared with the rule saved in the bundle; the message and
        // random_message_id fields come back as variables.
        event.putString("rule_id", "12");
        event.putString("message", "hello");
        event.putString("random_message_id", "99");
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
            .putExtra(CAPS, 4)
            .putExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA", event)
            .putExtra(BUNDLE, TaskerBundles.buildSimpleBundle(app, "12"));
        Object[] result = ordered(query);
        // 16 and 17 are the plug-in protocol's result codes for a satisfied and an unsatisfied
        // condition. A rule saved as "12" matches the event for rule 12.
        assertEquals(16, result[0]);
        assertEquals("hello", ((Bundle) result[1]).getString("%message"));
        assertEquals("99", ((Bundle) result[1]).getString("%random_message_id"));

        query.putExtra(BUNDLE, TaskerBundles.buildSimpleBundle(app, "13"));
        // The same event checked against a saved rule "13" is not satisfied.
        assertEquals(17, ordered(query)[0]);
        query.putExtra(BUNDLE, TaskerBundles.buildSimpleBundle(app, "all_rules"));
        // A condition saved as "all_rules" is satisfied by an event from any rule.
        assertEquals(16, ordered(query)[0]);
    }

    /** Lets the billing client's answer (it may come from its own thread) reach the main looper. */
    private static void settle() {
        // Idles the looper and then sleeps 20 ms, giving a callback from another thread time to
        // post before the next idle. An interrupt is rethrown unchecked.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private AlertDialog awaitDialog() {
        // Polls up to 50 times, about one second of sleeps plus looper work. If no dialog appears
        // it returns null, and assertNotNull then reports the screen's name.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            settle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unpaidEditScreensShowTheDialogLeadingToPro() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(EditActivityAction.class, EditActivityEvent.class)) {
            // Clearing the recorded dialogs keeps the first screen's dialog from being mistaken
            // for the second screen's.
            ShadowAlertDialog.reset();
            Activity activity = Robolectric.buildActivity(screen,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
            AlertDialog dialog = awaitDialog();
            assertNotNull(screen.getSimpleName(), dialog);
            assertEquals(app.getString(R.string.tasker_pro_req), shadowOf(dialog).getMessage().toString());
            // The positive button must open MainActivity with show_purchase_dialog set and finish
            // the edit screen; all three outcomes are checked.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("show_purchase_dialog", false));
            assertTrue(activity.isFinishing());
        }
    }

    private EditActivityAction paidActionScreen() {
        EditActivityAction activity = Robolectric.buildActivity(EditActivityAction.class,
            new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(CAPS, 8 | 32)).setup().get();
        // test-only: the purchases query reports an active yearly subscription
        PurchaseState state = ReflectionHelpers.getField(activity, "licenseChecker");
        state.getPurchaseListener().onPurchasesQueried(BillingResult.newBuilder().setResponseCode(0).build(),
            Collections.singletonList(purchase()));
        return activity;
    }

    @Test
    public void paidActionScreenReturnsBundleBlurbTimeoutAndReplaceKeys() {
        EditActivityAction activity = paidActionScreen();
        // Choosing pause sets the screen's result intent, which the following lines read.
        activity.findViewById(R.id.pause).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("pause", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        // A requested timeout of 30000 ms is asked of the host.
        assertEquals(30000, result.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
        Bundle saved = result.getBundleExtra(BUNDLE);
        // The replace keys list the rule-id key, so the host substitutes variables in that field
        // before firing.
        assertTrue(saved.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS").contains(P + "STRING_RULE_ID"));
        // Firing the bundle exactly as the screen saved it must pause the responder, proving it is
        // a complete bundle.
        fire(saved);
        assertTrue(app.getFileStreamPath("paused").exists());
    }

    @Test
    public void infoScreenOpensHostStorePageAndProWhileUnpaid() {
        Tasker activity = Robolectric.buildActivity(Tasker.class).setup().get();
        // The premium button turns visible only after the unpaid state has been reported, so the
        // test polls for it the same way awaitDialog does.
        for (int i = 0; i < 50 && activity.findViewById(R.id.premium).getVisibility() != View.VISIBLE; i++) {
            settle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium).getVisibility());
        activity.findViewById(R.id.tasker_automation).performClick();
        // The automation button opens a store page whose address ends with the host app's package
        // id.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=net.dinglisch.android.taskerm"));
        activity.findViewById(R.id.premium).performClick();
        assertEquals(Pro.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editingAListedRuleThroughTheFormUpdatesItWhenFired() {
        ContentValues row = new ContentValues();
        row.put("received_message", "hi");
        row.put("reply_message", "hello");
        // The value in multiple_replies must come back from the form under the extra name
        // "multiple_answers".
        row.put("multiple_replies", "dialogflow");
        row.put("order_id2", 1);
        // The row is inserted directly, and the id that insert returns is what the form is opened
        // with, cast to int.
        long id = db().insert("rules", null, row);

        EditActivityAction action = paidActionScreen();
        TaskerAddEditRule form = Robolectric.buildActivity(TaskerAddEditRule.class, new Intent(app, TaskerAddEditRule.class)
            .putExtra("data", "edit_rule").putExtra("position", 0).putExtra("id", (int) id)).setup().get();
        form.findViewById(R.id.tasker_rule_save).performClick();
        Intent fields = shadowOf(form).getResultIntent();
        assertEquals(Long.toString(id), fields.getStringExtra("id"));
        assertEquals("dialogflow", fields.getStringExtra("multiple_answers"));
        // Changing the reply text in the form's result stands in for the user editing the field.
        fields.putExtra("reply_message", "Hello again");

        // The form's result is handed back to the action screen as if the screen were returning
        // from it. The screen then sets its own result, carrying the blurb "edit_rule <id>" and
        // the bundle to fire.
        action.onActivityResult(2, Activity.RESULT_OK, fields);
        Intent result = shadowOf(action).getResultIntent();
        assertEquals("edit_rule " + id, result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        fire(result.getBundleExtra(BUNDLE));
        assertEquals("Hello again", column(id, "reply_message"));
        // Only the reply changed: the received text "hi" that was carried through the form is
        // kept.
        assertEquals("hi", column(id, "received_message"));
    }

    private static Purchase purchase() {
        try {
            // Builds a Purchase for product pro_yearly from JSON, marked acknowledged and given an
            // empty signature. The checked JSONException is rethrown unchecked.
            return new Purchase("{\"productIds\":[\"pro_yearly\"],\"purchaseState\":1,\"purchaseToken\":\"t\",\"acknowledged\":true}", "");
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
