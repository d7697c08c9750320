/*
 * Static helpers that join a list of strings into an SQL in-clause or a separator-joined string,
 * skipping empty values, and split a string back into a list.
 */
package com.hq.bpmn.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 拼成SQL的in条件，如 " in ('u1','u2')"，空值跳过
	 */
	public static String listToStr(List<String> list) {
		// Example: ["u1", "", "u2"] gives " in ('u1','u2')". Values go in between the quotes
		// exactly as they are, and a null list throws NullPointerException in the loop.
		StringBuilder sb = new StringBuilder(" in (");
		boolean first = true;
		for (String s : list) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			if (!first) {
				sb.append(",");
			}
			sb.append("'").append(s).append("'");
			first = false;
		}
		// If every value was null or empty, the result is " in ('')", so the SQL still has a
		// valid, non-empty list.
		if (first) {
			sb.append("''");
		}
		return sb.append(")").toString();
	}

	/**
	 * 用逗号拼接，如 "u1,u2"，空值跳过
	 */
	public static String tranFormat(List<String> list) {
		List<String> values = new ArrayList<String>();
		for (String s : list) {
			if (StringUtils.isNotEmpty(s)) {
				values.add(s);
			}
		}
		// Example: ["a", null, "b"] gives "a,b", and an all-empty list gives "".
		return ListToStr(values, ",");
	}

	/**
	 * 按分隔符拆分成列表，空串得到空列表
	 */
	public static List<String> strToList(String s, String sep) {
		List<String> list = new ArrayList<String>();
		if (StringUtils.isEmpty(s)) {
			return list;
		}
		// Commons Lang treats each character of sep as a separator and drops empty tokens, so
		// "a,,b" with "," gives [a, b].
		for (String item : StringUtils.split(s, sep)) {
			list.add(item);
		}
		return list;
	}

	/**
	 * 按分隔符拼接
	 */
	public static String ListToStr(List<String> list, String sep) {
		// A null list gives "". Null items in a non-null list are joined as empty strings.
		return list == null ? "" : StringUtils.join(list, sep);
	}
}
