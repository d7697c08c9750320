package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.dao.BpmnDelegateDao;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnCountersignDao;
import com.hq.bpmn.processinstance.dao.BpmnDelegateDetailDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.unify.service.FreeBpmnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.ProcessDefinitionImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FreeBpmnServiceImpl implements FreeBpmnService {
	@Autowired
	private ProcessEngine processEngine;
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
	private BpmnCountersignDao bpmnCountersignDao;
	@Autowired
	private BpmnDelegateDetailDao bpmnDelegateDetailDao;
	@Autowired
	private BpmnDelegateDao bpmnDelegateDao;

	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchRevokeAfterTargetNodeInfo(
			String userId, String bpmnType, String ticketIds, String variable) {
		long huoqudangqianyonghudaibanrenwu = 0;
		long huoqulishiyibanrenwu = 0;
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()){
			return pr;
		}
		boolean isRevoke = false;// 流程实例是否可撤销
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		String[] tickets = ticketIds.split(",");
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		HistoryService historyService = processEngine.getHistoryService();
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
		for(String ticketId : tickets){
			isRevoke = false;
			// 业务ID下正在运行的流程实例
			ProcessInstance pi = null;
			ProcessDefinitionEntity pde = null;
			BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
			ProcessInstanceQuery piQueryByBusinessKey = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);
			for(ProcessDefinition processDefinition:pdList){
				pi = piQueryByBusinessKey.processDefinitionId(processDefinition.getId()).singleResult();
				if(pi != null){
					pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pi.getProcessDefinitionId());
					break;
				}
			}
			if(pi != null){
				ActivityImpl currentTaskActivityImpl = null;
				ActivityImpl historyTaskActivityImpl = null;
				long sa = System.currentTimeMillis();
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);// 业务ID下，流程实例中的待办任务
				long ea = System.currentTimeMillis();
				huoqudangqianyonghudaibanrenwu += ea - sa;
				currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());// 当前任务节点
					long sb = System.currentTimeMillis();
					List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(pi.getId()).taskAssignee(userId).orderByHistoricTaskInstanceEndTime().desc().list();// 业务ID下，流程实例中当前用户的历史已办任务
					long eb = System.currentTimeMillis();
					huoqulishiyibanrenwu += eb - sb;
					if(historyTaskList != null && !historyTaskList.isEmpty()){
						List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();// 获取当前任务节点流入口
						for(HistoricTaskInstance historicTaskInstance : historyTaskList){// 遍历流程中当前用户的历史已办任务
							for(PvmTransition pvmTransition : incomingTransitions){// 遍历当前任务节点流入口
								if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){// 历史已办任务出现在当前节点的流入口中
									BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
									bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());
									bpmnTaskExtend.setTaskKey(historicTaskInstance.getTaskDefinitionKey());
									bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
									if(bpmnTaskExtend.isToBeRevoked()){// 历史已办任务配置了可撤销
										historyTaskActivityImpl = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
										break;
									}
								}
							}
							if(historyTaskActivityImpl != null)
								break;
						}
						if(historyTaskActivityImpl != null){// 流程实例中当前用户的历史已办任务存在可撤销节点
							BpmnBatchCompleteResult bpmnBatchCompleteResult1 = new BpmnBatchCompleteResult();
							bpmnBatchCompleteResult1.setDescription((String) historyTaskActivityImpl.getProperty("documentation"));
							bpmnBatchCompleteResult1.setTicketId(ticketId);
							bpmnBatchCompleteResult1.setTaskKey(historyTaskActivityImpl.getId());
							bpmnBatchCompleteResult1.setTaskName((String) historyTaskActivityImpl.getProperty("name"));
							bpmnBatchCompleteResult1.setSuccess(true);
							resultList.add(bpmnBatchCompleteResult1);
						}else{// 流程实例中当前用户的历史已办任务不存在可撤销节点
							isRevoke = true;
						}
					}else{// 流程实例中当前用户无历史已办任务，不可撤销
						isRevoke = true;
					}
			}else{// 根据businessKey获取不到流程实例，根据流程实例检查不到撤销权限
				isRevoke = true;
			}
			
			if(isRevoke && ticketId != null && !"".equals(ticketId)){
				bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00015");
				bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
				resultList.add(bpmnBatchCompleteResult);
			}
		}
		System.out.println("========================================================================");
		System.out.println("获取当前用户的待办任务，耗时： "+huoqudangqianyonghudaibanrenwu+" 毫秒！");
		System.out.println("获取历史已办任务，耗时： "+huoqulishiyibanrenwu+" 毫秒！");
		System.out.println("========================================================================");
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> queryBatchReturnAfterTargetNodeInfo(
			String userId, String bpmnType, String ticketIds, String variable) {
		long huoquldangqianyonghudedaibanrenwu = 0;
		long huoqulishiyibanrenwu = 0;
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()){
			return pr;
		}
		boolean isReturn = false;
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
	    String[] tickets = ticketIds.split(",");
	    RepositoryService repositoryService = processEngine.getRepositoryService();
	    RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
	    RuntimeService runtimeService = processEngine.getRuntimeService();
	    TaskService taskService = processEngine.getTaskService();
	    HistoryService historyService = processEngine.getHistoryService();
	    IdentityService identityService = processEngine.getIdentityService();
	    List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
	    for(String ticketId : tickets){
	    	isReturn = false;
	    	// 业务ID下正在运行的流程实例
	    	ProcessInstance pi = null;
			ProcessDefinitionEntity pde = null;
	    	BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
	    	ProcessInstanceQuery piQueryByBusinessKey = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);
	    	for(ProcessDefinition processDefinition:pdList){
				pi = piQueryByBusinessKey.processDefinitionId(processDefinition.getId()).singleResult();
				if(pi != null){
					pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pi.getProcessDefinitionId());
	    			break;
	    		}
	    	}
			if(pi != null){
				boolean isCandidateUserToCurrentTask = false;
				ActivityImpl currentTaskActivityImpl = null;
				ActivityImpl historyTaskActivityImpl = null;
				long sa = System.currentTimeMillis();
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);// 业务ID下，流程实例中的待办任务
				long ea = System.currentTimeMillis();
				huoquldangqianyonghudedaibanrenwu += ea - sa;
				List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(currentTask.getId());// BPM任务候选用户
				for(IdentityLink identityLink : identityLinksForTask){// 遍历当前任务候选用户
					if(identityLink.getUserId() != null && userId.equals(identityLink.getUserId())){// 判断任务候选用户ID是否存在且是当前用户ID
						isCandidateUserToCurrentTask = true;
						break;
					}else if(identityLink.getGroupId() != null){// 通过任务候选用户组取用户
						List<User> userList = identityService.createUserQuery().memberOfGroup(identityLink.getGroupId()).list();// 用户组下的用户
						for(User user : userList){// 遍历用户组下的用户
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
				BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
				bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());
				bpmnTaskExtend.setTaskKey(currentTask.getTaskDefinitionKey());
				bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
				if(bpmnTaskExtend.isToBeReturned() && isCandidateUserToCurrentTask){// 当前节点配置了可退回且当前用户为候选用户
					currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
					long sb = System.currentTimeMillis();
					List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(pi.getId()).finished().orderByHistoricTaskInstanceEndTime().desc().list();// 业务ID下，流程实例中的历史已办任务
					long eb = System.currentTimeMillis();
					huoqulishiyibanrenwu += eb - sb;
					if(historyTaskList != null && !historyTaskList.isEmpty()){
						List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();// 获取当前任务节点流入口
						for(HistoricTaskInstance historicTaskInstance : historyTaskList){// 遍历流程中的历史已办任务
							for(PvmTransition pvmTransition : incomingTransitions){// 遍历当前任务节点流入口
								if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){// 历史已办任务出现在当前节点的流入口中
									historyTaskActivityImpl = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
									break;
								}
							}
							if(historyTaskActivityImpl != null)
								break;
						}
						if(historyTaskActivityImpl != null){// 当前节点流入口中存在历史已办任务
							BpmnBatchCompleteResult bpmnBatchCompleteResult1 = new BpmnBatchCompleteResult();
							bpmnBatchCompleteResult1.setDescription((String) historyTaskActivityImpl.getProperty("documentation"));
							bpmnBatchCompleteResult1.setTicketId(ticketId);
							bpmnBatchCompleteResult1.setTaskKey(historyTaskActivityImpl.getId());
							bpmnBatchCompleteResult1.setTaskName((String) historyTaskActivityImpl.getProperty("name"));
							bpmnBatchCompleteResult1.setSuccess(true);
							resultList.add(bpmnBatchCompleteResult1);
						}else{// 当前节点流入口中不存在历史已办任务
							isReturn = true;
						}
					}else{// 流程实例中无历史已办任务，不可退回
						isReturn = true;
					}
				}else{// 当前节点没有配置可退回或当前用户不是候选用户
					isReturn = true;
				}
			}else{// 根据businessKey获取不到流程实例，根据流程实例检查不到退回权限
				isReturn = true;
			}
			if(isReturn && ticketId != null && !"".equals(ticketId)){
				bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00016");
				bpmnBatchCompleteResult.setMessage("流程实例无退回权限");
				resultList.add(bpmnBatchCompleteResult);
			}
	    }
	    System.out.println("========================================================================");
		System.out.println("获取当前用户的待办任务，耗时： "+huoquldangqianyonghudedaibanrenwu+" 毫秒！");
		System.out.println("获取历史已办任务，耗时： "+huoqulishiyibanrenwu+" 毫秒！");
		System.out.println("========================================================================");
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * 
	 * <p>
	 * Description:获取被委托人id
	 * </p>
	 * 
	 * @param userIds
	 * @param ticketId
	 * @param bpmnType
	 * @param taskId
	 * @throws BpmnException
	 */
	@Override
	public ProcessResult<String> queryDelegateToUserIds(String userIds, String ticketId,
			String bpmnType, String taskId) throws BpmnException {
		ProcessResult<String> pr = new ProcessResult<String>();
		String toUserIds = "";
		Task task = processEngine.getTaskService().createTaskQuery().taskId(taskId).singleResult();
		Date startTime = task.getCreateTime();
		String[] userId = userIds.split(",");
		for(String user : userId){
			// 规则委托
			BpmnDelegate bpmnDelegate = new BpmnDelegate();
			bpmnDelegate.setUserId(user);
			bpmnDelegate.setBpmnType(bpmnType);
			bpmnDelegate.setStartTime(startTime);
			BpmnDelegate bpmnDelegate2 = new BpmnDelegate();
			bpmnDelegate2 = bpmnDelegateDao.selectBpmnDelegateByTypeAndUserIdAndTime(bpmnDelegate);
			if(bpmnDelegate2 != null){
				toUserIds = toUserIds + bpmnDelegate2.getToUserId() + ",";
			}
			// 委托详情
			BpmnDelegateDetail bpmnDelegateDetail = new BpmnDelegateDetail();
			bpmnDelegateDetail.setUserId(user);
			bpmnDelegateDetail.setBpmnType(bpmnType);
			bpmnDelegateDetail.setTaskId(taskId);
			BpmnDelegateDetail bpmnDelegateDetail2 = new BpmnDelegateDetail();
			bpmnDelegateDetail2 = bpmnDelegateDetailDao.getDelegateDetailByTypeAndUserIdAndTime(bpmnDelegateDetail);
			if(bpmnDelegateDetail2 != null){
				toUserIds = toUserIds + bpmnDelegateDetail2.getToUserId() + ",";
			}
		}
		
		List<String> toUserIdList = new ArrayList<String>();
		toUserIdList = Arrays.asList(toUserIds.split(","));
		Set<String> set = new HashSet<String>(toUserIdList);
		toUserIdList = new ArrayList<String>(set);
		toUserIds = StringUtils.join(toUserIdList.toArray(), ",");
		pr.setSuccess(true);
		pr.setResult(toUserIds);
		
		return pr;
	}
	/**
	 * 
	 * <p>
	 * Description:获取当前用户所有待处理的内部会签任务
	 * </p>
	 * 
	 * @param param
	 * @return
	 */
	@Override
	public List<BpmnCountersign> selectWaitingInnerCountersignByStartUid(
			Map<String, Object> param) {
		return bpmnCountersignDao.selectHiInnerCountersignByTaskIdAndStartUserId(param);
	}
	/**
	 * 
	 * <p>
	 * Description:流程结束接口
	 * </p>
	 * 
	 * @param taskId
	 * @param userId
	 */
	@Override
	public void handleEnd(String taskId, String userId) {
		try {
		    ActivityImpl endActivity = findActivitiImpl(taskId, "end");
		   
		    commitProcess(taskId, null,  endActivity.getId(), userId);
	    } catch (Exception e) {
		    e.printStackTrace();
		 }
     }	
	/**
	 * 提交任务，指定节点时转向该节点
	* @param taskId
	* @param variables
	* @param activityId
	 * @param userId 
	* @throws Exception
	*/
	private void commitProcess(String taskId, Map<String, Object> variables,
	                           String activityId, String userId) throws Exception {
	    if (variables == null) {
	        variables = new HashMap<String, Object>();
	    }	
	    // 跳转节点为空，默认提交操作
	    if (activityId == null) {
	    	processEngine.getTaskService().complete(taskId, variables);
	    } else {// 流程转向操作
			turnTransition(taskId, activityId, variables, userId);
	    }
	}
	/**
	 * 流程转向操作
	 * @param taskId
	 * @param activityId
	 * @param variables
	 * @param userId 
	 * @throws Exception
	 */
	private void turnTransition(String taskId, String activityId,
	                            Map<String, Object> variables, String userId) throws Exception {
	    // 当前节点
	    ActivityImpl currActivity = findActivitiImpl(taskId, null);
	    // 清空所有流向
	    List<PvmTransition> oriPvmTransitionList = clearTransition(currActivity);
	    // 创建新流向
	    String replace = UUID.randomUUID().toString().replace("-", "");
		TransitionImpl newTransition = currActivity.createOutgoingTransition(replace);
	    // 目标节点
	    ActivityImpl pointActivity = findActivitiImpl(taskId, activityId);
	    // 设置新流向的目标节点
		newTransition.setDestination(pointActivity);		
		TaskService taskService = processEngine.getTaskService();
		taskService.setAssignee(taskId, userId);
	    // 执行转向任务
	    if(variables != null && variables.size()!=0){
	    	taskService.complete(taskId, variables);
	    } else {
	    	taskService.complete(taskId);
		}
	    // 删除目标节点新流入
	    pointActivity.getIncomingTransitions().remove(newTransition);	    
	    // 还原以前流向
	    restoreTransition(currActivity, oriPvmTransitionList);
	}
	 /**
	  * 清空指定节点所有流向,并返回原节点流向
	  * @param activityImpl 节点
	  * @return 节点流向集合
	  */
	private List<PvmTransition> clearTransition(ActivityImpl activityImpl) {
		// 存储当前节点所有流向临时变量
		List<PvmTransition> oriPvmTransitionList = new ArrayList<PvmTransition>();
	    // 获取当前节点所有流向，存储到临时变量，然后清空
	    List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();
	    for (PvmTransition pvmTransition : pvmTransitionList) {
	        oriPvmTransitionList.add(pvmTransition);
	    }
	    pvmTransitionList.clear();	    
	    return oriPvmTransitionList;
	}	
	 /**
	  * 还原指定节点流向
	  * @param activityImpl 节点
	  * @param oriPvmTransitionList 原有节点流向集合
	  */
	private void restoreTransition(ActivityImpl activityImpl, List<PvmTransition> oriPvmTransitionList) {
	    // 清空现有流向
	    List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();
		pvmTransitionList.clear();
	    // 还原以前流向
	    for (PvmTransition pvmTransition : oriPvmTransitionList) {
	        pvmTransitionList.add(pvmTransition);
	    }
	}
   /**
    * 根据任务ID的到流程定义
    * @param taskId
    */
	private ProcessDefinitionEntity findProcessDefinitionEntityByTaskId(String taskId) throws Exception{
		// 取得流程定义
		ProcessDefinitionEntity processDefinition = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine.getRepositoryService())
			.getDeployedProcessDefinition(findTaskById(taskId).getProcessDefinitionId());
		if (processDefinition == null) {
			throw new Exception("无流程定义信息");
		}
		return processDefinition;
	}
	/**
	* 依据任务Id获取任务实例
	* @param taskId
	*      任务Id
	* @return 任务实例
	*/
	private TaskEntity findTaskById(String taskId) throws Exception {
		TaskEntity task = (TaskEntity) processEngine.getTaskService().createTaskQuery().taskId(taskId).singleResult();
		if (task == null) {
			throw new Exception("任务实例未找到！");
		}
		return task;
	}

	/**
	 * 当前节点 或者 （activityId 指定跳转节点） 流程节点配置
	 * @param taskId 任务Id
	 * @param activityId 指定节点Id
	 * @return
	 * @throws Exception
	 */
	private ActivityImpl findActivitiImpl(String taskId, String activityId) throws Exception {
	    ProcessDefinitionEntity processDefinition = findProcessDefinitionEntityByTaskId(taskId);
	    // 获取当前活动节点ID
	    if (activityId == null) {
	        activityId = findTaskById(taskId).getTaskDefinitionKey();
	    }	 
	    // 根据流程定义，获取该流程实例的结束节点
	    if (activityId.toUpperCase().equals("END")) {
	        for (ActivityImpl activityImpl : processDefinition.getActivities()) {
	           List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();	
	           if (pvmTransitionList.isEmpty()) {
	                return activityImpl;
	            }
	        }
	    }
	    // 根据节点ID，获取对应的活动节点
	    ActivityImpl activityImpl = ((ProcessDefinitionImpl) processDefinition).findActivity(activityId);

        return activityImpl;	
	}
}
