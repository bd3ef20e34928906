/*
 * Deletes one stored document named by the documentId request parameter. doPost looks up the
 * document's metadata row through the document service, copies its path, id, name and version into
 * a fresh row, and hands that row to removeDocumentFile. removeDocumentFile builds a content File
 * from the row, removes it from the file-system service only when a version is set, and then
 * deletes the metadata row by id. The document service is fetched from the Spring web context once
 * in init and shared by all requests, while the file-system service is looked up on each call.
 */
package com.dradavo.content.web;

import com.dradavo.content.domain.File;
import com.dradavo.content.domain.Resource;
import com.dradavo.content.metadata.FsDocumentInfo;
import com.dradavo.content.metadata.FsDocumentRow;
import com.dradavo.content.metadata.FsDocumentService;
import com.dradavo.content.service.FileSystemService;
import com.dradavo.core.exception.ServiceException;
import com.dradavo.data.general.IQueryFilter;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;
import com.dradavo.data.util.RowBaseToSubClass;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DelFileServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Set in init from the "documentService" bean; doPost and removeDocumentFile both need it
	 * non-null, so init must have run first.
	 */
	FsDocumentService documentService;
	
	/**
	 * GET is handled exactly like POST; servlet and I/O exceptions are only printed, so the client
	 * gets no error status.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)   {
		try {
			doPost(request, response);
		} catch (ServletException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}	
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		response.setCharacterEncoding("UTF-8");
		try {
			// A missing or non-numeric parameter makes parseLong throw NumberFormatException,
			// which the ServiceException catch below does not take.
			Long documentId = Long.parseLong(request.getParameter("documentId"));
			FsDocumentInfo documentInfo = new FsDocumentInfo(); // domain object
			FsDocumentRow documentBasicInfo = new FsDocumentRow();
			IQueryFilter queryFilter = new QueryFilter();// ----使用查询filter
			queryFilter.setWhereString("DOCUMENTID=" + documentId);
			// Fetches the row whose DOCUMENTID equals the parsed id and converts the generic
			// RowBase into the typed FsDocumentRow.
			RowBase serRowBase = (RowBase) documentService.getEntity(queryFilter);
			FsDocumentRow doc = RowBaseToSubClass.getSubClass(FsDocumentRow.class, serRowBase);
			// When doc is null, documentBasicInfo stays empty, so removeDocumentFile sees no
			// version and skips the file-system removal.
			if (doc != null) {
				documentBasicInfo.setPATH(doc.getPATH());
				documentBasicInfo.setDOCUMENTID(doc.getDOCUMENTID());
				documentBasicInfo.setDOCUMENTNAME(doc.getDOCUMENTNAME());
				documentBasicInfo.setVERSION(doc.getVERSION());
			}
			documentInfo.setDocumentBasicInfo(documentBasicInfo);
			//删除文件
			removeDocumentFile(documentInfo,request);
			
			
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false when any exception is thrown, even if the file was already removed before the
	 * metadata delete failed; doPost ignores the result.
	 */
	public boolean removeDocumentFile(FsDocumentInfo documentInfo,HttpServletRequest request) {//删除文件
		boolean flag = true;
		File file = new File();
		file.setName(documentInfo.getDocumentBasicInfo().getDOCUMENTNAME());
		//生成文件的路径
		if (documentInfo.getDocumentBasicInfo().getPATH() == null) {
			// With no stored path, a new "/<user>/<uuid>" path is generated and written back to
			// the row, so the File always gets a path.
			String filePath = generateFilePath(documentInfo);
			documentInfo.getDocumentBasicInfo().setPATH(filePath);
			file.setPath(filePath);
		} else {
			file.setPath(documentInfo.getDocumentBasicInfo().getPATH());
		}
		file.setDescription(documentInfo.getDocumentBasicInfo().getDOCUMENTDESC());
		Resource resource = new Resource();
		resource.setData(documentInfo.getDocumentContent());// the content is an InputStream
		file.setResource(resource);
		try {
			ApplicationContext ac = WebApplicationContextUtils.getRequiredWebApplicationContext(request.getSession().getServletContext());
			FileSystemService fileSystemService = (FileSystemService) ac.getBean("fileSystemService");
			// Only rows with a version are removed from the content repository; an unversioned row
			// just loses its metadata.
			if (documentInfo.getDocumentBasicInfo().getVERSION() != null) {// 有版本号的文档存于内容库
				fileSystemService.remove(file);//删除文件
			}
			IQueryFilter queryFilter = new QueryFilter();// ----使用查询filter
			// The metadata delete runs after the file removal, so an exception from remove skips
			// it and the row stays.
			queryFilter.setWhereString("DOCUMENTID=" + documentInfo.getDocumentBasicInfo().getDOCUMENTID());
			documentService.delete(queryFilter);
		} catch (Exception e) {
			flag = false;	
		}
		return flag;	
	}


	/**
	 * Each call yields a different path, e.g. "/demo_user/<random uuid>".
	 */
	private String generateFilePath(FsDocumentInfo documentInfo) {
		return "/" + documentInfo.getDocumentBasicInfo().getUSERNAME() + "/" + UUID.randomUUID().toString();  
	}
	
	@Override
	public void init() throws ServletException {
		super.init();
		ServletContext servletContext = getServletContext();
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		// Runs once before any request, so documentService is ready for doPost.
		documentService = (FsDocumentService) ctx.getBean("documentService");
	}	
	

}
