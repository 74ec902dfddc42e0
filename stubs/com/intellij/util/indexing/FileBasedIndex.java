/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.util.indexing;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import java.util.Collection;

public class FileBasedIndex {
    private static final FileBasedIndex INSTANCE = new FileBasedIndex();

    public static FileBasedIndex getInstance() {
        return INSTANCE;
    }

    /** Serves FileTypeIndex alone: walks the files of the scope's project, whose keys are file types. */
    public <K, V> boolean processFilesContainingAllKeys(ID<K, V> indexId, Collection<? extends K> dataKeys, GlobalSearchScope filter,
                                                       Condition<? super V> valueChecker, Processor<? super VirtualFile> processor) {
        return VfsUtilCore.iterateChildrenRecursively(filter.getProject().getBaseDir(), null, file -> file.isDirectory()
                || !dataKeys.contains(file.getFileType()) || !filter.contains(file) || processor.process(file));
    }
}
