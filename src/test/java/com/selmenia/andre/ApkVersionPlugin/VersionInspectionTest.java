/*
 * Writes small source trees into a temporary folder, runs the host runner over them and compares
 * what it prints with the expected report. project builds the four files of the sample package,
 * with the version code, the marked requirement and the body of Pack.load given by each test. run
 * captures the runner's output as one string, ending in the problem count. The tests cover how the
 * inspection is registered, which calls are reported, which guards count, how unreadable values
 * are logged, and what the quick fix writes back.
 */
package com.selmenia.andre.ApkVersionPlugin;

import com.intellij.codeInspection.BaseJavaLocalInspectionTool;
import host.IdeRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs the plug-in as the IDE loads it, through plugin.xml and stubs/host's runner. */
public class VersionInspectionTest {
    /**
     * Every file is written under this path, and the runner prints paths relative to the project
     * root, so each expected line starts with it.
     */
    private static final String PACKAGE = "com/selmenia/andre/snaptools/";
    /**
     * Fixed at 110, so every test that expects this line must mark saveSnap with requirement 110.
     */
    private static final String ERROR = "ERROR RequiresFramework: Function requires framework 110 but has no version checks [Check framework version]";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The first line of Pack.java holds the package, class and method header, so packLines[i]
     * lands on line i + 2; saveSnap returns int so a line can declare a variable with it, and load
     * takes b so guards can mix in a condition that is not constant.
     */
    private Path project(String versionCode, String requirement, String... packLines) throws Exception {
        Path root = temp.newFolder().toPath();
        // versionCode is pasted in as source text, so "100 + 20" yields an expression rather than
        // a literal.
        write(root, "BuildConfig.java", "package com.selmenia.andre.snaptools; public class BuildConfig { public static final int VERSION_CODE = " + versionCode + "; }");
        write(root, "RequiresFramework.java", "package com.selmenia.andre.snaptools; public @interface RequiresFramework { int value(); }");
        write(root, "Constants.java", "package com.selmenia.andre.snaptools; public class Constants { public static int getApkVersionCode() { return 0; }"
                + " @RequiresFramework(" + requirement + ") public static int saveSnap() { return 0; } public static void plain() {} }");
        write(root, "ModulePack/Pack.java", "package com.selmenia.andre.snaptools.ModulePack; import com.selmenia.andre.snaptools.Constants; class Pack { void load(boolean b) {\n"
                + String.join("\n", packLines) + "\n} }");
        return root;
    }

    private static void write(Path root, String name, String text) throws Exception {
        Path file = root.resolve(PACKAGE + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * A fresh stream per call keeps each run's report apart.
     */
    private static String run(Path root, boolean fix) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IdeRunner.run(root, fix, new PrintStream(out, true));
        return out.toString();
    }

    @Test
    public void pluginXmlLoadsTheInspectionEnabled() throws Exception {
        List<BaseJavaLocalInspectionTool> tools = IdeRunner.loadInspections();
        assertEquals(1, tools.size());
        assertTrue(tools.get(0) instanceof VersionInspection);
        assertEquals("RequiresFramework", tools.get(0).getDisplayName());
        assertTrue(tools.get(0).isEnabledByDefault());
    }

    @Test
    public void exampleReportsItsOneUnguardedCall() throws Exception {
        assertEquals(PACKAGE + "ModulePack/Pack.java:7: " + ERROR + "\n1 problems\n", run(Path.of("example"), false));
    }

    @Test
    public void versionCodeDecidesWhichCallsAreChecked() throws Exception {
        // Without BuildConfig nothing is reported; with code 109 a requirement of 110 is not
        // checked, while at 110 it is.
        Path root = project("120", "110", "Constants.saveSnap();");
        Files.delete(root.resolve(PACKAGE + "BuildConfig.java"));
        assertEquals("0 problems\n", run(root, false));
        assertEquals("0 problems\n", run(project("109", "110", "Constants.saveSnap();"), false));
        assertTrue(run(project("110", "110", "Constants.saveSnap();"), false).endsWith("1 problems\n"));
    }

    @Test
    public void onlyUnguardedMarkedCallsInModulePackAreReported() throws Exception {
        Path root = project("120", "110", "Constants.saveSnap();", "Constants.plain();",
                "if (b && Constants.getApkVersionCode() >= 110) { Constants.saveSnap(); }",
                "if (\"\".isEmpty() && Constants.getApkVersionCode() >= 110) { Constants.saveSnap(); }",
                "if (\"\".length() > 0 && Constants.getApkVersionCode() >= 110) { Constants.saveSnap(); }",
                "if (\"\".isEmpty() && b && Constants.getApkVersionCode() >= 100) { Constants.saveSnap(); }",
                "if (b || Constants.getApkVersionCode() >= 110) { Constants.saveSnap(); }");
        // This file is outside ModulePack, and its bare call is not reported.
        write(root, "Other.java", "package com.selmenia.andre.snaptools; class Other { void f() { Constants.saveSnap(); } }");
        String file = PACKAGE + "ModulePack/Pack.java:";
        assertEquals(file + "2: " + ERROR + "\n" + file + "7: " + ERROR + "\n" + file + "8: " + ERROR + "\n3 problems\n", run(root, false));
    }

    @Test
    public void guardsMustPromiseTheMarkedVersion() throws Exception {
        String call = "Constants.getApkVersionCode()";
        // Even entries promise at least 110; each odd one still admits 109, for example "> 108" or
        // "108 < ", so only odd entries must be reported.
        String[] guards = {call + " >= 110", call + " >= 109", call + " > 109", call + " > 108",
                "110 <= " + call, "100 <= " + call, "109 < " + call, "108 < " + call};
        String[] lines = new String[guards.length];
        for (int i = 0; i < guards.length; i++) lines[i] = "if (" + guards[i] + ") { Constants.saveSnap(); }";
        String output = run(project("120", "110", lines), false);
        for (int i = 0; i < guards.length; i++) {
            // Statement i lands on line i + 2 of Pack.java, as laid out by project.
            assertEquals(guards[i], i % 2 == 1, output.contains("Pack.java:" + (i + 2) + ":"));
        }
    }

    @Test
    public void unreadableVersionsAreLoggedAndTheRunGoesOn() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // The runner's logger prints errors to System.err; restoring it in finally keeps a failed
        // assertion from leaving it redirected.
        System.setErr(new PrintStream(err, true));
        try {
            // "value = 110" as the annotation argument logs a NumberFormatException, and "100 +
            // 20" as the version code logs a NullPointerException; each run still finishes with
            // nothing reported.
            assertEquals("0 problems\n", run(project("120", "value = 110", "Constants.saveSnap();"), false));
            assertEquals("0 problems\n", run(project("100 + 20", "110", "Constants.saveSnap();"), false));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(err.toString().contains("NumberFormatException: For input string: \"value = 110\""));
        assertTrue(err.toString().contains("NullPointerException"));
    }

    @Test
    public void quickFixWrapsTheStatementInAVersionCheck() throws Exception {
        // The fix wraps the statement in an if on the marked version; the new lines carry no
        // indent, and a second run finds nothing.
        Path root = project("120", "110", "Constants.saveSnap();");
        run(root, true);
        assertTrue(Files.readString(root.resolve(PACKAGE + "ModulePack/Pack.java"))
                .contains("{\nif(Constants.getApkVersionCode() >= 110) {\nConstants.saveSnap();\n}\n}"));
        assertEquals("0 problems\n", run(root, false));
        // A declaration keeps the later uses of its variable in scope.
        root = project("120", "110", "int n = Constants.saveSnap();", "b = n > 0;");
        // Here the fix wraps the declaration together with the following statement that reads n.
        run(root, true);
        assertTrue(Files.readString(root.resolve(PACKAGE + "ModulePack/Pack.java"))
                .contains("{\nif(Constants.getApkVersionCode() >= 110) {\nint n = Constants.saveSnap();\nb = n > 0;\n}\n}"));
    }
}
