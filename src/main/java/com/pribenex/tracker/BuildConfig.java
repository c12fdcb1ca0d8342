package com.pribenex.tracker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
