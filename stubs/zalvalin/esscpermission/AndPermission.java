package zalvalin.esscpermission;

import android.app.Activity;

import zalvalin.esscpermission.runtime.PermissionRequest;

/**
 * Stand-in for the permission library's entry point: starts a runtime permission request from an
 * activity.
 */
public class AndPermission {

    private final Activity activity;

    private AndPermission(Activity activity) {
        this.activity = activity;
    }

    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    public PermissionRequest runtime() {
        return new PermissionRequest(activity);
    }
}
