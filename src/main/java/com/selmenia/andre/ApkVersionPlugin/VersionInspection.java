/*
 * Flags method calls in files whose path contains the ModulePack folder when the called method
 * carries a RequiresFramework annotation whose value is at most the project's BuildConfig
 * VERSION_CODE, and no enclosing if compares getApkVersionCode() against that value.
 * inspectionStarted reads VERSION_CODE into buildVersion, which every visitor built by
 * buildVisitor then shares. Until it is set, nothing is reported. For each call,
 * getReferenceApkVersion reads the annotation value, and checkIsWrappedInIf climbs the enclosing
 * ifs, judging each condition through testIfStatement and testBinaryExpression. VersionCheckFix
 * wraps the enclosing statement in such a check.
 */
package com.selmenia.andre.ApkVersionPlugin;

import com.intellij.codeInspection.BaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiBinaryExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.impl.source.tree.ElementType;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.indexing.FileBasedIndex;
import org.jetbrains.annotations.Nullable;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class VersionInspection extends BaseJavaLocalInspectionTool {
    private static final Logger logger = Logger.getInstance(VersionInspection.class);
    private static final String DESCRIPTION_TEMPLATE = "Using framework function within a pack with no version checks";

    /**
     * VERSION_CODE of the BuildConfig, kept on the instance so later sessions skip the index
     * search once it has been found.
     */
    @Nullable
    private Integer buildVersion = null;

    @Override
    public void inspectionStarted(@NotNull LocalInspectionToolSession session, boolean isOnTheFly) {
        super.inspectionStarted(session, isOnTheFly);
        // The search runs only while no version is known, so a session that fails or finds nothing
        // leaves the next session to try again.
        if (buildVersion == null) {
            try {
                // Uses the project of the session's file. Should the lookup throw, the outer catch
                // swallows it and buildVersion stays null.
                final Project project = session.getFile().getProject();
                logger.info("Project: " + project.getName());

                // The open projects are only logged and play no part in the lookup.
                Project[] projects = ProjectManager.getInstance().getOpenProjects();
                logger.info("Open projects: " + projects.length);
                for (Project p : projects) {
                    logger.info("OpenProject: " + p.getName());
                }

                // Limits the index walk to files of the IDE's java file type.
                final Set<FileType> fileTypes = Collections.singleton(FileTypeManager.getInstance().getFileTypeByExtension("java"));
                logger.info("FileTypes: " + fileTypes);

                // Read VERSION_CODE from the SnapTools BuildConfig of the project
                FileBasedIndex.getInstance().processFilesContainingAllKeys(FileTypeIndex.NAME, fileTypes, GlobalSearchScope.projectScope(project), null, virtualFile -> {
                    try {
                        logger.info("Processing file: " + virtualFile.getNameWithoutExtension());
                        // Matching is by file name plus a path substring. Each matching file
                        // overwrites buildVersion, so the last one processed wins.
                        if (virtualFile.getNameWithoutExtension().equals("BuildConfig") && virtualFile.getPath().contains("com/selmenia/andre/snaptools")) {
                            logger.info("Detected SnapTools BuildConfig");

                            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
                            logger.info("PsiFile: " + psiFile);

                            PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;
                            // Takes the first top-level class in the file.
                            PsiClass buildConfigClass = psiJavaFile.getClasses()[0];
                            PsiField versionCodeField = buildConfigClass.findFieldByName("VERSION_CODE", false);

                            logger.info("VersionCode: " + versionCodeField);
                            if (versionCodeField != null) {
                                // Takes the field's literal child, its initializer. With
                                // VERSION_CODE = 42 the text "42" parses to 42. A literal parseInt
                                // rejects throws, is logged below, and leaves buildVersion
                                // unchanged.
                                ASTNode versionCodeValue = versionCodeField.getNode().findChildByType(ElementType.LITERAL_EXPRESSION);
                                logger.info("Version Code: " + versionCodeValue.getText());
                                buildVersion = Integer.parseInt(versionCodeValue.getText());
                            } else {
                                logger.error("VersionCodeField not found");
                            }
                        }
                    } catch (Throwable t) {
                        logger.error(t);
                    }
                    // Returning true keeps the index walk going over every remaining file.
                    return true;
                });
            } catch (Throwable e) {
            }
        }
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new JavaElementVisitor() {
            @Override
            public void visitMethodCallExpression(PsiMethodCallExpression expression) {
                super.visitMethodCallExpression(expression);

                try {
                    // With no build version read, every call is let through unreported.
                    if (buildVersion == null) {
                        logger.info("Not performing lint check... No BuildVersion");
                        return;
                    }

                    if (!checkIsModulePackFile(expression)) return;

                    logger.info("Visiting: " + expression);
                    Integer annotatedValue = getReferenceApkVersion(expression);
                    if (annotatedValue == null) return;

                    // Calls needing a higher version than the build are skipped, so only calls the
                    // build already reaches are checked. With buildVersion 10, an annotation of 6
                    // is checked and 12 is skipped.
                    if (buildVersion < annotatedValue) return;

                    if (!checkIsWrappedInIf(expression, annotatedValue)) {
                        // The fix carries the required version so the inserted check compares
                        // against the same number.
                        holder.registerProblem(expression, "Function requires framework " + annotatedValue + " but has no version checks", ProblemHighlightType.ERROR, new VersionCheckFix(annotatedValue));
                    }
                } catch (Throwable t) {
                    logger.error(t);
                }
            }
        };
    }

    private boolean checkIsModulePackFile(PsiElement element) {
        PsiFile containedFile = element.getContainingFile();
        if (containedFile == null) {
            logger.error("Contained file is null?");
            return false;
        }

        // Only files under the ModulePack folder path are inspected.
        if (!containedFile.getVirtualFile().getPath().contains("com/selmenia/andre/snaptools/ModulePack")) {
            logger.info("File not contained in the ModulePack");
            return false;
        }

        return true;
    }

    /**
     * Resolves the callee and scans its annotations for one whose reference text is exactly
     * RequiresFramework, so a fully qualified spelling does not match. It returns null when the
     * call does not resolve, no such annotation exists, or the annotation has no parameters or no
     * name-value pair.
     */
    private Integer getReferenceApkVersion(PsiMethodCallExpression expression) {
        PsiReferenceExpression referenceExpression = expression.getMethodExpression();

        PsiMethod psiMethod = (PsiMethod) referenceExpression.resolve();

        if (psiMethod == null) {
            logger.info("Resolved method doesn't exist");
            return null;
        }

        // Reflection on the runtime class of the PSI object; the result is only logged.
        Annotation[] annotations = psiMethod.getClass().getAnnotations();
        for (Annotation annotation : annotations) {
            logger.info("Ann: " + annotation);
        }

        PsiModifierList modifierList = psiMethod.getModifierList();
        PsiAnnotation[] psiAnnotations = modifierList.getAnnotations();
        for (PsiAnnotation annotation : psiAnnotations) {
            logger.info("Annotation: " + annotation.getText());
            ASTNode annotationNode = annotation.getNode();
            if (annotationNode == null) {
                logger.info("Annotation node is null");
                continue;
            }

            ASTNode codeReferenceNode = annotationNode.findChildByType(ElementType.JAVA_CODE_REFERENCE);
            logger.info("CodeReference: " + codeReferenceNode);
            if (codeReferenceNode != null) {
                logger.info("RefText: " + codeReferenceNode.getText());
            }

            if (codeReferenceNode != null && codeReferenceNode.getText().equals("RequiresFramework")) {
                ASTNode parameterNode = annotationNode.findChildByType(ElementType.ANNOTATION_PARAMETER_LIST);
                if (parameterNode == null) {
                    logger.info("No annotation parameters");
                    return null;
                }

                ASTNode valueNode = parameterNode.findChildByType(ElementType.NAME_VALUE_PAIR);
                if (valueNode == null) {
                    logger.info("No value node assigned");
                    return null;
                }

                // Parses the first name-value pair's text. @RequiresFramework(6) gives "6" and so
                // 6; a pair written as value = 6 does not parse, and the visitor's catch logs the
                // exception.
                return Integer.parseInt(valueNode.getText().trim());
            }
        }
        return null;
    }

    /**
     * Walks outward through enclosing if statements until the nearest class, anonymous ones
     * included. Any if whose condition passes is enough, unless the call is in its else branch.
     */
    private boolean checkIsWrappedInIf(PsiMethodCallExpression expression, int annotationVersion) {
        PsiElement element = expression;

        // Stops at the first enclosing class, anonymous ones included, so an if outside a lambda's
        // or anonymous class's body still counts but one outside an inner class does not.
        while ((element = element.getParent()) != null) {
            if (element instanceof PsiClass) {
                logger.info("MethodCall not wrapped in if statement");
                return false;
            } else if (element instanceof PsiIfStatement) {
                if (testIfStatement((PsiIfStatement) element, annotationVersion) && !PsiTreeUtil.isAncestor(((PsiIfStatement) element).getElseBranch(), expression, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at a direct binary or polyadic child of the if. A condition in parentheses,
     * negated with !, or a bare call yields null and so fails. The cast holds for both types, as a
     * binary expression is also polyadic.
     */
    private boolean testIfStatement(PsiIfStatement ifStatement, int annotationVersion) {
        ASTNode ifStatementNode = ifStatement.getNode();
        PsiPolyadicExpression polyadicExpression = (PsiPolyadicExpression) ifStatementNode.findChildByType(TokenSet.create(ElementType.BINARY_EXPRESSION, ElementType.POLYADIC_EXPRESSION));
        if (polyadicExpression == null) {
            logger.info("Expression not found");
            return false;
        }

        PsiExpression[] operands = polyadicExpression.getOperands();
        logger.info("PolyadicExpression: " + Arrays.toString(operands));
        // A condition joined by || guards nothing: the call also runs when another operand holds.
        if (polyadicExpression.getOperationTokenType() == JavaTokenType.OROR) return false;
        // In a condition joined by &&, any operand that is a passing comparison is enough. In a &&
        // getApkVersionCode() >= 6, the plain a is skipped.
        for (PsiExpression operand : operands) {
            ASTNode operandNode = operand.getNode();
            IElementType operandType = operandNode.getElementType();

            if (operandType == ElementType.METHOD_CALL_EXPRESSION && polyadicExpression.getOperationTokenType() != JavaTokenType.ANDAND) {
                // A method-call operand outside a && condition means the condition itself is the
                // comparison, which is then a PsiBinaryExpression.
                return testBinaryExpression((PsiBinaryExpression) polyadicExpression, annotationVersion);
            } else if (operandType == ElementType.BINARY_EXPRESSION && testBinaryExpression((PsiBinaryExpression) operand, annotationVersion)) {
                return true;
            } else {
                logger.info("Operand: " + operand);
            }
        }

        return false;
    }

    /**
     * Only the left operand's type decides the side: a method call on the left is taken as the
     * version call, otherwise the right side must be. The version side only has to contain the
     * text getApkVersionCode(), so a qualified call such as Constants.getApkVersionCode() matches.
     */
    private boolean testBinaryExpression(PsiBinaryExpression binaryExpression, int annotationValue) {

        PsiExpression lOperand = binaryExpression.getLOperand();
        PsiExpression rOperand = binaryExpression.getROperand();
        IElementType signToken = binaryExpression.getOperationSign().getTokenType();

        // A comparison still being typed has no right operand.
        if (rOperand == null) return false;

        logger.info("Operation: " + lOperand + " " + signToken + " " + rOperand);

        boolean isLOperandAMethod = lOperand.getNode().getElementType() == ElementType.METHOD_CALL_EXPRESSION;
        logger.info("IsLOperand: " + isLOperandAMethod);

        if (isLOperandAMethod) {
            if (!lOperand.getText().contains("getApkVersionCode()")) {
                logger.info("LOperand not getApkVersionCode()");
                return false;
            }
        } else if (!rOperand.getText().contains("getApkVersionCode()")) {
            logger.info("ROperand not getApkVersionCode()");
            return false;
        }

        ASTNode integerNode;

        if (isLOperandAMethod) {
            // The literal is looked up as a child token of the other operand's node. In
            // getApkVersionCode() >= 6, the right operand is a literal expression whose child is
            // the token 6. A named constant there has no such child and fails below.
            integerNode = rOperand.getNode().findChildByType(ElementType.INTEGER_LITERAL);
        } else {
            integerNode = lOperand.getNode().findChildByType(ElementType.INTEGER_LITERAL);
        }

        if (integerNode == null) {
            logger.info("Integer node not found");
            return false;
        }

        int comparatorValue = Integer.parseInt(integerNode.getText());
        logger.info("Comparing: " + comparatorValue + " | " + annotationValue);

        // Equality must hit the required version exactly: with v = 6, == 6 passes and == 7 fails.
        if (signToken == JavaTokenType.EQEQ) {
            return comparatorValue == annotationValue;
        } else if (isLOperandAMethod) {
            if (signToken == JavaTokenType.GT) {
                // For ints, version > c means version >= c + 1. With v = 6, getApkVersionCode() > 5
                // is accepted and > 4 is not.
                return comparatorValue >= (annotationValue - 1);
            } else if (signToken == JavaTokenType.GE) {
                // version >= c passes when c is at least v. With v = 6, >= 6 and >= 7 pass and >=
                // 5 fails.
                return comparatorValue >= annotationValue;
            }
        } else {
            // With the literal on the left, as in 5 < getApkVersionCode(), the literal is the
            // lower bound.
            if (signToken == JavaTokenType.LT) {
                // For ints, c < version means version >= c + 1, so c must be at least v - 1.
                return comparatorValue >= (annotationValue - 1);
            } else if (signToken == JavaTokenType.LE) {
                // c <= version passes when c is at least v.
                return comparatorValue >= annotationValue;
            }
        }

        // Other operators, such as < with the version call on the left or !=, reach here and fail.
        logger.info("If statements failed");
        return false;
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return "RequiresFramework";
    }

    @Override
    public boolean isEnabledByDefault() {
        return true;
    }

    /**
     * Quick fix that wraps the flagged call's statement in an if on the version recorded when the
     * problem was registered.
     */
    private static class VersionCheckFix implements LocalQuickFix {
        private int targetVersion;

        VersionCheckFix(int targetVersion) {
            this.targetVersion = targetVersion;
        }

        @NotNull
        @Override
        public String getName() {
            return "Check framework version";
        }

        @Nls
        @NotNull
        @Override
        public String getFamilyName() {
            return getName();
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {

            logger.info("Problem element: " + problemDescriptor.getPsiElement());
            logger.info("Problem element text: " + problemDescriptor.getPsiElement().getText());
            // The problem element is the call expression registered by the visitor, so the cast
            // matches it.
            PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) problemDescriptor.getPsiElement();
            logger.info("Start element: " + methodCallExpression.getMethodExpression());
            logger.info("End element: " + problemDescriptor.getEndElement());
            logger.info("MethodCall: " + methodCallExpression.getParent().getText());

            PsiElement element = methodCallExpression;
            // Climbs from the call towards its class, rewriting each expression or declaration
            // statement met on the way.
            while ((element = element.getParent()) != null && !(element instanceof PsiClass)) {
                if (element.getNode().getElementType() == ElementType.EXPRESSION_STATEMENT || element.getNode().getElementType() == ElementType.DECLARATION_STATEMENT) {
                    // A declaration takes the statements after it in its block along, so that later
                    // uses of what it declares stay in its scope.
                    PsiElement last = element;
                    if (element instanceof PsiDeclarationStatement && element.getParent() instanceof PsiCodeBlock) {
                        PsiStatement[] statements = ((PsiCodeBlock) element.getParent()).getStatements();
                        last = statements[statements.length - 1];
                    }
                    // Copies the raw file text from the statement's start to the end of last, so
                    // comments and blank lines between the statements are kept.
                    String elementText = element.getContainingFile().getText().substring(element.getTextRange().getStartOffset(), last.getTextRange().getEndOffset());
                    logger.info("Original element: " + elementText);

                    PsiElementFactory factory = JavaPsiFacade.getInstance(project).getElementFactory();
                    // The statements' source text is copied into the new block.
                    PsiStatement psiStatement = factory.createStatementFromText("if(Constants.getApkVersionCode() >= " + targetVersion + ") {\n" + elementText + "\n}", null);
                    // The following statements are removed first, from the whitespace after the
                    // declaration through last, so they appear only once, inside the new block.
                    if (last != element) element.getParent().deleteChildRange(element.getNextSibling(), last);
                    // Replaces the statement with the new if whose block holds the copied text.
                    element.replace(psiStatement);
                    logger.info("PsiStatement: " + psiStatement);
                    logger.info("PsiStatementText: " + psiStatement.getText());
                }
                logger.info("Element parent: " + element + " | " + element.getText());
            }
        }
    }
}
