package com.bravimex.discussions.sc.shadows;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabActivity (whose getTabHost() returns a detached new TabHost) so the real code runs. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class PassThroughTabActivity extends PassThroughActivityGroup {
}
