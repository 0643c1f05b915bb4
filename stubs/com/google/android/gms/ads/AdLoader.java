package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Part of the Google Mobile Ads stand-in: answers every load like an ad network that has an ad,
 * by calling the listener's onAdLoaded on the main thread after loadAd has returned, so a
 * listener set right after the request still hears of it.
 */
class AdLoader {
	private AdListener listener;

	void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdLoaded();
			}
		});
	}
}
