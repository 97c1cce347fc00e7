/*
 * When the recorder/enabled preference is true, writes the string form of a data object to a new
 * file in a recorder folder under the external cache, one file per call.
 */
package fox.core.recorder;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.OutputStream;

public class Recorder {
	
	private static Recorder instance = new Recorder();
	
	public static Recorder getInstance() {
		return instance;
	}
	
	
	/**
	 * Read once, when the eager singleton is built during class initialization; changing the
	 * preference later does not affect this instance.
	 */
	private boolean enabled = false;
	
	
	private Recorder() {
		ConfigPreference pref = ConfigPreference.getInstance();
		enabled = pref.getBoolean("recorder", "enabled", false);
	}
	
	
	public void log(String tag, String action, Object data) {
		if (!enabled) {
			return;
		}
		OutputStream out = null;
		try {
			String fileID = tag.replace('/', '.');
			FileAccessor fileAccessor = FileAccessor.getInstance();
			// The name joins the current millis, the tag with '/' turned into '.', and the action.
			// For example, tag "net/http" with action "get" gives "<millis>_net.http_get.txt".
			String uri = String.format("localExtCache://recorder/%d_%s_%s.txt", System.currentTimeMillis(), fileID, action);
			File file = fileAccessor.getFile(uri);
			out = fileAccessor.openRawOutputStream(file);
			String content = data == null ? "" : data.toString();
			// Null data produces an empty file. Any failure while writing is dropped, so the
			// caller never sees it.
			out.write(content.getBytes("UTF-8"));
		} catch(Exception e) {
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch(Exception ce) {
				// ignore
			}
		}
	}
	
}
