package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.dao.BpmnDelegateDao;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.bean.BpmnIdGroup;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.BpmnHqGroupDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import com.hq.bpmn.unify.bean.TicketVariable;
import com.hq.bpmn.unify.service.FreeBpmnService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.ScopeImpl;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ExecutionQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ContextLoader;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	BpmnActRuExecutionDao bpmnActRuExecutionDao;

	@Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;

	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;

	@Autowired
	protected BpmnHqGroupDao bpmnHqGroupDao;

	@Autowired
	protected BpmnTableService bpmnTableService;

	@Autowired
	protected BpmnDelegateDao bpmnDelegateDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;

	@Autowired
	protected FreeBpmnService freeBpmnService;

	private ProcessResult<String> executionProcess(
			BpmnExecutionInfo bpmnExecutionInfo, BpmnProcess bpmnProcess)
			throws BpmnException {
		ProcessResult<String> pr = new ProcessResult<String>();
		String delegateUserIdString = null;
		boolean singletonDelegate = false;

		TaskService taskService = this.processEngine.getTaskService();
		int bpmnType = bpmnProcess.getType();
		String taskId = bpmnProcess.getTaskId();
		String taskAssignee = "";
		TaskQuery isRuntimeTask = this.processEngine.getTaskService()
				.createTaskQuery().taskId(taskId);
		if (isRuntimeTask.count() == 1) {
			Task singleResult = (Task) isRuntimeTask.singleResult();
			taskAssignee = singleResult.getAssignee();
		}
		if ((isRuntimeTask.count() < 1)
				|| ((!bpmnExecutionInfo.getUserId().equals(taskAssignee))
						&& !((taskAssignee == null) || ("".equals(taskAssignee))))) {
			HistoricTaskInstance singleResult = (HistoricTaskInstance) this.processEngine
					.getHistoryService().createHistoricTaskInstanceQuery()
					.taskId(taskId).singleResult();

			throw new BpmnException("", "任务："
					+ singleResult.getName() + ",已经被处理！");
		}
		if ("over_innerCountersign".equals(bpmnProcess.getId())) {
			Map<String, Object> countersignParam = new HashMap<String, Object>();
			this.queryBpmnParam(bpmnExecutionInfo.getVariable(),
					countersignParam);
			String message = "";
			if (countersignParam.containsKey("bpmnComment")) {
				message = String.valueOf(countersignParam.get("bpmnComment"));

			}
			pr = this.freeBpmnService.completeWaitingInnerCountersign(
					bpmnProcess.getKeyId(), message);
			pr.setMessage("接收成功");
			return pr;
		}
		if ("hqbpmn_innerTranform".equals(bpmnProcess.getId())) {
			Map<String, Object> countersignParam = new HashMap<String, Object>();
			this.queryBpmnParam(bpmnExecutionInfo.getVariable(),
					countersignParam);

			String message = "";
			if (countersignParam.containsKey("bpmnComment")) {
				message = String.valueOf(countersignParam.get("bpmnComment"));

			}
			if (countersignParam.containsKey("bpmnCandidateUsers")) {
				String users = String.valueOf(countersignParam
						.get("bpmnCandidateUsers"));
				this.freeBpmnService.transformWaitingInnerCountersign(
						bpmnProcess.getKeyId(), users,
						bpmnExecutionInfo.getUserId(), message);
			}

			pr.setSuccess(true);
			pr.setMessage("接收成功");
			return pr;
		}
		if (bpmnType == 6) {
			taskService.claim(taskId, bpmnExecutionInfo.getUserId());
			pr.setSuccess(true);
			pr.setMessage("接收成功");
			return pr;
		}
		if ((bpmnType == 7) || (bpmnType == 8) || (bpmnType == 10)) {

			pr = taskRevokeOne(bpmnExecutionInfo, bpmnProcess);
			return pr;
		}
		if (bpmnType == 11) {

			String nodeIdAndUserIdStr = bpmnProcess.getId();
			String[] nodeIdAndUserIdArr = nodeIdAndUserIdStr.split(",");
			bpmnExecutionInfo.setDestinationKey(nodeIdAndUserIdArr[0]);
			pr = this.freeBpmnService
					.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(
							bpmnExecutionInfo, nodeIdAndUserIdArr[1], taskId,
							true);
			return pr;
		}
		if (bpmnType == 12) {
			String candidateUsers = "";
			String variable = bpmnExecutionInfo.getVariable();

			if ((variable != null) && (variable.length() > 0)) {
				JSONArray jsonArray = JSONArray.fromObject(variable);
				TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(
						jsonArray, TicketVariable.class);
				List<TicketVariable> variableList = Arrays.asList(array);
				for (TicketVariable ticketVariable : variableList) {
					if ("bpmnCandidateUsers".equals(ticketVariable.getName())) {
						candidateUsers = ticketVariable.getValue();
					}
				}
			}

			if (!"".equals(candidateUsers)) {
				pr = this.freeBpmnService
						.executeHybridProcessOfFreedomProcess(
								bpmnExecutionInfo, candidateUsers, taskId, true);
			} else {
				pr.setCode("BPM_00027");
				pr.setMessage("目标节点没有处理人");
				pr.setSuccess(false);
			}
			return pr;
		}
		// 有子任务且子任务没有完成的主任务 不能流转
		int handleType = querySubTaskHandleType(bpmnProcess.getTaskId());
		if (handleType == 2) {
			pr.setSuccess(true);
			pr.setMessage("当前任务有子任务为完成！");
			return pr;
		}
		// 获取当前任务处理人，用于判断是否有权限执行此流程
		Set<String> collectionSet = new HashSet<String>();

		if ((2 == bpmnType) || (9 == bpmnType)) {
			List<IdentityLink> identityLinks = taskService
					.getIdentityLinksForTask(bpmnProcess.getTaskId());
			for (IdentityLink identityLink : identityLinks) {
				if ((identityLink.getUserId() != null)
						&& (("candidate".equals(identityLink.getType())) || ("assignee"
								.equals(identityLink.getType())))) {
					if (bpmnExecutionInfo.getUserId().equals(
							identityLink.getUserId())) {
						collectionSet.add(identityLink.getUserId());
					}
				}
				if ((identityLink.getGroupId() != null)
						&& ("candidate".equals(identityLink.getType()))) {
					List<User> users = this.processEngine.getIdentityService()
							.createUserQuery()
							.memberOfGroup(identityLink.getGroupId()).list();
					if (null != users) {
						for (User user : users) {
							if (bpmnExecutionInfo.getUserId().equals(
									user.getId())) {
								collectionSet.add(user.getId());
							}
						}
					}
				}
			}

		}
		// 如果不是超级管理员
		if ((!("hqWorkFlowAdmin01".equalsIgnoreCase(bpmnExecutionInfo
				.getUserId())))
				&& (collectionSet.size() == 0)) {
			// 代理事项，判断用户代理
			BpmnDelegate bpmnDelegate = new BpmnDelegate();
			bpmnDelegate.setBpmnType(bpmnExecutionInfo.getBpmnType());
			bpmnDelegate.setToUserId(bpmnExecutionInfo.getUserId());

			List<BpmnDelegate> bpmnDelegateList = this.bpmnDelegateDao
					.selectBpmnDelegateByTypeAndToUserId(bpmnDelegate);
			BpmnDelegateDetail bpmnDelegateDetail = new BpmnDelegateDetail();
			bpmnDelegateDetail.setTaskId(taskId);
			bpmnDelegateDetail.setToUserId(bpmnExecutionInfo.getUserId());
			ContextLoader.getCurrentWebApplicationContext();
			List<BpmnDelegateDetail> delegateDetailList = this.freeBpmnService
					.selectDelegateDetailByTaskIdAndToUserId(bpmnDelegateDetail);
			if ((null != bpmnDelegateList) && (bpmnDelegateList.size() > 0)) {
				for (BpmnDelegate delegate : bpmnDelegateList) {
					String toUserId = delegate.getToUserId();
					if ((null == toUserId)
							|| (!(toUserId.contains(bpmnExecutionInfo
									.getUserId())))) {
						continue;
					}
					delegateUserIdString = delegate.getUserId();
					break;
				}

			}

			if ((null != delegateDetailList) && (delegateDetailList.size() > 0)) {
				for (BpmnDelegateDetail delegate : delegateDetailList) {
					String toUserId = delegate.getToUserId();
					if ((null == toUserId)
							|| (!(toUserId.contains(bpmnExecutionInfo
									.getUserId())))) {
						continue;
					}
					delegateUserIdString = delegate.getUserId();
					singletonDelegate = true;
					break;
				}

			}

			if (delegateUserIdString == null) {
				pr.setSuccess(false);
				pr.setCode("BPM_00025");
				pr.setMessage("当前用户任务没有权限执行");
				return pr;
			}
		}
		String executionId = ((Task) taskService.createTaskQuery()
				.taskId(bpmnProcess.getTaskId()).singleResult())
				.getExecutionId();
		List<Map<String, Object>> pia = bpmnActRuExecutionDao
				.selectPiIdAndActIdByExecutionId(executionId);
		Task task = (Task) taskService.createTaskQuery()
				.executionId(executionId).singleResult();
		if ((task.getTaskDefinitionKey().contains("_subprocess"))
				&& (task.getTaskDefinitionKey().indexOf("_subprocess") != (task
						.getTaskDefinitionKey().length() - 1))) {
			pr = subProcessChangeToMainProcess(task, bpmnProcess,
					bpmnExecutionInfo);
			if (pr.isSuccess()) {
				return pr;
			}
		}
		Map<String, Object> param = queryExecutionBpmnParam(bpmnExecutionInfo,
				bpmnProcess);

		executionPreAction(param, taskService, bpmnExecutionInfo.getUserId(),
				bpmnProcess.getProcessInstanceId(), bpmnProcess.getTaskId());

		ActivityImpl destinationActivityImpl = queryDestinationPvmActivity(bpmnProcess);

		if (null != delegateUserIdString) {
			taskService.setOwner(bpmnProcess.getTaskId(), delegateUserIdString);

			taskService.delegateTask(bpmnProcess.getTaskId(),
					bpmnExecutionInfo.getUserId());

			Map<String, Object> var = new HashMap<String, Object>();
			var.put("task_type_001", "1");
			taskService.setVariablesLocal(bpmnProcess.getTaskId(), var);
			if (singletonDelegate) {
				BpmnDelegateDetail delegate = new BpmnDelegateDetail();
				delegate.setTaskId(taskId);
				delegate.setToUserId(bpmnExecutionInfo.getUserId());
				delegate.setEndTime(new Date());
				delegate.setStatus(BpmnDelegateDetail.TYPE_HIS_);
				delegate.setUserId(delegateUserIdString);
				this.freeBpmnService
						.updateBpmnDelegateDetailStatusByTaskId(delegate);
			}

		} else {
			taskService.setAssignee(bpmnProcess.getTaskId(),
					bpmnExecutionInfo.getUserId());
		}
		List<BpmnIdGroup> bpmnHqGroups = this.bpmnHqGroupDao
				.selectBpmnGroupByUser(bpmnExecutionInfo.getUserId());
		List<BpmnIdGroup> deptList = new ArrayList<BpmnIdGroup>();
		List<BpmnIdGroup> roleList = new ArrayList<BpmnIdGroup>();
		for (BpmnIdGroup bpmnHqGroup : bpmnHqGroups) {
			if ("1".equals(bpmnHqGroup.getType()))
				deptList.add(bpmnHqGroup);
			else if ("2".equals(bpmnHqGroup.getType()))
				roleList.add(bpmnHqGroup);
		}
		ProcessDefinitionEntity findDef = (ProcessDefinitionEntity) ((RepositoryServiceImpl) this.processEngine
				.getRepositoryService()).getDeployedProcessDefinition(task
				.getProcessDefinitionId());
		org.activiti.bpmn.model.Process process = (org.activiti.bpmn.model.Process) this.processEngine
				.getRepositoryService()
				.getBpmnModel(task.getProcessDefinitionId()).getProcesses()
				.get(0);

		ExecutionEntity findExecution = (ExecutionEntity) this.processEngine
				.getRuntimeService().createProcessInstanceQuery()
				.processInstanceId(task.getProcessInstanceId()).singleResult();

		List<ActivityImpl> AllactivitiList = findDef.getActivities();
		for (ActivityImpl activityImpl : AllactivitiList) {
			if (activityImpl.getId().equals(findExecution.getActivityId())) {
				List<PvmTransition> pvmTransitions = activityImpl
						.getOutgoingTransitions();
				for (PvmTransition pvmTransition : pvmTransitions) {
					SequenceFlow sequenceFlow = (SequenceFlow) process
							.getFlowElement(pvmTransition.getId());
					if (sequenceFlow.getConditionExpression() != null) {
						if (sequenceFlow.getConditionExpression().contains(
								"prevTransactorDept")) {
							param.put("prevTransactorDept", deptList
									.get(0).getId());
						}
						if (sequenceFlow.getConditionExpression().contains(
								"prevTransactorRole"))
							param
									.put("prevTransactorRole",
											roleList.get(0).getId());
					}
				}
			}
		}
		boolean isCandidateGroups;
		boolean isCandidateUsers;
		{
			String candidateGroups = String.valueOf(param
					.get("bpmnCandidateGroups"));
			String candidateUsers = String.valueOf(param
					.get("bpmnCandidateUsers"));
			isCandidateGroups = false;
			isCandidateUsers = false;
			if (!("null".equals(candidateGroups)) && (candidateGroups.length() > 0)) {
				taskService.removeVariable(taskId, "bpmnCandidateGroups");
				isCandidateGroups = true;
			}

			if (!("null".equals(candidateUsers)) && (candidateUsers.length() > 0)) {
				taskService.removeVariable(taskId, "bpmnCandidateUsers");
				isCandidateUsers = true;
			}

			if (destinationActivityImpl.getId().startsWith("exclusivegateway")) {
				List<PvmTransition> outPvmTransitions = destinationActivityImpl
						.getOutgoingTransitions();
				for (PvmTransition outPvmTransition : outPvmTransitions) {
					ActivityImpl outDestinationActivityImpl = (ActivityImpl) outPvmTransition
							.getDestination();
					if (outDestinationActivityImpl.getId().startsWith(
							"subprocess")) {
						List<String> list = new ArrayList<String>();
						String userStr = this.candidateUsersService
								.getCandidateUserByTaskKeyAndUserId(task
										.getProcessDefinitionId(),
										task.getProcessInstanceId(),
										task.getId(), bpmnExecutionInfo
												.getUserId(),
										bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
						for (int i = 0; i < userStr.split(",").length; ++i) {
							list.add(userStr.split(",")[i]);
						}
						param
								.put(outDestinationActivityImpl.getId() + "_"
										+ "subProcessList", list);

					} else if ((!(outDestinationActivityImpl.getId()
							.startsWith("countersign")))
							&& (!(outDestinationActivityImpl.getId()
									.startsWith("usertask")))) {
						continue;
					} else {
						String conditionText = outPvmTransition.getProperty(
								"conditionText").toString();
						if ((null != conditionText)
								&& (!"".equals(conditionText))
								&& (conditionText.contains("prevTransactorDept"))) {
							List<Group> prevGroupList = this.processEngine
									.getIdentityService().createGroupQuery()
									.groupMember(bpmnExecutionInfo.getUserId())
									.list();
							for (Group group : prevGroupList) {
								if (("1".equals(group.getType()))
										&& (conditionText.contains(group
												.getId()))) {
									param.put("prevTransactorDept", group
											.getId());
									break;
								}
							}
							if (!(param.containsKey("prevTransactorDept"))) {
								param.put("prevTransactorDept", null);
							}
						} else if ((null != conditionText)
								&& (!"".equals(conditionText))
								&& (conditionText
										.contains("prevTransactorRole"))) {
							List<Group> prevGroupList = this.processEngine
									.getIdentityService().createGroupQuery()
									.groupMember(bpmnExecutionInfo.getUserId())
									.list();
							for (Group group : prevGroupList) {
								if (("2".equals(group.getType()))
										&& (conditionText.contains(group
												.getId()))) {
									param.put("prevTransactorRole", group
											.getId());
									break;
								}
							}
							if (!(param.containsKey("prevTransactorRole"))) {
								param.put("prevTransactorRole", null);
							}
						}
						String[] b = conditionText.split(" and | or ");
						for (int i = 0; i < b.length; ++i) {
							if ("".equals(b[i].trim()))
								continue;
							if ((!(b[i].trim().contains("+")))
									&& (!(b[i].trim().contains("-")))
									&& (!(b[i].trim().contains("*")))
									&& (!(b[i].trim().contains("/")))) {
								String express = b[i].trim();
								if (express.indexOf("H___Q") > -1) {
									String[] expressArray = b[i].trim().split(
											"H___Q");
									String tablePart = null;
									String fieldPart = null;
									String whereCondition = bpmnExecutionInfo
											.getTicketId();
									String busField = null;
									String busTableName = null;
									if (expressArray.length == 3) {
										tablePart = expressArray[0];
										fieldPart = expressArray[1];
									} else if (expressArray.length == 4) {
										tablePart = expressArray[1];
										fieldPart = expressArray[2];
										busField = expressArray[0].replace("$",
												"").replace("{", "").replace(
												"!", "").replace("(", "")
												.replace(")", "");
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									} else if (expressArray.length == 5) {
										busTableName = expressArray[0].replace(
												"$", "").replace("{", "")
												.replace("!", "").replace("(",
														"").replace(")", "");
										tablePart = expressArray[2];
										fieldPart = expressArray[3];
										busField = expressArray[1];
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入业务表("
															+ busTableName
															+ ")的属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									}
									String tableName = tablePart.replace("$",
											"").replace("{", "").replace("!",
											"").replace("(", "").replace(")",
											"");
									String fieldName = fieldPart;
									String bpmnFiledValueByTicketId = this.bpmnTableService
											.getBpmnFiledValueByDbName(
													tableName, fieldName,
													whereCondition);
									if (bpmnExecutionInfo.getTicketId().equals(
											whereCondition)) {
										param.put(tableName + "H___Q"
												+ fieldName + "H___Q",
												bpmnFiledValueByTicketId);
									} else {
										if (expressArray.length == 5) {
											param
													.put(
															busTableName
																	+ "H___Q"
																	+ busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
										} else
											param
													.put(
															busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
									}
								}
								continue;
							}
							String[] tempArray = b[i].trim().split(
									"\\d+|\\+|\\-|\\*|\\/");
							for (int j = 0; j < tempArray.length; ++j) {
								String express = tempArray[j].trim();
								if (express.indexOf("H___Q") > -1) {
									String[] expressArray = b[i].trim().split(
											"H___Q");
									String tablePart = null;
									String fieldPart = null;
									String whereCondition = bpmnExecutionInfo
											.getTicketId();
									String busField = null;
									String busTableName = null;
									if (expressArray.length == 3) {
										tablePart = expressArray[0];
										fieldPart = expressArray[1];
									} else if (expressArray.length == 4) {
										tablePart = expressArray[1];
										fieldPart = expressArray[2];
										busField = expressArray[0].replace("$",
												"").replace("{", "").replace(
												"!", "").replace("(", "")
												.replace(")", "");
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									} else if (expressArray.length == 5) {
										busTableName = expressArray[0].replace(
												"$", "").replace("{", "")
												.replace("!", "").replace("(",
														"").replace(")", "");
										tablePart = expressArray[2];
										fieldPart = expressArray[3];
										busField = expressArray[1];
										Object object = param.get(busField
												.toUpperCase());
										if (object == null) {
											object = param.get(busField
													.toLowerCase());
										}
										if (object == null) {
											pr
													.setSuccess(true);
											pr
													.setMessage("业务数据没有传入业务表("
															+ busTableName
															+ ")的属性:"
															+ busField
															+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									}
									String tableName = tablePart.replace("$",
											"").replace("{", "").replace("!",
											"").replace("(", "").replace(")",
											"");
									String fieldName = fieldPart;

									String bpmnFiledValueByTicketId = this.bpmnTableService
											.getBpmnFiledValueByDbName(
													tableName, fieldName,
													whereCondition);
									if (bpmnExecutionInfo.getTicketId().equals(
											whereCondition)) {
										param.put(tableName + "H___Q"
												+ fieldName + "H___Q",
												bpmnFiledValueByTicketId);
									} else {
										if (expressArray.length == 5) {
											param
													.put(
															busTableName
																	+ "H___Q"
																	+ busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
										} else {
											param
													.put(
															busField
																	+ "H___Q"
																	+ tableName
																	+ "H___Q"
																	+ fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
										}
									}
								}
							}
						}
						if (outDestinationActivityImpl.getId().startsWith(
								"countersign")) {
							ExpressionFactory factory = new ExpressionFactoryImpl();
							SimpleContext context = new SimpleContext();

							boolean flag = verifySequenceCondition(
									conditionText, param, factory, context,
									bpmnProcess.getProcessInstanceId(),
									bpmnExecutionInfo.getTicketId(),
									bpmnExecutionInfo.getUserId());

							if (flag) {
								List<String> list = new ArrayList<String>();
								if ((isCandidateGroups) || (isCandidateUsers)) {
									if ((candidateUsers != null)
											&& (!("".equals(candidateUsers)))
											&& (!("null".equals(candidateUsers)))) {
										for (int i = 0; i < candidateUsers
												.split(",").length; ++i) {
											list.add(candidateUsers.split(",")[i]);
										}
									}
									if ((candidateGroups != null)
											&& (!("".equals(candidateGroups)))
											&& (!("null".equals(candidateGroups)))) {
										String[] split = candidateGroups
												.split(",");
										for (String string : split) {
											list.add("group:" + string);
										}
									}
								} else {
									this.processEngine.getRuntimeService()
											.setVariables(
													bpmnProcess
															.getProcessInstanceId(),
													param);
									String userStr = this.candidateUsersService
											.getCandidateUserByTaskKeyAndUserId(
													bpmnProcess
															.getProcessDefinitionId(),
													bpmnProcess
															.getProcessInstanceId(),
													bpmnProcess.getTaskId(),
													bpmnExecutionInfo
															.getUserId(),
													bpmnExecutionInfo
															.getTicketId(),
													outDestinationActivityImpl
															.getId(), false);
									for (int i = 0; i < userStr.split(",").length; ++i) {
										if (!("".equals(userStr))) {
											list.add(userStr.split(",")[i]);
										}
									}
									BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("processDefinitionId", task
											.getProcessDefinitionId());
									map.put("taskKey",
											outDestinationActivityImpl.getId());
									bpmnTaskExtend = this.bpmnTaskExtendDao
											.selectTaskExtendByProDefIdAndTaskKey(map);
									if ((bpmnTaskExtend != null)
											&& (bpmnTaskExtend
													.getCandidateGroup() != null)
											&& (!"".equals(bpmnTaskExtend
													.getCandidateGroup()))) {
										String candidateGroup = bpmnTaskExtend
												.getCandidateGroup();
										String[] split = candidateGroup.split(",");
										for (String string : split) {
											list.add("group:" + string);
										}
									}
								}

								String InputDataKey = "countersignList";
								param.put(outDestinationActivityImpl.getId()
										+ "_" + InputDataKey, list);
								break;
							}
						}
					}
				}
			}

			if ((destinationActivityImpl.getId()
					.startsWith("subprocess"))
					|| (destinationActivityImpl.getId()
							.startsWith("countersign"))) {
				if (destinationActivityImpl.getId().startsWith("subprocess")) {
					List<String> list = new ArrayList<String>();
					if ((isCandidateGroups) || (isCandidateUsers)) {
						if ((candidateUsers != null)
								&& (!("".equals(candidateUsers)))
								&& (!("null".equals(candidateUsers)))) {
							for (int i = 0; i < candidateUsers.split(",").length; ++i) {
								list.add(candidateUsers.split(",")[i]);
							}
						}
						if ((candidateGroups != null)
								&& (!("".equals(candidateGroups)))
								&& (!("null".equals(candidateGroups)))) {
							for (int i = 0; i < candidateGroups.split(",").length; ++i) {
								list.add("group:"
										+ candidateGroups.split(",")[i]);
							}
						}
					} else {
						this.processEngine.getRuntimeService().setVariables(
								bpmnProcess.getProcessInstanceId(), param);
						String userStr = this.candidateUsersService
								.getCandidateUserByTaskKeyAndUserId(bpmnProcess
										.getProcessDefinitionId(),
										bpmnProcess.getProcessInstanceId(),
										bpmnProcess.getTaskId(), bpmnExecutionInfo
												.getUserId(),
										bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
						for (int i = 0; i < userStr.split(",").length; ++i) {
							if (!("".equals(userStr))) {
								list.add(userStr.split(",")[i]);
							}
						}
					}
					String InputDataKey = "subProcessList";
					param.put(destinationActivityImpl.getId() + "_"
							+ InputDataKey, list);
				} else if (destinationActivityImpl.getId().startsWith(
						"countersign")) {
					List<String> list = new ArrayList<String>();
					if ((isCandidateGroups) || (isCandidateUsers)) {
						if ((candidateUsers != null)
								&& (!("".equals(candidateUsers)))
								&& (!("null".equals(candidateUsers)))) {
							for (int i = 0; i < candidateUsers.split(",").length; ++i) {
								list.add(candidateUsers.split(",")[i]);
							}
						}
						if ((candidateGroups != null)
								&& (!("".equals(candidateGroups)))
								&& (!("null".equals(candidateGroups)))) {
							String[] split = candidateGroups.split(",");
							for (String string : split) {
								list.add("group:" + string);
							}
						}
					} else {
						this.processEngine.getRuntimeService().setVariables(
								bpmnProcess.getProcessInstanceId(), param);
						String userStr = this.candidateUsersService
								.getCandidateUserByTaskKeyAndUserId(bpmnProcess
										.getProcessDefinitionId(),
										bpmnProcess.getProcessInstanceId(),
										bpmnProcess.getTaskId(), bpmnExecutionInfo
												.getUserId(),
										bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
						for (int i = 0; i < userStr.split(",").length; ++i) {
							if (!("".equals(userStr))) {
								list.add(userStr.split(",")[i]);
							}
						}
						BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("processDefinitionId", task
								.getProcessDefinitionId());
						map.put("taskKey", destinationActivityImpl.getId());
						bpmnTaskExtend = this.bpmnTaskExtendDao
								.selectTaskExtendByProDefIdAndTaskKey(map);
						if ((bpmnTaskExtend != null)
								&& (bpmnTaskExtend.getCandidateGroup() != null)
								&& (!("".equals(bpmnTaskExtend
										.getCandidateGroup())))) {
							String candidateGroup = bpmnTaskExtend
									.getCandidateGroup();
							String[] split = candidateGroup.split(",");
							for (String string : split) {
								list.add("group:" + string);
							}
						}
					}
					String InputDataKey = "countersignList";
					param.put(destinationActivityImpl.getId() + "_"
							+ InputDataKey, list);
				}
			}

			if ("inclusiveGateway".equals(destinationActivityImpl
					.getProperty("type"))) {
				Map<String, Object> subProcessMultipleInstancesNumberMap = new HashMap<String, Object>();
				List<PvmTransition> inclusiveGatewayOutgoingTransitions = destinationActivityImpl
						.getOutgoingTransitions();
				for (PvmTransition pvmTransition : inclusiveGatewayOutgoingTransitions) {
					if ("subProcess".equals(pvmTransition.getDestination()
							.getProperty("type"))) {
						String conditionText = (String) pvmTransition
								.getProperty("conditionText");

						SimpleContext context = new SimpleContext();
						ExpressionFactory factory = new ExpressionFactoryImpl();
						if ((null != conditionText)
								&& (!"".equals(conditionText))) {
							if ((!(param.isEmpty())) && (param.size() > 0)) {
								Iterator<String> iterator = param.keySet()
										.iterator();
								while (iterator.hasNext()) {
									String key = (String) iterator.next();
									Object obj = param.get(key);
									if (null != obj) {
										context.setVariable(key, factory
												.createValueExpression(obj, obj
														.getClass()));
										if ((key.contains("H___Q"))
												|| ("bpmnTransitionId".equals(key))) {
											continue;
										}
										if (!(key.toLowerCase().equals(key))) {
											context
													.setVariable(
															key.toLowerCase(),
															factory
																	.createValueExpression(
																			obj,
																			obj
																					.getClass()));
										}
										if (key.toUpperCase().equals(key)) {
											continue;
										}
										context
												.setVariable(
														key.toUpperCase(),
														factory
																.createValueExpression(
																		obj, obj
																				.getClass()));
									}
								}

							}

							try {
								ValueExpression e = factory
										.createValueExpression(context,
												conditionText, boolean.class);
								if (((Boolean) e.getValue(context))
										.booleanValue()) {
									List<String> list = new ArrayList<String>();
									String userStr = this.candidateUsersService
											.getCandidateUserByTaskKeyAndUserId(
													task
															.getProcessDefinitionId(),
													task
															.getProcessInstanceId(),
													task.getId(),
													bpmnExecutionInfo
															.getUserId(),
													bpmnExecutionInfo
															.getTicketId(),
													pvmTransition
															.getDestination()
															.getId(), false);
									for (int i = 0; i < userStr.split(",").length; ++i) {
										list.add(userStr.split(",")[i]);
									}
									subProcessMultipleInstancesNumberMap.put(
											pvmTransition.getDestination()
													.getId()
													+ "_"
													+ "subProcessList", list);
								}
							} catch (Exception e) {
							}
						} else {
							List<String> list = new ArrayList<String>();
							String userStr = this.candidateUsersService
									.getCandidateUserByTaskKeyAndUserId(task
											.getProcessDefinitionId(),
											task.getProcessInstanceId(), task
													.getId(), bpmnExecutionInfo
													.getUserId(),
											bpmnExecutionInfo.getTicketId(),
											pvmTransition.getDestination()
													.getId(), false);
							for (int i = 0; i < userStr.split(",").length; ++i) {
								list.add(userStr.split(",")[i]);
							}
							subProcessMultipleInstancesNumberMap.put(
									pvmTransition.getDestination().getId()
											+ "_" + "subProcessList", list);
						}
					}
				}
				param.putAll(subProcessMultipleInstancesNumberMap);
			}
			BpmnTicket bpmnTicket = new BpmnTicket();
			bpmnTicket.setTicketId(bpmnExecutionInfo.getTicketId());
			bpmnTicket.setBpmnType(bpmnExecutionInfo.getBpmnType());
			BpmnTemplateDef bpmnTemplateDef = null;
			String deploymentId = "";
			bpmnTemplateDef = this.bpmnTemplateDefDao
					.selectTemplateDefByTickAndCategory(bpmnTicket);
			byte[] c = bpmnTemplateDef.getContentBytes();
			String contentBytesStr = "";
			String completeConditionType = "";
			String negativeSequence = "";
			String currentTaskKey = "";

			List<Map<String, Object>> countersignList = new ArrayList();
			try {
				contentBytesStr = new String(c, "GBK");
				JSONObject json = JSONObject.fromObject(contentBytesStr);
				Set keys = json.keySet();

				for (Object k : keys) {
					Object v = json.get(k);
					if (k.equals("nodes")) {
						JSONObject jsonObj = JSONObject.fromObject(v
								.toString());
						Set nodekeys = jsonObj.keySet();
						for (Object knode : nodekeys) {
							Map<String, String> vnode = (Map<String, String>) jsonObj
									.get(knode);
							String type = vnode.get("type").toString();
							if (type.equals("Countersign")) {
								Map<String, Object> map = new HashMap<String, Object>();

								currentTaskKey = knode.toString();

								JSONObject jsonExtend = JSONObject
										.fromObject(vnode.get("extendConfig"));
								JSONObject jsonGeneral = JSONObject
										.fromObject(vnode.get("general"));
								completeConditionType = jsonGeneral.get(
										"completeConditionType").toString();
								negativeSequence = jsonExtend.get("negativeSequence")
										.toString();

								map.put("completeConditionType",
										completeConditionType);
								map.put("negativeSequence", negativeSequence);
								map.put("currentTaskKey", currentTaskKey);
								countersignList.add(map);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if ((countersignList != null)
					&& (countersignList.size() > 0)
					&& !(task.getProcessInstanceId().equals(task.getExecutionId()))) {
				for (Map<String, Object> map : countersignList) {
					if (map.get("currentTaskKey").equals(
							task.getTaskDefinitionKey())
							&& ("oneVoteVeto".equals(map
									.get("completeConditionType")))
							&& (param.get("bpmnTransitionId").equals(map
									.get("negativeSequence")))) {
						Integer a = (Integer) this.processEngine
								.getRuntimeService().getVariable(executionId,
										"nrOfInstances");
						param.put("nrOfCompletedInstances", a);
					}

				}

			}

			taskService.setVariablesLocal(bpmnProcess.getTaskId(), param);

			boolean isSubprocessTask = false;
			String completeBeforeTaskExecId = "";
			String procInstId = "";
			Task completeBeforeTask = (Task) taskService.createTaskQuery()
					.taskId(bpmnProcess.getTaskId()).singleResult();
			if (!(completeBeforeTask.getExecutionId().equals(completeBeforeTask
					.getProcessInstanceId()))) {
				isSubprocessTask = true;
				completeBeforeTaskExecId = completeBeforeTask.getExecutionId();
				procInstId = completeBeforeTask.getProcessInstanceId();
			}

			taskService.complete(bpmnProcess.getTaskId(), param);

			if (isSubprocessTask) {
				String subprocessTaskOfSubExecIds = "";
				RuntimeService runtimeService = this.processEngine
						.getRuntimeService();
				ExecutionQuery executionQueryParentId = runtimeService
						.createExecutionQuery()
						.parentId(completeBeforeTaskExecId);
				if (executionQueryParentId.count() == 1L) {
					Execution subprocessExecution = (Execution) executionQueryParentId
							.singleResult();
					String subprocessExecutionId = subprocessExecution.getId();
					List<Execution> list = runtimeService
							.createExecutionQuery().parentId(
									subprocessExecutionId).list();
					for (Execution execution : list) {
						ExecutionQuery parentId = runtimeService
								.createExecutionQuery().parentId(
										execution.getId());
						if (parentId.count() == 1L) {
							if ("".equals(subprocessTaskOfSubExecIds)) {
								subprocessTaskOfSubExecIds = ((Execution) parentId
										.singleResult()).getId();
							} else {
								subprocessTaskOfSubExecIds = subprocessTaskOfSubExecIds
										+ ","
										+ ((Execution) parentId.singleResult())
												.getId();
							}

						}

					}
					if (!("".equals(subprocessTaskOfSubExecIds))) {
						runtimeService.setVariable(procInstId,
								"fireSubprocessExecId_"
										+ completeBeforeTaskExecId,
								subprocessTaskOfSubExecIds);
					}
				} else if ((executionQueryParentId.count() == 0L)
						&& (destinationActivityImpl.getId().startsWith("end"))
						&& (destinationActivityImpl.getParent().getId()
								.equals(bpmnProcess.getProcessDefinitionId()))) {
					if (!(completeBeforeTask.getTaskDefinitionKey()
							.startsWith("countersign"))) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("piId", procInstId);
						map.put("endTime", new Date());
						this.bpmnActHiProcinstDao
								.updateHIProcInstEndTimeByPiId(map);
					}
				}

			}

			ScopeImpl parent = destinationActivityImpl.getParent();
			String id = parent.getId();
			if ((destinationActivityImpl.getId().startsWith("end"))
					&& (((null == id) || (!(id.startsWith("subprocess")))))
					&& (pia != null)) {
				for (Map piIdAndActIdMap : pia) {
					ProcessDefinitionEntity def = (ProcessDefinitionEntity) ((RepositoryServiceImpl) this.processEngine
							.getRepositoryService())
							.getDeployedProcessDefinition((String) piIdAndActIdMap
									.get("PROC_DEF_ID_"));
					ExecutionEntity execution = (ExecutionEntity) this.processEngine
							.getRuntimeService().createProcessInstanceQuery()
							.processInstanceId(
									(String) piIdAndActIdMap.get("PROC_INST_ID_"))
							.singleResult();
					List<ActivityImpl> activitiList = def.getActivities();
					for (ActivityImpl activityImpl : activitiList) {
						if (activityImpl.getId().equals(
								piIdAndActIdMap.get("ACT_ID_"))) {
							List<PvmTransition> outTransitions = activityImpl
									.getOutgoingTransitions();
							for (PvmTransition tr : outTransitions) {
								PvmActivity ac = tr.getDestination();
								if ("callActivity".equals(ac
										.getProperty("type"))) {
									Map<String, String> params = new HashMap<String, String>();
									params
											.put("insId",
													(String) piIdAndActIdMap
															.get("PROC_INST_ID_"));
									params.put("bpmnSubTicketId",
											execution.getBusinessKey());
									this.bpmnActRuExecutionDao
											.updateBusinessKeybyInsID(params);
									this.bpmnActHiProcinstDao
											.updateHiBusinessKeybyInsID(params);
								}
							}
						}
					}
				}
			}

			if (destinationActivityImpl.getId().startsWith("callactivity")) {
				String insId = bpmnProcess.getProcessInstanceId();

				Map<String, String> params = new HashMap<String, String>();
				params.put("insId", insId);
				params.put("bpmnSubTicketId", bpmnExecutionInfo.getTicketId());
				this.bpmnActRuExecutionDao.updateBusinessKeybyInsID(params);
				this.bpmnActHiProcinstDao.updateHiBusinessKeybyInsID(params);
			}
			executionPostAction(bpmnProcess, destinationActivityImpl,
					taskService, bpmnExecutionInfo.getTicketId(),
					bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo
							.getUserId(), completeBeforeTask
							.getTaskDefinitionKey());
		}
		pr.setSuccess(true);
		pr.setMessage("流程实例流转成功");
		return pr;
	}

}
