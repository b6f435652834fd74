package com.cyveren.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyveren.bean.UserBean;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.NameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * CyverenProtocol needs an Android context, which Robolectric supplies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CyverenProtocolTest {

	private HttpServer server;
	/**
	 * Written on the server's thread and read on the test's, hence synchronized.
	 */
	private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Set by the test, read by the server thread; volatile makes each new reply visible there.
	 */
	private volatile String reply;

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port; url() reads back the one taken.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			bodies.add(body.toString("utf-8"));
			byte[] out = reply.getBytes("utf-8");
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds the signed string here rather than with Param.toAscString, so the expected code
	 * doesn't rest on the code under test. Values go in unencoded.
	 */
	private static String sorted(Param p) {
		ArrayList<NameValuePair> list = p.toList();
		Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
		StringBuilder sb = new StringBuilder();
		for (NameValuePair nv : list) {
			sb.append(sb.length() == 0 ? "" : "&").append(nv.getName()).append('=').append(nv.getValue());
		}
		return sb.toString();
	}

	@Test
	public void signatureCoversSortedParamsAndUrl() {
		Param p = new Param().append("user_id", "7").append("client", "1");
		ProtocolHelper.signParam("http://h/user/signin", p);
		// The code covers every param but itself, sign_ran included, so only code is removed from
		// the copy.
		Param unsigned = new Param().append(p);
		unsigned.remove("code");
		String digest = Tools.MD5encode(Tools.MD5encode(sorted(unsigned) + "&url=" + Tools.MD5encode("http://h/user/signin")
				+ "&p=SIGN_KEY_PLACEHOLDER"));
		// The code is the 16 characters at index 5 to 20 of the outer digest.
		assertEquals(digest.substring(5, 21), p.toMap().get("code"));
		assertEquals(32, p.toMap().get("sign_ran").length());
	}

	@Test
	public void cacheKeyIgnoresOrderAndSignature() {
		Protocol a = new CyverenProtocol(RuntimeEnvironment.getApplication(), "http://h/a",
				new Param().append("x", "1").append("y", "2"), null, false, 0);
		Protocol b = new CyverenProtocol(RuntimeEnvironment.getApplication(), "http://h/a",
				new Param().append("y", "2").append("x", "1"), null, false, 0);
		// Taken before signing and equal after, so code and sign_ran stay out of the key.
		String before = a.getCacheKey();
		ProtocolHelper.signParam("http://h/a", a.getParam());
		assertEquals(before, a.getCacheKey());
		assertEquals(before, b.getCacheKey());
		b.getParam().append("z", "3");
		assertNotEquals(before, b.getCacheKey());
	}

	private Object call(Protocol protocol) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<Object> result = new AtomicReference<Object>();
		protocol.startTrans(new Protocol.OnJsonProtocolResult(UserBean.class) {
			@Override
			public void onResult(Bean obj) {
				result.set(obj);
				done.countDown();
			}

			@Override
			public void onException(Exception e) {
				result.set(e);
				done.countDown();
			}
		});
		// Fails after 20 seconds rather than hanging when no callback comes.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return result.get();
	}

	@Test
	public void postsSignedFormParsesReplyAndFallsBackToDiskCache() throws Exception {
		reply = "{\"state\":\"success\",\"result\":{\"nick\":\"小厨\",\"followers_count\":3}}";
		// The space and ampersand check form encoding: "+" and "%26".
		Param params = new Param().append("user_id", "7").append("nick", "a b&c");
		Object first = call(new CyverenProtocol(RuntimeEnvironment.getApplication(), url("/user/info"), params, null,
				false, Protocol.CACHE_LEVEL_DISK));
		UserBean user = (UserBean) first;
		assertEquals("小厨", user.nick);
		assertEquals(3, user.followers_count);
		String body = bodies.get(0);
		assertTrue(body, body.contains("nick=a+b%26c"));
		assertTrue(body, body.contains("code="));
		assertEquals("a b&c", URLDecoder.decode(body.replaceAll(".*nick=([^&]*).*", "$1"), "utf-8"));

		// The server now refuses: the refusal reaches a forced request, a cached one gets the stored bean.
		reply = "{\"state\":\"fail\",\"result\":\"用户不存在\"}";
		// Same params in the other order, so the cache key matches the first call's.
		Object refused = call(new CyverenProtocol(RuntimeEnvironment.getApplication(), url("/user/info"),
				new Param().append("nick", "a b&c").append("user_id", "7"), null, true, Protocol.CACHE_LEVEL_DISK));
		assertTrue(refused instanceof WebAPIException);
		assertEquals("用户不存在", ((Exception) refused).getMessage());
		Object cached = call(new CyverenProtocol(RuntimeEnvironment.getApplication(), url("/user/info"),
				new Param().append("nick", "a b&c").append("user_id", "7"), null, false, Protocol.CACHE_LEVEL_DISK));
		assertNotNull(cached);
		assertEquals("小厨", ((UserBean) cached).nick);
	}
}
