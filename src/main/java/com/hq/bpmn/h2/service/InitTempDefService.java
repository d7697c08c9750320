/*
 * Loads template definitions into the H2 store for the fixed application id "hqbpmn". It fetches
 * the service bean by name at call time.
 */
package com.hq.bpmn.h2.service;

import com.hq.bpmn.common.util.WfBeanFactory;

public class InitTempDefService{

    public void initTempData(){
        System.out.println("初始化H2模板");
        String appId="hqbpmn"; // 根据应用标识的不同，初始化不同应用下的流程模板。
        try {
            // A failed bean lookup, a failed cast or a failure inside the service is caught below.
            // It is printed, not rethrown, and the returned ProcessResult is ignored.
            IBpmnTempLateDefH2Service bpmnTempLateDefH2Service = (IBpmnTempLateDefH2Service) WfBeanFactory.getBean("bpmnTempLateDefH2Service");
            bpmnTempLateDefH2Service.initTemDefByAppId(appId);
        } catch (Exception e) {
            System.out.println("请检查工作流服务端是否启动");
            e.printStackTrace();
        }
    }
}
