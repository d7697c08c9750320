package com.hq.bpmn.templatedef.service.impl.simple;

import com.hq.bpmn.common.bean.PRM;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.simpleutil.BpmnResultUtil;
import com.hq.bpmn.common.simpleutil.VerifySequenceUtil;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuTaskDaoSimple;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.templatedef.service.simple.BpmnTemplateDefSimpleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 简化流程的模板查询服务：读取已部署的流程定义（节点与连线），任务与实例使用简版自己的表。
 * <p>
 * The parameter names of the interface do not match what its callers hand in; the comments on each
 * method below say what the callers pass.
 */
@Service
public class BpmnTemplateDefSimpleServiceImpl implements BpmnTemplateDefSimpleService {

    /** The virtual first task that follows the start event in every template of this project. */
    private static final String VIRTUAL_START_TASK_KEY = "startevent_userTask";

    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private BpmnTemplateDefDao bpmnTemplateDefDao;
    @Autowired
    private BpmnTaskExtendDao bpmnTaskExtendDao;
    @Autowired
    private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
    @Autowired
    private BpmnTableService bpmnTableService;
    @Autowired
    private BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple;
    @Autowired
    @Qualifier("candidateUsersServiceSimpleImpl")
    private CandidateUsersService candidateUsersServiceSimple;

    /**
     * Called as (pr, processDefinitionId, ticketIds, variables, userId) by the simple batch create.
     * Groups the tickets by the node that follows the virtual start task and returns the start
     * event. With one outgoing flow every ticket goes to its target; with several, the first flow
     * whose identity links and condition pass is taken per ticket (a flow without a condition does
     * not pass, as in the full engine's batch start). A ticket for which no flow passes fails the
     * whole call.
     */
    @Override
    public PvmActivity retrieveNextNodeFromProcessDef(ProcessResult<Map<PvmActivity, List<String>>> pr,
            String processDefinitionId, String[] ticketIds, Map<String, Object> variables, String userId) {
        ProcessDefinitionEntity pde = getDeployed(processDefinitionId);
        PvmActivity sourceNode = pde.getInitial();
        PvmActivity from = pde.findActivity(VIRTUAL_START_TASK_KEY);
        if (from == null) {
            from = sourceNode;
        } else if (!from.getIncomingTransitions().isEmpty()) {
            sourceNode = from.getIncomingTransitions().get(0).getSource();
        }
        List<PvmTransition> outgoingTransitions = from.getOutgoingTransitions();
        List<String> ticketIdList = new ArrayList<String>(Arrays.asList(ticketIds));
        Map<PvmActivity, List<String>> destinationNodeAndTicketIds = new LinkedHashMap<PvmActivity, List<String>>();
        if (outgoingTransitions.isEmpty()) {
            pr.setSuccess(false);
            pr.setMessage("流程定义的开始节点没有连线");
            return null;
        }
        if (outgoingTransitions.size() == 1) {
            destinationNodeAndTicketIds.put(outgoingTransitions.get(0).getDestination(), ticketIdList);
        } else {
            List<BpmnSequenceIdentityLink> sequenceIdentityLinks =
                    bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(processDefinitionId);
            // results of businessCustomCondition_<beanId> services, asked once for all tickets
            Map<String, Map<String, Boolean>> customConditionResults = new HashMap<String, Map<String, Boolean>>();
            for (String ticketId : ticketIdList) {
                PvmActivity destinationNode = null;
                for (PvmTransition outgoingTransition : outgoingTransitions) {
                    if (passes(outgoingTransition, ticketId, ticketIdList, userId, variables, sequenceIdentityLinks,
                            customConditionResults)) {
                        destinationNode = outgoingTransition.getDestination();
                        break;
                    }
                }
                if (destinationNode == null) {
                    pr.setSuccess(false);
                    pr.setMessage("传参与当前用户信息不满足线上的条件或权限！");
                    return null;
                }
                List<String> ids = destinationNodeAndTicketIds.get(destinationNode);
                if (ids == null) {
                    ids = new ArrayList<String>();
                    destinationNodeAndTicketIds.put(destinationNode, ids);
                }
                ids.add(ticketId);
            }
        }
        pr.setResult(destinationNodeAndTicketIds);
        pr.setSuccess(true);
        return sourceNode;
    }

    /**
     * Whether a flow may be taken for one ticket: its identity links (if the definition has any)
     * and its condition, evaluated as the simple batch complete does, with the answer of a
     * businessCustomCondition_<beanId> service put under that name.
     */
    private boolean passes(PvmTransition transition, String ticketId, List<String> ticketIds, String userId,
            Map<String, Object> callerVariables, List<BpmnSequenceIdentityLink> sequenceIdentityLinks,
            Map<String, Map<String, Boolean>> customConditionResults) {
        if (sequenceIdentityLinks != null && !sequenceIdentityLinks.isEmpty()
                && !VerifySequenceUtil.verifySequenceIdentityLink(processEngine, userId, transition.getId(),
                        sequenceIdentityLinks)) {
            return false;
        }
        String conditionText = (String) transition.getProperty("conditionText");
        if (conditionText == null || "".equals(conditionText)) {
            return true;
        }
        Map<String, Object> variables = new HashMap<String, Object>();
        String customConditionVar = ActivitiHelper.getBusinessCustomConditionResult(conditionText,
                customConditionResults, ticketIds);
        Map<String, Boolean> customResult = customConditionResults.get(customConditionVar);
        if (customResult != null && !customResult.isEmpty()) {
            variables.put(customConditionVar, customResult.get(ticketId));
        }
        variables.put("bpmnTransitionId", transition.getId());
        if (callerVariables != null) {
            variables.putAll(callerVariables);
        }
        return VerifySequenceUtil.verifySequenceConditionDefault(processEngine, bpmnTableService, conditionText,
                variables, new ExpressionFactoryImpl(), new SimpleContext(), null, ticketId, userId);
    }

    /**
     * Called with a bpmnType (category) by all its callers: returns the deployed definition of the
     * enabled template version of that category. BPM_00029 when the category has no deployed
     * definition, BPM_00060 when the template filter leaves none.
     */
    @Override
    public ProcessDefinitionEntity retrieveProcessDefinitionEntity(String bpmnType) throws BpmnException {
        RepositoryService repositoryService = processEngine.getRepositoryService();
        if (repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).count() < 1) {
            throw new BpmnException(PRM.BPMN_TYPE_WITH_NONE_DEPLOYED_DEF_CODE, PRM.BPMN_TYPE_WITH_NONE_DEPLOYED_DEF);
        }
        ProcessDefinitionQuery query = repositoryService.createProcessDefinitionQuery()
                .processDefinitionCategory(bpmnType);
        new ActivitiHelper().filterProcessDefinitionQuery(bpmnType, query, bpmnTemplateDefDao);
        // without template rows the filter leaves every version: the latest one is taken
        List<ProcessDefinition> definitions = query.orderByProcessDefinitionVersion().desc().list();
        if (definitions.isEmpty()) {
            throw new BpmnException(PRM.PROCESS_TEMP_DEF_IS_DISABLED_CODE, PRM.PROCESS_TEMP_DEF_IS_DISABLED);
        }
        return getDeployed(definitions.get(0).getId());
    }

    /**
     * Called as (processEngine, processDefinitionId, currentTaskKey, ticketId, nodeKeys) by the
     * simple one-step completion. Fills nodeKeys with the current key and then the user tasks met
     * when following the default flow (or the only flow) of each node up to the end event, the walk that
     * BpmnSimpleTaskService.completeTaskList then completes. The result names the end node, or
     * where and why the walk stopped (BPM_00022 no default flow, BPM_00023 a default flow that
     * leads nowhere or back onto the walk).
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> retrieveDefaultNode(ProcessEngine processEngine,
            String processDefinitionId, String currentTaskKey, String ticketId, List<String> nodeKeys) {
        ReadOnlyProcessDefinition definition = getDeployed(processDefinitionId);
        PvmActivity activity = definition.findActivity(currentTaskKey);
        if (activity == null) {
            return failure(currentTaskKey, ticketId, PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW_CODE,
                    PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW);
        }
        Set<String> visited = new HashSet<String>();
        nodeKeys.add(activity.getId());
        while (!isEndEvent(activity)) {
            visited.add(activity.getId());
            List<PvmTransition> outgoingTransitions = activity.getOutgoingTransitions();
            String defaultFlow = (String) activity.getProperty("default");
            PvmTransition next = null;
            if (defaultFlow != null && !"".equals(defaultFlow.trim())) {
                for (PvmTransition transition : outgoingTransitions) {
                    if (defaultFlow.equals(transition.getId())) {
                        next = transition;
                    }
                }
                if (next == null) {
                    return failure(activity.getId(), ticketId,
                            PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW_CODE,
                            PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW);
                }
            } else if (outgoingTransitions.size() == 1) {
                next = outgoingTransitions.get(0);
            } else {
                return failure(activity.getId(), ticketId, PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_NONE_DEFAULT_FLOW_CODE,
                        PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_NONE_DEFAULT_FLOW);
            }
            activity = next.getDestination();
            if (visited.contains(activity.getId())) {
                return failure(activity.getId(), ticketId,
                        PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW_CODE,
                        PRM.BPMN_ONESTEPCOMPLETEBPMNPROCESS_WITH_ERROR_DEFAULT_FLOW);
            }
            // gateways and other nodes without a task are passed through, not listed
            if (activity.getProperty("taskDefinition") != null || isEndEvent(activity)) {
                nodeKeys.add(activity.getId());
            }
        }
        String message = "查询默认节点成功";
        return BpmnResultUtil.createProcessResult(null, message, true, BpmnBatchCompleteResult
                .createBpmnBatchCompleteResult(definition, activity.getId(), null, message, ticketId, true));
    }

    private ProcessResult<List<BpmnBatchCompleteResult>> failure(String taskKey, String ticketId, String code,
            String message) {
        BpmnBatchCompleteResult result = new BpmnBatchCompleteResult();
        result.setTicketId(ticketId);
        result.setTaskKey(taskKey);
        result.setCode(code);
        result.setMessage(taskKey + message);
        result.setSuccess(false);
        List<BpmnBatchCompleteResult> results = new ArrayList<BpmnBatchCompleteResult>();
        results.add(result);
        return BpmnResultUtil.createProcessResult(code, taskKey + message, false, results);
    }

    /** End events are recognised by type or by the "endevent" id prefix that completeTaskList reads. */
    private boolean isEndEvent(PvmActivity activity) {
        return "endEvent".equals(activity.getProperty("type")) || activity.getId().startsWith("endevent");
    }

    /** The flow from sourceNodeId straight to targetNodeId, or null if there is none. */
    @Override
    public PvmTransition retrieveSequenceBetween(ProcessDefinitionEntity processDefinition, String sourceNodeId,
            String targetNodeId) {
        ActivityImpl source = processDefinition.findActivity(sourceNodeId);
        if (source == null) {
            return null;
        }
        for (PvmTransition transition : source.getOutgoingTransitions()) {
            if (transition.getDestination().getId().equals(targetNodeId)) {
                return transition;
            }
        }
        return null;
    }

    /** The documentation of the node, or null if the node is not in the definition. */
    @Override
    public String retrieveDescription(String processDefinitionId, String nodeId) {
        PvmActivity activity = getDeployed(processDefinitionId).findActivity(nodeId);
        return activity == null ? null : (String) activity.getProperty("documentation");
    }

    /**
     * Called as (userId, bpmnType, ticketId): the nodes of the ticket's waiting tasks in the simple
     * engine that the user may handle, because the task is assigned to them or they are among the
     * node's candidates (its configured processors or members of its candidate groups). Always
     * success; the list is empty, never null, when there is nothing.
     */
    @Override
    public ProcessResult<List<BpmnTask>> queryNodeInfoByUserId(String userId, String bpmnType, String ticketId) {
        ProcessResult<List<BpmnTask>> pr = new ProcessResult<List<BpmnTask>>();
        List<BpmnTask> bpmnTasks = new ArrayList<BpmnTask>();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ticketId", ticketId);
        params.put("bpmnType", bpmnType);
        List<BpmnSimpleTask> waitingTasks = bpmnActRuTaskDaoSimple.queryWaitingTaskByTicketIdAndBpmnType(params);
        if (userId != null && waitingTasks != null) {
            for (BpmnSimpleTask waitingTask : waitingTasks) {
                String taskKey = waitingTask.getTaskDefinitionKey();
                PvmActivity activity = getDeployed(waitingTask.getProcessDefinitionId()).findActivity(taskKey);
                // only user tasks carry candidates
                if (activity == null || activity.getProperty("taskDefinition") == null) {
                    continue;
                }
                boolean canHandle = userId.equals(waitingTask.getAssignee());
                if (!canHandle) {
                    Set<String> candidates = candidateUsersServiceSimple.getCandidateUserFromUserandGroup(ticketId,
                            false, waitingTask.getProcessDefinitionId(), taskKey);
                    canHandle = candidates != null && candidates.contains(userId);
                }
                if (canHandle) {
                    Map<String, Object> extendParams = new HashMap<String, Object>();
                    extendParams.put("processDefinitionId", waitingTask.getProcessDefinitionId());
                    extendParams.put("taskKey", taskKey);
                    bpmnTasks.add(toBpmnTask(activity, bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(extendParams)));
                }
            }
        }
        pr.setResult(bpmnTasks);
        pr.setSuccess(true);
        return pr;
    }

    /**
     * Called with a bpmnType: the user tasks of the enabled definition, layer by layer from the
     * start event along the flows (sub-processes are entered where they are met), each with its
     * extension row.
     */
    @Override
    public ProcessResult<List<BpmnTask>> queryAllNodeInfoByType_recursive(String bpmnType) {
        ProcessResult<List<BpmnTask>> pr = new ProcessResult<List<BpmnTask>>();
        List<BpmnTask> bpmnTasks = new ArrayList<BpmnTask>();
        pr.setResult(bpmnTasks);
        ProcessDefinitionEntity pde;
        try {
            pde = retrieveProcessDefinitionEntity(bpmnType);
        } catch (BpmnException e) {
            pr.setSuccess(false);
            pr.setCode(e.getCode());
            pr.setMessage(e.getMessage());
            return pr;
        }
        Map<String, BpmnTaskExtend> extendsByKey = new HashMap<String, BpmnTaskExtend>();
        List<BpmnTaskExtend> taskExtends = bpmnTaskExtendDao.selectTaskExtendByProDefId(pde.getId());
        if (taskExtends != null) {
            for (BpmnTaskExtend taskExtend : taskExtends) {
                extendsByKey.put(taskExtend.getTaskKey(), taskExtend);
            }
        }
        List<PvmActivity> firstLayer = new ArrayList<PvmActivity>();
        firstLayer.add(pde.getInitial());
        collectLayer(firstLayer, new HashSet<String>(), bpmnTasks, extendsByKey);
        pr.setSuccess(true);
        return pr;
    }

    private void collectLayer(List<PvmActivity> layer, Set<String> visited, List<BpmnTask> bpmnTasks,
            Map<String, BpmnTaskExtend> extendsByKey) {
        List<PvmActivity> nextLayer = new ArrayList<PvmActivity>();
        for (PvmActivity activity : layer) {
            if (!visited.add(activity.getId())) {
                continue;
            }
            if (activity.getProperty("taskDefinition") != null) {
                bpmnTasks.add(toBpmnTask(activity, extendsByKey.get(activity.getId())));
            }
            // a sub-process: its own start events open a nested walk
            List<PvmActivity> subStarts = new ArrayList<PvmActivity>();
            for (PvmActivity child : activity.getActivities()) {
                if (child.getIncomingTransitions().isEmpty()) {
                    subStarts.add(child);
                }
            }
            if (!subStarts.isEmpty()) {
                collectLayer(subStarts, visited, bpmnTasks, extendsByKey);
            }
            for (PvmTransition transition : activity.getOutgoingTransitions()) {
                if (!visited.contains(transition.getDestination().getId())) {
                    nextLayer.add(transition.getDestination());
                }
            }
        }
        if (!nextLayer.isEmpty()) {
            collectLayer(nextLayer, visited, bpmnTasks, extendsByKey);
        }
    }

    private BpmnTask toBpmnTask(PvmActivity activity, BpmnTaskExtend taskExtend) {
        BpmnTask bpmnTask = new BpmnTask();
        bpmnTask.setKey(activity.getId());
        bpmnTask.setName((String) activity.getProperty("name"));
        bpmnTask.setDescription((String) activity.getProperty("documentation"));
        bpmnTask.setBpmnTaskExtend(taskExtend);
        return bpmnTask;
    }

    private ProcessDefinitionEntity getDeployed(String processDefinitionId) {
        return (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine.getRepositoryService())
                .getDeployedProcessDefinition(processDefinitionId);
    }
}
