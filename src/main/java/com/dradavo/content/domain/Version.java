/*
 * Bean for one entry of a file's version history, holding the version's name and creation time
 * copied from the repository's own version object.
 */
package com.dradavo.content.domain;

import java.util.Calendar;

/**
 * 文件的一个版本
 */
public class Version {

	private String name;
	private Calendar creationDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Calendar getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Calendar creationDate) {
		this.creationDate = creationDate;
	}
}
