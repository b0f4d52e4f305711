/*
 * Validates file and folder paths for reading or writing, and joins path parts, by asking FileCtrl
 * whether a path exists or is a folder. A result counts only when its error code is
 * RESULT_CODE_SUCCESS. Validating for writing can create a missing folder as a side effect, by
 * creating a probe file in it and deleting it again. A separate rule rewrites paths under primary
 * external storage for two device models.
 */
package com.drametix.api.file.helper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.drametix.api.file.FileCtrl;

/**
 * Path rules shared by the controllers. Every check goes through FileCtrl, so its service fallback
 * applies.
 */
public class FileHelper {
    private static final String SYSTEM_PRIMARY_STORAGE = "/data/media/0";
    private static final String FOLDER_PROBE = ".drametix_probe";

    /** Joins folder and name with one '/'. */
    public static String getFullFilePath(String folder, String name) {
        // For example, ("/sdcard/", "/a.txt") and ("/sdcard", "a.txt") both give "/sdcard/a.txt".
        // Only one slash is stripped from each side.
        String head = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
        String tail = name.startsWith("/") ? name.substring(1) : name;
        return head + "/" + tail;
    }

    /**
     * An empty path is invalid. For reading the folder must exist; for writing a missing folder is
     * created.
     */
    public static boolean isValidFolderPath(FileCtrl fileCtrl, String path, boolean forWrite) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (isSuccess(fileCtrl.isDirectory(path))) {
            return true;
        }
        // A path that exists but is not a folder is a file, so it fails. A missing path also fails
        // when the check is only for reading.
        if (!forWrite || isSuccess(fileCtrl.exists(path))) {
            return false;
        }
        // createFile builds the missing folders of the path it is given.
        String probe = getFullFilePath(path, FOLDER_PROBE);
        if (!isSuccess(fileCtrl.createFile(probe))) {
            return false;
        }
        // The result of deleting the probe is not checked. The answer rests only on whether the
        // folder exists now.
        fileCtrl.deleteFile(probe);
        return isSuccess(fileCtrl.isDirectory(path));
    }

    /**
     * An empty path is invalid. For reading the file must exist; for writing its folder must be
     * valid, and is created when missing.
     */
    public static boolean isValidFilepath(FileCtrl fileCtrl, String path, boolean forWrite) {
        // A trailing slash names a folder, so such a path is never a valid file path.
        if (TextUtils.isEmpty(path) || path.endsWith("/")) {
            return false;
        }
        if (!forWrite) {
            return isSuccess(fileCtrl.exists(path)) && !isSuccess(fileCtrl.isDirectory(path));
        }
        int slash = path.lastIndexOf('/');
        // slash 0 is a file in the root, such as "/a.txt", which is accepted without a check. -1
        // is a bare name such as "a.txt", which is refused.
        if (slash <= 0) {
            return slash == 0;
        }
        // For example, "/sdcard/x/y.txt" checks "/sdcard/x" and creates it if it is missing.
        return isValidFolderPath(fileCtrl, path.substring(0, slash), true);
    }

    /**
     * On PA760A9 and EA630A9 the system services see the primary external storage under
     * /data/media/0: a path under it is given as they see it. Elsewhere the path is unchanged.
     */
    public static String getPathForPA760A9AndEA630A9(Context context, String path) {
        if (path == null || !("PA760A9".equals(Build.MODEL) || "EA630A9".equals(Build.MODEL))) {
            return path;
        }
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Matches the storage folder itself or a path below it, but not a sibling that shares its
        // prefix. With storage "/storage/emulated/0", the path "/storage/emulated/0/a" becomes
        // "/data/media/0/a", while "/storage/emulated/01" is left unchanged.
        if (path.equals(storage) || path.startsWith(storage + "/")) {
            return SYSTEM_PRIMARY_STORAGE + path.substring(storage.length());
        }
        return path;
    }

    private static boolean isSuccess(Bundle result) {
        // A null Bundle, or one with no error code, counts as failure through the
        // RESULT_CODE_ERROR default.
        return result != null && result.getInt(FileCtrl.BUNDLE_ERROR_CODE, FileCtrl.RESULT_CODE_ERROR) == FileCtrl.RESULT_CODE_SUCCESS;
    }
}
