/*
 * Calls the marked methods both unguarded and behind a version-code check, as input for the
 * runner's report.
 */
package com.selmenia.andre.snaptools.ModulePack;

import com.selmenia.andre.snaptools.Constants;

public class Pack {
    void load() {
        Constants.saveSnap();
        if (Constants.getApkVersionCode() >= 110) {
            Constants.saveSnap();
        }
        Constants.shareStory();
    }
}
