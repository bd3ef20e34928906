/*
 * Accepts multipart uploads, writes each file part to the upload directory, stores it in the
 * file-system service under a generated "/<user>/<uuid>" path, reads back the latest repository
 * version and saves a metadata row through the document service. Form fields "chunk" and "chunks"
 * switch to chunked mode: parts are saved as "<index>_<original name>" and kept, and when the last
 * chunk arrives all chunk files are concatenated into one file and deleted. The reply is a JSON
 * string with the new stored name, comma-joined document ids and names, and fields of the last
 * saved row. init(ServletConfig) sets the temp and upload directories and, through the superclass,
 * triggers init(), which loads the document service.
 */
package com.dradavo.content.web;

import com.dradavo.content.domain.Resource;
import com.dradavo.content.metadata.FsDocumentInfo;
import com.dradavo.content.metadata.FsDocumentRow;
import com.dradavo.content.metadata.FsDocumentService;
import com.dradavo.content.service.FileSystemService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class UploaderServlet extends HttpServlet {
	Logger logger = Logger.getLogger(UploaderServlet.class);
	private static final long serialVersionUID = 1L;
	FsDocumentService documentService;
	/**
	 * Temp directory where DiskFileItemFactory spills parts larger than its threshold; set in
	 * init.
	 */
	String repositoryPath;
	/**
	 * Real file-system path of the uploadPath init parameter; created in init if missing.
	 */
	String uploadPath;

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("UTF-8");

		// chunkIndex and chunkCount stay null unless the matching form fields are parsed, and they
		// affect only file parts that come after those fields in the request.
		Integer chunkIndex = null;
		Integer chunkCount = null;
		String name = null;
		// docId and docName collect values across all file parts, joined by commas.
		String docId = "";
		String docName = "";
		BufferedOutputStream outputStream = null;
		// Every upload is recorded under this fixed user name, which also becomes the first
		// segment of the generated path.
		String userName = "demo_user";
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (isMultipart) {
			try {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// Parts above 1024 bytes are buffered in repositoryPath instead of memory;
				// requests over 500 MB are rejected with a FileUploadException.
				factory.setSizeThreshold(1024);
				factory.setRepository(new File(repositoryPath));
				ServletFileUpload upload = new ServletFileUpload(factory);
				upload.setHeaderEncoding("UTF-8");
				upload.setSizeMax(500 * 1024 * 1024);
				List<FileItem> items = upload.parseRequest(request);
				String newFileName = null;
				Map currObj = null;
				for (FileItem item : items) {
					if (!item.isFormField()) {
						name = item.getName();
						docName = "".equals(docName) ? name : docName + "," + name;
						// The stored name is a 32-character UUID without dashes plus the original
						// extension, e.g. "report.pdf" becomes "<32 hex chars>.pdf"; with several
						// parts only the last part's name is returned.
						newFileName = UUID.randomUUID().toString()
								.replace("-", "");
						newFileName = newFileName.concat(".").concat(
								FilenameUtils.getExtension(name));
						if (name != null) {
							String savedFileName = newFileName;
							// In chunked mode the part is saved as "<index>_<base name>", e.g.
							// chunk 2 of "a.zip" as "2_a.zip", so the merge below can find it by
							// index.
							if (chunkIndex != null) {
								savedFileName = chunkIndex + "_" + FilenameUtils.getName(name);
							}
							File savedFile = new File(uploadPath, savedFileName);
							item.write(savedFile);
							FsDocumentInfo documentInfo = new FsDocumentInfo(); 
							FsDocumentRow documentEntity = new FsDocumentRow();
							documentEntity.setDOCUMENTNAME(name);
							documentEntity.setUSERNAME(userName);

							// The saved copy is reopened as a stream and becomes the resource data
							// handed to the file-system service.
							FileInputStream documentContent = new FileInputStream(
									savedFile);
							com.dradavo.content.domain.File documentFile = new com.dradavo.content.domain.File();
							documentInfo.setDocumentBasicInfo(documentEntity);
							documentInfo.setDocumentContent(documentContent);
							documentFile.setName(documentInfo.getDocumentBasicInfo().getDOCUMENTNAME());
							if (documentInfo.getDocumentBasicInfo().getPATH() == null) {
								String filePath = generateFilePath(documentInfo);
								documentInfo.getDocumentBasicInfo().setPATH(filePath);
								documentFile.setPath(filePath);
							} else {
								documentFile.setPath(documentInfo.getDocumentBasicInfo().getPATH());
							}
							documentFile.setDescription(documentInfo.getDocumentBasicInfo().getDOCUMENTDESC());
							documentFile.setCreationDate(Calendar.getInstance());
							Resource resource = new Resource();
							resource.setData(documentInfo.getDocumentContent());// the content is an InputStream
							resource.setLastModified(Calendar.getInstance());
							// Falls back to text/plain when the browser sent no content type.
							resource.setMimeType(item.getContentType() == null ? "text/plain" : item.getContentType());
							documentFile.setResource(resource); // set resource							
							// For a path like "/demo_user/ab12", dropping the leading slash gives
							// "demo_user/ab12" and segments[1] is "ab12", so the repository node
							// is named by the UUID instead of the original file name.
							if ((documentFile.getPath() != null)) {
								// the stored name is the generated UUID segment of the path
								String path_ = documentFile.getPath().substring(1, documentFile.getPath().length());	
								String[] segments = path_.split("/");
								documentFile.setName(segments[1]); 
							}
							ApplicationContext ac = WebApplicationContextUtils.getRequiredWebApplicationContext(request.getSession().getServletContext());
							FileSystemService fileSystemService = (FileSystemService) ac.getBean("fileSystemService");
							fileSystemService.save(documentFile);
							//----查找最新文件的版本信息----//			
							com.dradavo.content.domain.File f = (com.dradavo.content.domain.File) fileSystemService.
									findByPath("/content" + documentInfo.getDocumentBasicInfo().getPATH());
							FsDocumentRow docEntity = documentInfo.getDocumentBasicInfo();
							if (f != null) {
								String version = fileSystemService.getLatestVersionName("/content" + documentInfo.getDocumentBasicInfo().getPATH());
								// A node whose latest version is the JCR root version is recorded
								// as "0.9"; if findByPath returns null, VERSION stays unset.
								if ("jcr:rootVersion".equals(version)) {
									docEntity.setVERSION("0.9");
								} else {
									docEntity.setVERSION(version);
								}
							}
							// These reassign values already on the same row, since docEntity is
							// documentInfo's basic info object.
							docEntity.setUSERNAME(documentInfo.getDocumentBasicInfo().getUSERNAME());
							docEntity.setTYPE(documentInfo.getDocumentBasicInfo().getTYPE());//添加documentType
							FsDocumentRow savedEntity = (FsDocumentRow) documentService.save(docEntity);
							// currObj keeps only the last saved row's values for the JSON "data"
							// block.
							currObj = savedEntity.getCurrentObjects();
							logger.debug("*****************************"+ savedEntity.getDOCUMENTID());
							docId += savedEntity.getDOCUMENTID()+",";

							// Non-chunked uploads delete the local copy once stored; chunk files
							// remain until the merge.
							if (chunkIndex == null && savedFile.isFile() && savedFile.exists()) {// removeFile, chunks are kept for the merge
								savedFile.delete();
							}
							
						}
					} else {
						// A non-numeric "chunk" or "chunks" value throws and ends in the
						// status-false reply.
						if (item.getFieldName().equals("chunk")) {
							chunkIndex = Integer.parseInt(item.getString());
						}
						if (item.getFieldName().equals("chunks")) {
							chunkCount = Integer.parseInt(item.getString());
						}
					}
				}
				if (chunkIndex != null) {
					// on the last chunk, merge all chunk files into one
					if ((chunkIndex + 1) == chunkCount) {
						outputStream = new BufferedOutputStream(
								new FileOutputStream(new File(uploadPath,
										newFileName)));
						// Chunk files 0 to chunkCount-1 are each read whole into memory, appended
						// in index order to the merged file named newFileName, then deleted; a
						// missing chunk file throws and the reply is status false.
						for (int i = 0; i < chunkCount; i++) {
							File tempFile = new File(uploadPath, i + "_"
									+ FilenameUtils.getName(name));
							byte[] bytes = FileUtils
									.readFileToByteArray(tempFile);
							outputStream.write(bytes);
							outputStream.flush();
							tempFile.delete();
						}
						outputStream.flush();
					}
				}
				// Drops the trailing comma from the id list; with no file part docId is empty,
				// substring throws, and the reply is status false.
				docId = docId.substring(0,docId.length()-1);
				logger.debug("*****************************"+ docId);
				// Built by string concatenation: DOCUMENTID and OBJECTID go in unquoted, the rest
				// quoted; currObj is set only after at least one file part was saved.
				response.getWriter().write("{\"status\":true,\"newName\":\"" + newFileName
						+ "\",\"docId\":\"" + docId + "\",\"docName\":\"" + docName+ "\"," +
								"\"data\":{"+
										"\"DOCUMENTID\":"+currObj.get("DOCUMENTID")+"," +
										"\"S_NAME\":\""+currObj.get("S_NAME")+"\"," +
										"\"S_PATH\":\""+currObj.get("S_PATH")+"\"," +
										"\"USERNAME\":\""+currObj.get("S_USERNAME")+"\"," +
										"\"OBJECTID\":"+currObj.get("OBJECTID")+"" +
								"}" +
						"}");
			} catch (FileUploadException e) {//文件上传失败
				e.printStackTrace();
				response.getWriter().write("{\"status\":false}");
			} catch (Exception e) {
				e.printStackTrace();
				response.getWriter().write("{\"status\":false}");
			} finally {
				// Closes the merged-file stream after success or failure, including a failure
				// mid-merge.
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

	private String generateFilePath(FsDocumentInfo documentInfo) {
		return "/" + documentInfo.getDocumentBasicInfo().getUSERNAME() + "/" + UUID.randomUUID().toString();  
	}
	

	/**
	 * GenericServlet's init(config) calls init(), so documentService is loaded before the
	 * directories are set.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// FileUtils returns the java.io.tmpdir directory.
		repositoryPath = FileUtils.getTempDirectoryPath();
		uploadPath = config.getServletContext().getRealPath(
				config.getInitParameter("uploadPath"));
		File up = new File(uploadPath);
		if(!up.exists()){
			// mkdir creates only the last directory level, so its parents must already exist.
			up.mkdir();
		}
	}

	/**
	 * Called from super.init(config) above; the Spring root context must already be registered in
	 * the servlet context.
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		ServletContext servletContext = getServletContext();
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		documentService = (FsDocumentService) ctx.getBean("documentService");
	}
	
}
