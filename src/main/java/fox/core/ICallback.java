/*
 * Callback contract taking a status code and result; PROCESSING is fixed at 3, the other codes
 * mirror the plugin result statuses.
 */
package fox.core;

import fox.ninetales.FXPluginResult;

public interface ICallback {
    int PROCESSING = 3;
    int SUCCESS = FXPluginResult.Status.SUCCESS.value();
    int CANCEL = FXPluginResult.Status.CANCEL.value();
    int ERROR = FXPluginResult.Status.ERROR.value();

    void callback(int status, Object result);
}
