/*
 * Shows the live camera picture on a surface and records video with sound from the same camera.
 * The preview needs two events, in either order: attaching to the window opens the camera, and
 * surfaceCreated marks the surface ready. startPreview runs after each of them and acts only once
 * both hold. For recording, initializeRecorder hands the camera to a MediaRecorder that draws on
 * this surface, and startRecording starts it. stopRecording then releases the recorder and locks
 * the camera again for the preview.
 */
package com.alrerex.activity;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alrerex.utility.Utility;

/**
 * The in-app camera view of CameraScreen. It opens the camera when it is put on screen (so the
 * video mode, which never shows it, leaves the camera to the recorder app) and shows the preview
 * while the surface exists. CameraScreen releases mCamera; this view never does.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String CLASSNAME = "Preview";
	Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; the camera draws on the holder only
	 * between the two.
	 */
	private boolean mSurfaceReady = false;
	/**
	 * Non-null only from a successful initializeRecorder until releaseRecorder runs.
	 */
	private MediaRecorder mRecorder;

	public Preview(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
			} catch (RuntimeException e) {
				// If the open fails, mCamera stays null, so the startPreview below returns at once
				// and the view shows nothing.
				Utility.logError(CLASSNAME, "onAttachedToWindow", e, "");
			}
			startPreview();
		}
	}

	/**
	 * Detaches the preview (the screen passes null): stops it and leaves mCamera for the caller to
	 * release.
	 */
	public void setCamera(Camera camera) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null || !mSurfaceReady) return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "startPreview", e, "");
		}
	}

	/**
	 * Prepares a recorder that takes the camera's video and the microphone into an MPEG-4 file
	 * at path.
	 */
	public void initializeRecorder(String path) {
		try {
			// The camera is unlocked so the recorder may use it. On a null mCamera this throws,
			// the catch below logs it, and no recorder is left.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			// MediaRecorder needs this order: sources, then output format, then encoders and file,
			// then prepare. A call out of order throws and lands in the catch.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(path);
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			mRecorder.prepare();
		} catch (Exception e) {
			Utility.logError(CLASSNAME, "initializeRecorder", e, "");
			releaseRecorder();
		}
	}

	public void startRecording() {
		if (mRecorder != null) {
			mRecorder.start();
		}
	}

	/**
	 * Stops and frees the recorder and gives the camera back to this view.
	 */
	public void stopRecording() {
		if (mRecorder != null) {
			try {
				// stop throws when the recorder holds no valid data, for example when it is
				// stopped right after start; the release still follows.
				mRecorder.stop();
			} catch (RuntimeException e) {
				Utility.logError(CLASSNAME, "stopRecording", e, "");
			}
			releaseRecorder();
		}
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			// Locking gives the camera back to this view after the recorder held it; this also
			// happens after a failed setup.
			mCamera.lock();
		}
	}
}
