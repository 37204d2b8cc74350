package com.renlatro.com;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
