package com.hq.bpmn.webservice.clientws;

import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface IBpmnCommonClientWs {

	/**
	 * 
	* <p>Title: userId</p>
	* <p>客户端接收bpmn自动返回的用户Id</p>
	* @param userId
	* @return
	 */
	public String userId(@WebParam(name="userId") String userId);
	
	/**
	 * 
	* <p>Title: serviceAdviceUpdateTemp</p>
	* <p>服务器通知更新模板信息</p>
	* @param appId
	* @return
	 */
	public boolean serviceAdviceUpdateTemp(@WebParam(name="appId") String appId);
	
}
