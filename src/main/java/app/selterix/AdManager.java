/*
 * Caches one interstitial ad and one rewarded ad in static fields, so every AdManager instance
 * sees the same ads and the same load state. The constructor drops any cached ad whose load
 * started more than adCacheTimeout ago and requests a fresh interstitial straight away; the
 * rewarded ad is requested only when loadRewardedAd is called. The outcome of a rewarded load goes
 * to the SelteRixDialog passed in, through onAdReady or onRewardedAdFailed. showInterstitialAd
 * hands out the interstitial once and then clears it. No load starts while AdConfig.adsEnabled is
 * false.
 */
package app.selterix;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

@SuppressWarnings("CanBeFinal")
public class AdManager
{
	private Context appContext;
	private SelteRixDialog callback;
	static InterstitialAd interstitialAd;

	static RewardedAd rewardedAd;
	static boolean rewardLoading;
	static long rewardedLoadTime;
	static long interstitialLoadTime;
	/**
	 * 10 * 60000 = 600000 ms. While the load times are still 0, the age check in the constructor
	 * passes, so the first instance resets both slots.
	 */
	static int adCacheTimeout = 10 * 60000; // cache ads for 10 mins
	public AdManager(Context context, SelteRixDialog callback)
	{
		appContext = context.getApplicationContext();
		this.callback = callback;

		// Destroy old Rewarded ad if more than 10 mins old
		if (System.currentTimeMillis() - rewardedLoadTime > adCacheTimeout) {
			// Clearing the flag lets loadRewardedAd send a new request even if an earlier one
			// never called back.
			rewardLoading = false;
			rewardedAd = null;
		}
		// Destroy old Interstitial ad if more than 10 mins old
		if (System.currentTimeMillis() - interstitialLoadTime > adCacheTimeout) {
			interstitialAd = null;
			loadInterstitialAd();
		}
	}

	public RewardedAd getRewardedAd() {
		return rewardedAd;
	}

	public void loadInterstitialAd()
	{
		if (interstitialAd == null && AdConfig.adsEnabled) {
			AdRequest adRequest = new AdRequest.Builder().build();
			InterstitialAd.load(appContext, "", adRequest,	new InterstitialAdLoadCallback() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					Log.d("SelteRixAdManager", loadAdError.getMessage());
					interstitialAd = null;
				}

				@Override
				public void onAdLoaded(InterstitialAd ad) {
					onInterstitialLoaded(ad);
				}

				public void onInterstitialLoaded(InterstitialAd ad) {
					interstitialAd = ad;
					Log.d("SelteRixAdManager", "InterstitialAd was loaded.");
				}
			});
			// The timestamp marks when the request was sent, not when the ad arrived, so cache age
			// counts from the request.
			interstitialLoadTime = System.currentTimeMillis();
		}
	}

	public void loadRewardedAd()
	{
		if (rewardLoading == false && rewardedAd == null && AdConfig.adsEnabled) {
			AdRequest adRequest = new AdRequest.Builder().build();
			RewardedAd.load(appContext, "", adRequest,	new RewardedAdLoadCallback() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					Log.d("SelteRixAdManager", loadAdError.getMessage());
					rewardedAd = null;
					rewardLoading = false;
					callback.onRewardedAdFailed(loadAdError);
				}

				@Override
				public void onAdLoaded(RewardedAd ad) {
					onRewardedLoaded(ad);
				}

				public void onRewardedLoaded(RewardedAd ad) {
					rewardedAd = ad;
					Log.d("SelteRixAdManager", "RewardedAd was loaded.");
					rewardLoading = false;
					callback.onAdReady();
				}
			});
			// Set once the request is issued and cleared by either callback, so further calls are
			// ignored while a load is pending.
			rewardLoading = true;
			rewardedLoadTime = System.currentTimeMillis();
		}
	}

	public void clearRewardedAd() {
		rewardedAd = null;
	}

	public boolean showInterstitialAd(Activity activity)
	{
		if(interstitialAd != null) {
			// The reference is nulled after showing, so each loaded ad is displayed at most once;
			// a new one must be requested with loadInterstitialAd.
			interstitialAd.show(activity);
			interstitialAd = null;
			return true;
		}
		return false;
	}
}
