package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.dao.BpmnDelegateDao;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.dao.BpmnReadingDao;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
    
    @Autowired
    protected ProcessEngine processEngine;
    
    @Autowired
    protected BpmnTemplateDefDao bpmnTemplateDefDao;
    
    @Autowired
    protected BpmnDelegateDao bpmnDelegateDao;
    
    @Autowired
    BpmnReadingDao bpmnReadingDao;
    
    @Autowired
    protected FreeBpmnService freeBpmnService;


    @Override
    public ProcessResult<Map<String, Object>> queryProcessVariables(BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<Map<String, Object>> pr = new ProcessResult<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        // The cast to RepositoryServiceImpl is needed for getDeployedProcessDefinition, which the
        // plain RepositoryService interface does not offer.
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();

        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        List<ProcessDefinition> processDefinitions = processDefinitionQuery
                .processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();

        processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());

        ProcessInstance processInstance = null;
        for (ProcessDefinition processDefinition : processDefinitions) {
            // The same query object is reused on every pass. Each processDefinitionId call
            // replaces the previous definition filter while the business-key filter stays, so each
            // pass asks for one definition only. singleResult throws if more than one running
            // instance matches.
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                // Only the first definition with a running instance for the ticket is used. With
                // none, an empty map is returned and the call still reports success.
                map = runtimeService.getVariables(processInstance.getId());
                break;
            }
        }
        pr.setResult(map);
        pr.setSuccess(true);
        return pr;
    }

    @Override
    public ProcessResult<Map<String, Object>> getProcessVariables(String processInstanceId) {
        ProcessResult<Map<String, Object>> pr = new ProcessResult<Map<String, Object>>();        
        RuntimeService runtimeService = processEngine.getRuntimeService();
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(processInstanceId).singleResult();
        Map<String, Object> variables = new HashMap<String, Object>();
        // With no running instance of this id, an empty map is returned and the call still reports
        // success.
        if (processInstance != null) {
            variables = processInstance.getProcessVariables();
        }
        pr.setResult(variables);
        pr.setSuccess(true);
        return pr;
    }

    @Override
    public ProcessResult<List<BpmnProcess>> queryBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
        String userId = bpmnExecutionInfo.getUserId();

        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketId = bpmnExecutionInfo.getTicketId();

        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();

        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();

        List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnType).list();

        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();

        processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);

        ProcessInstance processInstance = null;
        ReadOnlyProcessDefinition processDefinitionEntity = null;
        for (ProcessDefinition processDefinition : processDefinitions) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                processDefinitionEntity = repositoryService.getDeployedProcessDefinition(processDefinition.getId());
                break;
            }
        }

        ProcessResult<List<BpmnProcess>> pr = null;

        if (processInstance != null) {
            pr = queryBpmnTransition(processDefinitionEntity, runtimeService, taskService, processInstance, userId, bpmnExecutionInfo.getVariable(), ticketId);
        } else {
            // When the category has no process definitions at all, pr stays null and null is
            // returned.
            if (processDefinitions.size() > 0) {
                HistoryService historyService = processEngine.getHistoryService();
                HistoricProcessInstanceQuery historyQuery = historyService.createHistoricProcessInstanceQuery()
                        .processInstanceBusinessKey(ticketId);
                ActivitiHelper activitiHelper = new ActivitiHelper();
                // The filtered query drops definitions whose template is disabled. A count below
                // one means nothing can be started, so the call fails with BPM_00060.
                processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery,
                        bpmnTemplateDefDao);
                if (processDefinitionQuery.count() < 1) {
                    pr = new ProcessResult<List<BpmnProcess>>();
                    pr.setCode("BPM_00060");
                    pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
                    pr.setSuccess(false);
                    return pr;
                }
                // No history for this ticket means it has never been started, so start options are
                // returned.
                if (historyQuery.count() == 0) {
                    pr = queryBpmnStartInstance(processDefinitionQuery, userId);
                } else {
                    pr = queryHistoricBpmnInstance(historyQuery, processDefinitions, processDefinitionQuery, userId);
                }
            }
        }
        return pr;
    }


    private ProcessResult<List<BpmnProcess>> queryHistoricBpmnInstance(HistoricProcessInstanceQuery historyQuery,
            List<ProcessDefinition> processDefinitions, ProcessDefinitionQuery processDefinitionQuery, String userId) {
        
        ProcessResult<List<BpmnProcess>> pr = null;
        // A finished instance counts only if its definition belongs to the requested category.
        // History under the same ticket from another category leads to start options instead.
        List<HistoricProcessInstance> historicPIs = historyQuery.list();
        boolean isCompleteProcessInstance = false;
        for (HistoricProcessInstance historicProcessInstance : historicPIs) {
            for (ProcessDefinition processDefinition : processDefinitions) {
                if (historicProcessInstance.getProcessDefinitionId().equals(processDefinition.getId())) {
                    isCompleteProcessInstance = true;
                    break;
                }
            }
        }
        if (isCompleteProcessInstance) {
            pr = new ProcessResult<List<BpmnProcess>>();
            pr.setSuccess(true);
            pr.setMessage("流程已经结束");
        } else {
            pr = queryBpmnStartInstance(processDefinitionQuery, userId);
        }
        return pr;
    }


    private ProcessResult<List<BpmnProcess>> queryBpmnTransition(ReadOnlyProcessDefinition processDefinitionEntity,
            RuntimeService runtimeService, TaskService taskService, ProcessInstance processInstance, String userId, String variable, String tickId) {
        ProcessResult<List<BpmnProcess>> pr = new ProcessResult<List<BpmnProcess>>();
        List<BpmnProcess> bpmnProcessList = new ArrayList<BpmnProcess>();
        List<Task> taskList = queryTaskOfUser(userId, processInstance.getId(), taskService);
        if (taskList != null && taskList.size() > 0) {
            for (Task task : taskList) {
                // The hook runs before the task type is read, so an override can change the task's
                // variables first.
                updateVariable(task.getId(), variable, taskService);                
                String taskType = (String) taskService.getVariableLocal(task.getId(), "task_type_001");
                // A supplement task gets one fixed option of type 11. Its id is the task-local
                // variable keyed by the task id, not a transition of the process model.
                if ("5".equals(taskType)) {//补正任务
                    String nodeIdAndUserId = (String) taskService.getVariableLocal(task.getId(), "ru_supplement_" + task.getId());
                    BpmnProcess bpmnProcess = new BpmnProcess();
                    bpmnProcess.setId(nodeIdAndUserId);
                    bpmnProcess.setName("提交补正");
                    bpmnProcess.setType(11);
                    bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
                    bpmnProcess.setProcessDefinitionKey(processDefinitionEntity.getKey());
                    bpmnProcess.setProcessDefinitionId(processDefinitionEntity.getId());
                    bpmnProcess.setTaskId(task.getId());
                    bpmnProcess.setConnectionEndEvent(false);
                    bpmnProcessList.add(bpmnProcess);
                } else {
                    queryTaskTransition(bpmnProcessList, task, runtimeService, processDefinitionEntity, taskService, userId, tickId);
                }
            }
        } else {
            // With no task the user can act on, the user's assigned tasks in this instance, newest
            // first, are still passed on to the revoke check below.
            taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).taskAssignee(userId)
                    .orderByTaskCreateTime().desc().list();
        }
        queryRevokeTransition(bpmnProcessList, processInstance.getId(), processDefinitionEntity, taskList, userId);
        pr.setResult(bpmnProcessList);
        pr.setSuccess(true);
        pr.setMessage("流程迁移选项获取成功");
        return pr;
    }
    
    /**
     * 更新任务变量的扩展点，此处不做任何处理
     * @param taskId    任务id
     * @param variable
     * @param taskService
     */
    protected void updateVariable(String taskId, String variable, TaskService taskService) {        
    }

    private List<Task> queryTaskOfUser(String userId, String processInstanceId, TaskService taskService) {
        List<Task> taskList = new ArrayList<Task>();

        TaskQuery currentInstanceTaskQuery = taskService.createTaskQuery().processInstanceId(processInstanceId)
                .active();
        
        if (currentInstanceTaskQuery.count() > 0) {

            List<Task> tasks = currentInstanceTaskQuery.list();
            
            for (Task task : tasks) {
                List<IdentityLink> identityLinkList = taskService.getIdentityLinksForTask(task.getId());
                // Tasks with no identity links at all are skipped, whoever the assignee is.
                if (identityLinkList.size() == 0)
                    continue;
                if (task.getAssignee() != null) {
                    // userId must not be null here, since equals is called on it.
                    if (userId.equals(task.getAssignee())) {
                        taskList.add(task);
                    }
                } else {
                    TaskQuery condidateUserTaskQuery = taskService.createTaskQuery().taskId(task.getId())
                            .taskCandidateUser(userId);
                    if (condidateUserTaskQuery.count() > 0) {
                        taskList.addAll(condidateUserTaskQuery.list());
                    } else {
                        // The user is neither assignee nor candidate, so check three other ways
                        // the user may act: an active delegation, a reading entry, or a waiting
                        // countersign. The same task can be added by more than one of these
                        // checks.
                        BpmnDelegate bpmnDelegateTemp = new BpmnDelegate();
                        // Only delegations valid at this moment, for this task's category and to
                        // this user, are returned.
                        bpmnDelegateTemp.setStartTime(new Date());
                        bpmnDelegateTemp.setToUserId(userId);
                        ProcessDefinition pd = processEngine.getRepositoryService().createProcessDefinitionQuery()
                                .processDefinitionId(task.getProcessDefinitionId()).singleResult();
                        bpmnDelegateTemp.setBpmnType(pd.getCategory());
                        List<BpmnDelegate> bpmnDelegateList = bpmnDelegateDao
                                .selectBpmnDelegateByTypeAndToUserIdAndTime(bpmnDelegateTemp);
                        for (BpmnDelegate bpmnDelegate : bpmnDelegateList) {
                            condidateUserTaskQuery = taskService.createTaskQuery().taskId(task.getId())
                                    .taskCandidateUser(bpmnDelegate.getUserId());
                            // The first delegator who is a candidate of the task is enough; the
                            // rest are not checked.
                            if (condidateUserTaskQuery.count() > 0) {
                                taskList.addAll(condidateUserTaskQuery.list());
                                break;
                            }
                        }
                        List<BpmnReading> bpmnReadingList = bpmnReadingDao.selectTaskDelegateByTaskId(task.getId());
                        for(BpmnReading bpmnReading: bpmnReadingList){
                            if (bpmnReading.getLunchUser() != null && bpmnReading.getLunchUser().contains(userId)){
                                taskList.add(task);
                                break;
                            }
                        }
                        Map<String, Object> countersignParam = new HashMap<String, Object>();
                        countersignParam.put("taskId", task.getId());
                        countersignParam.put("assignee", userId);
                        List<BpmnCountersign> list = freeBpmnService.selectWaitingInnerCountersignByUid(countersignParam);
                        if (list.size() > 0) {
                            taskList.add(task);
                            // A waiting inner countersign ends the scan at once, so later active
                            // tasks of the instance are not examined for this user.
                            return taskList;
                        }
                    }
                }
            }
        }
        return taskList;
    }

}
