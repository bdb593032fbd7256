/*
 * Checks that a MIME table parsed from the app's XML resource maps file names to types by
 * extension, and how the file-name helpers split a path.
 */
package org.talraren.filemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zendavel.qsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {

    @Test
    public void mimeTypeComesFromTheAppTableByExtension() throws Exception {
        // Robolectric supplies the application, so the XML resource is read without a device.
        Context context = RuntimeEnvironment.getApplication();
        MimeTypes mimeTypes = new MimeTypeParser().fromXmlResource(context.getResources().getXml(R.xml.mimetypes));

        // An upper-case extension still maps, and with several dots only the part after the last
        // one counts.
        assertEquals("image/jpeg", mimeTypes.getMimeType("Holiday.JPG"));
        assertEquals("video/mp4", mimeTypes.getMimeType("clip.v2.mp4"));
        assertEquals("application/pdf", mimeTypes.getMimeType("report.pdf"));
        // no extension, or one the table does not know: no type, so callers fall back
        assertNull(mimeTypes.getMimeType("README"));
        assertNull(mimeTypes.getMimeType("data.unknownext"));
    }

    @Test
    public void fileNameParts() {
        assertEquals(".txt", FileUtils.getExtension("notes.old.txt"));
        // A name without a dot gives an empty string, not null.
        assertEquals("", FileUtils.getExtension("Makefile"));
        assertEquals("c.txt", FileUtils.getFileName("/a/b/c.txt"));
    }
}
