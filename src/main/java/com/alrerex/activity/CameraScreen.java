/*
 * Captures a photo or video and returns it to the calling activity through setResult and finish.
 * onCreate lays out the screen and wires the buttons. If the launching intent carries a
 * "RecordVideo" extra, the system video recorder is started instead. Otherwise a live Preview is
 * shown. Capture starts autofocus, whose callback takes the picture; writeImage saves a
 * downsampled, rotated JPEG to a new path kept in mImageFilename. Done re-reads that path, inserts
 * the image into the MediaStore and returns its content URI. onActivityResult handles results from
 * the system camera and recorder, and the recording buttons drive Preview's recorder methods.
 */
package com.alrerex.activity;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.syvonor.R;
import com.alrerex.base.Screen;
import com.alrerex.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraScreen extends Screen implements View.OnClickListener {
	/**
	 * Tag passed to Utility.logError and Log calls throughout the class.
	 */
	public static final String CLASSNAME = "CameraScreen";
	/**
	 * Request code that doTakePhoto passes to startActivityForResult and onActivityResult matches
	 * on; VIDEO_CAPTURE below does the same for doTakeVideo.
	 */
	public static final int IMAGE_CAPTURE = 3023;
	public static final int VIDEO_CAPTURE = 3024;	
	/**
	 * Being false, the blocks in onResume and onPause that rebuild controls and toggle the
	 * orientation listener always run.
	 */
	public final static boolean USE_NATIVE_CAMERA = false;
	private static final long MAXIMUM_VIDEO_SIZE = 2000000;	
	/**
	 * Static, so it is shared by every instance of this activity; onResume assigns it and
	 * clearAllResources sets it back to null.
	 */
	public static ZoomControls ZOOM_CONTROLS;
	public static Button mStopButton;
	private static int IO_BUFFER_SIZE = 8192;
	/**
	 * Read by getCorrectlyOrientedImage to decide whether width and height swap before
	 * downscaling.
	 */
	private int camera_orientation = 0;
	private Preview mPreview;
	/**
	 * Path of the newest captured image; it is rewritten on every capture, so Done always loads
	 * the latest shot.
	 */
	private String mImageFilename;
	private String mVideoFilename;

	private RelativeLayout cameraDefaultControlsLayout;
	private Button cameraCaptureButton;
	private Button cameraCancelButton;
	private Button cameraRetakeButton;
	private Button cameraDoneButton;
	/**
	 * Guards setupCameraControls against running twice; onPause and onDestroy reset it so the next
	 * onResume wires the views again.
	 */
	private boolean cameraControlsSetup = false;
	private TextView cameraCaptureText;
	private TextView cameraCancelText;
	private TextView cameraRetakeText;
	private TextView cameraDoneText;
	private RelativeLayout cameraRetakeControlsLayout;
	private LinearLayout mRecordingControls;
	private TextView mRecordingText;
	private Button mRecordButton;
	private Button mReRecordButton;
	private Button mButtonDoneRecording;
	private OrientationEventListener orientationListener;
	private int displayWidth = 0;
	private int displayHeight = 0;
	

	/**
	 * Any Exception during setup is logged through Utility and any Error through Log, so a failed
	 * layout leaves the activity open instead of crashing.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// The no-title feature has to be requested before setContentView, or the framework
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			setContentView(R.layout.camera_screen);

			mPreview = new Preview(this);

			setupCameraControls();

		} catch (Exception e) {
			Utility.logError(CLASSNAME, "", e, "");
		} catch (Error e) {
			Log.e(CLASSNAME, "onCreate", e);
		}
	}

	/**
	 * The recording buttons are always wired, but the photo buttons are only looked up when no
	 * video was requested, so in video mode the photo button fields stay null.
	 */
	private void setupCameraControls() {
		if (!cameraControlsSetup) {
			
			// Recreated on each setup run; onResume enables it only when the device can sense
			// orientation.
			orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL){
				public void onOrientationChanged(int orientation){
				}
			};
			
			mRecordingControls = (LinearLayout)findViewById(R.id.camerarecordingcontrols);
			mRecordingText = (TextView)findViewById(R.id.recording_textview);
			mRecordButton = (Button)findViewById(R.id.camerarecordbutton);
			mReRecordButton = (Button)findViewById(R.id.camerarerecordbutton);
			mStopButton = (Button)findViewById(R.id.camerastopbutton);
			mButtonDoneRecording = (Button)findViewById(R.id.cameradonerecordingbutton);

			mRecordButton.setOnClickListener(this);
			mReRecordButton.setOnClickListener(this);
			mStopButton.setOnClickListener(this);
			mButtonDoneRecording.setOnClickListener(this);
			

			// Only the presence of the "RecordVideo" key matters, not its value.
			Bundle extras = getIntent().getExtras();
			if(extras !=null && extras.containsKey("RecordVideo")){
				doTakeVideo();
			} else {
				FrameLayout mCameraPrevLayout = (FrameLayout) findViewById(R.id.camerapreview);
				// The check keeps mPreview from being added twice when setup runs again after a
				// pause and resume.
				if(mCameraPrevLayout.indexOfChild(mPreview) == -1) mCameraPrevLayout.addView(mPreview);				
				cameraDefaultControlsLayout = (RelativeLayout) findViewById(R.id.cameracontrols);
				cameraCaptureButton = (Button) findViewById(R.id.cameracapturebutton);
				cameraCancelButton = (Button) findViewById(R.id.cameracancelbutton);
				cameraRetakeButton = (Button) findViewById(R.id.cameraretakebutton);
				cameraDoneButton = (Button) findViewById(R.id.cameradonebutton);
				cameraCaptureText = (TextView) findViewById(R.id.cameracapturetextview);
				cameraRetakeText = (TextView) findViewById(R.id.cameraretaketextview);
				cameraCancelText = (TextView) findViewById(R.id.cameracanceltextview);
				cameraDoneText = (TextView) findViewById(R.id.cameradonetextview);
			
				cameraCaptureButton.setOnClickListener(this);
				cameraCancelButton.setOnClickListener(this);
				cameraRetakeButton.setOnClickListener(this);
				cameraDoneButton.setOnClickListener(this);
			}

			cameraControlsSetup = true;
		}
	}
	
    /**
     * Stores the default display size in pixels each time the activity resumes.
     */
    private void setDisplayDimensions(){
        Display display = getWindowManager().getDefaultDisplay(); 
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();		
    }

	/**
	 * Runs from onDestroy; the camera is only released when Preview still holds one, and the field
	 * is then nulled so a second call skips the release.
	 */
	private void clearAllResources() {
		if (mPreview.mCamera != null) {
			mPreview.setCamera(null);

			mPreview.mCamera.release();
			mPreview.mCamera = null;
		}

		// Dropping the static reference keeps the zoom view, and through it this activity, from
		// outliving the screen.
		CameraScreen.ZOOM_CONTROLS = null;
		System.gc();
		System.runFinalization();
		java.lang.Runtime.getRuntime().gc();

	}

	/**
	 * A result other than RESULT_OK finishes without calling setResult, so the caller receives
	 * RESULT_CANCELED, the framework default.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK) {
			//User has probably pressed the back button. There is nowhere to return back here.
			finish();
		} else {
			switch (requestCode) {
				case IMAGE_CAPTURE: {
					String uri = "";
					try {
                        // The camera app was told to write to mImageFilename, so the file existing
                        // is the sign that a photo was saved.
                        File f = new File(mImageFilename);
                        if(f.exists()){
                            // insertImage copies the file into the media store and returns the new
                            // entry's URI as a string; the temporary file is deleted afterwards,
                            // and a failed delete is only logged.
                            uri = MediaStore.Images.Media.insertImage(getContentResolver(), mImageFilename, "image", "the image");
                            if (!f.delete()) Log.i("logMarker","Failed to delete " + f);
                        }else{
                            // With no file, the caller still gets RESULT_OK, but with no data URI.
                            try{
                                Intent intent = new Intent();
                                intent.setData(intent.getData());
                                setResult(RESULT_OK, intent);                                
                            } catch(Exception e){
                                Utility.logError(CLASSNAME, "", e, "");
                            }
                            
                            finish();
                            break;
                        }

					} catch (Exception e) {
						Utility.logError(CLASSNAME, "", e, "");
					} catch (Error e) {
						Log.e(CLASSNAME, "onActivityResult", e);
						System.gc();
					}

					// An empty string here means the copy into the media store threw; the caller
					// then gets RESULT_OK with no data.
					if(uri.length()>0){
						try{
							Intent intent = new Intent();
							intent.setData(Uri.parse(uri));
							setResult(RESULT_OK, intent);						
						} catch(Exception e){
							Utility.logError(CLASSNAME, "", e, "");
						}					
					} else{
						try{
							Intent intent = new Intent();
							intent.setData(intent.getData());
							setResult(RESULT_OK, intent);
						} catch(Exception e){
							Utility.logError(CLASSNAME, "", e, "");
						}
					}

					finish();

					break;
				}
				// The recorder's URI is passed straight back to the caller. If data is null, the
				// exception is logged and the activity finishes with no result set.
				case VIDEO_CAPTURE: {
					try {
						Uri uri = data.getData();						
						Intent intent = new Intent();
						intent.setData(uri);
						setResult(RESULT_OK, intent);
					} catch (Exception e) {
						Utility.logError(CLASSNAME, "", e, "");
					}

					finish();

					break;
				}
			}
		}
	}

	/**
	 * Wraps a stream so that skip advances the full n bytes unless the stream ends first.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * When the wrapped stream skips nothing, one byte is read to move forward. Example: n =
		 * 10, in.skip returns 4, then 0, then a read succeeds, then in.skip returns 5, giving a
		 * total of 10. If read returns -1, the loop stops and returns fewer than n.
		 */
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int bytes = read();
					if (bytes < 0)
						break;
					else
						bytesSkipped = 1;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Reads the file in two passes. The first decodes only the bounds to get the size, and the
	 * second decodes the pixels, shrunk by an integer factor when either side is over
	 * Utility.IMAGE_MAX_DIMENSION.
	 */
	private Bitmap getCorrectlyOrientedImage(String photoPath) throws IOException {
		File file = new File(photoPath);
		Uri fileUri = Uri.fromFile(file);
		InputStream is = getContentResolver().openInputStream(fileUri);
		BitmapFactory.Options dbo = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns no
		// pixels.
		dbo.inJustDecodeBounds = true;
		Bitmap preScaledImage = BitmapFactory.decodeStream(is, null, dbo);
		is.close();

		new ExifInterface(fileUri.getPath());
		int rotatedWidth, rotatedHeight;
		int orientation = camera_orientation;

		// At 90 or 270 degrees the stored width and height trade places, so the limit check uses
		// the sides as they will appear after rotation.
		if (orientation == 90 || orientation == 270) {
			rotatedWidth = dbo.outHeight;
			rotatedHeight = dbo.outWidth;
		} else {
			rotatedWidth = dbo.outWidth;
			rotatedHeight = dbo.outHeight;
		}

		Bitmap srcBitmap;
		is = getContentResolver().openInputStream(fileUri);
		// The first stream is already used up, so a fresh stream opened just above feeds the full
		// decode.
		if (rotatedWidth > Utility.IMAGE_MAX_DIMENSION || rotatedHeight > Utility.IMAGE_MAX_DIMENSION) 
		{
			float widthRatio = ((float) rotatedWidth) / ((float) Utility.IMAGE_MAX_DIMENSION);
			float heightRatio = ((float) rotatedHeight) / ((float) Utility.IMAGE_MAX_DIMENSION);
			float maxRatio = Math.max(widthRatio, heightRatio);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The cast truncates. Example: with a limit of 1024 and a 3264x2448 image, the ratios
			// are 3.19 and 2.39, so inSampleSize becomes 3.
			options.inSampleSize = (int) maxRatio;
			srcBitmap = BitmapFactory.decodeStream(is, null, options);
		} else 
		{
			srcBitmap = BitmapFactory.decodeStream(is);
		}
		
		if (preScaledImage != null) 
			preScaledImage.recycle();
		
		is.close();

		if (orientation == 0) 
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		}

		return srcBitmap;

	}

	/**
	 * Creates an image row in the external media store, with the file's name as title, then writes
	 * the bitmap into that row as a quality-90 JPEG and returns the row's URI as a string.
	 */
	private String saveBitmapImage(File file, Bitmap bmImage) {
		String fileName = file.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
		values.put(MediaStore.Images.ImageColumns.DATE_ADDED,System.currentTimeMillis());
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

		Uri uri = null;
		try {
			// The row must exist before openOutputStream, because the stream is opened on the URI
			// that insert returns.
			uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			OutputStream outStream = getContentResolver().openOutputStream(uri);
			bmImage.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
			outStream.flush();
			outStream.close();
			Log.d("done", "done");
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// The bitmap is recycled here whether or not the write succeeded, so callers must not
			// draw it afterwards.
			if (bmImage != null)
				bmImage.recycle();
		}
		return uri.toString();
	}

	/**
	 * Launches the system camera and has it write straight to a freshly created file;
	 * onActivityResult picks that file up under IMAGE_CAPTURE.
	 */
	protected void doTakePhoto() {
		try {
				boolean has_storage = hasStorage(true);
				if (!has_storage) {
						Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG).show();
				} else {
					mImageFilename = Utility.createImageFileAndGetPath();
					File photoFile = new File(mImageFilename);
					// A missing file after creation is treated like missing storage and shows the
					// same toast.
					if(photoFile.exists() == false){
	                    Utility.logInfo(CLASSNAME, "doTakePhoto","Create file fail");					    
	                    Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG).show();
					}else{					
						Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);					
						// Save to a file location rather than relying on the media store's content uri.
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						// EXTRA_OUTPUT makes the camera app save the photo to this file instead of
						// returning a thumbnail.
						intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
						this.startActivityForResult(intent, IMAGE_CAPTURE);
					}
				}

		} catch (ActivityNotFoundException e) {
            Utility.logError(CLASSNAME, "doTakePhoto", e, "Launch camera fail");
		    
			Toast.makeText(this, R.string.camera_application_not_available,Toast.LENGTH_LONG).show();
			
		} catch (Throwable t) {
			Log.e(CLASSNAME, "Could not create file.",t);
			Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG).show();
		} 

	}

	/**
	 * The system recorder's result comes back through onActivityResult under VIDEO_CAPTURE;
	 * EXTRA_FINISH_ON_COMPLETION asks it to close after one recording.
	 */
	protected void doTakeVideo() {
		try {
			
				boolean has_storage = hasStorage(true);
				if (!has_storage) {
						Toast.makeText(this, R.string.no_storage, Toast.LENGTH_LONG).show();
						
				} else {
					Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
					intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
					startActivityForResult(intent, VIDEO_CAPTURE);
				}

		} catch (ActivityNotFoundException e) {

				Utility.logError(CLASSNAME, "doTakeVideo", e, "Launch camera fail");
				Toast.makeText(this, R.string.camera_application_not_available, Toast.LENGTH_LONG).show();

		} catch (Throwable t) {

				Log.e(CLASSNAME, "doTakeVideo", t);

		} 

	}
	
	/**
	 * Mounted storage counts only if the write probe passes when writing is required. A read-only
	 * mount counts only when writing is not required, and every other state returns false.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		boolean value = true;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (requireWriteAccess) {
				boolean writable = checkFsWritable();
				value = writable;
			} else {
				value = true;
			}
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			value = true;
		} else {
			value = false;
		}
		return value;
	}

	/**
	 * Proves write access by creating the DCIM folder if needed, then creating and deleting a
	 * ".probe" file in it. A leftover probe is removed first so createNewFile can succeed.
	 */
	private static boolean checkFsWritable() {
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File(directoryName);
		if (!directory.isDirectory()) {
			if (!directory.mkdirs()) {
				return false;
			}
		}
		File f = new File(directoryName, ".probe");
		try {
			if (f.exists()) {
				f.delete();
			}
			if (!f.createNewFile()) {
				return false;
			}
			f.delete();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Runs once the camera has the JPEG bytes. It swaps the capture buttons for Retake and Done,
	 * freezes the preview, and saves a reduced, rotated copy to a new file.
	 */
	Camera.PictureCallback writeImage = new Camera.PictureCallback(){
	
		public void onPictureTaken(byte[] data, Camera camera) {
			try{
				cameraCaptureButton.setVisibility(View.GONE);
				cameraCaptureText.setVisibility(View.GONE);
				cameraCancelButton.setVisibility(View.GONE);
				cameraCancelText.setVisibility(View.GONE);
				cameraRetakeButton.setVisibility(View.VISIBLE);
				cameraRetakeText.setVisibility(View.VISIBLE);
				cameraDoneButton.setVisibility(View.VISIBLE);
				cameraDoneText.setVisibility(View.VISIBLE);			

				// A failure to stop the preview is only printed, so saving still goes ahead.
				try{
					mPreview.mCamera.stopPreview();
				}catch(Exception ex){
					ex.printStackTrace();
				}

				// A bounds-only decode gets the full width, which sets the sample size for the
				// real decode.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				int sampleSize = CameraScreen.calculateCameraImageInSampleSize(options, Utility.IMAGE_MAX_DIMENSION);

				BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
				sampledOptions.inSampleSize = sampleSize;
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sampledOptions);
			
                // The 90-degree turn and an optional uniform scale go into one matrix, so
                // createBitmap does both in one copy. Example: with a limit of 1024 and a
                // 1632-pixel-wide decode, the scale is 1024/1632, about 0.63.
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
				if(bitmap.getWidth() > Utility.IMAGE_MAX_DIMENSION ){
                    float scale = (float) Utility.IMAGE_MAX_DIMENSION / bitmap.getWidth();					
                    matrix.postScale(scale, scale);
				}
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);

				// The rotated copy is a separate bitmap, so the decoded source can be freed at
				// once to lower peak memory.
				bitmap.recycle();
				bitmap = null;
			    System.gc();

				// Each capture gets a new path, so a retake writes a new file rather than
				// overwriting the last one.
				mImageFilename = Utility.createImageFileAndGetPath();
				File file = new File(mImageFilename);

				FileOutputStream fo = new FileOutputStream(file);
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fo);
				fo.close();

			} catch (Exception e) {
				Utility.logError(CLASSNAME, "writeImage", e, "");
			}
		}
	};	
	
	/**
	 * The picture is taken after focusing, whether or not focus succeeded.
	 */
	Camera.AutoFocusCallback autoFocus = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			camera.takePicture(null, null, writeImage);
		}
	};
	
	/**
	 * Dispatches by identity against the button fields; photo-mode buttons are null in video mode,
	 * so those branches cannot match there.
	 */
	public void onClick(View v) {

		// The capture buttons are hidden at once so they cannot be pressed again while focus and
		// capture are under way.
		if (v == cameraCaptureButton) {
			cameraCaptureButton.setVisibility(View.GONE);
			cameraCaptureText.setVisibility(View.GONE);
			cameraCancelButton.setVisibility(View.GONE);
			cameraCancelText.setVisibility(View.GONE);			
			mPreview.mCamera.autoFocus(autoFocus);
			
		} else if (v == cameraCancelButton) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			
		} else if (v == cameraRetakeButton) {
			// The preview stopped in writeImage must restart before another capture.
			mPreview.mCamera.startPreview();
			cameraCaptureButton.setVisibility(View.VISIBLE);
			cameraCaptureText.setVisibility(View.VISIBLE);
			cameraCancelButton.setVisibility(View.VISIBLE);
			cameraCancelText.setVisibility(View.VISIBLE);
			cameraRetakeButton.setVisibility(View.GONE);
			cameraRetakeText.setVisibility(View.GONE);
			cameraDoneButton.setVisibility(View.GONE);
			cameraDoneText.setVisibility(View.GONE);			

		} else if (v == cameraDoneButton) {
			// If loading or saving throws, uri stays empty and the caller still gets RESULT_OK,
			// with an empty URI as data.
			String uri = "";
			try {
			    
			    // Turned off before the slow decode and save, because the activity finishes right
			    // after.
			    if (orientationListener != null) {orientationListener.disable();}
			 
			    Bitmap img = getCorrectlyOrientedImage(mImageFilename);
				
				uri = saveBitmapImage(new File(mImageFilename), img);

				if (img != null) img.recycle();

			} catch (Exception e) {
				Utility.logError(CLASSNAME, "", e, "");
			}
			Intent intent = new Intent();
			intent.setData(Uri.parse(uri));
			setResult(RESULT_OK, intent);
			finish();
			
		} else if (v == mRecordButton) {
			// A new file path is made for each recording; the recorder must be initialised with it
			// before startRecording.
			mRecordButton.setVisibility(View.GONE);
			mRecordingText.setVisibility(View.VISIBLE);
			mStopButton.setVisibility(View.VISIBLE);
			mVideoFilename = Utility.createVideoFileAndGetPath();
			mPreview.initializeRecorder(mVideoFilename);
			mPreview.startRecording();
			
		} else if (v == mReRecordButton) {
			// Re-record hides the whole post-recording panel and starts over with a new file.
			mRecordingControls.setVisibility(View.GONE);
			mRecordingText.setVisibility(View.VISIBLE);
			mStopButton.setVisibility(View.VISIBLE);
			mVideoFilename = Utility.createVideoFileAndGetPath();
			mPreview.initializeRecorder(mVideoFilename);
			mPreview.startRecording();
			
		} else if (v == mStopButton) {
			// After stopping, the panel that offers re-record and done is shown.
			mStopButton.setVisibility(View.GONE);
			mRecordingText.setVisibility(View.GONE);
			mRecordingControls.setVisibility(View.VISIBLE);
			mPreview.stopRecording();
			
		} else if (v == mButtonDoneRecording) {
			// Registers the recorded file by path as an mp4 in the media store and returns the new
			// entry's URI.
			ContentValues cv = new ContentValues(2);
			cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			cv.put(MediaStore.Video.Media.DATA, mVideoFilename);
			Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
			Intent intent = new Intent();
			intent.setData(uri);
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	/**
	 * setupCameraControls re-runs here because onPause cleared its flag; on the first resume after
	 * onCreate the flag is still set, so it does nothing.
	 */
	protected void onResume() {
    	super.onResume();

    	if(!USE_NATIVE_CAMERA){
            CameraScreen.ZOOM_CONTROLS = (ZoomControls) findViewById(R.id.camerazoomcontrols);
            setupCameraControls();
            setDisplayDimensions();            
            if (orientationListener.canDetectOrientation()) orientationListener.enable();
        }
	}

	/**
	 * Clearing the flag makes the next onResume rebuild the listener and fetch the views again.
	 */
	protected void onPause() {
    	super.onPause();

    	if(!USE_NATIVE_CAMERA){
            orientationListener.disable();    		
    		cameraControlsSetup=false;
    	}
	}

	/**
	 * Resources are released before super.onDestroy runs.
	 */
	protected void onDestroy() {

		clearAllResources();
		super.onDestroy();
		cameraControlsSetup = false;

	}
	
	/************BITMAP UTILS*************/
	
    // This method is to pre-scale the bitmap down to the largest ready size
    // in order to save down memory used/
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 1000x1000 request is wider than tall, so the result is
        // round(3000/1000) = 3.
        if (height > reqHeight || width > reqWidth) {

        	// Calculate ratios of height and width to requested height and width
        	if(width>height){
                inSampleSize = Math.round((float) height / (float) reqHeight);
        	}else{
                inSampleSize = Math.round((float) width / (float) reqWidth);
        	}
        }
        return inSampleSize;
    }	

    /**
     * Doubles the factor while half the width divided by it still exceeds reqWidth. Example: width
     * 3264 and reqWidth 1024 give halfWidth 1632; 1632 > 1024 makes it 2, then 816 stops the loop,
     * so the result is 2. Widths at or below reqWidth give 1.
     */
    public static int calculateCameraImageInSampleSize(BitmapFactory.Options options, int reqWidth) {
    	
    	int width = options.outWidth;
    	int inSampleSize = 1;
    			
    	if(width > reqWidth) {
    		int halfWidth = width / 2;
    		while((halfWidth / inSampleSize) > reqWidth) {
    			inSampleSize = inSampleSize * 2;
    		}
    	}
    	
    	return inSampleSize;
    }
	
    /**
     * Opens the file twice: once for a bounds-only decode, then again for the pixel decode,
     * because the first stream is consumed. When the bounds read yields no usable size, 280 by 280
     * is used instead.
     */
    public Bitmap decodeSampledBitmap(File file) throws Exception {

		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    FileInputStream fis = new FileInputStream(file);
	    BufferedInputStream buf = new BufferedInputStream(fis);
	    BitmapFactory.decodeStream(buf, null, options);
	    fis.close();
	    buf.close();
	    int outWidth = options.outWidth;
	    int outHeight = options.outHeight;
	
		if(outWidth <= 0 || outHeight <= 0) {
			outWidth = 280;
			outHeight = 280;
		}
	
		// On API levels below 12 a collection is asked for before the full decode.
		if (Build.VERSION.SDK_INT < 12) {
	        System.gc();
	    }
		
	    options.inSampleSize = calculateInSampleSize(options, outWidth, outHeight);
	    options.inJustDecodeBounds = false;
	
	    FileInputStream imageFileStream = new FileInputStream(file);
	    BufferedInputStream imageStream = new BufferedInputStream(imageFileStream);
	    Bitmap b = BitmapFactory.decodeStream(imageStream, null, options);
	    imageFileStream.close();
	    imageStream.close();					
		return b;
	}

	/**
	 * Writes at JPEG quality 52 and always recycles bmp, even when compressing fails. A file that
	 * cannot be opened for writing throws FileNotFoundException.
	 */
	public void saveBitmapToFile(File file, Bitmap bmp) throws IOException {
		// Only a failure to open the file reaches the caller. Errors from flush and close are
		// ignored, and the stream reference is cleared either way.
		FileOutputStream fOut = null;

		try {
			fOut = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 52, fOut);
		} catch (FileNotFoundException e) {
			bmp.recycle();
			throw e;
		}

		try {
			fOut.flush();
		} catch (IOException e) {

		}

		try {
			fOut.close();
		} catch (IOException e) {

		} finally {
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}

			fOut = null;
		}
	}
	
}
