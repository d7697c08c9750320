/*
 * Holds one model validation failure: a code and a message, set once in the constructor, with no
 * setters.
 */
package com.hq.bpmn.common.util.validation;

/**
 * <p>
 * 流程模型校验错误
 * </p>
 *
 */
public class ValidationError {

	/**
	 * 错误编码
	 */
	private String code;

	/**
	 * 错误信息
	 */
	private String message;

	public ValidationError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Null parts appear as the text null.
		return "ValidationError [code=" + code + ", message=" + message + "]";
	}
}
