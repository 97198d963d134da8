/*
 * File helpers: classifying names as image or video by a lowercased extension, copying streams and
 * files through a 16 KiB buffer, closing without throwing, recursive deletion, and the 250 MB size
 * test used by imports.
 */
package com.belrarex.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String[] IMAGE_EXTENSIONS = { "jpeg", "jpg", "png", "gif", "bmp" };
    private static final String[] VIDEO_EXTENSIONS = { "m2v", "m4v", "mov", "mp4", "mpeg", "mpg", "wmv" };

    public static boolean isImageFile(String fileName) {
        String fileExtension = getFileExtension(fileName);
        if (fileExtension != null) {
            fileExtension = fileExtension.toLowerCase();
            for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
                if (IMAGE_EXTENSIONS[i].equals(fileExtension)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isVideoFile(String fileName) {
        String fileExtension = getFileExtension(fileName);
        if (fileExtension != null) {
            fileExtension = fileExtension.toLowerCase();
            for (int i = 0; i < VIDEO_EXTENSIONS.length; i++) {
                if (VIDEO_EXTENSIONS[i].equals(fileExtension)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the text after the last dot, or an empty string when there is none. A dot at index 0
     * does not count, so ".nomedia" gives "", "clip.tar.MP4" gives "MP4" and "name." gives "".
     */
    public static String getFileExtension(String fileName) {
        String fileExtension = "";
        int dot = fileName.lastIndexOf(".");
        if (dot > 0) {
            fileExtension = fileName.substring(dot + 1, fileName.length());
        }
        return fileExtension;
    }

    /**
     * Closes both the given input stream and the destination file, whether or not the copy
     * succeeds. Any failure is rethrown unchanged, including checked IOExceptions the method does
     * not declare.
     */
    public static void copyStream(InputStream inStream, File destinationFile) {
        final int BUFFER_SIZE = 16 * 1024;

        int bytesRead, bytesWritten = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        OutputStream out = null;

        try {
            out = new FileOutputStream(destinationFile);
            while ((bytesRead = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, bytesRead);
                bytesWritten += bytesRead;
            }
            out.flush();
        } catch (Exception e) {
            throw rethrow(e);
        } finally {
            closeQuietly(inStream);
            closeQuietly(out);
        }
    }

    /**
     * A null stream is ignored and a close failure is only printed, so cleanup in a finally block
     * does not replace an earlier exception.
     */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth-first so that each directory is empty when it is deleted. list()
     * returns null for a plain file or an unreadable directory, and then only dir itself is
     * deleted.
     */
    public static void deleteRecursively(File dir) {
        String[] children = dir.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, children[i]);
                if (file.isDirectory())
                    deleteRecursively(file);
                else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * An IOException is printed and not propagated; both streams are closed either way.
     */
    public static void copyFile(File sourceFile, File destinationFile) {
        final int BUFFER_SIZE = 16 * 1024;

        InputStream inStream = null;
        OutputStream outStream = null;

        int bytesRead, bytesWritten = 0;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            inStream = new FileInputStream(sourceFile);
            outStream = new FileOutputStream(destinationFile);

            while ((bytesRead = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                outStream.write(buffer, 0, bytesRead);
                bytesWritten += bytesRead;
            }
            
            outStream.flush();
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inStream);
            closeQuietly(outStream);
        }
    }
    
    /**
     * Returns true only above 262,144,000 bytes (250 × 1024 × 1024, which fits in an int), so a
     * file of exactly that size passes.
     */
    public static boolean isLargerThan250MB(long bytes) {
        return bytes > 250 * 1024 * 1024;
    }

    /**
     * Throws t unchanged: the cast to T is erased at run time, so a checked exception escapes
     * undeclared. The RuntimeException return type lets callers write throw rethrow(e), which the
     * compiler treats as ending the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
