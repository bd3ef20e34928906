/*
 * Types RowBase.getValue converts to; a Date value is returned unchanged.
 */
package com.dradavo.data.general;

/**
 * 字段的数据类型
 */
public enum GlobalDataType {
	Int32, String, Date
}
