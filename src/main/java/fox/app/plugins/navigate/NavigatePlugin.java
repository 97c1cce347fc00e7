/*
 * Bridges script calls to the shared Navigator. execute picks an action by its case-insensitive
 * name and reads positional arguments. It hands Navigator a callback adapter that turns result
 * codes into wrapped JSON replies on the caller's callback context. pluginInitialize must run
 * first, or Navigator has no custom view registry and custom views answer CANCEL. Any exception
 * while dispatching is logged and sent back as an error reply instead of propagating.
 */
package fox.app.plugins.navigate;

import fox.core.ICallback;
import fox.core.ICallbackContext;
import fox.core.preference.ConfigPreference;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.ninetales.FXArgs;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXPlugin;
import fox.ninetales.R;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigatePlugin extends FXPlugin {
    private static Logger logger = LoggerFactory.getLogger(NavigatePlugin.class);

    @Override
    protected void pluginInitialize() {
        Navigator navigator = Navigator.getInstance();
        navigator.init(fxInterface.getContext());
    }

    @Override
    public Object execute(String action, final FXArgs args, FXCallbackContext callbackContext) {
        final Navigator navigator = Navigator.getInstance();
        try {
            // Adapter passed to every Navigator call. SUCCESS becomes a success reply that carries
            // data. Any other code, including CANCEL, becomes an error reply whose message is
            // data's text (empty for null) and whose data is empty.
            ICallbackContext fn = new ICallbackContext() {
                @Override
                public void callback(int code, Object data) {
                    if (code == ICallback.SUCCESS) {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", data);
                        callbackContext.success(jsonObject);
                    } else {
                        String message = (data == null) ? "" : data.toString();
                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, message, "");
                        callbackContext.error(jsonObject);
                    }
                }

                @Override
                public void work(String name, double rate) {
                    try {
                        // Progress reports use the PROCESSING code, with the name as the message and
                        // the rate as the data.
                        JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING, name, rate);
                        callbackContext.process(jsonObject);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };


            ConfigPreference pref = ConfigPreference.getInstance();
            // Empty app names fall back to this configured main app, or when not configured to
            // the name of the main screen.
            String mainAppName = pref.getString("web", "mainApp",
                    fxInterface.getContext().getString(R.string.fox_ninetales_main_app_name));

            // open: argument 0 is the app name, 1 the app type, and 2 an options object whose path
            // entry names the start file, with index.html passed as the fallback. The returned
            // value is whatever name Navigator.open reports.
            if ("open".equalsIgnoreCase(action)) {
                String name = args.optString(0);
                if (isEmpty(name)) {
                    name = mainAppName;
                }
                String type = args.optString(1);
                // If reading argument 2 throws, the catch below turns it into an error reply.
                JSONObject params = args.getJSONObject(2);
                String path = JsonHelper.getValue(params, "path", "index.html");
                return navigator.open(name, type, path, params, fn, fxInterface);
            } else if ("remove".equalsIgnoreCase(action)) {
                // remove: argument 0 is optional JSON text. Empty or "undefined" gives an empty
                // object, which makes Navigator pop the top fragment.
                String params = args.optString(0);
                JSONObject jsonObject;
                if (isEmpty(params)) {
                    jsonObject = new JSONObject();
                } else{
                    jsonObject = JsonHelper.parser(params);
                }
                navigator.remove(jsonObject, fn, fxInterface);
                return "";
            } else if ("to".equalsIgnoreCase(action)) {
                String name = args.optString(0);
                if (isEmpty(name)) {
                    name = mainAppName;
                }
                String type = args.optString(1);
                JSONObject params = args.getJSONObject(2);
                String path = JsonHelper.getValue(params, "path", "index.html");
                return navigator.to(name, type, path, params, fn, fxInterface, webView);
            } else if ("close".equalsIgnoreCase(action)) {
                // close takes the name as given, without the main-app fallback, and returns it at
                // once. The reply arrives later through fn, once the UI thread runs.
                String name = args.optString(0);
                navigator.close(name, fn, fxInterface);
                return name;
            } else if ("change".equalsIgnoreCase(action)) {
                // change: an empty or "undefined" name switches back to the main fragment instead
                // of a named one.
                String name = args.optString(0);
                if (isEmpty(name)) {
                    navigator.changeMain(fn, fxInterface);
                } else {
                    navigator.change(name, fn, fxInterface);
                }
                return name;
            } else if ("sendMessage".equalsIgnoreCase(action)) {
                // sendMessage: argument 1 is the event type and argument 2 its data, fired at
                // every bridge registered under the name.
                String name = args.optString(0);
                if (isEmpty(name)) {
                    name = mainAppName;
                }
                String type = args.optString(1);
                String data = args.optString(2);
                navigator.sendMessage(name, type, data, fn);
                return "";
            } else if ("command".equalsIgnoreCase(action)) {
                // command: the type and data are passed to the named fragment's onCommand.
                String name = args.optString(0);
                if (isEmpty(name)) {
                    name = mainAppName;
                }
                String type = args.optString(1);
                String data = args.optString(2);
                navigator.command(name, type, data, fn, fxInterface);
                return "";
            }
            // Unrecognised actions get an error reply through the same adapter.
            fn.callback(ICallback.ERROR, "unknown action");
            return "";
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);

            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            callbackContext.error(jsonObject);
            return "";
        }
    }

    /**
     * The literal text "undefined", in any case, counts as empty along with null and the empty
     * string.
     */
    private boolean isEmpty(String str) {
        if ("undefined".equalsIgnoreCase(str)) {
            return true;
        }
        return (str == null || str.length() == 0);
    }
}
