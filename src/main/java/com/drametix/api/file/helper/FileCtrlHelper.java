/*
 * Reads and writes whole files through a FileCtrl stream. createFileStream returns a
 * ParcelFileDescriptor and a stream id; the helper wraps the descriptor in a plain Java stream,
 * and when done it closes the descriptor and then, by id, FileCtrl's stream. mStream and mStreamId
 * hold only one stream at a time, and openStream closes any earlier one first. Calls on one
 * instance must therefore not overlap, since they share that held stream.
 */
package com.drametix.api.file.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.drametix.api.file.FileCtrl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Whole-file reads and writes for the controllers, through FileCtrl so that its service fallback
 * applies. The stream it opens is held until it is done with, or until closeFileStream.
 */
public class FileCtrlHelper {
    private final FileCtrl mFileCtrl;
    private ParcelFileDescriptor mStream;
    /**
     * -1 means no FileCtrl stream is open, and closeFileStream asks FileCtrl to close only ids
     * other than -1.
     */
    private long mStreamId = -1;

    public FileCtrlHelper(Context context) {
        mFileCtrl = FileCtrl.getInstance(context);
    }

    /** Every byte of the file, however large; null when it cannot be read. */
    public byte[] readFile(String path) {
        // exists is checked first, so a missing file returns null without opening a stream. Here
        // keepContents is true, so the file is opened without emptying it.
        if (!exists(path) || !openStream(path, true)) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(mStream.getFileDescriptor())) {
            // Rewinds to the start in case the descriptor's offset is not zero, then copies to the
            // end of the file. An empty file gives a zero-length array, not null.
            in.getChannel().position(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeFileStream();
        }
    }

    /** Replaces the file's content; the folders of a new file are created. */
    public void writeFile(String path, byte[] content) {
        // keepContents is false here, so after a successful open the bytes written become the
        // whole content. A failed open leaves the file untouched.
        if (!openStream(path, false)) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(mStream.getFileDescriptor())) {
            out.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeFileStream();
        }
    }

    /**
     * True only when FileCtrl answers RESULT_CODE_SUCCESS. Every other code counts as failure, as
     * it does in exists below.
     */
    public boolean delete(String path) {
        return mFileCtrl.deleteFile(path).getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS;
    }

    public boolean exists(String path) {
        return mFileCtrl.exists(path).getInt(FileCtrl.BUNDLE_ERROR_CODE) == FileCtrl.RESULT_CODE_SUCCESS;
    }

    /** Closes the stream the helper holds, if any. */
    public void closeFileStream() {
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mStream = null;
        }
        // The descriptor is closed first and FileCtrl's stream second. Both fields are reset, so a
        // second call does nothing.
        if (mStreamId != -1) {
            mFileCtrl.closeFileStream(mStreamId);
            mStreamId = -1;
        }
    }

    private boolean openStream(String path, boolean keepContents) {
        // Closing the held stream first keeps at most one stream open per helper.
        closeFileStream();
        Bundle result = mFileCtrl.createFileStream(path, keepContents);
        if (result.getInt(FileCtrl.BUNDLE_ERROR_CODE) != FileCtrl.RESULT_CODE_SUCCESS) {
            return false;
        }
        mStream = result.getParcelable(FileCtrl.BUNDLE_PARCEL_FILE_DESCRIPTOR);
        mStreamId = result.getLong(FileCtrl.BUNDLE_FILE_STREAM_ID, -1);
        // A success result that carries no descriptor still fails. Its stream id stays in
        // mStreamId and is closed by the next closeFileStream.
        return mStream != null;
    }
}
