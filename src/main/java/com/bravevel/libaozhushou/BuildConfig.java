package com.bravevel.libaozhushou;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
