package com.example.xmppsdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
