/*
 * Robolectric tests for the Pro purchase screen, the push-message service, the About screen and
 * the legal notice. Each test drives the real activity or service and idles the main looper by
 * hand. Pro's private billing client and purchase state are read by reflection: the client is used
 * to wait for Play's setup answer, and the purchase state is fed a purchases answer. Billing setup
 * and the remote config fetch finish off the main thread, so some tests poll with short sleeps
 * until their result lands on the looper.
 */
package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import app.billing.BillingManager;
import app.billing.PurchaseState;
import utils.ConsentState;

@RunWith(RobolectricTestRunner.class)
public class ProTest {

    @Before
    public void setUp() {
        // Firebase keeps its apps per process, and a second default initializeApp would throw, so
        // the app is only created when none exists yet.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * Reads a private instance field from the object's own class only, since getDeclaredField does
     * not search superclasses; a renamed field makes the tests fail with NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts Pro and waits until Play has answered the billing setup. */
    private static Pro startPro() throws Exception {
        Pro pro = Robolectric.buildActivity(Pro.class).setup().get();
        BillingManager manager = (BillingManager) field(pro, "billingClient");
        // Polls at most 100 times, 20 ms apart (about 2 s), while the manager still reports -1.
        // Each pass idles the main looper so a posted setup callback can run. If no answer comes,
        // the loop ends quietly and the caller's assertions fail instead.
        for (int i = 0; i < 100 && manager.getResponseCode() == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pro;
    }

    @Test
    public void proShowsBillingUnavailableAndOpensNoFlow() throws Exception {
        Pro pro = startPro();
        // 3 is the billing library's BILLING_UNAVAILABLE code, and with it no subscription can be
        // active.
        assertEquals(3, ((BillingManager) field(pro, "billingClient")).getResponseCode());
        assertFalse(((PurchaseState) field(pro, "billingHelper")).hasActiveSubscription());

        // Without billing, tapping continue must only show the no-connection toast: no purchase
        // activity is started and Pro stays open.
        pro.findViewById(R.id.subscribe_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pro.getString(R.string.no_connection_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pro).getNextStartedActivity());
        assertFalse(pro.isFinishing());
    }

    @Test
    public void paidAnswerClosesPro() throws Exception {
        Pro pro = startPro();
        // Test-only: Play's purchases answer, as a subscriber's device would give it.
        Purchase yearly = new Purchase("{\"productIds\":[\"pro_yearly\"],\"purchaseState\":0,"
                + "\"purchaseToken\":\"tok\",\"autoRenewing\":true,\"acknowledged\":true}", "sig");
        ((PurchaseState) field(pro, "billingHelper")).getPurchaseListener().onPurchasesQueried(
                BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(yearly));
        // The listener is called directly on the test thread with response code 0 and one
        // pro_yearly purchase, which is enough for Pro to finish itself.
        assertTrue(pro.isFinishing());
    }

    @Test
    public void pushMessageBecomesNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle b = new Bundle();
        // RemoteMessage reads keys with the gcm.n. prefix as the notification part, so title and
        // body come from here; the plain keys "play" and "www" reach the service as data.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Hello");
        b.putString("gcm.n.body", "News body");
        b.putString("play", "com.example.app");
        b.putString("www", "https://example.org/page");
        service.onMessageReceived(new RemoteMessage(b));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, and its channel must exist in the manager,
        // because a notification on a missing channel is not shown on newer Android versions.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(nm.getNotificationChannel(n.getChannelId()) != null);
        // "www" wins over "play"
        assertEquals("https://example.org/page", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void aboutShowsVersionAndOpensItsPages() throws Exception {
        // ConsentState.obtained is static and lives across tests in the same process, so it is
        // reset before About is built.
        ConsentState.obtained = false;
        About about = Robolectric.buildActivity(About.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The version line is the version string resource, then ": ", then the package's
        // versionName; for example, versionName 1.2 gives a text ending in ": 1.2".
        assertEquals(about.getString(R.string.version) + ": " + version, ((TextView) about.findViewById(R.id.version)).getText().toString());

        // consent is required until the (stand-in) form has been shown from "change consent"
        View changeConsent = about.findViewById(R.id.change_consent);
        assertEquals(View.VISIBLE, changeConsent.getVisibility());
        changeConsent.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConsentState.obtained);

        // The mail card only shows a snackbar. Its action button then starts a SENDTO intent with
        // a bare "mailto:" URI and exactly one address in EXTRA_EMAIL.
        about.findViewById(R.id.contact_mail_cardView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        about.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        about.findViewById(R.id.licenses).performClick();
        Intent licences = shadowOf(about).getNextStartedActivity();
        // The started intent is used to build the licences activity itself, to check that its
        // title is the app's own licenses string.
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        assertEquals(about.getString(R.string.licenses),
                Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get().getTitle().toString());

        about.findViewById(R.id.legal_notice).performClick();
        assertEquals(LegalNotice.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legalNoticeShowsItsText() throws Exception {
        // No server is reached here: the fetch fails and the activated defaults are shown.
        LegalNotice notice = Robolectric.buildActivity(LegalNotice.class).setup().get();
        TextView content = notice.findViewById(R.id.content);
        // Waits up to 250 × 20 ms (about 5 s) for text to appear, because the config fetch ends
        // off the main thread and its callback only runs when the looper idles.
        for (int i = 0; i < 250 && content.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = FirebaseRemoteConfig.getInstance().getString("legal_notice");
        // The default text must hold at least one '#', so the comparison below proves that each
        // '#' is shown as a line break.
        assertTrue(text.contains("#"));
        assertEquals(text.replace("#", "\n"), content.getText().toString());
    }
}
