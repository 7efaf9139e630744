package com.taldavo.carpooling;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
