/*
 * Provides an information-desk service that turns ticket variables into process variables and
 * finds the custom buttons a user may see for a process type. Both public queries follow one path.
 * They list the user's groups, find the single process definition for the bpmn type and load its
 * deployed activity tree. They then walk the user tasks recursively through sub-processes,
 * collecting button keys wherever the user is a candidate, and finally load the buttons for those
 * keys. They rely on processEngine and on the DAO and candidate-user fields of the superclass
 * InformationDeskServiceImpl.
 */
package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.service.impl.InformationDeskServiceImpl;
import com.hq.bpmn.unify.bean.TicketVariable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.springframework.stereotype.Service;

@Service
public class UnifyInforDeskServiceImpl extends InformationDeskServiceImpl {

	/**
	 * Builds the variables passed along a sequence flow from the ticket variables; a null list
	 * leaves the map as it was.
	 */
	@Override
	protected void queryBpmnParam(Map<String, Object> variables,
			BpmnSequenceExtend bpmnSequenceExtend,
			List<TicketVariable> ticketVariables) {

		if (ticketVariables == null) {
			return;
		}

		for (TicketVariable ticketVariable : ticketVariables) {

			// The sequence extension is read only for a variable named bpmnComment; each variable
			// name must be non-null, because equals is called on it.
			if (ticketVariable.getName().equals("bpmnComment")) {
				if (!bpmnSequenceExtend.isNeedComment()) {
					continue;
				}
			}
			// A later variable with the same name overwrites an earlier one: two entries named x
			// with values 1 and then 2 leave x=2.
			variables.put(ticketVariable.getName(), ticketVariable.getValue());
		}
	}

	/**
	 * 依据处理人获取下级节点中存在的所有批量提交按钮
	 * 
	 * @param bpmnExecutionInfo
	 * @return 返回设置权限后正确地按钮信息
	 */
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryBathCompleteSequence(
			BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();

		// The user id drives both the group lookup below and every candidate check in the activity
		// walk.
		String userId = bpmnExecutionInfo.getUserId();
		// 获取和用户相关的组ID
		List<Group> groupList = processEngine.getIdentityService()
				.createGroupQuery().groupMember(userId).list();
		RepositoryService repositoryService = processEngine
				.getRepositoryService();

		// 仅仅查询一个流程定义
		ProcessDefinitionQuery processDefinitionQuery = repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		// The helper receives the query together with the template definitions DAO and adjusts it
		// before the count below.
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(
				bpmnExecutionInfo.getBpmnType(), processDefinitionQuery,
				bpmnTemplateDefDao);

		// An empty query ends here with code BPM_00060 and success false, so callers must check
		// success before reading the result.
		if (processDefinitionQuery.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}

		// singleResult fails when more than one definition still matches, so the filtered query
		// must narrow down to exactly one.
		ProcessDefinition processDefinition = processDefinitionQuery
				.singleResult();
		List<BpmnSequenceExtend> bpmnSequenceExtends = bpmnSequenceExtendDao
				.selectBpmnSequencesById(processDefinition.getId());
		// The cast to RepositoryServiceImpl gives access to the parsed ProcessDefinitionEntity,
		// whose activity tree carries the transitions and task definitions; it assumes the
		// engine's default repository implementation.
		ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(processDefinition.getId());
		// 获取所有活动节点
		List<ActivityImpl> activities = processDefinitionEntity.getActivities();

		// Button keys come back without duplicates, in the order their user tasks and
		// sub-processes appear.
		List<String> customBtnKey = getTaskCustomBtnKey(activities, userId,
				groupList, bpmnSequenceExtends);

		List<BpmnCustomButton> bpmnCustomButtonList = new ArrayList<BpmnCustomButton>();
		// The DAO is skipped when the key list is empty, so a user with no matching tasks gets
		// success with an empty list.
		if (customBtnKey.size() > 0) {
			bpmnCustomButtonList = bpmnCustomButtonDao
					.selectCustomButtonsByButtonKeys(customBtnKey);
		}

		pr.setSuccess(true);
		pr.setResult(bpmnCustomButtonList);

		return pr;

	}

	/**
	 * 查询和任务关联的自定义按钮
	 * 
	 * @param bpmnExecutionInfo
	 * @return
	 */
	@Override
	public ProcessResult<List<BpmnCustomButton>> queryCustomButtonTask(
			BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnCustomButton>> pr = new ProcessResult<List<BpmnCustomButton>>();

		String userId = bpmnExecutionInfo.getUserId();
		// 获取和用户相关的组ID
		List<Group> groupList = processEngine.getIdentityService()
				.createGroupQuery().groupMember(userId).list();
		RepositoryService repositoryService = processEngine
				.getRepositoryService();

		// 仅仅查询一个流程定义
		ProcessDefinitionQuery processDefinitionQuery = repositoryService
				.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(
				bpmnExecutionInfo.getBpmnType(), processDefinitionQuery,
				bpmnTemplateDefDao);

		if (processDefinitionQuery.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}

		// This is the same lookup as the batch query, except that task extensions replace sequence
		// extensions, because these buttons are configured on tasks rather than on outgoing flows.
		ProcessDefinition processDefinition = processDefinitionQuery
				.singleResult();
		// 查询所有的自定义任务列表
		List<BpmnTaskExtend> bpmnTaskExtends = bpmnTaskExtendDao
				.selectTaskExtendByProDefId(processDefinition.getId());
		ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(processDefinition.getId());
		// 获取所有活动节点
		List<ActivityImpl> activities = processDefinitionEntity.getActivities();
		List<String> customBtnKey = getTaskCustomBtnKeyForTask(activities,
				userId, groupList, bpmnTaskExtends);

		List<BpmnCustomButton> bpmnCustomButtonList = new ArrayList<BpmnCustomButton>();
		if (customBtnKey.size() > 0) {
			bpmnCustomButtonList = bpmnCustomButtonDao
					.selectCustomButtonsByButtonKeys(customBtnKey);
		}

		pr.setSuccess(true);
		pr.setResult(bpmnCustomButtonList);

		return pr;

	}

	/**
	 * 获取用户有权限的任务节点出口连线上配置的批量提交按钮（包含子流程）
	 * 
	 * @return
	 */
	private List<String> getTaskCustomBtnKey(List<ActivityImpl> activities,
			String userId, List<Group> groupList,
			List<BpmnSequenceExtend> bpmnSequenceExtends) {
		// Collects the batch-complete variables configured on the outgoing flows of every user
		// task the user can handle, recursing into sub-processes.
		List<String> customBtnKey = new ArrayList<String>();
		for (ActivityImpl activityImpl : activities) {
			String type = (String) activityImpl.getProperty("type");
			String defineId = activityImpl.getProcessDefinition().getId();

			// This history query runs for every activity, whatever its type, and finds the
			// unfinished instances of this definition that the user started.
			List<HistoricProcessInstance> processInstanceList = processEngine
					.getHistoryService().createHistoricProcessInstanceQuery()
					.processDefinitionId(defineId).startedBy(userId)
					.unfinished().list();
			String processInstanceId = null;
			if (processInstanceList != null && processInstanceList.size() > 0) {
				// Only the first such instance is used; when there is none, the candidate lookup
				// below receives a null instance id.
				processInstanceId = processInstanceList.get(0).getId();
			}

			if ("userTask".equals(type)) {
				boolean b = false;
				TaskDefinition taskDefinition = (TaskDefinition) activityImpl
						.getProperties().get("taskDefinition");
				Set<Expression> candidateUser = taskDefinition
						.getCandidateUserIdExpressions();
				Set<Expression> candidateGroup = taskDefinition
						.getCandidateGroupIdExpressions();

				// The candidate-user service is asked first, with the definition id, the possible
				// instance id and the activity id; its answer is split on commas below.
				String users = candidateUsersService
						.getCandidateUserByTaskKeyAndUserId(activityImpl
								.getProcessDefinition().getId(),
								processInstanceId, null, null, null,
								activityImpl.getId(), false);
				// Matches each comma-separated piece exactly: with users 'u1,u2' and userId 'u2',
				// b is set, while a userId of 'u22' would not match.
				if (null != users && users.split(",").length > 0) {
					for (String user : users.split(",")) {
						if (user.equals(userId)) {
							b = true;
							break;
						}
					}
				}

				if (!b) {
					// Falls back to the static candidate user expressions; only the raw expression
					// text is compared, so an expression such as ${assignee} never equals a
					// literal user id.
					for (Expression expression : candidateUser) {
						if (expression.getExpressionText().equals(userId)) {
							b = true;
							break;
						}
					}
				}

				if (!b) {
					// As a last fallback, access is granted when any of the user's groups equals
					// the text of a candidate group expression.
					for (Group group : groupList) {
						for (Expression expression : candidateGroup) {
							if (expression.getExpressionText()
									.equals(group.getId())) {
								b = true;
								break;
							}
						}
					}
				}

				// 判断是否拥有权限
				if (b) {
					// A flow contributes its batch-complete variable when its sequence key equals
					// the transition id and the variable is non-null and not already collected.
					List<PvmTransition> pvmTransitions = activityImpl
							.getOutgoingTransitions();
					for (PvmTransition pvmTransition : pvmTransitions) {
						for (BpmnSequenceExtend bpmnSequenceExtend : bpmnSequenceExtends) {
							if (bpmnSequenceExtend.getSequenceKey().equals(
									pvmTransition.getId())) {
								if (null != bpmnSequenceExtend
										.getBathCompleteVariable()
										&& !customBtnKey
												.contains(bpmnSequenceExtend
														.getBathCompleteVariable())) {
									customBtnKey
											.add(bpmnSequenceExtend
													.getBathCompleteVariable());
								}
							}

						}
					}
				}

			} else if ("subProcess".equals(type)) {
				// Sub-process children are walked with the same arguments and merged without
				// duplicates, keeping first-seen order.
				List<ActivityImpl> subProActivities = activityImpl
						.getActivities();
				List<String> subCustomBtnKeys = getTaskCustomBtnKey(
						subProActivities, userId, groupList, bpmnSequenceExtends);
				for (String subCustomBtnKey : subCustomBtnKeys) {
					if (!customBtnKey.contains(subCustomBtnKey)) {
						customBtnKey.add(subCustomBtnKey);
					}
				}
			}
		}
		return customBtnKey;
	}

	/**
	 * 获取用户有权限的任务节点上配置的自定义按钮（包含子流程）
	 * 
	 * @param activities
	 * @param userId
	 * @param groupList
	 * @param bpmnTaskExtends
	 * @return
	 */
	private List<String> getTaskCustomBtnKeyForTask(
			List<ActivityImpl> activities, String userId, List<Group> groupList,
			List<BpmnTaskExtend> bpmnTaskExtends) {

		// Unlike the flow-based walk, this one neither reads history nor calls the candidate-user
		// service; it relies only on the task definition and the user's groups.
		List<String> customBtnKey = new ArrayList<String>();
		for (ActivityImpl activityImpl : activities) {
			String type = (String) activityImpl.getProperty("type");
			if ("userTask".equals(type)) {
				boolean b = false;
				TaskDefinition taskDefinition = (TaskDefinition) activityImpl
						.getProperties().get("taskDefinition");
				// 查询指定用户信息
				Set<Expression> candidateUser = taskDefinition
						.getCandidateUserIdExpressions();
				// 查询指定组信息
				Set<Expression> candidateGroup = taskDefinition
						.getCandidateGroupIdExpressions();

				// A user task with no candidate users and no candidate groups counts as open to
				// every user.
				if (candidateUser.size() == 0 && candidateGroup.size() == 0) {
					b = true;
				}

				if (!b) {
					for (Expression expression : candidateUser) {
						if (expression.getExpressionText().equals(userId)) {
							b = true;
							break;
						}
					}
				}

				if (!b) {
					for (Group group : groupList) {
						for (Expression expression : candidateGroup) {
							if (expression.getExpressionText()
									.equals(group.getId())) {
								b = true;
								break;
							}
						}
					}
				}

				// 判断是否拥有权限
				if (b) {
					for (BpmnTaskExtend bpmnTaskExtend : bpmnTaskExtends) {
						// Extensions are matched to the activity when the task key equals the
						// activity id; the customButton field holds comma-separated keys.
						if (bpmnTaskExtend.getTaskKey().equals(
								activityImpl.getId())) {
							if (null != bpmnTaskExtend.getCustomButton()) {
								String[] customButtons = bpmnTaskExtend
										.getCustomButton().split(",");
								for (String buttonKey : customButtons) {
									// Empty pieces are skipped and duplicates are dropped:
									// 'a,,b,a' yields a and b.
									if (!"".equals(buttonKey)
											&& !customBtnKey
													.contains(buttonKey)) {
										customBtnKey.add(buttonKey);
									}
								}
							}
						}
					}
				}

			} else if ("subProcess".equals(type)) {
				// Nested sub-processes recurse with the same task extensions and merge their keys
				// without duplicates.
				List<ActivityImpl> subProActivities = activityImpl
						.getActivities();
				List<String> subCustomBtnKeys = getTaskCustomBtnKeyForTask(
						subProActivities, userId, groupList, bpmnTaskExtends);
				for (String subCustomBtnKey : subCustomBtnKeys) {
					if (!customBtnKey.contains(subCustomBtnKey)) {
						customBtnKey.add(subCustomBtnKey);
					}
				}
			}
		}
		return customBtnKey;
	}

}
