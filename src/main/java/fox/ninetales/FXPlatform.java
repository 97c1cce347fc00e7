package fox.ninetales;

import android.app.Activity;
import android.content.Context;

/**
 * Fox의 기반 클래스.
 *
 */
public class FXPlatform {

    private static FXPlatform instance;

    static {
        // Created eagerly in the static block, so getInstance never returns null.
        instance = new FXPlatform();
    }

    public static FXPlatform getInstance() {
        return instance;
    }

    private FXInterface fxInterface;

    /**
     * Must run before getMainActivity or getContext, because both dereference fxInterface.
     */
    public void privateInitialize(FXInterface fxInterface) {
        this.fxInterface = fxInterface;
    }

    /**
     * 초기화시 전달된 FXInterface를 반환한다.
     *
     * @return FXInterface
     */
    public FXInterface getInterface() {
        return fxInterface;
    }

    public Activity getMainActivity() {
        return fxInterface.getActivity();
    }

    public Context getContext() {
        // Same object as getMainActivity, typed as Context.
        return fxInterface.getActivity();
    }

    /**
     * Executor를 이용해서 Thread를 쉽게 처리할 수 있도록 한다.
     * 
     * @return 스레드 실행을 위한 Executor
     */
    public FXThreadExecutor getThreadExecutor() {
        return FXThreadExecutor.getInstance();
    }

}
