package com.bm.fierylandapk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
