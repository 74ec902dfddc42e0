/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
    PsiElement getPsiElement();

    PsiElement getEndElement();

    String getDescriptionTemplate();

    ProblemHighlightType getHighlightType();

    LocalQuickFix[] getFixes();
}
