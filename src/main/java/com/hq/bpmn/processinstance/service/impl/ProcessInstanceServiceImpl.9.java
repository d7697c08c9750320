package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.unify.service.FreeBpmnService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.MultiInstanceLoopCharacteristics;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService{

    @Autowired
    protected ProcessEngine processEngine;

    @Autowired
    BpmnActRuExecutionDao bpmnActRuExecutionDao;

    @Autowired
    protected BpmnActHiProcinstDao bpmnActHiProcinstDao;

    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    private CandidateUsersService candidateUsersService;

    @Autowired
    protected FreeBpmnService freeBpmnService;

    /**
     * This handles a task in a multi-instance subprocess whose completion condition marks it as
     * non-waiting. The first instance to reach the end event sends the flow back to the assignee
     * of the node before the subprocess.
     */
    private ProcessResult<String> subProcessChangeToMainProcess(Task task,BpmnProcess bpmnProcess,BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<String> pr = new ProcessResult<String>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        ProcessDefinition processDefinition = processEngine.getRepositoryService().createProcessDefinitionQuery()
                .processDefinitionId(bpmnProcess.getProcessDefinitionId()).singleResult();//  获取流程定义引擎对象。

        BpmnModel bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinition.getId());//获取模型对象。
        // Only the first process in the deployed model is searched.
        org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);//获取一个BPMN process元素。
        Collection<FlowElement> flowElements = process.getFlowElements();
        boolean isParallelNotWaitting = false;

        // 查询当前任务节点的详情
        ReadOnlyProcessDefinition readOnlyProcessDefinition = ((RepositoryServiceImpl) processEngine.getRepositoryService()).getDeployedProcessDefinition(task.getProcessDefinitionId());;
        // The task must sit inside a subprocess; its parent activity is compared with the
        // subprocess ids below.
        ActivityImpl currentActivity = (ActivityImpl) readOnlyProcessDefinition.findActivity(task.getTaskDefinitionKey());//查找流程元素节点
        ActivityImpl currentActivityOfParentActivity = currentActivity.getParentActivity();//获取当前节点元素的父节点元素
        //迭代节点流程元素list
        for(FlowElement flowElement : flowElements){
            // 非等待的结束的子流程
            if(flowElement instanceof SubProcess && flowElement.getId().equals(currentActivityOfParentActivity.getId())){
                MultiInstanceLoopCharacteristics loopCharacteristics = ((SubProcess)flowElement).getLoopCharacteristics();
                String completionCondition = loopCharacteristics.getCompletionCondition();
                // The completion condition is matched as literal text, so only a subprocess
                // declared with exactly this expression, spacing included, takes the early-return
                // path; any other condition leaves the method returning pr untouched.
                if("${nrOfCompletedInstances/nrOfInstances == 2}".equals(completionCondition)){
                    isParallelNotWaitting = true;
                    break;
                }
            }
        }

        if(isParallelNotWaitting){
            // This value is read on the task's own execution and must exist, since toString is
            // called on it.
            Object variable = runtimeService.getVariable(task.getExecutionId(), "nrOfCompletedInstances");//得到任务节点run_time环节处
            String variableString = variable.toString();
            ActivityImpl destinationActivityImpl = this.queryDestinationPvmActivity(bpmnProcess);//查询任务流程节点model对象
            ActivityImpl parentActivity = destinationActivityImpl.getParentActivity();//获取子流程父节点
            Execution execution = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();//获取当前执行导航对象
            Execution parentExecution = runtimeService.createExecutionQuery().executionId(execution.getParentId()).singleResult();//获取执行父导航对象
            // The marker key is the subprocess id plus the grandparent execution id; if nothing is
            // found under that key, the parent execution id is tried as well.
            Object firstSubProcInst = runtimeService.getVariable(task.getProcessInstanceId(),
                    parentActivity.getId()+"_subPiIdEnd_"+parentExecution.getParentId());//获取当前子流程
            if(firstSubProcInst==null){
                    firstSubProcInst = runtimeService.getVariable(task.getProcessInstanceId(),
                            parentActivity.getId()+"_subPiIdEnd_"+parentExecution.getId());
            }
            // 是否为第一个结束的子流程
                // 退回上级主流程
                if("endEvent".equals(destinationActivityImpl.getProperty("type")) && "0".equals(variableString) && firstSubProcInst==null){ //- 结束事件
                    List<HistoricVariableInstance> list = processEngine.getHistoryService().createHistoricVariableInstanceQuery().processInstanceId(task.getProcessInstanceId()).list();
                    Map<String,Object> param = null;
                    for(HistoricVariableInstance historicVariableInstance : list){
                        HistoricVariableInstanceEntity historicVariableInstanceEntity = (HistoricVariableInstanceEntity) historicVariableInstance;
                        if(historicVariableInstanceEntity.getName().equals("nrOfInstances")){
                            param = new HashMap<>();
                            // The counts are read from history as text and written back raised, to
                            // both the runtime and the history variable tables. For example,
                            // nrOfInstances "3" becomes "5", and nrOfActiveInstances "2" becomes
                            // "3" at line 127. Text that is not a number throws
                            // NumberFormatException here.
                            int valueTemp = Integer.valueOf(historicVariableInstanceEntity.getTextValue());//结束事件节点值处理默认+2
                            param.put("executionId",historicVariableInstanceEntity.getExecutionId());
                            param.put("variableName","nrOfInstances");
                            param.put("variableValue", String.valueOf(valueTemp + 2));
                            // 修改变量
                            bpmnActRuExecutionDao.updateRuVariableByExecutionIdAndVariableName(param);
                            bpmnActRuExecutionDao.updateHiVariableByExecutionIdAndVariableName(param);
                        }
                        if(historicVariableInstanceEntity.getName().equals("nrOfActiveInstances")){
                            param = new HashMap<>();
                            int valueTemp = Integer.valueOf(historicVariableInstanceEntity.getTextValue());//结束事件节点值处理默认+1
                            param.put("executionId",historicVariableInstanceEntity.getExecutionId());
                            param.put("variableName","nrOfActiveInstances");
                            param.put("variableValue", String.valueOf(valueTemp + 1));
                            // 修改变量
                            bpmnActRuExecutionDao.updateRuVariableByExecutionIdAndVariableName(param);
                            bpmnActRuExecutionDao.updateHiVariableByExecutionIdAndVariableName(param);

                        }
                    }

                    //设置上级流程退回事件化标记
                    runtimeService.setVariable(task.getProcessInstanceId(),
                            parentActivity.getId()+"_subPiIdEnd_"+parentExecution.getParentId(),1);
                    // 退回
                    try {
                        String destinationUserIds = "";
                        boolean flag = false;
                        // Tasks are sorted newest end time first, so for each source node the
                        // first match is its most recent assignee. Incoming transitions are
                        // checked in order, and the first source with any history wins.
                        List<HistoricTaskInstance> historicTaskInstanceList = processEngine.getHistoryService().createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).orderByHistoricTaskInstanceEndTime().desc().list();
                        List<PvmTransition> incomingTransitions = parentActivity.getIncomingTransitions();
                        for(int i = 0;i < incomingTransitions.size(); i++){
                            // 获取上级流程节点上一节点ID
                            String sourceId = incomingTransitions.get(i).getSource().getId();
                            // 获取上级流程节点上一人员
                            for(int j = 0; j < historicTaskInstanceList.size(); j++){
                                if(historicTaskInstanceList.get(j).getTaskDefinitionKey().equals(sourceId)){
                                    bpmnExecutionInfo.setDestinationKey(sourceId);
                                    destinationUserIds = historicTaskInstanceList.get(j).getAssignee();
                                    flag = true;
                                    break;
                                }
                            }
                            if(flag){
                                break;
                            }
                        }

                        // Only when an assignee was found is the end-event row written and the
                        // jump performed; otherwise pr keeps its initial state.
                        if(!"".equals(destinationUserIds)){

                            //插入退回结束事件信息到节点表
                            Map<String,Object> paramMap = new HashMap<>();
                            // The row id is a random UUID with its hyphens removed, which leaves
                            // 32 hex characters.
                            paramMap.put("id",UUID.randomUUID().toString().replace("-",""));
                            paramMap.put("piId",task.getProcessInstanceId());
                            paramMap.put("executionId",task.getExecutionId());
                            paramMap.put("pdId",processDefinition.getId());
                            paramMap.put("startTime",new Date());
                            // The end time is set one millisecond after the start time, so the
                            // inserted end-event row has a later end than start.
                            paramMap.put("endTime",new Date(new Date().getTime()+1));
                            paramMap.put("actId",destinationActivityImpl.getId());
                            paramMap.put("actName",(String) destinationActivityImpl.getProperty("name"));
                            paramMap.put("actType","endEvent");
                            bpmnActHiProcinstDao.insertHiActEndEventInfoFinishFirstSubProcess(paramMap);


                            pr = freeBpmnService.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, destinationUserIds, task.getId(), true);
                        }
                    } catch (BpmnException e) {
                        e.printStackTrace();
                    }

                }else{
                    // Every instance other than the first one to finish, or any destination that
                    // is not an end event, is reported as not successful.
                    pr.setSuccess(false);
                }
        }
        return pr;
    }


    /**
     * 针对多实例子流程任务进行候选人添加
     * @param userList 候选人（配置，之前设定）执行组或人
     */
    private void multiSubProcessAddCandidateUsers(String ticketId,ActivityImpl destinationActivityImpl,List<Task> taskList,String personnelAllocationTypeKey,List<String> userList,BpmnProcess bpmnProcess){

        List<Task> taskListTemp = new ArrayList<>();
        TaskService taskService = processEngine.getTaskService();
        RuntimeService runtimeService = processEngine.getRuntimeService();

        for(int i = 0;i<taskList.size();i++){
            Task taskTemp = taskList.get(i);
            List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(taskTemp.getId());
            // Only tasks that have no identity links yet get candidates, so tasks that were
            // already assigned are left as they are.
            if(identityLinksForTask==null || identityLinksForTask.size()<=0){
                taskListTemp.add(taskTemp);
            }
        }
        List<String> executionIdSubList = new ArrayList<>();
        for(int i = 0; i < taskListTemp.size(); i++){
            Task task = taskList.get(i);
            executionIdSubList.add(task.getExecutionId());
            // A blank key, or the literal text "null", means candidates are resolved per user or
            // group. Any other key goes through getSeniorProcessor.
            if(personnelAllocationTypeKey == null || "".equals(personnelAllocationTypeKey) || "null".equals(personnelAllocationTypeKey)) {
                //通过人员和岗位确定节点执行人{userList节点执行人id(userId),任务id(taskId)，流程定义id（processDefinitionId）}
                //执行组和人为：group:user_id形式
                String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(),
                        bpmnProcess.getProcessInstanceId(),task.getId(), userList.get(i),ticketId,task.getTaskDefinitionKey(),true);
                String isUserOrGroupFlag =  (String) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(),"isUserOrGroupFlag");
                if (!"".equals(userStr) &&  userStr.length() > 0) {
                    // The resolved string may list several users separated by commas; each one
                    // becomes a candidate.
                    for (int j = 0; j < userStr.split(",").length; j++) {
                        taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
                    }
                    //多实例子流程时，加标记可签署等待审批人（特确用户执行组），变量持久化到实例
                    this.showSubProcessTitle(destinationActivityImpl, bpmnProcess,userList,task,userList.get(i));
                }else if(("".equals(userStr) || userStr==null) && ("".equals(isUserOrGroupFlag) || isUserOrGroupFlag == null)){
                    if (userList.get(i).startsWith("group:")) {
                        // The text after the first colon is the group id, for example "group:g1"
                        // gives "g1".
                        taskService.addCandidateGroup(task.getId(), userList.get(i).substring(userList.get(i).indexOf(":") + 1));

                    } else {
                        taskService.addCandidateUser(task.getId(), userList.get(i));
                    }
                }else if ((!"".equals(userStr) && userStr!=null)  || isUserOrGroupFlag==null || "".equals(isUserOrGroupFlag)){

                }else{
                    if (isUserOrGroupFlag.equals("isUser")){
                        taskService.addCandidateUser(task.getId(), userList.get(i));
                        //多实例子流程时，加标记可签署等待审批人（特确用户执行组），变量持久化到实例
                        this.showSubProcessTitle(destinationActivityImpl, bpmnProcess,userList,task,userList.get(i));
                    }else if(isUserOrGroupFlag.equals("isGroup")){
                        taskService.addCandidateGroup(task.getId(), userList.get(i));
                        //多实例子流程时，加标记可签署等待审批人（特确用户执行组），变量持久化到实例
                        this.showSubProcessTitle(destinationActivityImpl, bpmnProcess,userList,task,userList.get(i));
                    }
                }
            }else {
                List<String> listTemp = new ArrayList<>();
                listTemp.add(userList.get(i));
                List<String> seniorProcessor = candidateUsersService.getSeniorProcessor(listTemp, personnelAllocationTypeKey);
                if(seniorProcessor != null && seniorProcessor.size() > 0){
                    for(String candidateUser : seniorProcessor){
                        taskService.addCandidateUser(task.getId(),candidateUser);
                    }
                }
            }
        }
        // taskList must not be empty. The list of child execution ids is stored locally on the
        // grandparent execution, and only when both ancestors exist.
        Execution execution = runtimeService.createExecutionQuery().executionId(taskList.get(0).getExecutionId()).singleResult();//当前执行流程
        if(execution.getParentId() != null){
            Execution executionParent = runtimeService.createExecutionQuery().executionId(execution.getParentId()).singleResult();//获取父执行流程
            if(executionParent.getParentId() != null){
                runtimeService.setVariableLocal(executionParent.getParentId(),"subProcessExecutionId",executionIdSubList);//设置父执行流程的多实例子执行流程
            }
        }

    }

    /**
     * 多实例子流程显示审批抬头名称(标识为可签收执行组标记)
     * @param currentUserId 当前签署人id
     */
    private void showSubProcessTitle(ActivityImpl destinationActivityImpl,BpmnProcess bpmnProcess,List<String> userList,Task task,String currentUserId){
        // Only destinations whose id starts with "subprocess" get a header variable.
        if(destinationActivityImpl.getId().startsWith("subprocess")){
            HistoryService historyService = processEngine.getHistoryService();

            List<HistoricActivityInstance> historicActivityInstanceList = historyService.createHistoricActivityInstanceQuery()
                    .processInstanceId(bpmnProcess.getProcessInstanceId())
                    .orderByHistoricActivityInstanceStartTime().asc()
                    .orderByHistoricActivityInstanceStartTime().asc()
                    .list();
            List<HistoricActivityInstance> subProcessHistoricActivityList = new ArrayList<>();
            List<String> tempSubExecutionIdList = new ArrayList<>();

            String taskOfExecutionId = task.getExecutionId();
            // The same query object is reused; the second executionId call replaces the first
            // filter, which gives the grandparent of the task's execution.
            ExecutionQuery createExecutionQuery = processEngine.getRuntimeService().createExecutionQuery();
            String parentExecutionId = createExecutionQuery.executionId(taskOfExecutionId).singleResult().getParentId();
            String executionId1 = createExecutionQuery.executionId(parentExecutionId).singleResult().getParentId();


            //为多实例任务添加显示抬头（提示哪个人执行审批）
            for(int i = 0;i<historicActivityInstanceList.size(); i++){
                HistoricActivityInstance temp = historicActivityInstanceList.get(i);
                // Keeps subprocess activities that ran on the task's own execution or on its
                // grandparent execution.
                if(temp.getActivityId().startsWith("subprocess") && (task.getExecutionId().equals(temp.getExecutionId()) || (temp.getExecutionId().equals(executionId1)))){
                    subProcessHistoricActivityList.add(temp);
                    tempSubExecutionIdList.add(temp.getExecutionId());
                }
            }
            // currentUserId must be in userList, otherwise get(-1) at line 301 throws.
            int indexOf = userList.indexOf(currentUserId);

            if(subProcessHistoricActivityList.size()>0) {
                String string = userList.get(indexOf);
                    // If the value is an existing group id, it is stored as counterSignOfGroups;
                    // otherwise it is stored as counterSignOfUsers.
                    Group singleResult = processEngine.getIdentityService().createGroupQuery().groupId(string).singleResult();
                    // If the task's own execution was collected, only that execution is marked.
                    // Otherwise every collected execution except the task's own gets the variable.
                    if (tempSubExecutionIdList.contains(task.getExecutionId()) && tempSubExecutionIdList.get(tempSubExecutionIdList.indexOf(task.getExecutionId())).equals(task.getExecutionId())) {
                        if (singleResult != null) {
                            processEngine.getRuntimeService().setVariableLocal(tempSubExecutionIdList.get(tempSubExecutionIdList.indexOf(task.getExecutionId())), "counterSignOfGroups", string);
                        } else {
                            processEngine.getRuntimeService().setVariableLocal(tempSubExecutionIdList.get(tempSubExecutionIdList.indexOf(task.getExecutionId())), "counterSignOfUsers", string);
                        }
                    } else {
                        if (singleResult != null) {
                            for (String executionId : tempSubExecutionIdList) {
                                if(!executionId.equals(task.getExecutionId())){
                                    processEngine.getRuntimeService().setVariableLocal(executionId, "counterSignOfGroups", string);
                                }
                            }
                        } else {
                            for (String executionId : tempSubExecutionIdList) {
                                if(!executionId.equals(task.getExecutionId())){
                                    processEngine.getRuntimeService().setVariableLocal(executionId, "counterSignOfUsers", string);
                                }
                            }
                        }
                    }
            }
        }
    }

    @Override
    public void executionPreAction(Map<String, Object> param,TaskService taskService,String userId,String processInstanceId,String taskId) {
        // The authenticated user is set before addComment so the comment records that user; the
        // setting stays on the current thread afterwards.
        if(param.containsKey("bpmnComment")){
            String message = String.valueOf(param.get("bpmnComment"));
            //设置驳回或者驳回原因
            IdentityService identityService = processEngine.getIdentityService();
            //设置批注人的名称
            identityService.setAuthenticatedUserId(userId);
            //添加批注信息
            taskService.addComment(taskId,processInstanceId,null,message);
            //限制bpmnComment参数继续被传递到实例流程变量
            param.remove("bpmnComment");
        }
    }

    /**
     *  查询bpmn执行接口参数
     */
    private Map<String,Object> queryExecutionBpmnParam(BpmnExecutionInfo bpmnExecutionInfo, BpmnProcess bpmnProcess){
        // Within this class queryBpmnParam does nothing, so the map holds only bpmnTransitionId.
        Map<String,Object> param = new HashMap<String,Object>();
        // 可以传bpmn额外的业务数据到执行流程
        param.put("bpmnTransitionId", bpmnProcess.getId());
        //定义参数的方法
        this.queryBpmnParam(bpmnExecutionInfo.getVariable(),param);
        return param;
    }

    @Override
    public void queryBpmnParam(String variable,Map<String,Object> param){ }

}
