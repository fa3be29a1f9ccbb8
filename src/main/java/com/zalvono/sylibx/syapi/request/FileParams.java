/*
 * Holds one upload's part file name, source file and starting byte offset; the package-private
 * fields are read directly by the interpreter.
 */
package com.zalvono.sylibx.syapi.request;

import java.io.File;

public class FileParams {

    final String fileName;
    final File file;
    final long offset;

    public FileParams(String fileName, File file) {
        this(fileName, file, 0);
    }

    public FileParams(String fileName, File file, long offset) {
        this.fileName = fileName;
        this.file = file;
        this.offset = offset;
    }
}
