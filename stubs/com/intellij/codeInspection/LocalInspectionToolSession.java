/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.codeInspection;

import com.intellij.psi.PsiFile;

public class LocalInspectionToolSession {
    private final PsiFile file;

    public LocalInspectionToolSession(PsiFile file) {
        this.file = file;
    }

    public PsiFile getFile() {
        return file;
    }
}
