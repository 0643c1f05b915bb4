/*
 * Requests Google Mobile Ads banners and interstitials only when SDK_INT is above FROYO, and logs
 * a Flurry event when one loads. getInterstitialAd works from a caller-held counter. It requests
 * an interstitial only when the counter equals a value in the interstitial_ad_counts array, then
 * returns the counter plus one.
 */
package com.evnoza.helpers;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.evnoza.R;

public class AdHelper {
	
	public static int getInterstitialAd(final Context context, int counter) {
		int[] interstitialAdCounts = context.getResources().getIntArray(R.array.interstitial_ad_counts);
		boolean showAd = false;

		// With counts {3, 10}, a counter of 3 triggers an ad and a counter of 4 does not.
		for(final int count : interstitialAdCounts) {
			if (counter == count) {
				showAd = true;

				break;
			}
		}

		//Only Show ads on Gingerbread and higher
		if(showAd && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			final InterstitialAd interstitial = new InterstitialAd(context);
			interstitial.setAdUnitId(context.getResources().getString(R.string.interstitial_ad_id));

			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);

			// The ad is shown from this callback once loading finishes, so getInterstitialAd
			// returns before any ad appears.
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.show();

					FlurryAgent.logEvent("Ad - Interstitial Displayed");
				}
			});
		}

		// The counter advances whether or not an ad was requested.
		return counter + 1;
	}

	public static void getBannerAd(final Context context, final AdView adView) {
		//Only Show ads on Gingerbread and higher
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					FlurryAgent.logEvent("Ad - Banner Displayed");
					adView.requestLayout();
				}
			});
		}
	}


}
