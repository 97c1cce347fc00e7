/*
 * Packs and unpacks data: in-memory GZIP for byte slices, ZIP archives built from a directory tree
 * or from chosen files under a base directory, and extraction of ZIP archives from a file or a
 * stream into a folder. Archiving goes through the recursive zipEntry, which names each entry by
 * its path below the starting point. Both extract routines pass each entry name through
 * resolveEntryFile before creating anything. Copy loops use a BUFFER_SIZE buffer allocated per
 * call.
 */
package fox.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 文件压缩和解压缩工具类
 */
public class GZIPUtil {
	
	/**
	 * A 1 MiB copy buffer; a new one is allocated for each file or unzip call.
	 */
	private final static int BUFFER_SIZE = 1024*1024;

	/**
	 * GZIP压缩文件
	 * @param content
	 * @param off
	 * @param len
	 * @return
	 * @throws IOException
	 */
	public static byte[] zip(byte[] content, int off, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(out);
		gzipOut.write(content, off, len);
		// Closing the GZIP stream finishes it and writes the trailer; reading out earlier would
		// give incomplete data.
		gzipOut.close();
		return out.toByteArray();
	}

	/**
	 * 解压gzip文件
	 * @param content
	 * @param pos
	 * @param len
	 * @return
	 * @throws IOException
	 */
	public static byte[] unzip(byte[] content, int pos, int len) throws IOException {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(content, pos, len);
		GZIPInputStream zipIn = new GZIPInputStream(byteIn);
		// len, the compressed size, is only the starting capacity; the array grows to fit the
		// inflated data.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(len);
		byte buff[] = new byte[BUFFER_SIZE];
		int length;
		while ((length = zipIn.read(buff)) != -1) {
			byteOut.write(buff, 0, length);
		}
		zipIn.close();
		byte[] res = byteOut.toByteArray();
		return res;
	}
	
	/**
	 * 压缩指定文件数组
	 * @param srcFiles 待压缩文件(文件绝对路径)数组
	 * @param zipFile 压缩存储文件
	 * @param relativeFile 相对路径文件
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, File zipFile,File relativeFile) throws IOException{
		zipFiles(srcFiles, zipFile,"",relativeFile);
	}
	
	/**
	 * 压缩指定文件数组
	 * @param srcFiles 待压缩文件(文件绝对路径)数组
	 * @param zipFile 压缩存储文件
	 * @param comment 压缩文件注释
	 * @param relativeFile 相对路径文件
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, File zipFile,String comment,File relativeFile) throws IOException{
		OutputStream out = null;
		try{
			out = new BufferedOutputStream(new FileOutputStream(zipFile));
			zipFiles(srcFiles,out,comment,relativeFile);
		}catch(IOException e){
			throw e;
		}finally{
			if(out!=null){
				try{
					out.close();
				}catch(Exception e){
				}
			}
		}	
	}
	
	/**
	 * 压缩指定文件数组
	 * @param srcFiles 待压缩文件(文件绝对路径)数组
	 * @param out 输出流
	 * @param relativeFile 相对路径文件
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, OutputStream out,File relativeFile) throws IOException{
		zipFiles(srcFiles,out,"",relativeFile);
	}
	
	/**
	 * 压缩指定文件数组
	 * @param srcFiles 待压缩文件(文件绝对路径)数组
	 * @param out 输出流
	 * @param comment 压缩文件注释
	 * @param relativeFile 相对路径文件
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, OutputStream out, String comment,File relativeFile) throws IOException{
		ZipOutputStream zipOut = null;
		try{
			zipOut = new ZipOutputStream(out);
			if(srcFiles!=null&&srcFiles.length>0){
				//需要压缩的文件绝对路径
				Set<String> includeFilePaths = new HashSet<String>();
				// Files are chosen by absolute path: a file goes into the archive only if its
				// absolute path is in this set.
				for(int i=0;i<srcFiles.length;i++){
					String absolutePath = srcFiles[i].getAbsolutePath();
					includeFilePaths.add(absolutePath);
				}
				// Walks only the direct children of relativeFile, so entry names are relative to
				// it. With relativeFile /data and srcFiles [/data/a/b.txt], child /data/a is
				// walked and the entry is 'a/b.txt'; a listed file outside relativeFile is never
				// reached.
				File[] files = relativeFile.listFiles();
				for(int i=0;i<files.length;i++){
					String name = files[i].getAbsolutePath();
					if(containsPath(name, includeFilePaths)){
						zipEntry(files[i],zipOut,"",includeFilePaths);
					}
				}
			}
			// Set after all entries; the archive comment is stored with the central directory,
			// which is written when zipOut is closed in the finally block.
			zipOut.setComment(comment);
		}catch(IOException e){
			throw e;
		}finally{
			if(zipOut!=null){
				try{
					zipOut.close();
				}catch(Exception e){
					
				}
			}
		}	
	}

	/**
	 * 压缩文件夹
	 * @param srcDir 需压缩的文件夹
	 * @param targetFile 压缩存储文件
	 * @param comment 压缩文件注释
	 * @throws Exception
	 */
	public static void zipDirectory(File srcDir, File targetFile,String comment) throws Exception{
		OutputStream out = null;
		try{
			out = new FileOutputStream(targetFile);
			zipDirectory(srcDir, out, comment);
			// Only the failure path closes the file stream here; the stream form closes zipOut in
			// its own finally block.
			out.flush();
		}catch(Exception e){
			if(out!=null){
				try{
					out.close();
				}catch(Exception ec){
					
				}
			}
			throw e;
		}
	}

	/**
	 * 压缩文件夹
	 * @param srcDir 需压缩的文件夹
	 * @param out 输出流
	 * @param comment 压缩文件注释
	 * @throws IOException
	 */
	public static void zipDirectory(File srcDir, OutputStream out, String comment) throws IOException{
		ZipOutputStream zipOut = null;
		try{
			zipOut = new ZipOutputStream(out);
			// A null filter takes every file. Entries start with srcDir's own name, so folder
			// 'logs' holding a.txt gives 'logs/a.txt'. Directories get no entry of their own, so
			// empty ones are not stored.
			zipEntry(srcDir, zipOut,"",null);
			zipOut.setComment(comment);
		}finally{
			if(zipOut!=null){
				zipOut.close();
			}
		}
	}
	
	private static File resolveEntryFile(File folder, String name) throws IOException {
		File entryFile = new File(folder, name);
		String basePath = folder.getCanonicalPath();
		String entryPath = entryFile.getCanonicalPath();
		// Appending the separator keeps a sibling such as /out2 from passing for folder /out. With
		// folder /out, entry '../x' resolves to /x and is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if(!entryPath.equals(basePath) && !entryPath.startsWith(prefix)){
			throw new IOException("Zip entry is outside of the target folder: " + name);
		}
		return entryFile;
	}
	
	private static boolean containsPath(String path, Set<String> includeFilePaths){
		for(String key : includeFilePaths){
			// True when some included path starts with this one, so parent directories of listed
			// files get walked. It is a plain string prefix, so /data/ab also matches a listed
			// /data/abc/x; the exact check in zipEntry then keeps only listed files.
			int index = key.indexOf(path);
			if(index==0){
				return true;
			}
		}
		return false;
	}

	/**
	 * 压缩文件集合
	 * @param srcFile
	 * @param zipOut
	 * @param rootPath
	 * @param includeFilePaths
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void zipEntry(File srcFile, ZipOutputStream zipOut,String rootPath,Set<String> includeFilePaths) throws FileNotFoundException, IOException {
		StringBuilder sb = new StringBuilder();
		// A null or empty rootPath gives a top-level entry. Otherwise names are joined with '/',
		// as ZIP entry names use, whatever File.separator is.
		if(rootPath!=null&&rootPath.length()>0){
			sb.append(rootPath);
			sb.append("/");
		}
		sb.append(srcFile.getName());
		String path = sb.toString();
		if(srcFile.isDirectory()){
			File[] fileList = srcFile.listFiles();
			for(File file : fileList){
				zipEntry(file,zipOut,path,includeFilePaths);
			}
        }else{
        	//指定了待压缩文件时只压缩其中包含的文件
        	if(includeFilePaths!=null&&includeFilePaths.size()>0){
        		String absolutePath = srcFile.getAbsolutePath();
        		if(!includeFilePaths.contains(absolutePath)){
        			return;
        		}
        	}
        	
        	BufferedInputStream in = null;
        	// closeEntry runs only after putNextEntry succeeded; a file that cannot be opened
        	// throws before any entry is started.
        	boolean entryOpened = false;
        	try {
        		in = new BufferedInputStream(new FileInputStream(srcFile));
				zipOut.putNextEntry(new ZipEntry(path));
				entryOpened = true;
				int len = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
			    while((len=in.read(buffer))!=-1){
					zipOut.write(buffer, 0, len);
					}
			    zipOut.flush();
			} catch (IOException e) {
				throw e;
			} finally{
				if(in!=null){
					try{
						in.close();
					}catch(Exception e){}
				}	
				if(entryOpened){
					zipOut.closeEntry();
				}
			}
        }
	}

	/**
     * 安全删除文件
     */
    public static boolean deleteFileSafely(File file) {
        if (file != null) {
            // Renames to the path plus the current milliseconds, then deletes. The rename result
            // is not checked: if the rename fails, the temporary path does not exist, delete
            // returns false and the original file stays.
            String tmpPath = file.getAbsolutePath() + System.currentTimeMillis();
            File tmp = new File(tmpPath);
            file.renameTo(tmp);
            boolean result = tmp.delete();
            return result;
        }
        return false;
    }
	
    /**
     * 解压文件
     * @param srcFile 待解压缩文件
     * @param folder 解压存储文件夹
     * @param encoding 文件名称编码
     * @throws IOException
     */
	public static void unzipFile(File srcFile, File folder, String encoding) throws IOException {
		// Ant's ZipFile decodes entry names with the given encoding.
		ZipFile zipFile = new ZipFile(srcFile,encoding);
        Enumeration<ZipEntry> entries = zipFile.getEntries();
 
        while(entries.hasMoreElements()){
        	// These flags record which streams were actually opened, so the finally block closes
        	// only those, once per entry.
        	boolean inOpened = false;
        	InputStream in = null;
            boolean outOpened = false;
            OutputStream out = null;
        	try {
        		ZipEntry entry = entries.nextElement();
        
        		// Rejects names that would land outside folder before anything is created or
        		// written.
        		File entryFile = resolveEntryFile(folder,entry.getName());
            
        		if(entry.isDirectory()){
        			entryFile.mkdirs();
        		}else{
        			File parentFile = entryFile.getParentFile();
        			// A regular file where the parent directory must go is removed first,
        			// otherwise mkdirs() could not create the directory.
        			if(parentFile.isFile()){
        				deleteFileSafely(parentFile);
        			}
        			if(!parentFile.isDirectory()){
        				parentFile.mkdirs();
        			}
        			in = zipFile.getInputStream(entry);
        			inOpened = true;
        			in = new BufferedInputStream(in);
  
        			out = new BufferedOutputStream(new FileOutputStream(entryFile));
        			outOpened = true;
        			int len = -1;
        			byte[] buffer = new byte[BUFFER_SIZE];
        			while((len=in.read(buffer))!=-1) {
        				out.write(buffer, 0, len);
        			}
        			out.flush();
        		}
        	} catch (IOException ex) {
        		throw ex;
        	}finally{
        		//关闭输入流
        		if(inOpened){
        			try { in.close(); } catch (Exception ec) {}
        		}
        		//关闭输出流
        		if(outOpened){
        			try { out.close(); } catch (Exception ec) {}
        		}
        	}
        }
        zipFile.close();
	}
	
	/**
	 * 解压文件
	 * @param in 压缩文件输入流
	 * @param folder 解压缩存储文件夹
	 * @throws ZipException
	 * @throws IOException
	 */
	public static void unzipFile(InputStream in, File folder) throws ZipException,IOException{
		// java.util.zip decodes entry names as UTF-8 by default. zipIn is not closed here, so the
		// caller's stream stays open for the caller to close.
		ZipInputStream zipIn = new ZipInputStream(in);
		java.util.zip.ZipEntry entry;
		try{
			while((entry=zipIn.getNextEntry())!=null){
				boolean outOpened = false;
				OutputStream out = null;
				try{
					File entryFile = resolveEntryFile(folder,entry.getName());
            
					if(entry.isDirectory()){
						entryFile.mkdirs();
					}else{
						File parentFile = entryFile.getParentFile();
						if(!parentFile.isDirectory()){
							parentFile.mkdirs();
						}

						out = new BufferedOutputStream(new FileOutputStream(entryFile));
						outOpened = true;
						int len = -1;
						byte[] buffer = new byte[BUFFER_SIZE];
						// read() returns -1 at the end of the current entry, not of the whole
						// stream, so each loop copies exactly one entry.
						while((len=zipIn.read(buffer))!=-1) {
							out.write(buffer, 0, len);
						}
						out.flush();
					}
				}catch(IOException e){
					throw e;
				}finally{
					if(outOpened){
						out.close();
					}
				}
			}
		}catch(IOException ex) {
			throw ex;
		}
	}
}
