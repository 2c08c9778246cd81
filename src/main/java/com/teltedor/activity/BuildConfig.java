package com.teltedor.activity;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
