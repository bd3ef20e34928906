/*
 * Handles image uploads and deletions under /imgfile, keeping each image in an original tree and a
 * derived thumbnail in a parallel thumb tree, both inside the web application's "upload-img"
 * directory and split by month. An upload checks the file name's suffix, decodes the image to read
 * its size, saves it under a random name, asks ImageUtils for the thumbnail, and saves a document
 * row built from a plain field map. A delete removes the row by numeric id and then both stored
 * copies by their relative path. Both trees are located and created through getSavePathMap.
 */
package com.dradavo.content.imgfile.web;

import com.dradavo.content.metadata.FsDocumentService;
import com.dradavo.content.util.ImageUtils;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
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
@RequestMapping("/imgfile")
public class ImgFileController {
	protected Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Each suffix includes the dot, so a name like "xgif" does not match ".gif".
	 */
	private String[] allowFiles = { ".gif", ".png", ".jpg", ".jpeg", ".bmp" };

	@Autowired
	FsDocumentService documentService;

	@RequestMapping("/imgupload")
	public void imgUpload(final HttpServletRequest request, HttpServletResponse response) {
		response.setCharacterEncoding("UTF-8");
		String category = request.getParameter("category");
		String remarks = request.getParameter("remarks");
		String area = request.getParameter("area");
		String userName = request.getParameter("username");
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		// The part must be named "file"; the cast needs Spring to have already parsed the request
		// as multipart.
		MultipartFile file = multipartRequest.getFile("file");
		String documentName = file.getOriginalFilename();
		String ext = getFileExt(documentName);// 获取上传的文件名后缀(不带.)
		// Same naming as the upload servlet: "cat.png" becomes "<32 hex>.png".
		String documentPath = UUID.randomUUID().toString().replace("-", "").concat("." + ext); // 文件名用32位UUID表示
		String monthFolder = getYearMonth();
		try {
			if (!checkFileType(documentName)) {
				response.getWriter().write("{\"status\":false}");
				return;
			}
			InputStream in = file.getInputStream();
			// ImageIO.read returns null when no reader recognises the data, so a non-image with an
			// allowed suffix fails at getWidth and falls to the catch before anything is written
			// to disk.
			BufferedImage bi = ImageIO.read(in);
			in.close();
			int imgWidth = bi.getWidth();
			int imgHeight = bi.getHeight();
			Map<String, String> pathMap = getSavePathMap(request, File.separator + "upload-img");
			// getSavePathMap has already created original/yyyyMM, which transferTo needs to exist.
			File savedFile = new File(pathMap.get("original"), monthFolder + File.separator + documentPath);
			file.transferTo(savedFile);
			String original = pathMap.get("original") + monthFolder + File.separator + documentPath;
			String thumb = pathMap.get("thumb") + monthFolder + File.separator + documentPath;
			// The thumbnail goes under thumb with the same month folder and file name as the
			// original, which lets imgDel find both copies from one relative path.
			ImageUtils.scale2Height(original, thumb, 200);
			HashMap<String, Object> currObj = new HashMap<String, Object>();
			currObj.put("S_NAME", documentName);
			// Stored as width*height, e.g. "800*600".
			currObj.put("S_DESC", imgWidth + "*" + imgHeight);
			// Clients send this relative path back as S_PATH to imgDel.
			currObj.put("S_PATH", monthFolder + File.separator + documentPath);
			currObj.put("S_TYPE", "img");
			currObj.put("S_CATEGORY", category);
			currObj.put("S_USERNAME", (userName == null) ? "system" : userName);
			currObj.put("CREATE_DATE", new Date());
			currObj.put("S_ZQCODE", area);
			currObj.put("S_REMARKS", remarks);
			RowBase rb = new RowBase();
			rb.setCurrentObjects(currObj);
			IRow row = documentService.save(rb);
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("status", true);
			// Returns the fields the service put on the saved row, not the map built above.
			result.put("data", row.getCurrentObjects());

			response.getWriter().write(new ObjectMapper().writeValueAsString(result));
		} catch (Exception ex) {
			try {
				response.getWriter().write("{\"status\":false}");
			} catch (IOException e) {
				e.printStackTrace();
			}
			ex.printStackTrace();
		}
	}

	@RequestMapping(value = { "/imgdel" })
	public void imgDel(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		request.setCharacterEncoding("utf-8");
		response.setCharacterEncoding("utf-8");
		String documentId = request.getParameter("DOCUMENTID");
		String documentPath = request.getParameter("S_PATH");
		// 只接受数字ID和不含上级目录的路径
		if (documentId == null || !documentId.matches("\\d+")
				|| (documentPath != null && documentPath.contains(".."))) {
			return;
		}
		QueryFilter filter = new QueryFilter();
		filter.setWhereString("DOCUMENTID=" + documentId);
		// The row is deleted before the files; File.delete only returns false when a file is
		// absent, so a missing copy does not stop the other deletion.
		documentService.delete(filter);
		
		Map<String, String> pathMap = getSavePathMap(request, File.separator + "upload-img");
		File fi = new File(pathMap.get("original") + documentPath);
		fi.delete();
		fi = new File(pathMap.get("thumb") + documentPath);
		fi.delete();

	}

	/*
	 * 返回3个路径：root根路径 original原图路径 thumb缩略图路径，目录不存在时创建
	 */
	private Map<String, String> getSavePathMap(HttpServletRequest request, String path) {
		Map<String, String> pathMap = new HashMap<String, String>();
		// Each path ends with a separator so callers append "yyyyMM" plus separator plus name
		// directly, e.g. ".../upload-img/original/" + monthFolder; the current month's subfolders
		// of both trees are created here as well.
		String rootSavePath = request.getSession().getServletContext().getRealPath(path) + File.separator;
		String originalPath = request.getSession().getServletContext().getRealPath(path + File.separator + "original")
				+ File.separator;
		String thumbPath = request.getSession().getServletContext().getRealPath(path + File.separator + "thumb")
				+ File.separator;
		File up = new File(rootSavePath);
		if (!up.exists()) {
			up.mkdirs();
		}
		up = new File(originalPath + getYearMonth());
		if (!up.exists()) {
			up.mkdirs();
		}
		up = new File(thumbPath + getYearMonth());
		if (!up.exists()) {
			up.mkdirs();
		}
		pathMap.put("root", rootSavePath);
		pathMap.put("original", originalPath);
		pathMap.put("thumb", thumbPath);
		return pathMap;
	}

	private boolean checkFileType(String fileName) {
		Iterator<String> type = Arrays.asList(allowFiles).iterator();
		while (type.hasNext()) {
			String ext = type.next();
			// The name is lower-cased before matching, so "Photo.JPEG" passes while "a.webp"
			// fails.
			if (fileName.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
	private String getFileExt(String fileName) {
		// Takes the text after the last dot; a name with no dot yields the whole name, since
		// lastIndexOf returns -1.
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}
// 获取当前年月(yyyyMM格式)
	private String getYearMonth() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
		return formatter.format(new Date());
	}

}
