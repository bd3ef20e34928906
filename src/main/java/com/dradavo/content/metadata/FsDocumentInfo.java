/*
 * Pairs one document's row metadata with an InputStream of its content; each is set and read
 * independently, and nothing here opens or closes the stream.
 */
package com.dradavo.content.metadata;

import java.io.InputStream;

/**
 * 文档文件基础信息表
 *
 */
public class FsDocumentInfo {
	
	private FsDocumentRow documentBasicInfo;
	private InputStream documentContent;
	
	public FsDocumentRow getDocumentBasicInfo(){
		return documentBasicInfo;
	}
	
	public void setDocumentBasicInfo(FsDocumentRow row){
		this.documentBasicInfo=row;
	}

	public InputStream getDocumentContent(){
		return documentContent;
	}
	
	public void setDocumentContent(InputStream content){
		this.documentContent=content;
	}
	
	

}
