/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class ProblemsHolder {
    private final List<ProblemDescriptor> results = new ArrayList<>();

    public void registerProblem(PsiElement element, String message, ProblemHighlightType type, LocalQuickFix... fixes) {
        results.add(new ProblemDescriptor() {
            public PsiElement getPsiElement() { return element; }
            public PsiElement getEndElement() { return element; }
            public String getDescriptionTemplate() { return message; }
            public ProblemHighlightType getHighlightType() { return type; }
            public LocalQuickFix[] getFixes() { return fixes; }
        });
    }

    public List<ProblemDescriptor> getResults() {
        return results;
    }
}
