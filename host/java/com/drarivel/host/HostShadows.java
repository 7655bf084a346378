/*
 * Lets Robolectric run the real TabHost, TabActivity, TabSpec and ActivityGroup code in place of
 * its recording shadows, so that LocalActivityManager really starts an Intent tab's activity. The
 * empty shadow classes only displace Robolectric's defaults for their classes. ActivityGroupShadow
 * adds one override so that an embedded activity reports its group as parent. The sandbox shadow
 * answers false, so starting an embedded activity can go on without a system context.
 */
package com.drarivel.host;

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
 * Part of the host, not of the app: Robolectric's own shadows of the tab classes only record tabs,
 * so an Intent tab's activity never starts. These empty shadows let the real TabHost and
 * LocalActivityManager code run, as on a device.
 */
public class HostShadows {

	/** A tab's activity answers the tab host as its parent, as LocalActivityManager set it. */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			// Reads the mParent field itself rather than calling through, so the answer is the
			// parent LocalActivityManager attached, not one kept by Robolectric's ShadowActivity.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Asked while an embedded activity starts; on SDK 35 it would throw on the host's null system context. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no embedded activity's intent is treated as a sandbox one and the
			// real check is never reached.
			return false;
		}
	}
}
