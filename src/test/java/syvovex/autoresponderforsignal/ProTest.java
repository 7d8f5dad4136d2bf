package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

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

@RunWith(RobolectricTestRunner.class)
public class ProTest {

    @Before
    public void setUp() {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts Pro and waits until Play has answered the billing setup. */
    private static Pro startPro() throws Exception {
        Pro pro = Robolectric.buildActivity(Pro.class).setup().get();
        BillingManager manager = (BillingManager) field(pro, "billingClient");
        for (int i = 0; i < 100 && manager.getResponseCode() == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return pro;
    }

    @Test
    public void proShowsBillingUnavailableAndOpensNoFlow() throws Exception {
        Pro pro = startPro();
        assertEquals(3, ((BillingManager) field(pro, "billingClient")).getResponseCode());
        assertFalse(((PurchaseState) field(pro, "billingHelper")).hasActiveSubscription());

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
        assertTrue(pro.isFinishing());
    }

    @Test
    public void pushMessageBecomesNotification() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Hello");
        b.putString("gcm.n.body", "News body");
        b.putString("play", "com.example.app");
        b.putString("www", "https://example.org/page");
        service.onMessageReceived(new RemoteMessage(b));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(nm.getNotificationChannel(n.getChannelId()) != null);
        // "www" wins over "play"
        assertEquals("https://example.org/page", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }
}
