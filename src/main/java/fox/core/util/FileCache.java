/*
 * Keeps an in-memory copy of one file's bytes and reloads it only when the file's modification
 * time differs from the one recorded at the last load or write. read, write and isModified share a
 * single lock, so loads and writes don't interleave. Byte arrays are copied on the way in and out,
 * so callers never share the cached array.
 */
package fox.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileCache {

	private String path;
	private byte[] cache;
	private Lock lock = new ReentrantLock();
	/**
	 * Stays -1 until the first load or write; it is compared with File.lastModified to detect
	 * outside changes.
	 */
	private long lastModified = -1;
	
	public FileCache(String path){
		this.path = path;
	}
	
	public byte[] read() throws IOException {
		File file = new File(path);
		if(!file.isFile()){
			throw new IOException("file "+path+" not exist");
		}
		boolean reload = false;
		lock.lock();
		try{
			if(cache == null){
				reload = true;
			}else{
				long curModified = file.lastModified();
				if(lastModified != curModified){
					reload = true;
				}
			}
			if(reload){
				InputStream in = null;
				try{
					// Recorded before reading, so a change made during the read leaves a newer
					// timestamp and forces another reload next time.
					lastModified = file.lastModified();
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					in = new BufferedInputStream(new FileInputStream(file));
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						byteOut.write(buffer, 0, len);
					}
					this.cache = byteOut.toByteArray();
				}finally{
					if (in != null) {
						in.close();
					}
				}
			}
		}finally{
			lock.unlock();
		}
		byte[] cache = this.cache;
		byte[] bytes = new byte[cache.length];
		System.arraycopy(cache, 0, bytes, 0, bytes.length);
		return bytes;
	}

	public void write(byte[] bytes) throws IOException {
		byte[] newBytes = new byte[bytes.length];
		System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
		File file = new File(path);
		OutputStream out = null;
		lock.lock();
		try{
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(newBytes);
			out.flush();
			this.cache = newBytes;
		}finally{
			if (out != null) {
				try{
					out.close();
					// Taken after close so it matches the final timestamp; if close fails it stays
					// stale and the next read reloads from disk.
					this.lastModified = file.lastModified();
				}catch(Exception e){

				}
			}
			lock.unlock();
		}
	}

	public boolean exists() {
		File file = new File(path);
		return file.exists();
	}

	public boolean isModified() {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		lock.lock();
		try {
			if (cache == null) {
				return true;
			} else {
				long curModified = file.lastModified();
				if (lastModified != curModified) {
					return true;
				}
			}
		} finally {
			lock.unlock();
		}
		return false;
	}
}
