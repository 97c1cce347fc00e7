package fox.core.resource;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The file path of a file or content Uri, or null when the Uri names no file.
	 */
	public static String getPath(Context context, Uri uri) {
		// A null Uri gives null.
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			// A file Uri returns its path with no check that the file exists.
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			// Reads the DATA column. A null cursor or one with no rows gives null.
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getString(0);
					}
				} finally {
					// Closed in finally, so the early return still releases the cursor.
					cursor.close();
				}
			}
		}
		return null;
	}
}
