package com.valvizo.sismografo;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tabs: Robolectric's own shadows of these classes only record tabs, so these
 * empty ones leave Android's TabHost and LocalActivityManager creating the tab activities.
 */
public class HostShadows {
    @Implements(TabHost.class)
    public static class Tabs extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ChildActivity {
    }

    @Implements(TabActivity.class)
    public static class TabHostActivity extends ChildActivity {
    }

    /** Robolectric's ActivityThread has no system context to ask. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** A tab activity's parent is the TabActivity that Android gave it. */
    @Implements(Activity.class)
    public static class ChildActivity extends ShadowActivity {
        @RealObject
        Activity activity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(activity, "mParent");
        }
    }
}
