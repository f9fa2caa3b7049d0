package com.bravimex.discussions.sc.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowActivityGroup so that the real getCurrentActivity runs and getParent passes through. */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class PassThroughActivityGroup extends PassThroughActivity {
}
