package fox.ninetales;

/**
 * 권한 요청 결과를 받기 위한 리스너.
 */
public interface FXPermissionListener {

    /**
     * Mirrors Activity.onRequestPermissionsResult; grantResults lines up index by index with
     * permissions.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

}
