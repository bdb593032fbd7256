/*
 * Maps a media file to a projection constant based on its extension. .jpg and .jpeg files are
 * checked through jpegXmpUtil.getPanoramaType, and .mp4 files through mp4XmpUtil.getSphericalType.
 * Any other extension, or any value the helpers return that is not 1 or 2, gives
 * PROJECTION_TYPE_NONE.
 */
package com.lanmetro.projectiontypechecker;

import com.lanmetro.projectiontypechecker.jpegXmp.jpegXmpUtil;
import com.lanmetro.projectiontypechecker.mp4Xmp.mp4XmpUtil;

public class ProjectionTypeChecker
{
    public final static int PROJECTION_TYPE_NONE          = 0;
    public final static int PROJECTION_TYPE_EQUIRECTANGULAR   = 1;
    public final static int PROJECTION_TYPE_CYLINDRICAL = 2;

    /**
     * The extension is matched case-insensitively, so "PANO.JPG" takes the JPEG branch. filePath
     * must not be null.
     */
    public static int getType(String filePath)
    {
        if(filePath.toLowerCase().endsWith(".jpg") || filePath.toLowerCase().endsWith(".jpeg"))
        {
            // panorama type: 1 = equirectangular, 2 = cylindrical
            switch( jpegXmpUtil.getPanoramaType(filePath) )
            {
                case 1:
                    return PROJECTION_TYPE_EQUIRECTANGULAR;
                case 2:
                    return PROJECTION_TYPE_CYLINDRICAL;
            }
        }
        else if(filePath.toLowerCase().endsWith(".mp4"))
        {
            switch( mp4XmpUtil.getSphericalType(filePath) )
            {
                case mp4XmpUtil.SPHERICAL_TYPE_EQUIRECTANGULAR:
                    return PROJECTION_TYPE_EQUIRECTANGULAR;
                case mp4XmpUtil.SPHERICAL_TYPE_CYLINDRICAL:
                    return PROJECTION_TYPE_CYLINDRICAL;
            }
        }

        // Reached for an unsupported extension or when neither switch matched a case.
        return PROJECTION_TYPE_NONE;
    }
}
