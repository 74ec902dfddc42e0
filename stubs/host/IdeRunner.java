/**
 * Stand-in for IntelliJ IDEA, which loads this plug-in (the IDE is not to be had here). It opens a source folder as
 * the one open project in IntelliJ's core, loads the plug-in through META-INF/plugin.xml, runs its inspections on
 * every .java file and prints their problems; with --fix it applies each problem's quick fix and saves the file.
 */
package host;

import com.intellij.codeInspection.BaseJavaLocalInspectionTool;
import com.intellij.codeInspection.InspectionToolProvider;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.jvm.facade.JvmElementProvider;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomModel;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.PomTransaction;
import com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.psi.JavaModuleSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFinder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.impl.PsiElementFinderImpl;
import com.intellij.psi.impl.source.codeStyle.IndentHelper;
import com.intellij.psi.impl.source.tree.TreeCopyHandler;
import com.intellij.testFramework.LightVirtualFile;
import org.apache.log4j.Level;
import org.picocontainer.PicoContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class IdeRunner {
    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(Arrays.asList(args));
        boolean fix = options.remove("--fix");
        if (options.size() != 1) {
            System.err.println("usage: IdeRunner <source folder> [--fix]");
            System.exit(2);
        }
        run(Path.of(options.get(0)), fix, System.out);
        System.exit(0);
    }

    /** Every inspection that the inspectionToolProviders named in the classpath's META-INF/plugin.xml give. */
    public static List<BaseJavaLocalInspectionTool> loadInspections() throws Exception {
        List<BaseJavaLocalInspectionTool> tools = new ArrayList<>();
        // Only inspectionToolProvider entries are read; IntelliJ also loads inspections that
        // plugin.xml declares as localInspection extensions, which this runner never finds.
        for (URL descriptor : Collections.list(IdeRunner.class.getClassLoader().getResources("META-INF/plugin.xml"))) {
            NodeList providers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.toString())
                    .getElementsByTagName("inspectionToolProvider");
            for (int i = 0; i < providers.getLength(); i++) {
                String name = ((Element) providers.item(i)).getAttribute("implementation");
                InspectionToolProvider provider = (InspectionToolProvider) Class.forName(name).getDeclaredConstructor().newInstance();
                for (Class<?> inspection : provider.getInspectionClasses()) {
                    tools.add((BaseJavaLocalInspectionTool) inspection.getDeclaredConstructor().newInstance());
                }
            }
        }
        return tools;
    }

    /** Prints each problem that the enabled inspections find in the folder, then their count, which it returns. */
    public static int run(Path folder, boolean fix, PrintStream out) throws Exception {
        Logger.setFactory(IdeRunner::logger);
        Disposable disposable = Disposer.newDisposable();
        try {
            Project project = open(folder.toAbsolutePath(), disposable);
            List<Path> sources;
            try (Stream<Path> files = Files.walk(folder)) {
                sources = files.filter(path -> path.toString().endsWith(".java")).sorted().toList();
            }
            int count = 0;
            for (BaseJavaLocalInspectionTool tool : loadInspections()) {
                // Inspections not enabled by default are skipped outright, while IntelliJ takes
                // each inspection's on or off state from the inspection profile, where this
                // default is only the starting value.
                if (!tool.isEnabledByDefault()) continue;
                for (Path source : sources) {
                    String text = Files.readString(source);
                    // The core's local files are read-only: the PSI that a fix changes comes from a light file.
                    PsiFile file = PsiManager.getInstance(project).findFile(new LightVirtualFile(source.getFileName().toString(), JavaFileType.INSTANCE, text) {
                        @Override
                        public String getPath() {
                            return source.toAbsolutePath().toString();
                        }
                    });
                    tool.inspectionStarted(new LocalInspectionToolSession(file), false);
                    ProblemsHolder holder = new ProblemsHolder();
                    PsiElementVisitor visitor = tool.buildVisitor(holder, false);
                    file.accept(new PsiRecursiveElementWalkingVisitor() {
                        @Override
                        public void visitElement(PsiElement element) {
                            element.accept(visitor);
                            super.visitElement(element);
                        }
                    });
                    for (ProblemDescriptor problem : holder.getResults()) {
                        count++;
                        out.println(folder.relativize(source) + ":" + (StringUtil.offsetToLineNumber(text, problem.getPsiElement().getTextOffset()) + 1)
                                + ": " + problem.getHighlightType() + " " + tool.getDisplayName() + ": " + problem.getDescriptionTemplate()
                                + " " + Arrays.stream(problem.getFixes()).map(LocalQuickFix::getName).toList());
                    }
                    // Fixes only once every line is printed: each one moves the offsets of the code after it.
                    if (fix && !holder.getResults().isEmpty()) {
                        // Every fix of every problem is applied unasked, while in IntelliJ a quick
                        // fix runs only when the user picks it.
                        for (ProblemDescriptor problem : holder.getResults()) {
                            for (LocalQuickFix quickFix : problem.getFixes()) quickFix.applyFix(project, problem);
                        }
                        Files.writeString(source, file.getText());
                    }
                }
            }
            out.println(count + " problems");
            return count;
        } finally {
            Disposer.dispose(disposable);
        }
    }

    /** The folder as the one open project, its own source root, with what the core leaves to the IDE. */
    private static Project open(Path folder, Disposable disposable) {
        System.setProperty("idea.home.path", System.getProperty("java.io.tmpdir"));
        JavaCoreApplicationEnvironment application = new JavaCoreApplicationEnvironment(disposable);
        application.registerApplicationService(InternalPersistentJavaLanguageLevelReaderService.class, new InternalPersistentJavaLanguageLevelReaderService.DefaultImpl());
        application.registerApplicationService(IndentHelper.class, new IndentHelper() {
            // The IDE's formatter, not rebuilt: a fix's new code keeps the indents it was written with.
            @Override
            public int getIndent(PsiFile file, ASTNode element) {
                return 0;
            }

            @Override
            public int getIndent(PsiFile file, ASTNode element, boolean includeNonSpace) {
                return 0;
            }
        });
        CoreApplicationEnvironment.registerApplicationExtensionPoint(PsiAugmentProvider.EP_NAME, PsiAugmentProvider.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(JavaModuleSystem.EP_NAME, JavaModuleSystem.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TreeCopyHandler.EP_NAME, TreeCopyHandler.class);

        VirtualFile root = application.getLocalFileSystem().findFileByPath(folder.toString());
        JavaCoreProjectEnvironment environment = new JavaCoreProjectEnvironment(disposable, application) {
            @Override
            protected MockProject createProject(PicoContainer parent, Disposable parentDisposable) {
                return new MockProject(parent, parentDisposable) {
                    @Override
                    public VirtualFile getBaseDir() {
                        return root;
                    }
                };
            }
        };
        environment.addSourcesToClasspath(root);
        MockProject project = environment.getProject();
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), PsiElementFinder.EP.getName(), PsiElementFinder.class);
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), JvmElementProvider.EP_NAME, JvmElementProvider.class);
        project.getExtensionArea().getExtensionPoint(PsiElementFinder.EP.getName()).registerExtension(new PsiElementFinderImpl(project), disposable);
        project.registerService(PomModel.class, new Pom());
        application.registerApplicationService(ProjectManager.class, new ProjectManager() {
            @Override
            public Project[] getOpenProjects() {
                return new Project[]{project};
            }
        });
        return project;
    }

    /** The IDE's PomModel, whose core implementation can't be made here: runs each PSI change as it comes. */
    private static class Pom extends UserDataHolderBase implements PomModel {
        @Override
        public <T extends PomModelAspect> T getModelAspect(Class<T> aspect) {
            return aspect.cast(new TreeAspect());
        }

        @Override
        public void runTransaction(PomTransaction transaction) {
            DebugUtil.performPsiModification(null, transaction::run);
        }
    }

    /** As in the IDE, a logged error is shown on one line and the run goes on; the rest stays in the IDE's log. */
    private static Logger logger(String category) {
        return new Logger() {
            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            @Override
            public void debug(String message, Throwable t) {
            }

            @Override
            public void info(String message, Throwable t) {
            }

            @Override
            public void warn(String message, Throwable t) {
            }

            @Override
            public void error(String message, Throwable t, String... details) {
                System.err.println("ERROR " + category + ": " + (t == null ? message : t));
            }

            @Override
            public void setLevel(Level level) {
            }
        };
    }
}
