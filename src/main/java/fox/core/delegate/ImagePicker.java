/*
 * Declares an image picker contract with single or multiple mode, a count limit, a GIF flag,
 * preselected entries and a callback, plus two notification name constants.
 */
package fox.core.delegate;

import fox.core.ICallback;

import java.util.ArrayList;

public interface ImagePicker {
    String NOTIFICATION_IMAGE_UPDATE = "notification_image_update";
    String NOTIFICATION_IMAGE_INSTANTIATE = "notification_image_instantiate";
    void open(boolean isMutilyMode, int maxNum, boolean isGif, ArrayList<String> extraSelect, ICallback callback);
}
