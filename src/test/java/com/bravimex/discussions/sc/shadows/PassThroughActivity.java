package com.bravimex.discussions.sc.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's ShadowActivity keeps a parent of its own (null); a tab's activity needs the real one, its TabActivity. */
@Implements(Activity.class)
public class PassThroughActivity extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    protected Activity getParent() {
        return ReflectionHelpers.getField(real, "mParent");
    }
}
