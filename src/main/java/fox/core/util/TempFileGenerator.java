/*
 * Hands out new temporary files through the FileAccessor singleton, under a directory path given
 * at construction. There are three naming schemes: circular numeric names from a synchronized
 * counter that wraps at maxCircleCount, millisecond time-stamp names retried until one is free,
 * and fixed paths from the optional pathList. When pathList is present and non-empty, it replaces
 * the time-stamp scheme in createTimeStampTmpFile(postfix) and createTmpFile(index, postfix).
 */
package fox.core.util;

import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.IOException;

/**
 * 临时文件生成器，循环序号的获取是同步的。
 */
public class TempFileGenerator {

	private int count = 0;
	/**
	 * Both constructors overwrite this default with their argument.
	 */
	private int maxCircleCount = 100;
	private String tmpDir;
	private String[] pathList;

	public TempFileGenerator(String tmpDir, int maxCircleCount) {
		this.tmpDir = tmpDir;
		this.maxCircleCount = maxCircleCount;
	}
	
	public TempFileGenerator(String tmpDir, int maxCircleCount,String[] pathList) {
		this.tmpDir = tmpDir;
		this.maxCircleCount = maxCircleCount;
		this.pathList = pathList;
	}

	/**
	 * count starts at 0 and is incremented before the check, so the first call returns 1; with
	 * maxCircleCount 100 the calls return 1 to 99, then 0, and the sequence repeats. synchronized
	 * keeps two threads from getting the same index.
	 */
	private synchronized int getCircleIndex() {
		count++;
		if (count >= maxCircleCount) {
			count = 0;
		}

		return count;
	}

	public File getRoot() {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		File file = fileAccessor.getFile(tmpDir);
		return file;
	}

	/**
	 * 生成地址
	 */
	public File createTmpFile(String path) throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		File file = fileAccessor.createNewFile(path);
		return file;
	}

	/**
	 * 生成临时的文件
	 */
	public File createCircleTmpFile(String postfix) throws IOException {
		return createCircleTmpFile(tmpDir, postfix);
	}

	/**
	 * 生成临时文件,存放的路径可以指定位置,而临时文件名则循环使用
	 */
	public File createCircleTmpFile(String root, String postfix)
			throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		String s = fileAccessor.formatPath(root);

		int index = getCircleIndex();
		// The name is only the index and postfix, for example 7.jpg, so after maxCircleCount calls
		// the same name comes back.
		String path = s + "/" + index + "." + postfix;
		File file = createTmpFile(path);
		return file;
	}

	public File createTimeStampTmpFile(String postfix) throws IOException {
		if(pathList!=null && pathList.length>0) {
			// Uses the first listed path plus the postfix, and that method hands back an already
			// existing file as it is.
			return createTmpFile(pathList[0],postfix);
		}
		return createTimeStampTmpFile(tmpDir, postfix);
	}

	public File createTmpFile(int index,String postfix) throws IOException {
		if(pathList!=null && pathList.length>0) {
			// With a path list, the entry at index is used as the whole path and postfix is not
			// added.
			return createTmpFile(pathList[index]);
		}
		return createTimeStampTmpFile(tmpDir, postfix);
	}

	/**
	 * 生成临时文件,指定临时文件存放的路径
	 * 
	 * @param root
	 *            存放的路径指定
	 * @param postfix
	 *            后缀名
	 */
	public File createTimeStampTmpFile(String root, String postfix)
			throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		// An absolute root (the camera's folders) stays absolute.
		String s = root.startsWith("/") ? root : fileAccessor.formatPath(root);
		// Retries until the current millisecond gives a name not yet on disk, so two calls within
		// one millisecond get different files.
		while (true) {
			long time = System.currentTimeMillis();
			String path = s + "/" + time + "." + postfix;
			File file = fileAccessor.getFile(path);
			if (!file.exists()) {
				fileAccessor.createNewFile(path);
				return file;
			}
		}
	}

	/**
	 * 根据路径生成地址
	 */
	public File createTmpFile(String path, String postfix) throws IOException {
		FileAccessor fileAccessor = FileAccessor.getInstance();
		String s = fileAccessor.formatPath(path);
		while (true) {
			File file = fileAccessor.getFile(s + "." + postfix);
			if (!file.exists()) {
				fileAccessor.createNewFile(s + "." + postfix);
			}
			// The path is the caller's own: an existing file is returned as it is.
			return file;
		}
	}

}
