/*
 * Writes a ProcessResult to the servlet response as JSON, either labelled as JSON or as plain
 * text. Both methods go through write, which uses one shared JsonConfig that formats
 * java.util.Date, java.sql.Date and Timestamp values as text.
 */
package com.hq.bpmn.common.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

import com.hq.bpmn.common.bean.ProcessResult;

/**
 * 把ProcessResult以JSON写到响应
 */
public class JsonUtil {

	/**
	 * A single configuration shared by every call. The static block registers the date processors
	 * on it once, when the class loads.
	 */
	private static final JsonConfig CONFIG = new JsonConfig();

	static {
		JsonValueProcessor dateProcessor = new JsonValueProcessor() {
			public Object processArrayValue(Object value, JsonConfig jsonConfig) {
				return format(value);
			}

			// json-lib calls this for date-valued bean properties and processArrayValue for dates
			// inside arrays, so both cases come out in the same format.
			public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
				return format(value);
			}

			private Object format(Object value) {
				// A new SimpleDateFormat is made on each call because that class is not
				// thread-safe and this processor is shared. The output is precise to the second
				// and drops milliseconds.
				return value == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
			}
		};
		CONFIG.registerJsonValueProcessor(Date.class, dateProcessor);
		// The two java.sql types are registered separately, so their values get the same format as
		// java.util.Date.
		CONFIG.registerJsonValueProcessor(java.sql.Date.class, dateProcessor);
		CONFIG.registerJsonValueProcessor(java.sql.Timestamp.class, dateProcessor);
	}

	public static void outPutPRToJSON(ProcessResult<?> pr, HttpServletResponse response) {
		write(pr, response, "application/json;charset=utf-8");
	}

	/**
	 * 文件上传（iframe）时以纯文本返回
	 */
	public static void outPutPRToPLAIN(ProcessResult<?> pr, HttpServletResponse response) {
		write(pr, response, "text/plain;charset=utf-8");
	}

	private static void write(ProcessResult<?> pr, HttpServletResponse response, String contentType) {
		response.setContentType(contentType);
		// Asks clients not to cache the response, so each request gets fresh data.
		response.setHeader("Cache-Control", "no-cache");
		try {
			PrintWriter writer = response.getWriter();
			// json-lib builds the JSON from the bean's getters, giving the keys success, message,
			// code, result and obj.
			writer.write(JSONObject.fromObject(pr, CONFIG).toString());
			writer.flush();
		} catch (IOException e) {
			// The IOException is only printed. The caller gets no signal, and the response may be
			// empty or incomplete.
			e.printStackTrace();
		}
	}
}
