/** Stand-in for IntelliJ IDEA's class of this name (the IDE is not to be had here): only what the plug-in and stubs/host call. */
package com.intellij.openapi.fileTypes;

import com.intellij.core.CoreFileTypeRegistry;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    /** Hands on to the core's registry, which takes the extension without its dot. */
    public FileType getFileTypeByExtension(String extension) {
        return ((CoreFileTypeRegistry) FileTypeRegistry.getInstance()).getFileTypeByExtension(extension);
    }
}
