package fox.ninetales.prototype;

import java.lang.reflect.Method;

public class MethodInvoker {
	/**
	 * 根据参数类型转为对应对象
	 * 
	 * @param paramTypes
	 * @param srcParams
	 * @return
	 * @throws Exception
	 */
	private static Object[] adjustParamByType(Class<?>[] paramTypes, String[] srcParams) throws Exception {
		// paramTypes must be at least as long as srcParams; invoke checks that the lengths are
		// equal.
		Object[] params = new Object[srcParams.length];
		for (int i = 0; i < params.length; i++) {
			params[i] = ObjectConvert.str2Object(srcParams[i], paramTypes[i]);
		}
		return params;
	}

	/**
	 * 执行指定方法
	 * 
	 * @param invoker
	 *            调用方法对象
	 * @param method
	 * @param params
	 *            参数类型和个数已经确定
	 * @return
	 * @throws Exception
	 */
	public static Object invoke(Object invoker, Method method, String[] params) throws Exception {
		Class<?>[] paramTypes = method.getParameterTypes();
		// A count mismatch is reported as NoSuchMethodException before any string is converted.
		if (params.length != paramTypes.length) {
			throw new NoSuchMethodException("parameters not compatible");
		}

		// 无参数
		if (params.length == 0) {
			// A method with no parameters is invoked directly, with no conversion step.
			return method.invoke(invoker);
		}
		// Each string is converted to its declared parameter type by position.
		Object[] args = adjustParamByType(paramTypes, params);
		return method.invoke(invoker, args);
	}
}
