/*
 * Checked exception type for camera controller failures, with no extra fields.
 */
package com.zalmevik.core.ext.widgets.opencamera.CameraController;

public class CameraControllerException extends Exception {
	private static final long serialVersionUID = 7904697847749213106L;
}
