package zalvalin.esscpermission.runtime;

import android.app.Activity;
import android.os.Bundle;

/**
 * Part of the permission library stand-in: an invisible screen that asks Android for the
 * permissions of a PermissionRequest and hands the outcome back to it.
 */
public class PermissionActivity extends Activity {

    static final String EXTRA_CODE = "code";
    static final String EXTRA_PERMISSIONS = "permissions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            requestPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS),
                    getIntent().getIntExtra(EXTRA_CODE, 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = PermissionRequest.PENDING.get(requestCode);
        PermissionRequest.PENDING.remove(requestCode);
        finish();
        if (request != null) {
            request.answer(request.missing());
        }
    }
}
