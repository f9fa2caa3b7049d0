package com.bravimex.discussions.sc.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's ShadowTabHost (which fakes tabs and never starts Intent content) so the real TabHost runs. */
@Implements(TabHost.class)
public class PassThroughTabHost extends ShadowViewGroup {
}
