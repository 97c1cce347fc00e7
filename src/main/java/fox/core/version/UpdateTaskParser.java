/*
 * Turns a semicolon-separated UPDATETASK string into a list of IUpdateTask objects.
 * parseUpdateTask picks a parser for each item by its first and last characters: square brackets
 * go to the positional parser, braces go to the key:value parser, and anything else goes to
 * parseTaskForName. Every task starts from the download limits that the static block reads once
 * from ConfigPreference. The name form and getLocalPath build their paths from the H5 remote and
 * local roots taken from the main activity's resources. An array or key:value item that fails to
 * parse is logged and left out of the list.
 */
package fox.core.version;

import android.app.Activity;
import android.content.res.Resources;

import fox.core.R;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.StringUtil;
import fox.ninetales.FXPlatform;
import fox.ninetales.engine.FXAppType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本更新任务解析，支持以下UPDATETASK配置格式（多个任务以;分隔）：
 * 1)[attr1,attr2,attr3,attr4,attr5,....]
 * 2){attr1:value,attr2:value,attr3:value,...}
 * 3)[attr1,attr2,attr3]
 * 4)[attr1,attr2]
 * 5)name
 */
public class UpdateTaskParser {

    private static Logger logger = LoggerFactory.getLogger(UpdateTaskParser.class);

    /**
     * The static block passes these same values to ConfigPreference as defaults: 3 * 1024 * 1024 =
     * 3,145,728 bytes per unit, 50 units, and 5 * 1024 * 1024 = 5,242,880 bytes for a large file.
     */
    private static long downloadUnitSize = 3 * 1024 * 1024;
    private static int downloadUnitCount = 50;
    private static long largeFileSize = 5 * 1024 * 1024;

    private static String microRemotePath;
    private static String microLocalPath;

    /**
     * Root paths for H5 apps; parseTaskForName and getLocalPath append "/" and the app name to
     * them.
     */
    private static String h5RemotePath;
    private static String h5LocalPath;


    static {
        // Runs once, on first use of the class, and every task built here copies these three
        // limits, so config changes made after class load are not seen.
        ConfigPreference pref = ConfigPreference.getInstance();

        downloadUnitSize = pref.getLong("version", "downloadUnitSize", 3L * 1024 * 1024);
        downloadUnitCount = pref.getInt("version", "downloadUnitCount", 50);
        largeFileSize = pref.getLong("version", "largeFileSize", 5L * 1024 * 1024);

        // The H5 roots are read from this activity's string resources, so FXPlatform must hold a
        // main activity before this class is first used.
        Activity activity = FXPlatform.getInstance().getMainActivity();
        Resources resources = activity.getResources();

        h5RemotePath = resources.getString(R.string.fox_core_version_h5_remote);
        h5LocalPath = resources.getString(R.string.fox_core_version_h5_local);
    }

    /**
     * Creates the task through its no-argument constructor, so clazz needs an accessible one; on
     * any failure it logs and returns null.
     */
    private static IUpdateTask newUpdateTask(Class<? extends IUpdateTask> clazz) {
        try {
            IUpdateTask updateTask = clazz.newInstance();
            return updateTask;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解析文本信息，生成更新任务
     */
    public static List<IUpdateTask> parseUpdateTask(String config, Class<? extends IUpdateTask> clazz) {
        // Null or empty config yields an empty list: no tasks.
        List<IUpdateTask> updateTaskList = new ArrayList<IUpdateTask>();
        if (config == null || config.length() == 0) {
            return updateTaskList;
        }
        // Only the whole string is trimmed, not each item, so an item with a leading space ("
        // [a,b]") falls into the name branch. Example: "[a,b];{requestPath:x};app1" gives three
        // tasks, from the array, key:value and name parsers in that order.
        String[] configItems = StringUtil.split(config.trim(), ";");
        for (int i = 0; i < configItems.length; i++) {
            String item = configItems[i];
            int len = item.length();
            if (item.charAt(0) == '[' && item.charAt(len - 1) == ']') {
                // Brackets or braces are stripped before the inner text is parsed; a null result
                // is simply left out.
                IUpdateTask task = parseTaskForArray(item.substring(1, len - 1), clazz);
                if (task != null) {
                    updateTaskList.add(task);
                }
            } else if (item.charAt(0) == '{' && item.charAt(len - 1) == '}') {
                IUpdateTask task = parseTaskForJson(item.substring(1, len - 1), clazz);
                if (task != null) {
                    updateTaskList.add(task);
                }
            } else {
                // Plain names ignore clazz: parseTaskForName always builds an UpdateTask with H5
                // paths.
                IUpdateTask task = parseTaskForName(item, FXAppType.H5_APP);
                if (task != null) {
                    updateTaskList.add(task);
                }
            }
        }
        return updateTaskList;
    }

    /**
     * {attr1:value,attr2:value,attr3:value,...}
     */
    private static IUpdateTask parseTaskForJson(String json, Class<? extends IUpdateTask> clazz) {
        FileAccessor fa = FileAccessor.getInstance();

        // Values are not trimmed and every comma splits, so no value may contain a comma.
        String[] attrs = StringUtil.split(json, ",");
        try {
            // If newUpdateTask returned null, the first setter below throws and the catch drops
            // the task.
            IUpdateTask updateTask = newUpdateTask(clazz);

            // Shared limits are set before the loop so any matching key overrides them; keys may
            // come in any order, and a repeated key keeps its last value.
            updateTask.setDownloadUnitCount(downloadUnitCount);
            updateTask.setDownloadUnitSize(downloadUnitSize);
            updateTask.setLargeFileSize(largeFileSize);

            for (int i = 0; i < attrs.length; i++) {
                // Split at the first ':' only, so a value such as local://x keeps its own colons.
                int colon = attrs[i].indexOf(':');
                // An attribute without ":" makes colon -1, substring throws, and the whole task is
                // dropped. Example: "timeout:30" gives key "timeout" and value "30".
                String key = attrs[i].substring(0, colon);
                String value = attrs[i].substring(colon + 1);
                // The first five keys match in any case; the three download keys must match case
                // exactly, or they fall through to the unknown-key warning.
                if ("requestPath".equalsIgnoreCase(key)) {
                    String requestPath = value;
                    updateTask.setRequestPath(requestPath);
                } else if ("savePath".equalsIgnoreCase(key)) {
                    File saveFile = fa.getFile(value);
                    updateTask.setSaveFile(saveFile);
                } else if ("updatedRestart".equalsIgnoreCase(key)) {
                    // Only "true", in any case, turns the flag on; any other value gives false.
                    boolean updatedRestart = "true".equalsIgnoreCase(value);
                    updateTask.setUpdatedRestart(updatedRestart);
                } else if ("necessary".equalsIgnoreCase(key)) {
                    boolean necessary = "true".equalsIgnoreCase(value);
                    updateTask.setNecessary(necessary);
                } else if ("timeout".equalsIgnoreCase(key)) {
                    // A non-numeric value throws NumberFormatException, and the catch then drops
                    // the whole task, not just this key.
                    int timeout = Integer.parseInt(value);
                    updateTask.setTimeout(timeout);
                } else if ("downloadUnitCount".equals(key)) {
                    int downloadUnitCount = Integer.parseInt(value);
                    updateTask.setDownloadUnitCount(downloadUnitCount);
                } else if ("downloadUnitSize".equals(key)) {
                    long downloadUnitSize = Long.parseLong(value);
                    updateTask.setDownloadUnitSize(downloadUnitSize);
                } else if ("largeFileSize".equals(key)) {
                    long largeFileSize = Long.parseLong(value);
                    updateTask.setLargeFileSize(largeFileSize);
                } else {
                    logger.warn("更新任务解析错误，未知属性 attr:" + key);
                }
            }
            return updateTask;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解析更新任务，包括下面几种格式：
     * 1)[attr1,attr2,attr3,attr4,attr5,....]
     * 2)[attr1,attr2,attr3]
     * 3)[attr1,attr2]
     */
    private static IUpdateTask parseTaskForArray(String array, Class<? extends IUpdateTask> clazz) {
        FileAccessor fa = FileAccessor.getInstance();

        String[] attrs = StringUtil.split(array, ",");

        try {
            IUpdateTask updateTask = newUpdateTask(clazz);

            // Two entries give the request path and save path with the shared limits; three
            // entries add updatedRestart; any other count takes the eight-entry branch.
            if (attrs.length == 2) {
                String requestPath = attrs[0];

                File saveFile = fa.getFile(attrs[1]);

                updateTask.setRequestPath(requestPath);
                updateTask.setSaveFile(saveFile);
                updateTask.setDownloadUnitCount(downloadUnitCount);
                updateTask.setDownloadUnitSize(downloadUnitSize);
                updateTask.setLargeFileSize(largeFileSize);

            } else if (attrs.length == 3) {
                String requestPath = attrs[0];

                File saveFile = fa.getFile(attrs[1]);

                boolean updatedRestart = "true".equalsIgnoreCase(attrs[2]);

                updateTask.setRequestPath(requestPath);
                updateTask.setSaveFile(saveFile);
                updateTask.setUpdatedRestart(updatedRestart);

                updateTask.setDownloadUnitCount(downloadUnitCount);
                updateTask.setDownloadUnitSize(downloadUnitSize);
                updateTask.setLargeFileSize(largeFileSize);
            } else {
                // Positions are requestPath, savePath, updatedRestart, necessary, timeout,
                // downloadUnitCount, downloadUnitSize, largeFileSize. With fewer than eight
                // entries an index access throws and the task is dropped; entries past the eighth
                // are ignored.
                String requestPath = attrs[0];

                File saveFile = fa.getFile(attrs[1]);

                boolean updatedRestart = "true".equalsIgnoreCase(attrs[2]);
                boolean necessary = "true".equalsIgnoreCase(attrs[3]);
                int timeout = Integer.parseInt(attrs[4]);

                int downloadUnitCount = Integer.parseInt(attrs[5]);
                long downloadUnitSize = Long.parseLong(attrs[6]);
                long largeFileSize = Long.parseLong(attrs[7]);

                updateTask.setRequestPath(requestPath);
                updateTask.setSaveFile(saveFile);
                updateTask.setUpdatedRestart(updatedRestart);
                updateTask.setTimeout(timeout);
                updateTask.setNecessary(necessary);

                updateTask.setDownloadUnitCount(downloadUnitCount);
                updateTask.setDownloadUnitSize(downloadUnitSize);
                updateTask.setLargeFileSize(largeFileSize);
            }
            return updateTask;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds an UpdateTask for one named app with the shared limits, not necessary, timeout -1 and
     * no restart. Only H5_APP sets paths: name "app1" gives request path h5RemotePath + "/app1"
     * and the file for h5LocalPath + "/app1". For other app types no paths are set here. There is
     * no catch here, so any exception reaches the caller.
     */
    public static IUpdateTask parseTaskForName(String name, FXAppType appType) {
        FileAccessor fa = FileAccessor.getInstance();

        IUpdateTask updateTask = newUpdateTask(UpdateTask.class);

        updateTask.setDownloadUnitCount(downloadUnitCount);
        updateTask.setDownloadUnitSize(downloadUnitSize);
        updateTask.setLargeFileSize(largeFileSize);

        updateTask.setNecessary(false);
        updateTask.setTimeout(-1);
        updateTask.setUpdatedRestart(false);

        if (FXAppType.H5_APP.equals(appType)) {
            String requestPath = h5RemotePath + "/" + name;
            String savePath = h5LocalPath + "/" + name;

            updateTask.setRequestPath(requestPath);

            File saveFile = fa.getFile(savePath);
            updateTask.setSaveFile(saveFile);
        }
        return updateTask;
    }

    /**
     * Example: H5_APP with name "app1" and path "index.html" gives h5LocalPath +
     * "/app1/index.html"; any other type returns the empty string.
     */
    public static String getLocalPath(FXAppType appType, String name, String path) {
        StringBuilder sb = new StringBuilder();
        if (FXAppType.H5_APP.equals(appType)) {
            sb.append(h5LocalPath);
            sb.append("/");
            sb.append(name);
            sb.append("/");
            sb.append(path);
        }
        String s = sb.toString();
        return s;
    }


    public enum UpdateTaskType {
        H5_App;
    }
}
