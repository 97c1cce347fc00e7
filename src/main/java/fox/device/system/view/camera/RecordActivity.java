/*
 * A full-screen landscape camera screen that either saves one JPEG picture or records one video to
 * the path given in the launching Intent, then finishes with a result. onCreate reads the Intent
 * extras and ties the camera to the preview surface: surfaceCreated opens it, setCameraParams
 * picks preview and picture sizes, and surfaceChanged starts the preview. The start button either
 * calls takePicture, whose JPEG callback writes the file, or toggles startRecorder and
 * stopRecorder. Every outcome goes through setResult(int, Object), which puts the path or an error
 * message under "deviceResult" and finishes. The camera and cameraId fields are shared by the
 * sizing, orientation, autofocus and camera-switch code.
 */
package fox.device.system.view.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;

import fox.core.resource.FileAccessor;
import fox.device.system.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordActivity extends Activity {

	private static Logger logger = LoggerFactory.getLogger(RecordActivity.class);
	private static boolean debug = false;
	/**
	 * Result code for failures, sent with the error message; 2 differs from RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	private static int ERROR = 2;

	/**
	 * Null until surfaceCreated opens it, and set back to null when the surface is destroyed or
	 * opening fails.
	 */
	private Camera camera;
	private boolean front;
	private SurfaceHolder holder;
	private CircleButton start;
	private CircleButton change;
	private Chronometer clock;
	/**
	 * Output file for both the picture bytes and the video; it is also returned as the success
	 * result.
	 */
	private String path;
	/**
	 * Serves both as the JPEG quality and, through getVideoQuality, as the recording profile.
	 */
	private int quality;
	/**
	 * True from a successful MediaRecorder.start until stopRecorder; it decides whether the start
	 * button starts or stops.
	 */
	private boolean mStartedFlg = false;
	private MediaRecorder mRecorder;

	/**
	 * If no camera with the wanted facing exists, this keeps its previous value (0 at first).
	 */
	private int cameraId;

	private OrientationEventListener mOrientationListener;

	private CircleButton pause;
	/**
	 * -1 means no limit; both limits are only applied to the recorder when set.
	 */
	private int maxDuration;
	private long maxFileSize;

	/**
	 * Pixel bounds for the size filter in setCameraParams; -1 means unset. Once setCameraParams
	 * fills them in, they stay filled for later calls.
	 */
	private int maxWidth = -1;
	private int maxHeight = -1;
	private int minWidth = -1;
	private int minHeight = -1;
	private double scale;// if user input only a scale


	private static final int MSG_AUTO_FOCUS = 100;
	/**
	 * Autofocus requests are posted here, so doAutoFocus runs on the main thread after parameters
	 * are applied, after the preview starts and on each touch.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_AUTO_FOCUS) {
				doAutoFocus();
			}
		}
	};

	private ShutterCallback shutterCallback = new ShutterCallback() {

		@Override
		public void onShutter() {

		}
	};

	private PictureCallback rawCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

		}
	};

	private PictureCallback jpegCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			handlePictureData(data, camera);
		}
	};

	/**
	 * setResult finishes the activity, and the finally block stops the preview whether or not the
	 * write succeeded.
	 */
	private void handlePictureData(byte[] data, Camera camera) {

		try {
			FileAccessor accessor = FileAccessor.getInstance();
			accessor.setRawContentAsBytes(new File(path), data);
			setResult(Activity.RESULT_OK, path);
		} catch (Exception e) {
			String message = e.getMessage();
			logger.error(message, e);
			setResult(ERROR, message);
		} finally {
			this.camera.stopPreview();
		}
	}

	/**
	 * A null res fails the instanceof test and goes in as a null String extra.
	 */
	private void setResult(int code, Object res) {
		if (RecordActivity.logger.isDebugEnabled()) {
			RecordActivity.logger.debug("camera result: code:" + code);
		}
		Intent data = new Intent();
		if (res instanceof byte[]) {
			data.putExtra("deviceResult", (byte[]) res);
		} else {
			data.putExtra("deviceResult", (String) res);
		}
		setResult(code, data);
		finish();
	}

	// during the camera opened, set camera parameters such as preview size and picture size
	private void setCameraParams(Camera camera, int expectedWidth, int expectedHeight) {

		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> pictureSizeList;


		// Preview sizes come first. If both max bounds are unset, they are derived from the last
		// listed size and scale. If only one is set, it is copied to the other.
		pictureSizeList = parameters.getSupportedPreviewSizes();
		int n = pictureSizeList.size();
		if(n>0){

			if (maxHeight == -1 && maxWidth == -1) {
				Camera.Size size = pictureSizeList.get(n - 1);
				// For example, a last size of 1920x1080 with scale 0.5 gives maxWidth = maxHeight
				// = 960.
				maxWidth = maxHeight= (int)((size.width > size.height ? size.width : size.height) * scale);
			} else if (maxWidth == -1) {
				maxWidth = maxHeight;
			} else if (maxHeight == -1) {
				maxHeight = maxWidth;
			}

			// A lower bound above its max is dropped to 0 rather than excluding every size.
			if (minHeight > maxHeight) {
				minHeight = 0;
			}

			if (minWidth > maxWidth) {
				minWidth = 0;
			}

			List<Camera.Size> sizes = new ArrayList<Camera.Size>();

			for (Camera.Size size : pictureSizeList) {

				if (size.height >= minHeight && size.width >= minWidth) {
					if (size.height <= maxHeight && size.width <= maxWidth) {
						sizes.add(size);
					}
				}
				if (debug) {
					logger.debug("pictureSizeList size.width=" + size.width + "  size.height=" + size.height
							+ "  ratio="+((float)size.width/size.height) + "  expect ratio="+((float)expectedWidth/expectedHeight));
				}
			}

			// With nothing inside the bounds, the first supported size is used so the list is
			// never empty.
			if (sizes.size() == 0) {
				logger.debug("can not find preview size, so get default size");
				sizes.add(pictureSizeList.get(0));
			}

			// The preview size is picked by aspect ratio against the screen from all supported
			// preview sizes.
			Camera.Size approPreviewSize = getProperSize(pictureSizeList, (float)expectedWidth/expectedHeight);
			logger.info("final preSize.width=" + approPreviewSize.width + "  preSize.height=" + approPreviewSize.height);
			parameters.setPreviewSize(approPreviewSize.width, approPreviewSize.height);
			int width = expectedWidth;
			// The preview area is fitted into the screen. For a 1920x1080 screen and a 640x480
			// preview, height = 1920*0.75 = 1440, which exceeds 1080, so width becomes
			// 1920*1080/1440 = 1440 and height 1080.
			int height = (int)(width*(approPreviewSize.height*1.0/approPreviewSize.width));
			if (height > expectedHeight) {
				width = (int)(width * (expectedHeight*1.0/height));
				height = expectedHeight;
			}
			// the picture size below is matched against the fitted preview area
			expectedWidth = width;
			expectedHeight = height;
			// Resizing the container to the fitted area keeps the preview from being stretched.
			FrameLayout layout = findViewById(R.id.view_container);
			ViewGroup.LayoutParams params = layout.getLayoutParams();
			params.width = width;
			params.height = height;
			layout.setLayoutParams(params);
		}


		// The picture pass repeats the bound derivation on the sorted picture sizes. Bounds
		// already set by the preview pass are kept.
		pictureSizeList = parameters.getSupportedPictureSizes();
		Collections.sort(pictureSizeList, new CameraSizeComparator());
		n = pictureSizeList.size();
		if(n>0){

			if(maxHeight==-1 && maxWidth==-1){
				Camera.Size size = pictureSizeList.get(n-1);
				maxWidth = maxHeight =(int)((size.width>size.height? size.width:size.height)* scale);
			}
			else if(maxWidth==-1){
				maxWidth = maxHeight;
			}
			else if(maxHeight==-1){
				maxHeight = maxWidth;
			}

			if(minHeight>maxHeight){
				minHeight = 0;
			}

			if(minWidth>maxWidth){
				minWidth = 0;
			}

			List<Camera.Size> sizes = new ArrayList<Camera.Size>();

			for (Camera.Size size : pictureSizeList) {

				if(size.height>=minHeight && size.width>=minWidth){
					if(size.height<=maxHeight && size.width<=maxWidth){
						sizes.add(size);
					}
				}
				if (debug) {
					logger.debug("pictureSizeList size.width=" + size.width + "  size.height=" + size.height
							+ "  ratio="+((float)size.width/size.height) + "  expect ratio="+((float)expectedWidth/expectedHeight));
				}
			}

			if (sizes.size() == 0) {
				logger.debug("can not find picture size, so get default size");
				sizes.add(pictureSizeList.get(0));
			}

			// The picture size is chosen from the bounded list to match the fitted preview area's
			// ratio.
			Camera.Size approSize = getProperSize(sizes, (float)expectedWidth/expectedHeight);
			logger.debug("final picSize.width="+approSize.width+"  picSize.height="+approSize.height);

			parameters.setPictureSize(approSize.width, approSize.height);
		}

		parameters.setJpegQuality(quality);

		// This works on the camera field, which the callers have already set to the same camera.
		setCameraDisplayOrientation();
		camera.setParameters(parameters);
		mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);

	}

	/**
	 * Returns the first size whose width/height ratio is within 0.20 of the target. Otherwise it
	 * returns the closest one, with ties going to the later size. Target 1.78 against 1.33 (delta
	 * 0.45) and then 1.78 returns the second at once. An empty list gives null.
	 */
	private Camera.Size getProperSize(List<Camera.Size> pictureSizeList, float screenRatio){
		Camera.Size result = null;
		float diff = Float.MAX_VALUE;
		for (Camera.Size size: pictureSizeList){
			float ratio = (float)size.width / size.height;
			float delta = Math.abs(ratio - screenRatio);

			if (delta <= 0.20f) {
				result = size;
				break;
			} else {
				if (delta <= diff){
					diff = delta;
					result = size;
				}
			}
		}

		return result;
	}

	private DisplayMetrics getScreenMetrix(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics;
	}

	/**
	 * Picks the first camera whose facing matches front. Any failure while opening or configuring
	 * releases the camera and finishes with ERROR.
	 */
	private void openCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			CameraInfo cameraInfo = new CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			if (!front && cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				// open the first back camera.
				cameraId = i;
				break;
			} else if (front && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
				// open the first front camera.
				cameraId = i;
				break;
			}
		}

		camera = null;
		try {
			camera = Camera.open(cameraId);
			DisplayMetrics dm = getScreenMetrix(this);
			setCameraParams(camera, dm.widthPixels, dm.heightPixels);
		}catch(Exception e){
			if(camera != null) {
				camera.release();
				camera = null;
			}
			logger.error(e.getMessage(), e);
			setResult(ERROR, e.getMessage());
		}
	}

	/**
	 * Sets the orientation of camera related to the Screen orientation.
	 */
	private void setCameraDisplayOrientation() {

		if (camera == null) return;

		// Back camera: sensor 90 at ROTATION_90 gives (90-90+360)%360 = 0. Front camera: sensor
		// 270 at ROTATION_0 gives 270, and the mirror step turns it into 90.
		CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;

		switch (rotation) {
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

		int result;
		if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// front camera preview is mirrored
			result = (info.orientation+degrees)%360;
			result = (360-result)%360;
		} else {
			result = (info.orientation-degrees+360)%360;
		}
		camera.setDisplayOrientation(result);

	}

	/**
	 * Called before super.onCreate and setContentView, because requestWindowFeature must come
	 * before content is added.
	 */
	public void initScreen() {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}


	private int getVideoQuality(int quality){

		// -1 maps to the low profile; quality defaults to 100 when absent (also used as the JPEG
		// quality), which is no profile and maps to the high one.
		if(quality == -1){
			return CamcorderProfile.QUALITY_LOW;
		}else if(quality == 100){
			return CamcorderProfile.QUALITY_HIGH;
		}else{
			// Any other value is passed on unchanged as a CamcorderProfile quality constant.
			return quality;
		}
	}


	private void startRecorder() {
		// The recorder is created once and reused after the reset in stopRecorder. Hitting either
		// the duration limit or the size limit ends the recording the same way as the stop button.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setOnInfoListener(new OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecorder();
					} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						stopRecorder();
					}
				}
			});
		}
		try{
			// The camera must be unlocked before MediaRecorder can use it. A failure here is only
			// logged, and setup goes on.
			camera.unlock();
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		try {
			mRecorder.setCamera(camera);
			// Sources must be set before setProfile, and everything must be set before prepare;
			// moving these calls breaks setup.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			int videoQuality = getVideoQuality(quality);
			CamcorderProfile profile = CamcorderProfile.get(videoQuality);
			mRecorder.setProfile(profile);
			mRecorder.setPreviewDisplay(holder.getSurface());

			File file = new File(path);
			File parent = file.getParentFile();
			// Missing parent directories are created so setOutputFile and prepare can open the
			// path.
			if (!parent.exists()) {
				parent.mkdirs();
			}
			mRecorder.setOutputFile(path);

			if (maxDuration != -1) {
				mRecorder.setMaxDuration(maxDuration);
			}
			if (maxFileSize != -1) {
				mRecorder.setMaxFileSize(maxFileSize);
			}

			mRecorder.prepare();
			mRecorder.start();
			start.setImageResource(R.drawable.stop);
			clock.setVisibility(View.VISIBLE);
			// The chronometer counts from the moment recording starts.
			clock.setBase(SystemClock.elapsedRealtime());
			clock.start();
			mStartedFlg = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			setResult(ERROR, e.getMessage());
		}

	}

	private void pauseRecorder() {
		if (mStartedFlg) {
		}
	}

	/**
	 * reset after stop lets the recorder be set up again. The flag is cleared even if stopping
	 * throws, and both paths finish the activity.
	 */
	private void stopRecorder() {
		if (mStartedFlg) {
			try {
				mRecorder.stop();
				mRecorder.reset();
				start.setImageResource(R.drawable.start);
				clock.setVisibility(View.INVISIBLE);
				clock.stop();
				setResult(RESULT_OK, path);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				setResult(ERROR, e.getMessage());
			}
			mStartedFlg = false;
		}
	}

	/**
	 * The JPEG arrives later through jpegCallback. A failure here is only logged and leaves the
	 * activity open.
	 */
	private void takePicture() {
		try {
			camera.takePicture(shutterCallback, rawCallback, jpegCallback);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}


	/**
	 * Runs a single autofocus pass in auto mode. On success it switches to continuous-picture
	 * focus, except for the one model that stays in auto. Errors, such as a null camera, are only
	 * logged.
	 */
	private void doAutoFocus(){
		try{
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
			camera.autoFocus(new AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {
						camera.cancelAutoFocus();
						//H30手机设备对连续聚焦支持不好，不被支持的设备统一加在这里
						if (!(Build.MODEL).equals("KORIDY H30")) {
							Camera.Parameters params = camera.getParameters();
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
							camera.setParameters(params);
						}else {
							Camera.Parameters params = camera.getParameters();
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							camera.setParameters(params);
						}
					}
				}
			});
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initScreen();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		setFinishOnTouchOutside(false);

		Intent intent = getIntent();
		String deviceType = intent.getStringExtra("deviceType");
		// Any deviceType other than "recorder" means picture mode.
		final boolean recorder = "recorder".equals(deviceType);

		// Defaults: back camera, quality 100, no duration or size limit, no pixel bounds and scale
		// 1.
		front = intent.getBooleanExtra("front", false);
		path = intent.getStringExtra("path");
		quality = intent.getIntExtra("quality",100);
		maxDuration = intent.getIntExtra("maxDuration",-1);
		maxFileSize = intent.getLongExtra("maxFileSize", -1);

		maxWidth = intent.getIntExtra("maxWidth", -1);
		maxHeight = intent.getIntExtra("maxHeight", -1);
		minWidth = intent.getIntExtra("minWidth", -1);
		minHeight = intent.getIntExtra("minHeight", -1);
		scale = intent.getDoubleExtra("scale", 1);

		boolean captureBorder = intent.getBooleanExtra("captureBorder",true);

		CaptureView captureView = this.findViewById(R.id.capture_view);
		captureView.setCaptureBorderVisible(captureBorder);

		SurfaceView surfaceView = this.findViewById(R.id.capture_surface_view);
		holder = surfaceView.getHolder();

		// The camera's lifetime follows the preview surface: it is opened on create, previewed on
		// change and released on destroy.
		holder.addCallback(new Callback() {

			@SuppressWarnings("deprecation")
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				if (camera != null) {
					setCameraDisplayOrientation();
					try {
						camera.setPreviewDisplay(holder);
						camera.startPreview();
						mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
						setResult(ERROR, e.getMessage());
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (camera == null) {
					openCamera();
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (camera != null) {
					camera.release();
					camera = null;
				}
			}
		});

		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});

		start = this.findViewById(R.id.start);
		start.setImageResource(R.drawable.start);
		clock = this.findViewById(R.id.clock);

		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recorder) {
					if (!mStartedFlg) {
						startRecorder();
					} else {
						stopRecorder();
					}
				} else {
					takePicture();
				}

			}
		});


		change = this.findViewById(R.id.change);
		change.setImageResource(R.drawable.change);
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				change();
			}
		});

		mOrientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				logger.info("Orientation changed to " + orientation);

				if (ORIENTATION_UNKNOWN == orientation) {
					return;
				}

				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(cameraId, info);
				// Rounds to the nearest multiple of 90: 130 gives 175/90*90 = 90, and 350 gives
				// 395/90*90 = 360, which the modulo below folds to 0.
				orientation = (orientation + 45) / 90 * 90;
				int rotation = 0;
				int textRotation = 0;
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					rotation = (info.orientation - orientation + 360) % 360;
					textRotation = (info.orientation - orientation+ 360) % 360;
				} else {  // back-facing camera
					// Back camera: sensor 90 with device 90 gives a JPEG rotation of 180, and the
					// start button turns by (90-90+180)%360 = 180.
					rotation = (info.orientation + orientation) % 360;
					textRotation = (info.orientation - orientation+ 180) %360;
				}
				if (camera != null) {
					 Camera.Parameters parameters = camera.getParameters();
					// This sets the rotation stored with pictures; the preview orientation is not
					// changed.
					parameters.setRotation(rotation);
					camera.setParameters(parameters);
				}
				start.rotate(textRotation);
			}
		};

		if (mOrientationListener.canDetectOrientation()) {
			logger.info("Can detect orientation");
			mOrientationListener.enable();
		} else {
			logger.info("Cannot detect orientation");
			mOrientationListener.disable();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops sensor updates so the listener no longer touches the camera or the button.
		if (mOrientationListener != null ) {
			mOrientationListener.disable();
		}
		super.onDestroy();
	}

	/**
	 * Flips front and reopens the first camera with the new facing, configured the same way as in
	 * openCamera. If no camera has that facing, the current camera keeps running while front stays
	 * flipped.
	 */
	private void change() {

		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		front = !front;

		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);

			if (this.front && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// The old camera is stopped and released before Camera.open, since the same device
				// cannot be held twice.
				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;
				// The new camera is set up as openCamera does: preview and picture size, quality
				// and display orientation.
				this.camera = Camera.open(i);
				cameraId = i;
				DisplayMetrics dm = getScreenMetrix(this);
				setCameraParams(camera, dm.widthPixels, dm.heightPixels);
				try {
					camera.setPreviewDisplay(this.holder);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
				this.camera.startPreview();
				break;

			} else if (!this.front && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;
				this.camera = Camera.open(i);
				cameraId = i;
				DisplayMetrics dm = getScreenMetrix(this);
				setCameraParams(camera, dm.widthPixels, dm.heightPixels);
				try {
					camera.setPreviewDisplay(this.holder);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
				this.camera.startPreview();
				break;
			}


		}
	}
}
