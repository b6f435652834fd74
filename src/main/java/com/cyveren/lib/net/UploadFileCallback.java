/*
 * Callback that sends a multipart/form-data POST: each pair from getFormKeyValue becomes a text
 * part, each FormFile from getFile is streamed as a file part, and a closing boundary ends the
 * body. getHeader and onWrite both use BOUNDARY, so the header and body always agree.
 */
package com.cyveren.lib.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class UploadFileCallback extends Callback {
	private static String BOUNDARY = "*123dfgdfg23**";
	
	
	String end = "\r\n";
    String twoHyphens = "--"; 
    
    
    
	@Override
	public String getRequestMethod() {
		return "POST";
	}
	
	@Override
	public Param getHeader() {
		Param p = new Param();
		p.append("Connection", "Keep-Alive");
		p.append("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		return p;
	}

	@Override
	public void onWrite(OutputStream outputstream) {
		try {
			List<NameValuePair> pairs = getFormKeyValue().toList();
			for (NameValuePair nv : pairs) {

				String boundary=BOUNDARY;
				String disposition="Content-Disposition: form-data; name=" + "\"" + nv.getName() + "\"" + "\r\n\r\n";
				String value=nv.getValue();
				outputstream.write(("--" +boundary+"\r\n" + disposition + value).getBytes());
				outputstream.write(end.getBytes());
			}
			
			List<FormFile> files=getFile();
			if(files!=null){
				for(FormFile f:files){
					
					outputstream.write((twoHyphens + BOUNDARY + end
							+ "Content-Disposition: form-data;"
							+ "name=\"" + f.getFormname() + "\";filename=\""
							+ f.getFilname() + "\"" + end
							+ "Content-Type:" + f.getContentType() + end+end).getBytes());
					
					// Copies the file in 2048-byte reads until read returns -1; the stream is
					// closed even when a write fails.
					FileInputStream fs=new FileInputStream(f.filname);
					try{
						byte [] buffer=new byte[2048];
						int readLen=fs.read(buffer);
						while(readLen!=-1){
							outputstream.write(buffer,0,readLen);
							readLen=fs.read(buffer);
						}
					}finally{
						fs.close();
					}
					
					outputstream.write(end.getBytes());
				}
			}
			
			byte[] end_data=("--"+BOUNDARY+"--\r\n").getBytes();
			outputstream.write(end_data);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public abstract Param getFormKeyValue();
	
	public abstract List<FormFile> getFile();
}
