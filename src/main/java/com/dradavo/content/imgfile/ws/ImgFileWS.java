/*
 * JAX-WS contract with two calls: upload image bytes, which returns a JSON status string, and
 * delete a stored image.
 */
package com.dradavo.content.imgfile.ws;

import javax.jws.WebService;

@WebService
public interface ImgFileWS{
	
    /**
     * 上传文件,返回json
     */
    public String ImgUpload(byte[] fileData,String fileName);
    
    
    public void ImgDel(String documentID,String documentPath)throws Exception;
    
}
