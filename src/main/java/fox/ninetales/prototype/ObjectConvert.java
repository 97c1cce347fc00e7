/*
 * Converts values between strings and simple Java types by reflection on the target class.
 * str2Object parses text into numbers, booleans, characters, strings or any Date subclass built
 * from a millisecond count. objectToStr goes the other way, writing floats and doubles without
 * exponent notation through convertExponentFormatStr. convert joins the two: it handles same-class
 * values, SQL date types, other Date types and byte versus Byte arrays directly, and sends
 * everything else through objectToStr and then str2Object. isBaseType reports whether a value
 * belongs to the simple types this conversion is built for.
 */
package fox.ninetales.prototype;

import java.lang.reflect.Constructor;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * @desc 对象字符串转换工具类
 * 
 * 
 */
public class ObjectConvert {

	/**
	 * Empty text gives null for the numeric and boolean types, while a CharSequence target gets
	 * the text itself. Boolean.valueOf gives false for anything but true in any case. Targets
	 * outside the listed types are created with their no-argument constructor, and the text is not
	 * used.
	 */
	public static Object str2Object(String param, Class<?> clazz)
			throws Exception {
		if (param == null) {
			return null;
		}
		Object res = null;
		if (byte.class == clazz || Byte.class == clazz) {
			if (param.length() > 0) {
				res = Byte.valueOf(param);
			}
		} else if (short.class == clazz || Short.class == clazz) {
			if (param.length() > 0) {
				res = Short.valueOf(param);
			}
		} else if (int.class == clazz || Integer.class == clazz) {
			if (param.length() > 0) {
				res = Integer.valueOf(param);
			}
		} else if (long.class == clazz || Long.class == clazz) {
			if (param.length() > 0) {
				res = Long.valueOf(param);
			}
		} else if (float.class == clazz || Float.class == clazz) {
			if (param.length() > 0) {
				res = Float.valueOf(param);
			}
		} else if (double.class == clazz || Double.class == clazz) {
			if (param.length() > 0) {
				res = Double.valueOf(param);
			}
		} else if (char.class == clazz || Character.class == clazz) {
			// This branch has no length check; the first character is taken and the rest ignored,
			// so abc gives 'a'.
			res = Character.valueOf(param.charAt(0));
		} else if (boolean.class == clazz || Boolean.class == clazz) {
			if (param.length() > 0) {
				res = Boolean.valueOf(param);
			}
		} else if (CharSequence.class.isAssignableFrom(clazz)) {
			res = param;
		} else if (Date.class.isAssignableFrom(clazz)) {
			if (param.length() > 0) {
				try {
					// The text must be a millisecond count, and the class needs a public
					// constructor taking one long, as Date, java.sql.Date and Timestamp have; any
					// failure is rethrown unchecked.
					long time = Long.valueOf(param);
					Constructor<?> constructor = clazz
							.getConstructor(long.class);
					res = constructor.newInstance(time);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			res = clazz.newInstance();
		}

		return res;
	}

	/**
	 * Converts by a type name of the extension files: none is a String, else long, float or bool.
	 */
	public static Object str2Object(String param, String type) {
		// Any other type name, null included, keeps String, so the text comes back unchanged.
		Class<?> clazz = String.class;
		if ("long".equals(type)) {
			clazz = Long.class;
		} else if ("float".equals(type)) {
			clazz = Float.class;
		} else if ("bool".equals(type)) {
			clazz = Boolean.class;
		}
		try {
			return str2Object(param, clazz);
		} catch (Exception e) {
			// Every failure, including a NumberFormatException from parsing, surfaces as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	public static String objectToStr(Object param) throws Exception {
		if (param == null) {
			return null;
		}
		Class<?> clazz = param.getClass();
		String res;
		// Only float and double need work, since their toString may use exponent form such as
		// 1.0E-5, which is expanded; all other types use toString as is.
		if (byte.class == clazz || Byte.class == clazz) {
			res = param.toString();
		} else if (short.class == clazz || Short.class == clazz) {
			res = param.toString();
		} else if (int.class == clazz || Integer.class == clazz) {
			res = param.toString();
		} else if (long.class == clazz || Long.class == clazz) {
			res = param.toString();
		} else if (float.class == clazz || Float.class == clazz) {
			String s = param.toString();
			res = convertExponentFormatStr(s);
		} else if (double.class == clazz || Double.class == clazz) {
			String s = param.toString();
			res = convertExponentFormatStr(s);
		} else if (char.class == clazz || Character.class == clazz) {
			res = param.toString();
		} else if (boolean.class == clazz || Boolean.class == clazz) {
			res = param.toString();
		} else if (CharSequence.class.isAssignableFrom(clazz)) {
			res = param.toString();
		} else {
			res = param.toString();
		}

		return res;
	}
	
	/**
	 * 将科学计数法表示的数字字符串转换为普通小数形式
	 */
	private static String convertExponentFormatStr(String s){
		String res = s;
		// Upper-casing lets a lower-case e match as well.
		int index = s.toUpperCase(Locale.CHINA).indexOf('E');
		if (index != -1) {
			// Example: "1.2345E3" gives exponent 3, intPart "1", fractionPart "2345", result "1234.5".
			int exponent = Integer.parseInt(s.substring(index + 1));
			int dotIndex = s.indexOf('.');

			String intPart = s.substring(0, dotIndex);

			String fractionPart = "";
			if (dotIndex != -1) {
				fractionPart = s.substring(dotIndex + 1, index);
			}

			StringBuilder sb = new StringBuilder();
			// A positive exponent moves the point right by taking digits from fractionPart into
			// the integer part, padding with zeros when there are too few; for example 1.5E3 gives
			// 1500.
			if (exponent > 0) {
				sb.append(intPart);
				int size = fractionPart.length();
				if (exponent == size) {
					sb.append(fractionPart);
				} else if (exponent < size) {
					String numPart = fractionPart.substring(0, exponent);
					sb.append(numPart);
					sb.append(".");
					String decPart = fractionPart.substring(exponent);
					sb.append(decPart);
				} else {
					sb.append(fractionPart);
					for (int i = 0; i < exponent - size; i++) {
						sb.append("0");
					}
				}
			} else {
				// A minus sign goes first and is no digit of intPart.
				String sign = intPart.startsWith("-") ? "-" : "";
				intPart = intPart.substring(sign.length());
				sb.append(sign);
				int size = intPart.length();
				// The exponent is negated so that it counts the places the point moves left past
				// the integer digits.
				exponent *= -1;
				if (exponent == size) {
					sb.append(intPart);
					sb.append(fractionPart);
				} else if (exponent < size) {
					int splitIndex = size - exponent;
					sb.append(intPart.substring(0, splitIndex));
					sb.append(".");
					sb.append(intPart.substring(splitIndex));
					sb.append(fractionPart);
				} else {
					// When the shift passes every integer digit, zeros fill the gap: -1.5E-3 has
					// sign -, intPart 1, size 1 and exponent 3, so two zeros are padded and the
					// result is -0.0015.
					sb.append("0.");
					for (int i = 0; i < exponent - size; i++) {
						sb.append("0");
					}
					sb.append(intPart);
					sb.append(fractionPart);
				}
			}
			res = sb.toString();
		}
		
		return res;
	}
	
	/**
	 * 是否是基本类型对象，如日期，字符串，整数等
	 * 
	 * @param obj
	 * @return
	 */
	public static boolean isBaseType(Object obj) {
		// Null counts as a base type, which matches convert and objectToStr, since both pass null
		// through.
		if(obj == null){
			return true;
		}
		
		Class<?> clazz = obj.getClass();
		if (clazz.isPrimitive()) {
			return true;
		}

		if ((clazz == Byte.class) || (clazz == byte.class)) {
			return true;
		}
		if ((clazz == Short.class) || (clazz == short.class)) {
			return true;
		}
		if ((clazz == Integer.class) || (clazz == int.class)) {
			return true;
		}
		if ((clazz == Long.class) || (clazz == long.class)) {
			return true;
		}
		if ((clazz == Float.class) || (clazz == float.class)) {
			return true;
		}
		if ((clazz == Double.class) || (clazz == double.class)) {
			return true;
		}
		if ((clazz == Character.class) || (clazz == char.class)) {
			return true;
		}
		// Any CharSequence or Date subclass counts, such as StringBuilder or Timestamp, while
		// other numbers such as BigDecimal do not.
		if (CharSequence.class.isAssignableFrom(clazz)) {
			return true;
		}

		if (Date.class.isAssignableFrom(clazz)) {
			return true;
		}

		if ((clazz == Boolean.class)) {
			return true;
		}
		return false;
	}

	
	
	/**
	 * 将值转换为期望类型的对象值。
	 * 
	 * @param value
	 * @param expectedType
	 * @return
	 */
	public static Object convert(Object value, Class<?> expectedType)
			throws Exception {
		if (value == null) {
			return value;
		}
		Class<?> clazz = value.getClass();

		// Only an exact class match returns early; a subclass of expectedType still goes through
		// the conversions below.
		if (clazz == expectedType) {
			return value;
		}

		// Each of the three SQL date types becomes a plain java.util.Date with the same
		// millisecond value.
		if (clazz == java.sql.Date.class && expectedType == java.util.Date.class) {
			java.sql.Date date = (java.sql.Date) value;
			return new java.util.Date(date.getTime());
		}

		if (clazz == Timestamp.class && expectedType == java.util.Date.class) {
			Timestamp date = (Timestamp) value;
			return new java.util.Date(date.getTime());
		}

		if (clazz == java.sql.Time.class && expectedType == java.util.Date.class) {
			Time date = (Time) value;
			return new java.util.Date(date.getTime());
		}

		// Any other date type takes the same time: str2Object builds it from the milliseconds.
		if (value instanceof Date && Date.class.isAssignableFrom(expectedType)) {
			return str2Object(String.valueOf(((Date) value).getTime()), expectedType);
		}
		
		// Arrays are copied element by element between primitive and boxed bytes; an array already
		// of the target kind is returned by cast as the same object.
		if (byte[].class == expectedType) {
			if (Byte[].class == clazz) {
				Byte[] buffer = (Byte[]) value;
				byte[] bytes = new byte[buffer.length];
				for (int i = 0; i < buffer.length; i++) {
					bytes[i] = buffer[i];
				}
				return bytes;
			} else {
				return (byte[]) value;
			}
		}
		
		if (Byte[].class == expectedType) {
			if (byte[].class == clazz) {
				byte[] buffer = (byte[]) value;
				Byte[] bytes = new Byte[buffer.length];
				for (int i = 0; i < buffer.length; i++) {
					bytes[i] = buffer[i];
				}
				return bytes;
			} else {
				return (Byte[]) value;
			}
		}

		// Everything else converts through its string form, so expectedType must be one
		// str2Object accepts.
		String s = objectToStr(value);
		return str2Object(s, expectedType);
	}
}
