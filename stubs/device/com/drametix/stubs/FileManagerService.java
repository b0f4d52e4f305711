/*
 * Stand-in for the device's dmservice file-manager service (action
 * com.drametix.dmservice.action.filemanager), FileCtrl's fallback when the app's own java.io cannot
 * do a job. It does each job with java.io on this machine. Like the system service it stands in
 * for, it sees the primary external storage where the system keeps it, under /data/media/0, which
 * the app's process cannot reach (here: the folder is not there for it).
 */
package com.drametix.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.drametix.dmservice.IFileManagerAidl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileManagerService extends IFileManagerAidl.Stub {
    public static final String ACTION = "com.drametix.dmservice.action.filemanager";
    public static final String SYSTEM_PRIMARY_STORAGE = "/data/media/0";
    /** getExternalStorageInfo's sizes of the primary external storage, in bytes (long). */
    public static final String KEY_TOTAL_SIZE = "TotalSize";
    public static final String KEY_FREE_SIZE = "FreeSize";

    private final Application app;

    public FileManagerService(Application app) {
        this.app = app;
    }

    public static void install(Application app) {
        StubDevice.bind(app, StubDevice.PKG_DMSERVICE, ACTION,
                new ComponentName(StubDevice.PKG_DMSERVICE, StubDevice.PKG_DMSERVICE + ".FileManagerService"),
                new FileManagerService(app));
    }

    /** The file a path names as the system sees it: /data/media/0 is the primary external storage. */
    static File resolve(String path) {
        if (path.equals(SYSTEM_PRIMARY_STORAGE) || path.startsWith(SYSTEM_PRIMARY_STORAGE + "/")) {
            return new File(Environment.getExternalStorageDirectory(), path.substring(SYSTEM_PRIMARY_STORAGE.length()));
        }
        return new File(path);
    }

    private static File withFolders(String path) {
        File file = resolve(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return file;
    }

    /** Replaces the file with what the caller writes into the pipe. */
    @Override
    public void writeToFile(String path, ParcelFileDescriptor pfd) {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
             OutputStream out = new FileOutputStream(withFolders(path))) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Writes the whole file into the caller's pipe and closes its end, on a thread of its own, since
     * the caller reads the pipe only once this returns: true when the file can be read.
     */
    @Override
    public boolean readFromFile(String path, ParcelFileDescriptor pfd) {
        final InputStream in;
        final ParcelFileDescriptor end;
        try {
            in = new FileInputStream(resolve(path));
            end = pfd.dup();
        } catch (IOException e) {
            return false;
        }
        new Thread(() -> {
            try (InputStream from = in; OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(end)) {
                from.transferTo(out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        return true;
    }

    @Override
    public boolean copyFile(String src, String dest) {
        try {
            Files.copy(resolve(src).toPath(), withFolders(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean createFile(String path) {
        try {
            return withFolders(path).createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean deleteFile(String path) {
        return resolve(path).delete();
    }

    /** Opens the file read-write, created when missing, appending when keepContents, else emptied. */
    @Override
    public ParcelFileDescriptor createParcelFileDescriptor(String path, boolean keepContents) {
        int mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                | (keepContents ? ParcelFileDescriptor.MODE_APPEND : ParcelFileDescriptor.MODE_TRUNCATE);
        try {
            return ParcelFileDescriptor.open(withFolders(path), mode);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean exists(String path) {
        return resolve(path).exists();
    }

    @Override
    public boolean isDirectory(String path) {
        return resolve(path).isDirectory();
    }

    /** Shows the file in the activity that views its type. */
    @Override
    public void openFile(String path) {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new IllegalArgumentException("No such file: " + path);
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), mime != null ? mime : "*/*")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        app.startActivity(intent);
    }

    @Override
    public String[] list(String path) {
        return resolve(path).list();
    }

    /** A bare newName renames in the file's folder; a path moves it there. */
    @Override
    public boolean renameTo(String src, String newName) {
        File source = resolve(src);
        File target = newName.startsWith("/") ? resolve(newName) : new File(source.getAbsoluteFile().getParentFile(), newName);
        return source.renameTo(target);
    }

    @Override
    public boolean canWrite(String path) {
        return resolve(path).canWrite();
    }

    @Override
    public boolean canRead(String path) {
        return resolve(path).canRead();
    }

    @Override
    public Bundle getExternalStorageInfo() {
        File storage = Environment.getExternalStorageDirectory();
        Bundle b = new Bundle();
        b.putInt("errorCode", 0);
        b.putString("errorMsg", "");
        b.putLong(KEY_TOTAL_SIZE, storage.getTotalSpace());
        b.putLong(KEY_FREE_SIZE, storage.getFreeSpace());
        return b;
    }
}
