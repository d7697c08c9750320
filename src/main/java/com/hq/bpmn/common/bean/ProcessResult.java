/*
 * Generic result envelope that handlers fill through setters: a success flag, a message, a code, a
 * typed result and an extra object. JsonUtil serialises it to the HTTP response.
 */
package com.hq.bpmn.common.bean;

import java.io.Serializable;

/**
 * <p>
 * 统一返回结果：是否成功、提示信息、结果编码（见PRM）、结果数据及附加对象
 * </p>
 *
 * @param <T> 结果数据的类型
 */
public class ProcessResult<T> implements Serializable {
	/**
	 * The serialization id is fixed, so recompiling the class leaves it unchanged as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 是否成功
	 */
	private boolean success;

	/**
	 * 提示信息
	 */
	private String message;

	/**
	 * 结果编码
	 */
	private String code;

	/**
	 * 结果数据
	 */
	private T result;

	/**
	 * 附加对象
	 */
	private Object obj;

	/**
	 * A primitive boolean that starts as false, so a result whose success flag is never set reads
	 * as a failure.
	 */
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Java serialization of the whole object works only if result and obj are themselves
	 * serializable.
	 */
	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	@Override
	public String toString() {
		// Null fields appear as the text null. result and obj are printed through their own
		// toString.
		return "ProcessResult [success=" + success + ", message=" + message + ", code=" + code + ", result=" + result
				+ ", obj=" + obj + "]";
	}
}
