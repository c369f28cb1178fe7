/*
 * Wraps java.io and java.nio file work: existence checks, making folders and files, reading and
 * writing UTF-8 text, deleting, and zipping several files into one archive. The writers saveFile
 * and compressMultiFiles first call createFile, which also makes missing parent folders, so
 * callers need not prepare the tree. The check, delete and size helpers accept a null path and
 * answer false or 0.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the SDK; none throws, failures are logged and answered with false, null or 0.
 */
public class FileUtil {

    /** The app's external files folder, or its internal one when there is none. */
    public static String getExFileDir(Context context) {
        // getExternalFilesDir answers null when shared storage is unavailable, hence the fallback
        // to internal storage.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean checkDirExsits(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean createDirs(String path) {
        File dir = new File(path);
        // An existing folder also gives true, because mkdirs answers false in that case.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean createFile(String path) {
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                // Parents come first because createNewFile throws when they are missing; the
                // result of mkdirs is ignored since an existing parent also answers false.
                file.getParentFile().mkdirs();
            }
            // An existing file counts as success and keeps its content.
            return file.isFile() || file.createNewFile();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "createFile failed: " + e);
            return false;
        }
    }

    public static String getStringFromFile(String path) {
        byte[] data = file2ByteArray(path);
        // A null from file2ByteArray, meaning an unreadable file, passes on as null rather than as
        // "".
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public static boolean saveFile(String path, String content) {
        // FileOutputStream then truncates any old content, so the file holds only the new text.
        createFile(path);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "saveFile failed: " + e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static long getFileSize(String path) {
        // File.length also answers 0 for a missing file, so 0 does not tell an empty file from an
        // absent one.
        return path == null ? 0 : new File(path).length();
    }

    public static byte[] file2ByteArray(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "read file failed: " + e);
            return null;
        }
    }

    /** Deletes the files in dir (its folders stay). */
    public static void clearFiles(String dir, int depth) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /** Zips the files (each under its own name) into zipPath; false when any step fails. */
    public static boolean compressMultiFiles(ArrayList<String> files, String zipPath) {
        createFile(zipPath);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (String path : files) {
                File file = new File(path);
                // Entries carry only the file name, so two inputs of the same name from different
                // folders make putNextEntry throw, and the whole zip then fails.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "compress files failed: " + e);
            // The partial archive is removed, so a false result leaves no half-written zip behind.
            deleteFile(zipPath);
            return false;
        }
    }
}
