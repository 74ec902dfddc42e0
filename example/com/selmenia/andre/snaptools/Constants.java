/*
 * Sample calls marked with the framework version they need, beside the build's version code that
 * guards them.
 */
package com.selmenia.andre.snaptools;

public class Constants {
    public static int getApkVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @RequiresFramework(110)
    public static void saveSnap() {
    }

    @RequiresFramework(130)
    public static void shareStory() {
    }
}
