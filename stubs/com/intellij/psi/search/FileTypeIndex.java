/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.util.indexing.ID;

public final class FileTypeIndex {
    public static final ID<FileType, Void> NAME = ID.create("filetypes");
}
