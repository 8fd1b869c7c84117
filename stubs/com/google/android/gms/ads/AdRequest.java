/*
 * Stand-in for the ads SDK's AdRequest (no ads SDK is served here, and an ad service is not
 * rebuilt). Nothing is ever requested with it.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		/**
		 * The id is ignored here, whereas the SDK's builder records it as a test device.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
