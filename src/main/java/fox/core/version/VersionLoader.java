/*
 * Checks or updates one named app against the first version server that answers. checkOnly and
 * update share the same steps: find an address, build the task with parseTaskForName, resolve it,
 * and check it only if resolve succeeded. checkOnly then reports how much would be downloaded,
 * while update hands NEED_UPDATE to the task's own update.
 */
package fox.core.version;

import fox.core.IProcess;
import fox.core.SubProcess;
import fox.ninetales.engine.FXAppType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本加载
 */
public class VersionLoader {

    private static Logger logger = LoggerFactory.getLogger(VersionLoader.class);

    private static VersionLoader instance = new VersionLoader();

    public static VersionLoader getInstance() {
        return instance;
    }

    /**
     * Progress goes 0 → 20 → 80. On NEED_UPDATE the result carries how many files and bytes
     * remain to download.
     */
    public UpdateStatus checkOnly(String name, FXAppType appType, IProcess processContext) {
        // The amounts passed to work add up to 100 on every path: 0 + 100 when no server answers,
        // otherwise 0 + 20 + 80.
        processContext.work("获取版本服务地址", 0.0);
        String address = VersionAddress.getInstance().checkAndGet();
        if (address == null) {
            String errorMsg = "无有效版本服务地址";
            processContext.work(errorMsg, 100.0);
            UpdateStatus updateStatus = new UpdateStatus(UpdateStatus.NOT_CONNECT, errorMsg);
            return updateStatus;
        }

        processContext.work("检查版本", 20);
        IUpdateTask updateTask = UpdateTaskParser.parseTaskForName(name, appType);
        updateTask.setAddress(address);
        // A resolve status other than SUCCESS skips check and is returned as it is, after the 80
        // step.
        UpdateStatus status = updateTask.resolve();
        if (status.getCode() == UpdateStatus.SUCCESS) {
            status = updateTask.check();
        }
        if (status.getCode() == UpdateStatus.NEED_UPDATE) {
            processContext.work("检查版本完成", 80.0);

            int sumCount = updateTask.getNeedDownloadCount();
            long sumSize = updateTask.getNeedDownloadSize();

            // A fresh status replaces the task's own, so the caller gets only the two counts,
            // under the keys needDownloadCount and needDownloadSize.
            UpdateStatus updateStatus = new UpdateStatus(UpdateStatus.NEED_UPDATE, "");
            updateStatus.setData("needDownloadCount", sumCount);
            updateStatus.setData("needDownloadSize", sumSize);
            return updateStatus;
        } else {
            processContext.work("检查版本完成", 80.0);
            return status;
        }
    }

    public UpdateStatus update(String name, FXAppType appType, IProcess processContext) {
        processContext.work("获取版本服务地址", 0.0);
        String address = VersionAddress.getInstance().checkAndGet();
        if (address == null) {
            String errorMsg = "无有效版本服务地址";
            processContext.work(errorMsg, 100.0);
            UpdateStatus updateStatus = new UpdateStatus(UpdateStatus.NOT_CONNECT, errorMsg);
            return updateStatus;
        }

        processContext.work("检查版本", 20.0);
        IUpdateTask updateTask = UpdateTaskParser.parseTaskForName(name, appType);
        updateTask.setAddress(address);
        UpdateStatus status = updateTask.resolve();
        if (status.getCode() == UpdateStatus.SUCCESS) {
            status = updateTask.check();
        }
        if (status.getCode() == UpdateStatus.NEED_UPDATE) {
            // The task's update reports into an 80-point share of the process, and its status is
            // returned unchanged.
            SubProcess subProcess = new SubProcess(processContext, 80.0);
            UpdateStatus updateStatus = updateTask.update(subProcess);
            return updateStatus;
        } else {
            processContext.work("更新完成", 80.0);
            return status;
        }
    }

}
