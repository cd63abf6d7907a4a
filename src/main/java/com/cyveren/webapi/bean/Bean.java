/*
 * Turns a web API response string into the fields of a subclass. Text whose first non-blank
 * character is '<' goes to the XML hook, which throws unless a subclass overrides it; any other
 * text is read as JSON. A JSON "state" of "fail" becomes a WebAPIException carrying the code and
 * message parsed by WebAPIExceptionBean. "success" passes the object to onParseJson, which by
 * default copies the "result" object into this bean by reflection. toByteArray writes the bean
 * with Java serialization.
 */
package com.cyveren.webapi.bean;

import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public abstract class Bean implements Serializable {
	private static final long serialVersionUID = 4254628713692459625L;

	/**
	 * 根据返回json或是xml，转换成对应的对象属性
	 * 
	 * @param result
	 * @throws Exception
	 */
	public void parse(String result) throws Exception {
		// TODO json和xml转换，目前只有json。
		/** 以<开头的按xml解析，否则按json解析 */
		if (result.trim().charAt(0) == '<')
			parseXML(result);
		else
			parseJson(result);
	}

	/**
	 * 解析json
	 * 
	 * @param result
	 * @throws Exception
	 */
	private void parseJson(String result) throws Exception {
		// A malformed string, or an empty or blank one, throws before any callback runs; blank
		// input fails at the charAt(0) check above.
		JSONObject json = new JSONObject(result);
		// getString throws if "state" is missing, so responses without it never reach either
		// branch.
		String status = json.getString("state");
		if (status.equals("fail")) {
			WebAPIExceptionBean bean = new WebAPIExceptionBean();
			bean.onParseJson(json);
			throw new WebAPIException(bean.code,bean.result);
		} else if (status.equals("success")) {
			/** 回调用户自己转换 */
			try {
			// Any failure in the subclass callback, including a missing "result" key, surfaces
			// only as this generic WebAPIException, without the original cause.
			onParseJson(json);
			} catch (Exception e) {
				throw new WebAPIException("解析数据失败");
			}
		} else
			throw new Exception("JsonResult error: " + result);

	}

	/**
	 * 解析json对应的内容
	 * 
	 * @param json
	 * @throws Exception
	 */
	protected void onParseJson(JSONObject json) throws Exception {
		// The default mapping needs "result" to be a JSON object; a subclass whose payload has
		// another shape must override this.
		ReflectionFactory.fillProperty(json.getJSONObject("result"), this);
	}

	/**
	 * 解析xml,暂时没有启动该规则
	 */
	private void parseXML(String result) throws Exception {
		onParseXML(result);
	}

	/**
	 * 解析xml对应的内容
	 * 
	 * @param xmlDoc
	 * @throws Exception
	 */
	protected void onParseXML(String xmlDoc) throws Exception {
		// Input starting with '<' always ends here unless a subclass overrides this method.
		throw new UnsupportedOperationException();
	}


	/**
	 * Every non-transient field that a subclass adds must be Serializable, or writeObject throws
	 * NotSerializableException.
	 */
	public byte[] toByteArray()  throws IOException  {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			oos.flush();
			// The stream is flushed and closed before the buffer is read, so the returned bytes
			// hold the complete object.
			oos.close();

			return baos.toByteArray();
	}
}
