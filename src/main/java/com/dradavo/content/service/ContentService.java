/*
 * Declares the operations a content store offers over Content objects: saving, updating and
 * removing them, looking them up by path or name, and querying a latest version name by prefix.
 */
package com.dradavo.content.service;

import com.dradavo.content.domain.Content;

import java.util.Collection;

public interface ContentService {
	public void save(Content content);
	public void update(Content content);
	public void remove(Content content);
	public Collection<Content> findAll();
	public Content findByPath(String path);
	public Collection<Content> findByName(String name);
	public String getLatestVersionName(String prefix);
	
	/**
	 * ContentService接口提供一个创建目录的方法，这样可以确保只有在该目录不存在时，才会创建这样的目录
	 * @param path 需要创建的父目录地址
	 */
	public void addNodeIfDoesntExist(String path);
	
}
