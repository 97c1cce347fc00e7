/*
 * Creates objects reflectively, either new on each call or, for singleton scope, once per class
 * and then cached by class name under a lock. The arguments select the public constructor whose
 * parameter types exactly equal their runtime classes.
 */
package fox.ninetales.prototype;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ObjectFactory {

	private static ObjectFactory instance = new ObjectFactory();

	public static ObjectFactory getInstance() {
		return instance;
	}

	private class ObjectRecorder {
		public Class<?> clazz;
		public Object instance;
	}

	private Lock lock = new ReentrantLock();
	private Map<String, ObjectRecorder> objectRegister = new HashMap<String, ObjectRecorder>();

	public boolean has(String className) {
		return objectRegister.containsKey(className);
	}
	/**
	 * 获取对象实例
	 * 
	 * @param className
	 * @param scope
	 * @return
	 * @throws Exception
	 */
	public Object get(String className, Scope scope, Object... parameters) throws Exception {
		ClassLoader classLoader = ObjectFactory.class.getClassLoader();
		// Loads through this factory's own class loader; an unknown name throws
		// ClassNotFoundException.
		Class clazz = classLoader.loadClass(className);
		return get(clazz, scope, parameters);
	}

	/**
	 * 获取对象实例
	 * 
	 * @param clazz
	 * @param scope
	 * @return
	 * @throws Exception
	 */
	public Object get(Class<?> clazz, Scope scope, Object... parameters) throws Exception {

		Object obj = null;
		if (scope == Scope.singleton) {
			String clazzName = clazz.getName();

			lock.lock();
			try {
				ObjectRecorder rec = objectRegister.get(clazzName);
				// Comparing the class itself means a same-named class from another loader replaces
				// the cached entry rather than getting an instance of the other class.
				if (rec == null || rec.clazz != clazz) {
					rec = new ObjectRecorder();
					// Construction runs while the lock is held, so a second caller for the same
					// class waits and then gets the cached instance.
					rec.instance = newInstance(clazz, parameters);
					rec.clazz = clazz;
					objectRegister.put(clazzName, rec);
				}
				obj = rec.instance;
			} finally {
				lock.unlock();
			}
		} else {
			obj = newInstance(clazz, parameters);
		}
		return obj;
	}

	private Object newInstance(Class<?> clazz, Object... parameters) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Object instance = null;
		if (parameters != null) {
			// TODO 暂不支持多重继承带来的参数类型的匹配问题
			Class<?>[] parameterTypes = new Class[parameters.length];
			// Example: arguments ("x", 3) look up a constructor (String, Integer); one declared
			// (String, int) or (Object, Number) is not found.
			for (int i = 0; i < parameters.length; i++) {
				parameterTypes[i] = parameters[i].getClass();
			}
			// 此处抛出异常NoSuchMethodException
			Constructor<?> constructor = clazz.getConstructor(parameterTypes);
			instance = constructor.newInstance(parameters);
		} else {
			// Reached only for an explicit null; an empty argument list takes the branch above and
			// finds the public no-argument constructor.
			instance = clazz.newInstance();
		}
		return instance;
	}

}
