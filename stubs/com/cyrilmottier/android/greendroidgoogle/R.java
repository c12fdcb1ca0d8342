/*
 * Stand-in for the R class of GreenDroid's Google Maps add-on, which no registry serves. Its
 * resources are merged into the app, so each entry carries the value of com.pribenex.tracker.R.
 */
package com.cyrilmottier.android.greendroidgoogle;

public final class R {

    public static final class id {
        public static final int gd_action_bar_host = com.pribenex.tracker.R.id.gd_action_bar_host;
    }

    public static final class layout {
        public static final int gd_content_dashboard = com.pribenex.tracker.R.layout.gd_content_dashboard;
        public static final int gd_content_normal = com.pribenex.tracker.R.layout.gd_content_normal;
    }
}
