// Stand-in for the ad SDK's banner view, which no registry reached here serves. It is an empty
// view that takes no room: it requests and shows no ads, and only takes the calls that Compass makes.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
	public void setAdUnitId(String adUnitId) {}
	public void setAdSize(AdSize adSize) {}
	public void loadAd(AdRequest adRequest) {}
	public void pause() {}
	public void resume() {}
	public void destroy() {}
}
