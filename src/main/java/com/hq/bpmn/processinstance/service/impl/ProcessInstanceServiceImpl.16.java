package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.DeleteSubProcessTasksCmd;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSubTask;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnSubTaskDao;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService{

    @Autowired
    protected ProcessEngine processEngine;
    @Autowired
    protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
    @Autowired
    protected BpmnActHiProcinstDao bpmnActHiProcinstDao;
    @Autowired
    BpmnSubTaskDao bpmnSubTaskDao;
    @Autowired
    BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

    /**
     * 查询下一跳需要执行的任务
     */
    @Override
    public ActivityImpl queryDestinationPvmActivity(BpmnProcess bpmnProcess){
        PvmActivity pvmActivity = queryCurrentPvmActivity(bpmnProcess);
        ActivityImpl destinationPvmActivity = null;
        if(pvmActivity.getId().startsWith("countersign")){
            PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(pvmActivity.getId()+ "Ka");
            PvmActivity destinationActivity = pvmTransition.getDestination();
            PvmTransition outPvmTransition = destinationActivity.findOutgoingTransition(bpmnProcess.getId());
            destinationPvmActivity = (ActivityImpl) outPvmTransition.getDestination();
        }else{
            PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(bpmnProcess.getId());
            destinationPvmActivity = (ActivityImpl)pvmTransition.getDestination();
        }
        return destinationPvmActivity;
    }
    /**
     * 查询当前的PvmActivity(当前执行到的节点)
     */
    @Override
    public PvmActivity queryCurrentPvmActivity(BpmnProcess bpmnProcess){
        TaskService taskService = processEngine.getTaskService();
        Task task = taskService.createTaskQuery().taskId(bpmnProcess.getTaskId()).singleResult();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        ExecutionQuery executionQuery = runtimeService.createExecutionQuery().executionId(task.getExecutionId());
        Execution execution = executionQuery.singleResult();
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)processEngine.getRepositoryService();
        ReadOnlyProcessDefinition processDefinitionEntity = repositoryService.getDeployedProcessDefinition(bpmnProcess.getProcessDefinitionId());
        PvmActivity pvmActivity = processDefinitionEntity.findActivity(execution.getActivityId());
        return pvmActivity;
    }
    /**
     * 创建子任务
     */
    @Override
    public ProcessResult<String> createSubTask(BpmnSubTask bpmnSubTask) {
        TaskService taskService = processEngine.getTaskService();
        Task subTask = taskService.newTask();
        subTask.setParentTaskId(bpmnSubTask.getParentTaskId());
        subTask.setAssignee(bpmnSubTask.getSubTaskAssignee());
        subTask.setOwner(bpmnSubTask.getSubTaskOwner());
        subTask.setName(bpmnSubTask.getSubTaskName());
        taskService.saveTask(subTask);

        bpmnSubTask.setTaskId(subTask.getId());
        bpmnSubTaskDao.insertBpmnSubTask(bpmnSubTask);
        ProcessResult<String> pr = new ProcessResult<>();
        pr.setMessage("子任务创建成功");
        pr.setSuccess(true);
        return pr;
    }
    /**
     * 查询子任务
     */
    @Override
    public ProcessResult<Map<String, List<BpmnSubTask>>> queryBpmnSubTask(
            BpmnExecutionInfo bpmnExecutionInfo) {

        String userId = bpmnExecutionInfo.getUserId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketId = bpmnExecutionInfo.getTicketId();

        Map<String, List<BpmnSubTask>> resultMap = new HashMap<>();
        ProcessResult<Map<String, List<BpmnSubTask>>> pr = new ProcessResult<>();
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();

        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        List<ProcessDefinition> processDefinitions  = processDefinitionQuery.processDefinitionCategory(bpmnType).list();
        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
        processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);
        ProcessInstance processInstance = null;
        for (ProcessDefinition processDefinition : processDefinitions) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                break;
            }
        }
        if (processInstance == null) {
            pr.setResult(resultMap);
            return pr;
        }
        List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
        if (taskList != null && taskList.size() > 0) {
            for (Task task : taskList) {
                String parentTaskId = task.getId();
                List<BpmnSubTask> bpmnSubTaskList = getBpmnSubTaskByParentId(parentTaskId, userId);
                if (bpmnSubTaskList != null && bpmnSubTaskList.size() > 0) {
                    resultMap.put(task.getName(), bpmnSubTaskList);
                }
            }
        }
        pr.setResult(resultMap);
        pr.setSuccess(true);
        return pr;
    }

    // 子任务处理类型，当前固定返回1
    private int querySubTaskHandleType(String taskid){
        return 1;
    }
    /**
     *  根据父任务ID得到子任务
     */
    private List<BpmnSubTask> getBpmnSubTaskByParentId(String parentTaskId, String userId) {
        List<BpmnSubTask> bpmnSubTasks = new ArrayList<>();
        HistoryService historyService = processEngine.getHistoryService();
        List<HistoricTaskInstance> subTasks =  historyService.createHistoricTaskInstanceQuery().taskParentTaskId(parentTaskId).list();
        if (subTasks != null && subTasks.size() > 0) {
            for (HistoricTaskInstance hti : subTasks) {
                BpmnSubTask bpmnSubTask = new BpmnSubTask();
                bpmnSubTask.setParentTaskId(parentTaskId);
                bpmnSubTask.setSubTaskAssignee(hti.getAssignee());
                bpmnSubTask.setSubTaskName(hti.getName());
                bpmnSubTask.setSubTaskOwner(hti.getOwner());
                bpmnSubTask.setTaskId(hti.getId());
                if (userId.equals(hti.getAssignee()) && !"completed".equals(hti.getDeleteReason())) {
                    bpmnSubTask.setIsExecution("Y");
                } else {
                    bpmnSubTask.setIsExecution("N");
                }
                BpmnSubTask bpmnSubTaskTemp = bpmnSubTaskDao.selectBpmnSubTask(bpmnSubTask.getTaskId());
                if (bpmnSubTaskTemp != null) {
                    bpmnSubTask.setIsProxy(bpmnSubTaskTemp.getIsProxy());
                }
                bpmnSubTasks.add(bpmnSubTask);
            }
        }
        return bpmnSubTasks;
    }
    /**
     * 执行自己的子任务
     */
    @Override
    public ProcessResult<String> exeSubTask(BpmnSubTask bpmnSubTask) {
        TaskService taskService = processEngine.getTaskService();
        taskService.complete(bpmnSubTask.getTaskId());
        ProcessResult<String> pr = new ProcessResult<>();
        pr.setMessage("处理子任务成功");
        pr.setSuccess(true);
        return pr;
    }

    /**
     * 单选项目任务撤回和退回
     */
    private ProcessResult<String> taskRevokeOne(BpmnExecutionInfo bpmnExecutionInfo,BpmnProcess bpmnProcess)throws BpmnException{
        ProcessResult<String> pr = new ProcessResult<String>();
        HistoryService historyService = processEngine.getHistoryService();
        List<HistoricTaskInstance> list = historyService.createHistoricTaskInstanceQuery().
                processInstanceBusinessKey(bpmnExecutionInfo.getTicketId()).
                processDefinitionId(bpmnProcess.getProcessDefinitionId()).
                taskDeleteReason("completed").
                orderByHistoricTaskInstanceEndTime().
                desc().list();
        int bpmnType = bpmnProcess.getType();
        if(list == null || list.size() < 1){
            if(bpmnType == 7){
                pr.setCode("BPM_00017");
                pr.setMessage("流程实例无可退回节点");
            }else if(bpmnType == 8){
                pr.setCode("BPM_0009");
                pr.setMessage("流程实例无可撤销节点");
            }
            pr.setSuccess(false);
            return pr ;
        }
        if(bpmnType == 10){//如果是流程的撤销操作
            ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
            processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
            ProcessInstance processInstance = processInstanceQuery.processDefinitionId(bpmnProcess.getProcessDefinitionId()).singleResult();
            processEngine.getRuntimeService().deleteProcessInstance(processInstance.getProcessInstanceId(), "");
            historyService.deleteHistoricProcessInstance(processInstance.getProcessInstanceId());
            pr.setMessage("流程实例删除成功");
            pr.setSuccess(true);
            return pr;
        }

        RepositoryService repositoryService = processEngine.getRepositoryService();
        ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition)repositoryService.getProcessDefinition(bpmnProcess.getProcessDefinitionId());

        String hisTaskKey = "";
        String hisTaskAssignee = "";
        String hisTaskId = "";
        String hisExecutionId ="";
        TaskService taskService = processEngine.getTaskService();
        Task task = taskService.createTaskQuery().taskId(bpmnProcess.getTaskId()).singleResult();
        ActivityImpl currentActivity = (ActivityImpl) processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
        List<PvmTransition> pvmTransitions = currentActivity.getIncomingTransitions();
        for (HistoricTaskInstance hisTask : list) {
            boolean flag = false;
            for (PvmTransition pvmTransition : pvmTransitions) {
                try {
                    String taskKey = "";
                    if ("bpmnFreedomNodeToBeReturned".equals(bpmnProcess.getId()) || "bpmnFreedomNodeToRevoked".equals(bpmnProcess.getId())) {
                        if (hisTask.getTaskDefinitionKey().equals(task.getTaskDefinitionKey())) {
                            if ("bpmnFreedomNodeToBeReturned".equals(bpmnProcess.getId()) && JumpTaskCmd.EVENTNAME_COMPLETE.equals(hisTask.getDeleteReason()) && !bpmnExecutionInfo.getUserId().equals(hisTask.getAssignee())) {
                                taskKey = task.getTaskDefinitionKey();
                            }
                            if("bpmnFreedomNodeToRevoked".equals(bpmnProcess.getId())){
                                taskKey = task.getTaskDefinitionKey();
                            }
                        } else {
                            taskKey = pvmTransition.getSource().getId();
                        }
                    } else {
                        taskKey = pvmTransition.getSource().getId();
                    }
                    if (hisTask.getAssignee() != null
                            && hisTask.getTaskDefinitionKey().equals(taskKey)
                            && hisTask.getExecutionId().equals(task.getExecutionId())
                            && (hisTask.getDeleteReason().equals("completed")
                            || "bpmnFreedomNodeToRevoked".equals(bpmnProcess.getId()) || "bpmnFreedomNodeToBeReturned".equals(bpmnProcess.getId()))) {
                        hisTaskKey = taskKey;
                        hisTaskId = hisTask.getId();
                        hisTaskAssignee = hisTask.getAssignee();
                        flag = true;
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    //可能报错，无需处理;
                }
                break;
            }
            if (flag) {
                break;
            }
        }
        if ("".equals(hisTaskKey)) { // 未匹配到时取最近完成的历史任务
            hisTaskKey = list.get(0).getTaskDefinitionKey();
            hisTaskAssignee = list.get(0).getAssignee();
            hisTaskId = list.get(0).getId();
            hisExecutionId = list.get(0).getExecutionId();
        }
        //找到要执行的跳转任务
        ActivityImpl destinationActivity = (ActivityImpl) processDefinitionEntity.findActivity(hisTaskKey);
        Map<String, Object> param = new HashMap<>();
        String jumpReason = "";
        if (bpmnType == 7) {
            queryBpmnParam(bpmnExecutionInfo.getVariable(),param);
            param.put("bpmnToBeReturnVariable", true);
            jumpReason = JumpTaskCmd.EVENTNAME_TO_BE_RETURNED;
            taskService.setVariablesLocal(bpmnProcess.getTaskId(), param);
        } else if(bpmnType == 8){
            Map<String,String> tempMap = new HashMap<String, String>();
            tempMap.put("taskId", hisTaskId);
            tempMap.put("assignee", "");
            bpmnActRuIdentityLinkDao.updateHiTaskInfoByTaskId(tempMap);
            bpmnActIdentityLinkEntityDao.updateHistoricActInfoByTaskId(tempMap);
            param.put("bpmnToRevokedVariable", true);
            jumpReason = JumpTaskCmd.EVENTNAME_TO_REVOKED;
        }
        Map<String,Object> map = new HashMap<String, Object>();
        //更新当前的历史任务
        map.put("taskId", task.getId());
        if(bpmnType == 8){
            map.put("assignee", "");
        }else{
            map.put("assignee", bpmnExecutionInfo.getUserId());
        }
        if (bpmnType == 7) {
            bpmnActIdentityLinkEntityDao.updateActualHistoricTaskInstanceByTaskId(map);
        }
        map.put("endTime", new Date());
        bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
        TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
        CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
        boolean isRevokedSubprocess = false;
        if (bpmnType == 8 && !"".equals(hisExecutionId) && !hisExecutionId.equals(task.getExecutionId())) {//如果撤销回读自任务在主流程中
            //如果是自由撤销已经执行过的回退到子任务中的串签任务按扭的时候，提示“流程已运行，任务无法撤销！即使子任务没有处理
            if (findSubProcessTaskHasExecuted(
                    taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).list())) {
                throw new BpmnException("", "流程已运行，任务无法撤销！");
            } else {
                //如果没执行过
                if (task.getTaskDefinitionKey().startsWith("countersign")) {// 如果是串签所在的任务
                    commandExecutor.execute(new JumpTaskCmd(hisExecutionId, destinationActivity, param, currentActivity, jumpReason));// 跳转到撤销节点

                    // 清除子任务
                    Execution taskExecution = (Execution) processEngine.getRuntimeService().createExecutionQuery().executionId(task.getExecutionId()).singleResult();
                    // 向上取一层执行对象
                    Execution parentTaskExecution = (Execution) processEngine.getRuntimeService().createExecutionQuery().executionId(taskExecution.getParentId()).singleResult();
                    // 把parent_id_字段等于这个执行会话id的执行会话删除
                    commandExecutor.execute(new DeleteSubProcessTasksCmd(parentTaskExecution.getId(), bpmnActHiProcinstDao));
                    Map<String,Object> map1 = new HashMap<String, Object>();
                    map1.put("taskId", taskService.createTaskQuery().
                            processInstanceId(task.getProcessInstanceId()).
                            taskDefinitionKey(hisTaskKey).singleResult().getId());
                    bpmnActHiProcinstDao.updateHistoricTaskByTaskId(map1);
                } else {
                    commandExecutor.execute(new JumpTaskCmd(hisExecutionId, destinationActivity, param, currentActivity, jumpReason));
                    // 清除子任务
                    Execution taskExecution = (Execution) processEngine.getRuntimeService().createExecutionQuery().executionId(task.getExecutionId()).singleResult();
                    Execution parentTaskExecution = (Execution) processEngine.getRuntimeService().createExecutionQuery().executionId(taskExecution.getParentId()).singleResult();
                    commandExecutor.execute(new DeleteSubProcessTasksCmd(parentTaskExecution.getParentId(), bpmnActHiProcinstDao));
                }
                isRevokedSubprocess = true;
            }
        }else {
            commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param, currentActivity, jumpReason));
        }
        Task currentTask = null;
        if (isRevokedSubprocess) {
            currentTask = taskService.createTaskQuery().
                    processInstanceId(task.getProcessInstanceId()).
                    taskDefinitionKey(hisTaskKey).
                    singleResult();
        } else {
            currentTask = taskService.createTaskQuery().
                    executionId(task.getExecutionId()).
                    taskDefinitionKey(hisTaskKey).
                    singleResult();
        }
        if (currentTask != null) {
            Map<String, Object> var = new HashMap<String, Object>();
            if (bpmnType == 7) {
                var.put("task_type_001", "3");
                taskService.removeVariable(currentTask.getId(), "bpmnToBeReturnVariable");
            } else if (bpmnType == 8) {
                var.put("task_type_001", "4");
                taskService.removeVariable(currentTask.getId(), "bpmnToRevokedVariable");
            }
            taskService.addCandidateUser(currentTask.getId(), hisTaskAssignee);
            taskService.setVariablesLocal(currentTask.getId(), var);
        }
        pr.setSuccess(true);
        pr.setResult(currentTask.getId());
        return pr;
    }

    private void findExecutionIdRecursion(List<String> executionIds,String processInstanceId,String parentId,String executionId){
        List<Execution> executionList = processEngine.getRuntimeService().createExecutionQuery().
                processInstanceId(processInstanceId).
                parentId(parentId).list();
        if(executionList == null ||executionList.size() == 0){
            executionIds.add(executionId);
            return ;
        }
        for(Execution executionInst : executionList){
            findExecutionIdRecursion(executionIds, processInstanceId, executionInst.getParentId(), executionId);
        }
    }
}
