package com.zendavel.qsync.uploadfile.component;

import android.hardware.Camera;

/**
 * Tells whether the device has a camera facing a given way, before the file list starts a photo
 * or video capture for upload.
 */
public class CameraConfigurationManager {

    public static boolean checkFrontFacingCameraExist() {
        return checkCameraExist(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static boolean checkBackFacingCameraExist() {
        return checkCameraExist(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static boolean checkCameraExist(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return true;
            }
        }
        return false;
    }
}
