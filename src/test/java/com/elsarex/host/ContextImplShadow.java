/*
 * Overrides Robolectric's check on service intents: an intent with neither a component nor a
 * package is refused only when the app's targetSdkVersion is 21 or higher, and otherwise passes.
 */
package com.elsarex.host;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Refuses an implicit service intent only from targetSdk 21 on, as Android does. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ContextImplShadow extends ShadowContextImpl {
	@Override
	@Implementation
	protected void validateServiceIntent(Intent service) {
		// Example: an action-only intent passes at targetSdk 19 and throws at 21.
		if (service.getComponent() == null && service.getPackage() == null
				&& RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			throw new IllegalArgumentException("Service Intent must be explicit: " + service);
		}
	}
}
