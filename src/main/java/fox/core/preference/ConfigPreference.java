/*
 * Loads two line-based configuration files, a base one and a custom one, into nested maps keyed
 * first by a section name and then by a parameter name, and serves typed lookups from them. Each
 * put, get or flush first calls init, which parses both files under the write lock and marks the
 * state loaded until reset clears the flag. Lookups check the custom map, then the base map, then
 * the caller's default. Puts and flush touch only the custom map and file, so the base file is
 * only ever read.
 */
package fox.core.preference;

import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileAccessor;
import fox.ninetales.prototype.ObjectConvert;
import fox.ninetales.FXPlatform;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigPreference {
	
	private static Logger logger = LoggerFactory.getLogger(ConfigPreference.class);
	
	private static ConfigPreference instance;
	
	public static synchronized ConfigPreference getInstance() {
		if (instance == null) {
			instance = new ConfigPreference();
		}
		return instance;
	}

	/**
	 * The write lock is held while loading and putting, and the read lock while looking up and
	 * saving.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	private String encoding = "UTF-8";
	private String configFile;
	private String customConfigFile;
	/**
	 * Maps section name to (parameter name to value). LinkedHashMap keeps the order entries were
	 * first seen, so a saved file lists them in that order.
	 */
	private Map<String, Map<String, Object>> configProperties = new LinkedHashMap<String, Map<String, Object>>();
	/**
	 * Has the same shape as configProperties. It holds the custom file's entries plus every put,
	 * and it is the only map written back by flush.
	 */
	private Map<String, Map<String, Object>> customConfigProperties = new LinkedHashMap<String, Map<String, Object>>();

	
	/**
	 * Set only after both loads finish without an exception reaching init. If one does reach it,
	 * the flag stays false and the next call retries the load.
	 */
	private boolean initialized = false;
	
	/**
	 * The write lock is reentrant, so put can call this while already holding it. Clearing each
	 * map before loading stops entries from an earlier load from surviving a reset.
	 */
	private void init() {
		if (initialized) {
			return;
		}
		FileAccessor fileAccessor = FileAccessor.getInstance();
		lock.writeLock().lock();
		try {
			File file = fileAccessor.getFile(configFile);
			configProperties.clear();
			loadConfigFile(file, configProperties);
			
			file = fileAccessor.getFile(customConfigFile);
			customConfigProperties.clear();
			loadConfigFile(file, customConfigProperties);
			initialized = true;
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	
	/**
	 * Only clears the flag; the maps keep their contents until the next put, get or flush reloads
	 * both files. That reload replaces the custom map and drops any puts not yet flushed.
	 */
	public void reset() {
		initialized = false;
	}
	
	
	@SuppressWarnings("resource")
	private void loadConfigFile(File file, Map<String, Map<String, Object>> configProperties) {
		long t = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			String fileName = file.getName();
			logger.debug("开始加载配置文件["+fileName+"]");
		}
		FileAccessor fileAccessor = FileAccessor.getInstance();
		InputStream in = null;
		try {
			// A missing file leaves the map as it was (empty after init's clear) and is only
			// logged as a warning. An absent custom file therefore just means no overrides.
			if (!file.exists()) {
				StringBuilder builder = new StringBuilder();
				builder.append("配置文件[");
				builder.append(file.getName());
				builder.append("]不存在");
				String msg = builder.toString();
				logger.warn(msg);
				return;
			}
			in = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				char c = line.charAt(0);
				if (c == '#') {
					continue;
				}
				// Splits on the first '=', so "a/b=c=d" gives name "a/b" and value "c=d"; names
				// cannot contain '='.
				int i = line.indexOf("=");
				if (i == -1) {
					continue;
				}
				String paramName = line.substring(0, i);
				paramName = paramName.trim();
				String paramValue = line.substring(i + 1);
				paramValue = paramValue.trim();
				// Names without '/' are skipped. The part before the first '/' is the section and
				// the rest is the parameter. For example, "recorder/enabled = true" gives section
				// "recorder", parameter "enabled" and the string value "true".
				i = paramName.indexOf("/");
				if (i == -1) {
					continue;
				}
				String markName = paramName.substring(0, i).trim();
				paramName = paramName.substring(i + 1).trim();
				Map<String, Object> paramsMap = configProperties.get(markName);
				if (paramsMap == null) {
					paramsMap = new LinkedHashMap<String, Object>();
					configProperties.put(markName, paramsMap);
				}
				// Values are kept as strings. A later line with the same section and parameter
				// overwrites an earlier one.
				paramsMap.put(paramName, paramValue);
			}
		} catch (Exception e) {
			String fileName = file.getName();
			logger.error("解析配置文件["+fileName+"]错误", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		long now = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			String fileName = file.getName();
			logger.debug("完成加载配置文件["+fileName+"],耗时"+(now-t)+"毫秒");
		}
	}
	
	
	@SuppressWarnings({ "resource" })
	private void saveConfigFile(File file, Map<String, Map<String, Object>> configProperties) {
		long t = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			String fileName = file.getName();
			logger.debug("开始保存配置文件["+fileName+"]");
		}
		if (configProperties == null) {
			logger.warn("配置数据为空");
			return;
		}

		StringBuilder builder = new StringBuilder();
		// Writes one "section/param = value" line per entry, ending in CRLF. The loader trims the
		// spaces around '=', so the output parses back to the same keys. An entry whose value
		// cannot be converted to text is logged and left out.
		for (String markName : configProperties.keySet()) {
			Map<String, Object> paramsMap = configProperties.get(markName);
			for (String paramName : paramsMap.keySet()) {
				Object value = paramsMap.get(paramName);
				try {
					String paramValue = ObjectConvert.objectToStr(value);
					builder.append(markName);
					builder.append("/");
					builder.append(paramName);
					builder.append(" = ");
					builder.append(paramValue);
					builder.append("\r\n");
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}
		OutputStream out = null;
		try {
			String content = builder.toString();
			byte[] buffer = content.getBytes(encoding);
			// The file is overwritten whole, so afterwards it holds exactly the map's convertible
			// entries.
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write(buffer);
			out.flush();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		long now = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			String fileName = file.getName();
			logger.debug("完成保存配置文件["+fileName+"],耗时"+(now-t)+"毫秒");
		}
	}
	
	
	/**
	 * Needs the platform's main activity to exist when getInstance first runs. The two file names
	 * come from string resources and are resolved through FileAccessor at load and save time.
	 */
	private ConfigPreference() {
		FXPlatform platform = FXPlatform.getInstance();
		Resources resources = platform.getMainActivity().getResources();
		this.encoding = "UTF-8";
		this.configFile = resources.getString(R.string.fox_core_configuration_file);
		customConfigFile = resources.getString(R.string.fox_core_configuration_custom_file);
	}

	
	/**
	 * Changes go only to the custom map and stay in memory until flush. A null value is stored,
	 * but lookups read past it to the base map or the default.
	 */
	protected void put(String markName, String paramName, Object value) {
		lock.writeLock().lock();
		try {
			init();
			Map<String, Object> paramsMap = customConfigProperties.get(markName);
			if (paramsMap == null) {
				paramsMap = new LinkedHashMap<String, Object>();
				customConfigProperties.put(markName, paramsMap);
			}
			paramsMap.put(paramName, value);
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	
	public void putBoolean(String markName, String paramName, Boolean value) {
		put(markName, paramName, value);
	}
	
	
	public void putDouble(String markName, String paramName, Double value) {
		put(markName, paramName, value);
	}
	
	
	public void putFloat(String markName, String paramName, Float value) {
		put(markName, paramName, value);
	}
	
	
	public void putInt(String markName, String paramName, Integer value) {
		put(markName, paramName, value);
	}
	
	
	public void putLong(String markName, String paramName, Long value) {
		put(markName, paramName, value);
	}
	
	
	public void putString(String markName, String paramName, String value) {
		put(markName, paramName, value);
	}
	

	/**
	 * init runs under the write lock, which is released before the read lock is taken for the
	 * lookup itself.
	 */
	protected Object get(String markName, String paramName, Object defaultValue) {
		lock.writeLock().lock();
		try {
			init();
		} finally {
			lock.writeLock().unlock();
		}
		Object value = null;
		lock.readLock().lock();
		try {
			Map<String, Object> paramsMap = customConfigProperties.get(markName);
			if (paramsMap != null) {
				value = paramsMap.get(paramName);
			}
			// Falls back to the base map when the custom map has no entry or holds null. For
			// example, custom "true" over base "false" yields "true".
			if (value == null) {
				paramsMap = configProperties.get(markName);
				if (paramsMap != null) {
					value = paramsMap.get(paramName);
				}
			}
		} finally {
			lock.readLock().unlock();
		}
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	
	/**
	 * Values loaded from file are strings, so ObjectConvert turns "true" into a Boolean here.
	 * Conversion failures are rethrown unchecked as RuntimeException, and the other typed getters
	 * behave the same way.
	 */
	public Boolean getBoolean(String markName, String paramName, Boolean defaultValue) {
		Object value = get(markName, paramName, defaultValue);
		try {
			return (Boolean) ObjectConvert.convert(value, Boolean.class);
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	
	public Double getDouble(String markName, String paramName, Double defaultValue) {
		Object value = get(markName, paramName, defaultValue);
		try {
			return (Double) ObjectConvert.convert(value, Double.class);
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	
	public Float getFloat(String markName, String paramName, Float defaultValue) {
		Object value = get(markName, paramName, defaultValue);
		try {
			return (Float) ObjectConvert.convert(value, Float.class);
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	
	public Integer getInt(String markName, String paramName, Integer defaultValue) {
		Object value = get(markName, paramName, defaultValue);
		try {
			return (Integer) ObjectConvert.convert(value, Integer.class);
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	
	public Long getLong(String markName, String paramName, Long defaultValue)  {
		Object value = get(markName, paramName, defaultValue);
		try {
			return (Long) ObjectConvert.convert(value, Long.class);
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	
	public String getString(String markName, String paramName, String defaultValue) {
		Object value = get(markName, paramName, defaultValue);
		try {
			return (String) ObjectConvert.convert(value, String.class);
		} catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Persists only the custom map. Holding the read lock lets lookups run during the save, while
	 * puts wait until it finishes.
	 */
	public void flush() {
		lock.writeLock().lock();
		try {
			init();
		} finally {
			lock.writeLock().unlock();
		}
		FileAccessor fileAccessor = FileAccessor.getInstance();
		lock.readLock().lock();
		try {
			File file = fileAccessor.getFile(customConfigFile);
			saveConfigFile(file, customConfigProperties);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			lock.readLock().unlock();
		}
	}

}
