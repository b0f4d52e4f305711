/*
 * Exercises FileHelper against real folders under a JUnit temporary folder, with Robolectric's
 * external storage pointed at a fresh "storage" subfolder before each test. getFullFilePath is
 * checked for how it joins slashes. isValidFolderPath and isValidFilepath are checked for read
 * versus write, where the write flag creates missing folders. getPathForPA760A9AndEA630A9 is
 * checked for its model-dependent rewrite of storage paths, confirmed by asking FileCtrl whether
 * the rewritten path exists.
 */
package com.drametix.api.file.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drametix.api.file.FileCtrl;
import com.drametix.testing.SdkTestBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class FileHelperTest extends SdkTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileCtrl ctrl;
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = tmp.newFolder("storage");
        // Storage is redirected before FileCtrl.getInstance, so the control is built after
        // external storage already resolves to this folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ctrl = FileCtrl.getInstance(app);
    }

    @Test
    public void fullFilePathJoinsWithOneSlash() {
        // A doubled slash and a missing slash both end up with one separator: "/a/" + "/b.txt" and
        // "/a" + "b.txt" both give "/a/b.txt".
        assertEquals("/a/b.txt", FileHelper.getFullFilePath("/a/", "/b.txt"));
        assertEquals("/a/b.txt", FileHelper.getFullFilePath("/a", "b.txt"));
    }

    @Test
    public void aFolderIsReadFromWhenItExistsAndCreatedToWriteTo() throws Exception {
        File missing = new File(tmp.getRoot(), "x/y");
        File file = tmp.newFile("plain.txt");
        // An empty path fails even with write set, and an existing plain file is never accepted as
        // a folder.
        assertFalse(FileHelper.isValidFolderPath(ctrl, "", true));
        // The read check on the missing folder has to run before the write check creates it, or it
        // would pass.
        assertFalse(FileHelper.isValidFolderPath(ctrl, missing.getPath(), false));
        assertFalse(FileHelper.isValidFolderPath(ctrl, file.getPath(), true));
        assertTrue(FileHelper.isValidFolderPath(ctrl, missing.getPath(), true));
        // Creating for write makes the whole chain, including the intermediate "x", and puts
        // nothing inside.
        assertTrue(missing.isDirectory());
        assertEquals(0, missing.list().length);
        assertTrue(FileHelper.isValidFolderPath(ctrl, missing.getPath(), false));
    }

    @Test
    public void aFileIsReadWhenItExistsAndGetsItsFolderToBeWritten() throws Exception {
        File file = tmp.newFile("here.txt");
        File toWrite = new File(tmp.getRoot(), "new/out.txt");
        assertFalse(FileHelper.isValidFilepath(ctrl, "", false));
        assertTrue(FileHelper.isValidFilepath(ctrl, file.getPath(), false));
        // A directory does not count as a file.
        assertFalse(FileHelper.isValidFilepath(ctrl, tmp.getRoot().getPath(), false));
        assertFalse(FileHelper.isValidFilepath(ctrl, toWrite.getPath(), false));
        // With write set, only the parent "new" is created, as the next two lines check; the file
        // itself stays absent.
        assertTrue(FileHelper.isValidFilepath(ctrl, toWrite.getPath(), true));
        assertTrue(toWrite.getParentFile().isDirectory());
        assertFalse(toWrite.exists());
    }

    /** The converted path names the same file, as the system services see it. */
    @Test
    public void storagePathsAreConvertedOnPA760A9Only() throws Exception {
        File file = new File(storage, "Download/conf.stxt");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Under the default model the path comes back unchanged.
        assertEquals(file.getPath(), FileHelper.getPathForPA760A9AndEA630A9(app, file.getPath()));

        setModel("PA760A9");
        String converted = FileHelper.getPathForPA760A9AndEA630A9(app, file.getPath());
        // On PA760A9 the storage root in front of "Download/conf.stxt" is replaced by
        // /data/media/0, and the rest of the path is kept.
        assertEquals("/data/media/0/Download/conf.stxt", converted);
        assertEquals(FileCtrl.RESULT_CODE_SUCCESS, ctrl.exists(converted).getInt(FileCtrl.BUNDLE_ERROR_CODE));
        // A path outside the storage root passes through unchanged, even on that model.
        assertEquals("/elsewhere/a.txt", FileHelper.getPathForPA760A9AndEA630A9(app, "/elsewhere/a.txt"));
    }
}
