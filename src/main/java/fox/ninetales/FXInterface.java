package fox.ninetales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fox.ninetales.app.FXFragment;
import fox.ninetales.app.FXFragmentManager;

/**
 * Activity, intent 실행, fragment 관리 기능을 묶어서 제공한다.
 *
 */
public class FXInterface {

    private Activity activity;
    private FXIntentInvoker intentInvoker;
    private FXFragmentManager fragmentManager;

    /**
     * All three collaborators are stored as given, and every forwarding method below assumes its
     * target is non-null.
     */
    public FXInterface(Activity activity, FXIntentInvoker intentInvoker, FXFragmentManager fragmentManager) {
        this.activity = activity;
        this.intentInvoker = intentInvoker;
        this.fragmentManager = fragmentManager;
    }

    /**
     * 메인 activity를 반환한다.
     *
     * @return Activity를 반환한다.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * 메인 context를 반환한다.
     *
     * @return activity를 context형태로 반환한다.
     */
    public Context getContext() {
        // The activity doubles as the Context, so its lifetime bounds any use of this value.
        return activity;
    }

    /**
     * 새로운 request code를 생성한다.
     *
     * @return 새로운 request code를 반환한다.
     */
    public int getRequestCode() {
        return intentInvoker.getRequestCode();
    }

    public void invoke(Intent action) {
        intentInvoker.invoke(action);
    }

    /**
     * intent를 실행하고 결과를 받는다.<br>
     * 예) 카메라 화면으로 이동 후 이미지 정보 받기위해서 사용.
     *
     * @param action        실행할 intent를 전달한다.
     * @param actionListener 실행 후에 발화될 콜백.<br>
     *                       이 콜백에서 에러 처리 등을 구현한다.
     */
    public void invoke(int requestCode, Intent action, FXIntentListener actionListener) {
        // getRequestCode() supplies a fresh code for requestCode.
        intentInvoker.invoke(requestCode, action, actionListener);
    }

    /**
     * fragment를 추가한다.
     *
     * @param fragment 추가할 fragment를 전달한다.
     */
    public String addFragment(FXFragment fragment, boolean animator) {
        return fragmentManager.add(fragment, animator);
    }

    /**
     * Defaults to animated; changeFragment(name) and closeFragment(name) use the same default.
     */
    public String addFragment(FXFragment fragment) {
        return fragmentManager.add(fragment, true);
    }

    /**
     * fragment stack에서 마지막 fragment를 가져온다.
     *
     * @return 마지막 프레그먼트를 반환한다.
     */
    public FXFragment peekFragment() {
        return fragmentManager.peek();
    }

    public void pollFragment() {
        // Always animated; there is no non-animated variant here.
        fragmentManager.poll(true);
    }

    /**
     * name에 해당하는 값을 찾아서 화면을 이동.
     *
     * @param animator 화면이동시 애니매이션 사용 유무 결정.
     * @param name     이동할 화면 이름
     */
    public void changeFragment(String name, boolean animator) {
        fragmentManager.change(name, animator);
    }

    /**
     * 메인 화면으로 이동.
     *
     * @param animator 화면이동시 애니매이션 사용 유무 결정.
     */
    public void changeMainFragment(boolean animator) {
        // A null name is what selects the main fragment in the fragment manager.
        fragmentManager.change(null, animator);
    }

    /**
     * name에 해당하는 값을 찾아서 화면을 이동.<br>
     * 애니매이션 사용.
     *
     * @param name 이동할 화면 이름
     */
    public void changeFragment(String name) {
        changeFragment(name, true);
    }

    /**
     * name에 해당하는 fragment가 있는지 찾는다.
     *
     * @param name fragment 이름
     * @return 맞는 이름을 가진 fragment가 없으면 false, 있으면 true를 반환.
     */
    public boolean hasFragment(String name) {
        return fragmentManager.has(name);
    }

    /**
     * name에 해당하는 fragment를 반환한다.
     *
     * @param name fragment 이름
     * @return 맞는 이름을 가진 fragment, 없으면 null
     */
    public FXFragment getFragment(String name) {
        return fragmentManager.get(name);
    }

    /**
     * name에 해당하는 fragment를 닫는다.
     *
     * @param name     fragment 이름
     * @param animator 애니매이션 사용 유무
     */
    public void closeFragment(String name, boolean animator) {
        fragmentManager.remove(name, animator);
    }

    public void closeFragment(String name) {
        closeFragment(name, true);
    }

    /**
     * 권한을 요청한다.
     */
    public void requestPermissions(String[] permissions, int requestCode, FXPermissionListener permissionListener) {
        intentInvoker.requestPermissions(permissions, requestCode, permissionListener);
    }

    /**
     * 스레드를 실행한다.<br>
     * 새로운 스레드로 실행되기 때문에 ui에 즉각 반영되지 않음.
     *
     * @param runnable Thread에서 실행한 Runnable을 전달한다.
     */
    public void runOnThread(Runnable runnable) {
        // The work runs off the UI thread, so views must be touched through runOnUIThread.
        FXThreadExecutor.getInstance().runOnThread(runnable);
    }

    /**
     * ui 스레드에 전송한다.
     *
     * @param runnable runnable을 전달한다.
     */
    public void runOnUIThread(Runnable runnable) {
        FXThreadExecutor.getInstance().runOnUIThread(runnable);
    }

    /**
     * ui 스레드에 전송한다.
     *
     * @param runnable runnable을 전달한다.
     * @param async    비동기 실행 여부
     */
    public void runOnUIThread(Runnable runnable, boolean async) {
        // FXPluginManager.getURL passes false here and reads the result right after this call
        // returns.
        FXThreadExecutor.getInstance().runOnUIThread(runnable, async);
    }
}
