package com.lorrero.otc.utils.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOG_TAG = CameraPreview.class.getSimpleName();

	// Instances variables ---------------------------------------------------------------------------------------------

	// Using a Camera to setup the preview, a PreviewCallback for obtaining the image bytes
	// and a AutoFocusCallback for setting the focus mode then focusing
	private Camera camera;
	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	private SurfaceHolder holder;

	// Constructors ----------------------------------------------------------------------------------------------------

	public CameraPreview(Context context) {
		super(context);
	}

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCallback, AutoFocusCallback autoFocusCallback) {
		super(context);
		this.camera = camera;
		this.previewCallback = previewCallback;
		this.autoFocusCallback = autoFocusCallback;

		this.holder = getHolder();
		holder.addCallback(this);
	}

	// SurfaceHolder.Callback ------------------------------------------------------------------------------------------

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, tell the camera where to draw
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception exception) {
			OLog.getLogger().warn(LOG_TAG, "Error setting com.lorrero.otc.utils.camera preview: " + exception.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// empty. Take care of releasing the Camera preview in your activity.
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// If the surface does not exist, ignore and return

		if (this.holder.getSurface() == null) {
			OLog.getLogger().warn(LOG_TAG, "preview surface does not exist");
			return;
		}

		// Stop preview before making changes (if there was a preview)
		try {
			camera.stopPreview();
		} catch (Exception exception) {
			OLog.getLogger().warn(LOG_TAG, "Exception while Stopping Preview");
			// ignore: tried to stop a non-existent preview
		}

		// Start preview with new settings
		try {
			if (OtcApplication.getOnScreenDisplayStateContext().isPortraitMode()) {
				camera.setDisplayOrientation(90);
			} else {
				camera.setDisplayOrientation(0);
			}

			camera.setPreviewDisplay(this.holder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			camera.autoFocus(autoFocusCallback);

		} catch (Exception exception) {
			OLog.getLogger().warn(LOG_TAG, "Error starting com.lorrero.otc.utils.camera preview: " + exception.getMessage());
		}
	}

}
