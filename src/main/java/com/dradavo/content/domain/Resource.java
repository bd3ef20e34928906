/*
 * Bean for a file's stored body: its bytes as a stream, MIME type and last-modified time, written
 * to and read back from a repository jcr:content node.
 */
package com.dradavo.content.domain;

import java.io.InputStream;
import java.util.Calendar;

/**
 * 文件的内容
 */
public class Resource {

	/**
	 * When filled by the service this stream holds the whole body in memory.
	 */
	private InputStream data;
	private String mimeType;
	private Calendar lastModified;

	public InputStream getData() {
		return data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Calendar getLastModified() {
		return lastModified;
	}

	public void setLastModified(Calendar lastModified) {
		this.lastModified = lastModified;
	}
}
