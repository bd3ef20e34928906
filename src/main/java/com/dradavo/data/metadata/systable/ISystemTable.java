/*
 * Contract for a system metadata table: its base info, alias name, relations to other tables and
 * field definitions keyed by name.
 */
package com.dradavo.data.metadata.systable;

import com.dradavo.data.metadata.MetadataField;
import com.dradavo.data.metadata.RelationNode;

import java.util.HashMap;

/**
 * 系统元数据表
 */
public interface ISystemTable {
	public String getBaseInfo();
	//获取元数据基础表的名字 - 即表别名
	public String MetadataTableAliasName();
	//获取元数据表的关系
	public RelationNode getTableRelation();
	//获取字段信息
	public HashMap<String, MetadataField> getTableFields();
}
