/*
 * Gives web pages calls into the version loader: check for or apply an update of a named app, read
 * its local version, and set or read the scope terms. Each app-level method falls back to the
 * configured main app when the name is empty, and to H5_APP when the type is empty. Results are
 * wrapped by JsonResult and sent through success or error. getVersion and getScopeTerm can instead
 * return the wrapped object directly when called synchronously. Loader progress goes out as
 * PROCESSING messages through callback.
 */
package fox.core.plugins.version;

import fox.core.ICallback;
import fox.core.IProcess;
import fox.core.preference.ConfigPreference;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.StringUtil;
import fox.core.version.IUpdateTask;
import fox.core.version.UpdateStatus;
import fox.core.version.UpdateTaskParser;
import fox.core.version.VersionLoader;
import fox.core.version.VersionScope;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本代理类
 */
public class VersionProxy extends FXProxy {

    private static Logger logger = LoggerFactory.getLogger(VersionProxy.class);

    /**
     * Null, blank and the literal text "undefined" all count as empty; e.g. " undefined " trims to
     * "undefined" and is empty, but "0" is not.
     */
    private boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }
        value = value.trim();
        return value.length() == 0 || "undefined".equals(value);
    }

    /**
     * 检测更新
     *
     * @param appName 应用名称, 为空时使用主应用
     * @param appType 应用类型, 为空时为 H5_APP
     */
    @JavascriptInterface
    public void checkVersion(String appName, String appType) {
        if (isEmpty(appName)) {
            // Reads mainApp from the web section of the config, or "" when it is not set.
            appName = ConfigPreference.getInstance().getString("web", "mainApp", "");
        }
        FXAppType type;
        if (isEmpty(appType)) {
            type = FXAppType.H5_APP;
        } else {
            type = FXAppType.parse(appType);
        }
        VersionLoader versionLoader = VersionLoader.getInstance();
        UpdateStatus status = versionLoader.checkOnly(appName, type, new IProcess() {
            @Override
            public void work(String message, double progressValue) {
                JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING, message, progressValue);
                // Progress is sent with SUCCESS status and first argument true, carrying the
                // PROCESSING code, message and progress value inside the JSON text.
                callback(true, FXPluginResult.Status.SUCCESS, jsonObject.toString());
            }
        });
        try {
            // Only NEED_UPDATE reports counts; every other code, failures included, reports
            // needUpdate false.
            if (status.getCode() == UpdateStatus.NEED_UPDATE) {   // 需要更新
                JSONObject json = new JSONObject();
                json.put("needUpdate", true);
                // The values go in as getData returns them; if one is null, org.json's put leaves
                // that key out.
                json.put("needDownloadCount", status.getData("needDownloadCount"));
                json.put("needDownloadSize", status.getData("needDownloadSize"));
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", json);
                success(jsonObject);
            } else {
                JSONObject json = new JSONObject();
                json.put("needUpdate", false);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", json);
                success(jsonObject);
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            error(jsonObject);
        }
    }

    /**
     * 获取当前版本号
     *
     * @param appName 应用名称, 为空时使用主应用
     * @param appType 应用类型, 为空时为 H5_APP
     * @return 同步调用时返回结果, 异步调用时返回空对象
     */
    @JavascriptInterface
    public JSONObject getVersion(String appName, String appType) {
        // Read once at the start and used on both the success and the error path.
        boolean async = isAsync();
        if (isEmpty(appName)) {
            appName = ConfigPreference.getInstance().getString("web", "mainApp", "");
        }
        FXAppType type;
        if (isEmpty(appType)) {
            type = FXAppType.H5_APP;
        } else {
            type = FXAppType.parse(appType);
        }
        IUpdateTask updateTask = UpdateTaskParser.parseTaskForName(appName, type);
        try {
            String version = updateTask.getLocalVersion();
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", version);
            // Asynchronous callers get the result through success and an empty object as the
            // return value. Synchronous callers get the wrapped result returned, and nothing is
            // sent through success.
            if (async) {
                success(jsonObject);
                return new JSONObject();
            }
            return jsonObject;
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                error(jsonObject);
                return new JSONObject();
            }
            return jsonObject;
        }
    }

    /**
     * 更新版本
     *
     * @param appName 应用名称, 为空时使用主应用
     * @param appType 应用类型, 为空时为 H5_APP
     */
    @JavascriptInterface
    public void updateVersion(String appName, String appType) {
        if (isEmpty(appName)) {
            appName = ConfigPreference.getInstance().getString("web", "mainApp", "");
        }
        FXAppType type;
        if (isEmpty(appType)) {
            type = FXAppType.H5_APP;
        } else {
            type = FXAppType.parse(appType);
        }
        VersionLoader versionLoader = VersionLoader.getInstance();
        UpdateStatus status = versionLoader.update(appName, type, new IProcess() {
            @Override
            public void work(String message, double progressValue) {
                JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING, message, progressValue);
                callback(true, FXPluginResult.Status.SUCCESS, jsonObject.toString());
            }
        });
        try {
            int code = status.getCode();
            // SUCCESS and SUCCESS_AND_RESTART both report true; any other code goes to error with
            // false and an empty message.
            if (code == UpdateStatus.SUCCESS || code == UpdateStatus.SUCCESS_AND_RESTART) {   // 更新成功
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", true);
                success(jsonObject);
            } else {
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "", false);
                error(jsonObject);
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            error(jsonObject);
        }
    }

    /**
     * 设置查询term
     *
     * @param scope JSON 数组字符串
     */
    @JavascriptInterface
    public void setScopeTerm(String scope) {
        try {
            // Expects a JSON array string such as ["a","b"]. A parse failure, or one thrown by
            // VersionScope.set, is reported through error.
            JSONArray scopeArray = JsonHelper.parserArray(scope);
            VersionScope.set(scopeArray);
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
            success(jsonObject);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            error(jsonObject);
        }
    }

    /**
     * 获取查询term
     */
    @JavascriptInterface
    public JSONObject getScopeTerm() {
        // The stored scope is trimmed and split on commas, e.g. " a,b " becomes "a,b" and then
        // ["a","b"]. A blank scope gives an empty array rather than [""].
        String scope = VersionScope.get();
        scope = scope.trim();
        JSONArray jsonArray = new JSONArray();
        if (scope.length() > 0) {
            String[] terms = StringUtil.split(scope, ",");
            for (int i = 0; i < terms.length; i++) {
                jsonArray.put(terms[i]);
            }
        }
        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", jsonArray);
        // Same async rule as getVersion: success plus an empty object, or the wrapped result
        // returned directly.
        if (isAsync()) {
            success(jsonObject);
            return new JSONObject();
        }
        return jsonObject;
    }

}
