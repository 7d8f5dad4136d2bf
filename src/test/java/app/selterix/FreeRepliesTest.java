/*
 * Robolectric tests of the free-replies dialog. setUp resets the static ad and consent state,
 * loads the remote config defaults and shows SelteRixDialog over a bare activity. Each test then
 * clicks one button and checks the stored "dmnds" balance and the last broadcast.
 */
package app.selterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import syvovex.autoresponderforsignal.R;
import utils.ConsentState;

@RunWith(RobolectricTestRunner.class)
public class FreeRepliesTest {
    private Application app;
    private SelteRixDialog dialog;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics live for the whole test process, so they are reset before every test so
        // that no test sees another's ads or consent.
        ConsentState.obtained = false;
        AdConfig.adsEnabled = false;
        AdManager.rewardedAd = null;
        AdManager.interstitialAd = null;
        AdManager.rewardLoading = false;
        AdManager.rewardedLoadTime = 0;
        AdManager.interstitialLoadTime = 0;
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        rc.setDefaultsAsync(R.xml.remote_config_defaults);
        // setDefaultsAsync finishes later, so this polls up to 100 times with 20 ms pauses, about
        // 2 s in all, idling the main looper until free_replies_enabled reads true. If it never
        // does, the loop just ends.
        for (int i = 0; i < 100 && !rc.getBoolean("free_replies_enabled"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dialog = new SelteRixDialog(activity, rc);
        dialog.show();
        // Idling runs the work that show posted, so the dialog's views are ready before the tests
        // click them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the newest broadcast is UPDATE_FREE_REPLIES, and returns -1 if it has no
     * diamonds extra.
     */
    private long broadcastDiamonds() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(app.getPackageName() + ".UPDATE_FREE_REPLIES", last.getAction());
        return last.getLongExtra("diamonds", -1);
    }

    @Test
    public void collectRaisesBalanceAndBroadcastsIt() {
        // setUp set this flag to false, so the assertion checks that showing the dialog set it.
        assertTrue(ConsentState.obtained);
        dialog.getDialog().findViewById(R.id.collect).performClick();
        long collected = PreferenceManager.getDefaultSharedPreferences(app).getLong("dmnds", 0);
        // The balance starts at 0, so one collect is expected to add exactly 5.
        assertEquals(5, collected);
        assertEquals(5, broadcastDiamonds());
        assertEquals("5", ((TextView) dialog.getDialog().findViewById(R.id.reply_count)).getText().toString());
        // the cooldown locks the button
        assertTrue(!dialog.getDialog().findViewById(R.id.collect).isEnabled());
    }

    @Test
    public void watchedAdRewardIsAdded() {
        TextView watch = dialog.getDialog().findViewById(R.id.watch_ad);
        assertEquals(app.getString(R.string.watch_ad), watch.getText().toString());
        // No ad is loaded and ads are disabled, yet a click is expected to credit one diamond and
        // count one watched video.
        watch.performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong("dmnds", 0));
        assertEquals(1, broadcastDiamonds());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getLong("videos_watched_temp", 0));
    }
}
