package zalvalin.esscpermission.runtime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.SparseArray;

import zalvalin.esscpermission.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the permission library's runtime request: if the activity lacks any of the
 * permissions, Android is asked for them through PermissionActivity; onGranted then gets them all,
 * or onDenied the ones still not granted.
 */
public class PermissionRequest {

    static final SparseArray<PermissionRequest> PENDING = new SparseArray<>();
    private static int nextCode;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public PermissionRequest permission(String[]... groups) {
        for (String[] group : groups) {
            Collections.addAll(permissions, group);
        }
        return this;
    }

    public PermissionRequest onGranted(Action<List<String>> action) {
        granted = action;
        return this;
    }

    public PermissionRequest onDenied(Action<List<String>> action) {
        denied = action;
        return this;
    }

    public void start() {
        List<String> missing = missing();
        if (missing.isEmpty()) {
            answer(missing);
            return;
        }
        int code = ++nextCode & 0xFFFF;
        PENDING.put(code, this);
        activity.startActivity(new Intent(activity, PermissionActivity.class)
                .putExtra(PermissionActivity.EXTRA_CODE, code)
                .putExtra(PermissionActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0])));
    }

    List<String> missing() {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    void answer(List<String> missing) {
        if (missing.isEmpty()) {
            if (granted != null) {
                granted.onAction(permissions);
            }
        } else if (denied != null) {
            denied.onAction(missing);
        }
    }
}
