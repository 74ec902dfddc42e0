package com.selmenia.andre.snaptools;

public final class BuildConfig {
    public static final int VERSION_CODE = 120;
}
