/*
 * Describes one column of a system table: its name, data type, whether the database generates its
 * value, and display and validation settings. Only the name and the auto flag can be read back,
 * and SysTableBase uses them to build its insert.
 */
package com.dradavo.data.metadata;

import com.dradavo.data.general.GlobalDataType;

/**
 * 元数据字段的属性
 */
public class MetadataField {

	private String fieldName;
	private GlobalDataType dataType;
	/**
	 * Marks a column whose value the database generates; SysTableBase leaves it out of inserts and
	 * reads it back as the key, and if several fields are marked the last one it sees is used.
	 */
	private boolean isAuto;
	private int fieldID;
	private String fieldAliasName;
	private boolean canShow;
	private boolean allowNull;
	private int maxLen;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setDataType(GlobalDataType dataType) {
		this.dataType = dataType;
	}

	public boolean getIsAuto() {
		return isAuto;
	}

	public void setIsAuto(boolean isAuto) {
		this.isAuto = isAuto;
	}

	public void setFieldID(int fieldID) {
		this.fieldID = fieldID;
	}

	public void setFieldAliasName(String fieldAliasName) {
		this.fieldAliasName = fieldAliasName;
	}

	public void setCanShow(boolean canShow) {
		this.canShow = canShow;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}
}
