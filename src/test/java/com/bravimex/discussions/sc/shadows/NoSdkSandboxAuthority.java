package com.bravimex.discussions.sc.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActivityThread.performLaunchActivity (SDK 34+) asks SdkSandboxActivityAuthority whether the intent targets
 * the SDK sandbox; under Robolectric that reaches an unsupported IPackageManager call (getSdkSandboxPackageName)
 * or an NPE on a null system context. Nothing in this app is an SDK-sandbox activity, so answer false.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
public class NoSdkSandboxAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
