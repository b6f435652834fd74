/*
 * Runs one HTTP request for a url and parameter set, parses the reply into a Bean and hands it to
 * every listener waiting on the same cache key. startTrans registers a listener in the pending
 * map, and only the first listener for a key builds a Callback through getCallback and starts an
 * Http connection. That Callback forwards each hook to an overridable onCallback* method, buffers
 * the response bytes, and on finish calls onCallbackRecieve, which parses through onResult(String)
 * and may store the Bean on disk. Failures go through onException, which serves the disk copy
 * instead unless forceUpdate is set. The pending map belongs to each instance, while urlCache is
 * static and shared by all of them.
 */
package com.cyveren.lib.net;

import android.content.Context;
import android.os.Environment;

import com.cyveren.lib.cache.FileDiskCache;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 封装一个Json的协议
 */
public class Protocol{
	/**
	 * Values for cacheLevel; only CACHE_LEVEL_DISK makes onCallbackRecieve write the parsed Bean
	 * into urlCache.
	 */
	public static final int CACHE_LEVEL_NONE=0;
	public static final int CACHE_LEVEL_DISK=2;
	
	/**
	 * Created by the first constructor call under the app cache directory and reused by every
	 * later instance; entries are serialized Beans keyed by getCacheKey.
	 */
	protected static FileDiskCache urlCache;

	protected String url;
	protected int cacheLevel=CACHE_LEVEL_NONE;
	/**
	 * When true, a failed request reports the exception instead of falling back to the disk copy;
	 * startTrans overwrites it when it starts a new request.
	 */
	protected boolean forceUpdate;
	protected boolean compressed;

	/**
	 * Listeners waiting for a result, keyed by getCacheKey; a key's list lives only while its
	 * request is in flight, and the map is the lock for every dispatch method.
	 */
	protected HashMap<String, ArrayList<OnJsonProtocolResult>> penddingProtocols = new HashMap<String, ArrayList<OnJsonProtocolResult>>();

	protected Http http;
	protected Context context;
	/**
	 * Set by cancel and cleared when startTrans opens a new connection; while set, results are
	 * dropped and exceptions are ignored.
	 */
	protected boolean cancel;
	protected Callback callback;
	protected Param param;
	protected Param header;

	/**
	 * Listener for one request; jsonBeanClass is instantiated with newInstance, so it needs an
	 * accessible no-argument constructor.
	 */
	public abstract static class OnJsonProtocolResult{
		protected Class<? extends Bean> jsonBeanClass;

		public OnJsonProtocolResult(Class<? extends Bean> jsonBeanClass){
			this.jsonBeanClass = jsonBeanClass;
		}

		public Class<? extends Bean> getJsonBeanClass() {
			return jsonBeanClass;
		}

		public abstract void onResult(Bean obj);
		
		/**
		 * Default ignores the uid and delegates to the one-argument form.
		 */
		public  void onResult(Bean obj,String uid){
			onResult(obj);
		}

		public void onStart() {
			
		}

		public void onConnect() {
			
		}

		public void onProgress(int count) {
			
		}

		public abstract void onException(final Exception e);
	}

	public Protocol(Context context,String url,Param params,Param headers,boolean forceUpdate,int cacheLevel){
		this.param = params;
		this.header = headers;
		this.url = url;
		this.context=context;
		this.cacheLevel = cacheLevel;
		this.forceUpdate = forceUpdate;
		// Forced on, so getCallbackHeader always asks for gzip or deflate.
		compressed=true;
		if(urlCache==null){
			urlCache=new FileDiskCache(context.getCacheDir().getAbsolutePath()+"/cyveren/url/");
		}
	}
	
	/**
	 * Clears the shared url cache only when Logger.DEBUG is set and some instance has already
	 * created it; the context is not used.
	 */
	public static void removeAll(Context context){
		if(Logger.DEBUG&&urlCache!=null){
			urlCache.removeAll();
		}
	}
	
	/**
	 * Under Logger.DEBUG, clears a cache built on external storage from the package name, a
	 * different directory from the one the constructor uses.
	 */
	public static void removeAll(String packagename){
		if(Logger.DEBUG){
			FileDiskCache urlsCache=new FileDiskCache(Environment.getExternalStorageDirectory()+"/cyveren/"+packagename+"/url/");
			urlsCache.removeAll();
		}
	}

	/**
	 * Drops every listener queued for this key without calling them; the cancel flag then silences
	 * any late result or exception.
	 */
	public void cancel(){
		if(http != null){
			http.cancel();
			penddingProtocols.remove(getCacheKey());
		}
		cancel = true;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Lazily creates an empty Param so getCacheKey and the write step never see null.
	 */
	public Param getParam() {
		if(param==null){
			param=new Param();
		}
		return param;
	}

	/**
	 * MD5 of the url followed by the param's toAscString text, so protocols with the same url and
	 * parameters share one disk entry.
	 */
	public String getCacheKey(){
		return Tools.MD5encode(getUrl()+getParam().toAscString());
	}

	/**
	 * Returns null when no entry exists or it can't be deserialized; the failure is only logged.
	 */
	public Bean getCacheByDisk(){
		byte[] data=urlCache.getByteArray(getCacheKey());
		if(data != null){
			try {
				ObjectInputStream ois=new ObjectInputStream(new ByteArrayInputStream(data));
				Bean bean = (Bean) ois.readObject();
				ois.close();
				return bean;
			} catch (Exception e) {
				Logger.w(e);
			}
		}
		return null;
	}

	/**
	 * Returns true only for the first listener on a key, telling startTrans to open the
	 * connection. Example: two calls before the reply; the first creates the list and returns
	 * true, the second makes the list size 2 and returns false, so both get the same result.
	 */
	private boolean addToPending(OnJsonProtocolResult onProtocolResult) {
		synchronized (penddingProtocols) {
			ArrayList<OnJsonProtocolResult> objs = penddingProtocols.get(getCacheKey());
			boolean r=false;
			if(objs == null){
				objs = new ArrayList<OnJsonProtocolResult>();
				
				(penddingProtocols).put(getCacheKey(), objs);
				r=true;
				objs.add(onProtocolResult);
			}else if((penddingProtocols).containsKey(getCacheKey())){
				objs.add(onProtocolResult);
			}
			Logger.e("On addToPending : "+ objs.size()+" "+getUrl());
			return r;
		}
	}

	protected void onResult(Bean cache){
		synchronized (penddingProtocols) {
			ArrayList<OnJsonProtocolResult> protocols = (penddingProtocols).remove(getCacheKey());

			if(protocols != null){
				for(int i=0;i<protocols.size();i++){
					OnJsonProtocolResult result = protocols.get(i);
					if(result !=null){
						result.onResult(cache);
					}
				}
			}
		}
	}

	/**
	 * Parses doc once with the class of the first non-null listener and passes that one Bean to
	 * every listener, so all of them get the same type. The key is removed only after all
	 * callbacks return; if parsing or a callback throws, the entry stays until onException removes
	 * it. Returns null when cancelled or when nobody is waiting.
	 */
	protected Bean onResult(String doc) throws Exception {
		synchronized (penddingProtocols) {
			if(cancel){
				penddingProtocols.remove(getCacheKey());
				return null;
			}
			ArrayList<OnJsonProtocolResult> protocols = (penddingProtocols).get(getCacheKey());
			Bean bean = null;
			if(protocols != null){
				for(int i=0;i<protocols.size();i++){
					OnJsonProtocolResult result = protocols.get(i);
					if(result != null){
						if(bean == null){
							bean = result.jsonBeanClass.newInstance();
							bean.parse(doc);
						}
						result.onResult(bean);
					}
				}
				(penddingProtocols).remove(getCacheKey());
			}
			return bean;
		}
		
	}

	/**
	 * Unless forceUpdate is set, a cached Bean replaces the error for all listeners; with no cache
	 * entry each listener gets the exception.
	 */
	protected void onException(Exception e){
		synchronized (penddingProtocols) {
			if(cancel){
				return;
			}
			ArrayList<OnJsonProtocolResult> protocols = (penddingProtocols).remove(getCacheKey());

			if(protocols != null){
				if(!forceUpdate){
					Bean cache = getCacheByDisk();
					if(cache != null){
						for(int i=0;i<protocols.size();i++){
							OnJsonProtocolResult result = protocols.get(i);
							if(result != null){
								result.onResult(cache);
							}
						}
						return;
					}
				}
				for(int i=0;i<protocols.size();i++){
					OnJsonProtocolResult result = protocols.get(i);
					if(result != null){
						result.onException(e);
					}
				}
			}
		}
	}

	/**
	 * 启动传输
	 */
	public void startTrans(OnJsonProtocolResult onResult){
		// Uses the forceUpdate given at construction or by the last startTrans that opened a
		// connection.
		startTrans(onResult, forceUpdate);
	}

	/**
	 * 启动传输
	 */
	public void startTrans(OnJsonProtocolResult onResult,boolean forceUpdate){
		// Only the call that creates the pending entry resets state and starts Http; a joining
		// call's forceUpdate argument is ignored.
		boolean newUrl = addToPending(onResult);

		if(newUrl){
			cancel = false;
			this.forceUpdate = forceUpdate;
			callback=getCallback();
			http = createHttpConnector(callback);
			http.start();
		}
	}

	/**
	 * Hook that lets subclasses supply a different Http type, as the upload protocol does.
	 */
	protected Http createHttpConnector(Callback callback){
		return new Http(callback);
	}

	protected String getCallbackRequestMethod(){
		// Example: a null or empty param gives GET; a single entry gives POST with the body from
		// onCallbackWrite.
		return param != null && !param.isEmpty() ? "POST" : "GET";
	}

	protected Context getCallbackContext(){
		return context;
	}
	
	/**
	 * Appends into the stored header field and returns it, so the values added here stay in that
	 * field afterwards.
	 */
	protected Param getCallbackHeader(){
		
		if(header == null)
			header = new Param();
		if(param != null && !param.isEmpty())
			header.append("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		if(compressed){
			header.append("Accept-Encoding", "gzip, deflate");
		}
		return header;
	}
	
	
	/**
	 * An encoding or write failure is reported through onCallbackException as an
	 * IllegalArgumentException.
	 */
	protected void onCallbackWrite(OutputStream os){
		try {
			String param=getParam().toString();
			Logger.w("param : "+param);
            byte[] data = param.getBytes("utf-8");
			os.write(data);
		} catch (Exception e) {
			onCallbackException(new IllegalArgumentException("Get post param error !"));
		}
	}
	
	protected String getCallbackUrl(){
		return getUrl();
	}
	
	protected void onCallbackException(final Exception e){
		Logger.d("Protocol On onCallbackException: "+e.getMessage());
		onException(e);
	}
	
	/**
	 * The cancel check after onResult stops a cancelled request from raising the parse error;
	 * otherwise a null Bean becomes a WebAPIException routed to onException. An Error is turned
	 * into a RuntimeException so listeners still hear of it.
	 */
	protected void onCallbackRecieve(byte[] data){
		try {
			String doc = new String(data,0,data.length,"utf-8");
			Logger.d("Protocol On Json Recieve: "+doc);
			Bean bean = onResult(doc);
			if(cancel)
				return;
			if(bean == null){
				throw new WebAPIException("Parse Json Error !");
			}
			// A serialization failure here is caught, but the listeners were already served and
			// removed, so onException finds nobody to notify.
			if(cacheLevel == CACHE_LEVEL_DISK){
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				ObjectOutputStream oos=new ObjectOutputStream(baos);
				oos.writeObject(bean);
				oos.flush();
				oos.close();
				urlCache.put(getCacheKey(),baos.toByteArray());
			}
		} catch (Exception e) {
			onCallbackException(e);
		} catch (Error e) {
			onCallbackException(new RuntimeException());
		}
	}
	
	protected void onCallbackStart() {}
	
	protected void onCallbackConnect() {}
	
	protected void onCallbackProgress(int count) {}
	
	
	/**
	 * Each Callback owns a fresh buffer, so successive requests don't mix their bytes.
	 */
	protected Callback getCallback(){
		return new Callback() {
			ByteArrayOutputStream baos=new ByteArrayOutputStream(); 
			
			@Override
			public String getRequestMethod() {
				return getCallbackRequestMethod();
			}
			
			@Override
			public Context getContext() {
				return getCallbackContext();
			}
			
			@Override
			public Param getHeader() {
				return getCallbackHeader();
			}
			
			@Override
			public String getUrl() {
				return getCallbackUrl();
			}

			@Override
			public void onException(Exception e) {
				onCallbackException(e);
			}

			@Override
			public void onStart() {
				onCallbackStart();
			}

			@Override
			public void onConnect() {
				onCallbackConnect();
			}

			@Override
			public void onProgress(byte[] buffer,int count) {
				if(baos==null){
					baos=new ByteArrayOutputStream();
				}
				try {
					baos.write(buffer);
				} catch (IOException e) {
				}
                onCallbackProgress(count);
			}

			@Override
			public void onWrite(OutputStream os) {
				onCallbackWrite(os);
			}

			@Override
			public void onFinished() {
				onCallbackRecieve(baos.toByteArray());
			}
		};
	}
	
}
