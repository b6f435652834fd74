/*
 * Signs web API requests. signParam adds a random sign_ran value, joins the parameters sorted by
 * name together with the hashed URL and a fixed p= value, and adds the result as code. getSignUrl
 * works only for a logged-in user: it signs device and user fields, joined in ascending and then
 * descending order, into clientkey and appends all of them URL-encoded to the URL. Both methods
 * derive their final value through createSign.
 */
package com.cyveren.webapi;

import android.content.Context;
import android.os.Build;

import com.cyveren.common.Common;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.user.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.apache.http.NameValuePair;

public class ProtocolHelper
{
	private static Random random = new SecureRandom();

	public static Param signParam(String url, Param params)
	{
		// Added before the list is taken, so the nonce is both sent and part of the sorted, signed
		// string.
		params.append("sign_ran", Tools.MD5encode(String.valueOf(random.nextInt())));

		ArrayList<NameValuePair> nv = params.toList();
		// Sorts by name with case-sensitive String.compareTo; Collections.sort is stable, so
		// duplicate names keep their insertion order.
		Collections.sort(nv, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair object1, NameValuePair object2)
			{
				return object1.getName().compareTo(object2.getName());
			}
		});

		StringBuilder sb = new StringBuilder();

		int size = nv.size();

		for (int i = 0; i < size; i++)
		{
			NameValuePair nameValue = nv.get(i);
			String key = nameValue.getName();
			String value = nameValue.getValue();
			sb.append(key + "=" + value);
			if (i < size - 1)
				sb.append("&");
		}

		Logger.e("升序后参数 : " + sb.toString());

		Logger.e("URL : " + url);
		sb.append("&url=" + Tools.MD5encode(url));
		Logger.e("增加url后 : " + sb.toString());

		// The order of these appends fixes the hashed text, so reordering them changes every code.
		sb.append("&p=SIGN_KEY_PLACEHOLDER");

		String sign = createSign(Tools.MD5encode(sb.toString()));

		Logger.e("生成的签名 : " + sign);
		params.append("code", sign);

		return params;
	}

	private static String createSign(String param)
	{
		StringBuffer plainText = new StringBuffer();
		MessageDigest md5 = null;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		try
		{
			md5.update(param.getBytes("utf-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}
		byte[] b = md5.digest();
		int j;

		for (int i = 0; i < b.length; i++)
		{
			// Maps the signed byte to 0..255, e.g. -1 becomes 255, which splits into the nibbles
			// 15 and 15.
			j = b[i] >= 0 ? b[i] : b[i] + 256;
			int d = j >>> 4;
			int m = j & 0xf;
			// Adds 0x30 for 0..9 and 0x57 for 10..15, giving lowercase hex: nibble 10 becomes 10 +
			// 0x57 = 0x61, which is 'a'.
			char a = (char) (d + (d < 10 ? 0x30 : 0x57));
			plainText.append(a);
			a = (char) (m + (m < 10 ? 0x30 : 0x57));
			plainText.append(a);
		}
		// The 32 hex characters are cut to the 16 at positions 5 through 20.
		return plainText.toString().substring(5, 21);
	}

	public static String getSignUrl(Context context, String url)
	{
		// Without a login the URL is returned unchanged.
		if (UserInfo.getInstance(context).hasLogin())
		{
			String VER = Common.getAppVersionName(context).replace(".", "");
			// Keeps the first three characters of the dotless version, e.g. 2.10.5 becomes 2105
			// and then 210; the dotless name needs at least three characters.
			VER = VER.substring(0, 3);

			String imei = Device.getInstance(context).getTelephonyManager().getDeviceId();

			String MODULE = android.os.Build.MODEL;
			String SDK = android.os.Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE;
			int timestamp = (int) (System.currentTimeMillis() / 1000);

			Param params = new Param();

			params.append("device", MODULE).append("imei", imei).append("sdk", SDK).append("timestamp", timestamp + "").append("user_id", UserInfo.getInstance(context).userid).append("version", VER);

			ArrayList<NameValuePair> nv = params.toList();

			Collections.sort(nv, new Comparator<NameValuePair>() {
				@Override
				public int compare(NameValuePair object1, NameValuePair object2)
				{
					return object1.getName().compareTo(object2.getName());
				}
			});

			StringBuilder ascending = new StringBuilder();

			int size = nv.size();

			for (int i = 0; i < size; i++)
			{
				NameValuePair nameValue = nv.get(i);
				String key = nameValue.getName();
				String value = nameValue.getValue();
				ascending.append(key + "=" + value);
				if (i < size - 1)
					ascending.append("&");
			}

			Logger.e("升序后参数 : " + ascending.toString());

			Collections.reverse(nv);
			StringBuilder descending = new StringBuilder();
			size = nv.size();

			for (int i = 0; i < size; i++)
			{
				NameValuePair nameValue = nv.get(i);
				String key = nameValue.getName();
				String value = nameValue.getValue();
				descending.append(key + "=" + value);
				if (i < size - 1)
					descending.append("&");
			}
			Logger.e("降序后参数 : " + descending.toString());

			StringBuilder signSource = new StringBuilder();
			signSource.append(Tools.MD5encode(ascending.toString()));

			signSource.append("&" + Tools.MD5encode(descending.toString()));

			signSource.append("&p=CLIENT_KEY_PLACEHOLDER");

			// Hashes the joined pair of hashes and the fixed p= value, then derives the
			// 16-character key the same way signParam does.
			String clientKey = createSign(Tools.MD5encode(signSource.toString()));

			// Added after signing, so clientkey and aggressive are sent but not covered by the
			// key.
			params.append("clientkey", clientKey).append("aggressive", "AGGRESSIVE_KEY_PLACEHOLDER");

			Param p = new Param();
			ArrayList<NameValuePair> nvs = params.toList();
			for (int i = 0; i < nvs.size(); i++)
			{
				String value = nvs.get(i).getValue();
				String name = nvs.get(i).getName();
				// Only values are encoded, and only after signing, so the key covers the raw
				// values.
				p.append(name, URLEncoder.encode(value));
			}

			Logger.e(url + "?" + p.toString());

			if (url.contains("?"))
				url = url + "&" + p.toString();
			else
				url = url + "?" + p.toString();

		}
		return url;
	}
}
