/*
 * Runs two image actions, adding text watermarks and compressing to a size limit. Each action runs
 * on its own new thread, so call returns at once and the result reaches the callback from that
 * worker thread. Both actions read their options from a JSON parameter and report success with the
 * image path.
 */
package fox.core.plugins.system;

import android.graphics.Bitmap;

import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.resource.FileAccessor;
import fox.core.util.BitmapUtil;
import fox.core.util.JsonHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageNative implements INative {

	private static Logger logger = LoggerFactory.getLogger(ImageNative.class);
	
	@Override
	public void call(String action, final String param, final ICallback callbackContext) {
		try {
			if ("addWatermark".equalsIgnoreCase(action)) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						addWatermark(param, callbackContext);
					}
				};
				thread.start();
			}else if ("compressImage".equalsIgnoreCase(action)) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						compress(param, callbackContext);
					}
				};
				thread.start();
			}
		} catch (Exception error) {
			String msg = error.getMessage();
			callbackContext.callback(ICallback.ERROR, msg);
		}
	}

	private void addWatermark(String param, ICallback callbackContext) {
		try {
			JSONObject json = JsonHelper.parser(param);
			// The watermarks array is required. If it is missing, getJSONArray throws and the
			// caller gets an error.
			JSONArray jsonArray = json.getJSONArray("watermarks");
			int len = jsonArray.length();
			String[] watermarks = new String[len];
			for (int i = 0; i < len; i++) {
				watermarks[i] = jsonArray.getString(i);
			}
			// The position defaults to 10,10. A font size of -1 is passed through when none is
			// given.
			float x = JsonHelper.getValueAsFloat(json, "x", 10);
			float y = JsonHelper.getValueAsFloat(json, "y", 10);
			float fontSize = JsonHelper.getValueAsFloat(json, "fontSize", -1);
			String path = JsonHelper.getValue(json, "path", "");
			if(path.length() == 0){
				callbackContext.callback(ICallback.ERROR, "file not exist");
				return;
			}
			// The path goes straight to BitmapUtil. compress, by contrast, first resolves its path
			// through FileAccessor.
			BitmapUtil.addWatermark(path, watermarks, x, y, fontSize);
			callbackContext.callback(ICallback.SUCCESS, path);
		} catch (Exception error) {
			String msg = error.getMessage();
			logger.error(msg, error);
			callbackContext.callback(ICallback.ERROR, msg);
		}
	}
	
	private void compress(String param, ICallback callbackContext){
		try{
			JSONObject json = JsonHelper.parser(param);
			// An absent or empty path is rejected before any file lookup.
			String path = JsonHelper.getValue(json, "path",null);
			if(path == null || path.length() == 0){
				callbackContext.callback(ICallback.ERROR, "file not exist");
				return;
			}
			FileAccessor fileAccessor = FileAccessor.getInstance();
			File file = fileAccessor.getFile(path);
			// Directories and paths that do not exist both fail this check.
			if(!file.isFile()){
				callbackContext.callback(ICallback.ERROR, "file not exist");
				return;
			}
			// A maxSize of -1, the default, means no compression. The format defaults to jpeg.
			int maxSize = JsonHelper.getValueAsInt(json, "maxSize", -1);
			String format = JsonHelper.getValue(json, "format","jpeg");
			compressImage(file.getAbsolutePath(),maxSize,format);
			// Success is reported with the resolved absolute path even when compression was
			// skipped or failed, because compressImage only logs its errors.
			callbackContext.callback(ICallback.SUCCESS, file.getAbsolutePath());
		}catch(Exception error){
			String msg = error.getMessage();
			logger.error(msg, error);
			callbackContext.callback(ICallback.ERROR, msg);
		}
	}
	
	private void compressImage(String path,int maxSize,String format){
		if(maxSize == -1){
			return;
		}
		try{
			File file = new File(path);
			// The file size in KB is compared with maxSize. For example, 300000 bytes is about 293
			// KB, so the file is compressed when maxSize is 200 and left as is when maxSize is
			// 300.
			if(file.length()/1024.0 > maxSize){
				Bitmap.CompressFormat compressFormat = BitmapUtil.getCompressFormat(format);
				BitmapUtil.compressImage(path,compressFormat,maxSize);
			}
		}catch(Exception err){
			logger.error(err.getMessage(),err);
		}
	}

}
