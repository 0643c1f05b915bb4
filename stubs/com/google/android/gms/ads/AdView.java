package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' banner view, which no registry serves as a jar: a view that
 * layouts can hold, loading as AdLoader answers; it shows no ad.
 */
public class AdView extends View {
	private final AdLoader loader = new AdLoader();

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Unlike the SDK, loadAd here never requires ad size or unit ID.
	 */
	public void loadAd(AdRequest request) {
		loader.loadAd(request);
	}

	public void setAdListener(AdListener listener) {
		loader.setAdListener(listener);
	}
}
