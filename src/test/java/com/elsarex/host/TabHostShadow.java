package com.elsarex.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's fake TabHost, so that the framework's own code runs. */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
