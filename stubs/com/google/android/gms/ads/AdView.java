/*
 * Stand-in for the ads SDK's banner view: a plain grey View that takes the size of the AdSize it is
 * given. It loads and shows no ad and reaches no network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFFBDBDBD);
	}

	/**
	 * Ignored here; the SDK stores the id and throws if it is set a second time.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	/**
	 * Empty here; the SDK fetches an ad over the network and shows it in this view.
	 */
	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
	}
}
