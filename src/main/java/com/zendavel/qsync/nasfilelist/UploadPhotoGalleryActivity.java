package com.zendavel.qsync.nasfilelist;

import com.zendavel.qsync.uploadfile.PhotoGalleryActivity;

/**
 * The photo picker of the file list's upload menu (request code 3): the device's photos and
 * videos, of which the ticked ones are uploaded to the current NAS folder (PhotoGalleryActivity).
 */
public class UploadPhotoGalleryActivity extends PhotoGalleryActivity {
}
