/*
 * Chooses and opens a hardware camera by facing and works out the preview rotation. cameraId is
 * the shared state: openCamera(boolean) and switchCamera set it by scanning camera infos, while
 * openCamera(), isFrontCamera and getPreviewOrientation read it. Choose a facing before calling
 * the readers. Opening failures are printed and returned as null.
 */
package com.telnevia.b2s.forum.camera;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

public class CameraHelper {
	
	/**
	 * Starts at 0 and becomes -1 when findCameraId finds no camera of the requested facing.
	 */
	private int cameraId;

	/**
	 * Opens whichever id is current, such as the one switchCamera just chose.
	 */
	public Camera openCamera() {
        Camera camera;
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
			camera = null;
		}
        return camera;
    }

	public Camera openCamera(boolean isForePreview) {
        Camera camera;
		try {
			if (isForePreview) {
				cameraId = findCameraId(CameraInfo.CAMERA_FACING_FRONT);
			} else {
				cameraId = findCameraId(CameraInfo.CAMERA_FACING_BACK);
			}
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
			camera = null;
		}
		
		return camera;
	}
    
    /**
     * Returns the id of the first camera with the given facing, or -1 if there is none.
     */
	private int findCameraId(int cameraType) {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();


            for (int i = 0; i < numberOfCameras; i++) {
            	Camera.getCameraInfo(i, cameraInfo);
            	if (cameraInfo.facing == cameraType) {
                    cameraId = i;
                    break;
                }
            }
        
        return cameraId;
    }
    
    public void switchCamera() {
        // Compares the raw id: 1 is taken as front, so it moves to the back camera; any other id
        // moves to the front camera.
        if (cameraId == 1) {
            cameraId = findCameraId(CameraInfo.CAMERA_FACING_BACK);
        } else {
            cameraId = findCameraId(CameraInfo.CAMERA_FACING_FRONT);
        }
    }
	
	
    /**
     * True only for id 0; unlike isFrontCamera, it does not read the camera's facing.
     */
    public boolean isBackCamera() {
		return cameraId == 0;
    }
    
    public boolean hasFrontCamera() {
        return findCameraId(CameraInfo.CAMERA_FACING_FRONT) != -1;
    }
    
    public void readCameraInfo(int cameraId, CameraInfoHolder cameraInfoHolder) {
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        cameraInfoHolder.facing = cameraInfo.facing;
        cameraInfoHolder.orientation = cameraInfo.orientation;
    }
    
    public boolean isFrontCamera() {
        CameraInfoHolder cameraInfoHolder = new CameraInfoHolder();
        readCameraInfo(cameraId, cameraInfoHolder);
        return cameraInfoHolder.facing == CameraInfo.CAMERA_FACING_FRONT;
    }
    
    /**
     * Get the rotation of preview for the current camera, in degree.
     *
     * @param currentDisplayOrientation rotation constant, return value of {@link android.view.Display#getRotation()}.
     */
    public int getPreviewOrientation(int currentDisplayOrientation) {
        int degrees = 0;
        // A value outside the four rotation constants counts as 0 degrees.
        switch (currentDisplayOrientation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        CameraInfoHolder cameraInfoHolder = new CameraInfoHolder();
        readCameraInfo(cameraId, cameraInfoHolder);
        // Front cameras add the display rotation and back cameras subtract it, both mod 360. Front
        // at 270 with display 90 gives 0; back at 90 with display 270 gives (90-270+360)%360 =
        // 180.
        if (cameraInfoHolder.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfoHolder.orientation + degrees) % 360;
        } else {
            result = (cameraInfoHolder.orientation - degrees + 360) % 360;
        }

        return result;
    }
    
    public static class CameraInfoHolder {
        public int facing;
        public int orientation;
    }

}
