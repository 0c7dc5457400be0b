// Stand-in for the platform's FileUtil: UTF-8 file reads and writes, folder creation and deletion.
package com.glide.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static String readCharacterFile(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeCharacterFile(String path, String content) throws IOException {
        Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the folder itself, one level, when it is not there. */
    public static void createDirectoryIfNotExists(String path) {
        new File(path).mkdir();
    }

    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    /** Deletes a file or a whole folder; true when it is gone, false where nothing was there. */
    public static boolean deleteDir(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return file.delete();
    }
}
