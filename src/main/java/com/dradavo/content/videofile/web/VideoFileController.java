/*
 * Handles video upload and deletion under /videofile. An upload whose name ends in .mp4 or .flv is
 * written under a random name into a yyyyMM folder below the web app's upload-video directory. A
 * row describing it is then saved through FsDocumentService, and the client gets JSON with the
 * status and that row. Deletion removes the row for DOCUMENTID, then the file at S_PATH below the
 * same root.
 */
package com.dradavo.content.videofile.web;

import com.dradavo.content.metadata.FsDocumentService;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
@RequestMapping(value = "/videofile")
public class VideoFileController {

	protected Logger logger = Logger.getLogger(getClass());
	// 允许上传的格式
	private String[] allowFiles = { ".mp4", ".flv" };
	@Autowired
	FsDocumentService documentService;
	
	@RequestMapping(value = "/videoupload")
	public void videoUpload(HttpServletRequest request, HttpServletResponse response) {
		response.setCharacterEncoding("UTF-8");
		String category = request.getParameter("category");
		String remarks = request.getParameter("remarks");
		String area = request.getParameter("area");
		String userName = request.getParameter("username");
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		MultipartFile file = multipartRequest.getFile("file");
		String documentName = file.getOriginalFilename();
		// Takes the text after the last dot, e.g. "clip.MP4" gives "MP4"; the original case is
		// kept in the stored name.
		String ext = getFileExt(documentName);
		// A UUID string is 36 characters including four hyphens, so the stored name is 32 hex
		// digits, a dot and the extension.
		String documentPath = UUID.randomUUID().toString().replace("-", "").concat(".").concat(ext);
		String monthFolder = getYearMonth();
		try {
			// A rejected name gets status false, and nothing is written or saved.
			if (!checkFileType(documentName)) {
				response.getWriter().write("{\"status\":false}");
				return;
			}
			// This call also creates the current month folder, so the target's parent directory
			// exists before transferTo writes into it.
			String path = getSavePath(request, File.separator+"upload-video");
			File savedFile = new File(path, monthFolder+File.separator+documentPath);  
			file.transferTo(savedFile);
			HashMap<String, Object> currObj =  new HashMap<String, Object>();
			currObj.put("S_NAME", documentName);
			// S_PATH is relative to the upload root; videoDel appends it to that root to find the
			// file again.
			currObj.put("S_PATH", monthFolder+File.separator+documentPath);
			currObj.put("S_TYPE", "video");
			currObj.put("S_CATEGORY", category);
			currObj.put("S_USERNAME", userName == null ? "system" : userName);
			currObj.put("CREATE_DATE", new Date());
			currObj.put("S_ZQCODE", area);
			currObj.put("S_REMARKS", remarks);
			RowBase rb = new RowBase();
			rb.setCurrentObjects(currObj);
			IRow row = documentService.save(rb);
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("status", true);
			result.put("data", row.getCurrentObjects());
			response.getWriter().write(new ObjectMapper().writeValueAsString(result));
		} catch (Exception e) {
			try {
				response.getWriter().write("{\"status\":false}");
			} catch (IOException e1) {e1.printStackTrace();}
			e.printStackTrace();
		}
	}
	
	@RequestMapping(value = "/videodel")
	public void videoDel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setCharacterEncoding("utf-8");
		response.setCharacterEncoding("utf-8");
		String documentId =request.getParameter("DOCUMENTID");
		String documentPath =request.getParameter("S_PATH");
		// 只接受简单的ID，防止拼接进查询条件后被注入
		if (documentId != null && !documentId.matches("[A-Za-z0-9_-]+")) {
			// A non-matching id ends the request with no response body, and nothing is deleted.
			return;
		}
		QueryFilter filter = new QueryFilter();
		filter.setWhereString("DOCUMENTID="+documentId);
		// The row is deleted before the path check, so it is removed even when the file is not.
		documentService.delete(filter);
		String path = getSavePath(request, File.separator+"upload-video");
		File file = new File(path+documentPath);
		// Only a file that resolves inside the upload root is deleted, so ".." segments in S_PATH
		// cannot reach elsewhere.
		if (isWithin(path, file)) {
			file.delete();
		}
	}

	/**
	 * Appending the separator stops a sibling such as ".../upload-video2/x" from matching the root
	 * ".../upload-video".
	 */
	private boolean isWithin(String base, File file) throws IOException {
		String root = new File(base).getCanonicalPath();
		if (!root.endsWith(File.separator)) {
			root += File.separator;
		}
		return file.getCanonicalPath().startsWith(root);
	}

	/**
	 * Returns the root with a trailing separator, not the month folder; the month folder is
	 * created as a side effect.
	 */
	private String getSavePath(HttpServletRequest request, String path) {
		String rootSavePath = request.getSession().getServletContext().getRealPath(path)+File.separator;
	       File up = new File(rootSavePath + getYearMonth());
	       if  (!up .exists())
	    	   up.mkdirs();
		return rootSavePath;
	}
	
	/**
	 * Matches the suffix case-insensitively, so "a.FLV" passes and "a.mp4.exe" fails.
	 */
	private boolean checkFileType(String fileName) {
		Iterator<String> type = Arrays.asList(allowFiles).iterator();
		while (type.hasNext()) {
			String ext = type.next();
			if (fileName.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With no dot, lastIndexOf gives -1, so the whole name is returned.
	 */
	private String getFileExt(String fileName) {
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	/**
	 * Builds a new formatter on each call, since SimpleDateFormat is not thread-safe, and yields
	 * six digits: year, then month.
	 */
	private String getYearMonth() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
		return formatter.format(new Date());
	}
}
