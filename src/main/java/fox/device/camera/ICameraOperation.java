/*
 * Camera controls: switching between front and back, reading and setting zoom with a maximum,
 * cycling flash mode, taking a picture reported through ISavePicCallback, and releasing the
 * camera.
 */
package fox.device.camera;

import fox.device.camera.widget.ISavePicCallback;

public interface ICameraOperation {

	/**
	 * 切换摄像头：前-》后,后-》前
	 */
	public void switchCamera();
	
	/**
	 * 设置缩放
	 * @param scale
	 */
	public void setZoom(int scale);
	
	public int getZoom();
	
	public int getMaxZoom();
	
	/**
	 * 切换闪光灯模式（FlashMode）
	 */
	public void switchFlashMode();
	
	boolean takePicture(ISavePicCallback callback);
	
	
	public void releaseCamera();
}
