/*
 * Thin static wrappers that pass each file operation straight to Apache Commons IO FileUtils with
 * the same arguments, adding no checks or fallbacks. Errors surface as that library's
 * IOExceptions.
 */
package com.lanmetro.common.library.sdcard;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * File operations on local files (QCL_File), done by commons-io; they throw IOException (FileExistsException
 * when a move target exists) like it.
 */
public class QCL_FileUtils {

    public static void copyFile(File srcFile, File destFile) throws IOException {
        FileUtils.copyFile(srcFile, destFile);
    }

    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        FileUtils.copyDirectory(srcDir, destDir);
    }

    public static void deleteDirectory(File directory) throws IOException {
        FileUtils.deleteDirectory(directory);
    }

    public static void forceDelete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }

    public static void forceMkdir(File directory) throws IOException {
        FileUtils.forceMkdir(directory);
    }

    /**
     * commons-io moveFile first tries a rename and, when that fails, copies the file and then
     * deletes the source. It throws FileExistsException if destFile already exists.
     */
    public static void moveFile(File srcFile, File destFile) throws IOException {
        FileUtils.moveFile(srcFile, destFile);
    }

    public static void moveDirectory(File srcDir, File destDir) throws IOException {
        FileUtils.moveDirectory(srcDir, destDir);
    }

    public static void moveFileToDirectory(File srcFile, File destDir, boolean createDestDir) throws IOException {
        FileUtils.moveFileToDirectory(srcFile, destDir, createDestDir);
    }

    public static void moveDirectoryToDirectory(File srcDir, File destDir, boolean createDestDir) throws IOException {
        FileUtils.moveDirectoryToDirectory(srcDir, destDir, createDestDir);
    }

    /**
     * With append false the file's old content is replaced, and commons-io creates any missing
     * parent folders before writing.
     */
    public static void write(File file, String data, Charset encoding, boolean append) throws IOException {
        FileUtils.write(file, data, encoding, append);
    }
}
