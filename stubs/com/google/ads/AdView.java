/*
 * Stand-in for the ad network's banner view: an ad service is not rebuilt here. It shows nothing;
 * it is only what the app's code needs to build.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
