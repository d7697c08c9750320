/*
 * Implements process-instance operations over the Activiti engine and custom DAOs, wrapping each
 * outcome in a ProcessResult. Listing queries pass through BpmnProcInstDao and report success only
 * for a non-empty list. Candidate lookups read a task's assignee and identity links, expand
 * candidate groups into their members and resolve display names through the identity service,
 * de-duplicating by user id. The business-key lookup finds a running instance among the
 * definitions of one category and asks CandidateUsersService for configured processors, falling
 * back to the per-task lookup. Suspend, activate and delete act on an instance id through the
 * runtime and history services.
 */
package com.hq.bpmn.extras.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.extras.bean.BpmnProcInst;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.extras.dao.BpmnProcInstDao;
import com.hq.bpmn.extras.service.BpmnProcInstService;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnIdUser;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class BpmnProcInstServiceImpl implements BpmnProcInstService{

	/**
	 * Source of the task, identity, runtime, history and repository services used below.
	 */
	@Autowired
	private ProcessEngine processEngine;
	@Autowired
	private BpmnProcInstDao bpmnProcInstDao;
	/**
	 * Only updateTaskCandidateUserInfo uses it, to clear a task's identity rows before candidates
	 * are added again.
	 */
	@Autowired
	private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
	/**
	 * Supplies the per-activity extension record whose processor settings feed
	 * CandidateUsersService.
	 */
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;
	/**
	 * The qualifier selects the bean named candidateUsersServiceImpl, which turns configured
	 * processors into a list of user ids.
	 */
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;
	/**
	 * 查询流程实例信息（无查询条件）
	 */
	@Override
	public ProcessResult<List<BpmnProcInst>> queryProcInstInfo() {
		ProcessResult<List<BpmnProcInst>> pr = new ProcessResult<List<BpmnProcInst>>();
		List<BpmnProcInst> queryProcInstInfo = this.bpmnProcInstDao.queryProcInstInfo();
		// An empty or null list gives success false with a message and no result, and
		// queryProcInstInfoByQueryCondition below follows the same rule.
		if(queryProcInstInfo!=null&&queryProcInstInfo.size()>0){
			pr.setResult(queryProcInstInfo);
			pr.setSuccess(true);
		}else{
			pr.setMessage("查询不到流程实例数据！");
			pr.setSuccess(false);
		}
		return pr;
	}
	/**
	 * 根据查询条件查询流程实例信息
	 */
	@Override
	public ProcessResult<List<BpmnProcInst>> queryProcInstInfoByQueryCondition(Map<String, Object> conditionParam) {
		ProcessResult<List<BpmnProcInst>> pr = new ProcessResult<List<BpmnProcInst>>();
		List<BpmnProcInst> queryProcInstInfo = this.bpmnProcInstDao.queryProcInstInfoByQueryCondition(conditionParam);
		if(queryProcInstInfo!=null&&queryProcInstInfo.size()>0){
			pr.setResult(queryProcInstInfo);
			pr.setSuccess(true);
		}else{
			pr.setMessage("查询不到流程实例数据！");
			pr.setSuccess(false);
		}
		return pr;
	}
	/**
	 * 根据任务ID查询该任务的候选人
	 */
	@Override
	public ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTaskId(String taskId) {
		// Builds the list in a fixed order: the assignee first, then directly linked candidate
		// users, then members of linked candidate groups, keeping only the first entry per user
		// id. Example: assignee u1, a link to user u1 and a link to group g with members u1 and u2
		// yield [u1, u2].
		ProcessResult<List<BpmnIdGroup>> pr = new ProcessResult<List<BpmnIdGroup>>();
		List<BpmnIdGroup> bpmnIdGroupList = new ArrayList<BpmnIdGroup>();
		Set<String> candidateUserSet = new HashSet<String>();
		Set<String> candidateGroupSet = new HashSet<String>();
		// 获取用户信息
		UserQuery userQuery = processEngine.getIdentityService().createUserQuery();
		// 收回定制任务
		Task task = processEngine.getTaskService().createTaskQuery().taskId(taskId).singleResult();
		// The task must exist, because singleResult returns null for an unknown id and this call
		// would then throw.
		String assignee = task.getAssignee();
		if (assignee != null && !"".equals(assignee) && !candidateUserSet.contains(assignee)) {
			candidateUserSet.add(assignee);// 防止用户出现相同信息
			BpmnIdGroup bpmnIdGroup = new BpmnIdGroup();
			bpmnIdGroup.setId(assignee);
			// userQuery is reused for every lookup, with userId set again before each call. A user
			// found with a non-empty first name is shown by that name, and otherwise the id serves
			// as the name.
			if (userQuery.userId(assignee).list().size() > 0
					&& !"".equals(userQuery.userId(assignee).list().get(0).getFirstName())) {
				bpmnIdGroup.setName(userQuery.userId(assignee).singleResult().getFirstName());
			} else
				bpmnIdGroup.setName(assignee);
			bpmnIdGroupList.add(bpmnIdGroup);
		}
		// 收回候选用户信息
		List<IdentityLink> identityLinksForTask = processEngine.getTaskService().getIdentityLinksForTask(task.getId());
		// Each identity link may carry a group, which is collected for expansion below, or a user,
		// which is added at once if not yet seen.
		for (IdentityLink identityLink : identityLinksForTask) {
			String groupId = identityLink.getGroupId();
			if (groupId != null && !"".equals(groupId))
				candidateGroupSet.add(groupId);
			String userId = identityLink.getUserId();
			if (userId != null && !"".equals(userId) && !candidateUserSet.contains(userId)) {
				candidateUserSet.add(userId);
				BpmnIdGroup bpmnIdGroup = new BpmnIdGroup();
				bpmnIdGroup.setId(userId);
				if (userQuery.userId(userId).list().size() > 0
						&& !"".equals(userQuery.userId(userId).list().get(0).getFirstName())) {
					bpmnIdGroup.setName(userQuery.userId(userId).singleResult().getFirstName());
				} else
					bpmnIdGroup.setName(userId);

				bpmnIdGroupList.add(bpmnIdGroup);
			}
		}

		// 查询候选组成员并返回
		if (candidateGroupSet != null && candidateGroupSet.size() > 0) {
			for (String groupId : candidateGroupSet) {
				// 新建查询，避免沿用上面设置的userId条件
				List<User> list = processEngine.getIdentityService().createUserQuery().memberOfGroup(groupId).list();
				// Group members are named by first name directly, without the id fallback used
				// above.
				for (User user : list) {
					if (!candidateUserSet.contains(user.getId())) {
						candidateUserSet.add(user.getId());
						BpmnIdGroup bpmnIdGroup = new BpmnIdGroup();
						bpmnIdGroup.setId(user.getId());
						bpmnIdGroup.setName(user.getFirstName());
						bpmnIdGroupList.add(bpmnIdGroup);
					}
				}
			}
		}
		// With no assignee, links or group members, success is false and no result is set.
		if(bpmnIdGroupList!=null&&bpmnIdGroupList.size()>0){
			pr.setResult(bpmnIdGroupList);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
		}
		return pr;
	}
	@Override
	public ProcessResult<String> updateTaskCandidateUserInfo(Map<String, Object> conditionParam) {
		// Runs the DAO delete for taskId first, then adds each id from candidateUserIdsStr through
		// the task service, and reports success whenever nothing throws.
		ProcessResult<String> pr = new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		//1.先删除本业务关联的候选人信息
		this.bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId((String)conditionParam.get("taskId"));
		String candidateUserIdsStr = (String)conditionParam.get("candidateUserIdsStr");
		// A null or empty string skips the adding, leaving the task with whatever the delete left
		// behind.
		if(candidateUserIdsStr!=null&&!"".equals(candidateUserIdsStr)&&candidateUserIdsStr.length()>0){
			//2.重新增加此候选人
			JSONArray fromObject = JSONArray.fromObject(candidateUserIdsStr);
	        Object[] array = fromObject.toArray();
	        for (Object object : array) {
				// Each array element is cast to String, so ["u1","u2"] adds u1 and u2, while a
				// non-string element would make the cast throw.
				taskService.addCandidateUser((String)conditionParam.get("taskId"), (String)object);
			}
		}
		pr.setSuccess(true);
		pr.setResult("变更任务候选用户信息成功！");
		return pr;
	}
	/**
	 * 根据流程实例ID及节点信息查询关联的任务Assignee详细信息
	 */
	@Override
	public ProcessResult<List<BpmnIdUser>> queryHiTaskAssigneeInfoByPiIdAndTaskKey(Map<String, Object> conditionParam) {
		ProcessResult<List<BpmnIdUser>> pr = new ProcessResult<List<BpmnIdUser>>();
		List<BpmnIdUser> queryHiTaskAssigneeInfo = this.bpmnProcInstDao.queryHiTaskAssigneeInfoByPiIdAndTaskKey(conditionParam);
		// An empty or null list gives success false with no message, unlike the instance listings
		// above, and queryProcInstAllInfoByCondition behaves the same way.
		if(queryHiTaskAssigneeInfo!=null&&queryHiTaskAssigneeInfo.size()>0){
			pr.setResult(queryHiTaskAssigneeInfo);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
		}
		return pr;
	}
	/**
	 * 根据流程实例ID查询流程实例、任务实例等全部信息
	 */
	@Override
	public ProcessResult<List<BpmnProcInstInfo>> queryProcInstAllInfoByCondition(Map<String, Object> conditionParam) {
		ProcessResult<List<BpmnProcInstInfo>> pr = new ProcessResult<List<BpmnProcInstInfo>>();
		List<BpmnProcInstInfo> result = this.bpmnProcInstDao.queryProcInstAllInfoByCondition(conditionParam);
		if(result!=null&&result.size()>0){
			pr.setResult(result);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
		}
		return pr;
	}
	/**
	 * 冻结流程实例
	 */
	@Override
	public ProcessResult<String> suspendProcInstById(String procInstId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		// Nothing is caught, so an engine exception for this id reaches the caller, and
		// activateProcInstById works the same way.
		runtimeService.suspendProcessInstanceById(procInstId);
		pr.setSuccess(true);
		return pr;
	}
	/**
	 * 激活流程实例
	 */
	@Override
	public ProcessResult<String> activateProcInstById(String procInstId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		runtimeService.activateProcessInstanceById(procInstId);
		pr.setSuccess(true);
		return pr;
	}
	/**
	 * 删除流程实例节点信息
	 */
	@Override
	public ProcessResult<String> deleteProcInstAllInfoByPiId(String piId,boolean isDeleteHiProcInst) {
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		HistoryService historyService = processEngine.getHistoryService();
		TaskService taskService = processEngine.getTaskService();
		// Counts the open tasks of the instance. This happens outside the
		// try, so an engine exception reaches the caller.
		long taskCount = taskService.createTaskQuery().processInstanceId(piId).count();
		try {
			// The runtime delete, with an empty reason, runs only when the instance has open
			// tasks; with a count of 0, only the optional history delete is attempted.
			if(taskCount>0)runtimeService.deleteProcessInstance(piId, "");
			if(isDeleteHiProcInst)historyService.deleteHistoricProcessInstance(piId);
		} catch (Exception e) {
			// A failure in either delete returns success false with the exception message instead
			// of throwing.
			pr.setSuccess(false);
			pr.setMessage(e.getMessage());
			return pr;
		}
		pr.setSuccess(true);
		pr.setMessage("成功！");
		pr.setResult("OK");
		return pr;
	}
	@Override
	public ProcessResult<List<BpmnIdGroup>> queryCandidateUserByTicketIdAndBpmnType(String tickedId, String bpmnType) {
		// Finds the running instance whose business key is tickedId among the definitions of
		// category bpmnType, then gathers candidates for its open tasks. When the execution's task
		// entities are available, each open task's processors come from its extension record
		// through CandidateUsersService. When there are none, or reading them fails, it falls back
		// to queryCandidateUserByTaskId for each task. Only the result is set here, never the
		// success flag, and the result stays unset when nothing is found.
		ProcessResult<List<BpmnIdGroup>> pr = new ProcessResult<List<BpmnIdGroup>>();
		List<BpmnIdGroup> bpmnIdGroupList = new ArrayList<BpmnIdGroup>();
		Set<String> candidateUserSet = new HashSet<String>();
		// 获取用户信息
		UserQuery userQuery = processEngine.getIdentityService().createUserQuery();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		//根据BpmnType查询
		List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
		ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
		//按业务主键过滤流程实例
		processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(tickedId);
		//流程实例ID
		String processInstaceId = "";
		ProcessInstance processInstance = null;
		// The same query object is narrowed by each definition id in turn, and the first
		// definition with a matching instance wins; singleResult throws if one definition has
		// several instances with this business key.
		for (ProcessDefinition processDefinition : processDefinitions) {
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(processInstance!=null){
				//查询到流程实例
				processInstaceId = processInstance.getId();
				break;
			}
		}
		// When no instance is found, the method returns the empty result object.
		if(processInstance==null)return pr;
		// The instance's activity id is later used as the task key for every open task.
		String activityId = processInstance.getActivityId();
		//根据流程实例ID查询正在执行的任务
		TaskService taskService = processEngine.getTaskService();
		List<Task> result = taskService.createTaskQuery().processInstanceId(processInstaceId).list();
		//自定义节点查询到的集合
		List<TaskEntity> taskListE = null;
		// If the cast or getTasks throws, the catch collects candidates for each task and
		// taskListE stays null, so neither branch below runs.
		try {
			ExecutionEntity exe = (ExecutionEntity)processInstance;
			taskListE = exe.getTasks();
		} catch (Exception e) {
			for (Task singleResult : result) {
				List<BpmnIdGroup> candidates = queryCandidateUserByTaskId(singleResult.getId()).getResult();
				// Per-task lists are appended without de-duplication across tasks, so a user
				// shared by two tasks appears twice.
				if(candidates!=null)bpmnIdGroupList.addAll(candidates);
				pr.setResult(bpmnIdGroupList);
			}
		}
		if(result!=null&&result.size()>0&&null != taskListE && taskListE.size()>0){
			for (Task singleResult : result) {
				for (TaskEntity taskEntity : taskListE) {
					// Each task is looked up once, with its own entity; candidateUserSet keeps
					// each user once.
					if(singleResult.getId().equals(taskEntity.getId())){
						//根据ProcessDefinitionId和taskKey查询自定义任务信息
						Map<String, Object> map = new HashMap<>();
						map.put("processDefinitionId", singleResult.getProcessDefinitionId());
						map.put("taskKey", activityId);
						BpmnTaskExtend bpmnTaskExtend = this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
						// The extension record must exist for this definition and activity, since
						// its processor and expression are read here. The call also receives the
						// instance, task, business key, activity and assignee.
						List<String> nodeProcessor = this.candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(), singleResult.getProcessInstanceId(), singleResult.getId(), tickedId, activityId, singleResult.getAssignee());
						if(null != nodeProcessor && nodeProcessor.size() >0 ){
							for (int i = 0; i < nodeProcessor.size(); i++) {
								if(!candidateUserSet.contains(nodeProcessor.get(i))){
									//防止用户id重复
									candidateUserSet.add(nodeProcessor.get(i));
									BpmnIdGroup bpmnIdGroup = new BpmnIdGroup();
									bpmnIdGroup.setId(nodeProcessor.get(i));
									// Names are resolved as in queryCandidateUserByTaskId: the
									// first name when it is non-empty, else the id.
									if(userQuery.userId(nodeProcessor.get(i)).list().size()>0 && !"".equals(userQuery.userId(nodeProcessor.get(i)).list().get(0).getFirstName())){
										bpmnIdGroup.setName(userQuery.userId(nodeProcessor.get(i)).singleResult().getFirstName());
									}else {
										bpmnIdGroup.setName(nodeProcessor.get(i));
									}
									bpmnIdGroupList.add(bpmnIdGroup);
									pr.setResult(bpmnIdGroupList);
								}
							}
						}
					}
				}
			}
		}else if(result!=null&&result.size()>0&&null != taskListE && taskListE.size()==0){
			// This branch covers an execution that lists no task entities, using the same per-task
			// fallback as the catch block.
			for (Task singleResult : result) {
				List<BpmnIdGroup> candidates = queryCandidateUserByTaskId(singleResult.getId()).getResult();
				if(candidates!=null)bpmnIdGroupList.addAll(candidates);
				pr.setResult(bpmnIdGroupList);
			}
		}
		return pr;
	}
}
