/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.codeInspection;

public class LocalInspectionToolSession {
}
