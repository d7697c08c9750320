package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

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
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;


	/**
	 * 一步到底方法
	 * @param bpmnType
	 * @param ticketId
	 * @return
	 * @throws BpmnException 
	 */
	public ProcessResult<List<BpmnBatchCompleteResult>> executeOneStepCompleteProcess(
			String bpmnType, String ticketId) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		List<BpmnBatchCompleteResult> batchCompleteResults = new ArrayList<BpmnBatchCompleteResult>();
		BpmnBatchCompleteResult batchCompleteResult = new BpmnBatchCompleteResult();
		ProcessInstance processInstance = null;
		// 根据业务流程类型和业务流水号得到流程实例，查出task来
		processInstance = getProInstance(bpmnType, ticketId);
		RepositoryService repositoryService = processEngine
				.getRepositoryService();
		ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) repositoryService
				.getProcessDefinition(processInstance.getProcessDefinitionId());
		List<ActivityImpl> activities = processDefinitionEntity.getActivities();
	// 流程是否已到结束状态
		boolean isEnd = true;
		// Queried once before the loop, so an error result reports the task the instance stood on
		// at the start, not the one that raised the exception.
		Task currentTask = processEngine.getTaskService().createTaskQuery()
				.processDefinitionId(processDefinitionEntity.getId())
				.processInstanceBusinessKey(ticketId).singleResult();
		// 结束的task
		Task task = null;
		// Each pass completes every open task of the instance and then looks the instance up
		// again. The loop ends normally only when the lookup returns null, i.e. the instance is no
		// longer running. Then isEnd stays true and task holds the last completed task.
		while (null != processInstance) {
			try {
				// 处理流程节点
				task = executeProcess(processInstance, activities);
				// A null task means the instance had no open task matching a process activity, so
				// it is treated as stopped at a point this method cannot advance.
				if (null != task) {
					// 查找当前流程，判断当前流程是否结束
					processInstance = getProInstance(bpmnType, ticketId);
				} else {
					isEnd = false;// 流程没有结束
					break;
				}
			} catch (BpmnException e) {
				//组织返回结果
				batchCompleteResult.setSuccess(false);
				batchCompleteResult.setTicketId(ticketId);
				batchCompleteResult.setCode(e.getCode());
				pr.setSuccess(false);
				batchCompleteResult.setTaskKey(currentTask.getTaskDefinitionKey());
				batchCompleteResult.setTaskName(currentTask.getName());
				batchCompleteResult.setMessage(currentTask.getDescription());
				pr.setCode(e.getCode());
				batchCompleteResult.setMessage("任务" + e.getMessage());
				batchCompleteResults.add(batchCompleteResult);
				pr.setResult(batchCompleteResults);
				pr.setMessage(e.getMessage());
				isEnd = false;// 流程没有结束
				break;
			}
		}
		// The end node is taken as the target of the default flow of the last completed task.
		if (isEnd) {
			PvmActivity findActivity = processDefinitionEntity.findActivity(task
					.getTaskDefinitionKey());
			// The "default" property holds the id of the activity's default sequence flow.
			String defaultFlow = (String) findActivity.getProperty("default");
			List<PvmTransition> outgoingTransitions = findActivity
					.getOutgoingTransitions();
			PvmActivity endDestination = null;
			for (PvmTransition pvmTransition : outgoingTransitions) {
				if (pvmTransition.getId().equals(defaultFlow)) {
					endDestination = pvmTransition.getDestination();
				}
			}
			// If the default flow id matches no outgoing transition, the call fails with no result
			// list or code set.
			if (endDestination != null) {
				// 返回成功信息
				batchCompleteResult.setDescription((String) endDestination
						.getProperty("documentation"));
				batchCompleteResult.setTaskName((String) endDestination
						.getProperty("name"));
				batchCompleteResult.setTaskKey(endDestination.getId());
				batchCompleteResult.setCode("一步到底流程流转成功");
				batchCompleteResult.setSuccess(true);
				batchCompleteResult.setTicketId(ticketId);
				batchCompleteResult.setMessage("一步到底流程流转成功");
				batchCompleteResults.add(batchCompleteResult);
				pr.setResult(batchCompleteResults);
				pr.setCode("一步到底流程流转成功");
				pr.setMessage("一步到底流程流转成功");
				pr.setSuccess(true);
			} else {
				pr.setSuccess(false);
			}
		}
		return pr;
	}

	/**
	 * 一步到底流程
	 * 
	 *      流程流转逻辑
	 *      1.判断是否有分支流程
	 *      2.获取流程当前所在环节，根据默认流转线往下流转
	 *      3.判断当前任务的处理人，是否有历史审批人，有的话，则设置当前审批人是历史的审批人，否则设置流程启动人为当前节点的处理人，流转
	 *      4.判断下个环节是自动环节还是手动环节，自动环节则继续根据默认流转线向下一个节点流转，重复3,4,  人工环节则结束这个方法
	 * @throws BpmnException 
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> oneStepComplete(
			BpmnExecutionInfo bpmnExecutionInfo) throws BpmnException {
		// 1.获取当前的默认流转线
		// 2.获取流程当前所在环节，根据默认流转线往回找，找到当前所在环节。
		// 3.根据这一步的获取的流转线的key，查找对应的流转线，判断是否有分支流程
		ProcessResult<List<BpmnBatchCompleteResult>> pr = null;
		/** 一、判断是不是总流程 **/
		List<BpmnProcess> list = unifyService.queryBpmnProcess(bpmnExecutionInfo).getResult();
		// A null list gives BPM_00040. A list of any size other than one is handled as branch
		// processes.
		if (list != null ) {
			// true:总流程或者分支流程
			if(list.size() != 1){
				//分支流程流转起来
				ProcessInstance processInstance = getProInstance(bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo.getTicketId());
				ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition)processEngine.getRepositoryService().getProcessDefinition(processInstance.getProcessDefinitionId());
				List<ActivityImpl> activities = processDefinitionEntity.getActivities();
				boolean isDefaultFlow = false;
				// Only the first process whose id equals some activity's default flow is run. If
				// none matches, pr stays null.
				for(BpmnProcess bpmnProcess:list){
					if(isDefaultFlow){
						break;
					}else{
						for(ActivityImpl activity : activities){
							Object defaultFlow = activity.getProperty("default");
							if(bpmnProcess.getId().equals(defaultFlow)){
								isDefaultFlow =true;
								pr = runOneStepCompleteProcess(bpmnExecutionInfo, bpmnProcess);
								break;
							}
						}
					}
				}
			}else{
				//流转一步到底
				pr = runOneStepCompleteProcess(bpmnExecutionInfo, list.get(0));
			}
		} else {
			pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
			pr.setSuccess(false);
			pr.setResult(null);
			pr.setCode("BPM_00040");
			pr.setMessage("没有查到流程选项");
		}
		return pr;
	}

	//-------------------------------------------------一步到底流程公共方法--------------------------------------
	/**
	 * 根据流程类型和工单号获取该业务所属的流程
	 * 
	 * @param bpmnType
	 * @param ticketId
	 * @return
	 */
	public ProcessInstance getProInstance(String bpmnType, String ticketId) {
		ProcessInstance processInstance = null;
		RuntimeService runtimeService = processEngine.getRuntimeService();
		RepositoryService repositoryService = processEngine
				.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService
				.createProcessDefinitionQuery();
		List<ProcessDefinition> processDefinitions = processDefinitionQuery
				.processDefinitionCategory(bpmnType).list();
		ProcessInstanceQuery processInstanceQuery = runtimeService
				.createProcessInstanceQuery();
		processInstanceQuery = processInstanceQuery
				.processInstanceBusinessKey(ticketId);
		for (ProcessDefinition processDefinition : processDefinitions) {
			// The same query is reused. Each pass sets the definition id filter while the business
			// key filter stays. The first definition in list order that has a running instance
			// wins, and the result is null if none does.
			processInstance = processInstanceQuery.processDefinitionId(
					processDefinition.getId()).singleResult();
			if (processInstance != null) {
				break;
			}
		}
		return processInstance;
	}

	/**
	 * 根据流程所处的环节获取任务，并判断任务处理人是否有效,并同意流转
	 * 
	 * @param processInstance
	 * @param activities
	 * @return
	 * @throws BpmnException 
	 */
	public Task executeProcess(ProcessInstance processInstance,
			List<ActivityImpl> activities) throws BpmnException {
		TaskService taskService = processEngine.getTaskService();
		Task requiredTask = null;
		List<Task> taskList = taskService.createTaskQuery()
				.processInstanceId(processInstance.getId()).list();
		for (Task task : taskList) {
			String defaultFlow = "";
			List<PvmTransition> transitionList = null;

			for (ActivityImpl activity : activities) {
				if (task.getTaskDefinitionKey().equals(activity.getId())) {
					defaultFlow = (String) activity.getProperty("default");
					transitionList = activity.getOutgoingTransitions();
					// The last task in the list that matches an activity is returned. It is null
					// when the instance has no open tasks.
					requiredTask = task;
				}
			}
			// This throws before the current task is completed, but tasks earlier in the list may
			// already have been completed.
			if (StringUtils.isBlank(defaultFlow)) {
				throw new BpmnException("BPM_00022",task.getTaskDefinitionKey() + "一步到底任务没有设置默认连线");
				
			}
			if(StringUtils.isNotBlank(defaultFlow)){
				if(transitionList.size()>1){
					// 只保留默认连线
					List<PvmTransition> preDelTraList = new ArrayList<PvmTransition>();
					for(PvmTransition pvmTransition : transitionList){
						if(!defaultFlow.equals(pvmTransition.getId())){
							preDelTraList.add(pvmTransition);
						}
					}
					// Non-default outgoing transitions are removed so that completing the task can
					// leave only along the default flow.
					transitionList.removeAll(preDelTraList);
				}
			}
			if(null == transitionList || transitionList.size()==0){
				throw new BpmnException("BPM_00023",task.getTaskDefinitionKey() + "一步到底任务默认连线设置错误");
			}
			Set<User> userSet = this.getTaskCandidate(task.getId());
			List<String> userList = new ArrayList<String>();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("processDefinitionId", task.getProcessDefinitionId());
			map.put("taskKey", task.getTaskDefinitionKey());
			BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
					.selectTaskExtendByProDefIdAndTaskKey(map);
			
			/* 查询审批记录 */
			List<HistoricTaskInstance> list=processEngine.getHistoryService().createHistoricTaskInstanceQuery()
                  .processInstanceId(processInstance.getProcessInstanceId())
                  .finished()
                  .orderByHistoricTaskInstanceEndTime().desc()
                  .list();
			// This is the assignee of the most recently finished task, or an empty string when
			// none has finished. It is passed on to the processor lookup.
			String hisTaskAssignee="";
			if(list!=null && list.size()>0){
				hisTaskAssignee=list.get(0).getAssignee();
			}
			// Without an extension record for this definition and task key, userList stays empty.
			if (bpmnTaskExtend != null) {	
				userList = candidateUsersService.getNodeProcessor(
						bpmnTaskExtend.getProcessor(),
						bpmnTaskExtend.getProcessorExpression(),
						task.getProcessInstanceId(), task.getId(),
						processInstance.getBusinessKey(),
						task.getTaskDefinitionKey(),hisTaskAssignee);
			}
			// Completion needs at least one resolved candidate user, at least one configured
			// processor, or the task key "startevent_userTask". Anything else gives BPM_00021.
			if (!(((userSet != null) && (userSet.size() > 0)
							|| ((userList != null) && (userList.size() > 0)) || ("startevent_userTask"
							.equals(task.getTaskDefinitionKey()))))) {
				throw new BpmnException("BPM_00021","一步到底没有设置候选人或者候选组");
			} else {
				String canUserId = "";
				// The assignee is chosen in this order: a candidate user, then the first
				// configured processor, then the user who started the instance. Taking element 0
				// of a HashSet picks no defined user when several are present.
				if ((userSet != null) && (userSet.size() > 0)) {
					User user = (User) userSet.toArray()[0];
					canUserId = user.getId();
				} else if ((userList != null) && (userList.size() > 0)) {
					canUserId = (String) userList.get(0);
				} else {
					HistoricProcessInstance singleResult = processEngine.getHistoryService()
							.createHistoricProcessInstanceQuery()
							.processInstanceId(processInstance.getId())
							.processInstanceBusinessKey(
									processInstance.getBusinessKey())
							.singleResult();
					canUserId = singleResult.getStartUserId();
				}
				// Claiming first gives the task an assignee before it completes. A later pass
				// reads that assignee back from history as hisTaskAssignee.
				taskService.claim(task.getId(), canUserId);
				taskService.complete(task.getId());
			}
		}
		return requiredTask;
	}

	/**
	 * 获取候选人
	 * 
	 * @param taskId
	 * @return
	 */
	private Set<User> getTaskCandidate(String taskId) {
		Set<User> users = new HashSet<User>();
		TaskService taskService = processEngine.getTaskService();
		IdentityService identityService = processEngine.getIdentityService();
		// Users come from direct user links and from all members of linked groups. User ids with
		// no identity record are skipped.
		List identityLinkList = taskService.getIdentityLinksForTask(taskId);
		if (identityLinkList != null && identityLinkList.size() > 0) {
			for (Iterator iterator = identityLinkList.iterator(); iterator
					.hasNext();) {
				IdentityLink identityLink = (IdentityLink) iterator.next();
				if (identityLink.getUserId() != null) {
					User user = getUser(identityLink.getUserId());
					if (user != null) {
						users.add(user);
					}
				}
				if (identityLink.getGroupId() != null) {
					List<User> userList = identityService.createUserQuery()
							.memberOfGroup(identityLink.getGroupId()).list();
					if (userList != null && userList.size() > 0) {
						users.addAll(userList);
					}
				}
			}
		}
		return users;
	}

	/**
	 * 获取用户
	 * 
	 * @param userId
	 * @return
	 */
	private User getUser(String userId) {
		IdentityService identityService = processEngine.getIdentityService();
		User user = identityService.createUserQuery().userId(userId)
				.singleResult();
		return user;
	}

	
	
	/**
	 * 批量或一步到底提交流程时启动的调用，如果需要进行参数的传递，
	 * @param bpmnExecutionInfo
	 * @return
	 */
	private Map<String, Object> queryStartBpmnParam(
			BpmnExecutionInfo bpmnExecutionInfo) {
		Map<String, Object> param = new HashMap<String, Object>();
		queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
		return param;
	}
	
	/**拼装流程启动时参数，目前不做处理
	 * @param variable
	 * @param param
	 */
	public void queryBpmnParam(String variable,Map<String, Object> param){
	}

	/**
	 * 参数校验
	 * 
	 * @param userId
	 * @param bpmnType
	 * @param ticketIds
	 * @return
	 */
	private ProcessResult<List<BpmnBatchCompleteResult>> validateParam(String userId,
			String bpmnType, String ticketIds) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		// 校验用户ID是否为空
		if (userId == null || userId.length() < 1 || userId.equals("null")) {
			pr.setCode("BPM_0004");
			pr.setMessage("参数userId为空");
			pr.setSuccess(false);
			return pr;
		}
		// 校验业务流程类型是否为空
		if (bpmnType == null || bpmnType.length() < 1
				|| bpmnType.equals("null")) {
			pr.setCode("BPM_0005");
			pr.setMessage("参数bpmnType为空");
			pr.setSuccess(false);
			return pr;
		}
		// 校验业务流水号是否为空
		if (ticketIds == null || ticketIds.length() < 1
				|| ticketIds.equals("null")) {
			pr.setCode("BPM_0007");
			pr.setMessage("批量处理工单号为空");
			pr.setSuccess(false);
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * 新增节点候选组、候选人
	 * @param taskId 节点任务id
	 * @param groupIds 候选组ID[如果有多个使用英文,分隔]
	 * @param userIds 候选人ID[如果有多个使用英文,分隔]
	 * @param isDelete 是否先删除原有候选信息
	 */
	@Override
	public ProcessResult<String> modifyTaskWaitingTransactorByTaskId(String taskId,String groupIds,String userIds, boolean isDelete) {
		ProcessResult<String> pr = new ProcessResult<String>();
		TaskServiceImpl taskService = (TaskServiceImpl) processEngine.getTaskService();
		// Splitting "" gives [""], which has length 1, so the empty-string checks below are what
		// detect "no ids". For example, "a,b" gives ["a","b"].
		String[] groupIdArr = groupIds.split(",");
		String[] userIdArr = userIds.split(",");
		
		
		// Deletion runs before the emptiness check. With isDelete and both lists empty, existing
		// candidates are removed and BPM_00054 is still returned.
		if(isDelete){
			//删除原有节点候选组信息
			bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(taskId);
			//删除原有节点历史候选组信息
			bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(taskId);
		}
		// 有参数传值——否则不更新任何信息
		if((groupIdArr.length > 0 && !("").equals(groupIds)) || (userIdArr.length > 0 && !("").equals(userIds))){
			//添加新设定的候选组
			if(groupIdArr.length > 0 && !("").equals(groupIds)){
				for (String groupId : groupIdArr) {
					taskService.addCandidateGroup(taskId, groupId);
				}
			}
			//添加新增的候选人
			if(userIdArr.length > 0 && !("").equals(userIds)){
				for (String userId : userIdArr) {
					taskService.addCandidateUser(taskId, userId);
				}
			}
			pr.setMessage("处理人设置成功！");
			pr.setSuccess(true);
		}else{
			pr.setCode("BPM_00054");
			pr.setMessage("任务节点没有设置候选组或者候选人");
			pr.setSuccess(false);
		}
		return pr;
	}
	
}
