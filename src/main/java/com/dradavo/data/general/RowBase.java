/*
 * Generic row backed by a map of field names to values, with a typed read that converts Int32
 * fields to int and String fields to text and passes other values through.
 */
package com.dradavo.data.general;

import com.dradavo.core.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;

public class RowBase<T> implements IRow, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty; setCurrentObjects replaces the map itself, so the row then shares it with the
	 * caller.
	 */
	private HashMap<String, Object> currentObjects = new HashMap<String, Object>();

	public HashMap<String, Object> getCurrentObjects() {
		return currentObjects;
	}

	public void setCurrentObjects(HashMap<String, Object> currentObjects) {
		this.currentObjects = currentObjects;
	}

	/**
	 * 按指定的数据类型取字段值，无值时为null
	 */
	@SuppressWarnings("unchecked")
	public T getValue(GlobalDataType dataType, String name) {
		Object value = currentObjects.get(name);
		if (value != null && dataType == GlobalDataType.Int32) {
			// A Number gives its int value, text is parsed, and any other object gives 0.
			value = StringUtils.objectToInt(value);
		} else if (value != null && dataType == GlobalDataType.String) {
			value = value.toString();
		}
		// The cast to T is unchecked: Int32 of the text "7" returns the Integer 7 to whatever type
		// the caller expects.
		return (T) value;
	}

	public void setValue(String name, T value) {
		currentObjects.put(name, value);
	}
}
