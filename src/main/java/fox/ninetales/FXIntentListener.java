package fox.ninetales;

import android.content.Intent;

/**
 * intent에서 start Activity를 통해 요청한 것의 결과를 받기 위한 콜백 리스너
 *
 */
public interface FXIntentListener {

    /**
     * Mirrors Activity.onActivityResult; data may be null, for example when the user cancels.
     */
    void handleResult(int requestCode, int resultCode, Intent data);

}
