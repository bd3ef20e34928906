/*
 * Typed accessors over a RowBase whose values are stored under FS_SYS_DOCUMENT column names. Each
 * getter reads through getValue with the column's GlobalDataType and casts the result, and each
 * setter stores under the same key. The FIELD_ constants are also the keys FsDocumentService uses
 * to define the columns, so renaming either side breaks the match.
 */
package com.dradavo.content.metadata;

import com.dradavo.core.util.StringUtils;
import com.dradavo.data.general.GlobalDataType;
import com.dradavo.data.general.RowBase;

import java.util.Date;

/**
 * 文档文件基础信息表
 *
 */
public class FsDocumentRow extends RowBase<Object> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These keys must equal the field names registered in FsDocumentService.getTableFields.
	 */
	public static final String FIELD_DOCUMENTID = "DOCUMENTID";
	public static final String FIELD_DOCUMENTDESC = "S_DESC";
	public static final String FIELD_DOCUMENTNAME = "S_NAME";
	public static final String FIELD_PATH= "S_PATH";
	public static final String FIELD_CATEGORY = "S_CATEGORY";
	public static final String FIELD_USERNAME = "S_USERNAME";
	public static final String FIELD_TYPE = "S_TYPE";
	public static final String FIELD_CREATETIME = "CREATE_DATE";
	public static final String FIELD_REMARKS = "S_REMARKS";
	public static final String FIELD_ZQCODE = "S_ZQCODE";
	public static final String FIELD_EXTINFO = "S_EXTINFO";
	
	public int getDOCUMENTID(){
		// The int conversion of the stored value is left to StringUtils.objectToInt.
		return StringUtils.objectToInt(this.getValue(GlobalDataType.Int32, FIELD_DOCUMENTID));
	}
	public void setDOCUMENTID(int value){
		this.setValue(FIELD_DOCUMENTID, value);
	}
	
	public String getDOCUMENTDESC(){
		Object obj =this.getValue(GlobalDataType.String,FIELD_DOCUMENTDESC);
		// Either branch yields the value cast to String: null stays null, and a non-null value of
		// another type throws ClassCastException. The other String getters follow the same
		// pattern.
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setDOCUMENTDESC(String value){
		this.setValue(FIELD_DOCUMENTDESC, value);
	}
	
	public String getDOCUMENTNAME(){
		Object obj =this.getValue(GlobalDataType.String,FIELD_DOCUMENTNAME);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setDOCUMENTNAME(String value){
		this.setValue(FIELD_DOCUMENTNAME, value);
	}
	
	public String getPATH(){
		Object obj =this.getValue(GlobalDataType.String,FIELD_PATH);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setPATH(String value){
		this.setValue(FIELD_PATH, value);
	}
	
	public String getVERSION(){
		// I_VERSION has no FIELD_ constant, so this literal must match the key in
		// FsDocumentService, whose final definition of that column is String.
		Object obj =this.getValue(GlobalDataType.String,"I_VERSION");
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setVERSION(String value){
		this.setValue("I_VERSION", value);
	}
	
	public String getCATEGORY(){
		Object obj =this.getValue(GlobalDataType.String,FIELD_CATEGORY);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setCATEGORY(String value){
		this.setValue(FIELD_CATEGORY, value);
	}
	
	public String getUSERNAME(){
		Object obj =this.getValue(GlobalDataType.String,FIELD_USERNAME);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setUSERNAME(String value){
		this.setValue(FIELD_USERNAME, value);
	}
	
	public String getTYPE(){
		Object obj =this.getValue(GlobalDataType.String,FIELD_TYPE);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setTYPE(String value){
		this.setValue(FIELD_TYPE, value);
	}
	
	public Date getCREATETIME(){
		// CREATE_DATE is the only Date column in the service; a stored value that is not a Date
		// makes this cast throw.
		return (Date)this.getValue(GlobalDataType.Date,FIELD_CREATETIME);
	}
	public void setCREATETIME(Date value){
		this.setValue(FIELD_CREATETIME, value);
	}
	
	public String getREMARKS(){
		Object obj =this.getValue(GlobalDataType.String,FIELD_REMARKS);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setREMARKS(String value){
		this.setValue(FIELD_REMARKS, value);
	}
	
	public String getZqCode() {
		// S_ZQCODE is limited to 50 characters in the service's field definition.
		Object obj =this.getValue(GlobalDataType.String,FIELD_ZQCODE);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setZqCode(String value) {
		this.setValue(FIELD_ZQCODE, value);
	}
	public String getExtInfo() {
		// S_EXTINFO is limited to 4000 characters in the service's field definition.
		Object obj =this.getValue(GlobalDataType.String,FIELD_EXTINFO);
		if (obj instanceof String){
		    return (String)obj;
		}
		else{
		    return (String)obj;
		}
	}
	public void setExtInfo(String value) {
		this.setValue(FIELD_EXTINFO, value);
	}
	
	

}
