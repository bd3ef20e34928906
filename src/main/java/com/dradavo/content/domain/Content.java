/*
 * Plain bean for one node of the content library; FileSystemServiceImpl fills all four fields when
 * it turns a repository node into a File.
 */
package com.dradavo.content.domain;

import java.util.Calendar;

/**
 * 内容库中的一个节点
 */
public class Content {

	private String name;
	/**
	 * Path below the /content root, starting with a slash, such as /u/a.txt.
	 */
	private String path;
	private String description;
	private Calendar creationDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Calendar getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Calendar creationDate) {
		this.creationDate = creationDate;
	}
}
