/*
 * Looks for newer APKs under a path on a remote file service, then downloads and installs them. A
 * caller first runs resolve, which fetches the real path and its type. Next comes check: for a
 * directory it compares a remote version mark with a saved local copy, lists the remote files,
 * keeps the highest build of each package parsed from the file names, and queues those newer than
 * what is installed. Last, update walks that queue, asks the user according to the configured
 * policy, downloads each APK and hands it to the installer. The local version mark is written only
 * when nothing needs updating or the queue is worked through without an early return.
 */
package fox.core.version;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import fox.core.IProcess;
import fox.core.R;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.AlertDialog;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APK版本更新处理
 * 
 * <p>
 * 支持多个版本安装包扫描,并找出最新版本APK安装包,例如
 * 
 * apk/fox.test.main/fox.test.main-v1.0-1.apk<br>
 * apk/fox.test.main/fox.test.main-v1.0-2.apk<br>
 * apk/fox.test.main/fox.test.main-v2.0-3.apk
 * 
 * 以上fox.test.main-v2.0-3.apk将被选中
 * 
 */
public class ApkUpdateTask implements IUpdateTask {
	private static Logger logger = LoggerFactory.getLogger(ApkUpdateTask.class);
	/**
	 * Service path appended to the address for every request made to the file service.
	 */
	private static String FILE_SERVICE = "publicity/fileService";
	private String address, requestPath;
	private File saveFile;
	/**
	 * downloadUnitSize and downloadUnitCount start at -1; like largeFileSize, they are only stored
	 * and returned in this class.
	 */
	private long downloadUnitSize = -1, largeFileSize;
	private int downloadUnitCount = -1, timeout;
	/**
	 * necessary decides whether a failed non-main APK stops update; updatedRestart is only stored
	 * and returned.
	 */
	private boolean updatedRestart = false, necessary;
	/**
	 * Filled by resolve and read by check, which lists realRequestPath, so resolve must run before
	 * check.
	 */
	private String realRequestPath, fileType;
	/**
	 * version holds the remote mark text that check found to differ from the local one;
	 * saveVersion writes it out.
	 */
	private String version, markFileName;
	/**
	 * Filled by check with the APKs to install, then read by update and getNeedDownloadCount.
	 */
	private List<ApkInfo> downloadApkInfoList = new ArrayList<ApkInfo>();

	/**
	 * Defaults: necessary is true, the timeout is 1000*60*3 = 180000 ms, the large-file threshold
	 * is 5*1024*1024 = 5242880 bytes, and the mark file is version.json under both the remote path
	 * and the save directory.
	 */
	public ApkUpdateTask() {
		this.necessary = true;
		this.timeout = 1000 * 60 * 3;
		this.largeFileSize = 5 * 1024 * 1024;
		this.markFileName = "version.json";
	}

	public ApkUpdateTask(String address, String requestPath, File saveFile, int timeout, int batchDownloadThreshold) {
		this();
		this.address = address;
		this.requestPath = requestPath;
		this.saveFile = saveFile;
		this.timeout = timeout;

		// The main activity must already be set on FXPlatform when this constructor runs, since
		// its resources are read here.
		FXPlatform p = FXPlatform.getInstance();
		Activity mainActivity = p.getMainActivity();
		Resources r = mainActivity.getResources();
		r.getString(R.string.fox_core_version_mark_file);
	}

	/**
	 * 获得APK版本信息
	 */
	private ApkInfo getApkInfo(Context context, String packageName) {
		// Returns the installed package's versionCode and versionName, or null when the package
		// manager lookup throws (logged as a warning); check treats null as not installed.
		ApkInfo apkInfo = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			apkInfo = new ApkInfo();
			apkInfo.packageName = packageName;
			apkInfo.versionCode = pi.versionCode;
			apkInfo.versionName = pi.versionName;
		} catch (Exception e) {
			logger.warn("查找apk信息失败 packageName:" + packageName + " ,cause:" + e.getMessage());
			return null;
		}
		return apkInfo;
	}

	/**
	 * 下载并安装apk
	 */
	private UpdateStatus downloadAndInstall(Context context, ApkInfo apkInfo) {
		// The APK is stored in saveFile under its remote file name. A non-empty local copy is
		// reused when its MD5 matches the server's stamp, ignoring case; otherwise it is fetched
		// with a resumable download. Any exception leaves res false, which gives UPDATE_FAIL.
		File file = new File(saveFile, apkInfo.fileName);
		boolean res = false, exists = false, needDownload = true;
		String remoteMD5 = null, localMD5 = null;
		try {
			if (file.isFile() && file.length() > 0) {
				exists = true;
			}
			if (exists) {
				remoteMD5 = HttpRequester.getRemoteFileStamp(address, FILE_SERVICE, apkInfo.remotePath, timeout);
				localMD5 = MD5Util.digestMD5(file);
				// A null local digest keeps needDownload true, so the file is downloaded again.
				if (localMD5 != null) {
					if (localMD5.equalsIgnoreCase(remoteMD5)) {
						needDownload = false;
					}
				}
			}
			if (needDownload) {
				res = HttpRequester.breakpointDownload(address, FILE_SERVICE, apkInfo.remotePath, file, timeout, -1, null);
			} else {
				res = true;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		if (!res) {
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
		}
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		// The archive's own versionCode must equal the one parsed from its name; e.g.
		// fox.test.main-v2.0-3.apk must contain versionCode 3, or UPDATE_FAIL_AND_TIP is returned
		// so update can show the message.
		if (pi == null || pi.versionCode != apkInfo.versionCode) {
			String msg = "更新失败，APK版本信息不一致(" + apkInfo.packageName + ")";
			logger.warn(msg);
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL_AND_TIP, msg);
		} else {
			// A VIEW intent with the file URI and the APK MIME type goes to the platform
			// interface; SUCCESS is returned once the intent is handed over.
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("android.intent.action.VIEW");
			Uri data = Uri.fromFile(file);
			intent.setDataAndType(data, "application/vnd.android.package-archive");
			FXPlatform p = FXPlatform.getInstance();
			FXInterface fxInterface = p.getInterface();
			fxInterface.invoke(intent);
		}
		return new UpdateStatus(UpdateStatus.SUCCESS, "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fox.core.version.IUpdateTask#getRemoteVersion()
	 */
	@Override
	public String getRemoteVersion() throws Exception {
		// Returns null when requestPath/version.json is absent; otherwise its whole content,
		// decoded as UTF-8, is the version that check compares as an exact string.
		String versionFilePath = this.requestPath + "/" + this.markFileName;
		boolean exists = HttpRequester.isRemoteFileExists(this.address, FILE_SERVICE, versionFilePath, -1);
		if (!exists) {
			return null;
		}

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		HttpRequester.download(address, FILE_SERVICE, versionFilePath, byteOut, this.timeout, false);
		String version = byteOut.toString("UTF-8");
		return version;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fox.core.version.IUpdateTask#getLocalVersion()
	 */
	@Override
	public String getLocalVersion() throws Exception {
		// Reads saveFile/version.json through FileAccessor in 1024-byte chunks. A missing file
		// gives null, which never equals a non-null remote version.
		String versionFilePath = this.saveFile.getAbsolutePath() + "/" + this.markFileName;
		FileAccessor fileAccessor = FileAccessor.getInstance();
		File localVersionFile = fileAccessor.getFile(versionFilePath);
		if (localVersionFile.exists()) {
			InputStream in = null;
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				in = fileAccessor.openRawInputStream(localVersionFile);
				byte buffer[] = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					byteOut.write(buffer, 0, len);
				}
				String localVersion = byteOut.toString("UTF-8");
				return localVersion;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}

	private boolean saveVersion() {
		// False without writing when check set no new version, e.g. for a non-directory type or an
		// absent remote mark; any write error also gives false.
		if (this.version == null) {
			return false;
		}
		// Overwrites the local mark with the remote text, so the next check stops early until the
		// remote mark changes.
		String versionFilePath = this.saveFile.getAbsolutePath() + "/" + this.markFileName;
		FileAccessor fileAccessor = FileAccessor.getInstance();
		File localVersionFile = fileAccessor.getFile(versionFilePath);
		OutputStream out = null;
		try {
			out = fileAccessor.openRawOutputStream(localVersionFile);
			byte bytes[] = this.version.getBytes("UTF-8");
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	/**
	 * One APK, either parsed from a remote file name or read from the package manager. Equality
	 * compares packageName only, which lets check use indexOf to find an earlier build of the same
	 * package.
	 */
	private class ApkInfo {
		public String remotePath;
		public String fileName;
		public String packageName;
		public String versionName;
		public int versionCode;

		@Override
		public boolean equals(Object o) {
			ApkInfo other = (ApkInfo) o;
			if (this.packageName.equals(other.packageName)) {
				return true;
			}
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fox.core.version.IUpdateTask#resolve()
	 */
	@Override
	public UpdateStatus resolve() {
		if (logger.isDebugEnabled()) {
			logger.debug("解析资源 path:" + this.requestPath);
		}
		try {
			// Posts a form with app=resolvePath, the request path and the current VersionScope. On
			// HTTP 200 the JSON fields path (default empty) and type (default directory) are
			// stored for check. Any other code gives NOT_CONNECT, and an exception gives
			// UPDATE_FAIL.
			Map<String, String> header = new HashMap<String, String>();
			header.put("Content-Type", "application/x-www-form-urlencoded");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("app", "resolvePath");
			data.put("path", this.requestPath);
			data.put("scope", VersionScope.get());
			String requestAddress = this.address + "/" + FILE_SERVICE;
			HttpResponse rsp = HttpRequester.post(requestAddress, header, data, "UTF-8", -1, true);
			int code = rsp.getCode();
			if (code == 200) {
				byte bytes[] = rsp.getData();
				String s = new String(bytes, rsp.getEncoding());
				JSONObject jsonObject = JsonHelper.parser(s);
				this.realRequestPath = JsonHelper.getValue(jsonObject, "path", "");
				this.fileType = JsonHelper.getValue(jsonObject, "type", IUpdateTask.DIRECTORY);
			} else {
				String msg = String.format("resolve path fail code[%d]", code);
				logger.error(msg);
				return new UpdateStatus(UpdateStatus.NOT_CONNECT, msg);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
		}
		return new UpdateStatus(UpdateStatus.SUCCESS, "");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fox.core.version.IUpdateTask#check()
	 */
	@Override
	public UpdateStatus check() {
		if (logger.isDebugEnabled()) {
			logger.debug("检查APK版本是否需要更新 path:" + this.requestPath);
		}
		// Only the directory type compares version marks. Equal remote and local text ends check
		// with NOT_NEED_UPDATE before any listing; differing text is kept in version. With no
		// remote mark, or for other types, version stays unset and the listing alone decides.
		if (IUpdateTask.DIRECTORY.equals(this.fileType)) {
			try {
				String remoteVersion = getRemoteVersion();
				if (remoteVersion != null) {
					String localVersion = getLocalVersion();
					if (remoteVersion.equals(localVersion)) {
						return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "the same version");
					} else {
						this.version = remoteVersion;
					}
				}
			} catch (Exception ex) {
				String errorMsg = ex.getMessage();
				logger.error(errorMsg, ex);
				return new UpdateStatus(UpdateStatus.UPDATE_FAIL, errorMsg);
			}
		}
		String items[] = null;
		try {
			// Each item is a tab-separated line whose first field is "-" for a file and whose last
			// field is the remote path.
			items = HttpRequester.listRemoteFile(this.address, FILE_SERVICE, this.realRequestPath, "relative", this.timeout);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
		}
		if (items == null || items.length == 0) {
			logger.warn("服务器没有APK");
			// With nothing listed, the mark is saved so the next check can stop early.
			saveVersion();
			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "");
		}
		List<ApkInfo> apkInfoList = new ArrayList<ApkInfo>();
		for (int i = 0; i < items.length; i++) {
			// apk/fox.test.main/fox.test.main-v1.0-1.apk
			try {
				String remoteFilePath = items[i];
				String fields[] = StringUtil.split(items[i], "\t");
				if (fields.length == 0) {
					continue;
				}
				// 只支持文件
				if (!"-".equals(fields[0])) {
					continue;
				}
				ApkInfo apkInfo = new ApkInfo();
				// 获得remotePath
				apkInfo.remotePath = fields[fields.length - 1];
				// 去掉path，只剩文件名
				String name = apkInfo.remotePath;
				// A name that does not end in .apk, a path without "/", or a file name without "-"
				// throws. The catch below logs it and skips only that item; a number parseInt
				// cannot read is skipped the same way.
				if (!name.endsWith(".apk")) {
					throw new Exception("apk文件名格式错误 fileName:" + name);
				}
				int index = name.lastIndexOf("/");
				if (index == -1) {
					throw new Exception("apk文件名格式错误 fileName:" + name);
				}
				name = name.substring(index + 1);
				apkInfo.fileName = name;
				index = name.indexOf("-");
				if (index == -1) {
					throw new Exception("apk文件名格式错误 fileName:" + name);
				}
				// E.g. apk/fox.test.main/fox.test.main-v2.0-3.apk gives packageName fox.test.main
				// (before the first "-"). The text between the last "v" and the last "." is 2.0-3,
				// which splits at its first "-" into versionName 2.0 and versionCode 3.
				String packageName = name.substring(0, index);
				int endIndex = name.lastIndexOf(".");
				int startIndex = name.lastIndexOf("v");
				String versionAndCode = name.substring(startIndex + 1, endIndex);
				index = versionAndCode.indexOf("-");
				String versionName = versionAndCode.substring(0, index);
				int versionCode = Integer.parseInt(versionAndCode.substring(index + 1));
				apkInfo.packageName = packageName;
				apkInfo.versionCode = versionCode;
				apkInfo.versionName = versionName;
				// Keeps one entry per package. A later item replaces the listed one when its
				// versionCode is higher, or equal with a versionName that sorts higher as a
				// string; e.g. code 3 beats code 2, and at equal codes "2.0" beats "1.0". A
				// replaced entry moves to the end of the list.
				index = apkInfoList.indexOf(apkInfo);
				if (index != -1) {
					ApkInfo listed = apkInfoList.get(index);
					if (listed.versionCode < apkInfo.versionCode) {
						apkInfoList.remove(index);
						apkInfoList.add(apkInfo);
					} else if (listed.versionCode == apkInfo.versionCode) {
						if (listed.versionName.compareTo(apkInfo.versionName) < 0) {
							apkInfoList.remove(index);
							apkInfoList.add(apkInfo);
						}
					}
				} else {
					apkInfoList.add(apkInfo);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		// 检查是否需要更新下载
		int length = apkInfoList.size();
		// A listed APK is queued unless the installed package has a higher versionCode, or the
		// same code with a versionName that sorts equal or higher. A package that is not installed
		// is always queued.
		for (int i = 0; i < length; i++) {
			ApkInfo apkInfo = apkInfoList.get(i);
			FXPlatform p = FXPlatform.getInstance();
			Activity mainActivity = p.getMainActivity();
			ApkInfo localApkInfo = getApkInfo(mainActivity, apkInfo.packageName);
			boolean downloadApk = true;
			if (localApkInfo != null) {
				if (localApkInfo.versionCode > apkInfo.versionCode) {
					downloadApk = false;
				} else if (localApkInfo.versionCode == apkInfo.versionCode) {
					if (localApkInfo.versionName.compareTo(apkInfo.versionName) >= 0) {
						downloadApk = false;
					}
				}
			}
			if (downloadApk) {
				this.downloadApkInfoList.add(apkInfo);
			} else {
				String packageName = apkInfo.packageName;
				logger.info("APK[" + packageName + "],已经是最新版本，不需要更新");
			}
		}
		if (this.downloadApkInfoList.size() > 0) {
			return new UpdateStatus(UpdateStatus.NEED_UPDATE, "");
		} else {
			// With nothing to download, the mark is also saved.
			saveVersion();
			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fox.core.version.IUpdateTask#update(fox.core.IProcess)
	 */
	@Override
	public UpdateStatus update(IProcess processContext) {
		processContext.work("下载APK", 0);
		ConfigPreference pref = ConfigPreference.getInstance();
		// Policy from config key version/apkUpdatePolicy, default force. quiet installs without
		// asking, options offers update, ignore and exit, and any other value offers update and
		// exit. The dialog returns the type value of the chosen button.
		String updatePolicy = pref.getString("version", "apkUpdatePolicy", "force");
		FXPlatform p = FXPlatform.getInstance();
		Activity mainActivity = p.getMainActivity();
		String mainPackageName = mainActivity.getPackageName();
		int length = this.downloadApkInfoList.size();
		// Each APK advances progress by an equal share of 100; e.g. 4 queued APKs add 25 each.
		double taskWorkAmount = 100;
		if (length > 0) {
			taskWorkAmount = 100. / length;
			if (taskWorkAmount == 0) {
				taskWorkAmount = 1;
			}
		}
		for (int i = 0; i < length; i++) {
			ApkInfo apkInfo = this.downloadApkInfoList.get(i);
			// The main package is the running app itself. Installing it ends update with
			// SUCCESS_AND_EXIT, and any failure on it stops the loop.
			boolean isMainPackage = mainPackageName.equals(apkInfo.packageName);
			// 0表示更新，1表示忽略，2表示退出程序
			int res = 0;
			if (!updatePolicy.equals("quiet")) {
				int types[];
				String btns[];
				if (updatePolicy.equals("options")) {
					btns = new String[] { "更新", "忽略", "退出" };
					types = new int[] { 0, 1, 2 };
				} else {
					btns = new String[] { "更新", "退出" };
					types = new int[] { 0, 2 };
				}
				String msg = "检测到新版本，是否进行更新？";
				if (!isMainPackage) {
					msg += "(" + apkInfo.packageName + ")";
				}
				res = AlertDialog.show(mainActivity, "提示", msg, btns, types);
			}
			String s = String.format("APK更新(%s/%s)", (i + 1), length);
			processContext.work(s, taskWorkAmount);
			if (res == 0) {
				String msg = String.format("下载APK[%s]", apkInfo.packageName);
				logger.debug(msg);
				UpdateStatus status = downloadAndInstall(mainActivity, apkInfo);
				int code = status.getCode();
				if (code == UpdateStatus.SUCCESS) {
					if (isMainPackage) {
						// The version is saved by the check after the new APK is installed, not here,
						// where the user may still cancel the install.
						processContext.work("APK更新完成", 0);
						return new UpdateStatus(UpdateStatus.SUCCESS_AND_EXIT, "");
					}
				} else if (code == UpdateStatus.UPDATE_FAIL_AND_TIP) {
					processContext.work("APK更新失败", 0);
					String title = "提示";
					String btns[] = { "确定" };
					int types[] = { 0 };
					AlertDialog.show(mainActivity, title, status.getMessage(), btns, types);
					if (isMainPackage) {
						return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "");
					} else {
						if (this.getNecessary()) {
							return status;
						}
					}
				} else {
					// A download failure stops the loop for the main package or when necessary is
					// true; otherwise the next APK is tried.
					if (this.getNecessary() || isMainPackage) {
						return status;
					}
				}
			} else if (res == 1) {
				// Ignoring one APK still lets the loop finish and save the mark, so the next check
				// skips it until the remote mark changes.
				String infoMsg = String.format("APK[%s]忽略更新", apkInfo.packageName);
				logger.info(infoMsg);
			} else if (res == 2) {
				// Exit aborts the whole update with UPDATE_FAIL, and the mark is not saved.
				processContext.work("APK更新失败", 0);
				return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "");
			}
		}

		// Reached only when no early return happened.
		saveVersion();

		return new UpdateStatus(UpdateStatus.SUCCESS, "");
	}

	@Override
	public int getNeedDownloadCount() {
		return this.downloadApkInfoList.size();
	}

	@Override
	public long getNeedDownloadSize() {
		// Counts one unit per queued APK, not bytes.
		return this.downloadApkInfoList.size() * 1;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getRequestPath() {
		return requestPath;
	}

	@Override
	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}

	@Override
	public File getSaveFile() {
		return saveFile;
	}

	@Override
	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isUpdatedRestart() {
		return updatedRestart;
	}

	@Override
	public void setUpdatedRestart(boolean updatedRestart) {
		this.updatedRestart = updatedRestart;
	}

	@Override
	public boolean getNecessary() {
		return necessary;
	}

	@Override
	public void setNecessary(boolean necessary) {
		this.necessary = necessary;
	}

	@Override
	public void setDownloadUnitSize(long downloadUnitSize) {
		this.downloadUnitSize = downloadUnitSize;
	}

	@Override
	public long getDownloadUnitSize() {
		return this.downloadUnitSize;
	}

	@Override
	public void setDownloadUnitCount(int downloadUnitCount) {
		this.downloadUnitCount = downloadUnitCount;
	}

	@Override
	public int getDownloadUnitCount() {
		return this.downloadUnitCount;
	}

	@Override
	public void setLargeFileSize(long largeFileSize) {
		this.largeFileSize = largeFileSize;
	}

	@Override
	public long getLargeFileSize() {
		return this.largeFileSize;
	}
}
