package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 综合流程共通功能service实现类
 */
@Service
public class FreeBpmnServiceImpl implements FreeBpmnService {

    //引擎
    @Autowired
    private ProcessEngine processEngine;

    @Autowired
    private UnifyService unifyService;

    @Autowired
    private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

    @Autowired
    private BpmnTaskExtendDao bpmnTaskExtendDao;

    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    private CandidateUsersService candidateUsersService;

    /**
     * @param userId       用户id
     * @param bpmnType     流程类别
     * @param ticketIds    单据id
     * @param variable     流程变量
     * @return ProcessResult 返回结果 退回结果放在list中
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask1(String userId, String bpmnType, String ticketIds, String variable) {
        // Batch return of tickets to their previous node. The timing totals below add up over all
        // tickets and are printed once after the loop.
        long currentProcessTaskQueryTime = 0;
        long historyTaskQueryTime = 0;
        long parseProcessVarTime = 0;
        long preActionTime = 0;
        long setCurrentNodeVarTime = 0;
        long addAssigneeTime = 0;
        long executeReturnTime = 0;
        long queryAfterReturnTime = 0;
        long removeVarAfterReturnTime = 0;
        long addScopeVarAfterReturnTime = 0;
        long addCandidateAfterReturnTime = 0;

        //参数校验
        ProcessResult<List<BpmnBatchCompleteResult>> result = validateParam(userId, bpmnType, ticketIds);

        // A failed parameter check is returned unchanged, before any engine access.
        if(!result.isSuccess()){
            return result;
        }

        boolean  isReturn = false;
        //批量处理结果输出参数
        List<BpmnBatchCompleteResult> resultList = new ArrayList<>();
        //多个单据id字符串拆分成数组
        String[] tickets = ticketIds.split(",");
        //实例化引擎Service
        RepositoryService repositoryService = processEngine.getRepositoryService();
        RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        HistoryService historyService = processEngine.getHistoryService();
        IdentityService identityService = processEngine.getIdentityService();

        //根据业务类别查询对应的所有流程定义列表
        List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
        for (String ticketId : tickets) {

            // The failure flag is reset for every ticket. Any ticket that does not reach a
            // successful return gets a BPM_00016 entry.
            isReturn = false;
            //业务单据流程实例
            ProcessInstance processInstance = null;
            //业务单据流程定义实体
            ProcessDefinitionEntity processDefinitionEntity = null;
            //单张业务单据共通实体
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            //遍历查询每个流程实例
            ProcessInstanceQuery piQueryByBusinessKey = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);

            //存在多个流程定义时，判断当前业务单据的流程实例属于哪个流程定义的
            for (ProcessDefinition processDefinition : processDefinitions) {
                // The same query object is reused on every pass, so only the definition id changes
                // while the business key filter stays. singleResult expects at most one instance
                // per business key and definition.
                processInstance = piQueryByBusinessKey.processDefinitionId(processDefinition.getId()).singleResult();
                if(processInstance != null){
                    //加载 processDefinitionEntity
                    processDefinitionEntity = (ProcessDefinitionEntity)repositoryServiceImpl.getDeployedProcessDefinition(processInstance.getProcessDefinitionId());
                    break;
                }
            }


            // A ticket with no running instance under any definition of the category is reported
            // as a failure.
            if(processInstance != null){

                boolean  isCandidateUserToCurrentTask = false;
                //暂存当前任务节点
                ActivityImpl currentTaskActivityImpl = null;
                //暂存历史任务节点
                ActivityImpl historyTaskActivityImpl = null;
                //暂存历史节点任务的操作人
                String historyTaskAssignee = "";
                //当前处理的任务
                Task currentTask = null;

                //1.获取此流程实例的所有待办任务
                long createTaskQueryTime1 = System.currentTimeMillis();
                List<Task> currentTaskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
                long createTaskQueryTime2 = System.currentTimeMillis();
                currentProcessTaskQueryTime = currentProcessTaskQueryTime + (createTaskQueryTime2-createTaskQueryTime1);
                String currentTaskType = "";
                //遍历待办任务，查找当前用户是候选人的任务
                for (Task task : currentTaskList) {

                    List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
                    for (IdentityLink identityLink : identityLinksForTask) {
                        // A user counts as a candidate if named directly on an identity link, or
                        // if the user is a member of a linked group. Group links cost one user
                        // query each.
                        if(identityLink.getUserId() != null &&  userId.equals(identityLink.getUserId())){
                            isCandidateUserToCurrentTask = true;
                            break;
                        }else if(identityLink.getGroupId() != null){
                            List<User> userList = identityService.createUserQuery().memberOfGroup(identityLink.getGroupId()).list();
                            for (User user : userList) {
                                if(userId.equals(user.getId())){
                                    isCandidateUserToCurrentTask = true;
                                    break;
                                }
                            }
                            if(isCandidateUserToCurrentTask){
                                break;
                            }
                        }
                    }
                    if(isCandidateUserToCurrentTask){
                        currentTask = task;
                        // The task type variable may be missing, which gives null. The type check
                        // below allows for that.
                        currentTaskType = (String)taskService.getVariable(currentTask.getId(), "task_type_001");
                        break;
                    }
                }

                BpmnTaskExtend bpmnTaskExtend = null;
                if(currentTask != null){
                    bpmnTaskExtend = new BpmnTaskExtend();
                    bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());
                    bpmnTaskExtend.setTaskKey(currentTask.getTaskDefinitionKey());
                    bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                }
                //判断当前节点是否可以退回
                if(bpmnTaskExtend != null && bpmnTaskExtend.isToBeReturned() && isCandidateUserToCurrentTask){

                    //2.获取当前任务节点
                    currentTaskActivityImpl = processDefinitionEntity.findActivity(currentTask.getTaskDefinitionKey());

                    //3.获取历史任务节点
                    long historyCreateTaskQueryTime1 = System.currentTimeMillis();
                    // Only completed tasks are listed, newest end time first. The loops below
                    // therefore pick the most recently completed task that leads into the current
                    // node.
                    List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery()
                            .processInstanceId(processInstance.getId()).taskDeleteReason("completed").orderByHistoricTaskInstanceEndTime().desc().list();
                    long historyCreateTaskQueryTime2 = System.currentTimeMillis();
                    historyTaskQueryTime = historyTaskQueryTime + (historyCreateTaskQueryTime2-historyCreateTaskQueryTime1);

                    //任务类型为8时特殊处理
                    if(!"".equals(currentTaskType) && null !=  currentTaskType && currentTaskType.equals("8")){
                        //取最近完成的历史任务节点
                        historyTaskActivityImpl = processDefinitionEntity.findActivity(historyTaskList.get(0).getTaskDefinitionKey());
                        if(null !=  currentTaskType && currentTaskType.equals("8")){
                            BpmnTaskExtend bpmnTaskExtend2 = new BpmnTaskExtend();
                            Map<String,Object> map = new HashMap<String, Object>();
                            map.put("processDefinitionId",currentTask.getProcessDefinitionId());
                            map.put("taskKey",historyTaskActivityImpl.getId());
                            bpmnTaskExtend2 = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                            //获取该节点的处理人
                            List<String> userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend2.getProcessor(), bpmnTaskExtend2.getProcessorExpression(), null, currentTask.getId(), null, historyTaskActivityImpl.getId(), userId);
                            // Handlers are joined with commas and the trailing comma is cut. For
                            // example, ["u1","u2"] first becomes "u1,u2," and then "u1,u2".
                            if(userList != null && userList.size()>0){
                                for (String s : userList) {
                                    historyTaskAssignee += s + ",";
                                }
                                historyTaskAssignee = historyTaskAssignee.substring(0, historyTaskAssignee.length()-1);
                            }
                        }else{
                            historyTaskAssignee = historyTaskList.get(0).getAssignee();
                        }
                    }
                    //如果是正常节点再去匹配上一个节点
                    else{
                        if(historyTaskList != null && !historyTaskList.isEmpty()){
                            //取回到当前节点的线
                            List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
                            for (HistoricTaskInstance historicTaskInstance : historyTaskList) {
                                for (PvmTransition pvmTransition : incomingTransitions) {
                                    //如果当前任务的前线的开始任务是历史任务之一
                                    if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
                                        historyTaskActivityImpl = processDefinitionEntity.findActivity(historicTaskInstance.getTaskDefinitionKey());
                                        historyTaskAssignee = historicTaskInstance.getAssignee();
                                        break;
                                    }
                                    //如果从历史任务开始到当前任务有网关
                                    else if("inclusiveGateway".equals(pvmTransition.getSource().getProperty("type"))){
                                        List<PvmTransition> incomingTransitions2 = pvmTransition.getSource().getIncomingTransitions();
                                        for (PvmTransition pvmTransition2 : incomingTransitions2) {
                                            if(pvmTransition2.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
                                                historyTaskActivityImpl = processDefinitionEntity.findActivity(historicTaskInstance.getTaskDefinitionKey());
                                                historyTaskAssignee = historicTaskInstance.getAssignee();
                                                break;
                                            }
                                        }
                                        // Stop scanning the other incoming transitions once the
                                        // gateway branch has produced a match.
                                        if(historyTaskActivityImpl != null){
                                            break;
                                        }
                                    }

                                }
                                //4.历史节点的直线匹配成功
                                if(historyTaskActivityImpl != null){
                                    break;
                                }
                            }
                        }
                    }

                    //如果有可退回的历史节点
                    if(historyTaskList != null && !historyTaskList.isEmpty()){

                        // History exists but no completed task leads into the current node, so
                        // there is nothing to return to.
                        if(historyTaskActivityImpl != null){

                            //5.前置处理
                            Map<String, Object> variables = new HashMap<String, Object>();
                            //解析传入的流程变量
                            long variablesStartTime = System.currentTimeMillis();
                            unifyService.queryBpmnParam(variable, variables);
                            long variablesEndTime = System.currentTimeMillis();
                            parseProcessVarTime = parseProcessVarTime + (variablesEndTime-variablesStartTime);

                            //设置退回标记
                            variables.put("bpmnToBeReturnVariable", true);
                            long preActionStartTime = System.currentTimeMillis();
                            unifyService.executionPreAction(variables, taskService, userId, currentTask.getProcessInstanceId(), currentTask.getId());
                            long preActionEndTime = System.currentTimeMillis();
                            preActionTime = preActionTime + (preActionEndTime-preActionStartTime);

                            long setVariablesStartTime = System.currentTimeMillis();
                            taskService.setVariables(currentTask.getId(), variables);
                            long setVariablesEndTime = System.currentTimeMillis();
                            setCurrentNodeVarTime = setCurrentNodeVarTime + (setVariablesEndTime-setVariablesStartTime);

                            //6.指定当前处理人
                            long setAssigneeStartTime = System.currentTimeMillis();
                            // The returning user becomes the assignee before the jump. The
                            // historic record of the left task is then stamped with this user and
                            // the current time as its end time.
                            taskService.setAssignee(currentTask.getId(), userId);
                            long setAssigneeEndTime = System.currentTimeMillis();
                            addAssigneeTime = addAssigneeTime + (setAssigneeEndTime-setAssigneeStartTime);

                            //7.返回人设置完成后，退回指定节点
                            CommandExecutor cmdExecutor = ((TaskServiceImpl)taskService).getCommandExecutor();

                            long exeStartTime = System.currentTimeMillis();
                            // The jump runs through the engine's command executor, so it executes
                            // inside an engine command context. The casts to TaskServiceImpl and
                            // RepositoryServiceImpl need the engine's default service
                            // implementations. The variables map carries the return flag into the
                            // jump.
                            JumpTaskCmd jumpTaskCmd = new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, variables, currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_BE_RETURNED);
                            cmdExecutor.execute(jumpTaskCmd);
                            long exeEndTime = System.currentTimeMillis();
                            executeReturnTime = executeReturnTime +(exeEndTime-exeStartTime);

                            //添加完成时间的逻辑
                            Map<String,Object> tempMap = new HashMap<>();
                            tempMap.put("taskId",currentTask.getId());
                            tempMap.put("assignee",userId);
                            tempMap.put("endTime",new Date());
                            bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(tempMap);

                            //9.获取退回后的当前任务
                            long queryNewCurrentTaskStartTime = System.currentTimeMillis();
                            // The new task is looked up by the same execution and the target
                            // node's key, so only the task created by this return is picked.
                            Task currentReturnTask = taskService.createTaskQuery().processInstanceId(currentTask.getProcessInstanceId()).executionId(currentTask.getExecutionId())
                                    .taskDefinitionKey(historyTaskActivityImpl.getId()).list().get(0);
                            long queryNewCurrentTaskEndTime = System.currentTimeMillis();
                            queryAfterReturnTime = queryAfterReturnTime +(queryNewCurrentTaskEndTime-queryNewCurrentTaskStartTime);
                            //退回成功，返回processResult
                            if(currentReturnTask != null){
                                //10.移除退回标记变量
                                taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
                                //11.输出参数赋值
                                bpmnBatchCompleteResult.setTicketId(ticketId);
                                bpmnBatchCompleteResult.setSuccess(true);
                                bpmnBatchCompleteResult.setTaskKey(currentReturnTask.getTaskDefinitionKey());
                                bpmnBatchCompleteResult.setTaskName(currentReturnTask.getName());
                                bpmnBatchCompleteResult.setDescription(currentReturnTask.getDescription());
                                resultList.add(bpmnBatchCompleteResult);
                            }

                            // The task type is written local to the new task, so it does not
                            // replace a process-level value of "task_type_001".
                            Map<String, Object> taskTypeVariables = new HashMap<String, Object>();
                            taskTypeVariables.put("task_type_001", "3");
                            //12.移除退回标记变量
                            long removeScopeStartTime = System.currentTimeMillis();
                            taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
                            long removeScopeEndTime = System.currentTimeMillis();
                            removeVarAfterReturnTime = removeVarAfterReturnTime +(removeScopeEndTime-removeScopeStartTime);

                            //任务类型加到当前节点本地作用域上
                            long setLocalVarStartTime = System.currentTimeMillis();
                            taskService.setVariablesLocal(currentReturnTask.getId(), taskTypeVariables);
                            long setLocalVarEndTime = System.currentTimeMillis();
                            addScopeVarAfterReturnTime = addScopeVarAfterReturnTime + (setLocalVarEndTime-setLocalVarStartTime);

                            //给当前节点待办任务添加候选人
                            long addCandidateStartTime = System.currentTimeMillis();
                            // Candidates come from the comma-joined handler string, e.g. "u1,u2"
                            // adds u1 and u2 to the new task. An empty string adds no candidates.
                            if(!"".equals(historyTaskAssignee)){
                                List<String> userList = new ArrayList<String>();
                                List<String> currentTaskIdsList = new ArrayList<String>();
                                String[] split = historyTaskAssignee.split(",");
                                userList = Arrays.asList(split);
                                currentTaskIdsList.add(currentReturnTask.getId());
                                this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
                            }
                            long addCandidateEndTime = System.currentTimeMillis();
                            addCandidateAfterReturnTime = addCandidateAfterReturnTime + (addCandidateEndTime-addCandidateStartTime);

                        }else{
                            isReturn = true;
                        }

                    }else{
                        isReturn = true;
                    }

                }else{
                    isReturn = true;
                }

            }else{
                isReturn = true;
            }

            // Blank ticket ids, e.g. the middle part of "a,,b", get neither a success nor a
            // failure entry. String.split already drops trailing empty parts.
            if(isReturn && ticketId != null && !"".equals(ticketId)){
                //单张业务单据共通实体
                bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                //12.输出参数赋值
                bpmnBatchCompleteResult.setTicketId(ticketId);
                bpmnBatchCompleteResult.setSuccess(false);
                bpmnBatchCompleteResult.setCode("BPM_00016");
                bpmnBatchCompleteResult.setMessage("流程实例无退回权限");
                resultList.add(bpmnBatchCompleteResult);
            }

        }

        // Timings are written to standard output once per batch.
        System.out.println("========================================================================");
        System.out.println("获取当前用户的待办任务，耗时： "+currentProcessTaskQueryTime+" 毫秒！");
        System.out.println("获取历史已办任务，耗时： "+historyTaskQueryTime+" 毫秒！");
        System.out.println("将传进来的流程变量进行封装，耗时： "+parseProcessVarTime+" 毫秒！");
        System.out.println("执行前置动作，耗时： "+preActionTime+" 毫秒！");
        System.out.println("获取当前流程实例的所有待办任务，耗时： "+currentProcessTaskQueryTime+" 毫秒！");
        System.out.println("设置当前节点待办任务的流程变量，耗时： "+setCurrentNodeVarTime+" 毫秒！");
        System.out.println("给当前节点待办任务添加处理人，耗时： "+addAssigneeTime+" 毫秒！");
        System.out.println("执行退回动作，耗时： "+executeReturnTime+" 毫秒！");
        System.out.println("查询退回后当前节点待办任务，耗时： "+queryAfterReturnTime+" 毫秒！");
        System.out.println("退回后移除流程变量，耗时： "+removeVarAfterReturnTime+" 毫秒！");
        System.out.println("退回后添加当前节点待办任务作用域内的流程变量，耗时： "+addScopeVarAfterReturnTime+" 毫秒！");
        System.out.println("给退回后的当前节点的待办任务添加候选人，耗时： "+addCandidateAfterReturnTime+" 毫秒！");
        System.out.println("========================================================================");

        //13.返回退回执行结果
        result.setResult(resultList);
        // Overall success only means the batch ran. Each ticket's outcome is in its own entry in
        // the list.
        result.setSuccess(true);

        return result;
    }
}
