/*
 * Maps path strings to files under the app's internal, cache, external and external cache
 * directories, and reads, writes, copies, deletes, encrypts and opens files there. Most
 * path-taking methods go through getFile, then constructAbsolutePath, then resolveInRoot, which
 * rejects a scoped path whose canonical form leaves its root. Content read and written with the
 * plain method names passes through SecurityInputStream and SecurityOutputStream, while the raw
 * variants use the bytes on disk as they are. One shared instance holds a lazily loaded
 * extension-to-MIME table that openFile and choose both use. Every root and resource lookup goes
 * through the main activity held by FXPlatform, so these methods depend on that activity being
 * available.
 */
package fox.core.resource;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.R;
import fox.core.resource.scope.Scope;
import fox.core.security.ICipher;
import fox.core.security.io.SecurityInputStream;
import fox.core.security.io.SecurityOutputStream;
import fox.core.util.PropertiesUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件读写相关的类，如读写文件、目录；创建、修改、删除目录；文件加密、解密等等核心功能
 */
public class FileAccessor {

	/**
	 * Logs the errors that are swallowed rather than rethrown: launch failures, MIME table loading
	 * and failed stream closes.
	 */
	private static Logger logger = LoggerFactory.getLogger(FileAccessor.class);

	// 文件操作实例，单例模式
	private static FileAccessor instance = new FileAccessor();

	// 文件编码
	private String encoding = "UTF-8";

	// 文件扩展名与MIME类型映射表
	private Map<String, String> mimeTypeMap;

	/**
	 * Private, so the eagerly created instance returned by getInstance is the only one, and its
	 * mimeTypeMap cache is shared by all callers.
	 */
	private FileAccessor() {
	}

	/**
	 * 获取文件访问器
	 * 
	 * @return
	 */
	public static FileAccessor getInstance() {
		return instance;
	}

	/**
	 * The activity is looked up from FXPlatform on each call rather than cached, so every root
	 * below reflects the current main activity.
	 */
	private Context getContext() {
		FXPlatform app = FXPlatform.getInstance();
		Context context = app.getMainActivity();
		return context;
	}

	/**
	 * 返回本地目录
	 * 
	 * @return
	 */
	public String getLocalRoot() {
		// Returns the internal files root itself; unlike the scoped path methods, no relative part
		// is joined and no root check runs.
		Context context = this.getContext();
		// 本地存储的根目录
		File rootFile = context.getFilesDir();
		String rootPath = rootFile.getAbsolutePath();
		return rootPath;
	}

	/**
	 * 返回本地缓存目录
	 * 
	 * @return
	 */
	public String getLocalCacheRoot() {
		Context context = this.getContext();
		// 本地缓存存储的根目录
		File cacheRootFile = context.getCacheDir();
		String cacheRootPath = cacheRootFile.getAbsolutePath();
		return cacheRootPath;
	}

	/**
	 * 返回外部存储目录
	 * 
	 * @return
	 */
	public String getLocalExtRoot() {
		// 外部存储的绝对文件路径
		File extRootFile = this.getContext().getExternalFilesDir("");
		String extRootPath = extRootFile.getAbsolutePath();

		return extRootPath;
	}

	/**
	 * 返回外部存储缓存目录
	 * 
	 * @return
	 */
	public String getLocalExtCacheRoot() {
		// Together with getLocalExtRoot, this root is used by needApplyExtStoragePermission to
		// exempt the app's own external directories.
		Context context = this.getContext();
		// 外部缓存根目录
		File extCacheRootFile = context.getExternalCacheDir();
		String extCacheRootPath = extCacheRootFile.getAbsolutePath();
		return extCacheRootPath;
	}

	/**
	 * 获取默认的存储根目录
	 * 
	 */
	public String getDefaultRoot() {
		String defaultRootPath;

		// The string resource chooses which root receives relative paths that carry no scope
		// prefix in constructAbsolutePath.
		Context context = this.getContext();
		// 获取用户配置存储的默认根目录
		String storageDefaultRoot = context.getResources().getString(R.string.fox_core_default_origin);
		// Scopes are tested in a fixed order: Local, LocalCache, LocalExt, LocalExtCache. The
		// first match wins, and any unmatched value falls back to the internal files root.
		if (Scope.LocalScope.match(storageDefaultRoot)) {
			// Scope=Local，本地存储
			// 本地存储的根目录
			File fileRoot = context.getFilesDir();
			defaultRootPath = fileRoot.getAbsolutePath();
		} else if (Scope.LocalCacheScope.match(storageDefaultRoot)) {
			// Scope=LocalCache，本地缓存存储
			// 本地缓存存储的根目录
			File cacheRoot = context.getCacheDir();
			defaultRootPath = cacheRoot.getAbsolutePath();
		} else if (Scope.LocalExtScope.match(storageDefaultRoot)) {
			// Scope=LocalExt，外部存储
			// 外部存储的绝对文件路径
			File extFileRoot = context.getExternalFilesDir("");
			defaultRootPath = extFileRoot.getAbsolutePath();
		} else if (Scope.LocalExtCacheScope.match(storageDefaultRoot)) {
			// Scope=LocalExtCache，外部缓存存储
			// 外部缓存根目录
			File extCacheRoot = context.getExternalCacheDir();
			defaultRootPath = extCacheRoot.getAbsolutePath();
		} else {
			// 出错默认返回本地存储的绝对文件路径
			File fileRoot = context.getFilesDir();
			defaultRootPath = fileRoot.getAbsolutePath();
		}

		return defaultRootPath;
	}

	/**
	 * 将路径中的\替换为/，并去掉首尾的/
	 * 
	 * @return
	 */
	public String formatPath(String path) {
		// Backslashes become slashes first so both separator styles are trimmed alike; for example
		// \docs\a.txt\ becomes docs/a.txt. Doubled slashes inside the path are kept.
		String result = path.replace('\\', '/');
		// The loops strip any number of leading or trailing slashes; a string of only slashes ends
		// up empty, and the length checks stop the loop there.
		while (result.length() > 0 && result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.length() > 0 && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	/**
	 * 构造带Scope的相对路径在File中的绝对路径
	 * 
	 * @param srcPath
	 *            带Scope的相对路径
	 * @return
	 */
	public String constructAbsolutePath(String srcPath) {
		String absolutePath;

		Context context = this.getContext();

		if (Scope.LocalScope.match(srcPath)) {
			// 本地存储
			String protocol = Scope.LocalScope.getProtocol();
			// Removes as many characters as the protocol string has, then normalises the rest and
			// joins it under that scope's root with the containment check.
			String relatePath = srcPath.substring(protocol.length());
			// 格式化相对路径
			relatePath = this.formatPath(relatePath);

			// 本地存储的根目录
			File fileRoot = context.getFilesDir();
			absolutePath = this.resolveInRoot(fileRoot, relatePath);
		} else if (Scope.LocalCacheScope.match(srcPath)) {
			// 本地缓存存储
			String protocol = Scope.LocalCacheScope.getProtocol();
			String relatePath = srcPath.substring(protocol.length());
			// 格式化相对路径
			relatePath = this.formatPath(relatePath);

			// 本地缓存存储的根目录
			File cacheRoot = context.getCacheDir();
			absolutePath = this.resolveInRoot(cacheRoot, relatePath);

		} else if (Scope.LocalExtScope.match(srcPath)) {
			// 外部存储
			String protocol = Scope.LocalExtScope.getProtocol();
			String relatePath = srcPath.substring(protocol.length());
			// 格式化相对路径
			relatePath = this.formatPath(relatePath);

			// 外部存储的文件根目录
			File extFileRoot = context.getExternalFilesDir("");
			absolutePath = this.resolveInRoot(extFileRoot, relatePath);
		} else if (Scope.LocalExtCacheScope.match(srcPath)) {
			// 外部存储缓存
			String protocol = Scope.LocalExtCacheScope.getProtocol();
			String relatePath = srcPath.substring(protocol.length());
			// 格式化相对路径
			relatePath = this.formatPath(relatePath);

			// 外部存储缓存的根目录
			File extCacheRoot = context.getExternalCacheDir();
			absolutePath = this.resolveInRoot(extCacheRoot, relatePath);
		} else if (srcPath.startsWith("file:///")){
			String protocol = "file:///";
			String relatePath = srcPath.substring(protocol.length());
			// 格式化相对路径
			relatePath = this.formatPath(relatePath);

			absolutePath = "/" + relatePath;
		}else {
			// 若没有指定的存储域，首先判断是否根目录开始
			int index = srcPath.indexOf("/");
			// A path starting with / is returned unchanged, with no formatting and no root check;
			// any other unscoped path, such as a/b.txt, is placed under getDefaultRoot().
			if (index == 0) {
				// 从/开始即为绝对路径
				absolutePath = srcPath;
				return absolutePath;
			} else {
				// 格式化相对路径
				srcPath = this.formatPath(srcPath);

				// 使用默认存储域
				String defaultRoot = getDefaultRoot();
				absolutePath = this.resolveInRoot(new File(defaultRoot), srcPath);
			}
		}
		return absolutePath;
	}

	/**
	 * 拼接存储域根目录与相对路径，并确认结果位于根目录之内
	 * 
	 * @param root
	 * @param relatePath
	 * @return
	 */
	private String resolveInRoot(File root, String relatePath) {
		// The returned string is the plain joined path, but the check compares canonical forms, so
		// .. segments and symbolic links are resolved first. For example, with root /data/files,
		// ../x canonicalises to /data/x, which neither equals the base nor starts with
		// /data/files/, so it is rejected. An empty relative part gives root plus a slash, which
		// canonicalises to the root and is accepted.
		String rootPath = root.getAbsolutePath();
		String absolutePath = rootPath + "/" + relatePath;
		try {
			String base = root.getCanonicalPath();
			String target = new File(absolutePath).getCanonicalPath();
			// Adding the separator before the prefix test stops a sibling such as /data/files2
			// from passing as if it were inside /data/files.
			if (!target.equals(base) && !target.startsWith(base + File.separator)) {
				throw new IllegalArgumentException("path[" + relatePath + "] is outside of " + rootPath);
			}
		} catch (IOException e) {
			// Canonicalisation errors are reported as the same unchecked exception, so callers see
			// one failure type for any rejected path.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return absolutePath;
	}

	/**
	 * 创建多级目录
	 * 
	 * @param path
	 *            指定了存储域的相对路径
	 * @return
	 */
	public boolean mkdirs(String path) {
		boolean result = false;

		// 获取存储的文件
		File file = this.getFile(path);
		// An existing regular file gives false without trying. An existing directory also gives
		// false, because File.mkdirs returns false when nothing new was made.
		if (file.isFile()) {
			// 已存在同名文件
			return result;
		}

		result = file.mkdirs();

		return result;
	}

	/**
	 * 创建单级目录
	 * 
	 * @param path
	 *            指定了存储域的相对路径
	 * @return
	 */
	public boolean mkdir(String path) {
		boolean result = false;
		// 获取存储的文件
		File file = this.getFile(path);
		// Unlike mkdirs, this creates only the last level, so it returns false when the parent
		// directory is missing.
		if (file.isFile()) {
			// 已存在同名文件
			return result;
		}

		result = file.mkdir();

		return result;
	}

	/**
	 * 创建一个文件,若父目录不存在，则会创建相应的父目录
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public File createNewFile(String path) throws IOException {
		File file = this.getFile(path);
		File parent = file.getParentFile();
		// Missing parent directories are made first. An existing file is returned untouched and is
		// not truncated.
		if (!parent.isDirectory()) {
			parent.mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 判断文件/目录是否存在
	 * 
	 * @param path
	 * @return
	 */
	public boolean exists(String path) {
		// These predicates resolve through getFile, so a scoped path that leaves its root throws
		// IllegalArgumentException instead of returning false.
		File file = this.getFile(path);
		boolean result = file.exists();
		return result;
	}

	/**
	 * 判断路径是否是目录
	 * 
	 * @param path
	 * @return
	 */
	public boolean isDirectory(String path) {
		File file = this.getFile(path);
		boolean result = file.isDirectory();
		return result;
	}

	/**
	 * 判断路径是否是文件
	 * 
	 * @param path
	 * @return
	 */
	public boolean isFile(String path) {
		File file = this.getFile(path);
		boolean result = file.isFile();
		return result;
	}

	/**
	 * 根据相对路径获取文件对象
	 * 
	 * @param path
	 * @return
	 */
	public File getFile(String path) {
		// Most path-string methods in this class reach the file system through here, so the scope
		// rules and the root check live in constructAbsolutePath.
		String absolutePath = this.constructAbsolutePath(path);
		File file = new File(absolutePath);
		return file;
	}

	/**
	 * 根据相对路径和Scope获取绝对文件路径
	 * 
	 * @param path
	 * @param scope
	 * @return
	 * @throws IOException
	 */
	public String constructAbsolutePath(String path, Scope scope) throws IOException {
		Context context = this.getContext();
		String absolutePath;
		if (Scope.LocalScope.equals(scope)) {
			// 格式化相对路径
			String relatePath = this.formatPath(path);

			// 本地存储的根目录
			File fileRoot = context.getFilesDir();
			absolutePath = this.resolveInRoot(fileRoot, relatePath);
		} else if (Scope.LocalCacheScope.equals(scope)) {
			// 格式化相对路径
			String relatePath = this.formatPath(path);

			// 本地缓存存储的根目录
			File cacheRoot = context.getCacheDir();
			absolutePath = this.resolveInRoot(cacheRoot, relatePath);

		} else if (Scope.LocalExtScope.equals(scope)) {
			// 格式化相对路径
			String relatePath = this.formatPath(path);

			// 外部存储的文件根目录
			File extFileRoot = context.getExternalFilesDir("");
			absolutePath = this.resolveInRoot(extFileRoot, relatePath);
		} else if (Scope.LocalExtCacheScope.equals(scope)) {
			// 格式化相对路径
			String relatePath = this.formatPath(path);

			// 外部存储缓存的根目录
			File extCacheRoot = context.getExternalCacheDir();
			absolutePath = this.resolveInRoot(extCacheRoot, relatePath);
		} else {
			throw new IOException("scope is no defined");
		}

		return absolutePath;
	}

	/**
	 * 将相对指定的存储域的路径转换为存储域的绝对路径。PS：如果没有提供scopes，则依次检测
	 * {@link Scope#LocalScope}、{@link Scope#LocalExtScope}、
	 * {@link Scope#LocalCacheScope}、{@link Scope#LocalExtCacheScope}，
	 * 哪个存储域的指定路径被文件存在，则返回该存储域上的绝对路径；如果都不存在，则返回LocalScope存储域内的路径。
	 * 
	 * @param path
	 *            存储域内的路径
	 * @param scopes
	 *            指定的存储域列表
	 * @return
	 * @throws IOException
	 */
	public File getFile(String path, Scope[] scopes) throws IOException {
		File file;

		String absolutePath;
		// A null array means searching all four scopes. An empty array skips the loop and goes
		// straight to the Local fallback.
		if (Objects.isNull(scopes)) {
			scopes = new Scope[] { Scope.LocalScope, Scope.LocalExtScope, Scope.LocalCacheScope,
					Scope.LocalExtCacheScope };
		}

		// Order matters here: the first scope where the path exists wins, so a file present in
		// both Local and LocalExt resolves to Local under the default order.
		for (int i = 0; i < scopes.length; i++) {
			absolutePath = this.constructAbsolutePath(path, scopes[i]);
			file = new File(absolutePath);
			if (file.exists()) {
				// 找到第一个存在文件的指定
				return file;
			}
		}

		// 如果没有找到存在的文件则返回Local存储域内的文件绝对路径
		absolutePath = this.constructAbsolutePath(path, Scope.LocalScope);
		// When nothing exists, the Local path is built again even if Local was already searched,
		// so callers still get a non-null File to create.
		file = new File(absolutePath);

		return file;
	}

	/**
	 * 使用对应的应用程序打开文件
	 * 
	 * @param path
	 */
	public boolean openFile(String path) {
		File file = this.getFile(path);
		boolean result = this.openFile(file);

		return result;
	}

	/**
	 * 使用对应的应用程序打开文件
	 * 
	 * @param file
	 */
	public boolean openFile(File file) {

		// Directories and missing paths return false before any intent is built.
		if (!file.isFile()) {
			return false;
		}

		// 获取文件扩展名的mimetype，默认是文件类型*/*
		String mimeType = getMIMEType(file);

		Intent intent = this.getIntentByMimeType(file, mimeType);

		FXInterface fxInterface = FXPlatform.getInstance().getInterface();
		try {
			// Launch failures are logged and turned into false rather than thrown to the caller.
			fxInterface.invoke(intent);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * 读取指定MIME类型的Intent
	 * 
	 * @param mimeType
	 *            Multipurpose Internet Mail Extensions
	 * @return
	 */
	private Intent getIntentByMimeType(File file, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Uri data = Uri.fromFile(file);
		// From Android 7.0 a file:// URI may not leave the app: the viewer gets a content URI it may read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Context context = this.getContext();
			// The authority is the package name plus .fileprovider, so a provider with that
			// authority must be declared and must expose the file's directory; otherwise
			// getUriForFile throws.
			data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		// Data and type are set in one call because setData and setType each clear the other
		// field.
		intent.setDataAndType(data, mimeType);
		return intent;
	}

	/**
	 * 根据扩展名获取其MIME类型
	 * 
	 * @param suffixs
	 * @return
	 */
	private String getMIMEType(String[] suffixs) {
		String mimeType = "*/*";
		if (Objects.isNull(suffixs) || suffixs.length == 0) {
			return mimeType;
		}

		StringBuilder mimeTypes = new StringBuilder();
		for (int i = 0; i < suffixs.length; i++) {
			String suffix = suffixs[i];
			// 文件扩展名与MIME类型映射表为空时
			if (Objects.isNull(this.mimeTypeMap)) {
				// 获取资源
				Resources resources = this.getContext().getResources();

				// 首先加载文件扩展名映射文件
				String mimeTypeFile = resources.getString(R.string.fox_core_mimeType_file);

				// 加载文件类型映射表
				try {
					// The first source is a file named by a string resource and resolved through
					// getFile, so a table stored in app storage is used before the bundled raw
					// resource.
					File file = this.getFile(mimeTypeFile);
					if (file.exists()) {
						this.mimeTypeMap = PropertiesUtil.load(file, encoding);
					}
				} catch (Exception e) {
					// A failure here is only logged; the bundled raw resource below is then tried.
					logger.error(e.getMessage(), e);
				}

				// 文件扩展名与MIME类型映射表
				if (Objects.isNull(this.mimeTypeMap)) {
					// 获取数据流
					InputStream in = null;
					try {
						// 从Resources加载文件后缀名和ContentType的映射
						in = resources.openRawResource(R.raw.mimetype_mapping);
						// 读取映射
						this.mimeTypeMap = PropertiesUtil.load(in, encoding);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					} finally {
						// The stream is closed quietly, so a close failure cannot discard a table
						// that has already loaded.
						if (Objects.nonNull(in)) {
							try {
								in.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}

			String momentMimeType = null;
			if (Objects.nonNull(this.mimeTypeMap)) {
				// The lookup is an exact map key match on the suffix string, so letter case must
				// match the table's keys.
				momentMimeType = this.mimeTypeMap.get(suffix);
			}
			if (Objects.isNull(momentMimeType)) {
				momentMimeType = "*/*";
			}

			if (mimeTypes.length() > 0) {
				mimeTypes.append(";");
			}
			mimeTypes.append(momentMimeType);
		}
		mimeType = mimeTypes.toString();
		return mimeType;
	}

	/**
	 * 根据文件扩展名获取其MIME类型
	 * 
	 * @param file
	 * @return
	 */
	private String getMIMEType(File file) {
		String name = file.getName();
		int index = name.lastIndexOf(".");
		// No dot, or a trailing dot as in "report.", means there is no extension. For
		// "archive.tar.gz" the last dot is used, so the suffix is gz.
		if (index == -1 || index == name.length() - 1) {
			// 没有文件扩展名
			// 默认返回文件类型
			return "*/*";
		}

		// 文件扩展名
		String fileExt = name.substring(index + 1);
		String mimeType = this.getMIMEType(new String[] { fileExt });

		return mimeType;
	}

	/**
	 * 读取底层文件
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public InputStream openInputStream(File file) throws IOException {
		InputStream in;
		// Checks existence first so the error names the absolute path. Reads pass through
		// SecurityInputStream over a buffered file stream, the counterpart of openOutputStream's
		// SecurityOutputStream.
		if (file.exists() == false) {
			String absolutePath = file.getAbsolutePath();
			throw new IOException("file[" + absolutePath + "]not exist");
		}

		in = new SecurityInputStream(new BufferedInputStream(new FileInputStream(file)));

		return in;
	}

	/**
	 * 向底层写入数据
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public OutputStream openOutputStream(File file) throws IOException {
		OutputStream out;
		File parent = file.getParentFile();
		// A missing parent is created. Otherwise any existing target is deleted first, recursively
		// if it is a directory, so writing starts from a fresh file.
		if (!parent.isDirectory()) {
			parent.mkdirs();
		} else {
			this.deleteFile(file);
		}
		out = new SecurityOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

		return out;
	}

	/**
	 * 读取非加密的底层文件
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public InputStream openRawInputStream(File file) throws IOException {
		InputStream in;
		// Same checks as openInputStream but without the security wrapper, so the caller gets the
		// bytes exactly as stored.
		if (file.exists() == false) {
			String msg = String.format("file[%s] not exist", file.getAbsolutePath());
			throw new IOException(msg);
		}
		in = new BufferedInputStream(new FileInputStream(file));
		return in;
	}

	/**
	 * 向非加密底层写入数据
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public OutputStream openRawOutputStream(File file) throws IOException {
		OutputStream out;
		// Same parent handling and pre-delete as openOutputStream, but the bytes are written with
		// no security wrapper.
		File parent = file.getParentFile();
		if (!parent.isDirectory()) {
			parent.mkdirs();
		} else {
			this.deleteFile(file);
		}
		out = new BufferedOutputStream(new FileOutputStream(file));
		return out;
	}

	/**
	 * 读取文件内容返回Base64编码后的字符串
	 * 
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	public String getContentAsBase64(String filePath) throws IOException {
		byte[] bytes = this.getContentAsBytes(filePath);
		// NO_WRAP produces a single line with no inserted line breaks, matching the NO_WRAP flag
		// used for decoding in setContentAsBase64.
		String content = Base64.encodeToString(bytes, Base64.NO_WRAP);
		return content;
	}

	/**
	 * 读取文件内容返回字符串
	 * 
	 * @param filePath
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public String getContentAsString(String filePath, String encoding) throws IOException {
		byte[] bytes = this.getContentAsBytes(filePath);
		// Bytes come from getContentAsBytes, so the text is decoded from the security stream's
		// output, not from the raw file bytes.
		String content = new String(bytes, encoding);
		return content;
	}

	/**
	 * 读取文件内容返回字符串
	 * 
	 * @param file
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	public String getContentAsString(File file, String encoding) throws IOException {
		byte[] bytes = this.getContentAsBytes(file);
		String content = new String(bytes, encoding);
		return content;
	}

	/**
	 * 读取文件内容返回字节流
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte[] getContentAsBytes(String filePath) throws IOException {
		File file = this.getFile(filePath);
		return this.getContentAsBytes(file);
	}

	/**
	 * 读取文件内容返回字节流
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public byte[] getContentAsBytes(File file) throws IOException {
		byte[] bytes;

		// 写入缓冲
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// 数据输入流
		InputStream in = null;
		// The whole file is collected in memory through a 1 KB buffer. For a missing file,
		// openInputStream throws before in is set, so the finally block has nothing to close.
		try {
			// 打开输入流
			in = this.openInputStream(file);

			// 读入缓冲区
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				byteOut.write(buffer, 0, len);
			}
		} finally {
			// 关闭输入流
			if (Objects.nonNull(in)) {
				in.close();
			}
		}
		bytes = byteOut.toByteArray();

		return bytes;
	}

	/**
	 * 读取非加密的文件内容返回字节流
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public byte[] getRawContentAsBytes(File file) throws IOException {
		byte[] bytes;

		// 写入缓冲
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// 数据输入流
		InputStream in = null;
		// Same loop as getContentAsBytes but through openRawInputStream, so the result is the
		// file's stored bytes.
		try {
			// 打开输入流
			in = this.openRawInputStream(file);

			// 读入缓冲区
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				byteOut.write(buffer, 0, len);
			}
		} finally {
			// 关闭输入流
			if (Objects.nonNull(in)) {
				in.close();
			}
		}
		bytes = byteOut.toByteArray();

		return bytes;
	}

	/**
	 * 将字符串内容经过Base64解码写入相对路径指定的文件
	 * 
	 * @param filePath
	 * @param content
	 * @throws IOException
	 */
	public void setContentAsBase64(String filePath, String content) throws IOException {
		// Decoding uses the same NO_WRAP flag as getContentAsBase64; the decoded bytes are then
		// written through the security stream.
		byte[] bytes = Base64.decode(content, Base64.NO_WRAP);
		this.setContentAsBytes(filePath, bytes);
	}

	/**
	 * 指定编码的写入相对路径指定的文件
	 * 
	 * @param filePath
	 * @param content
	 * @param encoding
	 * @throws IOException
	 */
	public void setContentAsString(String filePath, String content, String encoding) throws IOException {
		File file = this.getFile(filePath);
		// Encodes with the caller's charset name; an unknown name throws
		// UnsupportedEncodingException before anything on disk changes.
		byte[] bytes = content.getBytes(encoding);
		this.setContentAsBytes(file, bytes);
	}

	/**
	 * 指定编码的写入指定的文件
	 * 
	 * @param file
	 * @param content
	 * @param encoding
	 * @throws IOException
	 */
	public void setContentAsString(File file, String content, String encoding) throws IOException {
		byte[] bytes = content.getBytes(encoding);
		this.setContentAsBytes(file, bytes);
	}

	/**
	 * 写入文件内容
	 * 
	 * @param filePath
	 * @param content
	 * @throws IOException
	 */
	public void setContentAsBytes(String filePath, byte[] content) throws IOException {
		File file = this.getFile(filePath);
		this.setContentAsBytes(file, content);
	}

	/**
	 * 写入文件内容
	 * 
	 * @param file
	 * @param content
	 * @throws IOException
	 */
	public void setContentAsBytes(File file, byte[] content) throws IOException {
		// 打开输出流
		OutputStream out = null;
		try {
			// openOutputStream deletes any existing target before writing, so after a failed write
			// the earlier content is no longer there.
			out = this.openOutputStream(file);

			// 写入输出流
			out.write(content);

			// 刷新到磁盘
			out.flush();

		} finally {
			// A failure while closing is logged and not rethrown, so data that was already written
			// and flushed is not reported as a failed write.
			if (Objects.nonNull(out)) {
				try {
					// 关闭文件输出流
					out.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 写入非加密的文件内容
	 * 
	 * @param file
	 * @param content
	 * @throws IOException
	 */
	public void setRawContentAsBytes(File file, byte[] content) throws IOException {
		// 打开输出流
		OutputStream out = null;
		try {
			// Same write sequence as setContentAsBytes, but through openRawOutputStream, so the
			// bytes land on disk exactly as given.
			out = this.openRawOutputStream(file);

			// 写入输出流
			out.write(content);

			// 刷新到磁盘
			out.flush();

		} finally {
			if (Objects.nonNull(out)) {
				try {
					// 关闭文件输出流
					out.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 返回文件/目录最后修改时间,路径指定存储域
	 * 
	 * @param path
	 * @return
	 */
	public long lastModified(String path) {
		File file = this.getFile(path);
		// File.lastModified returns 0 when the file does not exist.
		long time = file.lastModified();
		return time;
	}

	/**
	 * 设置文件/目录最后修改时间，路径指定存储域
	 * 
	 * @param path
	 * @param time
	 * @return
	 */
	public boolean setLastModified(String path, long time) {
		boolean result;
		File file = this.getFile(path);
		result = file.setLastModified(time);
		return result;
	}

	/**
	 * 返回文件的长度，路径指定存储域
	 * 
	 * @param path
	 * @return
	 */
	public long length(String path) {
		File file = this.getFile(path);
		// File.length returns 0 for a missing file.
		long length = file.length();
		return length;
	}

	/**
	 * 删除文件/目录，路径指定存储域
	 * 
	 * @param path
	 * @return
	 */
	public boolean delete(String path) {
		boolean result;

		File file = this.getFile(path);
		// A missing path returns false without calling deleteFile.
		if (file.exists() == false) {
			return false;
		}

		result = this.deleteFile(file);

		return result;
	}

	/**
	 * 删除文件
	 * 
	 * @param file
	 * @return
	 */
	public boolean deleteFile(File file) {
		boolean result = false;

		if (file.isFile()) {
			result = this.deleteFileSafely(file);
		} else if (file.isDirectory()) {
			// 获取目录下所有文件
			File[] files = file.listFiles();
			// Children are deleted depth-first because a non-empty directory cannot be removed.
			// Their own results are ignored, and only the directory's deletion sets the result.
			for (File f : files) {
				this.deleteFile(f);
			}

			result = this.deleteFileSafely(file);
		}

		// A path that is neither a file nor a directory gives false.
		return result;
	}

	/**
	 * 安全删除文件
	 * 
	 * @param file
	 * @return
	 */
	public boolean deleteFileSafely(File file) {
		boolean result = false;

		if (Objects.nonNull(file)) {
			// 对文件改名
			String tmpPath = file.getAbsolutePath() + System.currentTimeMillis();
			File tmpFile = new File(tmpPath);
			file.renameTo(tmpFile);

			// 删除文件
			result = tmpFile.delete();
		}

		return result;
	}

	/**
	 * 返回指定路径下的所有文件列表，路径指定存储域
	 * 
	 * @param path
	 * @return
	 */
	public File[] listFiles(String path) {
		File file = this.getFile(path);
		// A missing path returns null, and an existing regular file also gives null through
		// File.listFiles.
		if (!file.exists()) {
			return null;
		}
		File[] files = file.listFiles();
		return files;
	}

	/**
	 * 复制文件，路径指定存储域
	 * 
	 * @param srcPath
	 * @param destPath
	 * @throws Exception
	 */
	public void copy(String srcPath, String destPath) throws Exception {
		// 源文件
		File srcFile = this.getFile(srcPath);

		// 目的文件
		File destFile = this.getFile(destPath);

		this.copy(srcFile, destFile);

	}

	/**
	 * 复制文件
	 * 
	 * @param srcFile
	 * @param targetFile
	 * @throws Exception
	 */
	public void copy(File srcFile, File targetFile) throws Exception {
		// Passing -1 for both means copying from byte 0 for the whole length of the source.
		this.copy(srcFile, targetFile, -1, -1);
	}

	/**
	 * 复制文件
	 * 
	 * @param srcFile
	 * @param targetFile
	 * @param offset
	 *            srcFile开始位置，-1表示0
	 * @param length
	 *            srcFile的读取长度，-1表示整文件
	 * @throws Exception
	 */
	public void copy(File srcFile, File targetFile, long offset, long length) throws Exception {
		File parentDir = targetFile.getParentFile();
		// A missing parent is created; otherwise any existing target is deleted first. Bytes are
		// copied as stored, with no security stream, so an encrypted file keeps its stored form.
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		} else {
			this.deleteFile(targetFile);
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null, outChannel = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(targetFile);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			// The -1 values are replaced here. For example, offset 100 with length -1 on a
			// 1000-byte file requests 1000 bytes from position 100; transferTo stops at end of
			// file, so 900 bytes are copied.
			if (offset == -1) {
				offset = 0;
			}
			if (length == -1) {
				length = srcFile.length();
			}

			inChannel.transferTo(offset, length, outChannel);
		} finally {
			// Each channel and stream is closed in its own try, so one failing close does not skip
			// the others.
			if (Objects.nonNull(inChannel)) {
				try {
					inChannel.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (Objects.nonNull(outChannel)) {
				try {
					outChannel.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

			if (Objects.nonNull(in)) {
				try {
					in.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
			if (Objects.nonNull(out)) {
				try {
					out.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 选择文件
	 * 
	 * @param path
	 * @param suffixs
	 *            文件后缀名，如txt等
	 * @param callbackContext
	 *            回调监听
	 */
	public void choose(String path, String[] suffixs, ICallback callbackContext) {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The semicolon-joined MIME string from getMIMEType becomes the picker's type filter.
		String mimeTypes = getMIMEType(suffixs);
		intent.setType(mimeTypes);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		FXInterface fxInterface = FXPlatform.getInstance().getInterface();

		// The request code obtained from the interface ties the picker's result back to this
		// listener.
		int requestCode = fxInterface.getRequestCode();

		FXIntentListener listener = new FXIntentListener() {

			@Override
			public void handleResult(int requestCode, int resultCode, Intent data) {
				// The intent data is read only on RESULT_OK. Result codes other than OK and
				// CANCELED produce no callback.
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = data.getData();

					// Get the path
					Context context = FXPlatform.getInstance().getMainActivity();
					// FileUtils.getPath turns the returned URI into a path string; a null result
					// is reported as ERROR.
					String path = FileUtils.getPath(context, uri);
					// 处理文件
					if (Objects.nonNull(path)) {
						callbackContext.callback(ICallback.SUCCESS, path);
					} else {
						callbackContext.callback(ICallback.ERROR, "文件解析失败");
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					// 取消
					callbackContext.callback(ICallback.CANCEL, "取消选择");
				}
			}
		};
		try {
			fxInterface.invoke(requestCode, intent, listener);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// A launch failure still reaches the caller as ERROR with the exception message.
			callbackContext.callback(ICallback.ERROR, e.getMessage());
		}
	}

	/**
	 * 检测是否需要申请访问外部存储的权限
	 * 
	 * @param path
	 *            存储地址
	 * @return
	 */
	public boolean needApplyExtStoragePermission(String path) {
		boolean needPermission = false;

		// The app's own external files and external cache directories return false first. Other
		// paths under the shared external storage root return true, and anything else, such as
		// internal storage, returns false. The check is a plain string prefix test, so the path
		// must already be absolute.
		String temp = this.getLocalExtRoot();
		if (path.startsWith(temp)) {
			return needPermission;
		}

		temp = this.getLocalExtCacheRoot();
		if (path.startsWith(temp)) {
			return needPermission;
		}

		String extStoragePath = Environment.getExternalStorageDirectory().getPath();
		if (path.startsWith(extStoragePath)) {
			needPermission = true;
		}

		return needPermission;
	}

	/**
	 * 动态申请SD卡存储的权限
	 * 
	 * @param callbackContext
	 */
	public void applyExtStoragePermission(ICallback callbackContext) {

		PermissionCallback permissionCallback = new PermissionCallback() {

			@Override
			public void onPermissionGranted(String[] permissionNames) {
				callbackContext.callback(ICallback.SUCCESS, "success");
			}

			@Override
			public void onPermissionDeclined(String[] permissionNames) {
				callbackContext.callback(ICallback.ERROR, "无权限访问存储");
			}
		};

		// Write and read permissions are requested together; the callback gets SUCCESS when they
		// are granted and ERROR when they are declined.
		String[] permNames = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE };
		String tips = "APP需要赋予访问存储的权限，不开启将无法正常工作！";
		PermissionHelper.requestPermissions(permNames, tips, permissionCallback);
	}

	/**
	 * 对文件进行加密
	 * 
	 * @param srcFile
	 *            源文件
	 * @param targetFile
	 *            加密后的文件
	 * @return
	 * @throws IOException
	 */
	public boolean encryptFile(File srcFile, File targetFile) throws IOException {

		boolean result = false;
		// 写入缓冲
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// 原文件输入流
		BufferedInputStream in = null;
		// The source and target are used directly, not through scoped paths or the security
		// streams. The whole source is read into memory and encrypted in one call, and the
		// target's parent directory must already exist.
		try {
			// 打开原文件输入流
			in = new BufferedInputStream(new FileInputStream(srcFile));

			// 读入缓冲区
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				byteOut.write(buffer, 0, len);
			}
		} finally {
			// 关闭原文件输入流
			if (Objects.nonNull(in)) {
				in.close();
			}
		}

		BufferedOutputStream out = null;
		try {
			// The cipher comes from the shared SecurityManager; this method uses the object
			// returned by getPublicCipher.
			fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
			// 获取公钥
			ICipher publicCipher = securityManager.getPublicCipher();

			// 加密文件
			byte[] bytes = byteOut.toByteArray();
			bytes = publicCipher.encrypt(bytes);

			// 打开加密后的输出流
			out = new BufferedOutputStream(new FileOutputStream(targetFile));

			// 写入输出流
			out.write(bytes);

			// 刷新到磁盘
			out.flush();
			result = true;
		} catch (Exception e) {
			// Any failure, including cipher errors, is rethrown as IOException with the original
			// cause kept.
			throw new IOException(e.getMessage(), e);
		} finally {
			if (Objects.nonNull(out)) {
				// 关闭文件输出流
				out.close();
			}

		}
		// The method either returns true or throws; false is never returned.
		return result;
	}

	/**
	 * 对文件进行解密
	 * 
	 * @param srcFile
	 *            源文件
	 * @param targetFile
	 *            解密后的文件
	 * @return
	 * @throws IOException
	 */
	public boolean decryptFile(File srcFile, File targetFile) throws IOException {

		boolean result = false;
		// 写入缓冲
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		// 原文件输入流
		BufferedInputStream in = null;
		try {
			// 打开原文件输入流
			in = new BufferedInputStream(new FileInputStream(srcFile));

			// 读入缓冲区
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				byteOut.write(buffer, 0, len);
			}
		} finally {
			// 关闭原文件输入流
			if (Objects.nonNull(in)) {
				in.close();
			}
		}

		BufferedOutputStream out = null;
		try {
			fox.core.security.SecurityManager securityManager = fox.core.security.SecurityManager.getInstance();
			// 获取公钥
			ICipher publicCipher = securityManager.getPublicCipher();

			// 解密文件
			byte[] bytes = byteOut.toByteArray();
			// Uses the same getPublicCipher object that encryptFile uses, calling decrypt on the
			// whole buffered content at once.
			bytes = publicCipher.decrypt(bytes);

			// 打开解密后的输出流
			out = new BufferedOutputStream(new FileOutputStream(targetFile));

			// 写入输出流
			out.write(bytes);

			// 刷新到磁盘
			out.flush();
			result = true;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (Objects.nonNull(out)) {
				// 关闭文件输出流
				out.close();
			}
		}
		// As with encryptFile, the method returns true on success and otherwise throws
		// IOException.
		return result;
	}

}
