package com.elsarex.host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Replaces Robolectric's fake ActivityGroup, so that the framework's own code runs, and gives a
 * tab's activity the parent the framework attached it to.
 */
@Implements(ActivityGroup.class)
public class ActivityGroupShadow extends ShadowActivity {
	@RealObject
	private Activity real;

	@Override
	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}
}
