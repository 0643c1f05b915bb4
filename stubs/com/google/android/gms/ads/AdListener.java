package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' listener, which no registry serves as a jar: only the load
 * callback that the app overrides.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}
}
