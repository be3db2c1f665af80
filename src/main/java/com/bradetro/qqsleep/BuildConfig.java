package com.bradetro.qqsleep;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
