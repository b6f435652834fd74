/*
 * Protocol variant that sends parameters and files as a multipart/form-data body through
 * UploadHttp. It replaces the parent's header and body steps with a boundary-delimited body: each
 * param as a text part, each FormFile streamed as a file part, then a closing boundary. Reply
 * handling stays the parent's: onResult dispatches to pending listeners and the Bean may be stored
 * on disk.
 */
package com.cyveren.lib.net;

import android.content.Context;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 封装一个文件上传的协议
 */
public class UploadPicProtocol extends Protocol{
	protected static String end = "\r\n";
    protected static String twoHyphens = "--"; 
    /**
     * Read by both the Content-Type header and the body parts, so they always match.
     */
    protected static String BOUNDARY = "*123dfgdfg23**";
	
    protected List<FormFile> files;
	
	public UploadPicProtocol(Context context, String url, Param params,Param headers,List<FormFile> files,boolean forceUpdate,int cacheLevel) {
		super(context,url, params, headers, forceUpdate, cacheLevel);
		this.files=files;
	}

	/**
	 * The request method is not overridden, so it is POST only when param has at least one entry.
	 */
	@Override
	protected Http createHttpConnector(Callback callback) {
		return new UploadHttp(callback);
	}
	
	
	
	@Override
	protected void onCallbackWrite(OutputStream outputstream) {
		try {
			List<NameValuePair> pairs = getParam().toList();
			for (NameValuePair nv : pairs) {
				
				String boundary=BOUNDARY;
				String disposition="Content-Disposition: form-data; name=" + "\"" + nv.getName() + "\"" + "\r\n\r\n";
				String value=nv.getValue();
				outputstream.write(("--" +boundary+"\r\n" + disposition + value).getBytes());
				outputstream.write(end.getBytes());
			}
			
			if(files!=null){
				for(FormFile f:files){
					
					outputstream.write((twoHyphens + BOUNDARY + end
							+ "Content-Disposition: form-data;"
							+ "name=\"" + f.getFormname() + "\";filename=\""
							+ f.getFilname() + "\"" + end
							+ "Content-Type:" + f.getContentType() + end+end).getBytes());
					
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

	@Override
	protected Param getCallbackHeader() {
		if(header == null)
			header = new Param();
		header.append("Connection", "Keep-Alive");
		header.append("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		header.append("Accept-Encoding", "gzip, deflate");
		return header;
	}

	@Override
	protected String getCallbackUrl() {
		return getUrl();
	}
	
	@Override
	protected void onCallbackException(final Exception e){
		Logger.d("UploadPicProtocol On onCallbackException: "+e.getMessage());
		onException(e);
	}
	
	@Override
	protected void onCallbackRecieve(byte[] data){
		try {
			String doc = new String(data,0,data.length,"utf-8");
			Logger.d("UploadPicProtocol On Json Recieve: "+doc);
			Bean bean = onResult(doc);
			if(bean == null){
				throw new WebAPIException("Parse Json Error !");
			}
			if(cacheLevel == CACHE_LEVEL_DISK){
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				ObjectOutputStream oos=new ObjectOutputStream(baos);
				oos.writeObject(bean);
				oos.flush();
				oos.close();
				// Keyed on getParam().toString() rather than through getCacheKey, which uses
				// toAscString.
				urlCache.put(Tools.MD5encode(getUrl()+getParam().toString()),baos.toByteArray());
			}
		}catch (Exception e) {
			e.printStackTrace();
			onCallbackException(e);
		} catch (Error e) {
			e.printStackTrace();
			onCallbackException(new RuntimeException());
		}
	}
	
	protected void onCallbackStart() {}
	
	protected void onCallbackConnect() {}
	
	protected String getCallbackPost(){
		return getParam().toString();
	}
	
	protected void onCallbackProgress(int count) {}
	
	
}
