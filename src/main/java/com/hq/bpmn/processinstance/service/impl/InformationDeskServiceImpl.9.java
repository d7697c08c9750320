package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.sf.json.JSONArray;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * A Spring service that drives batch task completion through the Activiti engine and writes
 * history rows through its own DAOs.
 */
@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	protected BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	protected BpmnSequenceExtendDao bpmnSequenceExtendDao;

	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	protected CandidateUsersService candidateUsersService;

	@Autowired
	private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
	
	@Autowired
    protected BpmnActHiProcinstDao bpmnActHiProcinstDao;

    /*
     * @purpose 批量推阶段线，不返回下阶段候选人信息；下一节点为结束事件时挂起流程，并将历史记录标记为完成
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_pretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition,
                                                                                                 boolean isReturnNextNodeInfo) {

        // 参数定义
        long yanzhengxianshangquanxian = 0L;
        // These counters add up elapsed milliseconds per phase over all tickets. They are only
        // printed at the end and do not affect the result.
        long yanzhengxianshangtiaojian = 0L;
        long geidaibanfuzhichuliren = 0L;
        long wanchengdaibanrenwu = 0L;
        long chaxunxindaibanrenwu = 0L;
        long xindaibanrenwutianjiachuliren = 0L;
        long youhuahouxindaibanrenwutianjiachuliren = 0L;
        long youhuahougeidaibanfuzhichuliren = 0L;
        List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<>();// 结果集(处理节点信息)
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<>();// 返回结果
        String userId = bpmnExecutionInfo.getUserId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketIds = bpmnExecutionInfo.getTicketId();
        String jsonVariables = bpmnExecutionInfo.getVariable();
        String processDefinitionKey = "";// 流程定义
        // 外层放对象
        ProcessDefinitionEntity pde = null;// 当前待办所用的流程模板对象
        ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;// 流程模板对象（禁用状态/旧版本）
        // 外层放对象集合
        List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<>();
        List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<>();
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<>();
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<>();
        // json转换集合
        List<TicketVariable> ticketVariableList = null;
        Map<String, Object> variablesMap = new HashMap<>();// 条件变量集合
        // The batch transition name is both a condition variable and a process variable on
        // completion. A ticket variable with the same name, put in later, overrides it.
        variablesMap.put("bathCompleteVariable", bpmnBatchTransition);

        // json转换对象集合过程
        if ((null != jsonVariables) && (jsonVariables.length() > 0) && (!jsonVariables.equals("null"))) {
            JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
            TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
            ticketVariableList = Arrays.asList(array);
        }

        // 条件变量赋值过程
        if ((null != ticketVariableList) && (ticketVariableList.size() > 0)) {
            for (TicketVariable ticketVariable : ticketVariableList) {
                variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
            }
        }

        // 获取三大组件对象 --- activiti 框架
        RepositoryService repositoryService = processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        // Only the key of the first definition in the category is used, to filter the task query.
        // All definitions of a category are expected to share that key.
        List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery()
            .processDefinitionCategory(bpmnType).list();

        // 流程定义集合验证
        if ((null == pdList) || (pdList.size() == 0)) {
            pr.setSuccess(false);
            pr.setCode("BPM_0003");
            pr.setMessage("该流程类型无部署的流程模板！");
            return pr;
        }

        // 流程定义key
        processDefinitionKey = pdList.get(0).getKey();

        //获取模版状态，启用或停用
        ActivitiHelper activitiHelper = new ActivitiHelper();
        // 根据流程类型查询流程对象(最新版本/启用状态)
        ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
            .processDefinitionCategory(bpmnType);

        //过滤流程定义查询，只保留启用或最新版本
        activitiHelper.filterProcessDefinitionQuery(bpmnType,processDefinitionQueryByCategory, bpmnTemplateDefDao);

        // Activiti's singleResult accepts at most one row, so the filter must narrow the category
        // to a single definition. Zero rows is rejected here with BPM_00060.
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }
        ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
        // The cast gives the deployed entity with its activity graph, which findActivity and
        // getOutgoingTransitions below need.
        ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
            .getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());

        // 可推阶段线
        Map<String, String> sqlCondition = new HashMap<>();
        sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
        sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
        List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao
            .selectBpmnSequencesByIdAndBath(sqlCondition);

        // 可推阶段线设置过权限的
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao
            .selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());

        // This stays null until the first ticket whose transition leads to a node other than an
        // end event.
        List<String> candidateUserList = null;// 下一阶段候选人集合
        // 定义满足条件的表达式所需的参数
        SimpleContext context = new SimpleContext();
        ExpressionFactory factory = new ExpressionFactoryImpl();

        String pdId = "";
        String nodeId = "";

        List<Map<String, List<String>>> taskIdsMapList = new ArrayList<>();// 存在待办任务的id和参数
        List<Map<String, List<String>>> userIdsMapList = new ArrayList<>();// 存在待办任务的处理人信息和key
        Set<String> pdIdAndSequenceIdSet = new HashSet<>();// pdId:sequenceId

        Map<String, Object> paramMap = new HashMap<>();
        List<String> oldTaskIdsList = new ArrayList<>();

        // Ticket ids are comma-separated and handled independently. An empty string yields one
        // empty ticket id, which finds no task and is reported as a failure.
        for (String ticketId : ticketIds.split(",")) {

            boolean success = true;// 是否受理成功
            BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();// 结果实体类
            Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<>();// 待办任务可推阶段线
            // A task qualifies only when the user is a candidate and the business key and
            // definition key both match.
            List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId)
                .processDefinitionKey(processDefinitionKey)// 根据流程定义
                .taskCandidateUser(userId)// 根据userId
                .list();

            if (waitingTaskList.size() > 0) {
                // Only a ticket with exactly one waiting task for this user is processed. With two
                // or more, nothing is done and success stays true, so no result entry is added for
                // it.
                if (waitingTaskList.size() == 1) {
                    Task waitingTask = waitingTaskList.get(0);

                    // 流程定义对象的值匹配
                    if (waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
                        pde = pdeOfEnabledOrLatestVersion;
                        sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
                        sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
                    } else {
                        // Only one old or disabled definition is cached. It is reloaded with its
                        // transitions and identity links only when the task's definition id
                        // differs from the last one loaded. Tickets that alternate between two old
                        // versions reload every time.
                        if ((null == pdeOfDisableAndOldVersion)
                            || ((null != pdeOfDisableAndOldVersion) && (!waitingTask.getProcessDefinitionId()
                                .equals(pdeOfDisableAndOldVersion.getId())))) {
                            pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
                                .getDeployedProcessDefinition(waitingTask.getProcessDefinitionId());

                            // 可推阶段线
                            Map<String, String> sqlConditionTemp = new HashMap<>();
                            sqlConditionTemp.put("processDefinitionId", waitingTask.getProcessDefinitionId());
                            sqlConditionTemp.put("bathCompleteVariable", bpmnBatchTransition);
                            sequenceExtendByBatchTransitionListOfDisableAndOldVersion = bpmnSequenceExtendDao
                                .selectBpmnSequencesByIdAndBath(sqlConditionTemp);

                            // 可推阶段线设置过权限的
                            sequenceIdentityByPdIdListOfDisableAndOldVersion = bpmnSequenceIdentityLinkDao
                                .selectSequenceIdentityByPdId(waitingTask.getProcessDefinitionId());
                        }
                        pde = pdeOfDisableAndOldVersion;
                        sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfDisableAndOldVersion;
                        sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfDisableAndOldVersion;
                    }

                    ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
                    List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();
                    // 找出可批量推阶段线
                    for (PvmTransition outgoingTransition : outgoingTransitions) {
                        for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
                            if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
                                waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition,
                                    sequenceExtendOfBatchTransition);// 保存可批量推阶段线符合条件的信息，key：outgoingTransition，value：sequenceExtendOfBatchTransition
                                break;// 每个出口无论有多少可批量推阶段线，只取第一个符合条件的即可
                            }
                        }
                    }

                    // 累计完成一次判别过程
                    if (!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()) {

                        String sequenceId = "";// 满足条件的出口
                        Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();// 可推阶段线对象
                        Iterator<PvmTransition> iterator = keySet.iterator();

                        // Transitions are tried in HashMap key order, not diagram order. The first
                        // one that passes both the permission and the condition check wins, and
                        // the loop breaks right after it.
                        while (iterator.hasNext()) {
                            boolean verifySequenceIdentityLink = true;// 是否有处理权限
                            boolean verifySequenceCondition = true;// 是否满足条件
                            PvmTransition outgoingTransition = iterator.next();
                            String conditionText = (String) outgoingTransition.getProperty("conditionText");
                            // variablesMap is shared by every ticket. This id, any
                            // "<activityId>_subProcessList" entries and all request variables
                            // accumulate in it and are all passed to taskService.complete.
                            variablesMap.put("bpmnTransitionId", outgoingTransition.getId());

                            // The permission check applies only when the definition has identity
                            // links on some transition. Without any, every transition counts as
                            // permitted.
                            if ((null != sequenceIdentityByPdIdList) && sequenceIdentityByPdIdList.size() > 0) {
                                long s = System.currentTimeMillis();

                                // 设置了权限的推阶段线判断是否有权限处理任务
                                verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(),
                                    sequenceIdentityByPdIdList);

                                long e = System.currentTimeMillis();
                                yanzhengxianshangquanxian = yanzhengxianshangquanxian + (e - s);
                            }

                            // 判断阶段线上是否有条件
                            if ((null != conditionText) && !"".equals(conditionText)) {
                                // 条件表达式不为空时，判断是否满足条件表达式
                                Map<String, Object> variables = runtimeService
                                    .getVariables(waitingTask.getProcessInstanceId());
                                variables.putAll(variablesMap);

                                long s = System.currentTimeMillis();

                                verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory,
                                    context, waitingTask.getProcessInstanceId(), ticketId, userId);

                                long e = System.currentTimeMillis();
                                yanzhengxianshangtiaojian = yanzhengxianshangtiaojian + (e - s);
                            }

                            // 有权限且满足条件的线
                            if (verifySequenceIdentityLink && verifySequenceCondition) {
                                sequenceId = outgoingTransition.getId();
                            }
                            // 未找到满足条件的线时继续下一条
                            if ("".equals(sequenceId)) {
                                continue;
                            }

                            BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo
                                .get(outgoingTransition);

                            // 添加审批意见过程
                            if (bpmnSequenceExtend.isNeedComment()) {

                                Set<String> variablesKeySet = variablesMap.keySet();
                                for (String variableKey : variablesKeySet) {
                                    if ("bpmnComment".equals(variableKey)) {
                                        taskService.addComment(waitingTask.getId(), null,
                                            (String) variablesMap.get(variableKey));
                                        break;
                                    }
                                }
                            }
                            // outgoingTransition找到后跳出循环
                            break;
                        }

                        // 有sequenceId，说明有满足条件的阶段线
                        if (!"".equals(sequenceId)) {

                            BpmnProcess bpmnProcess = new BpmnProcess();
                            bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
                            bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
                            bpmnProcess.setTaskId(waitingTask.getId());

                            // 通过sequenceId找到下一个流程节点
                            PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);

                            ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();

                            // Destination ids starting with "subprocess" get their candidate users
                            // as a list variable. For example, "u1,u2" for "subprocess1" becomes
                            // "subprocess1_subProcessList" = [u1, u2] before completion.
                            if (destinationPvmActivity.getId().startsWith("subprocess")) {
                                List<String> subprocessList = new ArrayList<>();
                                String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
                                    waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(),
                                    waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
                                for (int i = 0; i < userStr.split(",").length; i++) {
                                    subprocessList.add(userStr.split(",")[i]);
                                }
                                variablesMap.put(destinationPvmActivity.getId() + "_" + "subProcessList", subprocessList);
                            }

                            long sa = System.currentTimeMillis();

                            // Ids of handled tasks are collected so that their history rows can be
                            // assigned to the acting user in one pass after the loop.
                            oldTaskIdsList.add(waitingTask.getId());

                            long ea = System.currentTimeMillis();
                            geidaibanfuzhichuliren = geidaibanfuzhichuliren + (ea - sa);
                            
                            // 完成待办任务
                            long sc = System.currentTimeMillis();
                            
                            // An end-event destination does not complete the task. The instance is
                            // suspended and the history tables are rewritten so that it looks
                            // finished, while the runtime task and instance stay in place. Only
                            // other destinations go through taskService.complete.
                            if (destinationPvmActivity.getId().startsWith("endevent")) {
                                //挂起流程
                                runtimeService.suspendProcessInstanceById(waitingTask.getProcessInstanceId());
                                //参数
                                Map<String,Object> param = new HashMap<>();
                                param.put("userId", bpmnExecutionInfo.getUserId());
                                param.put("piId", waitingTask.getProcessInstanceId());
                                param.put("endTime", new Date());
                                param.put("deleteReason", "completed");
                                if(null!=waitingTask.getDescription()){
                                    param.put("description", waitingTask.getDescription());
                                }else{
                                    param.put("description", "");
                                }
                                // If a history update throws, the failure is recorded on this
                                // ticket's result and pr keeps the exception message. The loop
                                // then moves on to the next ticket without rolling back the
                                // suspension.
                                try{
                                    //更新历史节点表
                                    bpmnActHiProcinstDao.updateHiActToPretendFinishProcess(param);
                                    //更新历史任务表
                                    bpmnActHiProcinstDao.updateHiTaskToPretendFinishProcess(param);
                                    //在模版所有的节点中找出第一个结束节点
                                    List<ActivityImpl> activities = pde.getActivities();
                                    // The end event recorded in history is the first activity in
                                    // the definition whose id starts with "endevent". This need
                                    // not be the destination reached by the chosen transition.
                                    for(ActivityImpl  activityImpl  : activities){
                                        if(activityImpl.getId().startsWith("endevent")){
                                            //插入结束事件
                                            param.put("id", UUID.randomUUID().toString().replace("-",""));
                                            param.put("pdId", pde.getId());
                                            param.put("actId", activityImpl.getId());
                                            param.put("actName",(String)activityImpl.getProperty("name"));
                                            param.put("actType", "endEvent");
                                            bpmnActHiProcinstDao.insertHiActEndEventInfoToPretendFinishProcess(param);
                                            //更新流程实例表
                                            param.put("actId", activityImpl.getId());
                                            bpmnActHiProcinstDao.updateHiProcInstToPretendFinishProcess(param);
                                            break;
                                        }
                                    }
                                    pr.setSuccess(true);

                                }catch(Exception e){
                                    pr.setMessage(e.getMessage());
                                    System.out.println(e.getMessage());
                                     completeResult.setMessage("执行sql异常！");
                                     completeResult.setSuccess(false);
                                     batchCompleteResultList.add(completeResult);
                                     pr.setResult(batchCompleteResultList);
                                }
                            } else {
                                // All collected variables become process variables of the instance
                                // on completion.
                                taskService.complete(waitingTask.getId(), variablesMap);
                            }

                            long ec = System.currentTimeMillis();
                            wanchengdaibanrenwu = wanchengdaibanrenwu + (ec - sc);

                            // 不为endevent时获取代办任务id
                            if (!destinationPvmActivity.getId().startsWith("endevent")) {

                                // Candidates are looked up again only when the process definition
                                // or the target node differs from the previous ticket's.
                                // Consecutive tickets with the same pair reuse the list; only the
                                // last pair is remembered.
                                if (candidateUserList == null) {
                                    // 如果是第一个待办的下一阶段候选人信息
                                    pdId = waitingTask.getProcessDefinitionId();
                                    nodeId = destinationPvmActivity.getId();

                                    // 获取节点处理人配置表
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("processDefinitionId", pdId);
                                    map.put("taskKey", nodeId);
                                    BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
                                        .selectTaskExtendByProDefIdAndTaskKey(map);

                                    // 获取候选人集合
                                    candidateUserList = candidateUsersService.getNodeProcessor(
                                        bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
                                        waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
                                        destinationPvmActivity.getId(), userId);

                                } else if ((!pdId.equals(waitingTask.getProcessDefinitionId()))
                                    || (!nodeId.equals(destinationPvmActivity.getId()))) {
                                    // 流程定义或目标节点与上一次不同
                                    // 重新初始化当前节点处理人集合
                                    pdId = waitingTask.getProcessDefinitionId();
                                    nodeId = destinationPvmActivity.getId();

                                    // 获取节点处理人配置表
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("processDefinitionId", pdId);
                                    map.put("taskKey", nodeId);
                                    BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
                                        .selectTaskExtendByProDefIdAndTaskKey(map);

                                    // 获取候选人集合
                                    candidateUserList = candidateUsersService.getNodeProcessor(
                                        bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
                                        waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
                                        destinationPvmActivity.getId(), userId);
                                }

                                // The new task is the first active task returned for this business
                                // key and definition. With parallel branches, the one picked
                                // depends on the query's result order.
                                if (candidateUserList != null) {
                                    // 根据流程定义id和业务id查找新的待办，取第一个
                                    long st = System.currentTimeMillis();

                                    Task task = taskService.createTaskQuery().processDefinitionId(pdId)
                                        .processInstanceBusinessKey(ticketId).active().list().get(0);

                                    long et = System.currentTimeMillis();
                                    chaxunxindaibanrenwu = chaxunxindaibanrenwu + (et - st);

                                    List<String> taskIdList = new ArrayList<>();
                                    taskIdList.add(task.getId());

                                    Map<String, List<String>> taskIdsMap = new HashMap<>();
                                    Map<String, List<String>> userIdsMap = new HashMap<>();

                                    // Keys have the form "processDefinitionId:sequenceId", for
                                    // example "leave:3:2504:flow7". The same key links task ids,
                                    // candidates and the set used in the second phase.
                                    taskIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId, taskIdList);
                                    userIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId,
                                        candidateUserList);

                                    taskIdsMapList.add(taskIdsMap);
                                    userIdsMapList.add(userIdsMap);
                                }

                                // The set makes each definition and transition pair appear once in
                                // the second phase, including pairs that ended at an end event.
                                pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
                            } else {
                                pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
                            }

                            // 封装受理信息
                            if (isReturnNextNodeInfo) {
                                // 下一节点信息

                                String taskKey = "";
                                String message = "";
                                if (destinationPvmActivity.getId().startsWith("endevent")) {
                                    taskKey = "endEvent";
                                    message = "流程已经结束！";

                                } else {
                                    taskKey = destinationPvmActivity.getId();
                                    message = "流程正在运行中！";
                                }
                                completeResult.setTicketId(ticketId);
                                completeResult.setSuccess(true);
                                completeResult.setTaskKey(taskKey);
                                completeResult.setTaskName((String) destinationPvmActivity.getProperty("name"));
                                completeResult.setDescription((String) destinationPvmActivity.getProperty("documentation"));// 任务描述
                                completeResult.setMessage(message);
                                batchCompleteResultList.add(completeResult);
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }

                } // 一个待办的结束括号
            } else {
                success = false;
            }

            // success=false会进入以下逻辑
            if ((!success) && isReturnNextNodeInfo) {
                // 无权限或者无该票号信息，下一环节和下一环节处理人为空
                completeResult.setTicketId(ticketId);
                completeResult.setSuccess(false);
                completeResult.setCode("BPM_00014");
                completeResult.setMessage("流程实例无处理权限");
                batchCompleteResultList.add(completeResult);
            }

        } // 遍历ticketId结束循环

        // 为下一环节处理人赋值过程
        
        
        Set<String> pdIdAndSequenceIdTempSet = pdIdAndSequenceIdSet;// 临时变量，保证集合遍历的final性质
        // The second phase runs once per distinct key. It gathers the new task id from every
        // ticket with that key and takes the candidates from the first matching entry. All those
        // tasks get the same candidates in one call.
        for (final String pdIdAndSequenceId : pdIdAndSequenceIdTempSet) {
            List<String> currentTaskIdsList = new ArrayList<>();
            List<String> userList = new ArrayList<>();// 候选人信息

            String pdIdAndSequenceIdTemp = pdIdAndSequenceId;

            // 找到与当前待办任务符合条件的待办id，添加到列表中
            List<Map<String, List<String>>> taskIdsList = (List<Map<String, List<String>>>) CollectionUtils
                .select(taskIdsMapList, new Predicate() {
                    public boolean evaluate(Object arg0) {
                        boolean flag = false;
                        Map<String, List<String>> map = (Map<String, List<String>>) arg0;
                        for (String key : map.keySet()) {
                            if (pdIdAndSequenceIdTemp.equals(key)) {
                                flag = true;
                            }
                        }
                        return flag;
                    }
                });

            // 存在下一节点待办，为候选人赋权限过程
            for (Map<String, List<String>> map : taskIdsList) {
                // Each map holds a one-element list, so get(0) is the new task id added for one
                // ticket.
                currentTaskIdsList.add(map.get(pdIdAndSequenceId).get(0).toString());

            }

        	if (null != userIdsMapList && userIdsMapList.size() > 0) {
        		// 找到下一环节处理组
        		List<Map<String, List<String>>> userIdsList = (List<Map<String, List<String>>>) CollectionUtils
        				.select(userIdsMapList, new Predicate() {
        					public boolean evaluate(Object arg0) {
        						boolean flag = false;
        						Map<String, List<String>> map = (Map<String, List<String>>) arg0;
        						for (String key : map.keySet()) {
        							if (pdIdAndSequenceIdTemp.equals(key)) {
        								flag = true;
        							}
        						}
        						return flag;
        					}
        				});

        		if (!userIdsList.isEmpty()) {
        			// Only the first ticket's candidate list is used for a key. This matches the
        			// cache above, which reuses one list per definition and node pair.
        			for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
        				userList.add(userIdString);
        			}
        		}

        		// 为新产生的任务添加候选人
        		long etm = System.currentTimeMillis();
        		addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
        		long etc = System.currentTimeMillis();
        		youhuahouxindaibanrenwutianjiachuliren = youhuahouxindaibanrenwutianjiachuliren + (etc - etm);
        	}

            // The history update sits inside the per-key loop and always receives the whole
            // oldTaskIdsList. The same rows are therefore written once per distinct key, with the
            // acting user as assignee.
            paramMap.put("assignee", userId);
            
            long sa = System.currentTimeMillis();
            
            // Above 1000 ids, the list is handed to setCollectionCapacity with size 1000 and each
            // resulting group is updated separately, instead of being passed as one list.
            if(oldTaskIdsList.size() > 1000 ){
            	List<List<String>> containerList = new ArrayList<List<String>>();
                int num = 1000;
                setCollectionCapacity(num, oldTaskIdsList, containerList);
                long st = System.currentTimeMillis();
                for(List<String> temp : containerList){
                    paramMap.put("taskIdList", temp);
                    bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
                    bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
                }
                long sm = System.currentTimeMillis();
                youhuahougeidaibanfuzhichuliren = youhuahougeidaibanfuzhichuliren + (sm - st);
            }else{
            	paramMap.put("taskIdList", oldTaskIdsList);
            	 
                long aaa =  System.currentTimeMillis();
            	
            	bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
            	
                 bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
                 
                 long bbb = System.currentTimeMillis();
      			
     			youhuahougeidaibanfuzhichuliren = youhuahougeidaibanfuzhichuliren + (bbb - aaa);
            }
            
          
            long ea = System.currentTimeMillis();
            geidaibanfuzhichuliren = geidaibanfuzhichuliren + (ea - sa);

        }

        
        // Timings go to standard output, not to a logger.
        System.out.println("========================================================================");
        System.out.println("验证线上处理人权限，耗时： " + yanzhengxianshangquanxian + " 毫秒！");
        System.out.println("验证线上条件，耗时： " + yanzhengxianshangtiaojian + " 毫秒！");
        System.out.println("优化后待办任务赋值处理人，耗时： " + youhuahougeidaibanfuzhichuliren + " 毫秒！");
        System.out.println("完成待办任务，耗时： " + wanchengdaibanrenwu + " 毫秒！");
        System.out.println("获取新的待办任务，耗时： " + chaxunxindaibanrenwu + " 毫秒！");
        System.out.println("优化后新待办任务添加候选人权限，耗时： " + youhuahouxindaibanrenwutianjiachuliren + " 毫秒！");
        System.out.println("========================================================================");
        // pr is successful whenever the loop finishes; the outcome of each ticket is in the result
        // list.
        pr.setSuccess(true);
        pr.setResult(batchCompleteResultList);
        return pr;
    }

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_Reconstruction(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		//重构批量推阶段线方法
		pr = batchCompleteBpmnTask_Reconstruction(bpmnExecutionInfo, bpmnBatchTransition, true);
		return pr;
	}

}
