/*
 * Describes table FS_SYS_DOCUMENT to SysTableBase. The table name goes in through the constructor,
 * and a display alias and the column definitions are returned on request. The column map is built
 * on the first getTableFields call and cached, keyed by upper-cased, trimmed field name. The class
 * is registered as the Spring bean documentService, which ImgFileWSImpl uses to save and delete
 * document rows.
 */
package com.dradavo.content.metadata;

import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.metadata.MetadataField;
import com.dradavo.data.metadata.RelationNode;
import com.dradavo.data.metadata.systable.ISystemTable;
import com.dradavo.data.metadata.systable.SysTableBase;

import java.util.HashMap;

import org.springframework.stereotype.Component;

/**
 * 文档文件基础信息表
 *
 */
@Component("documentService")
public class FsDocumentService extends SysTableBase implements ISystemTable {
	
	/**
	 * Physical table name handed to SysTableBase.
	 */
	public static final String TABLE_NAME = "FS_SYS_DOCUMENT";
	
	public FsDocumentService() {
		super(TABLE_NAME);
		
	}
	
	/**
	 * Null until getTableFields first runs, then holds the built map.
	 */
	private HashMap<String, MetadataField> fields;

	public String getBaseInfo() {
		// No base info is supplied; callers receive null.
		return null;
	}

	//获取元数据基础表的名字 - 即表别名
	public String MetadataTableAliasName() {
		return "附件文件表";
	}

	//获取元数据表的关系
	public RelationNode getTableRelation() {
		// No relations to other tables are described; callers receive null.
		return null;
	}

	//获取字段信息
	public HashMap<String, MetadataField> getTableFields() {
		// Built only once: later calls return the same map, so edits to the definitions below only
		// reach a new instance.
		if (fields == null) {
			fields = new HashMap<String, MetadataField>();
			// 添加一个新建的字段属性
			MetadataField itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_DOCUMENTID);//字段名称
			itemField.setDataType(GlobalDataType.Int32);//字段的数据类型
			itemField.setIsAuto(true);//是否是自增长字段
			itemField.setFieldID(0);//字段标识
			itemField.setFieldAliasName("主键");//字段别名
			// Keys are upper-cased and trimmed; the FsDocumentRow constants are already upper
			// case, so they match these keys directly.
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			// I_VERSION is defined twice. put replaces by key, so this Int32 entry with ID 1 is
			// overwritten by the String entry with ID 5 below, and the map ends with 12 entries.
			itemField.setFieldName("I_VERSION");//字段名称
			itemField.setDataType(GlobalDataType.Int32);//字段的数据类型
			itemField.setFieldID(1);//字段标识
			itemField.setFieldAliasName("记录版本");//字段别名
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_DOCUMENTDESC);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(2);//字段标识
			itemField.setFieldAliasName("附件信息");//字段别名
			// From this column on, every field is displayable and nullable; the two entries above
			// set neither flag.
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_DOCUMENTNAME);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(3);//字段标识
			itemField.setFieldAliasName("附件名称");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_PATH);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(4);//字段标识
			itemField.setFieldAliasName("路径");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName("I_VERSION");//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(5);//字段标识
			itemField.setFieldAliasName("附件版本");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_CATEGORY);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(6);//字段标识
			itemField.setFieldAliasName("分类");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_TYPE);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(7);//字段标识
			itemField.setFieldAliasName("文件类型");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_USERNAME);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(8);//字段标识
			itemField.setFieldAliasName("创建人");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_CREATETIME);//字段名称
			// Date type here matches the cast to Date in FsDocumentRow.getCREATETIME.
			itemField.setDataType(GlobalDataType.Date);//字段的数据类型
			itemField.setFieldID(9);//字段标识
			itemField.setFieldAliasName("创建时间");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_REMARKS);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(10);//字段标识
			itemField.setFieldAliasName("备注说明");//字段别名
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_ZQCODE);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(11);//字段标识
			itemField.setFieldAliasName("政区编码");//字段别名
			// Only this column and S_EXTINFO (4000) set a maximum length here.
			itemField.setMaxLen(50);
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
			
			itemField = new MetadataField();
			itemField.setFieldName(FsDocumentRow.FIELD_EXTINFO);//字段名称
			itemField.setDataType(GlobalDataType.String);//字段的数据类型
			itemField.setFieldID(12);//字段标识
			itemField.setFieldAliasName("扩展信息");//字段别名
			itemField.setMaxLen(4000);
			itemField.setCanShow(true);//是否能够显示
			itemField.setAllowNull(true);//是否允许为空
			fields.put(itemField.getFieldName().toUpperCase().trim(), itemField);
		
		
		}
		// Callers receive the cached map itself, so a change made by one caller is seen by every
		// later call.
		return fields;
	}
	
}
