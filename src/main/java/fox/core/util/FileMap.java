/*
 * Keeps a text file of key=value lines as a string map. Every public method is synchronized and
 * calls load() to get the cached map, which parses the file bytes again only when nothing is
 * cached yet or the FileCache reports a change. Each method that changes the map then passes it to
 * save(), which rewrites the whole file through the same cache. Lines are read in the given
 * encoding, blank and '#' lines are skipped, and LinkedHashMap keeps file order, with new keys
 * after the existing ones.
 */
package fox.core.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件键值缓存封装类
 */
public class FileMap {
	// 配置文件信息
	private Map<String,String> map;
	// 配置文件缓存
	private FileCache cache;
	// 文件编码
	private String encoding;

	public FileMap(String path,String encoding){
		this.cache = new FileCache(path);
		this.encoding = encoding;
	}
	
	public FileMap(File file, String encoding){
		this(file.getAbsolutePath(),encoding);
	}

	/**
	 * When the file is missing, a fresh empty map is returned and not cached, so a following put()
	 * starts from empty and its save() writes the file.
	 */
	private Map<String,String> load() throws IOException{
		if(!this.cache.exists()){
			return new LinkedHashMap<String,String>();
		}
	
		boolean reload = map == null || cache.isModified();
		if(reload){
			byte[] bytes = cache.read();
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			BufferedReader reader = null;
			Map<String,String> map = new LinkedHashMap<String,String>();
			try {
				reader = new BufferedReader(new InputStreamReader(is,encoding)); 
				String line = null;
				while((line=reader.readLine())!=null){
					line = line.trim();
					if(line.length()==0||line.charAt(0)=='#'){
						continue;
					}
					// Splits at the last '=', so keys may contain '=' but values cannot: 'a=b = c'
					// gives key 'a=b' and value 'c'. A line without '=' is dropped.
					int index = line.lastIndexOf("=");
					if(index!=-1){
						String key = line.substring(0,index).trim();
						String value = line.substring(index+1).trim();
						map.put(key,value);
					}
				}
			} catch (Exception e) {
				throw e;
			} finally{
				if(reader!=null){
					try{
						reader.close();
					}catch(IOException ec){}
					reader = null;
				}
				
			}
			// The new map replaces the cache only after the whole file has parsed, so a read error
			// leaves the previous map in place.
			this.map = map;
		}
		return this.map;
	}

	private void save(Map<String,String> map) throws IOException{
		this.map = map;
		try{
			StringBuilder sb = new StringBuilder();
			// Each pair becomes 'key = value' with CRLF, and load() trims around the split, so the
			// spaces don't reach keys or values on reread. Comment lines read earlier are not
			// written back.
			for(String key : this.map.keySet()){
				String value = this.map.get(key);
				sb.append(key);
				sb.append(" = ");
				sb.append(value);
				sb.append("\r\n");
			}
			
			byte[] bytes = sb.toString().getBytes(encoding);
			this.cache.write(bytes);
		}catch(Exception e){
			throw e;
		}
	}
	/**
	 * 获取缓存key对应值
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public synchronized String get(String key) throws IOException{
		Map<String,String> map = load();
		String value = map.get(key);
		return value;
	}
	/**
	 * 获取所有缓存内容
	 * @return
	 * @throws IOException
	 */
	public synchronized Map<String,String> getAll() throws IOException{
		// Copies into a HashMap, so callers can change the result freely, but the file order is
		// lost.
		Map<String,String> resMap = new HashMap<String,String>();
		Map<String,String> map = load();
		resMap.putAll(map);
		return resMap;
	}
	/**
	 * 将key-value保存入缓存
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	public synchronized void put(String key, String value) throws IOException{
		Map<String,String> map = load();
		map.put(key, value);
		save(map);
	}
	/**
	 * 将map中的所有key-value保存入缓存
	 * @param newMap
	 * @throws IOException
	 */
	public synchronized void putAll(Map<String,String> newMap) throws IOException{
		Map<String,String> map = load();
		map.putAll(newMap);
		save(map);
	}
	/**
	 * 移除key对应的值
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public synchronized String remove(String key) throws IOException{
		Map<String,String> map = load();
		// The file is rewritten only when the key existed, so removing an absent key causes no
		// write.
		boolean isExists = map.containsKey(key);
		String value = map.remove(key);
		if(isExists){
			save(map);
		}
		return value;
	}
	/**
	 * 清空缓存
	 * @throws IOException
	 */
	public synchronized void clear() throws IOException{
		Map<String,String> map = load();
		map.clear();
		save(map);
	}
	/**
	 * 判断缓存是否包含key
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public synchronized boolean containsKey(String key) throws IOException{
		Map<String,String> map = load();
		return map.containsKey(key);
	}
	/**
	 * 判断缓存是否包含value
	 * @param value
	 * @return
	 * @throws IOException
	 */
	public synchronized boolean containsValue(String value) throws IOException{
		Map<String,String> map = load();
		return map.containsValue(value);
	}
	/**
	 * 返回缓存包含的key
	 * @return
	 * @throws IOException
	 */
	public synchronized Set<String> keySet() throws IOException{
		// Returns the key view of the map that load() gave, not a copy; removals made through it
		// are not saved to the file.
		Map<String,String> map = load();
		return map.keySet();
	}
	
	public synchronized JSONObject toJson() throws IOException,JSONException{
		Map<String,String> map = load();
		JSONObject json = new JSONObject();
		for(String key : map.keySet()){
			String value = map.get(key);
			json.put(key, value);
		}
		return json;
	}
}
