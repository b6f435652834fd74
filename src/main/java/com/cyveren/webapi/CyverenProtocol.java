/*
 * Sends web API requests as POST bodies. Before writing, the request's parameters are signed
 * through ProtocolHelper, each value is URL-encoded, and the resulting Param text goes out as
 * UTF-8 bytes. The cache key hashes the URL together with the parameters minus sign_ran and code.
 * Outside debug builds, failures are uploaded as error reports before the base class handles them,
 * except for four polling and logging endpoints.
 */
package com.cyveren.webapi;

import android.content.Context;

import com.cyveren.lib.analytics.ErrorLog;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class CyverenProtocol extends Protocol {
	public CyverenProtocol(Context context, String url, Param param, Param header, boolean focusUpdate, int cacheLevel) {
		super(context, url, param, header, focusUpdate, cacheLevel);
	}
	
	@Override
	public String getCacheKey() {
		// The copy leaves the request's own Param untouched. Because sign_ran and code are
		// dropped, two requests that differ only in those values map to the same MD5 key.
		Param p=new Param();
		p.append(getParam());
		p.remove("sign_ran");
		p.remove("code");
		return Tools.MD5encode(getUrl()+p.toAscString());
	}

	@Override
	protected String getCallbackRequestMethod() {
		return "POST";
	}
	
    @Override
    protected void onCallbackWrite(OutputStream outputstream)
    {
        // The body is null when building it failed, and onCallbackException has already been
        // called in that case. An IOException from the stream is only printed, so it never reaches
        // onCallbackException from here.
        byte body[] = getCallbackPostParam();
        try
        {
            outputstream.write(body);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

	@Override
	protected void onCallbackStart() {
		super.onCallbackStart();
	}

	@Override
	protected void onCallbackConnect() {
		super.onCallbackConnect();
	}

	@Override
	protected void onCallbackRecieve(byte[] bytes) {
		super.onCallbackRecieve(bytes);
	}
	
	protected byte[] getCallbackPostParam() {
    	byte[] ret = null;
        try{
        	Param param = getParam();
        	// Debug builds sign as if the url held "cyveren" instead of "devdouguo".
        	if(Logger.DEBUG)
        		ProtocolHelper.signParam(getUrl().replace("devdouguo", "cyveren"), param);
        	else 
        		ProtocolHelper.signParam(getUrl(), param);

        	Param res = new Param();
        	ArrayList<NameValuePair> list = param.toList();
        	// Each value goes through the single-argument URLEncoder.encode, which uses the
        	// platform default charset; for example "a b&c" becomes "a+b%26c". Keys are not
        	// encoded.
        	for(int i = 0; i < list.size(); i++) {
        		String value = list.get(i).getValue();
        		String key = list.get(i).getName() ;
        		res.append(key, URLEncoder.encode(value));
        	}
        	// the password is kept out of the log
        	Param logged = new Param();
        	logged.append(res);
        	logged.remove("password");
        	Logger.w("POST Param: " + logged.toString());
        	ret = res.toString().getBytes("utf-8");
        }catch(Exception e) {
        	Logger.w(e);
			this.onCallbackException(new IllegalArgumentException("Get post param error !"));
        }
        return ret;
    }

	@Override
	protected void onException(Exception e) {
		// Matching is by substring, so "app/broadcast", which has no leading slash, excludes any
		// URL that contains that text anywhere.
		if(!Logger.DEBUG && !this.getUrl().contains("/user/unreadmsg") && !this.getUrl().contains("app/broadcast") && !this.getUrl().contains("/app/log") && !this.getUrl().contains("/app/push")){
			// the password is kept out of the uploaded error report
			Param logged = new Param();
			logged.append(this.getParam());
			logged.remove("password");
			ErrorLog.upload(context, getUrl()+"?"+logged.toAscString(), e);
		}
		super.onException(e);
	}
}
