package com.hq.bpmn.exception;

/**
 * 类名：BpmnException
 * 描述：抛出异常
 *
 */

public class BpmnException extends Exception {

	/**
	 * Keep this value fixed so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 5422908796650380196L;

	// 错误代码,用于关联错误信息
	private String code;

	public String getCode() {
		return code;
	}

	/**
	 * 构造异常
	 *
	 * @param code
	 *            错误代码
	 * @param message
	 *            错误信息
	 */
	public BpmnException(String code, String message) {
		// The message goes to Exception while the code is kept separately. Callers can match on
		// getCode without parsing the text.
		super(message);
		this.code = code;
	}

}
