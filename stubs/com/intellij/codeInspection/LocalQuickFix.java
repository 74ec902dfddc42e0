/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface LocalQuickFix {
    String getName();

    String getFamilyName();

    void applyFix(Project project, ProblemDescriptor descriptor);
}
