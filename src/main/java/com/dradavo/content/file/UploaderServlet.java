/*
 * Accepts multipart uploads of arbitrary files, saves each file part with a random name in a
 * per-month folder under a configured root, and records one document row per file through the
 * document service. init must run first: it sets the static upload root from Config and looks up
 * the document service bean in the Spring web context, and doPost uses both. doPost replies with
 * JSON holding the comma-joined ids and names of all saved files plus the stored fields of the
 * last one, or {"status":false} on failure.
 */
package com.dradavo.content.file;

import com.dradavo.content.metadata.FsDocumentRow;
import com.dradavo.content.metadata.FsDocumentService;
import com.dradavo.core.Config;
import com.dradavo.core.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@WebServlet(name = "UploaderServlet", urlPatterns = { "/uploader" }, loadOnStartup = 10)
public class UploaderServlet extends HttpServlet {
	Logger logger = Logger.getLogger(UploaderServlet.class);
	private static final long serialVersionUID = 1L;

	// Static, so the value set in init applies to every instance; this default stays only when the
	// "uploadPath" setting is empty.
	public static String uploadPath = "/upload-file";
	// 500 × 1024 × 1024 = 524,288,000 bytes, applied by setSizeMax to the whole request rather
	// than to each file.
	protected long FILE_SIZE = 500L * 1024 * 1024; // 500M

	// Assigned only in init from the bean named "documentService"; doPost calls it without a null
	// check.
	FsDocumentService documentService;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		String name = null;
		String docId = "";
		String docName = "";
		String category = request.getParameter("category");
		String remarks = request.getParameter("remarks");
		String area = request.getParameter("area");
		String userName = request.getParameter("username");

		// 输出流
		BufferedOutputStream outputStream = null;
		// 按yyyyMM格式创建上传文件夹
		String monthFolder = getYearMonth();
		// The folder is created before the request type is checked, so even a non-multipart
		// request creates it, and such a request gets no response body at all.
		createDir(uploadPath + File.separator + monthFolder);
		// 判断 request 是否有文件上传,即多部分请求
		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				// 创建解析上传文件的对象
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// 在内存中缓存文件最大数据量,超过这个数据量会出现缓存文件
				factory.setSizeThreshold(1024);

				ServletFileUpload upload = new ServletFileUpload(factory);
				// 处理传入的文件内容
				upload.setHeaderEncoding("UTF-8");
				/*
				 * 设置客户端请求的最大数据量 超过这个数据量会抛出
				 * FileUploadBase.SizeLimitExceededException
				 */
				upload.setSizeMax(FILE_SIZE);
				// 上传文件主要处理函数
				List<FileItem> items = upload.parseRequest(request);

				String newFileName = null;
				Map currObj = null;
				// 遍历上传文件写入本地
				for (FileItem item : items) {
					if (!item.isFormField()) { // 判断是否是表单域
						name = item.getName(); // 获取上传的文件名(包括完整路径)
						// Names accumulate in request order, e.g. "a.pdf" then "b.doc" gives
						// "a.pdf,b.doc".
						docName = "".equals(docName) ? name : docName + "," + name;
						String ext = getFileExt(name); // 获取上传的文件名后缀(不带.)
						// Dashes are stripped from the UUID to leave 32 hex characters, then the
						// original extension is appended, so "report.pdf" becomes "<32 hex>.pdf";
						// the original name survives only in the row.
						newFileName = UUID.randomUUID().toString().replace("-", "").concat("."+FilenameUtils.getExtension(name)); // 文件名用32位UUID表示

						if (name != null) {
							// 写入文件
							File savedFile = new File(uploadPath + File.separator + monthFolder, newFileName);
							item.write(savedFile); // 写入本地，按月归档

							FsDocumentRow docEntity = new FsDocumentRow();
							docEntity.setDOCUMENTNAME(name); // 上传文件名（包括后缀）
							docEntity.setUSERNAME((userName == null) ? "system" : userName); // 获取当前用户
							docEntity.setPATH(monthFolder + File.separator + File.separator + newFileName); // 写入本地的 相对路径+UUID文件名
							docEntity.setTYPE(ext); // 文件类型（扩展名）
							docEntity.setCATEGORY(category);
							docEntity.setCREATETIME(new Date()); // 录入时间
							docEntity.setZqCode(area); // 政区编码
							docEntity.setREMARKS(remarks); // 备注信息
							// 保存上传文件信息至数据库
							FsDocumentRow savedEntity = (FsDocumentRow) documentService.save(docEntity);
							// Overwritten for each file, so the data block of the reply describes
							// only the last saved file; if no file part was saved it stays null
							// and building the reply throws into the generic catch.
							currObj = savedEntity.getCurrentObjects();
							logger.debug("*****************************" + savedEntity.getDOCUMENTID());
							// Each id is followed by a comma, e.g. ids 5 then 7 give "5,7," until
							// the trailing comma is trimmed below.
							docId = docId + savedEntity.getDOCUMENTID() + ",";
						}
					}
				}
				// 去掉末尾的逗号
				if (docId.endsWith(",")) {
					docId = docId.substring(0, docId.length() - 1);
				}
				logger.debug("*****************************" + docId);
				ObjectMapper objMapper = new ObjectMapper();
				Map<String, Object> jsonObj = new HashMap<String, Object>();
				jsonObj.put("status", true);
				jsonObj.put("newName", newFileName);
				jsonObj.put("docId", docId);
				jsonObj.put("docName", docName);
				Map<String, Object> subObj = new HashMap<String, Object>();
				subObj.put("DOCUMENTID", currObj.get("DOCUMENTID"));
				subObj.put("S_NAME", currObj.get("S_NAME"));
				subObj.put("S_PATH", currObj.get("S_PATH"));
				subObj.put("S_USERNAME", currObj.get("S_USERNAME"));
				subObj.put("CREATE_DATE", currObj.get("CREATE_DATE"));
				subObj.put("S_ZQCODE", currObj.get("S_ZQCODE"));
				subObj.put("S_REMARKS", currObj.get("S_REMARKS"));
				subObj.put("OBJECTID", currObj.get("OBJECTID"));
				jsonObj.put("data", subObj);
				response.getWriter().write(objMapper.writeValueAsString(jsonObj));
			} catch (FileUploadException e) {
				e.printStackTrace();
				try {
					response.getWriter().write("{\"status\":false}");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} catch (Exception ex) {
				// Failures from writing files, saving rows or reading the saved fields all end
				// here with the same failure body.
				ex.printStackTrace();
				try {
					response.getWriter().write("{\"status\":false}");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	// 获取上传后完整文件名的扩展名
	private String getFileExt(String fileName) {
		// Takes the text after the last dot, e.g. "photo.JPG" gives "JPG"; a name with no dot
		// yields the whole name because lastIndexOf returns -1.
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	// 获取当前年月(yyyyMM格式)
	private String getYearMonth() {
		// A new formatter on each call, because SimpleDateFormat keeps mutable state and one
		// servlet instance serves concurrent requests.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
		return formatter.format(new Date());
	}

	// 创建上传目录
	private void createDir(String path) {
		// Null or empty paths are ignored; mkdirs also creates missing parent folders, and its
		// result is not checked.
		if (path != null && !"".equals(path)) {
			File up = new File(path);
			if (!up.exists()) {
				up.mkdirs();
			}
		}
	}

	@Override
	public void init() throws ServletException {
		// The configured value replaces the default root only when it is non-empty, and the root
		// is created before any request adds month folders to it.
		String uploadPath_ = Config.getValue("uploadPath");
		if (StringUtils.isNotEmpty(uploadPath_)) {
			uploadPath = uploadPath_;
		}
		createDir(uploadPath);

		ServletContext servletContext = getServletContext();
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		// Looked up by bean name in the root web application context and cast to
		// FsDocumentService.
		documentService = (FsDocumentService) ctx.getBean("documentService");
	}
}
