/*
 * Contract for one update task: resolve the remote path and its type, check whether anything is
 * newer, then update while reporting progress, each step returning an UpdateStatus. The other
 * accessors carry the service address, request path, local directory, timeout and download
 * settings.
 */
package fox.core.version;

import fox.core.IProcess;

import java.io.File;

public interface IUpdateTask {
	/**
	 * Type values that resolve reads from the service; ApkUpdateTask compares version marks only
	 * for DIRECTORY.
	 */
	public static final String DIRECTORY = "directory";
	public static final String FILE = "file";

	/**
	 * 获得远程版本信息
	 */
	public String getRemoteVersion() throws Exception;

	/**
	 * 获得本地版本信息
	 */
	public String getLocalVersion() throws Exception;

	/**
	 * 解析资源路径,检查路径是否存在，类型
	 */
	public abstract UpdateStatus resolve();

	/**
	 * 检查是否需要更新
	 */
	public abstract UpdateStatus check();

	/**
	 * 下载资源
	 */
	public abstract UpdateStatus update(IProcess processContext);

	public int getNeedDownloadCount();

	public long getNeedDownloadSize();

	public String getAddress();

	public void setAddress(String address);

	public String getRequestPath();

	public void setRequestPath(String requestPath);

	public File getSaveFile();

	public void setSaveFile(File saveFile);

	public int getTimeout();

	public void setTimeout(int timeout);

	public boolean isUpdatedRestart();

	public void setUpdatedRestart(boolean updatedRestart);

	public boolean getNecessary();

	public void setNecessary(boolean necessary);

	/**
	 * 分段下载单元的大小
	 */
	public void setDownloadUnitSize(long downloadUnitSize);

	public long getDownloadUnitSize();

	/**
	 * 下载单元并发个数
	 */
	public void setDownloadUnitCount(int downloadUnitCount);

	public int getDownloadUnitCount();

	/**
	 * 大文件分段下载阀值 默认5M
	 */
	public void setLargeFileSize(long largeFileSize);

	public long getLargeFileSize();

}
