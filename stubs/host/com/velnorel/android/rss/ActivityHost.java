// Stand-in for the parts of Android's activity manager that Robolectric leaves out: Robolectric
// drops the activities started with Activity.startActivityIfNeeded, and this shadow hands them on
// as started activities, as the system would start them; and it binds nothing by itself, so
// connectService creates the service that the manifest names for an action and hands its binder
// to every bindService of that action; and it refuses implicit service intents, which Android
// takes from an app of this target SDK (LegacyServiceIntents). Used by AppStart and the tests
// through @Config(shadows = { ActivityHost.class, ActivityHost.LegacyServiceIntents.class }).
package com.velnorel.android.rss;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
public class ActivityHost {
	private static final ThreadLocal<Boolean> sStarting = new ThreadLocal<Boolean>();

	@SuppressWarnings("unchecked")
	public static Service connectService(String action) throws Exception {
		Intent intent = new Intent(action);
		ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(intent, 0).get(0).serviceInfo;
		Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.name), intent)
				.create().get();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(info.packageName, info.name), service.onBind(intent));
		return service;
	}

	@Implementation
	protected static IActivityTaskManager getService() {
		final IActivityTaskManager system = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
		return (IActivityTaskManager) Proxy.newProxyInstance(ActivityHost.class.getClassLoader(),
				new Class<?>[] { IActivityTaskManager.class }, (proxy, method, args) -> {
					// only startActivityIfNeeded asks with START_FLAG_ONLY_IF_NEEDED (1) as its flags
					if (method.getName().equals("startActivity") && sStarting.get() == null
							&& args.length > 8 && Integer.valueOf(1).equals(args[8])) {
						for (Object arg : args) {
							if (arg instanceof Intent) {
								sStarting.set(true);
								try {
									RuntimeEnvironment.getApplication().startActivity(
											new Intent((Intent) arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
								} finally {
									sStarting.remove();
								}
								return 0;
							}
						}
					}
					return method.invoke(system, args);
				});
	}

	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class LegacyServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
		}
	}
}
