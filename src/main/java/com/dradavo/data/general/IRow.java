/*
 * A row as a mutable map from field name to value; SysTableBase writes generated keys into it.
 */
package com.dradavo.data.general;

import java.util.HashMap;

/**
 * 一行数据：字段名 - 值
 */
public interface IRow {
	public HashMap<String, Object> getCurrentObjects();
}
