/*
 * Registers VersionInspection with the IDE as the single inspection this plugin supplies.
 */
package com.selmenia.andre.ApkVersionPlugin;

import com.intellij.codeInspection.InspectionToolProvider;

public class VersionInspectionProvider implements InspectionToolProvider {
    @Override
    public Class[] getInspectionClasses() {
        return new Class[]{
                VersionInspection.class
        };
    }
}
