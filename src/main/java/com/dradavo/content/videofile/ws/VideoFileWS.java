package com.dradavo.content.videofile.ws;

public interface VideoFileWS {

	/**
	 * 上传文件
	 * 
	 * @param bs
	 * @param fileName
	 * @throws Exception
	 */
	public String videoUpload(byte[] bs, String fileName) throws Exception;
	
	/**
	 * 删除文件
	 * 
	 * @param documentID
	 * @param documentPath
	 * @throws Exception
	 */
	public void videoDel(String documentID,String documentPath) throws Exception;
	
}
