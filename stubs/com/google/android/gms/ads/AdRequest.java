package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad request, which no registry serves as a jar: it carries
 * nothing, as the app sets no targeting.
 */
public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
