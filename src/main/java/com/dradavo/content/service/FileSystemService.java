/*
 * Extends ContentService with version-aware reads: listing the Version entries for a path,
 * fetching a File at a named version, and a separate firstSave entry point.
 */
package com.dradavo.content.service;

import com.dradavo.content.domain.Content;
import com.dradavo.content.domain.File;
import com.dradavo.content.domain.Version;

import java.util.Collection;

public interface FileSystemService extends ContentService{
	public Collection<Version> getVersionHistory(String path);
	public com.dradavo.content.domain.File getFileByVersion(String path, String version);
	public void firstSave(Content file);	
}
