package com.hq.bpmn.model.service;

public interface TestService {
	/**
	 * hq_bpmn 调用测试服务端测试接口
	 * @param str
	 */
	public void testBpmnService(String str);
}
