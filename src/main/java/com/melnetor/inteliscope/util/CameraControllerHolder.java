/*
 * Lets an owner receive a CameraInterface and be told to refresh its zoom.
 */
package com.melnetor.inteliscope.util;

import com.melnetor.inteliscope.controllers.CameraInterface;

public interface CameraControllerHolder {
	void setCameraController(CameraInterface cameraController);
	void updateZoom();
}
