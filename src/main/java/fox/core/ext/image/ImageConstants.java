/*
 * Holds one public static string constant, which is not final and can be reassigned.
 */
package fox.core.ext.image;

public class ImageConstants {
    public static String NOTIFICATION_SELECT_EVENT = "photo_picker_selected";
}
