package fox.core.ext.image.base;

import fox.core.delegate.ImageItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image of the preview; toJson gives the {path,name,time} form that travels in the intents.
 */
public class Image extends ImageItem {

    public Image(String path, String name, long time) {
        super(path, name, time);
    }

    /**
     * Uses the same keys PhotoPreviewActivity reads, so path, name and time survive a round trip
     * through the intents.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("name", name);
        json.put("time", time);
        return json;
    }
}
