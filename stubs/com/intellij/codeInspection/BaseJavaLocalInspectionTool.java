/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.codeInspection;

import com.intellij.psi.PsiElementVisitor;

public abstract class BaseJavaLocalInspectionTool {
    public void inspectionStarted(LocalInspectionToolSession session, boolean isOnTheFly) {
    }

    public abstract PsiElementVisitor buildVisitor(ProblemsHolder holder, boolean isOnTheFly);

    public abstract String getDisplayName();

    public boolean isEnabledByDefault() {
        return false;
    }
}
