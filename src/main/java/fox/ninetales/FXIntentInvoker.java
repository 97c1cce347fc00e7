package fox.ninetales;

import android.content.Intent;

/**
 * intent 실행과 권한 요청을 대신 수행한다.
 * 
 */
public interface FXIntentInvoker {

	/**
	 * intent를 실행하고 결과를 받는 action을 전달한다.
	 */
    void invoke(int requestCode, Intent action, FXIntentListener actionListener);

    /**
     * intent를 실행한다.
     *
     * @param action 실행할 intent
     */
    void invoke(Intent action);

    /**
     * intent로 요청할 request code를 가져온다.
     *
     * @return request code 값을 반환한다.
     */
    int getRequestCode();

    /**
     * 권한을 요청한다.
     */
    void requestPermissions(String[] permissions, int requestCode, FXPermissionListener permissionListener);

}
