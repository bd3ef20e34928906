/*
 * Content that also carries a Resource, the stored bytes and metadata of one repository file.
 */
package com.dradavo.content.domain;

/**
 * 内容库中的文件
 */
public class File extends Content {

	private Resource resource;

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
