/*
 * Declares a viewer contract that shows ImageItem entries from a starting index and reports
 * through a callback.
 */
package fox.core.delegate;

import fox.core.ICallback;

import java.util.List;

public interface ImageViewer {
    void open(List<ImageItem> images, int index, boolean showTitle, ICallback iCallback);
}
