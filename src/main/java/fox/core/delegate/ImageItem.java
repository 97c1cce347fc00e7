package fox.core.delegate;

/**
 * An image handed to and returned from an ImageViewer: its path, its caption and its time.
 */
public class ImageItem {
    public String path;
    public String name;
    /**
     * Zero when the source gives no time, as for plain paths in the preview.
     */
    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
