package com.drametix.api.file;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.drametix.api.util.InternalExecutor;
import com.drametix.api.util.ServiceHandler;
import com.drametix.dmservice.IFileManagerAidl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Provides API(s) to access file in external storage.
 */
public class FileCtrl {
    private static final String TAG = "DrametixSDK.FileCtrl";

    /**
     * APIs' return code is an integer represents status of call procedure.
     * 0 is the success code.
     */
    public static final String BUNDLE_ERROR_CODE = "errorCode";
    /**
     * APIs' return message is a string describes detail of return code, ie. error message.
     */
    public static final String BUNDLE_ERROR_MSG = "errorMsg";
    /**
     * readFromFile's return data.
     */
    public static final String BUNDLE_DATA = "Data";
    /**
     * The ParcelFileDescriptor of createFileStream's return. It can be led to FileInputStream / FileOutputStream.
     * (android.os.ParcelFileDescriptor)
     */
    public static final String BUNDLE_PARCEL_FILE_DESCRIPTOR = "ParcelFileDescriptor";
    /**
     * The FileStreamID of createFileStream's return. It can be used to track file descriptor.
     */
    public static final String BUNDLE_FILE_STREAM_ID = "FileStreamID";
    /**
     * The successful return code.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    /**
     * The failed return code.
     */
    public static final int RESULT_CODE_ERROR = 1;


    /**
     * Public calls return a Bundle keyed by BUNDLE_ERROR_CODE and BUNDLE_ERROR_MSG. Most first try
     * direct java.io access and fall back to this package's service over AIDL.
     */
    private static final String PKG_API_SERVICE = "com.drametix.dmservice";
    private static final String ACTION_BIND_SERVICE = "com.drametix.dmservice.action.filemanager";
    private Context mContext;
    private static FileCtrl mInstance;
    private static ServiceHandler mServiceHandler;
    private IFileManagerAidl mAidl;
    private static final String ENCODING_UTF8 = "UTF-8";
    private int mServiceChecked = -1;

    private FileCtrl(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
        // mServiceHandler is static and is created by the first instance only, with that
        // instance's connection callback.
        if (mServiceHandler == null) {
            mServiceHandler = new ServiceHandler(mContext, PKG_API_SERVICE, ACTION_BIND_SERVICE, createServiceConnectionCallback());
        }
        if (mServiceChecked == -1) {
            checkServiceIsInstalled();
        }
    }

    private ServiceHandler.ServiceConnectionCallback createServiceConnectionCallback() {
        return new ServiceHandler.ServiceConnectionCallback() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, String.format("Service %s is connected", name.getShortClassName()));
                // mAidl is replaced on each connect and cleared on disconnect or binding death.
                // Methods read it at call time, so it can be null during a fallback.
                mAidl = IFileManagerAidl.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, String.format("Service %s is disconnected", name.getShortClassName()));
                mAidl = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                mAidl = null;
            }
        };
    }

    private void checkServiceIsInstalled() {
        if (mServiceChecked != -1) {
            // Already checked.
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        // On Android 11 and later this list holds only packages visible to the caller, so the
        // service package has to be declared under the manifest's queries to be found.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean isFound = false;
        for (ApplicationInfo appInfo : packages) {
            if (appInfo.packageName.equals(PKG_API_SERVICE)) {
                isFound = true;
                break;
            }
        }
        if (isFound) {
            Log.d(TAG, "package " + PKG_API_SERVICE + " is found.");
            mServiceChecked = 1;
        } else {
            Log.d(TAG, "package " + PKG_API_SERVICE + " is not found");
            mServiceChecked = 0;
        }
    }

    public static FileCtrl getInstance(Context context) {
        // The first caller's context is the one used, and the contexts passed by later callers are
        // ignored.
        if (null == mInstance) {
            mInstance = new FileCtrl(context);
        }
        return mInstance;
    }

    private Bundle setBundleResult(final int errorCode, final String errorMsg) {
        Bundle b = new Bundle();
        b.putInt(BUNDLE_ERROR_CODE, errorCode);
        b.putString(BUNDLE_ERROR_MSG, errorMsg);
        return b;
    }

    /**
     * Writes the status into the given bundle in place, overwriting any earlier code and message,
     * and returns that same bundle.
     */
    private Bundle setBundleResult(final Bundle source, final int errorCode, final String errorMsg) {
        source.putInt(BUNDLE_ERROR_CODE, errorCode);
        source.putString(BUNDLE_ERROR_MSG, errorMsg);
        return source;
    }

    private boolean tryToBindService() {
        return mServiceHandler.bindService();
    }

    /**
     * Writes a UTF-8 string to the specific file.
     *
     * @param filepath The target file to be written.
     * @param content  A UTF-8 string to be written.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle writeUTF8ToFile(final String filepath, final String content) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeUTF8ToFile failed: path cannot be empty.");
        }
        if (content == null) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeUTF8ToFile failed: content is null.");
        }
        // The ticket taken here is held across the nested writeToFile, which takes and releases
        // its own ticket.
        tryToBindService();
        Bundle result = null;
        // Every service fallback is bracketed by taking a ticket from mServiceHandler and
        // releasing it after the call.
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            result = writeToFile(filepath, content.getBytes(ENCODING_UTF8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, "writeUTF8ToFile failed");
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Writes an binary array to the specific file, the file will be overwrite if it's exists.
     *
     * @param filepath The target file name which will be overwrite if it's exists.
     * @param content  The binary array to be written.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle writeToFile(final String filepath, final byte[] content) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeToFile failed: path cannot be empty.");
        }
        if (content == null) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, writeToFile failed: content is null.");
        }
        tryToBindService();
        Bundle result = null;
        long ticket = mServiceHandler.getImmortalTicket();
        // Like the other operations, the write tries direct java.io access first and reads mAidl
        // only when it falls back.
        try {
            // If createPipe throws, this empty array stays in place. Reading pipe[0] then
            // throws, and the outer catch returns an error bundle.
            ParcelFileDescriptor[] pipe = new ParcelFileDescriptor[0];
            try {
                pipe = ParcelFileDescriptor.createPipe();
            } catch (IOException e) {
                e.printStackTrace();
            }
            final ParcelFileDescriptor readSide = pipe[0];
            final ParcelFileDescriptor writeSide = pipe[1];
            // The content is written into the pipe while the read side is drained into the
            // target file below, since a pipe holds only a little; the write side is closed then.
            InternalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    OutputStream outputStream = null;
                    try {
                        outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide);
                        outputStream.write(content);
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // An existing target is deleted before writing. A missing one gets its parent
            // directories created, because createFolders drops the part after the last '/'.
            File f = new File(filepath);
            if (f.exists()) {
                boolean delRes = f.delete();
                Log.i(TAG, String.format("writeToFile: File %s existed, remove result: %b", filepath, delRes));
            } else {
                createFolders(filepath);
            }
            FileOutputStream os = null;
            InputStream is = null;
            boolean writeResult = false;
            try {
                os = new FileOutputStream(f);
                is = new ParcelFileDescriptor.AutoCloseInputStream(readSide);
                writeResult = pipe(is, os);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The service is asked only when the target could not be opened here, so the pipe
            // is still unread; this end is closed after it. Its call returns nothing, so one that
            // does not throw is success.
            if (!writeResult && is == null) {
                try {
                    mAidl.writeToFile(filepath, readSide);
                    writeResult = true;
                } finally {
                    readSide.close();
                }
            }
            if (writeResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "Write to file successful");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "Write to file failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Reads whole content of the specific file.
     *
     * @param filepath The target file.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_DATA}</b> A byte array contains content of specific file.
     * It's valid while error code is 0.
     * </ul>
     */
    public Bundle readFromFile(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, readFromFile failed: path cannot be empty.");
        }
        tryToBindService();
        Bundle result = null;
        long ticket = mServiceHandler.getImmortalTicket();
        InputStream is = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            ParcelFileDescriptor readSide = pipe[0];
            ParcelFileDescriptor writeSide = pipe[1];
            File f = new File(filepath);
            // A file missing here may still be visible to the service, which is asked below.
            if (!f.exists()) {
                Log.i(TAG, String.format("readFromFile: File %s is not existed", filepath));
            }
            OutputStream os = null;
            boolean readResult = false;
            try {
                is = new FileInputStream(f);
                // The AutoCloseOutputStream closes writeSide when pipe() finishes, so the read
                // side sees the copied bytes followed by end of stream. The copy runs while the
                // read side is read below, since a pipe holds only a little.
                os = new ParcelFileDescriptor.AutoCloseOutputStream(writeSide);
                final InputStream fileIs = is;
                final OutputStream pipeOs = os;
                InternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pipe(fileIs, pipeOs);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                readResult = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The service is asked to fill the same pipe only when the local file cannot be opened.
            // It writes into its own end of the pipe, so this end is closed for the read to end.
            if (!readResult) {
                readResult = mAidl.readFromFile(filepath, writeSide);
                writeSide.close();
            }
            if (readResult) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                is = new ParcelFileDescriptor.AutoCloseInputStream(readSide);
                // Reads to the end of stream, that is until the writer has closed its end.
                readResult = pipe(is, byteArrayOutputStream);
            }
            if (readResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "readFromFile successful");
                result.putByteArray(BUNDLE_DATA, byteArrayOutputStream.toByteArray());
            } else {
                readSide.close();
                result = setBundleResult(RESULT_CODE_ERROR, "readFromFile failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null mAidl during fallback, becomes an error bundle
            // carrying the exception message.
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Copy the source file to the path where you want.
     * API Service will create the new file if the target does not exist.
     *
     * @param sourceFile The source file.
     * @param targetFile The new file.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle copyFile(final String sourceFile, final String targetFile) {
        if (TextUtils.isEmpty(sourceFile)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, copyFile failed: fromPath cannot be empty.");
        }
        if (TextUtils.isEmpty(targetFile)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, copyFile failed: toPath cannot be empty.");
        }
        Bundle result = new Bundle();
        File from = new File(sourceFile);
        // The source must be visible to this app. A source that is missing locally fails without
        // asking the service.
        if (!from.exists()) {
            Log.e(TAG, String.format("copyFile: File %s is not existed", sourceFile));
            result = setBundleResult(RESULT_CODE_ERROR, "copyFile failed");
            return result;
        }
        File to = new File(targetFile);
        // The target is replaced, not merged. An existing file is deleted first, and otherwise its
        // parent folders are created.
        if (to.exists()) {
            boolean delRes = to.delete();
            Log.i(TAG, String.format("copyFile: File %s existed, remove result: %b", targetFile, delRes));
        } else {
            createFolders(targetFile);
        }
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(from);
            os = new FileOutputStream(to);
            // Once both streams open, the local result is returned whether it succeeded or not.
            // The service copy below runs only when opening a stream throws or pipe() rethrows an
            // IOException.
            boolean res = pipe(is, os);
            if (res) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "copyFile successful");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "copyFile failed");
            }
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            boolean srvResult = mAidl.copyFile(sourceFile, targetFile);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "copyFile successful");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "copyFile failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Create a file according the path which be passed.
     *
     * @param filepath The file you want to create.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle createFile(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, createFile failed: path be empty.");
        }
        Bundle result = new Bundle();
        File f = new File(filepath);

        // An existing file is reported as an error and never passed to the service.
        if (f.exists()) {
            Log.i(TAG, String.format("createFile: File %s existed", filepath));
            result = setBundleResult(RESULT_CODE_ERROR, "createFile failed");
            return result;
        }
        // Example: "/sdcard/a/b.txt" gives "/sdcard/a/", from which createFolders builds "/",
        // "/sdcard/" and "/sdcard/a/". A bare name gives "", which has no folders to build.
        createFolders(filepath.substring(0, filepath.lastIndexOf("/") + 1));

        try {
            // The return value of createNewFile is not used. The existence check below decides
            // success, and a failure falls through to the service.
            f.createNewFile();
            f = new File(filepath);
            if (f.exists()) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "createFile successful");
                return result;
            }
        } catch (IOException e) {
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            boolean srvResult = mAidl.createFile(filepath);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "createFile successful");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "createFile failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Delete the file according the path which be passed.
     *
     * @param filepath The file you want to delete.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle deleteFile(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, deleteFile failed: path be empty.");
        }
        Bundle result = new Bundle();
        File f = new File(filepath);
        try {
            // delete() returns false for a missing file too, so every local miss is retried
            // through the service.
            boolean res = f.delete();
            if (res) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "deleteFile successful");
                return result;
            }
        } catch (Exception e) {
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            boolean srvResult = mAidl.deleteFile(filepath);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "deleteFile successful");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "deleteFile failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Create/Open a file descriptor for a specific file.
     *
     * @param filepath     The file you want to create/open.
     * @param keepContents Appends to the existing contents if true, truncates the file otherwise.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_PARCEL_FILE_DESCRIPTOR}</b> The descriptor.
     * The result is valid while the error code is 0
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_FILE_STREAM_ID}</b> The id of this stream handle.
     * The result is valid while the error code is 0
     * </ul>
     */
    public Bundle createFileStream(final String filepath, final boolean keepContents) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, createFileStream failed: filepath be empty.");
        }
        Bundle result = null;
        File file = new File(filepath);
        Log.d(TAG, String.format("Create PFD from %s", filepath));
        ParcelFileDescriptor localPfd = null;
        try {
            // keepContents chooses MODE_APPEND or MODE_TRUNCATE. Both modes open read-write and
            // create the file if it is absent.
            int mode = 0;
            if (keepContents) {
                mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
            } else {
                mode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
            }
            // open throws FileNotFoundException, an IOException, when the app cannot open the
            // path, and that sends the call to the service branch.
            localPfd = ParcelFileDescriptor.open(file, mode);
            if (localPfd == null) {
                result = setBundleResult(RESULT_CODE_ERROR, "createFileStream failed");
            } else {
                result = setBundleResult(RESULT_CODE_SUCCESS, "createFileStream successful");
                // A locally opened descriptor gets no BUNDLE_FILE_STREAM_ID and holds no ticket.
                // Only service-created streams have an id for closeFileStream.
                result.putParcelable(BUNDLE_PARCEL_FILE_DESCRIPTOR, localPfd);
            }
            return result;
        } catch (IOException e) {
        }
        tryToBindService();
        // The ticket stays held for the stream and is released by closeFileStream, or at once
        // when no stream comes.
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            ParcelFileDescriptor pfd = mAidl.createParcelFileDescriptor(filepath, keepContents);
            if (pfd == null) {
                mServiceHandler.releaseTicket(ticket);
                result = setBundleResult(RESULT_CODE_ERROR, "createFileStream failed");
            } else {
                result = setBundleResult(RESULT_CODE_SUCCESS, "createFileStream successful");
                result.putParcelable(BUNDLE_PARCEL_FILE_DESCRIPTOR, pfd);
                // The id handed out is the ticket itself, which closeFileStream passes to
                // releaseTicket.
                result.putLong(BUNDLE_FILE_STREAM_ID, ticket);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mServiceHandler.releaseTicket(ticket);
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        return result;
    }

    /**
     * Close the file stream which be created with {@link #createFileStream(String, boolean)}.
     *
     * @param id the file stream ID which be return from {@link #createFileStream(String, boolean)} result's bundle.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle closeFileStream(final long id) {
        Bundle result = null;
        // Succeeds only if mServiceHandler accepts the id. Passing the same id twice depends on
        // releaseTicket's own handling.
        if (mServiceHandler.releaseTicket(id)) {
            result = setBundleResult(RESULT_CODE_SUCCESS, "closeFileStream successful");
        } else {
            result = setBundleResult(RESULT_CODE_ERROR, "closeFileStream failed");
        }
        return result;
    }

    /**
     * Tells whether the file exists or not
     *
     * @param filepath The file you want to query.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle exists(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, exists failed: path be empty.");
        }
        Bundle result = new Bundle();
        File f = new File(filepath);
        try {
            // A true local answer is final. A false one may come from lack of access, so the
            // service's answer decides. A non-zero code therefore means either "does not exist" or
            // a failure, and only the message tells them apart.
            boolean res = f.exists();
            if (res) {
                result = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s exists", filepath));
                return result;
            }
        } catch (Exception e) {
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            boolean srvResult = mAidl.exists(filepath);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s exists", filepath));
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, String.format("%s doesn't exist", filepath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Check if the file is directory.
     *
     * @param filepath The file you want to query.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle isDirectory(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, isDirectory failed: path be empty.");
        }
        Bundle result = new Bundle();
        File f = new File(filepath);
        try {
            // As in exists(), only a positive local answer is returned directly, and a negative
            // one is checked again through the service.
            boolean res = f.isDirectory();
            if (res) {
                result = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s is directory", filepath));
                return result;
            }
        } catch (Exception e) {
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            boolean srvResult = mAidl.isDirectory(filepath);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, String.format("%s is directory", filepath));
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, String.format("%s isn't directory", filepath));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Use related applications to open the file.
     *
     * @param filepath The file you want to open.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle openFile(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, openFile failed: path be empty.");
        }
        Bundle result = new Bundle();

        try {
            File f = new File(filepath);
            if (f.exists()) {
                Log.e(TAG, "file " + filepath + " is not found.");
                // The authority is the app's own package name, so a FileProvider with that
                // authority must be declared. A file outside its configured paths makes
                // getUriForFile throw IllegalArgumentException, which leads to the service
                // fallback.
                Uri uri = FileProvider.getUriForFile(
                        mContext,
                        mContext.getPackageName(),
                        f
                );
                String mime = mContext.getContentResolver().getType(uri);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mime);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                // Success means only that startActivity returned without throwing. It does not
                // mean a viewer opened the file.
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "getUri: file " + filepath + " is invalid.");
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            // The service call returns nothing here, so any call that does not throw is reported
            // as success.
            mAidl.openFile(filepath);
            result = setBundleResult(RESULT_CODE_SUCCESS, "");
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Returns an array of strings naming the files and directories in the directory
     * denoted by specifiy pathname.
     *
     * @param filepath The directory you want to query.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle list(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, list failed: path be empty.");
        }
        String[] list = null;
        String[] flist = null;
        Bundle result = new Bundle();
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            // Unlike the other queries, the service is always asked first, and the local listing
            // is taken as well.
            list = mAidl.list(filepath);
            if (list != null) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
                result.putStringArray("List", list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mServiceHandler.releaseTicket(ticket);
        File f = new File(filepath);
        try {
            // File.list() returns null for a path that is not a readable directory, and the
            // resulting NullPointerException on .length is swallowed.
            flist = f.list();
            if (flist.length > 0) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
                result.putStringArray("List", flist);
            }
        } catch (Exception e) {
        }
        if (list == null && flist == null) {
            result = setBundleResult(RESULT_CODE_ERROR, String.format("%s list = null", filepath));
        } else if (flist != null && list != null) {
            // When both listings exist, the longer one is kept, and the service's list wins a tie.
            // Both are stored under the literal key "List".
            if (flist.length > list.length) {
                result.putStringArray("List", flist);
            } else {
                result.putStringArray("List", list);
            }
        }
        return result;
    }

    /**
     * Renames the file denoted by this abstract pathname.
     *
     * @param filepath The file you want to rename.
     * @param newName  The new name you want to be.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle renameTo(final String filepath, final String newName) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, renameTo failed: path be empty.");
        }
        if (TextUtils.isEmpty(newName)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, renameTo failed: newName be empty.");
        }
        Bundle result = new Bundle();
        File file = new File(filepath);
        // newName is resolved inside the parent directory of filepath, so it renames in place. It
        // cannot move the file. With no parent, File(null, name) resolves newName alone.
        File newFile = new File(file.getParent(), newName);
        try {
            boolean res = file.renameTo(newFile);
            if (res) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
                return result;
            }
        } catch (Exception e) {
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            // The service gets the original arguments and applies its own resolution of newName.
            boolean srvResult = mAidl.renameTo(filepath, newName);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "cannot rename file.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Tests whether the application can write to a file whose abstract pathname is
     * specific one.
     *
     * @param filepath The file you want to check.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle canWrite(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, canWrite failed: path be empty.");
        }
        Bundle result = new Bundle();
        File file = new File(filepath);
        try {
            // A local false is checked again through the service. A failure there, an unbound
            // service too, becomes an error bundle.
            boolean res = file.canWrite();
            if (res) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
                return result;
            }
        } catch (Exception e) {
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            boolean srvResult = mAidl.canWrite(filepath);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "The application is not allowed to write the file.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Tests whether the application can read the file denoted by this abstract pathname.
     *
     * @param filepath The file you want to check.
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle canRead(final String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return setBundleResult(RESULT_CODE_ERROR, "FileCtrl, canRead failed: path be empty.");
        }
        Bundle result = new Bundle();
        File file = new File(filepath);
        try {
            // Same pattern as canWrite(): a local true returns at once, and a local false asks the
            // service.
            boolean res = file.canRead();
            if (res) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
                return result;
            }
        } catch (Exception e) {
        }
        tryToBindService();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            boolean srvResult = mAidl.canRead(filepath);
            if (srvResult) {
                result = setBundleResult(RESULT_CODE_SUCCESS, "");
            } else {
                result = setBundleResult(RESULT_CODE_ERROR, "The application is not allowed to read the file.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return result;
    }

    /**
     * Returns the information for external storage.
     *
     * @return This function returns a bundle contains error information with following fields:
     * <ul>
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_CODE}</b> An integer for error code.
     * Successful is 0 and failed is non-zero.
     * <li> <b>{@value com.drametix.api.file.FileCtrl#BUNDLE_ERROR_MSG}</b> A string of error code description
     * </ul>
     */
    public Bundle getExternalStorageInfo() {
        tryToBindService();
        Bundle srvResult = new Bundle();
        long ticket = mServiceHandler.getImmortalTicket();
        try {
            // The service's bundle is returned with an error code added and no BUNDLE_ERROR_MSG.
            // On a failure, an unbound service too, it is replaced by a fresh error bundle that
            // does carry the message.
            srvResult = mAidl.getExternalStorageInfo();
            srvResult.putInt(BUNDLE_ERROR_CODE, RESULT_CODE_SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            srvResult.putInt(BUNDLE_ERROR_CODE, RESULT_CODE_ERROR);
            srvResult = setBundleResult(RESULT_CODE_ERROR, e.getMessage());
        }
        mServiceHandler.releaseTicket(ticket);
        return srvResult;
    }

    private void createFolders(final String file) {
        // Builds every directory segment of the path, ignoring the last segment after the final
        // '/'. A leading '/' gives an empty first segment, so building starts at the root "/".
        // mkdir results are not checked, and existing segments are only logged. A bare name has
        // no segment to build.
        if (file.lastIndexOf('/') < 0) {
            return;
        }
        String[] paths = file.substring(0, file.lastIndexOf('/')).split("/");
        StringBuilder sb = new StringBuilder();
        for (String p : paths) {
            sb.append(p);
            sb.append("/");
            File f = new File(sb.toString());
            if (!f.exists()) {
                f.mkdir();
            } else {
                Log.w(TAG, String.format("createFolders: File %s is existed", file));
            }
        }
    }

    /**
     * Copies the input to the output until three empty reads, then closes both streams.
     */
    private boolean pipe(final InputStream is, final OutputStream os) throws IOException {
        // Copies until it has seen three reads that return no data, sleeping 200 ms after each
        // one. The retry counter is never reset, so it counts empty reads over the whole copy, not
        // in a row. A normal end of stream returns -1 on every later read, so each call ends with
        // 3 × 200 = 600 ms of waiting. Both streams are always closed, and false means an
        // exception was thrown inside the loop. An IOException from the final flush is thrown to
        // the caller instead.
        boolean hasErr = false;
        try {
            int len = 0;
            int retry = 0;
            byte[] buf = new byte[1024];
            while (true) {
                len = is.read(buf, 0, buf.length);
                if (len > 0) {
                    os.write(buf, 0, len);
                } else {
                    // A read of 0 and the end-of-stream value -1 are handled the same way here.
                    Thread.sleep(200L);
                    retry++;
                    if (retry >= 3) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasErr = true;
        } finally {
            os.flush();
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return !hasErr;
    }
}
