/*
 * Shared codes and keys for the camera module: preview or picture type, picture save results, init
 * or zoom mode, and keys for saved image paths.
 */
package fox.device.camera.utils;

public final class Consts {

	public static final int TYPE_PREVIEW = 0;
	public static final int TYPE_PICTURE = 1;

	/**
	 * Save results use 1 for success and -1 for failure.
	 */
	public static final int SAVE_PICTURE_SUCCESS = 1;
	public static final int SAVE_PICTURE_FAILURE = -1;

	public static final int MODE_INIT = 0;
	public static final int MODE_ZOOM = 1;

	public static final String SAVE_IMG_PARENT_PATH = "save_img_parent_path";	// 照片保存的上级目录
	public static final String SAVE_IMG_PATH = "save_img_path";
}
