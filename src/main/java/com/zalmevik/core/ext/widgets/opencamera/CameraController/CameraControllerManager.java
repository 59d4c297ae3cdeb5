/*
 * Abstract query for how many cameras exist and whether one faces front.
 */
package com.zalmevik.core.ext.widgets.opencamera.CameraController;

public abstract class CameraControllerManager {
	public abstract int getNumberOfCameras();

	public abstract boolean isFrontFacing(int cameraId);
}
