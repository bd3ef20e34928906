/*
 * Implements the image web service. ImgUpload checks the extension and writes the bytes under a
 * random name into a yyyyMM folder of the original root. It then has ImageUtils build a thumbnail
 * in the matching thumb folder, saves a document row through FsDocumentService and answers with
 * JSON. ImgDel deletes the row by numeric ID, then deletes each of the two files if its resolved
 * path stays inside its root. Both methods get their roots from getSavePathMap, which derives them
 * from the web app folder and creates the folders on every call.
 */
package com.dradavo.content.imgfile.ws;

import com.dradavo.content.metadata.FsDocumentService;
import com.dradavo.content.util.ImageUtils;
import com.dradavo.data.general.IRow;
import com.dradavo.data.general.QueryFilter;
import com.dradavo.data.general.RowBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.jws.WebService;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;

@WebService(endpointInterface="com.dradavo.content.imgfile.ws.ImgFileWS")
public class ImgFileWSImpl implements ImgFileWS {
	
	/**
	 * Injected by Spring with the bean registered as documentService in FsDocumentService.
	 */
	@Autowired
	FsDocumentService documentService;

	/**
	 * Lower-case suffixes including the dot, matched against the lower-cased name, so "a.JPG"
	 * passes but "agif" does not.
	 */
	private String[] allowFiles = new String[] { ".gif", ".png", ".jpg", ".jpeg", ".bmp" };
	
	
	public String ImgUpload(byte[] fileData,String fileName) {
		
		if(!this.checkFileType(fileName)){
			return "{\"status\":false}"; 
		}
		
		FileOutputStream out=null;
		// The case of the original name is kept: "Photo.JPG" gives "JPG", so the stored name ends
		// in ".JPG".
		String ext=this.getFileExt(fileName);
	
		// A dash-free UUID gives 32 hex characters plus the extension. The same name is used in
		// both folders, which is what lets ImgDel remove both files with one relative path.
		String documentPath = UUID.randomUUID().toString().replace("-", "").concat(".").concat(ext);
		Map<String,String> pathMap=this.getSavePathMap("/upload-img");
		// Both the original and the thumbnail go into a yyyyMM subfolder under their own root, and
		// S_PATH keeps that relative form.
		String original=pathMap.get("original")+this.getYearMonth()+"/";
		String thumb=pathMap.get("thumb")+this.getYearMonth()+"/";
		this.fileMkDir(original);
		this.fileMkDir(thumb);
		String thumbFile=thumb+documentPath;
		String originalFile=original+documentPath;
	    try {  
			out = new FileOutputStream(originalFile); 
			try {
				out.write(fileData);
			} catch (IOException e) {
				e.printStackTrace();
				return "{\"status\":false}";
			}  
	    } catch (FileNotFoundException e) {  
	    	e.printStackTrace();  
	    	return "{\"status\":false}";
	    } finally {  
	    	// out stays null when the stream could not be opened; the finally block closes it on
	    	// both the success path and the early-return path.
	    	if (out != null) {
	    		try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }

	  try {
		  // The thumbnail is made from the written file, so this must come after the close above;
		  // 200 is passed as the target height.
		  ImageUtils.scale2Height(originalFile, thumbFile, 200);
		  HashMap<String,Object> currObj=new HashMap<String,Object>();
		  currObj.put("S_NAME", fileName);
		  // Only the yyyyMM/<uuid>.<ext> part is stored, so the same value is relative to either
		  // root.
		  currObj.put("S_PATH", this.getYearMonth()+"/"+documentPath);
		  
		  currObj.put("S_TYPE", "img");
	      
		  RowBase rb = new RowBase();
		  rb.setCurrentObjects(currObj);
		  IRow row=documentService.save(rb);
		  HashMap<String,Object> result=new HashMap<String,Object>();
		  
		  result.put("status", true);
		  result.put("data", row.getCurrentObjects());
		  
		  // Jackson serializes the map, e.g. {"status":true,"data":{...}}, where data holds the
		  // saved row's current objects.
		  return new ObjectMapper().writeValueAsString(result); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when thumbnailing, saving or serializing threw.
		return "{\"status\":false}";
	}
	
	public void ImgDel(String documentID,String documentPath) throws Exception {
		// 只接受数字主键，防止拼接到查询条件中
		if (documentID == null || !documentID.matches("\\s*-?\\d+\\s*")) {
			// Input other than an optionally signed integer, possibly padded with whitespace,
			// returns without deleting anything or raising an error.
			return;
		}
		QueryFilter filter=new QueryFilter();
		// Trimming turns " 42 " into the condition DOCUMENTID=42.
		filter.setWhereString("DOCUMENTID="+documentID.trim());
		
		// The row is deleted before the files, and documentPath comes from the caller; it is not
		// read from the deleted row.
		documentService.delete(filter);
		
		 //删除物理文件
		Map<String,String> pathMap=this.getSavePathMap("/upload-img");
		File file=new File(pathMap.get("original")+documentPath);
		// A documentPath such as "../x" resolves outside the root, so that file is left in place.
		if (this.isInsideDir(pathMap.get("original"), file)) {
			file.delete();
		}
		file=new File(pathMap.get("thumb")+documentPath);
		if (this.isInsideDir(pathMap.get("thumb"), file)) {
			file.delete();
		}
	}
	/**
	  * function:判断文件是否位于指定文件夹内
	  * @param dirPath
	  * @param file
	
	*/
	private boolean isInsideDir(String dirPath, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links on both sides before the comparison; an
		// IOException here propagates out of ImgDel.
		String base = new File(dirPath).getCanonicalPath();
		// The trailing separator stops ".../original2/x" from matching ".../original". It also
		// stops the root itself from matching, so an empty documentPath deletes nothing.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	/**
	  * function:获取基础路径，ROOT、ORIGINAL、THUMB
	  * @param path：相对于ROOT的路径
	  * @return Map<String,String>
	
	*/
	private Map<String,String> getSavePathMap(String path){
		
		Map<String,String> pathMap=new HashMap<String,String>();
	
		// Root is the web app's root: the class path up to "/WEB-INF/".
		String cPath=this.getClass().getClassLoader().getResource("").getPath();
		// Example: "/srv/app/WEB-INF/classes/" gives root "/srv/app" and original
		// "/srv/app/upload-img/original/". A class path without "/WEB-INF/" makes indexOf return
		// -1, and substring then throws.
		String rootSavePath=cPath.substring(0, cPath.indexOf("/WEB-INF/"));
		String originalPath=rootSavePath+path+"/original/";
		String thumbPath=rootSavePath+path+"/thumb/";
		// Creating the folders here means both methods find them in place before they use them.
		this.fileMkDir(rootSavePath);
		this.fileMkDir(originalPath);
		this.fileMkDir(thumbPath);
		pathMap.put("root", rootSavePath);
		pathMap.put("original", originalPath);
		pathMap.put("thumb", thumbPath);
		return pathMap;
	}
	/**
	  * function:创建文件夹
	  * @param path
	
	*/
	private void fileMkDir(String path){
		File dir=new File(path);
		if (!dir.exists()) {
			// mkdirs also creates missing parents. Its result is not checked, so a failure only
			// shows when the file is later opened.
			dir.mkdirs();
		}
	}
	 /**
     * 文件类型判断
     * @return
     */
    private boolean checkFileType(String fileName) {
        Iterator<String> type = Arrays.asList(this.allowFiles).iterator();
        while (type.hasNext()) {
            String ext = type.next();
            // A null name throws NullPointerException here, before any file work.
            if (fileName.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
    /**
     * 获取文件扩展名
     * @return string
     */
    private String getFileExt(String fileName) {
        // Only called after checkFileType has passed, so a dot is present and this returns the
        // text after the last one.
        return  fileName.substring(fileName.lastIndexOf(".") + 1);
    }
    /**
     * 按年月格式文件夹名
     * @return String
     */
    private String getYearMonth() {
        // Each call creates its own formatter, so no SimpleDateFormat, which is not thread-safe,
        // is shared between service threads.
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMM");
        return formatter.format(new Date());
    }

}
