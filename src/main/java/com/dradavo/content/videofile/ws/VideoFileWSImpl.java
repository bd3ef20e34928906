/*
 * Performs video upload and deletion for callers that send bytes instead of a multipart request. A
 * payload whose name ends in .mp4 or .flv is written as <uuid>.<ext> into a yyyyMM folder under
 * the web app's upload-video directory. A row with its name, path and type is then saved through
 * FsDocumentService, and a JSON status string is returned. Deletion removes the row for the id,
 * then the file if it resolves under the upload root.
 */
package com.dradavo.content.videofile.ws;

import com.dradavo.content.metadata.FsDocumentService;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;

public class VideoFileWSImpl implements VideoFileWS {

	protected Logger logger = Logger.getLogger(getClass());
	// 允许上传的格式
	private String[] allowFiles = { ".mp4", ".flv" };
	@Autowired
	FsDocumentService documentService;

	@Override
	public String videoUpload(byte[] bs, String fileName) throws Exception {
		if (!checkFileType(fileName)) {
			// A rejected name returns status false before any file is created.
			return "{\"status\":false}";
		}
		FileOutputStream out = null;
		String ext = getFileExt(fileName);
		String documentPath = UUID.randomUUID().toString().replace("-", "").concat(".").concat(ext);
		String path = getSavePath( "/upload-video");
		// getSavePath has already created this month folder, which FileOutputStream needs because
		// it does not create directories.
		String saveFilePath = path+getYearMonth()+"/"+documentPath;
		try {
			out = new FileOutputStream(saveFilePath);
			// A null payload still leaves an empty file, and that file is then recorded.
			if (bs != null) {
				out.write(bs);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A write failure returns status false before any row is saved; the finally block
			// still closes the stream.
			return "{\"status\":false}";
		}finally {
			if (out!=null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		HashMap<String, Object> currObj =  new HashMap<String, Object>();
		currObj.put("S_NAME", fileName);
		currObj.put("S_PATH", getYearMonth()+"/"+documentPath);
		currObj.put("S_TYPE", "video");
		RowBase rb = new RowBase();
		rb.setCurrentObjects(currObj);
		IRow row = documentService.save(rb);
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("status", true);
		result.put("data", row.getCurrentObjects());
		ObjectMapper jsonMapper = new ObjectMapper();
		return jsonMapper.writeValueAsString(result);
	}
	
	@Override
	public void videoDel(String documentID, String documentPath) throws Exception {
		// 只接受简单的ID，防止拼接进查询条件后被注入
		if (documentID != null && !documentID.matches("[A-Za-z0-9_-]+")) {
			// A non-matching id returns without deleting anything.
			return;
		}
		QueryFilter filter = new QueryFilter();
		filter.setWhereString("DOCUMENTID="+documentID);
		documentService.delete(filter);
		String path = getSavePath( "/upload-video");
		File file = new File(path+documentPath);
		if (isWithin(path, file)) {
			file.delete();
		}
		
	}

	private boolean isWithin(String base, File file) throws IOException {
		String root = new File(base).getCanonicalPath();
		// getSavePath always ends its result with "/", so the separator is appended and a sibling
		// like upload-video2 does not match.
		if ((base.endsWith("/") || base.endsWith(File.separator)) && !root.endsWith(File.separator)) {
			root += File.separator;
		}
		return file.getCanonicalPath().startsWith(root);
	}
	
	
	private String getSavePath(String path) {
		// The class-path root, e.g. ".../app/WEB-INF/classes/", is cut before /WEB-INF/ to give
		// ".../app/upload-video/"; a root without /WEB-INF/ makes indexOf return -1, and substring
		// then throws.
		String cPath = this.getClass().getClassLoader().getResource("").getPath();
		String rootSavePath = cPath.substring(0,cPath.indexOf("/WEB-INF/")) + path + "/";
	       File up = new File(rootSavePath + getYearMonth());
	       if  (!up .exists())
	    	   up.mkdirs();
		return rootSavePath;
	}
	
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
	 * Returns the text after the last dot, or the whole name when there is none.
	 */
	private String getFileExt(String fileName) {
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	private String getYearMonth() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
		return formatter.format(new Date());
	}
}
