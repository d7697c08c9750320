package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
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
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService{

	@Autowired
	protected ProcessEngine processEngine;
	@Autowired
	protected BpmnSequenceExtendDao bpmnSequenceExtendDao;
	@Autowired
	@Qualifier("processInstanceServiceImpl")
	private ProcessInstanceService processInstanceService;
	@Autowired
	private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;
	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;

	//查询批量处理后的目标节点信息
	private ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(String userId, String bpmnType, 
			Map<String,List<TicketVariable>> ticketVariableMap, final String bpmnBatchTransition, boolean isContainSuccessInfo) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		List<BpmnBatchCompleteResult> list = new ArrayList<BpmnBatchCompleteResult>();
		//获取流程定义(正确的)
		ProcessDefinitionQuery processDefinitionQuery = processEngine.getRepositoryService()
				.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
		if(processDefinitionQuery.count() < 1){
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		ProcessDefinition processDefinition = processDefinitionQuery.singleResult();
		if(processDefinition == null){
			pr.setCode("BPM_0003");
			pr.setMessage("该流程类型无启用流程版本");
			pr.setSuccess(false);
			return pr;
		}
		//连接线为空时，返回各工单最近完成的任务
		if("".equals(bpmnBatchTransition)){
			HistoryService historyService = processEngine.getHistoryService();
			Set<String> keySet = ticketVariableMap.keySet();
			for (String businessKey : keySet) {
				
				List<HistoricTaskInstance> list2 = historyService
						.createHistoricTaskInstanceQuery().processDefinitionId(processDefinition.getId())
						.processInstanceBusinessKey(businessKey).finished().orderByHistoricTaskInstanceEndTime().desc() .list();
				
				if(list2.size() != 0 && !list2.isEmpty()){
					//通过order按照结束时间排序，list2的第零个元素就是工单的最新结束时间
					BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
					bpmnBatchCompleteResult.setDescription(list2.get(0).getDescription());
					bpmnBatchCompleteResult.setTicketId(businessKey);
					bpmnBatchCompleteResult.setTaskKey(list2.get(0).getTaskDefinitionKey());
					bpmnBatchCompleteResult.setTaskName(list2.get(0).getName());
					bpmnBatchCompleteResult.setSuccess(true);
					list.add(bpmnBatchCompleteResult);
				}}
			pr.setResult(list);
			if(list.size() == 0 || list.isEmpty()){
				pr.setSuccess(false);
			}else{
			pr.setSuccess(true);
			}
			return pr;
		}
		//参数合法性校验，如果合法进入后续环节，否则返回失败
		pr = validateParam(userId, bpmnType, ticketVariableMap, bpmnBatchTransition);
		if(!pr.isSuccess()){
			return pr;
		}
		//查询出流程定义中对应批量处理连接线连接线关系
		Map<String,String> seqparam = new HashMap<String, String>();
		seqparam.put("processDefinitionId", processDefinition.getId());
		seqparam.put("bathCompleteVariable", bpmnBatchTransition);
		List<BpmnSequenceExtend> bpmnSequenceExtends = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(seqparam);
		if(bpmnSequenceExtends.size() < 1){
			pr.setCode("BPM_0008");
			pr.setMessage("流程定义无对应连接线");
			pr.setSuccess(false);
			return pr;
		}
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("bpmnType", bpmnType);
		param.put("userId", userId);
		
		//待办数据查询及过滤"可存在权限外情况"
		Set<String> ticketIdsSet = ticketVariableMap.keySet();
		List<String> ticketIdList = new ArrayList<String>(ticketIdsSet);
		ticketIdsSet = this.transformToThousandTicketIds(ticketIdList);		
		param.put("ticketIds", ticketIdsSet);
		List<Map<String,Object>> waitingTaskList = bpmnInfomationDeskServiceDao.selectWaitingTasksByTickets(param);

		this.filterOutOfPrivilege(list, waitingTaskList, ticketVariableMap.keySet());		
		
		
		TaskService taskService = processEngine.getTaskService();
		TaskQuery taskQuery = taskService.createTaskQuery();
		//处理Tickets
		for (Map<String, Object> waitingTask : waitingTaskList) {
			
			Map<String,Object> variables = new HashMap<String,Object>();
			String ticketId = (String)waitingTask.get("BUSINESSKEY");
			String taskId = (String)waitingTask.get("TASKID");
			Task task = taskQuery.taskId(taskId).singleResult();
			//获取待办任务出口数据
			List<BpmnSequenceExtend> taskOutSequenceExtendList = this.queryTaskOutSequenceExtend(task, bpmnSequenceExtends);
			if(taskOutSequenceExtendList.size() > 0){ 
				//设置任务处理人
				taskService.setAssignee(task.getId(), userId);
				this.queryExecutionBpmnParam(variables, taskOutSequenceExtendList.get(0), ticketVariableMap.get(ticketId));
				RuntimeService runtimeService = processEngine.getRuntimeService();
				ExecutionQuery executionQuery = runtimeService.createExecutionQuery().executionId(task.getExecutionId());
		        Execution execution = executionQuery.singleResult();
		        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)processEngine.getRepositoryService();
		        ReadOnlyProcessDefinition processDefinitionEntity = repositoryService.getDeployedProcessDefinition(task.getProcessDefinitionId());
		        PvmActivity pvmActivity = processDefinitionEntity.findActivity(execution.getActivityId());
		        Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
		        //修改流程变量
				variables2.putAll(variables);
				//对应流程定义连接线获取链接
		        String sequenceId = taskOutSequenceExtendList.get(0).getSequenceKey();
		        // 获取当前工作流节点出去的分支
				List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
				
				for (PvmTransition pvmTransition : pvmTransitionList) {
					// 获取流程定义对应连接线的判断条件，然后获取出口连接线
					String conditionText = (String) pvmTransition.getProperty("conditionText");
					ExpressionFactory factory = new ExpressionFactoryImpl();
					SimpleContext context = new SimpleContext();

					// 先判断连接线取值表达式
					if (null == conditionText || "".equals(conditionText)) {
						continue;
					}

					// 设置变量的时候兼容变量的大小写
					if (!variables2.isEmpty() && variables2.size() > 0) {
						Iterator<String> iterator = variables2.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							Object obj = variables2.get(key);
							if (null != obj) {
								context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
								if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
									if (!key.toLowerCase().equals(key)) {
										context.setVariable(key.toLowerCase(),
												factory.createValueExpression(obj, obj.getClass()));
									}
									if (!key.toUpperCase().equals(key)) {
										context.setVariable(key.toUpperCase(),
												factory.createValueExpression(obj, obj.getClass()));
									}
								}
							}
						}
					}
					try {
						ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
						if ((Boolean) e.getValue(context) == false) {
							continue;
						}
						sequenceId = pvmTransition.getId();
						break;
					} catch (Exception e) {
						continue;
					}
				}
		        PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(sequenceId);
		        ActivityImpl destinationPvmActivity = (ActivityImpl)pvmTransition.getDestination();
		        
		        BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
		        bpmnBatchCompleteResult.setDescription((String)destinationPvmActivity.getProperty("documentation"));
		        bpmnBatchCompleteResult.setTicketId(ticketId);
		        bpmnBatchCompleteResult.setTaskKey(destinationPvmActivity.getId());
		        bpmnBatchCompleteResult.setTaskName((String)destinationPvmActivity.getProperty("name"));
		        bpmnBatchCompleteResult.setSuccess(true);
		        list.add(bpmnBatchCompleteResult);
			}else{
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00014");
				bpmnBatchCompleteResult.setMessage("流程实例无处理权限");
				list.add(bpmnBatchCompleteResult);
			}
			
		}
		pr.setResult(list);
		pr.setSuccess(true);
		return pr;
	}
	
	//tickets超过1000时，分批拼接成多条语句处理
	private Set<String> transformToThousandTicketIds(List<String> ticketList){
		Set<String> thousandTicketIdSet = new HashSet<String>();
		StringBuilder builder = new StringBuilder();
		if(ticketList.size() > 1000){
			for(int i=0;i<1000;i++){
				builder.append("'");
				builder.append(String.valueOf(ticketList.get(i)).replace("'", "''"));
				builder.append("',");
			}
			thousandTicketIdSet.addAll(this.transformToThousandTicketIds(ticketList.subList(1000, ticketList.size())));;
		}else{
			for(int i=0;i<ticketList.size();i++){
				builder.append("'");
				builder.append(String.valueOf(ticketList.get(i)).replace("'", "''"));
				builder.append("',");
			}
		}
		thousandTicketIdSet.add(builder.substring(0, builder.length()-1));
		return thousandTicketIdSet;
	}
	
	//待办数据查询及过滤"可存在权限外情况"
	private void filterOutOfPrivilege(List<BpmnBatchCompleteResult> list,
			List<Map<String, Object>> waitingTaskList, Set<String> ticketIds) {
		for (String ticketId : ticketIds) {
			boolean isOutOfPrivilege = true;
			for (Map<String, Object> waitingTask : waitingTaskList) {
				if(ticketId.equals(waitingTask.get("BUSINESSKEY"))){
					isOutOfPrivilege = false;
					break;
				}
			}
			if(isOutOfPrivilege){
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00014");
				bpmnBatchCompleteResult.setMessage("流程实例无处理权限");
				list.add(bpmnBatchCompleteResult);
			}
		}
	}
	
	private ProcessResult<List<BpmnBatchCompleteResult>> validateParam(String userId, String bpmnType, 
			Map<String,List<TicketVariable>> ticketVariableMap, final String bpmnBatchTransition){
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		if(userId != null && userId.length() >= 1 && !userId.equals("null")){
			if(bpmnType != null && bpmnType.length() >= 1 && !bpmnType.equals("null")){
				if(ticketVariableMap.keySet().size() < 1){
					pr.setCode("BPM_0007");
					pr.setMessage("批量处理工单号为空");
					pr.setSuccess(false);
					return pr;
				}else{
					if(bpmnBatchTransition == null || bpmnBatchTransition.length() < 1 || bpmnBatchTransition.equals("null")){
						pr.setCode("BPM_0006");
						pr.setMessage("参数bpmnBatchTransition为空");
						pr.setSuccess(false);
						return pr;
					}
				}
			}else{
				pr.setCode("BPM_0005");
				pr.setMessage("参数bpmnType为空");
				pr.setSuccess(false);
				return pr;
			}
		}else{
			pr.setCode("BPM_0004");
			pr.setMessage("参数userId为空");
			pr.setSuccess(false);
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
	
	//包含下一环节任务信息
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask_old(
			BpmnExecutionInfo bpmnExecutionInfo, final String bpmnBatchTransition) {
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String tickets = bpmnExecutionInfo.getTicketId();
		List<TicketVariable> batchTicketVariables = null;
		if(bpmnExecutionInfo.getVariable() != null && bpmnExecutionInfo.getVariable().length() > 0 && !bpmnExecutionInfo.getVariable().equals("null")){
			JSONArray jsonArray = JSONArray.fromObject(bpmnExecutionInfo.getVariable());
			TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray,TicketVariable.class);
			batchTicketVariables = Arrays.asList(array);
		}
		Map<String,List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
		for (String tiecket : tickets.split(",")) {
			ticketVariableMap.put(tiecket, batchTicketVariables);
		}
		ProcessResult<List<BpmnBatchCompleteResult>> pr = this.
				batchCompleteBpmnTask(userId, bpmnType, ticketVariableMap, bpmnBatchTransition, true);
		return pr;
	}
	
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTaskWithNextTask(
			BpmnExecutionInfo bpmnExecutionInfo, final String bpmnBatchTransition) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		pr = this.batchCompleteBpmnTask_optimize1(bpmnExecutionInfo, bpmnBatchTransition, true);
		return pr;
	}
	
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo(
			BpmnExecutionInfo bpmnExecutionInfo, final String bpmnBatchTransition) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = this.queryBatchCompleteAfterTargetNodeInfo_optimize(bpmnExecutionInfo, bpmnBatchTransition, true);
		return pr;
	}

	private ProcessResult<List<BpmnBatchCompleteResult>> queryBatchCompleteAfterTargetNodeInfo_old(BpmnExecutionInfo bpmnExecutionInfo,
			String bpmnBatchTransition) {
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String tickets = bpmnExecutionInfo.getTicketId();
		List<TicketVariable> batchTicketVariables = null;
		if(bpmnExecutionInfo.getVariable() != null && bpmnExecutionInfo.getVariable().length() > 0 && !bpmnExecutionInfo.getVariable().equals("null")){
			JSONArray jsonArray = JSONArray.fromObject(bpmnExecutionInfo.getVariable());
			TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray,TicketVariable.class);
			batchTicketVariables = Arrays.asList(array);
		}
		Map<String,List<TicketVariable>> ticketVariableMap = new HashMap<String, List<TicketVariable>>();
		for (String tiecket : tickets.split(",")) {
			ticketVariableMap.put(tiecket, batchTicketVariables);
		}
		ProcessResult<List<BpmnBatchCompleteResult>> pr = this.
				queryBatchCompleteAfterTargetNodeInfo(userId, bpmnType, ticketVariableMap, bpmnBatchTransition, true);
		return pr;
	}
	
	//流程变量设置，非主流程变量直接用Map就行,流程引擎自动转化
	private void queryExecutionBpmnParam(Map<String,Object> variables, BpmnSequenceExtend bpmnSequenceExtend, List<TicketVariable> ticketVariables){
		variables.put("bpmnTransitionId", bpmnSequenceExtend.getSequenceKey());
    	this.queryBpmnParam(variables, bpmnSequenceExtend, ticketVariables);
	}
	
	protected void queryBpmnParam(Map<String,Object> variables, BpmnSequenceExtend bpmnSequenceExtend, 
			List<TicketVariable> ticketVariables){
	}
	
	protected List<BpmnSequenceExtend> queryTaskOutSequenceExtend(Task task,List<BpmnSequenceExtend> bpmnSequenceExtends){
		List<BpmnSequenceExtend> list = new ArrayList<BpmnSequenceExtend>();
		BpmnProcess bpmnProcess = new BpmnProcess();
		bpmnProcess.setTaskId(task.getId());
		bpmnProcess.setProcessDefinitionId(task.getProcessDefinitionId());
		PvmActivity pvmActivity = processInstanceService.queryCurrentPvmActivity(bpmnProcess);
		List<PvmTransition> pvmTransitions = pvmActivity.getOutgoingTransitions();
		for (PvmTransition pvmTransition : pvmTransitions) {
			for (BpmnSequenceExtend sequenceExtend : bpmnSequenceExtends) {
				if(pvmTransition.getId().equals(sequenceExtend.getSequenceKey())){
					list.add(sequenceExtend);
					break;
				}
			}
		}
		return list;
	}

	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTaskByUser(String userId) {
		ProcessResult<List<BpmnTicket>> pr=new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> hisTasks = bpmnInfomationDeskServiceDao.selectHisTasksByUser(userId);
		pr.setResult(hisTasks);
		pr.setSuccess(true);
		pr.setMessage("根据用户查询已办成功");
		return pr;
	}
	@Override
	public ProcessResult<List<BpmnTicket>> queryHisTasksAndCreateProcessByUser(String userId) {
		ProcessResult<List<BpmnTicket>> pr=new ProcessResult<List<BpmnTicket>>();
		List<BpmnTicket> hisTasks = bpmnInfomationDeskServiceDao.selectHisTasksAndCreateProcessByUser(userId);
		pr.setResult(hisTasks);
		pr.setSuccess(true);
		pr.setMessage("根据用户查询已办成功");
		return pr;
	}
	@Override
	public ProcessResult<String> queryHisTasksAndCreateProcessByUserSql(String userId) {
		ProcessResult<String> pr=new ProcessResult<String>();
		String selectHisTasksAndCreateProcessByUserSql = bpmnInfomationDeskServiceDao.selectHisTasksAndCreateProcessByUserSql(userId);
		pr.setResult(selectHisTasksAndCreateProcessByUserSql);
		pr.setSuccess(true);
		pr.setMessage("获取根据用户查询已办任务sql成功");
		return pr;
	}

}
