package com.elsarex.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's fake TabActivity, so that the framework's own code runs. */
@Implements(TabActivity.class)
public class TabActivityShadow extends ActivityGroupShadow {
}
