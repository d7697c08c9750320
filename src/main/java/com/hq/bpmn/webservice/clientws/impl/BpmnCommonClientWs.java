/*
 * SOAP endpoint on the client side for the BPMN server to call back. When told that templates
 * changed, it reloads the template definitions for the given appId through a Spring bean found by
 * name, and reports the outcome as a boolean.
 */
package com.hq.bpmn.webservice.clientws.impl;

import com.hq.bpmn.common.util.WfBeanFactory;
import com.hq.bpmn.h2.service.IBpmnTempLateDefH2Service;
import com.hq.bpmn.webservice.clientws.IBpmnCommonClientWs;

import javax.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(endpointInterface = "com.hq.bpmn.webservice.clientws.IBpmnCommonClientWs",
			serviceName="webservice/common/client/bpmn")
public class BpmnCommonClientWs implements IBpmnCommonClientWs{

	private static final Logger logger = LoggerFactory.getLogger(BpmnCommonClientWs.class);
	
	@Override
	public String userId(String userId) {
		return null;
	}

	@Override
	public boolean serviceAdviceUpdateTemp(String appId) {
		if(logger.isDebugEnabled()) {
			logger.debug("服务器通知更新模板 is <===>业务系统是 {}",appId );
		}
		try {
			// The service is looked up by bean name on every call, so a bean named
			// bpmnTempLateDefH2Service must exist in the context WfBeanFactory holds.
			IBpmnTempLateDefH2Service bpmnTempLateDefH2Service = (IBpmnTempLateDefH2Service) WfBeanFactory.getBean("bpmnTempLateDefH2Service");
			bpmnTempLateDefH2Service.initTemDefByAppId(appId);
			return true;
		}catch(Exception e) {
			// Any exception, including a failed bean lookup, is printed and turned into false, so
			// the caller gets a plain result instead of a SOAP fault.
			e.printStackTrace();
			return false;
		}
	}

}
