/*
 * Receives the outcome of a permission request, with the permissions granted or declined.
 */
package fox.core.util.permission;

public interface PermissionCallback {
    void onPermissionGranted(String[] permissions);

    void onPermissionDeclined(String[] permissions);
}
