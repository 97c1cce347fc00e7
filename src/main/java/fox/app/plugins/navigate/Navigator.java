/*
 * Singleton that carries out navigation actions: it opens apps as web fragments, loads apps into
 * an existing web view, closes, switches and removes fragments, and forwards events and commands.
 * Opening an H5 app may first run a version update. It then reads the launch path from the app's
 * manifest when none is given, confines the path to the app's directory and turns it into a file
 * URL. Fragment work is posted to the UI thread, so most replies reach the callback after the
 * method has returned. init must run before custom views can be resolved.
 */
package fox.app.plugins.navigate;

import android.content.Context;

import fox.app.view.WebViewFragment;
import fox.app.view.WebViewThirdFragment;
import fox.core.ICallback;
import fox.core.ICallbackContext;
import fox.core.loading.LoadingDialog;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.Switcher;
import fox.core.version.UpdateStatus;
import fox.core.version.UpdateTaskParser;
import fox.core.version.VersionLoader;
import fox.ninetales.FXInterface;
import fox.ninetales.app.FXFragment;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebStateListener;
import fox.ninetales.engine.FXWebView;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Navigator {
    /**
     * Created eagerly, so getInstance never returns null. The registry and the name counter are
     * shared by all callers.
     */
    private static Navigator instance = new Navigator();
    private Logger logger = LoggerFactory.getLogger(Navigator.class);

    public static Navigator getInstance() {
        return instance;
    }

    /**
     * Builds the custom view registry from the extension point. A failure is only logged and
     * leaves the field unassigned, so while it is still null openCustomView answers CANCEL.
     */
    public void init(Context context) {
        try {
            customViewExtension = new CustomViewExtension(context);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Counter behind generated window names; changed only inside the synchronized generateName.
     */
    private int seed = 0;

    /**
     * Returns win-1, win-2 and so on, under the instance lock so two concurrent calls cannot read
     * the same value. Past Integer.MAX_VALUE the increment wraps negative and is reset to 0, so
     * the name after win-2147483647 is win-0.
     */
    private synchronized String generateName() {
        seed++;
        if (seed < 0) {
            seed = 0;
        }
        return "win-" + seed;
    }

    /**
     * Same emptiness rule as the plugin: null, empty, or the text "undefined" in any case.
     */
    private boolean isEmpty(String str) {
        if ("undefined".equalsIgnoreCase(str)) {
            return true;
        }
        return (str == null || str.length() == 0);
    }

    /**
     * Maps an app name and a relative path to a file inside that app's directory. The name must be
     * a single path component other than . or .. . The canonical target must begin with the
     * canonical root plus a separator. For example, path ../other/index.html resolves outside the
     * root and throws IOException, which open and to report as an error. A target equal to the
     * root itself also fails the prefix test.
     */
    private File resolveAppFile(FXAppType appType, String name, String path) throws IOException {
        if (name == null || ".".equals(name) || "..".equals(name) || !name.equals(new File(name).getName())) {
            throw new IOException("invalid app name: " + name);
        }
        FileAccessor fileAccessor = FileAccessor.getInstance();
        // The directory holding manifest.json is taken as the app root.
        File appDir = fileAccessor.getFile(UpdateTaskParser.getLocalPath(appType, name, "manifest.json")).getParentFile();
        File file = fileAccessor.getFile(UpdateTaskParser.getLocalPath(appType, name, path));
        // A null parent would leave no root to compare against.
        if (appDir == null) {
            throw new IOException("invalid app path: " + path);
        }
        // Canonical paths resolve .. segments and symbolic links before the prefix test.
        String base = appDir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // Adding the separator stops a sibling such as app2 from passing for app. A base that
        // already ends in a separator, like a filesystem root, is used as is.
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("invalid app path: " + path);
        }
        return file;
    }

    /**
     * Opens the app called name with the given type and returns the name its fragment is known by.
     * H5, web and other types use the alias option, with name as the fallback; page and third_app
     * types get a fresh win-n name; custom types and exceptions return name. args collects what
     * the new fragment is initialised with.
     */
    public String open(final String name, String type, String path, JSONObject params,
                       final ICallbackContext callbackContext, final FXInterface fxInterface) {
        final JSONObject args = new JSONObject();
        try {
            final String title = JsonHelper.getValue(params, "title", "");
            final boolean titleBarVisibility = JsonHelper.getValueAsBoolean(params, "titleBarVisibility", true);

            final boolean checkUpdate = JsonHelper.getValueAsBoolean(params, "checkUpdate", true);
            final boolean canBack = JsonHelper.getValueAsBoolean(params, "canBack", true);
            final boolean cover = JsonHelper.getValueAsBoolean(params, "cover", true);

            String orientation = JsonHelper.getValue(params, "orientation", null);
            args.put("title", title);
            args.put("titleBarVisibility", titleBarVisibility);
            args.put("canBack", canBack);
            args.put("orientation", orientation);
            // The loading cover is opened here and must be closed on every exit; the "cover" flag
            // in args records that for the error path and for the fragment that closes it.
            args.put("cover", cover);
            if (cover)  {
                LoadingDialog.open();
            }
            // 如果是H5应用
            if (FXAppType.H5_APP.is(type)) {
                // The parsed type drives the update check and path resolution, and its value, not
                // the raw type text, is what args records.
                final FXAppType appType = FXAppType.parse(type);
                // An alias lets one app be opened under a separate fragment name. Without one, the
                // app name is used, so reopening an app finds its existing fragment.
                final String alias = JsonHelper.getValue(params, "alias", name);

                // IGNORE stands for "no update check"; together with SUCCESS and NOT_NEED_UPDATE it
                // lets the open continue.
                UpdateStatus status = new UpdateStatus(UpdateStatus.IGNORE, "");
                // With checkUpdate false, the IGNORE status is kept and no version work runs.
                if (checkUpdate) {
                    VersionLoader versionLoader = VersionLoader.getInstance();
                    status = versionLoader.update(name, appType, callbackContext);
                }
                int code = status.getCode();
                // Any other update code aborts. The cover is closed here because no fragment will
                // be created to close it, and the error message comes from the status.
                if (!(code == UpdateStatus.SUCCESS || code == UpdateStatus.IGNORE || code == UpdateStatus.NOT_NEED_UPDATE)) {
                    if (cover) {
                        LoadingDialog.close();
                    }
                    callbackContext.callback(ICallback.ERROR, status.getMessage());
                    return alias;
                }
                // With no path, the manifest's launch_path is used when the manifest exists. A
                // missing or unreadable manifest is only logged and leaves path as it was.
                if (isEmpty(path)) {
                    try {
                        String manifestPath = UpdateTaskParser.getLocalPath(FXAppType.H5_APP, name, "manifest.json");
                        FileAccessor fileAccessor = FileAccessor.getInstance();
                        File manifest = fileAccessor.getFile(manifestPath);
                        if (manifest.isFile()) {
                            byte[] byteContent = fileAccessor.getRawContentAsBytes(manifest);
                            String content = new String(byteContent, "UTF-8");
                            JSONObject json = JsonHelper.parser(content);
                            // optString falls back to the current path when launch_path is absent.
                            path = json.optString("launch_path", path);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                args.put("appType", appType.value());
                args.put("appName", name);
                // Throws for names or paths that escape the app directory; the catch below closes
                // the cover.
                File indexHtml = resolveAppFile(appType, name, path);
                StringBuilder builder = new StringBuilder();
                builder.append("file:///");

                String url = indexHtml.getAbsolutePath();
                if (url.startsWith("/")) {
                    builder.append(url.substring(1));
                }
                url = builder.toString();
                args.put("url", url);

                // On the UI thread, a fragment already registered under the alias is brought
                // forward, and the cover is closed here because nothing new will load. Otherwise a
                // new WebViewFragment is initialised with args and the callback.
                Runnable runnable = new Runnable(){
                    @Override
                    public void run() {
                        if (fxInterface.hasFragment(alias)) {
                            fxInterface.changeFragment(alias);
                            if (cover) {
                                LoadingDialog.close();
                            }
                        } else {
                            WebViewFragment fragment = new WebViewFragment();
                            fragment.init(alias, args, callbackContext);
                            fxInterface.addFragment(fragment);
                        }
                    }
                };
                fxInterface.runOnUIThread(runnable);

                // Returned before the UI work runs, so the fragment may not exist yet.
                return alias;
            }
            // 如果是web应用或其他应用
            else if (FXAppType.WEB_APP.is(type) || FXAppType.OTHER.is(type)) {
                // Web and other apps use path unchanged as the URL, with no update check and no
                // confinement to an app directory.
                args.put("appType", type);
                args.put("appName", name);
                args.put("url", path);
                String webAlias = JsonHelper.getValue(params, "alias", name);
                // Same reuse-or-create rule as for H5 apps.
                fxInterface.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (fxInterface.hasFragment(webAlias)) {
                            fxInterface.changeFragment(webAlias);
                            if (cover) {
                                LoadingDialog.close();
                            }
                        } else {
                            WebViewFragment fragment = new WebViewFragment();
                            fragment.init(webAlias, args, callbackContext);
                            fxInterface.addFragment(fragment);
                        }
                    }
                });
                return webAlias;
            } else if (FXAppType.PAGE.is(type)) {
                args.put("appType", type);
                args.put("appName", name);
                args.put("url", path);
                // Pages always get a fresh generated name, so each open stacks a new fragment
                // instead of reusing one.
                String alias = generateName();
                fxInterface.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewFragment fragment = new WebViewFragment();
                        fragment.init(alias, args, callbackContext);
                        fxInterface.addFragment(fragment);
                    }
                });
                return alias;
            } else if ("third_app".equalsIgnoreCase(type)) {
                args.put("appType", type);
                args.put("appName", name);
                args.put("url", path);
                String alias = generateName();

                fxInterface.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewThirdFragment fragment = new WebViewThirdFragment();
                        fragment.init(alias, args, callbackContext);
                        fxInterface.addFragment(fragment);
                    }
                });
                return alias;
            } else {
                // Any other type is looked up among the registered custom views; openCustomView
                // closes the cover itself.
                return openCustomView(name, type, path, params, callbackContext, fxInterface, cover);
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);

            // The flag is read from args because cover is declared inside the try. It is true only
            // if it was stored before the failure, which also precedes opening the dialog.
            if (args.optBoolean("cover", false)) {
                LoadingDialog.close();
            }

            callbackContext.callback(ICallback.ERROR, errorMsg);
        }
        // Reached only from the catch, because every branch of the try returns.
        return name;
    }

    /**
     * With id, closes that fragment, optionally animated. With all, closes fragments from the top
     * while the top is a WebViewFragment of PAGE type. Otherwise, pops the top fragment. Each
     * branch reports SUCCESS directly on the calling thread, not through the UI thread.
     */
    public void remove(JSONObject params, ICallbackContext fn, FXInterface fxInterface) {
        if (params.has("id")) {
            String id = params.optString("id");
            boolean animator = params.optBoolean("animator", false);
            fxInterface.closeFragment(id, animator);
            fn.callback(ICallback.SUCCESS, "");
        } else if (params.has("all")) {
            // Each pass peeks again, so the loop relies on closeFragment taking the fragment off
            // the stack.
            for(FXFragment fragment = fxInterface.peekFragment();
                fragment != null && (fragment instanceof WebViewFragment);
                fragment = fxInterface.peekFragment()) {
                WebViewFragment webViewFragment = (WebViewFragment) fragment;
                String appType = webViewFragment.getAppType();
                if (!FXAppType.PAGE.is(appType)) {
                    break;
                }
                fxInterface.closeFragment(webViewFragment.getName(), false);
            }
            fn.callback(ICallback.SUCCESS, "");
        } else {
            fxInterface.pollFragment();
            fn.callback(ICallback.SUCCESS, "");
        }
    }

    /**
     * Null until init succeeds; read by openCustomView.
     */
    private CustomViewExtension customViewExtension;

    /**
     * Creates an object of the class registered for type, names it, stores path under tab_data,
     * adds it and reports SUCCESS with "ok". The finally block closes the cover on every outcome,
     * including the early return. A type with no registration passes a null class name to the
     * factory.
     */
    public String openCustomView(final String name, final String type, String path,
                                  JSONObject params, final ICallbackContext callbackContext,
                                  final FXInterface fxInterface, final boolean cover) {
        try {
            if (customViewExtension == null) {
                String errorMsg = "自定义扩展点未初始化";
                // CANCEL marks the missing registry; the plugin's adapter still turns it into an
                // error reply.
                callbackContext.callback(ICallback.CANCEL, errorMsg);
                return name;
            }

            String className = customViewExtension.get(type);
            ObjectFactory objectFactory = ObjectFactory.getInstance();
            // The cast throws ClassCastException for an object that is not an FXFragment, and the
            // catch reports that as an error.
            FXFragment fragment = (FXFragment) objectFactory.get(className, Scope.prototype);
            fragment.setName(name);
            fragment.putData("tab_data", path);
            fxInterface.addFragment(fragment);
            callbackContext.callback(ICallback.SUCCESS, "ok");
            return name;
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            callbackContext.callback(ICallback.ERROR, errorMsg);
            return name;
        } finally {
            if (cover) {
                LoadingDialog.close();
            }
        }
    }

    /**
     * Loads the app into the given existing web view through FXBridgeSet instead of opening a
     * fragment. It returns name unless an exception is thrown, and then returns an empty string.
     * H5 apps go through the same update check, manifest fallback and path confinement as open.
     * Web, other and page types use path as the URL. SUCCESS with the name is reported from the
     * listener once progress reaches 100.
     */
    public String to(final String name, final String type, String path,
                     JSONObject params, final ICallbackContext callbackContext, final FXInterface fxInterface,
                     final FXWebView webView) {
        // Records whether this call opened the cover, because the catch block cannot see cover.
        // The listeners turn it off when they close the dialog.
        final Switcher switcher = new Switcher();
        try {
            final boolean checkUpdate = JsonHelper.getValueAsBoolean(params, "checkUpdate", true);
            final boolean cover = JsonHelper.getValueAsBoolean(params, "cover", true);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            // 如果是H5应用
            if (FXAppType.H5_APP.is(type)) {
                final FXAppType appType = FXAppType.parse(type);
                UpdateStatus status = new UpdateStatus(UpdateStatus.IGNORE, "");
                if (checkUpdate) {
                    VersionLoader versionLoader = VersionLoader.getInstance();
                    status = versionLoader.update(name, appType, callbackContext);
                }
                int code = status.getCode();
                // On update failure the error is reported, and execution then falls through to
                // return name.
                if (!(code == UpdateStatus.SUCCESS || code == UpdateStatus.IGNORE || code == UpdateStatus.NOT_NEED_UPDATE)) {
                    if (cover) {
                        LoadingDialog.close();
                        switcher.off();
                    }
                    callbackContext.callback(ICallback.ERROR, status.getMessage());
                } else  {
                    if (isEmpty(path)) {
                        try {
                            String manifestPath = UpdateTaskParser.getLocalPath(FXAppType.H5_APP, name, "manifest.json");
                            FileAccessor fileAccessor = FileAccessor.getInstance();
                            File manifest = fileAccessor.getFile(manifestPath);
                            if (manifest.isFile()) {
                                byte[] byteContent = fileAccessor.getRawContentAsBytes(manifest);
                                String content = new String(byteContent, "UTF-8");
                                JSONObject json = JsonHelper.parser(content);
                                path = json.optString("launch_path", path);
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    // A path escaping the app directory throws here, and the catch closes the
                    // cover through the switcher.
                    File indexHtml = resolveAppFile(appType, name, path);
                    StringBuilder builder = new StringBuilder();
                    builder.append("file:///");

                    String url = indexHtml.getAbsolutePath();
                    if (url.startsWith("/")) {
                        builder.append(url.substring(1));
                    }
                    final String fileUrl = builder.toString();

                    fxInterface.runOnUIThread(new Runnable(){
                        @Override
                        public void run() {
                            FXBridgeSet fxBridgeSet = FXBridgeSet.getInstance();
                            fxBridgeSet.install(name, appType, webView, fileUrl, new FXWebStateListener() {
                                @Override
                                public void onProgressChanged(FXWebView view, int newProgress) {
                                    // The close and the success reply are tied to a progress
                                    // report of 100, not to onPageFinished, which does nothing.
                                    if(newProgress == 100) {
                                        if (cover) {
                                            LoadingDialog.close();
                                            switcher.off();
                                        }
                                        callbackContext.callback(ICallback.SUCCESS, name);
                                    }
                                }

                                @Override
                                public void onPageStarted(FXWebView view, String url) {
                                }

                                @Override
                                public void onPageFinished(FXWebView view, String url) {
                                }
                            });
                        }
                    });
                }
            }
            // 如果是web应用或页面应用
            else if (FXAppType.WEB_APP.is(type)
                    || FXAppType.OTHER.is(type)
                    || FXAppType.PAGE.is(type)) {
                final FXAppType appType = FXAppType.parse(type);
                // Copied into a final local so the runnable can capture it, because path is
                // reassigned in the H5 branch and so is not effectively final.
                final String launchPath = path;
                fxInterface.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        FXBridgeSet fxBridgeSet = FXBridgeSet.getInstance();
                        fxBridgeSet.install(name, appType, webView, launchPath, new FXWebStateListener() {
                            @Override
                            public void onProgressChanged(FXWebView view, int newProgress) {
                                if(newProgress == 100) {
                                    if (cover) {
                                        LoadingDialog.close();
                                        switcher.off();
                                    }
                                    callbackContext.callback(ICallback.SUCCESS, name);
                                }
                            }

                            @Override
                            public void onPageStarted(FXWebView view, String url) {
                            }

                            @Override
                            public void onPageFinished(FXWebView view, String url) {
                            }
                        });
                    }
                });
            } else {
                // Unknown types end in the error path below, which closes an opened cover.
                throw new IllegalArgumentException("unknown type: " + type);
            }
            // Returned before the page has loaded; completion arrives through the listener.
            return name;
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            // Closes the cover only when this call opened it and no listener has closed it yet.
            if (switcher.isOn()) {
                LoadingDialog.close();
                switcher.off();
            }
            callbackContext.callback(ICallback.ERROR, errorMsg);
            return "";
        }
    }

    /**
     * change, changeMain and close each run on the UI thread and report SUCCESS after the fragment
     * call returns, with the name, or an empty string for changeMain, as data.
     */
    public void change(final String name, final ICallbackContext callbackContext, final FXInterface fxInterface) {
        fxInterface.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                fxInterface.changeFragment(name);
                callbackContext.callback(ICallback.SUCCESS, name);
            }
        });
    }

    public void changeMain(final ICallbackContext callbackContext, final FXInterface fxInterface) {
        fxInterface.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                fxInterface.changeMainFragment(true);
                callbackContext.callback(ICallback.SUCCESS, "");
            }
        });
    }

    /**
     * Closes by name alone, without the animation flag that remove can pass.
     */
    public void close(final String name, final ICallbackContext callbackContext, final FXInterface fxInterface) {
        fxInterface.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                fxInterface.closeFragment(name);
                callbackContext.callback(ICallback.SUCCESS, name);
            }
        });
    }

    /**
     * Fires the event on each bridge registered under name, in list order. An empty list fires
     * nothing but still reports SUCCESS. Runs on the calling thread, and the callback may be null.
     */
    public void sendMessage(String name, String type, String data, ICallbackContext callbackContext) {
        FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
        List<FXBridge> list = bridgeSet.getByName(name);
        int size = list.size();
        for (int i = 0; i < size; i ++) {
            FXBridge bridge = list.get(i);
            bridge.fireEvent(type, data);
        }
        if (callbackContext != null) {
            callbackContext.callback(ICallback.SUCCESS, "");
        }
    }

    /**
     * Passes type and data to the named fragment's onCommand on the calling thread. A missing
     * fragment is logged and answered with SUCCESS, carrying the text "fragment[name] not exist"
     * as data.
     */
    public void command(String name, String type, String data, ICallbackContext callbackContext,
                        FXInterface fxInterface) {
        FXFragment fragment = fxInterface.getFragment(name);
        if (fragment == null) {
            if (callbackContext != null) {
                String errorMsg = String.format("fragment[%s] not exist", name);
                logger.error(errorMsg);
                callbackContext.callback(ICallback.SUCCESS, errorMsg);
            }
            return;
        }
        fragment.onCommand(type, data);
        if (callbackContext != null) {
            callbackContext.callback(ICallback.SUCCESS, "");
        }
    }
}
