/*
 * Shows a dialog where the user earns free replies, stored as the "dmnds" count in default shared
 * preferences, either by pressing a collect button on a timed cooldown or by watching rewarded
 * videos up to a per-period limit. show() runs the whole setup in order: it checks the remote
 * flag, asks for ad consent when needed, registers a connectivity receiver, builds and shows the
 * dialog, restores both cooldown timers from preference timestamps, then binds the click
 * listeners. Preferences, the remote-config values and the AdManager are shared by all the steps.
 * AdManager is handed this object, and onAdReady and onRewardedAdFailed update the video button.
 * release() ends the instance for good.
 */
package app.selterix;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import syvovex.autoresponderforsignal.R;

public class SelteRixDialog {

    /**
     * Assigned only in show() when consent is not yet granted; requestConsent reads it, so it is
     * reached only after that assignment.
     */
    private ConsentInformation consentInformation;
    private Activity activity;
    private Dialog dialog;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseAnalytics analytics;
    /**
     * Null until initAdServices runs with the feature on, and null again after release;
     * loadRewardedAd and updateAdUi skip their work while it is null.
     */
    private AdManager rewardedAdManager;

    /**
     * Reset to false on each show(); once a dismissed form leaves the status OBTAINED it becomes
     * true, which ends the requestConsent loop on its next round.
     */
    private boolean consentObtained = false;
    /**
     * True while the video countdown runs; updateAdUi checks it so the loading text does not
     * overwrite the countdown shown on the button.
     */
    private boolean videoOnCooldown = false;
    /**
     * Lets show() create analytics and the AdManager once per instance.
     */
    private boolean setupDone = false;
    //set when loading the ad failed; a connectivity change then retries
    private boolean waitingForConnection = false;

    /**
     * Set when a reward is granted while an ad covers the screen; showPendingReward plays the
     * effect later and clears it.
     */
    private boolean rewardPending;

    /**
     * These views are looked up in show() after the dialog is shown; they are null before the
     * first show() and after release().
     */
    TextView replyCountView;
    Button collectButton;
    Button watchAdButton;
    TextView watchAdRewardView;
    TextView collectRewardView;
    KonfettiView konfettiView;
    /**
     * Built at the end of show(); the collect click and showPendingReward start it on
     * konfettiView.
     */
    Party konfettiParty;

    /**
     * Only stores its arguments; preferences, the dialog and the ad services are created later by
     * show() and initAdServices.
     */
    public SelteRixDialog(Activity activity, FirebaseRemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        this.activity = activity;
    }
    /**
     * Needs the dialog shown and the view fields already looked up, so show() calls it after
     * findViewById.
     */
    private void bindListeners(){

        ImageView infoIcon = dialog.findViewById(R.id.info_free_replies);
        ImageView closeX = dialog.findViewById(R.id.close_x);

        closeX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ContextThemeWrapper gives this nested info dialog the same
                // MaterialAlertDialog style as the main dialog.
                new MaterialAlertDialogBuilder(new ContextThemeWrapper(activity, R.style.MaterialAlertDialog))
                        .setTitle(activity.getResources().getString(R.string.free_replies))
                        .setMessage(activity.getResources().getString(R.string.free_replies_info))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
                        }).show();
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true stores the current time as the cooldown start, so the button is
                // disabled at once and counts down the full collect_cooldown_seconds; with 3600 s
                // the text starts near 01:00:00.
                startCollectCooldown(true);

                //give reward
                addDiamonds(remoteConfig.getLong("collect_reward"));
                //if an ad is shown, the animation is played later by showPendingReward()
                if (rewardedAdManager.showInterstitialAd(activity)){
                    rewardPending = true;
                }else {
                    playRewardAnimation();
                    konfettiView.start(konfettiParty);
                }

                // Logged on every collect, whether or not an interstitial was shown.
                Bundle params = new Bundle();
                params.putString("content_type", "free_replies_collect");
                analytics.logEvent("free_replies_collect", params);
            }
        });

        watchAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click shows something only when an ad is already loaded; otherwise it just
                // falls through to updateAdUi, which requests a new load.
                if (rewardedAdManager.getRewardedAd() != null){
                    rewardedAdManager
                            .getRewardedAd()
                            .show(activity, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    //give reward
                                    addDiamonds(rewardItem.getAmount());
                                    //count the watched video
                                    refreshVideoAvailability(true);
                                    // This listener runs while the rewarded ad is still on screen,
                                    // so the animation is deferred in the same way as on the
                                    // collect path.
                                    rewardPending = true;

                                    Bundle params = new Bundle();
                                    params.putString("content_type", "free_replies_video");
                                    analytics.logEvent("free_replies_video", params);
                                }
                            });
                    // Cleared right after show() so the same ad object is not offered again.
                    rewardedAdManager.clearRewardedAd();
                }
                // With the ad cleared, this sets the loading text unless the video countdown is
                // running, and starts loading the next ad.
                updateAdUi();
            }
        });
    }

    /**
     * With first set, the current time becomes the cooldown start; otherwise the stored start is
     * resumed. A stored 0 (never collected) makes the difference larger than any cooldown, so the
     * method returns and the button stays enabled. Example: a 600 s cooldown that began 200 s ago
     * leaves 400000 ms on the timer.
     */
    private void startCollectCooldown(boolean first){
        long initialTime = prefs.getLong("collect_cooldown_time", 0);
        long time = initialTime;
        long timeDiff;

        if (first){
            time = System.currentTimeMillis();
            prefsEditor.putLong("collect_cooldown_time", time);
            prefsEditor.apply();
        }

        // When first is set the difference is about zero, so this returns only if
        // collect_cooldown_seconds is zero or less.
        timeDiff = System.currentTimeMillis() - time;
        //if the time diff is at least the cooldown, skip the cooldown
        if (timeDiff >= remoteConfig.getLong("collect_cooldown_seconds") * 1000){
            return;
        }

        // The button is disabled before the timer starts, so a second collect cannot happen during
        // the countdown.
        collectButton.setEnabled(false);
        collectButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
        collectButton.setTextColor(activity.getResources().getColor(R.color.textViewColor));
        collectRewardView.setVisibility(View.INVISIBLE);

        long remainingTime = remoteConfig.getLong("collect_cooldown_seconds") * 1000 - (System.currentTimeMillis() - time);

        // A 1000 ms interval refreshes the displayed countdown once per second.
        new CountDownTimer(remainingTime, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                // The timer can outlive the dialog; it cancels itself once the activity is gone,
                // finishing or the dialog is closed, and release() nulls activity to trigger this.
                if (activity == null || activity.isFinishing() || !dialog.isShowing()){
                    cancel();
                    return;
                }
                // Hours are not wrapped, minutes and seconds are; for example 3725000 ms gives 1
                // hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as 01:02:05.
                String time = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));

                collectButton.setText(time);
            }

            @Override
            public void onFinish() {
                if (activity == null || activity.isFinishing() || !dialog.isShowing()){
                    cancel();
                    return;
                }
                // Restores the enabled look that the start of the cooldown removed.
                collectButton.setEnabled(true);
                collectButton.setText(R.string.collect);
                collectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_accent, 0, 0,0);
                collectButton.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                collectRewardView.setVisibility(View.VISIBLE);

                //try to load the ad
                loadRewardedAd();
            }
        }.start();
    }

    /**
     * Returns true while the count of videos in the current period is below videos_until_wait;
     * otherwise it disables the video button and starts a countdown to the end of the period.
     * Passing true counts one watched video. Example: with a limit of 3, a stored count of 2
     * inside the period becomes 3, which is not below 3, so the countdown starts.
     */
    private boolean refreshVideoAvailability(boolean watched){
        long videoCooldownTime = prefs.getLong("video_cooldown_time", 0);
        long initialTime = videoCooldownTime;
        long timeDiff;
        long videosWatched = prefs.getLong("videos_watched_temp", 0);

        // A stored time of 0 gives a difference larger than any cooldown, so the first video ever
        // watched starts a new period.
        timeDiff = System.currentTimeMillis() - videoCooldownTime;
        //if the time diff is at least the cooldown, the cooldown period is over
        if (timeDiff >= remoteConfig.getLong("video_cooldown_seconds") * 1000){
            //no video watched: reset the counter
            if (!watched){
                videosWatched = 0;
                prefsEditor.putLong("videos_watched_temp", 0);
                prefsEditor.apply();
            }else {//video watched: start a new cooldown period, counted from zero
                // The period begins at this video; the counter set to zero here is raised to 1
                // just below.
                videosWatched = 0;
                initialTime = System.currentTimeMillis();
                prefsEditor.putLong("video_cooldown_time", initialTime);
                prefsEditor.apply();
            }
        }

        if (watched){
            videosWatched++;
            prefsEditor.putLong("videos_watched_temp", videosWatched);
            prefsEditor.apply();
        }

        //the user can still watch videos
        if (videosWatched < remoteConfig.getLong("videos_until_wait")){
            return true;
        }

        //limit reached: disable the button until the cooldown ends
        watchAdButton.setEnabled(false);
        watchAdButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
        watchAdButton.setTextColor(activity.getResources().getColor(R.color.textViewColor));
        watchAdRewardView.setVisibility(View.INVISIBLE);
        videoOnCooldown = true;

        // The remaining time is measured from the start of the period, not from the last video;
        // with a 3600 s cooldown whose period began 1000 s ago, 2600000 ms remain.
        long remainingTime = remoteConfig.getLong("video_cooldown_seconds") * 1000 - (System.currentTimeMillis() - initialTime);

        new CountDownTimer(remainingTime, 1000){
            @Override
            public void onTick(long millisUntilFinished) {
                // Same self-cancel rule as the collect timer.
                if (activity == null || activity.isFinishing() || !dialog.isShowing()){
                    cancel();
                    return;
                }
                String time = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));

                watchAdButton.setText(time);
            }

            @Override
            public void onFinish() {
                if (activity == null || activity.isFinishing() || !dialog.isShowing()){
                    cancel();
                    return;
                }
                // Ending the cooldown clears the flag first so that updateAdUi below may set the
                // loading text.
                videoOnCooldown = false;
                watchAdButton.setEnabled(true);
                watchAdButton.setText(R.string.watch_ad);
                watchAdButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.movie, 0, 0,0);
                watchAdButton.setTextColor(activity.getResources().getColor(R.color.colorAccent));
                watchAdRewardView.setVisibility(View.VISIBLE);

                //reset the counter
                prefsEditor.putLong("videos_watched_temp", 0);
                prefsEditor.apply();
                // Resets the label according to whether an ad is loaded and requests a new one.
                updateAdUi();
            }
        }.start();

        return false;
    }
    /**
     * Shows the collect reward from remote config as "+N", the same value the collect click adds.
     */
    private void setCollectRewardText(){
        collectRewardView.setText("+" + remoteConfig.getLong("collect_reward"));
    }

    /**
     * The three values 1, 1.3, 1 grow the count by 30% and back within one 500 ms run; nothing
     * happens if the view is null.
     */
    private void playRewardAnimation(){
        if (replyCountView != null){
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.3f, 1f);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.3f, 1f);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(replyCountView, scaleX, scaleY);
            anim.setDuration(500);
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.start();
        }
    }

    /**
     * Adds the reward to the stored total, shows the new total and broadcasts it inside the app;
     * example: 40 stored plus 5 gives 45, which is written, displayed and sent as the "diamonds"
     * extra.
     */
    private void addDiamonds(long collectReward){
        long currentDmnds = prefs.getLong("dmnds", 0);
        long newDmnds = currentDmnds + collectReward;
        prefsEditor.putLong("dmnds", newDmnds);
        prefsEditor.apply();

        // Does nothing when the dialog is null.
        updateReplyCount(newDmnds);

        Intent broadcast = new Intent(activity.getPackageName() + ".UPDATE_FREE_REPLIES");
        broadcast.putExtra("diamonds", newDmnds);
        // Setting the package limits delivery of the broadcast to receivers in this app.
        broadcast.setPackage(activity.getPackageName());
        activity.sendBroadcast(broadcast);
    }

    /**
     * After each form closes this calls itself again. The loop ends only through the early return:
     * when consentObtained is set, the consent status is NOT_REQUIRED, or no form comes back.
     */
    private void requestConsent(){
        // Each round loads a fresh form; a load failure reaches the empty failure listener, which
        // also ends the loop.
        UserMessagingPlatform.loadConsentForm(activity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(@Nullable ConsentForm consentForm) {
                //don't show the form if it isn't needed or we already have the consent
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED || consentObtained || consentForm == null){
                    return;
                }
                consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(@Nullable FormError formError) {
                        // Handle dismissal by reloading form.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                            // Consent is marked as granted and ads are set up before the flag
                            // stops the loop, so the next round returns early.
                            AdConsent.setGranted(true);
                            AdConfig.initAds(activity);
                            Log.d("consentStatus", "obtained");
                            consentObtained = true;
                            // The consent form can outlive the dialog, so the ad button is touched
                            // only while the activity is alive and the dialog is showing.
                            if (activity != null && !activity.isFinishing() && dialog.isShowing()){
                                loadRewardedAd();
                                //replace the text to "video ad" etc.
                                updateAdUi();
                            }
                        }
                        // Called on every dismissal, whatever the status; if consent is still
                        // missing the form is shown again.
                        requestConsent();
                    }
                });
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(@Nullable FormError requestConsentError) {
            }
        });
    }

    /**
     * Unlike updateAdUi, this only asks for an ad and changes no text or flags.
     */
    private void loadRewardedAd(){
        if (rewardedAdManager != null){
            rewardedAdManager.loadRewardedAd();
        }
    }

    /**
     * Clears the connection wait so the receiver retries only once per failure, starts a load,
     * then sets the label from the ad already held: loading text when none is held and no
     * countdown runs, or the watch text with the ad's reward amount when one is held.
     */
    private void updateAdUi(){
        if (rewardedAdManager != null){
            waitingForConnection = false;
            rewardedAdManager.loadRewardedAd();
            if (!videoOnCooldown && rewardedAdManager.getRewardedAd() == null){
                watchAdButton.setText(R.string.loading);
                watchAdRewardView.setText("");
            }else if (rewardedAdManager.getRewardedAd() != null) {
                watchAdButton.setText(R.string.watch_ad);
                if (rewardedAdManager.getRewardedAd().getRewardItem() != null){
                    watchAdRewardView.setText("+" + rewardedAdManager.getRewardedAd().getRewardItem().getAmount());
                }
            }
        }
    }

    /**
     * The flag is cleared even when no reward was pending, so each granted reward plays its effect
     * at most once.
     */
    public void showPendingReward(){
        if (rewardPending){
            playRewardAnimation();
            if (konfettiView != null){
                konfettiView.start(konfettiParty);
            }
        }
        rewardPending = false;
    }

    /**
     * Does nothing before show() or after release(), when dialog is null. Error code 3 gets the
     * no-video text; any other code gets the no-connection text and arms the receiver retry.
     */
    public void onRewardedAdFailed(LoadAdError loadAdError) {
        if (dialog != null){
            //no ad available
            if (loadAdError.getCode() == 3){
                watchAdButton.setText(R.string.no_video_available);
            }else {
                watchAdButton.setText(R.string.no_connection);
                //retry when the connection is on again
                waitingForConnection = true;
            }
        }
    }

    /**
     * Guarded on dialog like onRewardedAdFailed; the amount is shown only if the loaded ad reports
     * a reward item.
     */
    public void onAdReady() {
        if (dialog != null){
            watchAdButton.setText(R.string.watch_ad);
            if (rewardedAdManager.getRewardedAd().getRewardItem() != null){
                watchAdRewardView.setText("+" + rewardedAdManager.getRewardedAd().getRewardItem().getAmount());
            }
        }
    }

    /**
     * Reacts to CONNECTIVITY_ACTION: when Wi-Fi or mobile data is connected, no ad is held and an
     * earlier load failed with a code other than 3, it calls updateAdUi once, which clears
     * waitingForConnection again.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((wifiNetwork != null && wifiNetwork.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected())){
                if (rewardedAdManager != null && rewardedAdManager.getRewardedAd() == null){
                    //if we're waiting for connection, just try once now
                    if (waitingForConnection) {
                        updateAdUi();
                    }
                }
            }
        }
    };

    /**
     * Guarded on dialog so calls before show() or after release() do nothing.
     */
    public void updateReplyCount(long newReplyCount){
        if (dialog == null){
            return;
        }
        replyCountView.setText(String.valueOf(newReplyCount));
    }

    /**
     * Returns early when the feature is off, the activity is gone or finishing, or the dialog is
     * already showing, so the receiver is not registered again for a dialog on screen.
     */
    public void show() {
        if (!remoteConfig.getBoolean("free_replies_enabled")){
            return;
        }
        if (activity == null || activity.isFinishing() || (dialog != null && dialog.isShowing())){
            return;
        }

        if (!setupDone){
            initAdServices();
        }
        //consent
        consentObtained = false;
        // The consent request runs in the background; its callbacks may fire after the dialog
        // below is shown.
        if (!AdConsent.isGranted(activity)){
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    // Set tag for under age of consent. false means users are not under age
                    // of consent.
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            consentInformation.requestConsentInfoUpdate(activity, params,
                    new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            // Both OBTAINED and NOT_REQUIRED count as granted and set up ads
                            // without a form.
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ||
                                    consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED){
                                AdConsent.setGranted(true);
                                AdConfig.initAds(activity);
                                Log.d("consentStatus", "obtained2");
                            }

                            //load the consent form if one is available
                            if (consentInformation.isConsentFormAvailable()) {
                                requestConsent();
                            }
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(@Nullable FormError requestConsentError) {
                            // Consent gathering failed.
                        }
                    });
        }

        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // keeps other apps from sending to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        }else {
            activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // The ad load starts before the dialog is built so it can finish sooner.
        loadRewardedAd();

        // Preferences are obtained here, so the timers, addDiamonds and refreshVideoAvailability
        // depend on show() having run first.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

        // Cancelable, so back and outside taps close the dialog; the timers then stop on their
        // next tick because isShowing() is false.
        dialog = new MaterialAlertDialogBuilder(new ContextThemeWrapper(activity, R.style.MaterialAlertDialog))
                .setView(R.layout.dialog_free_replies)
                .setCancelable(true)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The dialog is shown before the views are looked up, because an AlertDialog sets up its
        // content view when it is first shown.
        dialog.show();

        replyCountView = dialog.findViewById(R.id.reply_count);
        collectButton = dialog.findViewById(R.id.collect);
        watchAdButton = dialog.findViewById(R.id.watch_ad);
        watchAdRewardView = dialog.findViewById(R.id.reward_watch_ad);
        collectRewardView = dialog.findViewById(R.id.reward_collect);
        konfettiView = dialog.findViewById(R.id.konfettiView);

        // Passing false resumes a cooldown from the stored time instead of restarting it.
        startCollectCooldown(false);
        //update the ad button only if we still have some videos to watch
        if (refreshVideoAvailability(false)) {
            //replace the text to "video ad" etc. because we can watch ad
            updateAdUi();
       }//if we're on cooldown, don't change anything

        long replyCount = prefs.getLong("dmnds", 0);
        updateReplyCount(replyCount);

        // Listeners are bound only after every view field is set, since the handlers use them.
        bindListeners();
        setCollectRewardText();

        // Cleared so a reward left from an earlier session is not replayed.
        rewardPending = false;
        // Emits up to 60 pieces over 1.5 s, aimed upward with a 90-degree spread from a band near
        // the bottom centre of the view, each living up to 7 s.
        EmitterConfig emitterConfig = new Emitter(1500L, TimeUnit.MILLISECONDS).max(60);
        konfettiParty = new PartyFactory(emitterConfig)
                .angle(270)
                .spread(90)
                .setSpeedBetween(10f, 27f)
                .timeToLive(7000L)
                .sizes(new Size(12, 5f, 0.2f))
                .colors(Arrays.asList(0xa864fd, 0x29cdff, 0x78ff44, 0xff718d, 0xfdff6a))
                .shapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE, new Shape.Rectangle(0.25f))
                .position(0.4, 0.9, 0.6, 1.0)
                .build();

        Bundle params = new Bundle();
        params.putString("content_type", "free_replies_dialog");
        analytics.logEvent("free_replies_dialog", params);
    }

    /**
     * After this, show() returns at once because activity is null, so a new instance is needed.
     * Running timers cancel themselves on their next tick.
     */
    public void release() {
        // Unlike dismiss(), this also unregisters the receiver and drops every reference.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        if (konfettiView != null){
            konfettiView.reset();
        }
        // The receiver may never have been registered, for example when show() returned early.
        // Unregistering it then throws.
        try {
            // Needs activity, so this comes before activity is set to null below.
            activity.unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {}

        // Nulling activity makes any running countdown cancel itself on its next tick.
        activity = null;
        dialog = null;
        replyCountView = null;
        collectButton = null;
        watchAdButton = null;
        watchAdRewardView = null;
        collectRewardView = null;
        rewardedAdManager = null;
        konfettiView = null;
        konfettiParty = null;
    }

    /**
     * Only hides the dialog; the receiver stays registered and all fields keep their values.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Null before the first show() and after release().
     */
    public Dialog getDialog() {
        return dialog;
    }


    /**
     * setupDone is only set when the feature is enabled, so show() keeps calling this while it is
     * off.
     */
    public void initAdServices() {
        if (!remoteConfig.getBoolean("free_replies_enabled")){
            return;
        }
        analytics = FirebaseAnalytics.getInstance(activity);
        // The AdManager is handed this dialog object, so it is created only once the feature flag
        // has been checked.
        rewardedAdManager = new AdManager(activity, this);

        setupDone = true;
    }
}
