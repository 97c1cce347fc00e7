/*
 * Exposes HTTP transfer operations to JavaScript through the FXProxy bridge. These are single and
 * zipped-directory uploads, progress-reporting uploads and downloads, stamp-checked downloads,
 * batch downloads, generic requests and named message services. Each transfer or request method
 * reads timeout and cover from a JSON params string and may show a LoadingDialog, tracked by a
 * per-call Switcher. Then it either runs on a new thread, returning an empty JSON object at once
 * and reporting later through callback, process, success or error, or runs on the caller's thread
 * and returns the wrapped result. download, breakpointDownload and batchDownload compare a local
 * MD5 with the remote file stamp so they can skip unchanged files. Message-service tasks live in
 * one static concurrent map keyed by name, shared by every HttpClient instance.
 */
package fox.core.plugins.comm;

import fox.core.ICallback;
import fox.core.IProcess;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.loading.LoadingDialog;
import fox.core.recorder.Recorder;
import fox.core.resource.FileAccessor;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.MD5Util;
import fox.core.util.Switcher;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public operation is annotated for JavaScript access, and isAsync, read once per call,
 * decides whether the result is the return value or arrives later through the FXProxy reporting
 * methods.
 */
public class HttpClient extends FXProxy {
    private static Logger logger = LoggerFactory.getLogger(HttpClient.class);
    /**
     * Static, so registering, cancelling and looking up a task by name works across all HttpClient
     * instances. ConcurrentHashMap lets these calls come from different threads, and its put and
     * remove hand back the replaced or removed task in one step.
     */
    private static Map<String, MsgServiceTask> msgServiceTaskMap = new ConcurrentHashMap<String, MsgServiceTask>();

    /**
     * Uploads one file, or a directory first zipped into a temporary archive, to remoteSavePath at
     * address. Unlike the other transfer methods it returns a JSONObject rather than its string
     * form. A missing path is reported as ERROR before params are parsed, so no dialog is opened
     * in that case.
     */
    @JavascriptInterface
    public Object upload(final String address, final String remoteSavePath, final String remoteFileName, final String uploadFilePath, final String params) {
        // Captured once as a final local so the worker thread and the outer catch both act on the
        // mode in effect when the call began.
        final boolean async = isAsync();
        // Records whether this particular call opened the LoadingDialog; each finally block checks
        // it, so the dialog is only closed by a call that opened it.
        final Switcher switcher = new Switcher();
        try {
            final FileAccessor fileAccessor = FileAccessor.getInstance();
            // FileAccessor resolves the caller's path string to a File; the existence check runs
            // before params are parsed, so a malformed params string is not reported when the file
            // is also missing.
            final File uploadFile = fileAccessor.getFile(uploadFilePath);
            if (!uploadFile.exists()) {
                String errorMsg = String.format("file[%s] not exist", uploadFile.getAbsolutePath());
                JSONObject jsonObj = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                if (isAsync()) {
                    callback(FXPluginResult.Status.ERROR, jsonObj);
                    return new JSONObject();
                } else {
                    return jsonObj;
                }
            }
            JSONObject jsonParams = JsonHelper.parser(params);
            // An absent timeout becomes -1 and is passed unchanged to HttpRequester.
            final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            // cover defaults to false here; when true the dialog opens now on the calling thread
            // and is closed by whichever finally block ends the work, which in async mode is the
            // worker's.
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            // In async mode the whole job, including zipping, runs on a new thread and the method
            // returns an empty object at once; the outcome arrives through exactly one callback
            // call.
            if (async) {
                new Thread() {
                    public void run() {
                        // Declared inside run so each worker owns its stream and archive, and
                        // declared before try so the finally block can still reach them for
                        // cleanup.
                        File file = null;
                        InputStream in = null;
                        boolean isUploadDir = false;
                        try {
                            // Directories are zipped into a temporary archive before upload
                            if (uploadFile.isDirectory()) {
                                // getZipFile picks an unused name beside the directory, e.g.
                                // /data/photos becomes /data/photos.zip, or /data/photos.1.zip
                                // when that one exists.
                                file = getZipFile(uploadFile.getAbsolutePath());
                                GZIPUtil.zipDirectory(uploadFile, file, "");
                                in = fileAccessor.openRawInputStream(file);
                                // Set only after the archive has been written and opened, so the
                                // finally block deletes a temporary archive and never the caller's
                                // own file.
                                isUploadDir = true;
                            } else {
                                in = fileAccessor.openInputStream(uploadFile);
                            }
                            // With no remoteFileName the local name is used and only the text
                            // after the last '/' is kept, e.g. 'x/report.pdf' becomes
                            // 'report.pdf'. For a directory this is the directory name itself,
                            // without a .zip suffix.
                            String fileName = remoteFileName;
                            if (fileName == null || fileName.length() == 0) {
                                fileName = uploadFile.getName();
                                int index = fileName.lastIndexOf("/");
                                if (index != -1) {
                                    fileName = fileName.substring(index + 1);
                                }
                            }
                            // HttpRequester.upload yields only a boolean, so the callback payload
                            // is that boolean, with the message 'success' or 'fail' and the
                            // matching status.
                            boolean res = HttpRequester.upload(address, null, remoteSavePath, fileName, in, timeout);
                            if (res) {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        } catch (Exception ex) {
                            // Any failure on the worker, including zipping or stream errors, is
                            // logged and sent as an ERROR callback with the exception message and
                            // an empty payload. The outer catch cannot see it because that frame
                            // has already returned.
                            String errorMsg = ex.getMessage();
                            logger.error(errorMsg, ex);
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                            callback(FXPluginResult.Status.ERROR, jsonObject);
                        } finally {
                            // Cleanup runs in a fixed order: close the dialog, close the input
                            // stream while only logging close errors, then delete the temporary
                            // archive once nothing holds it open.
                            if (switcher.isOn()) {
                                LoadingDialog.close();
                            }
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (Exception ex) {
                                    logger.error(ex.getMessage());
                                }
                            }
                            if (isUploadDir) {
                                fileAccessor.deleteFile(file);
                            }
                        }
                    }
                }.start();
                // The empty object tells the JavaScript side that the real outcome will come
                // through the callback.
                return new JSONObject();
            } else {
                // The sync path repeats the async steps on the calling thread. Exceptions pass
                // through this finally to the outer catch, which turns them into an ERROR result.
                File file = null;
                InputStream in = null;
                boolean isUploadDir = false;
                try {
                    if (uploadFile.isDirectory()) {
                        file = getZipFile(uploadFile.getAbsolutePath());
                        GZIPUtil.zipDirectory(uploadFile, file, "");
                        in = fileAccessor.openRawInputStream(file);
                        isUploadDir = true;
                    } else {
                        in = fileAccessor.openInputStream(uploadFile);
                    }
                    String fileName = remoteFileName;
                    if (fileName == null || fileName.length() == 0) {
                        fileName = uploadFile.getName();
                        int index = fileName.lastIndexOf("/");
                        if (index != -1) {
                            fileName = fileName.substring(index + 1);
                        }
                    }
                    boolean res = HttpRequester.upload(address, null, remoteSavePath, fileName, in, timeout);
                    JSONObject jsonObject;
                    if (res) {
                        jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                    } else {
                        jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                    }
                    // Returned from inside try, so the dialog, stream and archive cleanup in
                    // finally still runs before the caller gets the result.
                    return jsonObject;
                } finally {
                    if (switcher.isOn()) {
                        LoadingDialog.close();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ex) {
                            logger.error(ex.getMessage());
                        }
                    }
                    if (isUploadDir) {
                        fileAccessor.deleteFile(file);
                    }
                }
            }
        } catch (Exception ex) {
            // Reached by setup failures in either mode, such as a params parse error, and by every
            // sync-mode failure. Async mode still reports through callback and returns an empty
            // object, the same shape as a successful async start.
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject();
            } else {
                return jsonObject;
            }
        }
    }

    /**
     * Uploads a single file through HttpRequester.breakpointUpload, passing the File itself with
     * no zipping step and remoteFileName with no fallback name. pageSize is parsed to an int
     * inside the try, so a non-numeric value becomes an ERROR result. Progress events are produced
     * only in async mode.
     */
    @JavascriptInterface
    public String breakpointUpload(final String address, final String remoteSavePath, final String remoteFileName,final String uploadFilePath, final String pageSize, final String params) {
        final boolean async = isAsync();
        final Switcher switcher = new Switcher();
        try {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            final File uploadFile = fileAccessor.getFile(uploadFilePath);
            // A missing file short-circuits before params are parsed. In async mode the error goes
            // through callback and the return is an empty object serialized to a string.
            if (!uploadFile.exists()) {
               String errorMsg = String.format("file[%s] not exist", uploadFile.getAbsolutePath());
                JSONObject jsonObj = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                if (async) {
                    callback(FXPluginResult.Status.ERROR, jsonObj);
                    return new JSONObject().toString();
                } else {
                    return jsonObj.toString();
                }
            }
            JSONObject jsonParams = JsonHelper.parser(params);
            // Not declared final but effectively final, which is what lets the worker thread below
            // capture it.
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            if (async) {
                // Accumulates progress and reports it clamped to 0..100
                IProcess fn = new IProcess() {
                    // The total persists across calls, so each rate is added to the already
                    // clamped value, e.g. 60 then +50 gives 110, stored as 100, and a later -30
                    // gives 70.
                    private double sum;

                    // Treats rate as an increment. Each call emits a PROCESSING event whose
                    // message is the step name and whose payload is the clamped running total.
                    public void work(String name, double rate) {
                        sum = sum + rate;
                        if (sum > 100) {
                            this.sum = 100;
                        } else if (sum < 0) {
                            this.sum = 0;
                        }
                        JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING, name, this.sum);
                        // Qualified with HttpClient.this so the event goes out through the proxy
                        // instance that received this call.
                        HttpClient.this.process(jsonObject);
                    }
                };
                new Thread() {
                    public void run() {
                        try {
                            // Parsed on the worker, so a bad pageSize in async mode is reported
                            // through callback rather than by the outer catch.
                            int pSize = Integer.parseInt(pageSize);
                            // fn is created once per call, so two concurrent uploads keep separate
                            // progress totals.
                            boolean res = HttpRequester.breakpointUpload(address, null, remoteSavePath, remoteFileName, uploadFile, timeout, pSize, fn);
                            if (res) {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        } catch (Exception ex) {
                            String errorMsg = ex.getMessage();
                            logger.error(errorMsg, ex);
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                            callback(FXPluginResult.Status.ERROR, jsonObject);
                        } finally {
                            if(switcher.isOn()) {
                                LoadingDialog.close();
                            }
                        }
                    }
                }.start();
                return new JSONObject().toString();
            } else {
                try {
                    // A NumberFormatException here passes through this finally, closing the
                    // dialog, to the outer catch.
                    int pSize = Integer.parseInt(pageSize);
                    // A null progress listener: the sync path emits no PROCESSING events.
                    boolean res = HttpRequester.breakpointUpload(address, null, remoteSavePath, remoteFileName, uploadFile, timeout, pSize, null);
                    JSONObject jsonObject;
                    if (res) {
                        jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                    } else {
                        jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                    }
                    return jsonObject.toString();
                } finally {
                    if(switcher.isOn()) {
                        LoadingDialog.close();
                    }
                }
            }
        } catch (Exception ex) {
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * Downloads remotePath into savePath, optionally through a named fileService, and skips the
     * transfer when an existing local file's MD5 equals the remote stamp. thumbnail is forwarded
     * unchanged to HttpRequester.download. Results carry the absolute local path, so the caller
     * learns the location even when nothing was fetched.
     */
    @JavascriptInterface
    public String download(final String address, final String remotePath, final String savePath, final String params) {
        boolean async = isAsync();
        Switcher switcher = new Switcher();
        try {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            // Resolved once and shared by both branches. The output stream is opened later, only
            // when a download is really needed, so a matching local file is left untouched.
            final File saveFile = fileAccessor.getFile(savePath);
            JSONObject jsonParams = JsonHelper.parser(params);
            final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            // fileService is null when absent and is forwarded both to the stamp lookup and to the
            // download itself.
            final String fileService = JsonHelper.getValue(jsonParams, "fileService", null);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            final boolean thumbnail = JsonHelper.getValueAsBoolean(jsonParams, "thumbnail", false);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            if (async) {
                new Thread() {
                    public void run() {
                        OutputStream out = null;
                        try {
                            // Skip the download when the local file already matches the remote stamp
                            boolean needDownload = true;
                            // Only a non-empty regular file is hashed; a missing, empty or
                            // directory path always downloads. The remote stamp is fetched first,
                            // so a network failure there aborts before the local file is opened.
                            if (saveFile.isFile() && saveFile.length() > 0) {
                                String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                                InputStream in = fileAccessor.openInputStream(saveFile);
                                String localMD5;
                                try {
                                    // The input stream gets its own finally so a hashing error
                                    // still closes it before the exception moves on.
                                    localMD5 = MD5Util.digestMD5(in);
                                } finally {
                                    in.close();
                                }
                                // Case is ignored so upper- and lower-case hex digests match; a
                                // null local digest or a null remote stamp counts as different and
                                // forces a download.
                                if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                                    needDownload = false;
                                }
                            }
                            boolean res;
                            if (needDownload) {
                                out = fileAccessor.openOutputStream(saveFile);
                                res = HttpRequester.download(address, fileService, remotePath, out, timeout, thumbnail);
                            } else{
                                // A skipped transfer is reported exactly like a successful one,
                                // with the same path payload.
                                res = true;
                            }
                            String path = saveFile.getAbsolutePath();
                            if (res) {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                                callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                                callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        } catch (Exception ex) {
                            String errorMsg = ex.getMessage();
                            logger.error(errorMsg, ex);
                            // Unlike the outer catch, worker errors still carry the local path as
                            // payload.
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, saveFile.getAbsolutePath());
                            callback(FXPluginResult.Status.ERROR, jsonObject);
                        } finally {
                            if (switcher.isOn()) {
                                LoadingDialog.close();
                            }
                            // Closed after the dialog, and only when the download branch opened
                            // it; a close failure is logged but does not change the result already
                            // reported.
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                }
                            }
                        }
                    }
                }.start();
                return new JSONObject().toString();
            } else {
                // The sync branch repeats the stamp check and download on the calling thread, and
                // any exception goes on to the outer catch after this finally.
                OutputStream out = null;
                try {
                    boolean needDownload = true;
                    if (saveFile.isFile() && saveFile.length() > 0) {
                        String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                        InputStream in = fileAccessor.openInputStream(saveFile);
                        String localMD5;
                        try {
                            localMD5 = MD5Util.digestMD5(in);
                        } finally {
                            in.close();
                        }
                        if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                            needDownload = false;
                        }
                    }
                    boolean res;
                    if (needDownload) {
                        out = fileAccessor.openOutputStream(saveFile);
                        res = HttpRequester.download(address, fileService, remotePath, out, timeout, thumbnail);
                    } else{
                        res = true;
                    }
                    String path = saveFile.getAbsolutePath();
                    JSONObject jsonObject;
                    if (res) {
                        jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                    } else {
                        jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                    }
                    return jsonObject.toString();
                } finally {
                    if (switcher.isOn()) {
                        LoadingDialog.close();
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            // Both modes build the same ERROR result with an empty payload; async mode delivers it
            // via callback and returns an empty object.
            if (async) {
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            }
            return JsonResult.wrap(ICallback.ERROR, errorMsg, "").toString();
        }
    }

    /**
     * Fetches downloadAddress straight into savePath, with the data JSON turned into a string map
     * for HttpRequester.directDownload. No stamp is compared: the output stream is opened on every
     * call, before the request is sent. Results carry the absolute local path as payload.
     */
    @JavascriptInterface
    public String directDownload(final String downloadAddress, final String savePath, final String params, final String data) {
        boolean async = isAsync();
        Switcher switcher = new Switcher();
        try {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            final File saveFile = fileAccessor.getFile(savePath);
            // data and params are parsed on the calling thread, so malformed input is handled by
            // the outer catch, which reports via callback in async mode.
            final Map<String, String> mapData = JsonHelper.toMap(data);
            JSONObject jsonParams = JsonHelper.parser(params);
            final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            if (async) {
                new Thread() {
                    public void run() {
                        OutputStream out = null;
                        try {
                            out = fileAccessor.openOutputStream(saveFile);
                            // HttpRequester.directDownload returns a boolean, which only selects
                            // SUCCESS or ERROR; the payload is the path either way.
                            boolean res = HttpRequester.directDownload(downloadAddress, mapData, out, timeout);
                            String path = saveFile.getAbsolutePath();
                            if (res) {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                                callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                                callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        } catch (Exception ex) {
                            String errorMsg = ex.getMessage();
                            logger.error(errorMsg, ex);
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, saveFile.getAbsolutePath());
                            callback(FXPluginResult.Status.ERROR, jsonObject);
                        } finally {
                            if (switcher.isOn()) {
                                LoadingDialog.close();
                            }
                            if(out != null) {
                                // Close failures are ignored here, whereas download logs them.
                                try { out.close(); } catch(Exception ex) {}
                            }
                        }
                    }
                }.start();
                return new JSONObject().toString();
            } else {
                OutputStream out = null;
                try {
                    out = fileAccessor.openOutputStream(saveFile);
                    boolean res = HttpRequester.directDownload(downloadAddress, mapData, out, timeout);
                    String path = saveFile.getAbsolutePath();
                    JSONObject jsonObject;
                    if (res) {
                        jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                    } else {
                        jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                    }
                    return jsonObject.toString();
                } finally {
                    if (switcher.isOn()) {
                        LoadingDialog.close();
                    }
                    if(out != null) {
                        try { out.close(); } catch(Exception ex) {}
                    }
                }
            }
        } catch (Exception ex) {
            // Payload is empty here, while the worker's catch reports the save path.
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Uploads one file, or a zipped directory, to uploadAddress together with the data fields as a
     * string map. Success is decided only by HTTP status 200. In both outcomes the response body
     * as a string becomes the payload, so the caller can read the server's own error text.
     */
    @JavascriptInterface
    public String directUpload(final String uploadAddress, final String uploadFilePath, final String params, final String data) {
        final boolean async = isAsync();
        final Switcher switcher = new Switcher();
        try {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            final File uploadFile = fileAccessor.getFile(uploadFilePath);
            final Map<String, String> mapData = JsonHelper.toMap(data);
            JSONObject jsonParams = JsonHelper.parser(params);
            final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            if (async) {
                new Thread() {
                    public void run() {
                        File file = null;
                        InputStream in = null;
                        boolean isUploadDir = false;
                        try {
                            String fileName;
                            if (uploadFile.isDirectory()) {
                                file = getZipFile(uploadFile.getAbsolutePath());
                                // The remote name always adds .zip to the directory name, even
                                // when getZipFile had to choose a numbered local archive, e.g.
                                // directory 'photos' is sent as 'photos.zip' while stored as
                                // photos.1.zip.
                                fileName = uploadFile.getName() + ".zip";
                                GZIPUtil.zipDirectory(uploadFile, file, "");
                                in = fileAccessor.openRawInputStream(file);
                                // As in upload, the flag is set only once the archive exists and
                                // its stream is open, which gates deletion in finally.
                                isUploadDir = true;
                            } else {
                                fileName = uploadFile.getName();
                                in = fileAccessor.openInputStream(uploadFile);
                            }
                            HttpResponse response = HttpRequester.directUpload(uploadAddress, fileName, in, mapData, timeout);
                            // Any other status, including other 2xx codes, is reported as ERROR
                            // with message 'fail'.
                            if(response.code == 200) {
                                String res = response.getDataAsString();
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                String res = response.getDataAsString();
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        } catch (Exception ex) {
                            String errorMsg = ex.getMessage();
                            logger.error(errorMsg, ex);
                            // Worker failures carry the original upload path, not the archive
                            // path, as payload.
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, uploadFile.getAbsolutePath());
                            callback(FXPluginResult.Status.ERROR, jsonObject);
                        } finally {
                            if (switcher.isOn()) {
                                LoadingDialog.close();
                            }
                            if(in != null) {
                                try { in.close(); } catch(Exception ex) {}
                            }
                            if (isUploadDir) {
                                fileAccessor.deleteFile(file);
                            }
                        }
                    }
                }.start();
                return new JSONObject().toString();
            } else {
                File file = null;
                InputStream in = null;
                boolean isUploadDir = false;
                try {
                    String fileName;
                    if (uploadFile.isDirectory()) {
                        file = getZipFile(uploadFile.getAbsolutePath());
                        fileName = uploadFile.getName() + ".zip";
                        GZIPUtil.zipDirectory(uploadFile, file, "");
                        in = fileAccessor.openRawInputStream(file);
                        isUploadDir = true;
                    } else {
                        fileName = uploadFile.getName();
                        in = fileAccessor.openInputStream(uploadFile);
                    }
                    // Sync path: the response is inspected on the calling thread and the wrapped
                    // result is returned after the finally cleanup.
                    HttpResponse response = HttpRequester.directUpload(uploadAddress, fileName, in, mapData, timeout);
                    JSONObject jsonObject;
                    if (response.code == 200) {
                        String res = response.getDataAsString();
                        jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                    } else {
                        String res = response.getDataAsString();
                        jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                    }
                    return jsonObject.toString();
                } finally {
                    if (switcher.isOn()) {
                        LoadingDialog.close();
                    }
                    if(in != null) {
                        try { in.close(); } catch(Exception ex) {}
                    }
                    if (isUploadDir) {
                        fileAccessor.deleteFile(file);
                    }
                }
            }
        } catch (Exception ex) {
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * Downloads remotePath into saveFile through HttpRequester.breakpointDownload, which takes the
     * File rather than a stream, with pageSize parsed to an int. Before transferring, an existing
     * regular file is hashed with MD5Util.digestMD5(File) and compared with the remote stamp.
     * Payloads are booleans: true on success or skip, the request result on failure, false from
     * the outer catch.
     */
    @JavascriptInterface
    public String breakpointDownload(final String address, final String remotePath, final String savePath, final String pageSize, final String params) {
        boolean async = isAsync();
        Switcher switcher = new Switcher();
        try {
            FileAccessor fileAccessor = FileAccessor.getInstance();
            final File saveFile = fileAccessor.getFile(savePath);
            JSONObject jsonParams = JsonHelper.parser(params);
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            final String fileService = JsonHelper.getValue(jsonParams, "fileService", null);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            if (async) {
                // Keeps the same clamped running total as breakpointUpload, but any exception
                // while emitting an event is caught and logged, so a failing progress report is
                // not thrown back into the transfer.
                IProcess fn = new IProcess() {
                    double sum = 0;
                    public void work(String name, double rate) {
                        try {
                            sum = sum + rate;
                            if(sum > 100) {
                                sum = 100;
                            } else if(sum < 0) {
                                sum = 0;
                            }
                            JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING, name, sum);
                            HttpClient.this.process(jsonObject);
                        } catch(Exception ex) {
                            logger.error(ex.getMessage(), ex);
                        }
                    }
                };
                new Thread() {
                    public void run() {
                        try {
                            int pSize = Integer.parseInt(pageSize);
                            boolean needDownload = true;
                            // Unlike download, only isFile gates the check, so a zero-length
                            // existing file is also hashed and its stamp requested.
                            if (saveFile.isFile()) {
                                String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                                String localMD5 = MD5Util.digestMD5(saveFile);
                                if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                                    needDownload = false;
                                }
                            }
                            if (needDownload) {
                                // fn turns the transfer's increments into PROCESSING events for
                                // the JavaScript side.
                                boolean res = HttpRequester.breakpointDownload(address, fileService, remotePath, saveFile, timeout, pSize, fn);
                                if (res) {
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                    callback(FXPluginResult.Status.SUCCESS, jsonObject);
                                } else {
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                    callback(FXPluginResult.Status.ERROR, jsonObject);
                                }
                            } else {
                                // A matching local file short-circuits with SUCCESS and payload
                                // true; no progress events are sent then.
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", true);
                                callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            }
                        } catch (Exception ex) {
                            String errorMsg = ex.getMessage();
                            logger.error(errorMsg, ex);
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                            callback(FXPluginResult.Status.ERROR, jsonObject);
                        } finally {
                            if(switcher.isOn()) {
                                LoadingDialog.close();
                            }
                        }
                    }
                }.start();
                return new JSONObject().toString();
            } else {
                try {
                    int pSize = Integer.parseInt(pageSize);
                    boolean needDownload = true;
                    if (saveFile.isFile()) {
                        String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                        String localMD5 = MD5Util.digestMD5(saveFile);
                        if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                            needDownload = false;
                        }
                    }
                    if (needDownload) {
                        // The sync call passes null for progress, so no PROCESSING events are
                        // emitted.
                        boolean res = HttpRequester.breakpointDownload(address, fileService, remotePath, saveFile, timeout, pSize, null);
                        JSONObject jsonObject;
                        if (res) {
                            jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                        } else {
                            jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                        }
                        return jsonObject.toString();
                    } else {
                        return JsonResult.wrap(ICallback.SUCCESS, "success", true).toString();
                    }
                } finally {
                    if (switcher.isOn()) {
                        LoadingDialog.close();
                    }
                }
            }
        } catch (Exception ex) {
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            // Payload false here, while upload, download and request use an empty string in their
            // outer catch.
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, false);
            if (async) {
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * Downloads the files listed in a JSON array of relative paths from downloadDirectory into
     * savePath, fetching only those whose local copy is missing, empty or has a different MD5. The
     * remaining names go to one HttpRequester.batchDownload call with the savePath directory as
     * target. An empty array, or one where every file matches, succeeds without that call.
     */
    @JavascriptInterface
    public String batchDownload(final String address, final String downloadDirectory, final String downloadFilePathList, final String savePath, final String params) {
        boolean async = isAsync();
        Switcher switcher = new Switcher();
        try {
            final FileAccessor fileAccessor = FileAccessor.getInstance();
            JSONObject jsonParams = JsonHelper.parser(params);
            final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            final String fileService = JsonHelper.getValue(jsonParams, "fileService", null);
            if (cover) {
                LoadingDialog.open();
                switcher.on();
            }
            if (async) {
                new Thread() {
                   public void run() {
                       try {
                           // Parsed on the worker, so a malformed list reaches the caller as an
                           // ERROR callback with payload false.
                           JSONArray array = JsonHelper.parserArray(downloadFilePathList);
                           String[] downloadFilePaths;
                           {
                               // Copies the JSONArray into a plain String array; the braces only
                               // limit the scope of len.
                               int len = array.length();
                               downloadFilePaths = new String[len];
                               for (int i = 0; i < len; i++) {
                                   downloadFilePaths[i] = array.getString(i);
                               }
                           }
                           // Only files whose local copy differs from the remote one are fetched
                           List<String> needDownloadList = new ArrayList<String>();
                           for (int i = 0; i < downloadFilePaths.length; i++) {
                               // Both sides are joined with '/', e.g. downloadDirectory 'res' and
                               // entry 'img/a.png' give remote 'res/img/a.png' and local savePath
                               // + '/img/a.png'.
                               String remotePath = downloadDirectory + "/" + downloadFilePaths[i];
                               String localPath = savePath + "/" + downloadFilePaths[i];
                               // Each existing non-empty local file costs one remote stamp
                               // request, so the loop can make one round trip per entry before the
                               // batch starts. An exception from any check aborts the whole batch.
                               if (!isSameFile(address, fileService, remotePath, localPath, timeout)) {
                                   needDownloadList.add(downloadFilePaths[i]);
                               }
                           }
                           boolean res;
                           if (needDownloadList.size() > 0) {
                               File saveFile = fileAccessor.getFile(savePath);
                               // Entries keep their original order among those that still need
                               // fetching.
                               String[] list = needDownloadList.toArray(new String[0]);
                               res = HttpRequester.batchDownload(address, fileService, downloadDirectory, list, saveFile, true, timeout);
                           } else {
                               res = true;
                           }
                           if (res) {
                               // Async payloads are the boolean result, whereas the sync path
                               // below returns an empty string payload.
                               JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                               callback(FXPluginResult.Status.SUCCESS, jsonObject);
                           } else {
                               JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                               callback(FXPluginResult.Status.ERROR, jsonObject);
                           }
                       }  catch (Exception ex) {
                           String errorMsg = ex.getMessage();
                           logger.error(errorMsg, ex);
                           JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, false);
                           callback(FXPluginResult.Status.ERROR, jsonObject);
                       } finally {
                           if(switcher.isOn()) {
                               LoadingDialog.close();
                           }
                       }
                   }
                }.start();
                return new JSONObject().toString();
            } else {
                try {
                    JSONArray array = JsonHelper.parserArray(downloadFilePathList);
                    String[] downloadFilePaths;
                    {
                        int len = array.length();
                        downloadFilePaths = new String[len];
                        for (int i = 0; i < len; i++) {
                            downloadFilePaths[i] = array.getString(i);
                        }
                    }
                    List<String> needDownloadList = new ArrayList<String>();
                    for (int i = 0; i < downloadFilePaths.length; i++) {
                        String remotePath = downloadDirectory + "/" + downloadFilePaths[i];
                        String localPath = savePath + "/" + downloadFilePaths[i];
                        if (!isSameFile(address, fileService, remotePath, localPath, timeout)) {
                            needDownloadList.add(downloadFilePaths[i]);
                        }
                    }
                    boolean res;
                    if (needDownloadList.size() > 0) {
                        File saveFile = fileAccessor.getFile(savePath);
                        String[] list = needDownloadList.toArray(new String[0]);
                        res = HttpRequester.batchDownload(address, fileService, downloadDirectory, list, saveFile, true, timeout);
                    } else {
                        res = true;
                    }
                    JSONObject jsonObject;
                    if (res) {
                        // Sync results carry an empty string payload, in contrast to the boolean
                        // used by the async callbacks.
                        jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", "");
                    } else {
                        jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", "");
                    }
                    return jsonObject.toString();
                } finally {
                    if (switcher.isOn()) {
                        LoadingDialog.close();
                    }
                }
            }
        } catch (Exception ex) {
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, false);
            if (async) {
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * Sends a generic request to address under name and id, then rewraps the code, message and
     * data fields of HttpRequester.request's reply with JsonResult. cover defaults to true here,
     * unlike the transfer methods. Async mode reports through success or error, picked by
     * comparing the code with ICallback.SUCCESS; the sync path returns the wrapped reply whatever
     * its code.
     */
    @JavascriptInterface
    public String request(final String address, final String name, final String data, final String header, final String params) {
        boolean async = isAsync();
        // Starts as the raw string and becomes a map when processData is true, so the type handed
        // to HttpRequester depends on that option.
        Object reqData = data;
        Switcher switcher = new Switcher();
        try {
            JSONObject jsonParams = JsonHelper.parser(params);
            // Defaults: encoding UTF-8, timeout -1, processData true, recorderModel false.
            final String encoding = JsonHelper.getValue(jsonParams, "encoding", "UTF-8");
            final int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            final boolean processData = JsonHelper.getValueAsBoolean(jsonParams, "processData", true);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", true);
            final boolean recorderModel = JsonHelper.getValueAsBoolean(jsonParams, "recorderModel", false);
            if (cover) {
                switcher.on();
                LoadingDialog.open();
            }
            // id defaults to the string 'unknown' and is forwarded unchanged.
            final String id = JsonHelper.getValue(jsonParams, "id", "unknown");
            if (processData) {
                // With processData set the data string is turned into a map; any exception here
                // lands in the outer catch, which closes the dialog itself.
                reqData = JsonHelper.toMap(data);
            }
            if (recorderModel) {
                // Logged after data processing, so the recorder sees the map rather than the raw
                // string when processData is true.
                Recorder.getInstance().log(name, "request", reqData);
            }
            // Headers are always turned into a map, whatever processData says.
            final Map<String, String> mapHeader = JsonHelper.toMap(header);
            if (async) {
                // reqData is reassigned above and so is not effectively final; this copy is what
                // the anonymous thread may capture.
                Object requestData = reqData;
                new Thread() {
                    public void run() {
                        try {
                            JSONObject res = HttpRequester.request(address, id, name, mapHeader, requestData, encoding, timeout, processData);
                            // Missing fields fall back to code 0, an empty message and empty data,
                            // and data is read through the String-typed getter.
                            int resCode = JsonHelper.getValueAsInt(res, "code", 0);
                            String resMessage = JsonHelper.getValue(res, "message", "");
                            String resData = JsonHelper.getValue(res, "data", "");
                            JSONObject jsonObject = JsonResult.wrap(resCode, resMessage, resData);
                            if (recorderModel) {
                                Recorder.getInstance().log(name, "response", jsonObject);
                            }
                            // Only an exact match with ICallback.SUCCESS goes to success; every
                            // other code goes to error.
                            if (resCode == ICallback.SUCCESS) {
                                success(jsonObject);
                            } else {
                                error(jsonObject);
                            }
                        } catch (Exception ex) {
                            String errorMsg = ex.getMessage();
                            logger.error(ex.getMessage(), ex);
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
                            error(jsonObject);
                        } finally {
                            if(switcher.isOn()) {
                                LoadingDialog.close();
                            }
                        }
                    }
                }.start();
                return new JSONObject().toString();
            } else {
                try {
                    JSONObject res = HttpRequester.request(address, id, name, mapHeader, reqData, encoding, timeout, processData);
                    int resCode = JsonHelper.getValueAsInt(res, "code", 0);
                    String resMessage = JsonHelper.getValue(res, "message", "");
                    String resData = JsonHelper.getValue(res, "data", "");
                    JSONObject jsonObject = JsonResult.wrap(resCode, resMessage, resData);
                    if (recorderModel) {
                        Recorder.getInstance().log(name, "response", jsonObject);
                    }
                    // Sync mode returns the rewrapped reply as is, leaving the caller to inspect
                    // its code.
                    return jsonObject.toString();
                } finally {
                    if (switcher.isOn()) {
                        LoadingDialog.close();
                    }
                }
            }
        } catch (Exception ex) {
            // Closed here as well because a failure after the dialog opened but before the inner
            // try, for example while turning data or headers into maps, never reaches a finally
            // that closes it.
            if (switcher.isOn()) {
                LoadingDialog.close();
            }
            String errorMsg = ex.getMessage();
            logger.error(errorMsg, ex);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Creates a MsgServiceTask with address, name and interval, and replaces any task already
     * under that name, from this or any other instance, since the map is static. Each JSONObject
     * the task hands to doInBackground is sent as a PROCESSING event whose message is name,
     * through the instance that registered it.
     */
    @JavascriptInterface
    public void registerMessageService(String address, String name, int interval) {
        MsgServiceTask task = new MsgServiceTask(address, name, interval) {
            // The override supplies the delivery step: the JSONObject passed in becomes the
            // payload of the PROCESSING event.
            protected void doInBackground(String name, JSONObject jsonObject) {
                JSONObject json = JsonResult.wrap(ICallback.PROCESSING, name, jsonObject);
                HttpClient.this.process(json);
            }
        };
        // put returns the previous task atomically, so the old one is cancelled only after the new
        // one is already visible to lookups; the new task is started last.
        MsgServiceTask old = msgServiceTaskMap.put(name, task);
        if (old != null) {
            old.cancel();
        }
        task.start();
    }

    /**
     * Removes and cancels the task under name while the LoadingDialog is shown; the finally block
     * closes the dialog even when no task is registered and the method returns early.
     */
    @JavascriptInterface
    public void unRegisterMessageService(String name) {
        LoadingDialog.open();
        try {
            MsgServiceTask task = msgServiceTaskMap.remove(name);
            if (task == null) {
                return;
            }
            task.cancel();
        } finally {
            LoadingDialog.close();
        }
    }

    @JavascriptInterface
    public String getMessageServiceId(String name) {
        // An unknown name yields an empty string; otherwise the registered task's own id is
        // returned.
        MsgServiceTask task = msgServiceTaskMap.get(name);
        if(task == null) {
            return "";
        }
        return task.getMsgServiceId();
    }

    /**
     * True only when localPath is an existing non-empty regular file whose MD5, compared
     * case-insensitively, equals the remote stamp for remotePath. Every other case, including a
     * null digest, yields false. Exceptions from the stamp lookup or hashing propagate to the
     * caller.
     */
    private boolean isSameFile(String address, String fileService, String remotePath, String localPath, int timeout) throws Exception {
        FileAccessor fileAccessor = FileAccessor.getInstance();
        File localFile = fileAccessor.getFile(localPath);
        if (localFile.isFile() && localFile.length() > 0) {
            // The remote stamp is requested before the local file is opened, the same order
            // download uses.
            String remoteMD5 = HttpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
            InputStream in = fileAccessor.openInputStream(localFile);
            String localMD5;
            try {
                localMD5 = MD5Util.digestMD5(in);
            } finally {
                // Closed in finally so a hashing error does not leave the local file open.
                in.close();
            }
            if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first name not present on disk among path.zip, path.1.zip, path.2.zip and so on,
     * e.g. with /tmp/a.zip and /tmp/a.1.zip present, path /tmp/a yields /tmp/a.2.zip. It only
     * checks existence and does not create the file.
     */
    private static File getZipFile(String path) {
        File file = new File(path + ".zip");
        for (int i = 1; file.exists(); i++) {
            file = new File(path + "." + i + ".zip");
        }
        return file;
    }
}
