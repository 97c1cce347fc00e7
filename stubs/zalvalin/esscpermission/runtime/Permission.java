/*
 * Lists the Android permissions each requested group covers.
 */
package zalvalin.esscpermission.runtime;

import android.Manifest;

/**
 * Stand-in for the permission library's permission groups.
 */
public class Permission {

    public static final class Group {
        public static final String[] CAMERA = {Manifest.permission.CAMERA};
        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
