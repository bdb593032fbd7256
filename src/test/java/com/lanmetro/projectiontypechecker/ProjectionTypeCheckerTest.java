package com.lanmetro.projectiontypechecker;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProjectionTypeCheckerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private String writeJpeg(String name, String xmp) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0xFF, (byte) 0xD8 });
        if (xmp != null) {
            byte[] payload = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes("UTF-8");
            out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) ((payload.length + 2) >> 8), (byte) (payload.length + 2) });
            out.write(payload);
        }
        out.write(new byte[] { (byte) 0xFF, (byte) 0xDA, 0, 2, (byte) 0xFF, (byte) 0xD9 });
        File file = mFolder.newFile(name);
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(out.toByteArray());
        stream.close();
        return file.getAbsolutePath();
    }

    private static String xmp(String description) {
        return "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + description + "</rdf:RDF></x:xmpmeta>";
    }

    @Test
    public void panoramaJpegTypeComesFromItsXmp() throws Exception {
        String sphere = writeJpeg("sphere.JPG", xmp("<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"equirectangular\"/>"));
        String cylinder = writeJpeg("cylinder.jpeg", xmp("<rdf:Description xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\">"
                + "<GPano:ProjectionType>Cylindrical</GPano:ProjectionType></rdf:Description>"));
        String plain = writeJpeg("plain.jpg", null);

        assertEquals(ProjectionTypeChecker.PROJECTION_TYPE_EQUIRECTANGULAR, ProjectionTypeChecker.getType(sphere));
        assertEquals(ProjectionTypeChecker.PROJECTION_TYPE_CYLINDRICAL, ProjectionTypeChecker.getType(cylinder));
        assertEquals(ProjectionTypeChecker.PROJECTION_TYPE_NONE, ProjectionTypeChecker.getType(plain));
        // other extensions are not read, and an unreadable mp4 is no panorama
        assertEquals(ProjectionTypeChecker.PROJECTION_TYPE_NONE, ProjectionTypeChecker.getType(sphere.replace(".JPG", ".png")));
        assertEquals(ProjectionTypeChecker.PROJECTION_TYPE_NONE, ProjectionTypeChecker.getType(mFolder.newFile("broken.mp4").getAbsolutePath()));
    }
}
