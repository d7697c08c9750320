package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * @describe 信息台服务实现类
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

    /**
     * 相同节点批量完成的优化
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_Reconstruction(BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo) {
        //统计
        long sumQueryWaitTask = 0, sumGetDestinationNode = 0, sumBatchQueryWaitTask = 0, sumBatchcomplete = 0;
        //存储所有单子的目标节点和所有旧的代办任务
        Map<PvmActivity, List<Task>> destinationNodeAndOldWaitingTaskListOfMap = new HashMap<>();
        //本方法的完成结果列表
        List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<>();
        //本方法的返回集
        ProcessResult<List<BpmnBatchCompleteResult>> processResult = new ProcessResult<>();
        //repositoryService
        RepositoryService repositoryService = processEngine.getRepositoryService();
        //runtimeService
        RuntimeService runtimeService = processEngine.getRuntimeService();
        //taskService
        TaskService taskService = processEngine.getTaskService();
        //上下文变量集合
        SimpleContext context = new SimpleContext();
        ExpressionFactory factory = new ExpressionFactoryImpl();
        //获取用户ID
        String userId = bpmnExecutionInfo.getUserId();
        //获取模板类型
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        //获取单子列表
        String ticketIds = bpmnExecutionInfo.getTicketId();
        //获取单子变量
        String jsonVariables = bpmnExecutionInfo.getVariable();

        List<TicketVariable> ticketVariableList = null;
        Map<String, Object> variablesMap = new HashMap<>();
        //需要复用的变量
        variablesMap.put("bathCompleteVariable", bpmnBatchTransition);
        //解析ticketVariableString
        if (jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")) {
            JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
            TicketVariable[] arr = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
            ticketVariableList = Arrays.asList(arr);
        }
        //赋值流程的参数
        if (ticketVariableList != null && ticketVariableList.size() > 0) {
            for (TicketVariable ticketVariable : ticketVariableList) {
                variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
            }
        }
        //ActivitiHelper
        ActivitiHelper activitiHelper = new ActivitiHelper();
        //查询流程定义
        ProcessDefinitionQuery processDefinitionCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        //获取可用流程定义
        ProcessDefinitionQuery filterProcessDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(
                bpmnType, processDefinitionCategory, bpmnTemplateDefDao);
        if (filterProcessDefinitionQuery.count() == 0) {
            processResult.setCode("BPM_00060");
            processResult.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            processResult.setSuccess(false);
            return processResult;
        }
        ProcessDefinitionEntity processDefinitionEntity = null;
        //存放查询单子条件的节点顺序集合
        List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdList = new ArrayList<>();
        //存放查询单子条件的节点操作权限集合
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<>();

        ProcessDefinition enabledProcessDefinition = filterProcessDefinitionQuery.singleResult();
        ProcessDefinitionEntity enabledProcessDefinitionEntity = (ProcessDefinitionEntity) (((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(enabledProcessDefinition.getId()));
        Map<String, String> sqlCondition = new HashMap<>();
        sqlCondition.put("processDefinitionId", enabledProcessDefinition.getId());
        sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
        //存放查询单子条件的节点顺序集合
        List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(sqlCondition);
        //存放查询单子条件的节点操作权限集合
        List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(enabledProcessDefinition.getId());

        Set<String> ticketSet = new HashSet<>(Arrays.asList(ticketIds.split(",")));
        List<String> ticketIdsList = new ArrayList<>();

        int index = 1;
        String currentNodeName = null;
        String currentElementName = null;
        for (String ticket : ticketSet) {
            String message = null;
            boolean success = true;
            //当前步骤单子的计算完成结果（也是最终结果）
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            //当前需要走的顺线<Transition对象,当前需要走的顺线>
            Map<PvmTransition, BpmnSequenceExtend> pvmTransitionAndSequenceExtendMap = new HashMap<>();

            //所有单子的总数，用来排除单子不足100的情况
            int size = ticketSet.size();
            //余数
            int tip = size % 100;
            int quotient = size / 100;

            ticketIdsList.add("'" + ticket + "'");

            if (size <= 100) {
                //如果本次单子数量和单子总数相同，说明处理的是单子总数范围内的情况
                if (ticketIdsList.size() == size) {

                } else if ((index > quotient && ticketIdsList.size() == tip)) {
                    //整批处理完后，剩余不足100的单子已全部加入

                } else {
                    continue;
                }//未满足上面的条件时跳过，满足时进入下面的方法操作
                long batchQueryWaitTask_beginTime = System.currentTimeMillis();
                BatchQueryWaitTaskList(currentNodeName, currentElementName, userId, ticketIdsList, taskService, sumQueryWaitTask, sumGetDestinationNode, sumBatchQueryWaitTask,
                        enabledProcessDefinitionEntity, processDefinitionEntity, sequenceExtendsByBatTraAndPdIdList,
                        sequenceIdentityByPdIdList, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, pvmTransitionAndSequenceExtendMap, variablesMap, bpmnBatchTransition,
                        repositoryService, runtimeService, context, factory, bpmnBatchCompleteResult,
                        message, success, isReturnNextNodeInfo, destinationNodeAndOldWaitingTaskListOfMap, batchCompleteResultList);
                long batchQueryWaitTask_endTime = System.currentTimeMillis();
                sumBatchQueryWaitTask += batchQueryWaitTask_endTime - batchQueryWaitTask_beginTime;
            }else if (size > 100) {
                //每满100个单子处理一批
                if (index <= quotient && ticketIdsList.size() == 100) {
                    long batchQueryWaitTask_beginTime = System.currentTimeMillis();
                    BatchQueryWaitTaskList(currentNodeName, currentElementName, userId, ticketIdsList, taskService, sumQueryWaitTask, sumGetDestinationNode, sumBatchQueryWaitTask,
                            enabledProcessDefinitionEntity, processDefinitionEntity, sequenceExtendsByBatTraAndPdIdList,
                            sequenceIdentityByPdIdList, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, pvmTransitionAndSequenceExtendMap, variablesMap, bpmnBatchTransition,
                            repositoryService, runtimeService, context, factory, bpmnBatchCompleteResult,
                            message, success, isReturnNextNodeInfo, destinationNodeAndOldWaitingTaskListOfMap, batchCompleteResultList);
                    long batchQueryWaitTask_endTime = System.currentTimeMillis();
                    sumBatchQueryWaitTask += batchQueryWaitTask_endTime - batchQueryWaitTask_beginTime;
                    index++;
                    ticketIdsList = new ArrayList<>();
                } else if (index > quotient && ticketIdsList.size() == tip) {
                    long batchQueryWaitTask_beginTime = System.currentTimeMillis();
                    BatchQueryWaitTaskList(currentNodeName, currentElementName, userId, ticketIdsList, taskService, sumQueryWaitTask, sumGetDestinationNode, sumBatchQueryWaitTask,
                            enabledProcessDefinitionEntity, processDefinitionEntity, sequenceExtendsByBatTraAndPdIdList,
                            sequenceIdentityByPdIdList, sequenceExtendsByBatTraAndPdIdListEnable, sequenceIdentityByPdIdListEnable, pvmTransitionAndSequenceExtendMap, variablesMap, bpmnBatchTransition,
                            repositoryService, runtimeService, context, factory, bpmnBatchCompleteResult,
                            message, success, isReturnNextNodeInfo, destinationNodeAndOldWaitingTaskListOfMap, batchCompleteResultList);
                    long batchQueryWaitTask_endTime = System.currentTimeMillis();
                    sumBatchQueryWaitTask += batchQueryWaitTask_endTime - batchQueryWaitTask_beginTime;
                }
            }
        }
        //批量完成单子
        Set<PvmActivity> destinationNodeSet = destinationNodeAndOldWaitingTaskListOfMap.keySet();
        for (Iterator<PvmActivity> it = destinationNodeSet.iterator(); it.hasNext(); ) {
            List<String> candidateUserIds = new ArrayList<>();
            List<String> candidateGroupIds = new ArrayList<>();
            boolean finishProcess = false;
            PvmActivity destinationNode = it.next();
            if (!destinationNode.getId().startsWith("endevent")) {//非结束
                //可以和一个节点计算出的processor一样
                if (variablesMap.containsKey("bpmnCandidateUsers") || variablesMap.containsKey("bpmnCandidateGroups")) {
                    if (variablesMap.containsKey("bpmnCandidateUsers")) {
                        String bpmnCandidateUsers = (String) variablesMap.get("bpmnCandidateUsers");
                        candidateUserIds = Arrays.asList(bpmnCandidateUsers.split(","));
                    }
                    if (variablesMap.containsKey("bpmnCandidateGroups")) {
                        String bpmnCandidateGroups = (String) variablesMap.get("bpmnCandidateGroups");
                        candidateGroupIds = Arrays.asList(bpmnCandidateGroups.split(","));
                    }
                } else {
                    TaskDefinition td = (TaskDefinition) destinationNode.getProperty("taskDefinition");
                    Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
                    if (candidateGroupIdExpressions != null && candidateGroupIdExpressions.size() > 0) {
                        for (Expression expression : candidateGroupIdExpressions) {
                            candidateGroupIds.add(expression.getExpressionText());
                        }
                    }
                    Task oldWaitingTask = destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode).get(0);
                    Map<String, Object> map = new HashMap<>();
                    map.put("processDefinitionId", oldWaitingTask.getProcessDefinitionId());
                    map.put("taskKey", destinationNode.getId());
                    BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                    candidateUserIds = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),
                            bpmnTaskExtend.getProcessorExpression(),
                            oldWaitingTask.getProcessInstanceId(), oldWaitingTask.getId(),
                            "", destinationNode.getId(), userId);
                }
            } else
                finishProcess = true;
            long beginTime = System.currentTimeMillis();
            batchcomplete(userId, destinationNode, destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode), candidateUserIds, candidateGroupIds, variablesMap, bpmnBatchTransition, finishProcess);
            long endTime = System.currentTimeMillis();
            sumBatchcomplete += endTime - beginTime;
        }
        //打印统计耗时
        System.out.println("===============查询所有单据待办任务和获取目标节点信息耗时：" + sumBatchQueryWaitTask + " 毫秒！");
        System.out.println("===============批量完成待办任务操作表耗时：" + sumBatchcomplete + " 毫秒！");

        processResult.setSuccess(true);
        processResult.setResult(batchCompleteResultList);
        return processResult;
    }

}
