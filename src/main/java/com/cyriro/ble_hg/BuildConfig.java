package com.cyriro.ble_hg;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
