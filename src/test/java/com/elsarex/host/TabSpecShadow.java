package com.elsarex.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's fake TabHost.TabSpec, so that the framework's own code runs. */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
