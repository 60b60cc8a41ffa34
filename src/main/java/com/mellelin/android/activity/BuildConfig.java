package com.mellelin.android.activity;

public final class BuildConfig {

    public final static boolean DEBUG = true;

}
