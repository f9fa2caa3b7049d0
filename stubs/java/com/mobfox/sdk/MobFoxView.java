/*
 * STAND-IN for the MobFox ad SDK's MobFoxView, which can't be had here. It is a plain, empty View
 * that main.xml's adView inflates and that the activities hide when show_ads is "N". It shows,
 * fetches and tracks no ads.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobFoxView extends View {
	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
