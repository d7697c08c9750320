/*
 * Resolves the users and groups allowed to handle an Activiti node from candidate configuration,
 * processor strings with expressions, group intersections and senior-user lookups. Several lookups
 * come in two forms: a full form keyed by process instance, task and ticket, and a short form
 * keyed only by process definition or task key.
 */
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
     * @param candidateUserIds
     * @param candidateGroupIds
     * @param variablesMap
     * @param next
     */
    public void retrieveCandidateUserAndGroup(List<String> candidateUserIds, List<String> candidateGroupIds, Map<String, Object> variablesMap,
                                              PvmActivity next, String userId, String processDefinitionId) ;

    /**
     * Varargs, so callers may pass any number of group ids, including none.
     */
    public List<String> queryGroupsIntersection(String... groups);


    /**
     * Six of the parameters are adjacent Strings, so arguments in the wrong order still compile.
     */
    public String getCandidateUserByTaskKeyAndUserId(String ProcessDefinitionId, String processInstanceId, String taskId, String userId, String ticketId, String taskKey, boolean hasSubprocess);

    /**
     * Overloaded with the shorter form further down, which drops processInstanceId, userId, taskId
     * and ticketId. Most parameters are adjacent Strings, so swapped arguments still compile.
     */
    public String getCandidateUserByProcessor(String processorStr, String processorExpression, String processInstanceId, String userId, String taskId, String taskKey, String ticketId, boolean hasSubprocess);

    public List<String> getNodeProcessor(String processor, String processorExpression, String processInstanceId, String preTaskId, String ticketId, String taskKey, String currentUserId);

    /**
     * Has the same parameter list as getSeniorProcessorForFreeBpmn, so only the method name chosen
     * decides which rule applies.
     */
    public List<String> getSeniorProcessor(List<String> userList, String id);

    public List<String> getSeniorProcessorForFreeBpmn(List<String> userList, String id);

    public String getCandidateUserByTaskKey(String ProcessDefinitionId, String taskKey, boolean hasSubprocess);

    public String getCandidateUserByProcessor(String processorStr, String processorExpression, String taskKey, boolean hasSubprocess);

    /**
     * Returns a Set, so the result cannot hold the same user id twice.
     */
    Set<String> getCandidateUersFromGroup(String processDefinitionId, String taskKey, boolean hasSubprocess);

    String getUserNameFromUserId(String userId);

    Set<String> getCandidateUserFromUserandGroup(String ticketId,boolean hasSubprocess,String processDefinitionId,String taskDefinitionKey);
}
