/*
 * Runs as a boot step that brings the app up to date before it starts. start calls
 * VersionRelease.release when isVersionModified reports a change, then loads the server list. If
 * updates are enabled and a server answers, it runs the APK tasks and, only if those succeed, the
 * resource tasks, both through checkAndUpdate. The final UpdateStatus picks the outcome, either
 * directly or through a dialog for network and update failures, and reports it to the
 * FXProgressContext as FAIL, SUCCESS or SUCCESS_RESTART.
 */
package fox.core.version;

import android.app.Activity;

import fox.core.IProcess;
import fox.core.R;
import fox.core.SubProcess;
import fox.core.preference.ConfigPreference;
import fox.core.util.AlertDialog;
import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本升级
 */
public class VersionReady extends FXBoot {

    private static Logger logger = LoggerFactory.getLogger(VersionReady.class);

    /**
     * Runs the tasks in list order against one address and gives each an equal share of 100
     * progress points: four tasks get 25.0 each. An empty list runs no task and returns SUCCESS. A
     * failed resolve leaves that task's share unmarked.
     */
    private UpdateStatus checkAndUpdate(String address, List<IUpdateTask> updateTaskList, IProcess processContext) {
        int size = updateTaskList.size();
        double itemTaskSize = 100.0 / size;
        if (itemTaskSize == 0.0) {
            itemTaskSize = 1.0;
        }

        for (int i = 0; i < size; i++) {
            IUpdateTask updateTask = updateTaskList.get(i);
            updateTask.setAddress(address);

            // Stops at the first task whose resolve does not return SUCCESS.
            UpdateStatus status = updateTask.resolve();
            int code = status.getCode();
            if (code != UpdateStatus.SUCCESS) {
                return status;
            }

            status = updateTask.check();
            code = status.getCode();
            // NOT_NEED_UPDATE marks that task's share of progress done; NEED_UPDATE triggers the
            // download.
            if (code == UpdateStatus.NOT_NEED_UPDATE) {
                processContext.work(null, itemTaskSize);
            } else if (code == UpdateStatus.NEED_UPDATE) {
                // The download reports into this task's share through a SubProcess.
                SubProcess subProcessContext = new SubProcess(processContext, itemTaskSize);
                status = updateTask.update(subProcessContext);
                code = status.getCode();
                // SUCCESS_AND_RESTART and SUCCESS_AND_EXIT always stop the run. NOT_CONNECT,
                // UPDATE_FAIL and DELETE_FAIL stop it only for tasks marked necessary; any other
                // failure moves on to the next task.
                if (code == UpdateStatus.SUCCESS || code == UpdateStatus.IGNORE) {
                    // 更新成功，继续下一个任务
                } else if (code == UpdateStatus.SUCCESS_AND_RESTART) {
                    return status;
                } else if (code == UpdateStatus.SUCCESS_AND_EXIT) {
                    return status;
                } else if (updateTask.getNecessary()) {
                    // 必要任务失败时中止
                    if (code == UpdateStatus.NOT_CONNECT) {
                        return status;
                    } else if (code == UpdateStatus.UPDATE_FAIL) {
                        return status;
                    } else if (code == UpdateStatus.DELETE_FAIL) {
                        return status;
                    }
                }
            } else {
                // A check result other than NOT_NEED_UPDATE or NEED_UPDATE marks the share done
                // and ends the run with that status.
                processContext.work(null, itemTaskSize);
                return status;
            }
        }
        // Reached when every task finished without a stopping code, including runs where nothing
        // needed an update.
        UpdateStatus updateStatus = new UpdateStatus(UpdateStatus.SUCCESS, "任务更新成功");
        return updateStatus;
    }

    public void start(FXInterface fxInterface, FXProgressContext context) {
        context.setName("初始化");
        Activity activity = fxInterface.getActivity();
        VersionRelease versionRelease = VersionRelease.getInstance();
        boolean versionModified = versionRelease.isVersionModified(activity); //业务判断是否变化
        if (versionModified) {
            versionRelease.release(activity);
        }
        // Progress in start adds up to 100: 10 here, then 90 when updates are off or no server
        // answers, or else 10, then 20 for the APK tasks and 60 for the resource tasks when both
        // run.
        context.work(10.0);

        context.setName("初始化完成");
        logger.debug("初始化完成");

        //是否允许自动更新
        ConfigPreference pref = ConfigPreference.getInstance();

        // The address list is loaded even when automatic updates are off: the version and cdn
        // plugins use it too.
        VersionAddress versionAddress = VersionAddress.getInstance();
        versionAddress.init();

        boolean updateEnabled = pref.getBoolean("version", "updateEnabled", true);
        if (!updateEnabled) {
            logger.warn("自动更新功能已经关闭");

            context.work(90.0);
            context.done(FXProgressContext.Status.SUCCESS);
            return;
        }

        context.setName("检查网络状态");
        logger.debug("检查网络状态");

        UpdateStatus status;

        // A failed lookup does not return early: it sets NOT_CONNECT and falls through to the
        // dialog below.
        String address = versionAddress.checkAndGet();
        if (address == null) {
            String msg = "无法连接版本服务器";
            logger.warn(msg);
            context.setName(msg);

            context.work(90.0);

            status = new UpdateStatus(UpdateStatus.NOT_CONNECT, msg);
        } else {
            context.work(10.0);
            context.setName("检查网络状态完成");
            logger.debug("检查网络状态完成");

            context.setName("APK更新");
            // APK tasks are built as ApkUpdateTask from the apkUpdateTasks config, with the string
            // resource as the default.
            fox.core.Process apkUpdateProcess = new fox.core.Process(context, 20.0);
            String defaultApkUpdateTasks = activity.getResources().getString(R.string.fox_core_version_apk_updateTasks);
            String apkUpdateTasksConfig = pref.getString("version", "apkUpdateTasks", defaultApkUpdateTasks);
            List<IUpdateTask> apkUpdateTasks = UpdateTaskParser.parseUpdateTask(apkUpdateTasksConfig, ApkUpdateTask.class);
            status = checkAndUpdate(address, apkUpdateTasks, apkUpdateProcess);

            context.setName("APK更新完成");
            logger.debug("检查网络状态完成");

            int code = status.getCode();
            // Resource tasks run only after the APK run ends with SUCCESS or NOT_NEED_UPDATE; any
            // other APK result, such as a restart or an exit, goes straight to the outcome
            // mapping.
            if (code == UpdateStatus.NOT_NEED_UPDATE || code == UpdateStatus.SUCCESS) {
                fox.core.Process updateProcess = new fox.core.Process(context, 60.0);
                context.setName("资源更新");
                logger.debug("资源更新");

                String defaultUpdateTasks = activity.getResources().getString(R.string.fox_core_version_updateTasks);
                String updateTasksConfig = pref.getString("version", "updateTasks", defaultUpdateTasks);
                List<IUpdateTask> updateTasks = UpdateTaskParser.parseUpdateTask(updateTasksConfig, UpdateTask.class);
                status = checkAndUpdate(address, updateTasks, updateProcess);

                context.setName("资源更新完成");
                logger.debug("资源更新完成");
            } else {
                context.setName("APK更新失败");
                logger.debug("APK更新失败");
            }
        }

        // Any updatePolicy other than "options" hides the ignore button and leaves only exit and
        // retry.
        String updatePolicy = pref.getString("version", "updatePolicy", "options");
        int action;
        int code = status.getCode();
        if (code == UpdateStatus.NOT_CONNECT) {
            String[] buttonTexts;
            if (updatePolicy.equals("options")) {
                buttonTexts = new String[]{"退出", "忽略", "重试"};
            } else {
                buttonTexts = new String[]{"退出", "重试"};
            }

            // Values pair with labels by position: 0 exits, 1 ignores, 2 retries.
            int[] buttonValues;
            if (updatePolicy.equals("options")) {
                buttonValues = new int[]{0, 1, 2};
            } else {
                buttonValues = new int[]{0, 2};
            }
            // The returned value becomes action, so a retry (2) ends the same way as a restart,
            // with SUCCESS_RESTART.
            action = AlertDialog.show(activity, "提示", "更新失败,网络错误", buttonTexts, buttonValues);
        } else if (code == UpdateStatus.UPDATE_FAIL) {
            String[] buttonTexts;
            if (updatePolicy.equals("options")) {
                buttonTexts = new String[]{"退出", "忽略", "重试"};
            } else {
                buttonTexts = new String[]{"退出", "重试"};
            }

            int[] buttonValues;
            if (updatePolicy.equals("options")) {
                buttonValues = new int[]{0, 1, 2}; //退出--忽略--重试
            } else {
                buttonValues = new int[]{0, 2};
            }
            action = AlertDialog.show(activity, "提示", "更新失败," + status.getMessage(), buttonTexts, buttonValues);

        } else if (code == UpdateStatus.UPDATE_FAIL_AND_EXIT) {
            // Both exit codes end as FAIL without asking the user.
            action = 0; //退出

        } else if (code == UpdateStatus.SUCCESS_AND_EXIT) {
            action = 0; //退出
        } else if (code == UpdateStatus.SUCCESS) {
            action = 1; //继续执行
        } else if (code == UpdateStatus.SUCCESS_AND_RESTART) {
            // SUCCESS_AND_RESTART ends as SUCCESS_RESTART, so the host restarts the app.
            action = 2; //重新启动
        } else if (code == UpdateStatus.NOT_NEED_UPDATE) {
            action = 1; //继续执行
        } else {
            // Any other code continues as success, for example DELETE_FAIL returned by a necessary
            // task.
            action = 1; //ok,忽略,不需要更新
        }

        // 0 maps to FAIL, 1 to SUCCESS and 2 to SUCCESS_RESTART; the last else is reached only if
        // the dialog returned some other value.
        if (action == 0) {
            logger.debug("更新结果:退出");
            context.done(FXProgressContext.Status.FAIL);
        } else if (action == 1) {
            logger.debug("更新结果:忽略更新、更新成功、不需要更新");
            context.done(FXProgressContext.Status.SUCCESS);
        } else if (action == 2) {
            logger.debug("更新结果:重新启动");
            context.done(FXProgressContext.Status.SUCCESS_RESTART);
        } else {
            logger.debug("更新结果:其它");
            context.done(FXProgressContext.Status.SUCCESS);
        }
    }

    public void stop(FXInterface fxInterface) {

    }

}
