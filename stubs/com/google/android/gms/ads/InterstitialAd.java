package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' interstitial, which no registry serves as a jar: it loads as
 * AdLoader answers and counts what it was asked to show instead of showing a full-screen ad.
 */
public final class InterstitialAd {
	private static int shownCount;
	private final AdLoader loader = new AdLoader();

	public InterstitialAd(Context context) {
	}

	/**
	 * The ID is ignored; the SDK's loadAd throws without one.
	 */
	public void setAdUnitId(String id) {
	}

	public void loadAd(AdRequest request) {
		loader.loadAd(request);
	}

	public void setAdListener(AdListener listener) {
		loader.setAdListener(listener);
	}

	public void show() {
		shownCount++;
	}

	public static int getShownCount() {
		return shownCount;
	}
}
