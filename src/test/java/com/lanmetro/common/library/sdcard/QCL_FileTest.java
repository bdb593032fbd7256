/*
 * Exercises local file helpers under Robolectric, inside a JUnit temporary folder. One test
 * resumes a partial download at an offset, and the other checks write access and path containment.
 * Every file is built inside the rule's folder, which JUnit deletes after each test.
 */
package com.lanmetro.common.library.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class QCL_FileTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void resumedDownloadContinuesAtTheKnownLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QCL_File temp = new QCL_File(context, mFolder.getRoot().getPath(), ".a.bin.temp");
        FileUtils.write(temp, "0123456789", StandardCharsets.UTF_8);

        // Opening at offset 4 with true keeps the first four bytes and then writes from there. So
        // "0123456789" becomes "0123XY", and the old tail after the new bytes is gone.
        OutputStream out = temp.getOutputStream(true, 4);
        out.write("XY".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("0123XY", FileUtils.readFileToString(temp, StandardCharsets.UTF_8));

        // a file on the primary storage needs no document tree
        assertFalse(temp.shouldGetPermission());
    }

    @Test
    public void storageChecks() throws Exception {
        File dir = mFolder.newFolder("sync");
        assertTrue(QCL_StorageHelper.canWrite(dir.getPath()));
        // A path under a folder that does not exist is reported as not writable.
        assertFalse(QCL_StorageHelper.canWrite(dir.getPath() + "/missing/x"));
        // the probe file is gone again
        assertEquals(0, dir.list().length);

        assertTrue(QCL_StorageHelper.isHasSubPath("/storage/1234-5678/DCIM", "/storage/1234-5678"));
        // Containment goes by path segment, not by text prefix. "/storage/1234-56789" starts with
        // "/storage/1234-5678" as text, yet it is not counted as beneath it.
        assertFalse(QCL_StorageHelper.isHasSubPath("/storage/1234-56789", "/storage/1234-5678"));
    }
}
