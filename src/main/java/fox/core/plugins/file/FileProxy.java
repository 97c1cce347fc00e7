/*
 * Lets scripts in the hosting web engine open, read, write, list, copy, move, delete, encrypt and
 * decrypt files, pick files and images, and view images. Each public method is marked as a
 * JavaScript interface. Most file operations share one shape: get the FileAccessor singleton and
 * ask it whether the path needs the external-storage permission. If it does, the real work runs
 * inside the permission callback; otherwise it runs at once. Asynchronous outcomes are packed by
 * JsonResult.wrap as a code, a message and a data value, then sent back through the inherited
 * success, error or callback methods. Pickers and viewers are fetched from DelegateManager, and
 * the image viewer relays NotificationManager messages to a script event while it is open.
 */
package fox.core.plugins.file;

import android.Manifest;
import android.os.Environment;

import fox.core.ICallback;
import fox.core.delegate.FilePicker;
import fox.core.delegate.ImageItem;
import fox.core.delegate.ImagePicker;
import fox.core.delegate.ImageViewer;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.StringUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.delegate.DelegateManager;
import fox.ninetales.engine.JavascriptInterface;
import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.ISubject;
import fox.ninetales.notification.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProxy extends FXProxy {

    /**
     * Shared static logger. Each catch block in this class logs the exception message and the
     * throwable here before reporting anything to the script.
     */
    private static Logger logger = LoggerFactory.getLogger(FileProxy.class);

    /**
     * 打开文件
     *
     * @param path 文件路径
     */
    @JavascriptInterface
    public void openFile(String path) {
        // The accessor decides per path whether a permission request is needed. When it is not,
        // the file is opened and the reply sent before this method returns.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(path)) {
            // The work is deferred into the callback, so the file is not touched until the
            // permission request has answered. A denial is reported as ICallback.ERROR with an
            // empty message, and whatever data the denial carried is dropped.
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                // openFile yields no value here, so the success payload carries an
                                // empty message and empty data.
                                fileAccessor.openFile(path);
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
                                success(jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "", "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            fileAccessor.openFile(path);
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
            // This branch replies through callback with Status.SUCCESS instead of success, passing
            // the same kind of wrapped payload as the deferred branch.
            this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
        }
    }

    /**
     * 将参数值转换成一个绝对路径。
     *
     * @param path 文件相对路径
     * @return 绝对路径
     */
    @JavascriptInterface
    public String getAbsolutePath(String path) {
        FileAccessor fileAccessor = FileAccessor.getInstance();

        // Synchronous: the converted path is returned straight to the script instead of through a
        // callback. No permission check is made here.
        return fileAccessor.constructAbsolutePath(path);
    }

    /**
     * 将文件内容作为字符串读取。
     *
     * @param path     文件路径
     * @param encoding 编码方式
     */
    @JavascriptInterface
    public void getContentAsString(String path, String encoding) {
        // The read passes the caller's encoding to the accessor, and the text becomes the data of
        // a SUCCESS result. An IOException becomes an ERROR result whose message is the exception
        // message.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    // The read is repeated inside the callback because this branch
                                    // is reached only after the permission request has returned
                                    // SUCCESS.
                                    String res = fileAccessor.getContentAsString(path, encoding);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", res);
                                    success(jsonObject);
                                } catch (IOException e) {
                                    String errorMsg = e.getMessage();
                                    logger.error(errorMsg, e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                // On denial, the code from the permission request is forwarded
                                // unchanged. Its data, if present, becomes the message through
                                // toString; null data gives an empty message.
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                // FileProxy.this is required: inside this anonymous ICallback, a
                                // bare call to callback would resolve only to the anonymous
                                // class's own callback(int, Object). Java stops name lookup at the
                                // innermost class declaring that method name, so the outer
                                // overload taking a Status is not visible unqualified.
                                FileProxy.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        }
                    });
        } else {
            // Same read as the deferred branch, done immediately because the accessor reported
            // that this path needs no permission.
            try {
                String res = fileAccessor.getContentAsString(path, encoding);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", res);
                success(jsonObject);
            } catch (IOException e) {
                String errorMsg = e.getMessage();
                logger.error(errorMsg, e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 将文件内容作为Base64字符串读取。
     *
     * @param path 文件路径
     */
    @JavascriptInterface
    public void getContentAsBase64(String path) {
        // Same flow as getContentAsString, but the accessor returns the file's bytes as a Base64
        // string and no encoding argument is involved.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    String res = fileAccessor.getContentAsBase64(path);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", res);
                                    success(jsonObject);
                                } catch (IOException e) {
                                    String errorMsg = e.getMessage();
                                    logger.error(errorMsg, e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                // Denial handling matches the other operations: the request's own
                                // code is kept and the denial data is stringified for the message.
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            try {
                String res = fileAccessor.getContentAsBase64(path);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", res);
                success(jsonObject);
            } catch (IOException e) {
                String errorMsg = e.getMessage();
                logger.error(errorMsg, e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 将字符串写入到文件
     *
     * @param path     文件路径
     * @param content  内容
     * @param encoding 编码
     */
    @JavascriptInterface
    public void setContentAsString(String path, String content, String encoding) {
        // The path is first resolved to a File through getFile, then the File, content and
        // encoding go to the accessor. Success carries empty data, so the script learns only that
        // the write finished.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    File file = fileAccessor.getFile(path);
                                    fileAccessor.setContentAsString(file, content, encoding);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
                                    success(jsonObject);
                                } catch (IOException e) {
                                    String errorMsg = e.getMessage();
                                    logger.error(errorMsg, e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                // The permission request's code is passed through; its data, when
                                // not null, is used as the message text.
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            try {
                File file = fileAccessor.getFile(path);
                fileAccessor.setContentAsString(file, content, encoding);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
                success(jsonObject);
            } catch (IOException e) {
                String errorMsg = e.getMessage();
                logger.error(errorMsg, e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 将Base64字符串写入到文件
     *
     * @param path    文件路径
     * @param content Base64内容
     */
    @JavascriptInterface
    public void setContentAsBase64(String path, String content) {
        // Unlike setContentAsString, the target is passed to the accessor as an absolute path
        // string. That same string is the success data, so the script learns where the decoded
        // bytes were written.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    File file = fileAccessor.getFile(path);
                                    // The absolute form is computed once and used both for the
                                    // write and for the reply, so the two cannot differ.
                                    String absolutePath = file.getAbsolutePath();
                                    fileAccessor.setContentAsBase64(absolutePath, content);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", absolutePath);
                                    success(jsonObject);
                                } catch (IOException e) {
                                    String errorMsg = e.getMessage();
                                    logger.error(errorMsg, e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            try {
                // Immediate variant: the same resolve, write and reply sequence as the callback
                // branch, since no permission request is needed.
                File file = fileAccessor.getFile(path);
                String absolutePath = file.getAbsolutePath();
                fileAccessor.setContentAsBase64(absolutePath, content);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", absolutePath);
                success(jsonObject);
            } catch (IOException e) {
                String errorMsg = e.getMessage();
                logger.error(errorMsg, e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param path 文件路径
     * @return 存在返回true，不存在则返回false
     */
    @JavascriptInterface
    public boolean exists(String path) {
        // Synchronous query returned directly to the script. No permission check or request
        // happens before asking the accessor.
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.exists(path);
    }

    /**
     * 判断文件是否是文件夹
     *
     * @param path 文件路径
     * @return 是文件夹返回true
     */
    @JavascriptInterface
    public boolean isDirectory(String path) {
        // Synchronous, like exists: the accessor's answer is returned as is, with no permission
        // handling.
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.isDirectory(path);
    }

    /**
     * 判断文件是否是文件
     *
     * @param path 文件路径
     * @return 是文件返回true
     */
    @JavascriptInterface
    public boolean isFile(String path) {
        // Synchronous, like exists: the accessor's answer is returned as is, with no permission
        // handling.
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.isFile(path);
    }

    /**
     * 获取文件大小
     *
     * @param path 文件路径
     * @return 文件大小
     */
    @JavascriptInterface
    public long length(String path) {
        // The long comes straight from the accessor, so how a missing path is represented depends
        // on FileAccessor.length.
        FileAccessor fileAccessor = FileAccessor.getInstance();
        return fileAccessor.length(path);
    }

    /**
     * 删除文件或文件夹
     *
     * @param path 文件路径
     */
    @JavascriptInterface
    public void delete(String path) {
        // The accessor's boolean is sent as the data of a SUCCESS result. A false result still
        // arrives through success, so the script must inspect the data value to learn whether
        // anything was removed.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                boolean res = fileAccessor.delete(path);
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", res);
                                success(jsonObject);
                            } else {
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                // Denied permission is sent through error with the request's code
                                // and its stringified data.
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            boolean res = fileAccessor.delete(path);
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", res);
            success(jsonObject);
        }
    }

    /**
     * 列出文件夹下面的文件
     *
     * @param path 文件路径
     */
    @JavascriptInterface
    public void list(String path) {
        // Sends back a JSON array of absolute path strings, one per entry returned by listFiles,
        // in the order listFiles gives them.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(path)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                JSONArray jsonArray = new JSONArray();
                                File[] files = fileAccessor.listFiles(path);
                                // A null listing is turned into an empty array instead of being
                                // dereferenced. For example, a path for which listFiles returns
                                // null replies SUCCESS with data [].
                                if (files != null) {
                                    for (int i = 0; i < files.length; i++) {
                                        jsonArray.put(files[i].getAbsolutePath());
                                    }
                                }
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", jsonArray);
                                success(jsonObject);
                            } else {
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            JSONArray jsonArray = new JSONArray();
            // Same listing as the deferred branch; the null guard below applies here too.
            File[] files = fileAccessor.listFiles(path);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    jsonArray.put(files[i].getAbsolutePath());
                }
            }
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", jsonArray);
            success(jsonObject);
        }
    }

    /**
     * 将文件或文件夹复制到另一个目录
     *
     * @param srcPath    源文件路径
     * @param targetPath 目标文件路径
     */
    @JavascriptInterface
    public void copy(String srcPath, String targetPath) {
        // A permission request is made when either path needs it, and one grant then covers both
        // source and target. Both paths are turned into File objects before copying.
        final FileAccessor fileAccessor = FileAccessor.getInstance();

        if (fileAccessor.needApplyExtStoragePermission(srcPath)
                || fileAccessor.needApplyExtStoragePermission(targetPath)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    File srcFile = fileAccessor.getFile(srcPath);
                                    File targetFile = fileAccessor.getFile(targetPath);
                                    fileAccessor.copy(srcFile, targetFile);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
                                    success(jsonObject);
                                } catch (Exception e) {
                                    String errorMsg = e.getMessage();
                                    logger.error(errorMsg, e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.copy(srcFile, targetFile);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
                success(jsonObject);
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                logger.error(errorMsg, e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 将文件或文件夹移动到另一个目录
     *
     * @param srcPath    源文件路径
     * @param targetPath 目标文件路径
     */
    @JavascriptInterface
    public void move(String srcPath, String targetPath) {
        // Move is built as a copy followed by a delete of the source path, in that order. If the
        // copy throws, the delete is skipped and the source stays in place.
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(srcPath)
                || fileAccessor.needApplyExtStoragePermission(targetPath)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    File srcFile = fileAccessor.getFile(srcPath);
                                    File targetFile = fileAccessor.getFile(targetPath);
                                    fileAccessor.copy(srcFile, targetFile);
                                    // The reply depends only on neither step throwing; the boolean
                                    // returned by delete plays no part in it.
                                    fileAccessor.delete(srcPath);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
                                    success(jsonObject);
                                } catch (Exception e) {
                                    String errorMsg = e.getMessage();
                                    logger.error(errorMsg, e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                // Same copy-then-delete order in the branch that needs no permission request.
                fileAccessor.copy(srcFile, targetFile);
                fileAccessor.delete(srcPath);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
                success(jsonObject);
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                logger.error(errorMsg, e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 打开文件选择框
     *
     * @param path   起始路径
     * @param params 选择参数
     */
    @JavascriptInterface
    public void choose(String path, String params) {
        // The picker is configured and started only after both storage permissions are granted. A
        // decline sends ERROR with a fixed message and never touches the picker.
        PermissionCallback permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                try {
                    // Any exception while looking up, configuring or starting the picker is caught
                    // below and sent as an ERROR result. This includes the NullPointerException
                    // from a null path.
                    DelegateManager delegateManager = DelegateManager.getInstance();
                    FilePicker filePicker = delegateManager.getDelegate(FilePicker.class);

                    //打开路径
                    if (path.length() > 0) {
                        filePicker.withStartPath(path);
                    }
                    JSONObject jsonParams = JsonHelper.parser(params);

                    //文件过滤类型
                    String[] filter = JsonHelper.getValueAsStringArray(jsonParams, "filter", new String[0]);
                    if (filter.length > 0) {
                        filePicker.withFileFilter(filter);
                    }
                    //标题
                    String title = JsonHelper.getValue(jsonParams, "title", "文件选择");
                    // getValue is given a default title, so this check matters only if getValue
                    // itself returns null.
                    if (title != null) {
                        filePicker.withTitle(title);
                    }
                    //选择模式：file为选文件，其他为选路径
                    final String selectMode = JsonHelper.getValue(jsonParams, "selectMode", "file");
                    if ("file".equals(selectMode)) {
                        filePicker.withChooseMode(true);
                    } else {
                        filePicker.withChooseMode(false);
                    }

                    //文件大小
                    long fileSize = JsonHelper.getValueAsLong(jsonParams, "fileSize", -1l);
                    if (fileSize != -1) {
                        filePicker.withFileSize(fileSize);
                    }
                    //大于或小于
                    boolean greater = JsonHelper.getValueAsBoolean(jsonParams, "greater", true);
                    // greater defaults to true when the key is absent.
                    filePicker.withIsGreater(greater);
                    //多选
                    boolean mutilyMode = JsonHelper.getValueAsBoolean(jsonParams, "multiMode", true);
                    // The script must use the key multiMode; it defaults to true, and the value
                    // goes to withMutilyMode.
                    filePicker.withMutilyMode(mutilyMode);
                    //最大文件个数
                    int maxNum = JsonHelper.getValueAsInt(jsonParams, "maxNum", -1);
                    // -1 again means no maximum is forwarded; any other value, including 0, is
                    // passed on.
                    if (maxNum != -1) {
                        filePicker.withMaxNum(maxNum);
                    }
                    //启动文件选择
                    FXInterface fxInterface = getFxInterface();
                    // The host interface from FXProxy is handed to the picker along with the
                    // result callback, which runs once the picker reports.
                    filePicker.start(fxInterface, new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                // selectMode is captured as a final local so the callback can pick
                                // the cast. In file mode the data is a list of paths copied into a
                                // JSON array; otherwise it is a single path string sent as is.
                                if ("file".equals(selectMode)) {
                                    List<String> list = (List<String>) data;
                                    JSONArray jsonArray = new JSONArray();
                                    int size = list.size();
                                    for (int i = 0; i < size; i++) {
                                        jsonArray.put(list.get(i));
                                    }
                                    JSONObject jsonObject = JsonResult.wrap(code, "", jsonArray);
                                    success(jsonObject);
                                } else {
                                    String path = (String) data;
                                    JSONObject jsonObject = JsonResult.wrap(code, "", path);
                                    success(jsonObject);
                                }
                            } else {
                                // Non-success codes from the picker are passed through, with the
                                // picker's data as the payload unchanged.
                                JSONObject jsonObject = JsonResult.wrap(code, "", data);
                                error(jsonObject);
                            }
                        }
                    });
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    logger.error(errorMsg, e);
                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                    error(jsonObject);
                }
            }

            @Override
            public void onPermissionDeclined(String[] permissions) {
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "无权限访问存储", "");
                error(jsonObject);
            }
        };

        // Write and read storage permissions are requested together. The Chinese text is handed to
        // PermissionHelper as the reason for the request.
        PermissionHelper.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                "APP需要赋予访问存储的权限，不开启将无法正常工作！", permissionCallback);
    }

    /**
     * 申请外部存储权限。
     */
    @JavascriptInterface
    public void applyExtStoragePermission() {
        // On SUCCESS, sends an empty success result. Any other code is forwarded with the denial
        // data stringified as the message, or empty when the data is null.
        final ICallback fn = new ICallback() {
            @Override
            public void callback(int code, Object data) {
                if (code == ICallback.SUCCESS) {
                    JSONObject jsonObject = JsonResult.wrap(code, "", "");
                    success(jsonObject);
                } else {
                    String message;
                    if (data == null) {
                        message = "";
                    } else {
                        message = data.toString();
                    }
                    JSONObject jsonObject = JsonResult.wrap(code, message, "");
                    error(jsonObject);
                }
            }
        };

        FileAccessor fileAccessor = FileAccessor.getInstance();
        // Unlike the file operations, there is no needApplyExtStoragePermission check first; the
        // accessor is asked to request the permission unconditionally.
        fileAccessor.applyExtStoragePermission(fn);
    }

    /**
     * 加密文件
     *
     * @param srcPath    源文件路径
     * @param targetPath 目标文件路径
     */
    @JavascriptInterface
    public void encryptFile(String srcPath, String targetPath) {
        // Follows the copy pattern: one permission request if either path needs it, and both paths
        // resolved through getFile. On success the target's absolute path is the data, so the
        // script can locate the encrypted output.
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(srcPath)
                || fileAccessor.needApplyExtStoragePermission(targetPath)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    File srcFile = fileAccessor.getFile(srcPath);
                                    File targetFile = fileAccessor.getFile(targetPath);
                                    fileAccessor.encryptFile(srcFile, targetFile);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                                    success(jsonObject);
                                } catch (Exception e) {
                                    String errorMsg = e.getMessage();
                                    // The message is fetched twice, once for the log and once for
                                    // errorMsg; both come from the same exception.
                                    logger.error(e.getMessage(), e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.encryptFile(srcFile, targetFile);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                success(jsonObject);
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                logger.error(e.getMessage(), e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 解密文件
     *
     * @param srcPath    源文件路径
     * @param targetPath 目标文件路径
     */
    @JavascriptInterface
    public void decryptFile(String srcPath, String targetPath) {
        // Mirror of encryptFile using decryptFile; the reply carries the absolute path of the
        // decrypted target.
        final FileAccessor fileAccessor = FileAccessor.getInstance();
        if (fileAccessor.needApplyExtStoragePermission(srcPath)
                || fileAccessor.needApplyExtStoragePermission(targetPath)) {
            fileAccessor.applyExtStoragePermission(
                    new ICallback() {
                        @Override
                        public void callback(int code, Object data) {
                            if (code == ICallback.SUCCESS) {
                                try {
                                    File srcFile = fileAccessor.getFile(srcPath);
                                    File targetFile = fileAccessor.getFile(targetPath);
                                    fileAccessor.decryptFile(srcFile, targetFile);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                                    success(jsonObject);
                                } catch (Exception e) {
                                    String errorMsg = e.getMessage();
                                    logger.error(e.getMessage(), e);
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                                    error(jsonObject);
                                }
                            } else {
                                String message;
                                if (data == null) {
                                    message = "";
                                } else {
                                    message = data.toString();
                                }
                                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                                error(jsonObject);
                            }
                        }
                    });
        } else {
            try {
                File srcFile = fileAccessor.getFile(srcPath);
                File targetFile = fileAccessor.getFile(targetPath);
                fileAccessor.decryptFile(srcFile, targetFile);
                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", targetFile.getAbsolutePath());
                success(jsonObject);
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                logger.error(e.getMessage(), e);
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                error(jsonObject);
            }
        }
    }

    /**
     * 返回外部存储路径
     */
    @JavascriptInterface
    public void getExtStorageDirectory() {
        // Always goes through the permission request. The storage root path is read from
        // Environment only after a SUCCESS code.
        FileAccessor fileAccessor = FileAccessor.getInstance();
        fileAccessor.applyExtStoragePermission(
            new ICallback() {
                @Override
                public void callback(int code, Object data) {
                    if(code == ICallback.SUCCESS) {
                        String path = Environment.getExternalStorageDirectory().getPath();
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", path);
                        success(jsonObject);
                    } else {
                        String message;
                        if (data == null) {
                            message = "";
                        } else {
                            message = data.toString();
                        }
                        // A denial is reported with ICallback.ERROR rather than the code the
                        // request supplied; only the message comes from the request's data.
                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, message, "");
                        error(jsonObject);
                    }
                }
            });
    }

    /**
     * 打开本地图片选择框
     * @param params 选择参数
     */
    @JavascriptInterface
    public void openImagePicker(final String params) {
        // Shared reply handler for the picker and for failures in this method. The catch below
        // calls it directly with ERROR and the exception message, so every outcome reaches the
        // script through the same code.
        ICallback fn = new ICallback() {
            @Override
            public void callback(int code, Object data) {
                if (code == ICallback.SUCCESS) {
                    // The picker's data is wrapped unchanged; its shape is whatever ImagePicker
                    // passes back.
                    JSONObject jsonObject = JsonResult.wrap(code, "", data);
                    success(jsonObject);
                } else {
                    String message;
                    if (data == null) {
                        message = "";
                    } else {
                        message = data.toString();
                    }
                    JSONObject jsonObject = JsonResult.wrap(code, message, "");
                    error(jsonObject);
                }
            }
        };

        try {
            JSONObject jsonParams = null;
            // Params judged null-like by JsonHelper.isNullObject fall back to an empty JSON
            // object, so every option below takes its default.
            if (!JsonHelper.isNullObject(params)) {
                jsonParams = JsonHelper.parser(params);
            } else {
                jsonParams = new JSONObject();
            }
            // Defaults when keys are absent: no camera, at most 100 images, and multi-select on.
            boolean showCamera = JsonHelper.getValueAsBoolean(jsonParams, "showCamera", false);
            int maxNum = JsonHelper.getValueAsInt(jsonParams, "maxNum", 100);
            boolean multiSelect = JsonHelper.getValueAsBoolean(jsonParams, "multiSelect", true);
            ArrayList<String> selectPaths = new ArrayList<>();
            // selectPaths is a comma-separated string. For example, "a.jpg,b.jpg" split on ","
            // adds two preselected entries, while an empty string skips the split and leaves the
            // list empty.
            String paths = JsonHelper.getValue(jsonParams, "selectPaths", "");
            if (paths.length() > 0) {
                String[] pathArray = StringUtil.split(paths, ",");
                for (int i = 0; i < pathArray.length; i++) {
                    selectPaths.add(pathArray[i]);
                }
            }

            DelegateManager delegateManager = DelegateManager.getInstance();
            // The picker delegate is looked up by class; fn is its completion callback and the
            // only way the script hears back.
            ImagePicker imagePicker = delegateManager.getDelegate(ImagePicker.class);
            imagePicker.open(showCamera, maxNum, multiSelect, selectPaths, fn);

        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            fn.callback(ICallback.ERROR, msg);
        }
    }

    /**
     * 打开图片查看器
     * @param params 参数 {items:["", ""], index: 11}
     * @param updateEventName 自定义图片更新事件的名称
     */
    @JavascriptInterface
    public void openImageViewer(final String params, final String updateEventName) {

        // A one-element array is used so the anonymous callback, created before the item type is
        // known, sees the value the parsing code below may switch to "json". A plain local would
        // have to be effectively final. The default "text" means items are bare path strings.
        final String[] itemType = {"text"};
        //图片实例化消息
        String notificationNameImageUpdate = "notification_image_instantiate";
        // isNull treats an empty or "undefined" event name as absent, in which case no observer is
        // added and no events are fired.
        final boolean needUpdateImage = !isNull(updateEventName);
        if (needUpdateImage) {
            //当图片被实例化后发出该事件
            NotificationManager.getSubject().addObserver(notificationNameImageUpdate, new IObserver() {
                @Override
                public void onMessage(String type, Object message) {
                    try {
                        Map<String, Object> map = (Map<String, Object>) message;
                        int index = (Integer) map.get("index");
                        String path = (String) map.get("path");

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("index", index);
                        jsonObject.put("path", path);
                        fireEvent(updateEventName, jsonObject.toString());
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });
        }

        final ICallback fn = new ICallback() {
            @Override
            public void callback(int code, Object data) {

                // Removing by name here limits the observer to the viewer's lifetime. It exists
                // from registration until fn runs, which also happens on the empty-items shortcut
                // and on the error path from the catch below.
                if (needUpdateImage) {
                    //去除观察者
                    NotificationManager.getSubject().removeObserver(notificationNameImageUpdate);
                }

                // Only list data is converted. A String, such as the "[]" from the empty-items
                // case or an exception message, passes through unchanged.
                String message = "";
                if (data instanceof List) {
                    JSONArray jsonArray = new JSONArray();
                    List<ImageItem> images = (List<ImageItem>) data;

                    // In json mode each image goes back as an object with text, image and time,
                    // mirroring the input keys; in text mode only the paths are returned. Either
                    // way, data becomes the array's JSON text, not the array itself.
                    if ("json".equals(itemType[0])) {
                        try {
                            int size = images.size();
                            for (int i = 0; i < size; i++) {
                                ImageItem image = images.get(i);
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("text", image.name);
                                jsonObj.put("image", image.path);
                                jsonObj.put("time", image.time);
                                jsonArray.put(jsonObj);
                            }

                            data = jsonArray.toString();

                        } catch (Exception e) {
                            // A JSON failure sets the code to ERROR and uses the exception
                            // message, while data stays the original list.
                            code = ICallback.ERROR;
                            message = e.getMessage();
                            logger.error(message, e);
                        }
                    } else {
                        int size = images.size();
                        for (int i = 0; i < size; i++) {
                            ImageItem image = images.get(i);
                            jsonArray.put(image.path);
                        }
                        data = jsonArray.toString();
                    }
                }
                JSONObject jsonObject = JsonResult.wrap(code, message, data);
                // Every outcome, including ERROR codes, is sent through success, so the script
                // must read the wrapped code to tell them apart.
                success(jsonObject);
            }
        };

        try {
            JSONObject json = JsonHelper.parser(params);
            // index defaults to 0 and canDelete to false. getJSONArray throws when items is
            // missing or not an array, which lands in the catch and produces an ERROR reply.
            int index = JsonHelper.getValueAsInt(json, "index", 0);
            boolean canDelete = JsonHelper.getValueAsBoolean(json, "canDelete", false);

            JSONArray items = json.getJSONArray("items");
            int len = items.length();

            // An empty items array replies at once with SUCCESS and "[]" without opening the
            // viewer; fn still removes the observer if one was added.
            if (len == 0) {
                fn.callback(ICallback.SUCCESS, "[]");
                return;
            }

            // The first item sets the format for all items: a JSONObject first item means every
            // item is cast to JSONObject, otherwise every item is cast to String. A mixed list
            // therefore throws ClassCastException and ends in the catch; for example,
            // ["/a.png",{"image":"/b.png"}] is read as text and fails on the second item.
            Object obj = items.get(0);
            if (obj instanceof JSONObject) {
                itemType[0] = "json";
            }

            ArrayList<ImageItem> list = new ArrayList<>();
            if (!"json".equals(itemType[0])) {
                for (int i = 0; i < items.length(); i++) {
                    String path = (String) items.get(i);
                    String name = "";
                    long time = 0;
                    // Text items carry no name or time, so those are empty and 0. Each path is
                    // made absolute through getFile before the viewer sees it.
                    String absolutePath = FileAccessor.getInstance().getFile(path).getAbsolutePath();
                    ImageItem image = new ImageItem(absolutePath, name, time);
                    list.add(image);
                }
            } else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    // Missing keys fall back to an empty image path, empty text and time 0.
                    String path = JsonHelper.getValue(item, "image", "");
                    String name = JsonHelper.getValue(item, "text", "");
                    long time = JsonHelper.getValueAsLong(item, "time", 0);

                    String absolutePath = FileAccessor.getInstance().getFile(path).getAbsolutePath();
                    ImageItem image = new ImageItem(absolutePath, name, time);
                    list.add(image);
                }
            }

            DelegateManager delegateManager = DelegateManager.getInstance();
            ImageViewer viewer = delegateManager.getDelegate(ImageViewer.class);
            // The viewer receives the absolute-path list, the start index and the delete flag; fn
            // is called when it reports back.
            viewer.open(list, index, canDelete, fn);

        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            fn.callback(ICallback.ERROR, errorMsg);
        }
    }

    /**
     * 更新图片
     *
     * @param params 参数，包含path或paths
     */
    @JavascriptInterface
    public void reloadImageViewer(String params) {
        try {
            // Sends "notification_image_update" messages for one path or many. Nothing is replied
            // to the script, and failures are only logged.
            ISubject subject = NotificationManager.getSubject();
            String notificationNameImageUpdate = "notification_image_update";
            JSONObject json = JsonHelper.parser(params);
            String paths = JsonHelper.getValue(json, "paths", "");
            // A non-empty "paths" value is parsed as JSON array text. For example,
            // "[\"/a.png\",\"/b.png\"]" yields two asynchronous notifications, and the method then
            // returns, so any "path" value is ignored.
            if (paths.length() > 0) {
                JSONArray pathArray = JsonHelper.parserArray(paths);
                int size = pathArray.length();
                for (int i = 0; i < size; i++) {
                    // optString does not throw for an element that is not a string; it hands back
                    // a string form or a default instead.
                    String path = pathArray.optString(i);
                    subject.asyncNotifyObserver(notificationNameImageUpdate, path);
                }
                return;
            }

            // Without paths, a single path is sent. It is sent even when empty, because no length
            // check comes before the notify.
            String path = JsonHelper.getValue(json, "path", "");
            subject.asyncNotifyObserver(notificationNameImageUpdate, path);

        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
        }
    }

    private boolean isNull(String s) {
        // Treats the empty string and "undefined" in any letter case as no value. A null argument
        // is not covered: s.length() throws NullPointerException before the comparison is reached.
        return s.length() == 0 || "undefined".equalsIgnoreCase(s);
    }
}
