package app.selterix;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import i1.m_2;

@SuppressWarnings("CanBeFinal")
public class AdManager
{
	private Context appContext;
	private SelteRixDialog callback;
	static u1.a_2 interstitialAd;

	static c2.c_2 rewardedAd;
	static boolean rewardLoading;
	static long rewardedLoadTime;
	static long interstitialLoadTime;
	static int adCacheTimeout = 10 * 60000; // cache ads for 10 mins
	public AdManager(Context context, SelteRixDialog callback)
	{
		appContext = context.getApplicationContext();
		this.callback = callback;

		// Destroy old Rewarded ad if more than 10 mins old
		if (System.currentTimeMillis() - rewardedLoadTime > adCacheTimeout) {
			rewardLoading = false;
			rewardedAd = null;
		}
		// Destroy old Interstitial ad if more than 10 mins old
		if (System.currentTimeMillis() - interstitialLoadTime > adCacheTimeout) {
			interstitialAd = null;
			loadInterstitialAd();
		}
	}

	public c2.c_2 getRewardedAd() {
		return rewardedAd;
	}

	public void loadInterstitialAd()
	{
		if (interstitialAd == null && AdConfig.adsEnabled) {
			i1.g_2 adRequest = new i1.g_2.a_2().g();
			u1.a_2.b(appContext, "", adRequest,	new u1.b_2() {
				@Override
				public void a(m_2 loadAdError) {
					Log.d("SelteRixAdManager", loadAdError.c());
					interstitialAd = null;
				}

				@Override
				public void b(Object ad) {
					onInterstitialLoaded((u1.a_2) ad);
				}

				public void onInterstitialLoaded(u1.a_2 ad) {
					interstitialAd = ad;
					Log.d("SelteRixAdManager", "InterstitialAd was loaded.");
				}
			});
			interstitialLoadTime = System.currentTimeMillis();
		}
	}

	public void loadRewardedAd()
	{
		if (rewardLoading == false && rewardedAd == null && AdConfig.adsEnabled) {
			i1.g_2 adRequest = new i1.g_2.a_2().g();
			c2.c_2.c(appContext, "", adRequest,	new c2.d() {
				@Override
				public void a(m_2 loadAdError) {
					Log.d("SelteRixAdManager", loadAdError.c());
					rewardedAd = null;
					rewardLoading = false;
					callback.onRewardedAdFailed(loadAdError);
				}

				@Override
				public void b(Object ad) {
					onRewardedLoaded((c2.c_2) ad);
				}

				public void onRewardedLoaded(c2.c_2 ad) {
					rewardedAd = ad;
					Log.d("SelteRixAdManager", "RewardedAd was loaded.");
					rewardLoading = false;
					callback.onAdReady();
				}
			});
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
			interstitialAd.e(activity);
			interstitialAd = null;
			return true;
		}
		return false;
	}
}
