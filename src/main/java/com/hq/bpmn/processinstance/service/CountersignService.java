package com.hq.bpmn.processinstance.service;

import com.hq.bpmn.exception.BpmnException;

import java.util.List;

import org.activiti.engine.impl.pvm.delegate.ActivityExecution;

/**
 * 会签网关服务
 */
public interface CountersignService {

    /**
     * 遍历处理人，并检查处理人的合法性
     *
     * @param execution
     * @param userIds
     * @param groupIds
     * @return
     */
    public List<String> setCollection(ActivityExecution execution, String userIds, String groupIds) throws BpmnException;

    /**
     * @param execution
     * @return
     */
    public boolean isComplete(ActivityExecution execution);

    /**
     * 判断会签子流程的类型
     *
     * @param execution
     * @param callActivityIds
     * @return
     */
    public List<String> setCallActivityCollection(ActivityExecution execution, String callActivityIds);
}
