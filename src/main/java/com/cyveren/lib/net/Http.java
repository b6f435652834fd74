/*
 * Runs one HTTP request described by a Callback, as a queued Connector whose process method does
 * the work. It checks that there is a network type and a URL, then opens a connection, going
 * through a gateway host or a proxy for some WAP network types. Next it applies headers, cookies,
 * timeouts and the method, and writes a POST body. It then reads the response: an error status
 * becomes an exception, a 301 or 302 goes to onJumpUrl, and anything else is streamed to
 * onProgress, gunzipped when flagged. cancel sets a flag that process checks between stages.
 */
package com.cyveren.lib.net;

import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Http extends Connector {

	private Callback callback;
	HttpSpeedMonitor speedMonitor;

	public Http(Callback callback) {
		this.callback = callback;
		// The static cookie manager is created by the first Http built and is then shared by every
		// later instance.
		if (this.msCookieManager == null) {
			this.msCookieManager = new CookieManager(callback.getContext());
		}
		this.speedMonitor = new HttpSpeedMonitor(callback.getContext());
	}

	// 取消请求
	public synchronized void cancel() {
		// A running process stops at its next cancel check; removing from the queue only affects a
		// request that has not been dispatched yet.
		cancel = true;
		HttpConnectorQueueManager.remove(this);
	}

	static CookieManager msCookieManager;

	private boolean cancel;
	private HttpURLConnection conn;
	private InputStream in;
	private OutputStream outputstream;

	/**
	 * Each field is nulled after closing, so a second call, which happens at the end of process
	 * and again in finally, does nothing.
	 */
	private void close() {
		try {
			if (outputstream != null) {
				outputstream.close();
				outputstream = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		} catch (IOException e) {
			Logger.w(e);
		}
	}

	// 处理请求
	@Override
	public void process() {
		try {
			callback.onStart();
			String typeName = Device.getInstance(callback.getContext())
					.getNetType(callback.getContext());
			// An empty network type means there is no connectivity, so the request is reported and
			// no connection is opened; finally still runs.
			if (typeName == null || typeName.equals("")) {
				callback.onException(new IOException("No available net service!"));
				return;
			}
			String uri = callback.getUrl();
			Logger.w("url:  " + uri + " typeName: " + typeName);
			if (uri == null || uri.equals("")) {
				callback.onException(new NullPointerException("Uri is null"));
				return;
			}
			HashMap<String, String> header = null;
			Param param = callback.getHeader();
			if (param != null) {
				header = param.toMap();
			}
			conn = null;

			String method = callback.getRequestMethod();

			if (cancel) {
				return;
			}

			speedMonitor.logNetType(typeName);
			speedMonitor.logUrl(uri);
			speedMonitor.logStartTime();

			// 不同的网络连接
			if (typeName.equalsIgnoreCase("cmwap")
					|| typeName.equalsIgnoreCase("uniwap")) {
				// 重组URL
				String cmWapParam = "";
				int splitIndex = uri.indexOf("?");
				String host;
				if (splitIndex == -1) {
					host = uri;
				} else {
					host = uri.substring(0, splitIndex);
				}

				String testHost = NetHelper.getCMWapHost(host, typeName);
				conn = (HttpURLConnection) new URL(testHost).openConnection();
				cmWapParam = NetHelper.getCMWapParam(host);
				conn.setRequestProperty("X-Online-Host", cmWapParam);
				conn.setRequestProperty("Accept", "*/*");
			} else if (typeName.equalsIgnoreCase("ctwap")) {
				URL url = new URL(uri);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.200", 80));
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) new URL(uri).openConnection();
			}

			boolean isCompressed = false;
			if (header != null && !header.isEmpty()) {
				Iterator<Map.Entry<String, String>> iter = header.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					String val = entry.getValue();
					conn.setRequestProperty(key, val);
				}
			}

			// Stored cookies must be set as request properties before the connection is opened by
			// getResponseCode.
			msCookieManager.setCookies(conn);
			conn.setConnectTimeout(callback.getConnectTimeOut());
			conn.setReadTimeout(callback.getReadTimeOut());
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(callback.getFollowRedirects());

			// 写入请求数据
			if (method.equalsIgnoreCase("POST")) {
				// setDoOutput must come before getOutputStream. The body is flushed and closed
				// here, so getResponseCode sends it.
				conn.setDoOutput(true);
				outputstream = conn.getOutputStream();
				callback.onWrite(outputstream);
				outputstream.flush();
				outputstream.close();
			}
			if (cancel) {
				return;
			}

			// 获取返回值
			int responseCode = conn.getResponseCode();

			speedMonitor.logConnectedTime();

			if (cancel) {
				return;
			}

			Logger.w("--------responseCode----------" + responseCode + "  "
					+ conn.getResponseMessage());
			// For 4xx and 5xx responses, the error stream is read in full and reported as an
			// IOException of status plus body, e.g. "404 Not found". A null error stream is
			// treated as an empty body.
			if (responseCode >= 400) {
				in = conn.getErrorStream();
				callback.onConnect();
				byte[] buffer = new byte[2 * 1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int readLen;
				readLen = in == null ? -1 : in.read(buffer);
				while (readLen != -1) {
					baos.write(buffer, 0, readLen);
					readLen = in.read(buffer);
				}
				String error = new String(baos.toByteArray());
				Logger.e("500 : " + error);
				Logger.e("Exception : " + uri);
				Exception e = new IOException(responseCode + " " + error);
				callback.onException(e);
				speedMonitor.logException(e);
				return;
			}
			// Reading the header fields forces the response headers to be parsed before cookies
			// are stored from them.
			conn.getHeaderFields();

			msCookieManager.storeCookies(callback.getContext(), conn);

			// A redirect that is not followed automatically stops here, after its cookies have
			// been stored.
			if(responseCode==HttpURLConnection.HTTP_MOVED_PERM||responseCode==HttpURLConnection.HTTP_MOVED_TEMP){
				String temp = conn.getHeaderField("location");
				callback.onJumpUrl(responseCode,temp);
				return;
			}

			in = conn.getInputStream();
			callback.onConnect();

			String contentEncoding = conn.getHeaderField("Content-Encoding");
			if (contentEncoding != null && contentEncoding.contains("gzip")) {
				isCompressed = true;
			}

			// If Content-Length is missing or not numeric, it stays 0, and progress is then
			// reported as -1.
			int contentLength = 0;
			try {
				contentLength = Integer.parseInt(conn
						.getHeaderField("Content-Length"));
			} catch (Exception e) {
			}

			byte[] buffer = new byte[2 * 1024];
			int readLen;

			if (isCompressed) {
				try {
					Logger.e("压缩大小：" + in.available() + " bytes");
					BufferedInputStream bis = new BufferedInputStream(in);
					in = bis;
					// Marking two bytes and resetting lets the magic-number sniff leave the stream
					// unconsumed, so a body labelled gzip but sent plain is still read as is.
					bis.mark(2);
					// 取前两个字节
					byte[] zipHeader = new byte[2];
					int result = bis.read(zipHeader);
					// reset输入流到开始位置
					bis.reset();
					// 判断是否是GZIP格式
					if (result != -1
							&& getShort(zipHeader) == GZIPInputStream.GZIP_MAGIC) {
						in = new GZIPInputStream(bis);
					}
				} catch (IOException e) {
					Logger.w(e);
				}
			}
			// 读取响应结果并回调进度
			int bc = 0;
			readLen = in.read(buffer);
			while (readLen != -1) {
				bc = bc + readLen;
				// Each chunk is copied because buffer is reused on the next read, while the
				// callback may keep the array.
				byte[] temp = new byte[readLen];
				System.arraycopy(buffer, 0, temp, 0, temp.length);
				// For example, with Content-Length 1000, after 500 bytes the progress is
				// 500*100/1000 = 50.
				callback.onProgress(temp, contentLength == 0 ? -1 : bc * 100
						/ contentLength);
				readLen = in.read(buffer);
			}

			// A request cancelled during reading gets no onFinished.
			if (cancel) {
				return;
			}

			speedMonitor.logReceivedTime();

			callback.onFinished();

			speedMonitor.logHandleJSONTime();
			close();
		} catch (final Exception e) {
			Logger.e("Exception : " + callback.getUrl());
			speedMonitor.logException(e);
			callback.onException(e);
		} catch (final Error error) {
			speedMonitor.logException(error);
			callback.onException(new IOException());
		} finally {
			close();
			speedMonitor.finish();
		}
	}

	// 按小端序读取两个字节
	private int getShort(byte[] data) {
		// For example, the bytes 0x1f, 0x8b combine to 0x8b1f, which equals
		// GZIPInputStream.GZIP_MAGIC.
		return (data[0] & 0xff) | ((data[1] << 8) & 0xff00);
	}
}
