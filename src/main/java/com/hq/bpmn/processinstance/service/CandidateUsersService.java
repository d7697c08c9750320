package com.hq.bpmn.processinstance.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.impl.pvm.PvmActivity;

/**
 * 候选人处理类
 */
public interface CandidateUsersService {


    /**
     * 根据配置解析处理人
     *
     * @param userIds
     * @param groupIds
     * @param vars
     * @param nextPvmActivity
     */
    public void retrieveCandidateUserAndGroup(List<String> userIds, List<String> groupIds, Map<String, Object> vars,
                                              PvmActivity nextPvmActivity, String category, String processInstanceId) ;

    /**
     * This is varargs, so callers may pass one group id, several, none, or a String[] directly.
     * The result is a List, not a Set.
     */
    public List<String> queryGroupsIntersection(String... groupIds);


    public String getCandidateUserByTaskKeyAndUserId(String processInstanceId, String nodeId, String userId, String sequenceId, String functionId, String bpmnType, boolean isSubprocess);

    /**
     * Overloaded with the shorter form further down, which drops gatewayId, sequenceId, functionId
     * and bpmnType. Most parameters are adjacent Strings, so swapped arguments still compile.
     */
    public String getCandidateUserByProcessor(String processInstanceId, String nodeId, String gatewayId, String sequenceId, String functionId, String bpmnType, String assigneeId, boolean isSubprocess);

    public List<String> getNodeProcessor(String processInstanceId, String nodeId, String sequenceId, String functionId, String bpmnType, String assignee, String businessType);

    public List<String> getSeniorProcessor(List<String> nodeProcessors, String assigneeId);

    public List<String> getSeniorProcessorForFreeBpmn(List<String> nodeProcessors, String assigneeId);

    public String getCandidateUserByTaskKey(String processInstanceId, String nodeId, boolean isSubprocess);

    public String getCandidateUserByProcessor(String processInstanceId, String nodeId, String assigneeId, boolean isSubprocess);

    Set<String> getCandidateUersFromGroup(String gatewayId, String processInstanceId, boolean isPlanExcutor);

    String getUserNameFromUserId(String handleId);

    Set<String> getCandidateUserFromUserandGroup(String conditionNode,boolean isFinish,String createTaskId,String processInstanceId);
}
