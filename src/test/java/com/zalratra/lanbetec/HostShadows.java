package com.zalratra.lanbetec;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Lets Robolectric host the app's tabs as the platform does: TabHost starts each tab's Intent
 * through the LocalActivityManager, a page's getParent() is its group, and finish() reaches the
 * group's finishFromChild. The Robolectric shadows they replace only record tabs. A managed dialog
 * is prepared each time it shows. A receiver registered by an activity gets that activity as its
 * onReceive context, and every context shares one account service, as on the platform.
 */
public class HostShadows {

	/** The real TabHost runs. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/** The real TabSpec runs. */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		@Implementation
		@Override
		protected void finish() {
			Activity parent = getParent();
			if (parent != null) {
				parent.finishFromChild(realActivity);
			} else {
				super.finish();
			}
		}

		/** A managed dialog that shows again is prepared again first, as on the platform. */
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			if (getDialogById(id) != null) {
				ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, getDialogById(id)),
						ClassParameter.from(Bundle.class, args));
			}
			return super.showDialog(id, args);
		}
	}

	/** The real getCurrentActivity runs. */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	/** The real getTabHost runs. */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	/** Registers receivers with the outer context (the activity), not the ContextImpl. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ContextImplShadow extends ShadowContextImpl {
		@RealObject
		Context realContext;

		@Implementation
		@Override
		protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			Context outer = ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
			ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
			return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
					ClassParameter.from(BroadcastReceiver.class, receiver),
					ClassParameter.from(IntentFilter.class, filter), ClassParameter.from(int.class, 0),
					ClassParameter.from(Context.class, outer));
		}

		/** One account service for every context, as on the device; Robolectric keeps one per context. */
		@Implementation
		@Override
		protected Object getSystemService(String name) {
			Application app = RuntimeEnvironment.getApplication();
			if (Context.ACCOUNT_SERVICE.equals(name) && app != null && app.getBaseContext() != realContext) {
				return app.getSystemService(name);
			}
			return super.getSystemService(name);
		}
	}

	/** Hands a registered receiver the context it was registered with, not the sender's. */
	@Implements(BroadcastReceiver.class)
	public static class BroadcastReceiverShadow extends ShadowBroadcastReceiver {
		@RealObject
		BroadcastReceiver realReceiver;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(RuntimeEnvironment.getApplication())
					.getRegisteredReceivers()) {
				if (wrapper.getBroadcastReceiver() == realReceiver) {
					context = wrapper.getContext();
				}
			}
			super.onReceive(context, intent, abort);
		}
	}

	/** SDK 35's LocalActivityManager only starts pages with this flag off. */
	@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
	public static class SdkSandboxFlagsShadow {
		@Implementation
		protected static boolean sandboxActivitySdkBasedContext() {
			return false;
		}
	}
}
