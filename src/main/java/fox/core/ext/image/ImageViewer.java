/*
 * Shows a list of images in PhotoPreviewActivity and reports what is left afterwards. open turns
 * each ImageItem into an Image and then into a JSON string, and starts the activity with the
 * current index and the delete flag. The listener rebuilds Image objects from the "preview_result"
 * strings and hands them to the caller as a List of Image on SUCCESS.
 */
package fox.core.ext.image;

import android.app.Activity;
import android.content.Intent;

import fox.core.ICallback;
import fox.core.delegate.ImageItem;
import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.ext.image.base.Image;
import fox.core.util.JsonHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageViewer implements fox.core.delegate.ImageViewer {

	private static Logger logger = LoggerFactory.getLogger(ImageViewer.class);

	@Override
	public void open(List<ImageItem> list, int index, boolean canDelete, final ICallback callbackContext) {
		FXPlatform platform = FXPlatform.getInstance();
		FXInterface fxInterface = platform.getInterface();
		int requestCode = fxInterface.getRequestCode();
		FXIntentListener intentListener = new FXIntentListener() {
			@Override
			public void handleResult(int requestCode, int resultCode, Intent data) {
				// A null callback is allowed; the result is then ignored.
				if (callbackContext == null) {
					return;
				}
				if (resultCode == Activity.RESULT_OK) {
					List<Image> resImages = new ArrayList<>();
					ArrayList<String> resList = data.getStringArrayListExtra("preview_result");
					int size = resList.size();
					for (int i = 0; i < size; i++) {
						try {
							// Missing fields fall back to an empty path and name and a time of 0.
							// An entry that fails to parse is logged and left out of the list.
							JSONObject json = JsonHelper.parser(resList.get(i));
							String path = JsonHelper.getValue(json, "path", "");
							String name = JsonHelper.getValue(json, "name", "");
							long time = JsonHelper.getValueAsLong(json, "time", 0L);
							Image image = new Image(path, name, time);
							resImages.add(image);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
					callbackContext.callback(ICallback.SUCCESS, resImages);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callbackContext.callback(ICallback.CANCEL, "");
				} else {
					callbackContext.callback(ICallback.ERROR, "");
				}
			}
		};
		ArrayList<String> photoList = new ArrayList<>();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			try {
				ImageItem item = list.get(i);
				Image image = new Image(item.path, item.name, item.time);
				JSONObject json = image.toJson();
				photoList.add(json.toString());
			} catch (Exception e) {
				// A failed item is logged and skipped, so the items after it move down one place
				// and index may then point at a different image.
				logger.error(e.getMessage(), e);
			}
		}
		Activity mainActivity = platform.getMainActivity();
		Intent intent = new Intent(mainActivity, PhotoPreviewActivity.class);
		intent.putExtra("extra_current_item", index);
		intent.putExtra("extra_can_delete", canDelete);
		// Marks the photo entries as JSON strings, matching how photoList was built above.
		intent.putExtra("extra_item_type", "json");
		intent.putExtra("extra_photos", photoList);
		fxInterface.invoke(requestCode, intent, intentListener);
	}
}
