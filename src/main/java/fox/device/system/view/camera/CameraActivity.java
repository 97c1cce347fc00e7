/*
 * Runs a full-screen capture screen that opens the back or front camera, picks preview and picture
 * sizes inside caller-given bounds, and returns the captured file paths to the starting activity.
 * onCreate reads the intent extras into fields and builds the views. The preview surface callbacks
 * then open the camera through openCamera and setCameraParams, start the preview, and release the
 * camera when the surface is destroyed. Each JPEG from takePicture goes to handlePictureData,
 * which writes it to disk and may rotate it. In burst mode it is appended to resultList; otherwise
 * the activity finishes with that single path. resultList is shared by the thumbnail, the preview
 * screen and every result path, and the private setResult overload always finishes the activity.
 */
package fox.device.system.view.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.resource.FileAccessor;
import fox.core.util.BitmapUtil;
import fox.core.util.TempFileGenerator;
import fox.device.system.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 相机
 * 
 */
public class CameraActivity extends Activity {
	private static Logger logger = LoggerFactory.getLogger(CameraActivity.class);
	/**
	 * When true, setCameraParams logs every supported preview and picture size with its ratio next
	 * to the screen ratio.
	 */
	private static boolean debug = false;
	/**
	 * Mode value that turns on burst shooting, compared ignoring case; any other or missing mode
	 * means a single shot.
	 */
	private static String BURST_SHOT = "burstShot";
	/**
	 * Result code sent to the caller when opening, previewing or saving fails; the exception
	 * message goes in the deviceResult extra.
	 */
	private static int ERROR = 2;
	/**
	 * Request code for the photo preview screen, checked in onActivityResult.
	 */
	public static final int REQUEST_PREVIEW = 99;
	private SurfaceHolder holder;
	private Camera camera;
	private Bitmap bitmap;
	private TextView countText;
	private CircleButton take;
	private CircleButton display;
	private CircleButton change;
	private CircleButton back;
	/**
	 * Absolute paths of kept pictures in shot order: the last entry is the thumbnail, the size is
	 * the shot count, and the whole list is the result.
	 */
	private ArrayList<String> resultList = new ArrayList<String>();
	private OrientationEventListener mOrientationListener;
	/**
	 * In single mode, the file the picture is written to; in burst mode, the base path passed to
	 * TempFileGenerator.
	 */
	private String path;
	private String mode;
	private TempFileGenerator tempFileGenerator;
	/**
	 * Set only in burst mode, where it caps the shot count and appears in the counter text.
	 */
	private int maxNum;
	private int quality;//拍照质量
	private boolean front;
	private int cameraId;
	/**
	 * For all four bounds, -1 means the caller gave none: a missing max is derived from the sorted
	 * sizes and scale, and a min of -1 lets any size pass.
	 */
	private int maxWidth = -1;
	private int maxHeight = -1;
	private int minWidth = -1;
	private int minHeight = -1;
	/**
	 * Factor applied to the last sorted supported size when a max bound is missing; 1 by default.
	 */
	private double scale;
	/**
	 * Overwritten in onCreate by the orientation extra, which may be null; null or any value other
	 * than portrait is handled as landscape.
	 */
	private String orientation = "auto";//portrait,landscape,auto 
	/**
	 * Runs doAutoFocus for each MSG_AUTO_FOCUS message and ignores other what values; it is bound
	 * to the thread that constructs the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_AUTO_FOCUS) {
				doAutoFocus();
			}
		}
	};
	private static final int MSG_AUTO_FOCUS = 100;

	/**
	 * 刷新最近一张图片及拍摄数目
	 * 
	 */
	private void notifyChange() {
		// An empty list hides the thumbnail and counter; otherwise the newest path is decoded and
		// shown with a count such as 3 of 500.
		int size = resultList.size();
		if (size == 0) {
			// The view is cleared before the old bitmap is recycled, so it is not left holding a
			// recycled bitmap.
			this.display.setImageBitmap(null);
			if (this.bitmap != null) {
				this.bitmap.recycle();
			}
			this.display.setVisibility(View.INVISIBLE);
			this.countText.setVisibility(View.INVISIBLE);
		} else {
			String path = this.resultList.get(size - 1);
			// The new bitmap is decoded before the old one is recycled and replaced.
			Bitmap newBitmap = BitmapUtil.loadBitmap(path);
			if (this.bitmap != null) {
				this.bitmap.recycle();
			}
			this.bitmap = newBitmap;
			this.display.setImageBitmap(this.bitmap);
			this.display.setVisibility(View.VISIBLE);
			this.display.invalidate();
			this.countText.setText(getResources().getString(R.string.fox_device_sys_image_index, size, this.maxNum));
			this.countText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The shutter and raw callbacks do nothing; only the JPEG callback passes data on.
	 */
	private Camera.ShutterCallback shutterCallback = new Shutter();
	private Camera.PictureCallback rawCallback = new RawPicture();
	private Camera.PictureCallback jpegCallback = new JpegPicture();

	/**
	 * 调用完系统相机对原始图片的处理，是否需要adjust，保存，放resultList等
	 * 
	 * @param data
	 * @param caller
	 */
	private void handlePictureData(byte[] data, Camera caller) {
		// Any failure while writing or rotating stops the preview and finishes with ERROR and the
		// exception message.
		try {
			FileAccessor fileAccessor = FileAccessor.getInstance();
			if (BURST_SHOT.equalsIgnoreCase(this.mode)) {
				// The temp file index is the current count, so each shot gets the next slot, for
				// example 0, 1, 2; after a delete in the preview that slot may hold a kept picture,
				// so the index steps down to a free one.
				int index = this.resultList.size();
				File file = this.tempFileGenerator.createTmpFile(index, "jpeg");
				while (this.resultList.contains(file.getAbsolutePath())) {
					file = this.tempFileGenerator.createTmpFile(--index, "jpeg");
				}
				// The JPEG bytes are written first; portrait mode then reloads the file, rotates
				// it and overwrites it in place.
				fileAccessor.setRawContentAsBytes(file, data);				
				if ("portrait".equalsIgnoreCase(this.orientation)) {
					Bitmap bm = BitmapUtil.loadBitmap(file.getAbsolutePath());
					bm = adjustBitmap(bm);
					BitmapUtil.saveBitmap(bm, file.getAbsolutePath());
					bm.recycle();
				}
				// Burst mode keeps the activity open: the path is recorded, the thumbnail
				// refreshed, and the preview restarted because taking a picture stops it.
				this.resultList.add(file.getAbsolutePath());
				notifyChange();
				this.camera.startPreview();
			} else {
				// Single mode writes to the caller's path, records it and finishes at once with
				// RESULT_OK.
				fileAccessor.setRawContentAsBytes(new File(this.path), data);
				if ("portrait".equalsIgnoreCase(this.orientation)) {
					Bitmap bm = BitmapUtil.loadBitmap(this.path);
					bm = adjustBitmap(bm);
					BitmapUtil.saveBitmap(bm, this.path);
					bm.recycle();
				}
				this.resultList.add(this.path);
				this.camera.stopPreview();
				setResult(RESULT_OK, this.resultList);
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			this.camera.stopPreview();
			setResult(ERROR, errorMsg);
		}
	}

	/**
	 * 返回上一个页面
	 * 
	 * @param code
	 * @param res
	 */
	@SuppressWarnings("unchecked")
	private void setResult(int code, Object res) {
		if(logger.isDebugEnabled()){
			logger.debug("camera result: code:"+code);
		}
		Intent data = new Intent();
		// A list result with no entries becomes RESULT_CANCELED with no extra, whatever code was
		// passed, so backing out with no shots reports a cancel.
		if (res instanceof List) {
			ArrayList<String> list = (ArrayList<String>)res;
			if (list.size() > 0) {
				data.putExtra("deviceResult", list);	
			}else{
				code =  Activity.RESULT_CANCELED;
				if(logger.isDebugEnabled()){
					logger.debug("result list size is 0: code:"+code);
				}
			}
		} else if (res instanceof byte[]) {
			data.putExtra("deviceResult", (byte[])res);
		} else {
			// Any other result is cast to String; the error paths pass the exception message here,
			// which may be null.
			data.putExtra("deviceResult", (String)res);
		}
		// The Intent is set before finish so the caller receives it.
		setResult(code, data);
		CameraActivity.this.finish();
	}

	/**
	 * 旋转图片，前置摄像头再做镜像
	 * 
	 * @param bm
	 * @return
	 */
	private Bitmap adjustBitmap(Bitmap bm) {
		// Back-camera images turn 90 degrees; front-camera images turn 270 and are then mirrored
		// horizontally, since postScale applies after the rotation.
		Matrix matrix = new Matrix();
		matrix.postRotate(this.front ? 270 : 90);
		if (this.front) {
			matrix.postScale(-1, 1);
		}
		Bitmap returnBm = null;
		try {
			// If the rotated copy cannot be allocated, the unrotated source is returned unchanged.
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		if (returnBm == null) {
			returnBm = bm;
		}
		// The source is recycled only when a new bitmap was made, leaving the caller with just the
		// returned bitmap to recycle.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	/**
	 * Chooses preview and picture sizes the same way, sets JPEG quality and display rotation,
	 * applies the parameters, then requests a focus pass.
	 */
	private void setCameraParams(Camera camera, int widthPixels, int heightPixels) {
		Camera.Parameters parameters = camera.getParameters();
		//设置比例最接近屏幕的预览大小
		List<Size> previewSizeList = parameters.getSupportedPreviewSizes();
		// The sort order comes from CameraSizeComparator; the code below uses the last entry to
		// derive missing max bounds and the first as the fallback.
		Collections.sort(previewSizeList, new CameraSizeComparator());
		if(debug){
			for (Size size : previewSizeList) {
				logger.info("previewSizeList size.width=" + size.width + "  size.height=" + size.height + "  ratio="
						+ ((float) size.width / size.height) + "  expect ratio=" + ((float) widthPixels / heightPixels));
			}
		}
		int len = previewSizeList.size();
		if (len > 0) {
			int preMaxWidth = this.maxWidth;
			int preMaxHeight = this.maxHeight;
			int preMinWidth = this.minWidth;
			int preMinHeight = this.minHeight;
			// A missing max bound is the last sorted size times scale; for example, a last size of
			// 1920x1080 with scale 0.5 gives bounds of 960 and 540.
			if (preMaxWidth == -1 && preMaxHeight == -1) {
				Size size = previewSizeList.get(len - 1);
				preMaxWidth = (int) (size.width * this.scale);
				preMaxHeight = (int) (size.height * this.scale);
			} else if (preMaxWidth == -1) {
				Size size = previewSizeList.get(len - 1);
				preMaxWidth = (int) (size.width * this.scale);

			} else if (preMaxHeight == -1) {
				Size size = previewSizeList.get(len - 1);
				preMaxHeight = (int) (size.height * this.scale);
			}
			// A min above the max is lowered to the max so the bounds themselves never exclude
			// every size.
			if (preMaxHeight < preMinHeight) {
				preMinHeight = preMaxHeight;
			}
			if (preMaxWidth < preMinWidth) {
				preMinWidth = preMaxWidth;
			}
			List<Size> list = new ArrayList<Size>();
			for (Size size : previewSizeList) {
				if (size.height >= preMinHeight && size.width >= preMinWidth && size.height <= preMaxHeight && size.width <= preMaxWidth) {
					list.add(size);
				}
				if(debug){
					logger.debug("pictureSizeList size.width=" + size.width + "  size.height=" + size.height + "  ratio="
						+ ((float) size.width / size.height) + "  expect ratio=" + ((float) widthPixels / heightPixels));
				}
			}
			// If no supported size fits the bounds, the first sorted size is used.
			if (list.size() == 0) {
				logger.debug("can not find preview size, so get default size");
				list.add(previewSizeList.get(0));
			}
			Size preSize;
			// Portrait compares against height over width, so a 1080x1920 screen gives a target of
			// about 1.78 rather than 0.56.
			if ("portrait".equalsIgnoreCase(this.orientation)) {
				preSize = getProperSize(list, ((float) heightPixels / widthPixels));
			} else {
				preSize = getProperSize(list, ((float) widthPixels / heightPixels));
			}
			logger.info("final preSize.width=" + preSize.width + "  preSize.height=" + preSize.height);
			parameters.setPreviewSize(preSize.width, preSize.height);
		}

		//设置照片大小,即相机最终的图片输出大小
		List<Size> pictureSizeList = parameters.getSupportedPictureSizes();
		Collections.sort(pictureSizeList, new CameraSizeComparator());
		int picLen = pictureSizeList.size();
		if (picLen > 0) {
			int picMaxWidth = this.maxWidth;
			int picMaxHeight = this.maxHeight;
			int picMinWidth = this.minWidth;
			int picMinHeight = this.minHeight;
			if (picMaxHeight == -1 && picMaxWidth == -1) {
				Size size = pictureSizeList.get(picLen - 1);
				picMaxWidth = (int) (size.width * this.scale);
				picMaxHeight = (int) (size.height * this.scale);
			} else if (picMaxWidth == -1) {
				Size size = pictureSizeList.get(picLen - 1);
				picMaxWidth = (int) (size.width * this.scale);
			} else if (picMaxHeight == -1) {
				Size size = pictureSizeList.get(picLen - 1);
				picMaxHeight = (int) (size.height * this.scale);
			}
			if (picMinHeight > picMaxHeight) {
				picMinHeight = picMaxHeight;
			}
			if (picMinWidth > picMaxWidth) {
				picMinWidth = picMaxWidth;
			}
			List<Size> list = new ArrayList<Size>();
			for (Size size : pictureSizeList) {
				if (size.height >= picMinHeight && size.width >= picMinWidth && size.height <= picMaxHeight && size.width <= picMaxWidth) {
					list.add(size);
				}
				if(debug){
					logger.debug("pictureSizeList size.width=" + size.width + "  size.height=" + size.height + "  ratio="
							+ ((float) size.width / size.height) + "  expect ratio=" + ((float) widthPixels / heightPixels));
				}
			}
			if (list.size() == 0) {
				logger.debug("can not find picture size, so get default size");
				list.add(pictureSizeList.get(0));
			}
			// As for the preview, the ratio is inverted in portrait, so the picture frames what the
			// preview shows.
			Size picSize;
			if ("portrait".equalsIgnoreCase(this.orientation)) {
				picSize = getProperSize(list, ((float) heightPixels / widthPixels));
			} else {
				picSize = getProperSize(list, ((float) widthPixels / heightPixels));
			}
			logger.debug("final picSize.width=" + picSize.width + "  picSize.height=" + picSize.height);
			parameters.setPictureSize(picSize.width, picSize.height);
		}
		// Quality comes from the quality extra, 100 by default.
		parameters.setJpegQuality(this.quality);
		// Display rotation is recomputed on every setup, including after a camera switch.
		setCameraDisplayOrientation();
		camera.setParameters(parameters);
		mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
	}

	/**
	 * 选择比例与给定比例相差不超过0.2的第一个大小,否则选择比例最接近的大小
	 * 
	 * @param pictureSizeList
	 * @param screenRatio
	 * @return
	 */
	private Size getProperSize(List<Size> pictureSizeList, float screenRatio) {
		// For example, with target 1.78 and sizes of ratio 1.33 then 1.60, the first (delta 0.45)
		// is kept as closest, and the second (delta 0.18) is within 0.2 and returned at once; an
		// empty list returns null.
		Size result = null;
		float min = Float.MAX_VALUE;
		for (Size size : pictureSizeList) {
			float currentRatio = ((float) size.width / size.height);
			float delta = Math.abs(currentRatio - screenRatio);
			if (delta <= 0.200f) {
				result = size;
				break;
			}
			// Using <= lets a later size with an equal delta replace an earlier one.
			if (delta <= min) {
				min = delta;
				result = size;
			}
		}
		return result;
	}

	/**
	 * 得到屏幕的尺寸
	 * 
	 * @param context
	 * @return
	 */
	private DisplayMetrics getScreenMetrix(Context context) {
		// Pixel size of the default display, used by setCameraParams as the target aspect ratio.
		WindowManager windowManager = (WindowManager)context.getSystemService(Activity.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics;
	}

	/**
	 * 启动照相机
	 * 
	 */
	private void openCamera() {
		// Takes the first camera facing the requested way; if none matches, cameraId keeps its
		// previous value, which is 0 on first use.
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			CameraInfo cInfo = new CameraInfo();
			Camera.getCameraInfo(i, cInfo);
			if (!this.front && cInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				this.cameraId = i;
				break;
			}
			if (this.front && cInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
				this.cameraId = i;
				break;
			}
		}
		this.camera = null;
		try {
			// If opening or setup throws, any opened camera is released and the activity finishes
			// with ERROR.
			this.camera = Camera.open(this.cameraId);
			DisplayMetrics outMetrics = getScreenMetrix(this);
			setCameraParams(this.camera, outMetrics.widthPixels, outMetrics.heightPixels);
		} catch (Exception e) {
			if (this.camera != null) {
				this.camera.release();
				this.camera = null;
			}
			logger.error(e.getMessage(), e);
			setResult(ERROR, e.getMessage());
		}
	}

	/**
	 * 纠正camera的旋转
	 * 
	 */
	private void setCameraDisplayOrientation() {
		// Does nothing until a camera is open.
		if (camera == null) {
			return;
		}
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(this.cameraId, cameraInfo);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0 :
				degrees = 0;
				break;
			case Surface.ROTATION_90 :
				degrees = 90;
				break;
			case Surface.ROTATION_180 :
				degrees = 180;
				break;
			case Surface.ROTATION_270 :
				degrees = 270;
				break;
		}
		int result;
		// Front cameras add the display rotation and negate it to undo mirroring, so sensor 270 at
		// rotation 90 gives 0; back cameras subtract it, so sensor 90 at rotation 0 gives 90.
		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * 设置用于全屏显示
	 * 
	 */
	public void initScreen() {
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 设置屏幕方向
		if ("portrait".equalsIgnoreCase(this.orientation)) {
			// Portrait locks the screen to portrait; every other value, null included, locks it to
			// landscape.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// 设置半透明像素格式
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// 屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	/**
	 * 拍照
	 * 
	 */
	private void takePicture() {
		// In burst mode, once maxNum pictures are kept, a toast is shown and nothing is taken.
		if (BURST_SHOT.equalsIgnoreCase(this.mode)) {
			int size = this.resultList.size();
			if (size >= this.maxNum) {
				Toast.makeText(CameraActivity.this, R.string.fox_device_image_override_tip, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		try {
			// Errors from takePicture are only logged, and the activity stays open.
			this.camera.takePicture(this.shutterCallback, this.rawCallback, this.jpegCallback);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 自动聚焦
	 * 
	 */
	private void doAutoFocus() {
		try {
			// Runs one auto-focus pass; on success, focus is cancelled and the mode switched to
			// continuous picture, except on one device model, where it stays auto.
			Camera.Parameters parameters = this.camera.getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			this.camera.setParameters(parameters);
			this.camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {
						camera.cancelAutoFocus();
						if (!Build.MODEL.equals("KORIDY H30")) {
							Camera.Parameters parameters = camera.getParameters();
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
							camera.setParameters(parameters);
						} else {
							Camera.Parameters parameters = camera.getParameters();
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
							camera.setParameters(parameters);
						}
					}
				}
			});
		} catch (Exception e) {
			// Any failure here, including a call with no camera held, is logged and otherwise
			// ignored.
			logger.error(e.getMessage(), e);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All extras are read first because initScreen needs the orientation.
		Intent intent = getIntent();
		this.path = intent.getStringExtra("path");
		String[] pathList = intent.getStringArrayExtra("pathList");
		this.mode = intent.getStringExtra("mode");
		if (BURST_SHOT.equalsIgnoreCase(this.mode)) {
			// maxNum defaults to 500; the generator gets the base path, the cap and the caller's
			// pathList.
			this.maxNum = intent.getIntExtra("maxNum", 500);
			this.tempFileGenerator = new TempFileGenerator(this.path, this.maxNum, pathList);
		}

		this.front = intent.getBooleanExtra("front", false);
		this.quality = intent.getIntExtra("quality", 100);
		this.maxWidth = intent.getIntExtra("maxWidth", -1);
		this.maxHeight = intent.getIntExtra("maxHeight", -1);
		this.minWidth = intent.getIntExtra("minWidth", -1);
		this.minHeight = intent.getIntExtra("minHeight", -1);
		this.scale = intent.getDoubleExtra("scale", 1d);
		this.orientation = intent.getStringExtra("orientation");
		
		// Called before super.onCreate and setContentView because a window feature must be
		// requested before content is added.
		initScreen();

		super.onCreate(savedInstanceState);

		// Portrait uses its own layout, with the capture border off by default; landscape shows it
		// by default.
		if ("portrait".equalsIgnoreCase(this.orientation)) {
			setContentView(R.layout.activity_camera_portrait);
			boolean captureBorder = intent.getBooleanExtra("captureBorder", false);
			CaptureView captureView = findViewById(R.id.capture_view);
			captureView.setCaptureBorderVisible(captureBorder);
		} else {
			setContentView(R.layout.activity_camera);
			boolean captureBorder = intent.getBooleanExtra("captureBorder", true);
			CaptureView captureView = findViewById(R.id.capture_view);
			captureView.setCaptureBorderVisible(captureBorder);
		}		

		setFinishOnTouchOutside(false);

		// 预览
		SurfaceView surfaceView = findViewById(R.id.capture_surface_view);
		this.holder = surfaceView.getHolder();
		this.holder.addCallback(new SurfaceHolder.Callback() {
			/**
			 * 监听改变
			 * 
			 */
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// Each surface change resets rotation, binds the preview to the holder, restarts
				// it and requests focus; a bind failure finishes with ERROR.
				if (CameraActivity.this.camera != null) {
					setCameraDisplayOrientation();
					try {
						CameraActivity.this.camera.setPreviewDisplay(holder);
						CameraActivity.this.camera.startPreview();
						mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
					} catch (IOException e) {
						logger.error(e.getMessage(), e);
						setResult(ERROR, e.getMessage());
					}
				}

			}

			/**
			 * 打开相机
			 * 
			 */
			public void surfaceCreated(SurfaceHolder holder) {
				// The camera is held for the surface's lifetime: it is opened here if none is held
				// and released in surfaceDestroyed.
				if (CameraActivity.this.camera == null) {
					openCamera();
				}
			}

			/**
			 * 关闭相机
			 * 
			 */
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (CameraActivity.this.camera != null) {
					CameraActivity.this.camera.release();
					CameraActivity.this.camera = null;
				}
			}
		});
		// Each touch on the preview requests a focus pass; returning false leaves the event
		// unconsumed.
		surfaceView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mHandler.sendEmptyMessage(MSG_AUTO_FOCUS);
				return false;
			}
		});

		// 拍摄按钮
		this.take = findViewById(R.id.take);
		this.take.setImageResource(R.drawable.take);
		this.take.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				takePicture();
			}
		});

		// 返回按钮
		this.back = findViewById(R.id.back);
		this.back.setImageResource(R.drawable.fox_device_camera_back);
		this.back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Returns the current list, so with no shots the caller gets RESULT_CANCELED.
				setResult(RESULT_OK, CameraActivity.this.resultList);
			}
		});

		// 显示最近一张图片
		this.display = findViewById(R.id.display);
		this.display.setVisibility(View.INVISIBLE);
		this.display.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the preview at the newest shot with deletion allowed; the kept paths come
				// back through onActivityResult.
				int index = CameraActivity.this.resultList.size() - 1;
				Intent intent = new Intent(CameraActivity.this, PhotoPreviewActivity.class);
				intent.putExtra("extra_current_item", index);
				intent.putExtra("extra_can_delete", true);
				intent.putExtra("extra_item_type", "string");
				intent.putExtra("extra_photos", CameraActivity.this.resultList);
				startActivityForResult(intent, REQUEST_PREVIEW);		
			}
		});

		// 拍摄照片数目，已拍摄/可拍摄
		this.countText = findViewById(R.id.count);

		// change
		this.change = findViewById(R.id.change);
		this.change.setImageResource(R.drawable.change);
		this.change.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				change();
			}
		});

		// 获取方向
		this.mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				logger.info("Orientation changed to " + orientation);
				if (ORIENTATION_UNKNOWN == orientation) {
					return;
				}
			}
		};
		if (this.mOrientationListener.canDetectOrientation()) {
			logger.info("Can detect orientation");
			this.mOrientationListener.enable();
		} else {
			logger.info("Cannot detect orientation");
			this.mOrientationListener.disable();
		}
	}

	/**
	 * 销毁时停止方向监听
	 */
	@Override
	protected void onDestroy() {
		if (this.mOrientationListener != null) {
			this.mOrientationListener.disable();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_PREVIEW) {
			// The preview returns the kept paths; when the count differs, every old path missing
			// from it is deleted from storage and the returned list replaces resultList.
			ArrayList<String> pathArr = data.getStringArrayListExtra("preview_result");
			FileAccessor fileAccessor = FileAccessor.getInstance();
			// An unchanged count is treated as no change, so both the list and the files are left
			// as they are.
			if(pathArr!=null && pathArr.size() != this.resultList.size()) {
				int size = this.resultList.size();
				for (int i = 0; i < size; i++) {
					String path = this.resultList.get(i);
					int idx = pathArr.indexOf(path);
					if(idx==-1){
						fileAccessor.delete(path);
					}
				}
				this.resultList = pathArr;
				notifyChange();
			}
		}
	}
	
	/**
	 * 摄像头切换
	 * 
	 */
	private void change() {
		CameraInfo cameraInfo = new CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		// Switching reopens the camera and sets it up as openCamera does (sizes, quality, focus
		// and orientation). If no camera faces the new way, the front flag still flips.
		this.front = !this.front;
		// Finds the first camera facing the new way, stops and releases the current one, opens the
		// new one, then sets it up and restarts the preview on the same holder.
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if ((this.front && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)) {
				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;
				this.camera = Camera.open(i);
				this.cameraId = i;
				DisplayMetrics outMetrics = getScreenMetrix(this);
				setCameraParams(this.camera, outMetrics.widthPixels, outMetrics.heightPixels);
				try {
					this.camera.setPreviewDisplay(this.holder);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
				this.camera.startPreview();
				break;
			} else if (!this.front && cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				this.camera.stopPreview();
				this.camera.release();
				this.camera = null;
				this.camera = Camera.open(i);
				this.cameraId = i;
				DisplayMetrics outMetrics = getScreenMetrix(this);
				setCameraParams(this.camera, outMetrics.widthPixels, outMetrics.heightPixels);
				try {
					this.camera.setPreviewDisplay(this.holder);
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
				this.camera.startPreview();
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops the preview and returns the current list, which an empty list turns into
		// RESULT_CANCELED.
		this.camera.stopPreview();
		setResult(RESULT_OK, this.resultList);
	}

	private class Shutter implements Camera.ShutterCallback {
		public void onShutter() {
		}
	}

	private class RawPicture implements Camera.PictureCallback {
		public void onPictureTaken(byte[] rawData, Camera caller) {
		}
	}

	/**
	 * The only picture callback that does work: it hands the JPEG bytes to handlePictureData.
	 */
	private class JpegPicture implements Camera.PictureCallback {
		public void onPictureTaken(byte[] jpegData, Camera caller) {
			handlePictureData(jpegData, caller);
		}
	}
}
