/*
 * Stores and reads files in a JCR repository under /content, each as a versionable nt:file node
 * whose jcr:content nt:resource child holds the data, MIME type and last-modified time. Every
 * public method runs through execute, which logs in a new session, runs one callback and logs out,
 * turning repository and I/O errors into RuntimeException. Writes span several sessions in a fixed
 * order: save makes missing folders in one session and the file in another, firstSave then checks
 * the node in, and update checks out, rewrites the content, saves and checks in again. Reads walk
 * the tree or a version history and copy each binary into memory before the session closes.
 */
package com.dradavo.content.service;

import com.dradavo.content.domain.Content;
import com.dradavo.content.domain.File;
import com.dradavo.content.domain.Resource;
import com.dradavo.content.domain.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 基于JCR内容库的文件服务，文件存放在 /content 下，为可版本化的 nt:file 节点
 */
@Service("fileSystemService")
public class FileSystemServiceImpl implements FileSystemService {

	/**
	 * Repository root for all files; Content paths are relative to it, so a Content path of
	 * /u/a.txt lives at /content/u/a.txt.
	 */
	public static final String ROOT = "/content";

	@Autowired
	Repository repository;

	/**
	 * One unit of work against an open session; its checked exceptions are wrapped by execute.
	 */
	private interface SessionCallback<T> {
		T doInSession(Session session) throws RepositoryException, IOException;
	}

	/**
	 * Returns the callback's result; the finally block logs the session out whether the callback
	 * returns or throws, and skips logout when login itself failed and left session null.
	 */
	private <T> T execute(SessionCallback<T> callback) {
		Session session = null;
		try {
			session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
			return callback.doInSession(session);
		} catch (RepositoryException e) {
			// Wrapped unchecked so callers need no throws clause; the cause is kept.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (session != null) {
				session.logout();
			}
		}
	}

	/**
	 * Creates a new file node; the Content must be a File, since its resource is read through a
	 * cast. Folders are created first in their own session, so they stay even if adding the file
	 * then fails.
	 */
	public void save(final Content content) {
		final String path = ROOT + content.getPath();
		// Everything before the last slash: for /content/u/a.txt this is /content/u.
		final String parentPath = path.substring(0, path.lastIndexOf("/"));
		addNodeIfDoesntExist(parentPath);
		execute(new SessionCallback<Object>() {
			public Object doInSession(Session session) throws RepositoryException {
				Node parent = session.getNode(parentPath);
				// The node name is the text after the last slash, a.txt in the example above.
				Node node = parent.addNode(path.substring(path.lastIndexOf("/") + 1), "nt:file");
				// The mixin makes the node versionable, which firstSave and update need for
				// checkin and checkout.
				node.addMixin("mix:versionable");
				// An nt:file carries its bytes in a jcr:content child, here of type nt:resource.
				writeResource(session, node.addNode("jcr:content", "nt:resource"), ((File) content).getResource());
				// Nothing is persisted until this save; execute then logs the session out.
				session.save();
				return null;
			}
		});
	}

	/**
	 * Saves, then checks the node in from a second session, so the first version is recorded and
	 * the node is left checked in; update depends on this state because it checks out before
	 * writing.
	 */
	public void firstSave(Content file) {
		save(file);
		final String path = ROOT + file.getPath();
		execute(new SessionCallback<Object>() {
			public Object doInSession(Session session) throws RepositoryException {
				// Checkin needs the node's changes already persisted, which save did in its own
				// session.
				session.getWorkspace().getVersionManager().checkin(path);
				return null;
			}
		});
	}

	/**
	 * Replaces the body of an existing file and records a new version; the node must already
	 * exist, be versionable and have a jcr:content child.
	 */
	public void update(final Content content) {
		final String path = ROOT + content.getPath();
		execute(new SessionCallback<Object>() {
			public Object doInSession(Session session) throws RepositoryException {
				VersionManager versionManager = session.getWorkspace().getVersionManager();
				// A checked-in node is read-only, so checkout must come before writing, and
				// checkin after session.save builds the new version from the saved state.
				versionManager.checkout(path);
				writeResource(session, session.getNode(path + "/jcr:content"), ((File) content).getResource());
				session.save();
				versionManager.checkin(path);
				return null;
			}
		});
	}

	/**
	 * Removes the file node at the Content's path together with its jcr:content child.
	 */
	public void remove(final Content content) {
		execute(new SessionCallback<Object>() {
			public Object doInSession(Session session) throws RepositoryException {
				session.getNode(ROOT + content.getPath()).remove();
				session.save();
				return null;
			}
		});
	}

	public Collection<Content> findAll() {
		// A null name makes collectFiles accept every file.
		return findByName(null);
	}

	/**
	 * 查找 /content 下所有指定名称的文件，name为null时返回全部文件
	 */
	public Collection<Content> findByName(final String name) {
		return execute(new SessionCallback<Collection<Content>>() {
			public Collection<Content> doInSession(Session session) throws RepositoryException, IOException {
				Collection<Content> result = new ArrayList<Content>();
				// A missing /content root gives an empty list instead of an error.
				if (session.nodeExists(ROOT)) {
					collectFiles(session.getNode(ROOT), name, result);
				}
				return result;
			}
		});
	}

	/**
	 * Depth-first walk: any child that is not nt:file, such as the nt:folder nodes made by
	 * addNodeIfDoesntExist, is searched further, while file nodes are collected and not descended
	 * into. Names compare exactly and case-sensitively.
	 */
	private void collectFiles(Node node, String name, Collection<Content> result) throws RepositoryException, IOException {
		for (NodeIterator it = node.getNodes(); it.hasNext();) {
			Node child = it.nextNode();
			if (!child.isNodeType("nt:file")) {
				collectFiles(child, name, result);
			} else if (name == null || name.equals(child.getName())) {
				// child.getPath is the full repository path, which toFile cuts back to a Content
				// path.
				result.add(toFile(child, child.getPath()));
			}
		}
	}

	/**
	 * @param path 内容库中的完整路径，如 /content/user/uuid
	 */
	public Content findByPath(final String path) {
		// Unlike save or remove, this path already includes /content; a missing node gives null,
		// and a node without jcr:content makes toFile throw.
		return execute(new SessionCallback<Content>() {
			public Content doInSession(Session session) throws RepositoryException, IOException {
				return session.nodeExists(path) ? toFile(session.getNode(path), path) : null;
			}
		});
	}

	/**
	 * prefix is the full repository path of a versionable node; the result is the name of its base
	 * version, the one its current state is based on.
	 */
	public String getLatestVersionName(final String prefix) {
		return execute(new SessionCallback<String>() {
			public String doInSession(Session session) throws RepositoryException {
				return session.getWorkspace().getVersionManager().getBaseVersion(prefix).getName();
			}
		});
	}

	/**
	 * Makes each missing segment of an absolute path an nt:folder, reusing nodes that exist, then
	 * saves once.
	 */
	public void addNodeIfDoesntExist(final String path) {
		execute(new SessionCallback<Object>() {
			public Object doInSession(Session session) throws RepositoryException {
				Node node = session.getRootNode();
				// Splitting /content/u on slashes gives an empty first segment, skipped by the
				// length check, then content and u.
				for (String name : path.split("/")) {
					if (name.length() > 0) {
						node = node.hasNode(name) ? node.getNode(name) : node.addNode(name, "nt:folder");
					}
				}
				session.save();
				return null;
			}
		});
	}

	/**
	 * path is a full repository path; each entry of its version history becomes a Version, in the
	 * order the iterator returns them.
	 */
	public Collection<Version> getVersionHistory(final String path) {
		return execute(new SessionCallback<Collection<Version>>() {
			public Collection<Version> doInSession(Session session) throws RepositoryException {
				Collection<Version> result = new ArrayList<Version>();
				VersionIterator it = session.getWorkspace().getVersionManager().getVersionHistory(path).getAllVersions();
				while (it.hasNext()) {
					javax.jcr.version.Version version = it.nextVersion();
					Version item = new Version();
					item.setName(version.getName());
					item.setCreationDate(version.getCreated());
					result.add(item);
				}
				return result;
			}
		});
	}

	/**
	 * Builds the file as it was at the named version by reading jcr:content below that version's
	 * frozen node; path is the full repository path and only sets the returned name and path.
	 */
	public File getFileByVersion(final String path, final String version) {
		return execute(new SessionCallback<File>() {
			public File doInSession(Session session) throws RepositoryException, IOException {
				javax.jcr.version.Version v = session.getWorkspace().getVersionManager().getVersionHistory(path)
						.getVersion(version);
				return toFile(v.getFrozenNode(), path);
			}
		});
	}

	/**
	 * Sets the three nt:resource properties that toFile reads back; the stream is consumed into a
	 * repository binary and not closed here.
	 */
	private void writeResource(Session session, Node contentNode, Resource resource) throws RepositoryException {
		contentNode.setProperty("jcr:data", session.getValueFactory().createBinary(resource.getData()));
		contentNode.setProperty("jcr:mimeType", resource.getMimeType());
		contentNode.setProperty("jcr:lastModified", resource.getLastModified());
	}

	/**
	 * Copies a file node into a new File. The binary is read fully into a byte array and its
	 * stream closed, so the result does not depend on the session that execute logs out right
	 * after.
	 */
	private File toFile(Node node, String path) throws RepositoryException, IOException {
		Node contentNode = node.getNode("jcr:content");
		Resource resource = new Resource();
		InputStream in = contentNode.getProperty("jcr:data").getBinary().getStream();
		resource.setData(new ByteArrayInputStream(IOUtils.toByteArray(in)));
		in.close();
		resource.setMimeType(contentNode.getProperty("jcr:mimeType").getString());
		resource.setLastModified(contentNode.getProperty("jcr:lastModified").getDate());
		File file = new File();
		// path must start with /content: for /content/u/a.txt the name is a.txt and the Content
		// path is /u/a.txt.
		file.setName(path.substring(path.lastIndexOf("/") + 1));
		file.setPath(path.substring(ROOT.length()));
		// The creation time comes from the file node itself, not from its jcr:content child.
		file.setCreationDate(node.getProperty("jcr:created").getDate());
		file.setResource(resource);
		return file;
	}
}
