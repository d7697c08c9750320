package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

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
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FreeBpmnServiceImpl implements FreeBpmnService {

    @Autowired
    private ProcessEngine processEngine;

    @Autowired
    private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;

    @Autowired
    private UnifyService unifyService;

    @Autowired
    private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

    @Autowired
    private BpmnTaskExtendDao bpmnTaskExtendDao;

    @Autowired
    private BpmnTemplateDefDao bpmnTemplateDefDao;
    
    /** <p>Title: batchRevokeBpmnTask1</p>
     * <p>Description: 批量撤回，不同单据的变量相同的情况</p>
     * @param userId
     * @param bpmnType
     * @param ticketIds
     * @param variable
     * @return */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask1(String userId,String bpmnType, 
                                                                            String ticketIds, String variable) 
    {
        // 待办任务获取总耗时
        long todoFetchMs = 0L;
        // 已办任务获取总耗时
        long historyFetchMs = 0L;
        // 流程变量转换总耗时
        long parseVarsMs = 0L;
        // 执行前置动作总耗时
        long preActionMs = 0L;
        // 添加当前节点待办任务的流程变量总耗时
        long addTaskVarsMs = 0L;
        // 添加当前节点待办任务处理人总耗时
        long addAssigneeMs = 0L;
        // 执行撤销动作总耗时
        long jumpRevokeMs = 0L;
        // 查询节点撤销后当前节点待办任务总耗时
        long queryRevokedTaskMs = 0L;
        // 撤销后移除流程变量总耗时
        long removeVarMs = 0L;
        // 撤销后添加当前节点待办任务的局部流程变量总耗时
        long setLocalVarsMs = 0L;
        // 添加当前节点待办任务的候选人总耗时
        long addCandidateMs = 0L;
        // 参数校验
        ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);
        if (!pr.isSuccess()) {
            return pr;
        }

        boolean isRevoke = false;
        // 保存任务执行情况
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        // Ids are split on commas without trimming, so any surrounding spaces stay part of the
        // business key.
        String[] tickets = ticketIds.split(",");
        // 流程仓储服务
        RepositoryService repositoryService = processEngine.getRepositoryService();
        // The cast gives access to getDeployedProcessDefinition, which exposes the activity graph.
        RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
        // 获取运行时服务
        RuntimeService runtimeService = processEngine.getRuntimeService();
        // 工作流任务服务
        TaskService taskService = processEngine.getTaskService();
        // 历史数据服务
        HistoryService historyService = processEngine.getHistoryService();
        // 流程工具类
        ActivitiHelper activitiHelper = new ActivitiHelper();
        // 流程定义查询
        ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
                .processDefinitionCategory(bpmnType);
        // 附加条件的流程定义查询
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);

        // 查询是否存在可用的流程定义
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }
        // 可用的或最新版本的流程定义
        ProcessDefinition pdOfEnabledOrLatestVersion = (ProcessDefinition) processDefinitionQueryByCategory.singleResult();
        // 可用的或最新版本的已部署流程定义实体
        ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl
                .getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
        // 按流程定义键查询流程实例
        ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery()
                .processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
        // 流程实例
        ProcessInstance pi = null;
        // 已部署流程定义实体
        ProcessDefinitionEntity pde = null;
        // 缓存本次执行非最新版本的已部署流程定义，便于后续流程实例相同版本比较与获取
        ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
        // This object is shared across all tickets and acts as a one-entry cache of the last
        // extension lookup.
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        // These are task ids waiting for the historic update. listMap holds the closed batches.
        List<String> taskIds = new ArrayList<>();
        List<Map<String, Object>> listMap = new ArrayList<>();
        for (String ticketId : tickets) {
            // 初始化返回结果
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();

            // The same query object is reused, and each call replaces the business key filter.
            // singleResult fails if more than one running instance of this key has the ticket id.
            pi = (ProcessInstance) piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
            if (pi != null) {

                // 判断单据流程实例是否与可用的或最新版本的流程定义属于同一版本
                if (pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
                    // Instances on the enabled or latest version reuse the entity loaded once
                    // before the loop.
                    pde = pdeOfEnabledOrLatestVersion;
                } else {
                    // 与缓存的非最新版本流程定义实体不属于同一版本时，重新查询流程实例的流程定义实体
                    if (pdeOfDisableAndOldVersion == null || pdeOfDisableAndOldVersion != null && 
                            !pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))
                        pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl
                                .getDeployedProcessDefinition(pi.getProcessDefinitionId());
                    // Only one older definition is cached. Tickets that alternate between two old
                    // versions reload the definition each time.
                    pde = pdeOfDisableAndOldVersion;
                }
                
                // 当前节点
                ActivityImpl currentTaskActivityImpl = null;
                // 可撤销的目标节点
                ActivityImpl historyTaskActivityImpl = null;

                // 获取当前待办任务
                long todoStart = System.currentTimeMillis();
                // Each instance must have at least one open task. If it has several, only the
                // first one the query returns is used as the current node.
                Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);
                long todoEnd = System.currentTimeMillis();
                todoFetchMs += (todoEnd - todoStart);
                // 获取当前节点
                currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
                // 查询已办节点
                long historyStart = System.currentTimeMillis();
                // Only tasks this user completed themselves are considered, newest end time first.
                // The first one that feeds the current node directly and allows revoking becomes
                // the target.
                List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery()
                        .processInstanceId(pi.getId()).taskAssignee(userId)
                        .taskDeleteReason("completed")
                        .orderByHistoricTaskInstanceEndTime().desc().list();
                long historyEnd = System.currentTimeMillis();
                historyFetchMs += (historyEnd - historyStart);
                // A ticket with no completed task by this user is reported as not revocable.
                if (historyTaskList != null && !historyTaskList.isEmpty()) {
                    // 当前节点的所有入口
                    List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
                    // 判断已办节点是否通过某个入口直接导向当前节点
                    for (HistoricTaskInstance historicTaskInstance : historyTaskList) {
                        // A completed task counts only if its node is the source of an incoming
                        // transition of the current node. Nodes further back are never chosen.
                        for (PvmTransition pvmTransition : incomingTransitions) {
                            // 判断已办节点是否与该入口的源头一致
                            if (pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())) {
                                // 针对已办节点，判断是否允许撤销
                                // 易错点：本次循环与上次循环无任何关系，下面的代码会跨循环复用之前的查询结果
                                if (bpmnTaskExtend.getProcessDefinitionId() == null
                                        || bpmnTaskExtend.getTaskKey() == null
                                        || !currentTask.getProcessDefinitionId()
                                                .equals(bpmnTaskExtend.getProcessDefinitionId())
                                        || !historicTaskInstance.getTaskDefinitionKey()
                                                .equals(bpmnTaskExtend.getTaskKey())) {
                                    bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());
                                    bpmnTaskExtend.setTaskKey(historicTaskInstance.getTaskDefinitionKey());
                                    // The lookup result replaces the shared object, so the next
                                    // comparison uses the fields of this result. A query runs only
                                    // when the process definition id or the source task key
                                    // differs from the last lookup, so consecutive tickets on the
                                    // same definition and predecessor node share one query.
                                    bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                                }

                                // 检验是否允许撤销
                                if (bpmnTaskExtend.isToBeRevoked()) 
                                {
                                    historyTaskActivityImpl = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
                                    break;
                                }
                            }
                        }
                        // 可撤销节点已确定，无需再搜索
                        if (historyTaskActivityImpl != null) {
                            break;
                        }
                    }
                }
                else {
                    // 存在不能撤销的流程实例
                    isRevoke = true;
                }
                // 撤销节点存在，撤销
                if (historyTaskActivityImpl != null) {
                    
                    // 用于后续的任务判断
                    Map<String, Object> variables = new HashMap<>();
                    // 将传进来的流程变量进行封装
                    long parseStart = System.currentTimeMillis();
                    unifyService.queryBpmnParam(variable, variables);
                    long parseEnd = System.currentTimeMillis();
                    parseVarsMs += (parseEnd - parseStart);
                    // 加入标识判断
                    variables.put("bpmnToRevokedVariable", true);
                    // 执行前置
                    long preStart = System.currentTimeMillis();
                    // This runs before the variables are written to the task, so anything it adds
                    // to the map is stored with them and passed to the jump.
                    unifyService.executionPreAction(variables, taskService, userId,
                                                    currentTask.getProcessInstanceId(), currentTask.getId());
                    long preEnd = System.currentTimeMillis();
                    preActionMs += (preEnd - preStart);
                    // 添加当前节点待办任务的流程变量
                    long addVarStart = System.currentTimeMillis();
                    taskService.setVariables(currentTask.getId(), variables);
                    long addVarEnd = System.currentTimeMillis();
                    addTaskVarsMs += (addVarEnd - addVarStart);
                    // 给当前节点的待办任务添加处理人
                    long assigneeStart = System.currentTimeMillis();
                    taskService.setAssignee(currentTask.getId(), userId);
                    long assigneeEnd = System.currentTimeMillis();
                    addAssigneeMs += (assigneeEnd - assigneeStart);
                    // 当前环境对象
                    TaskServiceImpl taskServiceImpl = (TaskServiceImpl) taskService;
                    CommandExecutor cmdExecutor = taskServiceImpl.getCommandExecutor();
                    // 撤销
                    long jumpStart = System.currentTimeMillis();
                    // The jump runs through the engine's command executor, so it executes inside
                    // an engine command context. The current node is passed as the origin and the
                    // revoke event name tells it apart from a normal completion.
                    cmdExecutor.execute(new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, 
                                                        variables, currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_REVOKED));
                    long jumpEnd = System.currentTimeMillis();
                    jumpRevokeMs += (jumpEnd - jumpStart);

                    // 保存历史已办：每1000条任务分为一批，循环结束后统一批量更新
                    if (taskIds.size() == 1000) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("assignee", userId);
                        map.put("taskIds", taskIds);
                        map.put("endTime", new Date());
                        listMap.add(map);
                        // A new list is needed because the closed map keeps its own reference.
                        // Clearing the old list would empty the batch that was already queued.
                        taskIds = new ArrayList<>();
                    }
                    taskIds.add(currentTask.getId());
                    
                    // 查询节点撤销后当前节点待办任务
                    long revokedQueryStart = System.currentTimeMillis();
                    // After the jump, the open task at the target node is expected to exist.
                    Task currentRevokeTask = taskService.createTaskQuery()
                            .processInstanceId(currentTask.getProcessInstanceId())
                            .taskDefinitionKey(historyTaskActivityImpl.getId())
                            .list().get(0);
                    long revokedQueryEnd = System.currentTimeMillis();
                    queryRevokedTaskMs += (revokedQueryEnd - revokedQueryStart);
                    if (currentRevokeTask != null) {
                        // 移除相关变量
                        taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
                        bpmnBatchCompleteResult.setTicketId(ticketId);
                        bpmnBatchCompleteResult.setSuccess(true);
                        bpmnBatchCompleteResult.setTaskKey(currentRevokeTask.getTaskDefinitionKey());
                        bpmnBatchCompleteResult.setTaskName(currentRevokeTask.getName());
                        bpmnBatchCompleteResult.setDescription(currentRevokeTask.getDescription());
                        resultList.add(bpmnBatchCompleteResult);
                    }

                    Map<String, Object> localVars = new HashMap<>();
                    // 任务类型标记
                    localVars.put("task_type_001", "4");
                    // 移除相关变量
                    long removeStart = System.currentTimeMillis();
                    taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
                    long removeEnd = System.currentTimeMillis();
                    removeVarMs += (removeEnd - removeStart);
                    long localStart = System.currentTimeMillis();
                    taskService.setVariablesLocal(currentRevokeTask.getId(), localVars);
                    long localEnd = System.currentTimeMillis();
                    setLocalVarsMs += (localEnd - localStart);
                    // 给当前的任务添加候选人
                    long candidateStart = System.currentTimeMillis();
                    // The revoking user becomes a candidate of the restored task rather than its
                    // assignee.
                    taskService.addCandidateUser(currentRevokeTask.getId(), userId);
                    long candidateEnd = System.currentTimeMillis();
                    addCandidateMs += (candidateEnd - candidateStart);
                } else {
                    isRevoke = true;
                }
            } else {
                isRevoke = true;
            }
            // An empty ticket id from input like "a,,b" never gets a failure entry. Trailing empty
            // entries are already dropped by split.
            if (isRevoke && ticketId != null && !"".equals(ticketId)) {
                // 重新初始化返回结果
                bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                bpmnBatchCompleteResult.setTicketId(ticketId);
                bpmnBatchCompleteResult.setSuccess(false);
                bpmnBatchCompleteResult.setCode("BPM_00015");
                bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
                resultList.add(bpmnBatchCompleteResult);
            }
        }
        // 剩余未满一批的任务
        if (!taskIds.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put("assignee", userId);
            map.put("taskIds", taskIds);
            map.put("endTime", new Date());
            listMap.add(map);
        }
        if (listMap != null && listMap.size() > 0) {
            for (Map<String, Object> map : listMap) {
                // The historic task rows get their assignee and end time only here, after every
                // ticket has been jumped. Each map is one call with up to 1000 task ids.
                bpmnActIdentityLinkEntityDao.batchUpdateHistoricTaskInstanceByTaskIds(map);
            }
        }

        // ===== 输出各阶段耗时统计 =====
        System.out.println("========================================================================");
        // Each figure is the sum of that phase over all tickets, printed once per call.
        System.out.println("获取当前用户的待办任务，耗时： " + todoFetchMs + " 毫秒！");
        System.out.println("获取历史已办任务，耗时： " + historyFetchMs + " 毫秒！");
        System.out.println("将传进来的流程变量进行封装，耗时： " + parseVarsMs + " 毫秒！");
        System.out.println("执行前置动作，耗时： " + preActionMs + " 毫秒！");
        System.out.println("添加当前节点待办任务的流程变量，耗时： " + addTaskVarsMs + " 毫秒！");
        System.out.println("给当前节点待办任务添加处理人，耗时： " + addAssigneeMs + " 毫秒！");
        System.out.println("执行撤销动作，耗时： " + jumpRevokeMs + " 毫秒！");
        System.out.println("查询节点撤销后当前节点待办任务，耗时： " + queryRevokedTaskMs + " 毫秒！");
        System.out.println("撤销后移除流程变量，耗时： " + removeVarMs + " 毫秒！");
        System.out.println("撤销后添加当前节点待办任务作用域内的流程变量，耗时： " + setLocalVarsMs + " 毫秒！");
        System.out.println("给撤销后的当前节点的待办任务添加候选人，耗时： " + addCandidateMs + " 毫秒！");
        System.out.println("========================================================================");

        // The overall result is successful even when some tickets failed. Per-ticket outcomes are
        // in the list.
        pr.setResult(resultList);
        pr.setSuccess(true);
        return pr;
    }

    /**
     * <p>Title: batchReturnBpmnTask_old</p>
     * <p>Description: 批量退回，不同单据的变量相同的情况</p>
     * @param userId
     * @param bpmnType
     * @param ticketIds
     * @param variable
     * @return
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask_old(String userId, String bpmnType,
            String ticketIds, String variable) {
        // 参数非空校验
        ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);
        if (!pr.isSuccess()) {
            return pr;
        }
        // 保存任务执行情况
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        String[] tickets = ticketIds.split(",");
        List<String> notReturnList = new ArrayList<String>();
        for (String ticket : tickets) {
            // Each ticket starts as not returned and is removed once a row for it is processed.
            notReturnList.add(ticket);
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("category", bpmnType);
        param.put("tickets", tickets);
        param.put("userId", userId);	// 用户标识
        // The rows come from the DAO filtered by category, tickets and user. Only tickets it
        // returns are processed.
        List<Map<String, Object>> list = bpmnInfomationDeskServiceDao.selectReturnInfo(param);
        if (!list.isEmpty()) {
        	RepositoryService repositoryService = processEngine.getRepositoryService();
            for (Map<String, Object> row : list) {
            	String businessKey = (String) row.get("BUSINESSKEY");
            	String taskDefKey = (String) row.get("TASKDEFKEY");
            	String taskId = (String) row.get("TASKID");
            	String procDefId = (String) row.get("PROCDEFID");
            	
            	// The deployed definition is read as a ReadOnlyProcessDefinition so that nodes can
            	// be found by key.
            	ReadOnlyProcessDefinition processDefinition = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(procDefId);
            	ActivityImpl destinationActivity = (ActivityImpl) processDefinition.findActivity(taskDefKey);
            	TaskService taskService = processEngine.getTaskService();
            	// The task id comes from the row, and singleResult gives null if no such task
            	// exists.
            	Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
            	
            	Map<String, Object> paramvar = new HashMap<String, Object>();
                unifyService.queryBpmnParam(variable, paramvar);
                paramvar.put("bpmnToBeReturnVariable", true);
                taskService.setVariables(task.getId(), paramvar);
                // The assignee is set before the jump so the completed task carries this user.
                taskService.setAssignee(task.getId(), userId);	// 指定当前任务的处理人
                
                TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
                ActivityImpl currentActivity = (ActivityImpl) processDefinition.findActivity(task.getTaskDefinitionKey());
                CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
                // The jump completes the current task and moves the execution to the node named by
                // the row.
                commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param, currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE));
                // 保存历史已办
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("taskId", task.getId());
                map.put("assignee", userId);
                map.put("endTime", new Date());
                // Here the historic task is updated one at a time, right after each jump.
                bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
                // 查询退回后的当前任务
                Task currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(taskDefKey).singleResult();
                //每执行完一个任务进行赋值操作
                BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                if (currentTask != null) {
                	taskService.removeVariable(currentTask.getId(), "bpmnToBeReturnVariable");
                	bpmnBatchCompleteResult.setTicketId(businessKey);
                    bpmnBatchCompleteResult.setSuccess(true);
                    bpmnBatchCompleteResult.setTaskKey(currentTask.getTaskDefinitionKey());
                    bpmnBatchCompleteResult.setTaskName(currentTask.getName());
                    bpmnBatchCompleteResult.setDescription(currentTask.getDescription());
                } else {
                	bpmnBatchCompleteResult.setTicketId(businessKey);
                    bpmnBatchCompleteResult.setSuccess(true);
                    bpmnBatchCompleteResult.setTaskKey(null);
                    bpmnBatchCompleteResult.setTaskName(null);
                    bpmnBatchCompleteResult.setDescription(null);
                }
                resultList.add(bpmnBatchCompleteResult);
                // remove drops only the first occurrence. A ticket id given twice but returned
                // once still gets a failure entry.
                notReturnList.remove(businessKey);
            }
		}
        if (notReturnList.size() > 0) {
        	for (String ticketId : notReturnList) {
        		BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
        		bpmnBatchCompleteResult.setTicketId(ticketId);
        		bpmnBatchCompleteResult.setSuccess(false);
        		bpmnBatchCompleteResult.setCode("BPM_00016");
        		bpmnBatchCompleteResult.setMessage("流程实例无退回权限");
        		resultList.add(bpmnBatchCompleteResult);
			}
		}
        pr.setResult(resultList);
        pr.setSuccess(true);
        return pr;
    }

}
