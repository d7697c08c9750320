package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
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
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Moves running process instances back to earlier nodes by jumping the engine's execution directly
 * to a chosen activity.
 */
@Service
public class FreeBpmnServiceImpl implements FreeBpmnService {

	@Autowired
	private ProcessEngine processEngine;
	@Autowired
	private UnifyService unifyService;
	@Autowired
	private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;
	
	@Autowired
	private BpmnActHiProcinstDao bpmnActHiProcinstDao;

	
	/**
	 * Sends the instance for the ticket back to its start activity, assigning the start user as
	 * the destination user. Any exception is printed and the method then returns null.
	 */
	@Override
	public ProcessResult<String> changeBpmnToStartTask(BpmnExecutionInfo bpmnExecutionInfo){
		ProcessResult<String> pr = null;
		try{
			RepositoryService repositoryService = processEngine.getRepositoryService();
			List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
			ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
			processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			String processInstaceId = "";
			ProcessInstance processInstance = null;
			for(ProcessDefinition processDefinition : processDefinitions){
				// The query object is reused, so each call replaces the definition id while
				// keeping the business key. The first definition with a matching running instance
				// wins.
				processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
				if(processInstance != null){
					processInstaceId = processInstance.getId();
					break;
				}
			}
			//第一个节点
			HistoricProcessInstance historicProcessInstance = processEngine.getHistoryService().createHistoricProcessInstanceQuery().processInstanceId(processInstaceId).singleResult();
		
			String startUserId = historicProcessInstance.getStartUserId();
			String startId = historicProcessInstance.getStartActivityId();
			// The jump target is the start activity recorded in the instance history.
			bpmnExecutionInfo.setDestinationKey(startId);
			//当前待办
			TaskService taskService = processEngine.getTaskService();
			List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstaceId).list();
			String taskId = "";
			// Only the first active task is used, and its assignee becomes the acting user. If
			// there are no tasks, taskId stays empty.
			for(Task task : taskList){
				taskId = task.getId();
				bpmnExecutionInfo.setUserId(task.getAssignee());
				break;
			}
			pr = changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, startUserId, taskId, true);
			return pr;
		}catch(Exception e){
			e.printStackTrace();
		}
		return pr;
	}
	
	
	/**
	 * Revokes each comma-separated ticket to the most recently completed predecessor node the user
	 * handled, where that node is flagged as revocable. Suspended instances are instead
	 * reactivated and their history rewritten. Each ticket gets its own entry in the result list.
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(String userId, String bpmnType, String ticketIds, String variable) {
		
		//为了统计性能所用
		long huoqudangqianyonghudedaiban = 0;
		long huoqulishirenwu = 0;
		long jiexiliuchengbianliang = 0;
		long zhixingqianzhidongzuo = 0;
		long dangqianrenwutianjianjiabianliang = 0;
		long dangqianrenwutianjiachuliren = 0;
		long liuchengtiaozhuandaochexiaohoumubiaojiedian = 0;
		long liuchengchexiaohoudedangqiandaibanrenwu = 0;
		long chexiaohoudangqianrenwuyichubianliang = 0;
		long chexiaohoudangqianrenwutianjialocalbianliang = 0;
		long chexiaohougeidangqianrenwutianjiahouxuanchuliren = 0;
		
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);//校验参数userId, bpmnType, ticketIds
		if(!pr.isSuccess()) {
			return pr;
		}
		boolean isRevoke = false;
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		
		// split drops trailing empty strings but keeps inner ones. For example, "a,,b," gives "a",
		// "" and "b".
		String[] tickets = ticketIds.split(",");
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		HistoryService historyService = processEngine.getHistoryService();
		
		ActivitiHelper activitiHelper = new ActivitiHelper();
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		if(processDefinitionQueryByCategory.count() < 1){//校验流程定义(直接返回错误信息)
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		
		// singleResult expects the filter to leave exactly one definition. The count check only
		// guarantees at least one.
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		
		// Querying by key rather than definition id finds instances of every deployed version of
		// this key. That is why the definition is resolved per instance below.
		ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery().processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
		ProcessInstance pi = null;//当前同一个流程定义 所有流程实例
		ProcessDefinitionEntity pde = null;//当前流程实例的 流程定义
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;//连续相同 的禁用或非最新版本 流程定义
		
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();

		List<String> taskIds = new ArrayList<String>();
		List<Map<String, Object>> listMap = new ArrayList<Map<String,Object>>();
		
		for(String ticketId : tickets){//循环流程id
			isRevoke = false;
			
			BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();

			// The same query object gets a new business key each iteration, so only one running
			// instance may match each ticket.
			pi = (ProcessInstance) piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
			if(pi != null && !pi.isSuspended()){//当前流程实例 非挂起状态
				
				if(pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())){//从最新版本 已部署的流程定义 获取 当前流程实例的 流程定义
					pde = pdeOfEnabledOrLatestVersion;
				}else{//从历史版本 已部署的流程定义 获取 当前流程实例的 流程定义(连续查询 相同流程版本 只get一次)
					// Caches the last non-current definition. Consecutive tickets on the same old
					// version load it only once.
					if(pdeOfDisableAndOldVersion == null || (pdeOfDisableAndOldVersion != null && !pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))){
						pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pi.getProcessDefinitionId());
					}
					pde = pdeOfDisableAndOldVersion;
				}
				
				ActivityImpl currentTaskActivityImpl = null;
				ActivityImpl historyTaskActivityImpl = null;
				//当前节点的任务
				long sa =System.currentTimeMillis();
				
				// Uses the first active task. The instance must have at least one, since get(0)
				// throws on an empty list.
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);//如果当前任务未挂起 获取任务
				long ea = System.currentTimeMillis();
				huoqudangqianyonghudedaiban = huoqudangqianyonghudedaiban+(ea-sa);
				
				currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());//当前任务的 任务节点
				
				//查询历史任务
				long sb =System.currentTimeMillis();
				// Only tasks this user completed are considered, newest end time first, so the
				// most recent eligible node is chosen.
				List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(pi.getId()).taskAssignee(userId).taskDeleteReason("completed").orderByHistoricTaskInstanceEndTime().desc().list();
				long eb = System.currentTimeMillis();
				huoqulishirenwu = huoqulishirenwu+(eb-sb);
				if(historyTaskList != null && !historyTaskList.isEmpty()){
					
					List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
					
					TASK:
						for(HistoricTaskInstance historicTaskInstance : historyTaskList){ //循环历史任务
							// A target must be a direct source of a transition into the current
							// node. The first revocable match ends both loops.
							for(PvmTransition pvmTransition : incomingTransitions){//获取当前任务节点的所有前置节点（只要有一个前置节点的行为有效 就不考虑其他的）
								if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){									
									// bpmnTaskExtend acts as a one-entry cache across tickets,
									// keyed by definition id and task key. The DAO is queried only
									// when either key changes, and its result replaces the object.
									if(bpmnTaskExtend.getProcessDefinitionId() == null || bpmnTaskExtend.getTaskKey() == null || !(currentTask.getProcessDefinitionId().equals(bpmnTaskExtend.getProcessDefinitionId())) || !(historicTaskInstance.getTaskDefinitionKey().equals(bpmnTaskExtend.getTaskKey()))){
										bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());//流程定义标识
										bpmnTaskExtend.setTaskKey(historicTaskInstance.getTaskDefinitionKey());//节点key
										bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);//获取节点的扩展属性
									}
									if(bpmnTaskExtend.isToBeRevoked()){//回退/撤销标识
										historyTaskActivityImpl = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());//该已办任务对应的节点
										break TASK;
									}
								}
							}
						}
					// With no revocable predecessor, the ticket falls through to the BPM_00015
					// result.
					if(historyTaskActivityImpl != null){
						Map<String, Object> variables = new HashMap<String, Object>();
						
						long sc =System.currentTimeMillis();
						unifyService.queryBpmnParam(variable, variables);
						long ec = System.currentTimeMillis();
						jiexiliuchengbianliang = jiexiliuchengbianliang+(ec-sc);
						
						// This marker is visible to the pre-action and the jump. It is removed
						// from the new task afterwards.
						variables.put("bpmnToRevokedVariable", true);//当前任务真正撤销标识
						
						long sd =System.currentTimeMillis();
						unifyService.executionPreAction(variables, taskService, userId, currentTask.getProcessInstanceId(), currentTask.getId());//执行前置动作
						long ed = System.currentTimeMillis();
						zhixingqianzhidongzuo = zhixingqianzhidongzuo+(ed-sd);
						
						long se =System.currentTimeMillis();
						taskService.setVariables(currentTask.getId(), variables);//添加流程变量
						long ee = System.currentTimeMillis();
						dangqianrenwutianjianjiabianliang = dangqianrenwutianjianjiabianliang+(ee-se);
						
						long sf =System.currentTimeMillis();
						// The current task is assigned to the revoking user before it is left by
						// the jump.
						taskService.setAssignee(currentTask.getId(), userId);//指定待办任务处理人
						long ef = System.currentTimeMillis();
						dangqianrenwutianjiachuliren = dangqianrenwutianjiachuliren+(ef-sf);
						
						//核心逻辑： 根据目标节点对象跳转
						CommandExecutor cmdExecutor = ((TaskServiceImpl) taskService).getCommandExecutor();
						
						long sg =System.currentTimeMillis();
						// The jump runs as a command through the task service's executor. The
						// current node is left with a complete event rather than a delete.
						cmdExecutor.execute(new JumpTaskCmd(
								currentTask.getExecutionId(),
								historyTaskActivityImpl, //跳转的目标节点
								variables,
								currentTaskActivityImpl,
								JumpTaskCmd.EVENTNAME_COMPLETE)); //以完成事件离开当前节点
						long eg = System.currentTimeMillis();
						liuchengtiaozhuandaochexiaohoumubiaojiedian = liuchengtiaozhuandaochexiaohoumubiaojiedian+(eg-sg);
						
						//*****************************具体任务撤销后  当前节点的待办任务 开始
						//已跳转的任务每1000个一组，最后统一批量更新历史任务
						if(taskIds.size() == 1000) {
							Map<String, Object> map  = new HashMap<String, Object>();
							map.put("assignee", userId);
							map.put("taskIds", taskIds);
							map.put("endTime", new Date());//完成时间
							listMap.add(map);
							taskIds = new ArrayList<String>();
						}
						taskIds.add(currentTask.getId());
						// The last partial group is queued only when the ticket being handled
						// equals the final entry of the list.
						if(ticketId.equals(tickets[tickets.length-1])){
							Map<String, Object> map  = new HashMap<String, Object>();
							map.put("assignee", userId);
							map.put("taskIds", taskIds);
							map.put("endTime", new Date());//完成时间
							listMap.add(map);
						}
						//*****************************具体任务撤销后  当前节点的待办任务 结束
						
						long sh =System.currentTimeMillis();
						// The target node must now hold a task, since get(0) throws on an empty
						// list.
						Task currentRevokeTask = taskService.createTaskQuery().processInstanceId(currentTask.getProcessInstanceId()).taskDefinitionKey(historyTaskActivityImpl.getId()).list().get(0);//撤销到哪个 节点 就查询 该节点的 待办任务
						long eh = System.currentTimeMillis();
						liuchengchexiaohoudedangqiandaibanrenwu = liuchengchexiaohoudedangqiandaibanrenwu+(eh-sh);					
						
							if(currentRevokeTask != null){
								
								taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");//移除修改的待办任务的 流程变量
								
								//记录撤销 成功的 流程实例结果
								bpmnBatchCompleteResult.setTicketId(ticketId);
								bpmnBatchCompleteResult.setSuccess(true);
								bpmnBatchCompleteResult.setTaskKey(currentRevokeTask.getTaskDefinitionKey());//撤销到哪个 节点 就查询 该节点的 待办任务
								bpmnBatchCompleteResult.setTaskName(currentRevokeTask.getName());
								bpmnBatchCompleteResult.setDescription(currentRevokeTask.getDescription());
								
								resultList.add(bpmnBatchCompleteResult);
							}
							Map<String, Object> var = new HashMap<String, Object>();
							var.put("task_type_001", "4");//该任务 已撤销
							
							long si =System.currentTimeMillis();
							taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");//移除修改的待办任务的 流程变量
							long ei = System.currentTimeMillis();
							chexiaohoudangqianrenwuyichubianliang = chexiaohoudangqianrenwuyichubianliang+(ei-si);
							
							long sk =System.currentTimeMillis();
							taskService.setVariablesLocal(currentRevokeTask.getId(), var);
							long ek = System.currentTimeMillis();
							chexiaohoudangqianrenwutianjialocalbianliang = chexiaohoudangqianrenwutianjialocalbianliang+(ek-sk);
							
							long st =System.currentTimeMillis();
							// The revoking user is made a candidate of the task it was sent back
							// to.
							taskService.addCandidateUser(currentRevokeTask.getId(), userId);
							long et = System.currentTimeMillis();
							chexiaohougeidangqianrenwutianjiahouxuanchuliren = chexiaohougeidangqianrenwutianjiahouxuanchuliren+(et-st);
					}else{
						isRevoke = true;//撤销标识为true
					}	
				}else {
					isRevoke = true;//撤销标识为true
				}
			}else if (pi != null && pi.isSuspended()) {
				//当前流程是挂起状态
				runtimeService.activateProcessInstanceById(pi.getProcessInstanceId());
				
				// The suspended branch reactivates the instance first, then rewrites activity
				// history, task history, end-event rows and process history in that order.
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("userId", "");
				paramMap.put("piId", pi.getProcessInstanceId());
				paramMap.put("endTime", "");
				paramMap.put("deleteReason", "");
				paramMap.put("actId", "");
				
				try {
					bpmnActHiProcinstDao.updateHiActToPretendFinishProcess(paramMap);
					bpmnActHiProcinstDao.updateHiTaskToPretendFinishProcess(paramMap);
					bpmnActHiProcinstDao.deleteHiActEndEventInfoByPiId(pi.getProcessInstanceId());
					bpmnActHiProcinstDao.updateHiProcInstToCancelPretendFinishProcess(paramMap);
					pr.setSuccess(true);
				} catch (Exception e) {
					// A SQL failure records BPM_00036 for this ticket but still goes on to read
					// the reactivated task.
					pr.setMessage(e.getMessage());
					bpmnBatchCompleteResult.setCode("BPM_00036");
					bpmnBatchCompleteResult.setMessage("执行sql异常");
					resultList.add(bpmnBatchCompleteResult);
					pr.setResult(resultList);
				}

				// The reactivated instance must have at least one task, since get(0) throws on an
				// empty list.
				Task currentRevokeTask = taskService.createTaskQuery().processInstanceId(pi.getProcessInstanceId()).list().get(0);//激活后 该流程实例的 待办任务
				if(currentRevokeTask != null){
					
					//记录撤销 成功的 流程实例结果
					bpmnBatchCompleteResult.setTicketId(ticketId);
					bpmnBatchCompleteResult.setSuccess(true);
					bpmnBatchCompleteResult.setTaskKey(currentRevokeTask.getTaskDefinitionKey());
					bpmnBatchCompleteResult.setTaskName(currentRevokeTask.getName());
					bpmnBatchCompleteResult.setDescription(currentRevokeTask.getDescription());
					
					resultList.add(bpmnBatchCompleteResult);
				}
			}else {
				isRevoke = true;//撤销标识为true
			}
			
			if(isRevoke){
				// Empty ticket tokens, such as one from "a,,b", produce no result entry.
				if(ticketId != null && !"".equals(ticketId)) {
					bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
					bpmnBatchCompleteResult.setTicketId(ticketId);
					bpmnBatchCompleteResult.setSuccess(false);
					bpmnBatchCompleteResult.setCode("BPM_00015");
					bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
					resultList.add(bpmnBatchCompleteResult);
				}
			}
		} 
		
		// Historic task rows are updated after all tickets are processed, with one DAO call per
		// group of at most 1000 ids.
		if(listMap != null && listMap.size()>0) {
			for(Map<String, Object> map : listMap) {
				bpmnActIdentityLinkEntityDao.batchUpdateHistoricTaskInstanceByTaskIds(map);
			}
		}
		
		System.out.println("========================================================================");
		System.out.println("获取当前用户的待办任务，耗时： "+huoqudangqianyonghudedaiban+" 毫秒！");
		System.out.println("获取历史已办任务，耗时： "+huoqulishirenwu+" 毫秒！");
		System.out.println("将传进来的流程变量进行封装，耗时： "+jiexiliuchengbianliang+" 毫秒！");
		System.out.println("执行前置动作，耗时： "+zhixingqianzhidongzuo+" 毫秒！");
		System.out.println("添加当前节点待办任务的流程变量，耗时： "+dangqianrenwutianjianjiabianliang+" 毫秒！");
		System.out.println("给当前节点待办任务添加处理人，耗时： "+dangqianrenwutianjiachuliren+" 毫秒！");
		System.out.println("执行撤销动作，耗时： "+liuchengtiaozhuandaochexiaohoumubiaojiedian+" 毫秒！");
		System.out.println("查询节点撤销后当前节点待办任务，耗时： "+liuchengchexiaohoudedangqiandaibanrenwu+" 毫秒！");
		System.out.println("撤销后移除流程变量，耗时： "+chexiaohoudangqianrenwuyichubianliang+" 毫秒！");
		System.out.println("撤销后添加当前节点待办任务作用域内的流程变量，耗时： "+chexiaohoudangqianrenwutianjialocalbianliang+" 毫秒！");
		System.out.println("给撤销后的当前节点的待办任务添加候选人，耗时： "+chexiaohougeidangqianrenwutianjiahouxuanchuliren+" 毫秒！");
		System.out.println("========================================================================");
		
		// Overall success is always true here. Per-ticket outcomes are carried in the result list.
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}

}
