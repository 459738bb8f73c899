package com.easemob.businesslink;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
