/*
 * Checks FileCtrl's file operations against real files in a temporary folder, with Robolectric's
 * external storage set to a folder inside it. Paths under
 * FileManagerService.SYSTEM_PRIMARY_STORAGE, which this process cannot open, reach that same
 * storage folder through FileManagerService, so tests write through one path and read back through
 * the other. Work on paths the process can reach must succeed even when the service cannot be
 * bound, and the fallback tests skip themselves if SYSTEM_PRIMARY_STORAGE exists on the test
 * machine. assertError compares exact messages, so the wording is part of what these tests hold
 * fixed.
 */
package com.drametix.api.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.drametix.stubs.FileManagerService;
import com.drametix.testing.SdkTestBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

public class FileCtrlTest extends SdkTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileCtrl ctrl;
    private File storage;

    @Before
    public void setUp() throws Exception {
        // A fresh, empty storage folder for every test, set before FileCtrl is obtained.
        storage = tmp.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ctrl = FileCtrl.getInstance(app);
    }

    private static void assertSuccess(Bundle result) {
        assertEquals(result.getString(FileCtrl.BUNDLE_ERROR_MSG), FileCtrl.RESULT_CODE_SUCCESS, result.getInt(FileCtrl.BUNDLE_ERROR_CODE));
    }

    private static void assertError(String message, Bundle result) {
        assertEquals(FileCtrl.RESULT_CODE_ERROR, result.getInt(FileCtrl.BUNDLE_ERROR_CODE));
        assertEquals(message, result.getString(FileCtrl.BUNDLE_ERROR_MSG));
    }

    /** More than a pipe holds at once. */
    private static byte[] largeContent() {
        // 200 * 1024 = 204800 bytes; the fixed seed gives the same bytes every run, so a failure
        // repeats.
        byte[] content = new byte[200 * 1024];
        new Random(4).nextBytes(content);
        return content;
    }

    /**
     * Creates any missing parent folders and overwrites an existing file.
     */
    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    @Test
    public void writeCreatesTheFoldersAndReplacesTheFile() throws Exception {
        File f = new File(tmp.getRoot(), "a/b/notes.txt");
        // Non-ASCII text checks that the bytes written are UTF-8.
        assertSuccess(ctrl.writeUTF8ToFile(f.getPath(), "Grüße"));
        assertEquals("Grüße", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        byte[] content = largeContent();
        // The second write replaces the file exactly rather than appending.
        assertSuccess(ctrl.writeToFile(f.getPath(), content));
        assertArrayEquals(content, Files.readAllBytes(f.toPath()));
        // a folder with files in it cannot be replaced, here nor by the service
        assertEquals(FileCtrl.RESULT_CODE_ERROR, ctrl.writeToFile(tmp.getRoot().getPath(), content).getInt(FileCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void localWorkNeedsNoService() throws Exception {
        // Binding to the service's action now fails, so success here means FileCtrl did the work
        // in this process.
        shadowOf(app).declareActionUnbindable(FileManagerService.ACTION);
        File f = new File(tmp.getRoot(), "own.txt");
        assertSuccess(ctrl.writeToFile(f.getPath(), "mine".getBytes()));
        assertEquals("mine", new String(Files.readAllBytes(f.toPath())));
        assertEquals(FileCtrl.RESULT_CODE_ERROR, ctrl.canRead(new File(tmp.getRoot(), "none.txt").getPath()).getInt(FileCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void readFromFileReturnsEveryByte() throws Exception {
        byte[] content = largeContent();
        Bundle result = ctrl.readFromFile(file("big.bin", content).getPath());
        assertSuccess(result);
        assertArrayEquals(content, result.getByteArray(FileCtrl.BUNDLE_DATA));
        // A missing file gets a generic message without the path.
        assertError("readFromFile failed", ctrl.readFromFile(new File(tmp.getRoot(), "none.bin").getPath()));
    }

    @Test
    public void readFromFileAsksTheServiceForWhatItCannotSee() throws Exception {
        // If the path existed locally the process could read it itself, and the service route
        // would go untested.
        assumeFalse(new File(FileManagerService.SYSTEM_PRIMARY_STORAGE).exists());
        Files.write(new File(storage, "seen.txt").toPath(), "by the service".getBytes());
        Bundle result = ctrl.readFromFile(FileManagerService.SYSTEM_PRIMARY_STORAGE + "/seen.txt");
        assertSuccess(result);
        assertEquals("by the service", new String(result.getByteArray(FileCtrl.BUNDLE_DATA)));
    }

    @Test
    public void copyFileReplacesTheTarget() throws Exception {
        File from = file("from.txt", "copied".getBytes());
        // The old target is longer and sits in nested folders; the copy must truncate it rather
        // than leave a tail.
        File to = file("x/y/to.txt", "old and longer".getBytes());
        assertSuccess(ctrl.copyFile(from.getPath(), to.getPath()));
        assertEquals("copied", new String(Files.readAllBytes(to.toPath())));
        assertError("copyFile failed", ctrl.copyFile(new File(tmp.getRoot(), "none.txt").getPath(), to.getPath()));
    }

    @Test
    public void createFileMakesANewEmptyFileOnce() {
        File f = new File(tmp.getRoot(), "c/d/new.txt");
        assertSuccess(ctrl.createFile(f.getPath()));
        assertTrue(f.isFile());
        assertEquals(0, f.length());
        // A second create on the existing file fails instead of emptying it.
        assertError("createFile failed", ctrl.createFile(f.getPath()));
    }

    @Test
    public void deleteFileRemovesTheFile() throws Exception {
        File f = file("gone.txt", "x".getBytes());
        assertSuccess(ctrl.deleteFile(f.getPath()));
        assertFalse(f.exists());
        // Deleting twice fails the second time.
        assertError("deleteFile failed", ctrl.deleteFile(f.getPath()));
    }

    @Test
    public void createFileStreamTruncatesOrAppends() throws Exception {
        File f = file("stream.txt", "old".getBytes());
        // The order matters: the false stream truncates old to ab, then the true stream appends
        // cd, giving abcd.
        writeThrough(ctrl.createFileStream(f.getPath(), false), "ab");
        writeThrough(ctrl.createFileStream(f.getPath(), true), "cd");
        assertEquals("abcd", new String(Files.readAllBytes(f.toPath())));
    }

    /**
     * AutoCloseOutputStream closes the descriptor with the stream, so the bytes are written before
     * the caller reads the file.
     */
    private static void writeThrough(Bundle result, String text) throws Exception {
        assertSuccess(result);
        ParcelFileDescriptor pfd = result.getParcelable(FileCtrl.BUNDLE_PARCEL_FILE_DESCRIPTOR);
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void existsAndIsDirectoryAnswerFromTheDisk() throws Exception {
        File f = file("dir/here.txt", "x".getBytes());
        assertSuccess(ctrl.exists(f.getPath()));
        assertSuccess(ctrl.isDirectory(f.getParent()));
        // Messages name the path; exists and isDirectory each have their own wording.
        assertError(f.getPath() + " isn't directory", ctrl.isDirectory(f.getPath()));
        String missing = new File(tmp.getRoot(), "none").getPath();
        assertError(missing + " doesn't exist", ctrl.exists(missing));
    }

    @Test
    public void openFileShowsTheFileInAViewer() throws Exception {
        // The app declares no FileProvider, so the service opens it.
        File f = file("report.txt", "x".getBytes());
        assertSuccess(ctrl.openFile(f.getPath()));
        // The shadow app records the started intent instead of launching anything.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(f.getPath(), intent.getData().getPath());
        assertEquals(FileCtrl.RESULT_CODE_ERROR, ctrl.openFile(new File(tmp.getRoot(), "none.txt").getPath()).getInt(FileCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void listNamesTheFolderEntries() throws Exception {
        File f = file("list/a.txt", "x".getBytes());
        file("list/b.txt", "x".getBytes());
        new File(f.getParentFile(), "sub").mkdir();
        Bundle result = ctrl.list(f.getParent());
        assertSuccess(result);
        // The key is a plain string; the order of entries is not fixed, so they are sorted before
        // comparing, and subfolders are listed too.
        String[] names = result.getStringArray("List");
        Arrays.sort(names);
        assertArrayEquals(new String[]{"a.txt", "b.txt", "sub"}, names);
        assertEquals(FileCtrl.RESULT_CODE_ERROR, ctrl.list(new File(tmp.getRoot(), "none").getPath()).getInt(FileCtrl.BUNDLE_ERROR_CODE));
    }

    @Test
    public void renameToRenamesInItsFolder() throws Exception {
        File f = file("r/old.txt", "kept".getBytes());
        // The new name is a bare file name, kept in the same folder.
        assertSuccess(ctrl.renameTo(f.getPath(), "new.txt"));
        assertFalse(f.exists());
        assertEquals("kept", new String(Files.readAllBytes(new File(f.getParent(), "new.txt").toPath())));
        // The old file is gone, so a second rename fails.
        assertError("cannot rename file.", ctrl.renameTo(f.getPath(), "again.txt"));
    }

    @Test
    public void canWriteAndCanReadNeedAnExistingFile() throws Exception {
        File f = file("rw.txt", "x".getBytes());
        assertSuccess(ctrl.canWrite(f.getPath()));
        assertSuccess(ctrl.canRead(f.getPath()));
        String missing = new File(tmp.getRoot(), "none.txt").getPath();
        assertError("The application is not allowed to write the file.", ctrl.canWrite(missing));
        assertError("The application is not allowed to read the file.", ctrl.canRead(missing));
    }

    @Test
    public void externalStorageInfoGivesTheStorageSizes() {
        Bundle result = ctrl.getExternalStorageInfo();
        assertEquals(FileCtrl.RESULT_CODE_SUCCESS, result.getInt(FileCtrl.BUNDLE_ERROR_CODE));
        long total = result.getLong(FileManagerService.KEY_TOTAL_SIZE);
        long free = result.getLong(FileManagerService.KEY_FREE_SIZE);
        // Total size must equal the storage folder's own total; free space is only bounded, as it
        // changes while tests run.
        assertEquals(Environment.getExternalStorageDirectory().getTotalSpace(), total);
        assertTrue(free > 0 && free <= total);
    }

    @Test
    public void emptyPathsAreRefused() {
        // Each method has its own message, and createFileStream treats null like an empty path.
        assertError("FileCtrl, writeToFile failed: path cannot be empty.", ctrl.writeToFile("", new byte[1]));
        assertError("FileCtrl, readFromFile failed: path cannot be empty.", ctrl.readFromFile(""));
        assertError("FileCtrl, copyFile failed: toPath cannot be empty.", ctrl.copyFile("/a", ""));
        assertError("FileCtrl, createFileStream failed: filepath be empty.", ctrl.createFileStream(null, true));
        assertError("FileCtrl, list failed: path be empty.", ctrl.list(""));
    }

    /**
     * The service sees the primary external storage under /data/media/0, which this process cannot
     * reach: the stream comes from the service, with an id that closes it once.
     */
    @Test
    public void fileStreamFallsBackToTheService() throws Exception {
        assumeFalse(new File(FileManagerService.SYSTEM_PRIMARY_STORAGE).exists());
        String path = FileManagerService.SYSTEM_PRIMARY_STORAGE + "/Download/notes.txt";
        Bundle result = ctrl.createFileStream(path, false);
        writeThrough(result, "through the service");
        assertEquals("through the service", new String(Files.readAllBytes(new File(storage, "Download/notes.txt").toPath())));
        // -1 if the result has no stream id.
        long id = result.getLong(FileCtrl.BUNDLE_FILE_STREAM_ID, -1);
        assertSuccess(ctrl.closeFileStream(id));
        // An id closes once; closing it again fails.
        assertError("closeFileStream failed", ctrl.closeFileStream(id));
        // The service wrote into the storage folder and created nothing at the system path in this
        // process.
        assertFalse(new File(FileManagerService.SYSTEM_PRIMARY_STORAGE).exists());
    }
}
