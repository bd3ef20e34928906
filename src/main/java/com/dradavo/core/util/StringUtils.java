/*
 * Small string and number helpers; RowBase uses objectToInt.
 */
package com.dradavo.core.util;

public class StringUtils {

	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * 数字取其整数值，数字字符串转换为整数，其余为0
	 */
	public static int objectToInt(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		if (obj instanceof String) {
			// Surrounding spaces are trimmed, so " 42 " gives 42; other text throws
			// NumberFormatException.
			return Integer.parseInt(((String) obj).trim());
		}
		return 0;
	}
}
