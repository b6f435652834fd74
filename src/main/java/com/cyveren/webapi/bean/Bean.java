/*
 * Base for serializable API result objects. parse sends a document starting with '<' to
 * onParseXML, which subclasses must override, and anything else to the JSON path. That path checks
 * the state field before onParseJson fills this object from the result object by reflection.
 * toByteArray writes the object with Java serialization.
 */
package com.cyveren.webapi.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public abstract class Bean implements Serializable
{
	private static final long serialVersionUID = 4254628713692459625L;

	public void parse(String doc) throws Exception
	{
		// Leading whitespace is ignored; an empty or blank document makes charAt(0) throw.
		if (doc.trim().charAt(0)=='<')
		{
			parseXML(doc);
		}
		else
		{
			parseJson(doc);
		}
	}

	private void parseJson(String doc) throws Exception
	{
		JSONObject jsonObj = new JSONObject(doc);
		String status = jsonObj.getString("state");
		if (status.equals("fail"))
		{
			throw new WebAPIException(jsonObj.getString("result"));
		}
		if (!status.equals("success"))
		{
			throw new Exception("JsonResult error: " + doc);
		}
		try
		{
			onParseJson(jsonObj);
		}
		catch (Exception e)
		{
			// Any subclass parse failure becomes a WebAPIException with a fixed message, so
			// callers see one exception type.
			throw new WebAPIException("解析数据失败");
		}
	}

	/*** 子类在这里解析json */
	protected void onParseJson(final JSONObject result) throws Exception
	{
		ReflectionFactory.fillProperty(result.getJSONObject("result"), this);
	}

	private void parseXML(String doc) throws Exception
	{
		onParseXML(doc);
	}

	/*** 子类在这里解析XML */
	protected void onParseXML(final String xmlDoc) throws Exception
	{
		throw new UnsupportedOperationException();
	}
	
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(this);
		oos.flush();
		oos.close();
		return baos.toByteArray();
	}
}
