package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

	@Autowired
	protected ProcessEngine processEngine;
	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
	@Autowired
	BpmnActRuExecutionDao bpmnActRuExecutionDao;
	@Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;
	@Autowired
	BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
	protected BpmnTableService bpmnTableService;
	@Autowired
	BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;

	/**
	 * Starts an instance with the ticket id as business key. If the start node has several
	 * outgoing flows, at least one condition must hold. Table values referenced via "H___Q" are
	 * loaded into variables, the start user task is completed for the initiator, and candidates
	 * are then attached to the resulting tasks. Failures are returned in the result rather than
	 * thrown.
	 */
	private ProcessResult<String> startProcessInstance(BpmnExecutionInfo bpmnExecutionInfo,
			String processDefinitionId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		Map<String, Object> param = queryStartBpmnParam(bpmnExecutionInfo);
		IdentityService identityService = processEngine.getIdentityService();
		// The authenticated user must be set before the start so the engine records the initiator.
		// The setting is bound to the current thread.
		identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
		TaskService taskService = processEngine.getTaskService();
		ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId,
				bpmnExecutionInfo.getTicketId(), param);

		if (null != processInstance) {
			String piId = processInstance.getProcessInstanceId();
			ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) processEngine
					.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
			// The definition must contain an activity with id "startevent_userTask".
			ActivityImpl findActivity = pde.findActivity("startevent_userTask");
			List<PvmTransition> outgoingTransitionsList = findActivity.getOutgoingTransitions();
			// With a single outgoing flow no condition is checked here.
			if (outgoingTransitionsList.size() > 1) {
				boolean isMatchCondition = false;
				for (PvmTransition pvmTransition : outgoingTransitionsList) {
					boolean flag = false;
					String conditionText = (String) pvmTransition.getProperty("conditionText");
					// This is overwritten for each tested transition, so the condition can refer
					// to the transition currently being checked.
					param.put("bpmnTransitionId", pvmTransition.getId());
					// 1.获取发起人的角色和部门
					if (conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept")) {
						List<Group> prevGroupList = identityService.createGroupQuery()
								.groupMember(bpmnExecutionInfo.getUserId()).list();
						boolean flag1 = true;
						// Groups of type "2" are roles and type "1" are departments. The first
						// group whose id occurs in the condition is stored, and the loop stops, so
						// at most one role or one department is set.
						for (Group group : prevGroupList) {
							// 角色
							if ("2".equals(group.getType()) && conditionText.contains(group.getId())) {
								param.put("prevTransactorRole", group.getId());
								runtimeService.setVariable(piId, "prevTransactorRole", group.getId());
								// 只放置一个角色
								flag1 = false;
								break;
							}
							// 部门
							if ("1".equals(group.getType()) && conditionText.contains(group.getId())) {
								param.put("prevTransactorDept", group.getId());
								runtimeService.setVariable(piId, "prevTransactorDept", group.getId());
								// 只放置一个部门
								flag1 = false;
								break;
							}
						}
						flag = flag1;
					}

					// 判断是了表达式
					String[] b = conditionText.split(" and | or ");
					for (int i = 0; i < b.length; i++) {
						if ("".equals(b[i].trim())) {
							continue;
						} else {
							if (b[i].trim().contains("+") || b[i].trim().contains("-") || b[i].trim().contains("*")
									|| b[i].trim().contains("/")) {
								// Operands are split on digits and arithmetic signs only to decide
								// whether a lookup is needed. Each operand containing "H___Q"
								// re-runs the lookup on the whole term.
								String[] tempArray = b[i].trim().split("\\d+|\\+|\\-|\\*|\\/");
								for (int j = 0; j < tempArray.length; j++) {
									String express = tempArray[j].trim();
									if (express.indexOf("H___Q") > -1) {
										String[] expressArray = b[i].trim().split("H___Q");
										String tablePart = null;
										String fieldPart = null;
										String whereCondition = bpmnExecutionInfo.getTicketId();
										String busField = null;
										String busTableName = null;
										// The segment count between "H___Q" separators picks the
										// lookup form. With 3 segments (table, field, rest) the
										// where value is the ticket id. With 4 (bus field, table,
										// field, rest) and 5 (bus table, bus field, table, field,
										// rest) it is the caller's value for the bus field.
										// Example: "${ORDERH___QAMOUNTH___Q > 100" splits into
										// "${ORDER", "AMOUNT", " > 100": table ORDER, field
										// AMOUNT.
										if (expressArray.length == 3) {
											tablePart = expressArray[0];
											fieldPart = expressArray[1];
										} else if (expressArray.length == 4) {
											tablePart = expressArray[1];
											fieldPart = expressArray[2];
											busField = expressArray[0].replace("$", "").replace("{", "")
													.replace("!", "").replace("(", "").replace(")", "");
											// The bus field is looked up in param by its
											// upper-case name, then its lower-case name only, so a
											// mixed-case key is not found. If neither exists, a
											// failure is returned before any remaining condition
											// is evaluated.
											Object object = param.get(busField.toUpperCase());
											if (object == null) {
												object = param.get(busField.toLowerCase());
											}
											if (object == null) {
												pr.setSuccess(false);
												pr.setMessage(
														"业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
												return pr;
											}
											whereCondition = object.toString();
										} else if (expressArray.length == 5) {
											busTableName = expressArray[0].replace("$", "").replace("{", "")
													.replace("!", "").replace("(", "").replace(")", "");
											tablePart = expressArray[2];
											fieldPart = expressArray[3];
											busField = expressArray[1];
											Object object = param.get(busField.toUpperCase());
											if (object == null) {
												object = param.get(busField.toLowerCase());
											}
											if (object == null) {
												pr.setSuccess(false);
												pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField
														+ "对应的值,请检查业务系统传入工作流的参数！");
												return pr;
											}
											whereCondition = object.toString();
										}
										// Removing "$", "{", "!", "(" and ")" turns a segment
										// carrying the EL prefix into a bare table name.
										String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "")
												.replace("(", "").replace(")", "");
										String fieldName = fieldPart;
										String bpmnFiledValueByTicketId = bpmnTableService
												.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
										// The variable name must match the identifier written in
										// the condition, or the EL evaluation below cannot resolve
										// it. When the where value equals the ticket id the name
										// is table + "H___Q" + field + "H___Q". Otherwise it is
										// prefixed with the bus field, or with the bus table and
										// bus field for the 5-segment form.
										if (bpmnExecutionInfo.getTicketId().equals(whereCondition)) {
											param.put(tableName + "H___Q" + fieldName + "H___Q",
													bpmnFiledValueByTicketId);
											if (piId != null) {
												runtimeService.setVariable(piId,
														tableName + "H___Q" + fieldName + "H___Q",
														bpmnFiledValueByTicketId);
											}
										} else {
											if (expressArray.length == 5) {
												param.put(busTableName + "H___Q" + busField + "H___Q" + tableName
														+ "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
												if (piId != null) {
													runtimeService.setVariable(piId,
															busTableName + "H___Q" + busField + "H___Q" + tableName
																	+ "H___Q" + fieldName + "H___Q",
															bpmnFiledValueByTicketId);
												}
											} else {
												param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q",
														bpmnFiledValueByTicketId);
												if (piId != null) {
													runtimeService.setVariable(piId,
															busField + "H___Q" + tableName + "H___Q" + fieldName
																	+ "H___Q",
															bpmnFiledValueByTicketId);
												}
											}
										}
									}
								}
							} else {
								String express = b[i].trim();
								if (express.indexOf("H___Q") > -1) {
									String[] expressArray = b[i].trim().split("H___Q");
									String tablePart = null;
									String fieldPart = null;
									String whereCondition = bpmnExecutionInfo.getTicketId();
									String busField = null;
									String busTableName = null;
									if (expressArray.length == 3) {
										tablePart = expressArray[0];
										fieldPart = expressArray[1];
									} else if (expressArray.length == 4) {
										tablePart = expressArray[1];
										fieldPart = expressArray[2];
										busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "")
												.replace("(", "").replace(")", "");
										Object object = param.get(busField.toUpperCase());
										if (object == null) {
											object = param.get(busField.toLowerCase());
										}
										if (object == null) {
											pr.setSuccess(false);
											pr.setMessage("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									} else if (expressArray.length == 5) {
										busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "")
												.replace("(", "").replace(")", "");
										tablePart = expressArray[2];
										fieldPart = expressArray[3];
										busField = expressArray[1];
										Object object = param.get(busField.toUpperCase());
										if (object == null) {
											object = param.get(busField.toLowerCase());
										}
										if (object == null) {
											pr.setSuccess(false);
											pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField
													+ "对应的值,请检查业务系统传入工作流的参数！");
											return pr;
										}
										whereCondition = object.toString();
									}
									String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "")
											.replace("(", "").replace(")", "");
									String fieldName = fieldPart;
									String bpmnFiledValueByTicketId = bpmnTableService
											.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
									if (bpmnExecutionInfo.getTicketId().equals(whereCondition)) {
										param.put(tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
										if (piId != null) {
											runtimeService.setVariable(piId,
													tableName + "H___Q" + fieldName + "H___Q",
													bpmnFiledValueByTicketId);
										}
									} else if (expressArray.length == 5) {
										param.put(busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q"
												+ fieldName + "H___Q", bpmnFiledValueByTicketId);
										if (piId != null) {
											runtimeService.setVariable(piId,
													busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q"
															+ fieldName + "H___Q",
													bpmnFiledValueByTicketId);
										}
									} else {
										param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q",
												bpmnFiledValueByTicketId);
										if (piId != null) {
											runtimeService.setVariable(piId,
													busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q",
													bpmnFiledValueByTicketId);
										}
									}
								}
							}

						}
					}

					// 2.流程条件
					Iterator<String> iterator = param.keySet().iterator();
					ExpressionFactory factory = new ExpressionFactoryImpl();
					SimpleContext context = new SimpleContext();
					while (iterator.hasNext()) {
						String key = iterator.next();
						Object obj = param.get(key);
						if (null == obj) {
							obj = "";
						}
						context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
						if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
							// 兼容${isSubmit == 'T'}这种类型的条件参数 兼容大写/小写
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
					// The full condition text, including "${...}", is evaluated as a boolean. The
					// first true transition ends the loop, so later transitions never get their
					// lookups, and bpmnTransitionId keeps the matching transition's id. An
					// evaluation error is returned as a failure message.
					ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
					try {
						boolean result = (Boolean) e.getValue(context);
						if (result) {
							isMatchCondition = true;
							break;
						}
					} catch(Exception e1) {
						String message = e1.getMessage();
						pr.setSuccess(false);
						pr.setMessage(message);
						return pr;
					}
				}
				// No outgoing condition was true, so failure code BPM_00010 is returned.
				if (!isMatchCondition) {
					pr.setSuccess(false);
					pr.setMessage("流程实例发布失败");
					pr.setCode("BPM_00010");
					return pr;
				}
			}
			SimpleContext context = new SimpleContext();
			ExpressionFactory factory = new ExpressionFactoryImpl();
			ActivityImpl destinationActivityImpl1 = null;

			// For each child execution sitting on a call activity, the runtime and history
			// business-key updates run with this instance id and the ticket id.
			List<Execution> executions = processEngine.getRuntimeService().createExecutionQuery()
					.parentId(processInstance.getId()).list();
			if (null != executions) {
				for (Execution executionInfo : executions) {
					if (executionInfo.getActivityId().startsWith("callactivity")) {
						String insId = processInstance.getId();
						Map<String, String> params = new HashMap<String, String>();
						params.put("insId", insId);
						params.put("bpmnSubTicketId", bpmnExecutionInfo.getTicketId());
						bpmnActRuExecutionDao.updateBusinessKeybyInsID(params);
						bpmnActHiProcinstDao.updateHiBusinessKeybyInsID(params);
					}
				}
			}

			List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId())
					.list();
			// If the query finds no task, the tasks held on the returned instance are used; this
			// assumes the instance is an ExecutionEntity.
			if (taskList.size() == 0) {
				try {
					ExecutionEntity exe = (ExecutionEntity) processInstance;
					List<TaskEntity> taskListE = exe.getTasks();
					taskList.addAll(taskListE);
				} catch (Exception e) {
					pr.setSuccess(false);
					pr.setMessage(e.getMessage());
					return pr;
				}
			}

			boolean hasStarteventUserTask = false;
			boolean isInnerNodeTask = false;
			for (Task task : taskList) {

				RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
				ReadOnlyProcessDefinition processDefinitionEntity = repositoryServiceImpl
						.getDeployedProcessDefinition(task.getProcessDefinitionId());

				ActivityImpl currentActivity = (ActivityImpl) ((ReadOnlyProcessDefinition) processDefinitionEntity)
						.findActivity(task.getTaskDefinitionKey());
				// 根据当条任务节点，获取其流向节点
				List<PvmTransition> pvmTransitions = currentActivity.getOutgoingTransitions();
				// Multi-instance collections are prepared in param before the start task
				// completes, so they exist when the engine enters those nodes. Keys are
				// destination id + "_subProcessList" or "_countersignList". Example:
				// "countersign1" with users "u1,u2" and groups "g1" gives [u1, u2, group:g1].
				for (PvmTransition pvmTransition : pvmTransitions) {

					ActivityImpl destinationActivityImpl = (ActivityImpl) pvmTransition.getDestination();
					if (destinationActivityImpl.getId().startsWith("subprocess")) {

						List<String> list = new ArrayList<String>();
						// 并行子流程,有的直接在startProcess方法中带入法了，所在在此从param中获取
						String userStr = (String) param.get("bpmnCandidateUsers");
						if (userStr == null || "".equals(userStr)) {
							userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
									task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getId(),
									bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
									destinationActivityImpl.getId(), false);
						}
						for (int i = 0; i < userStr.split(",").length; i++) {
							list.add(userStr.split(",")[i]);
						}
						param.put(destinationActivityImpl.getId() + "_" + "subProcessList", list);
					}

					if (destinationActivityImpl.getId().startsWith("exclusivegateway")) {

						List<PvmTransition> outPvmTransitions = destinationActivityImpl.getOutgoingTransitions();
						for (PvmTransition outPvmTransition : outPvmTransitions) {
							ActivityImpl outDestinationActivityImpl = (ActivityImpl) outPvmTransition.getDestination();
							if (outDestinationActivityImpl.getId().startsWith("subprocess")) {

								List<String> list = new ArrayList<String>();
								// Candidates are looked up by the gateway's id, while the list is
								// stored under the subprocess id.
								String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
										task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getId(),
										bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
										destinationActivityImpl.getId(), false);
								for (int i = 0; i < userStr.split(",").length; i++) {
									list.add(userStr.split(",")[i]);
								}
								param.put(outDestinationActivityImpl.getId() + "_" + "subProcessList", list);
							}
						}
					}

					if (destinationActivityImpl.getId().startsWith("countersign")) {
						List<String> list = new ArrayList<String>();

						// When the caller supplied neither users nor groups, param is written as
						// instance variables before the candidate lookup. The continue then skips
						// the caller-supplied branches below.
						if (param.get("bpmnCandidateUsers") == null && param.get("bpmnCandidateGroups") == null) {
							processEngine.getRuntimeService().setVariables(task.getProcessInstanceId(), param);
							String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
									task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getId(),
									bpmnExecutionInfo.getUserId(), bpmnExecutionInfo.getTicketId(),
									destinationActivityImpl.getId(), false);

							for (int i = 0; i < userStr.split(",").length; i++) {
								// "".split(",") yields one empty element, so the emptiness check
								// keeps "" out of the list.
								if (!"".equals(userStr)) {
									list.add(userStr.split(",")[i]);
								}
							}
							// =======================候选组查询=====================
							BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("processDefinitionId", task.getProcessDefinitionId());
							map.put("taskKey", destinationActivityImpl.getId());
							bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
							if (bpmnTaskExtend != null && bpmnTaskExtend.getCandidateGroup() != null
									&& !"".equals(bpmnTaskExtend.getCandidateGroup())) {
								String candidateGroup = bpmnTaskExtend.getCandidateGroup();
								String[] split = candidateGroup.split(",");
								for (String string : split) {
									// The "group:" prefix marks an entry as a group. It is removed
									// later at the first ':' when the candidate is assigned.
									list.add("group:" + string);
								}
							}
							String InputDataKey = "countersignList";
							// 会签候选人
							param.put(destinationActivityImpl.getId() + "_" + InputDataKey, list);
							continue;

						}
						// 业务代码添加的候选人
						if (param.get("bpmnCandidateUsers") != null) {
							String bpmnCandidateUsers = (String) param.get("bpmnCandidateUsers");
							String[] split = bpmnCandidateUsers.split(",");
							if (!"".equals(bpmnCandidateUsers)) {
								for (int i = 0; i < split.length; i++) {
									list.add(split[i]);
								}
							}
						}
						// 业务代码添加的候选组
						if (param.get("bpmnCandidateGroups") != null) {
							String bpmnCandidateGroups = (String) param.get("bpmnCandidateGroups");
							String[] split = bpmnCandidateGroups.split(",");
							for (String string : split) {
								list.add("group:" + string);
							}
						}

						String InputDataKey = "countersignList";

						param.put(destinationActivityImpl.getId() + "_" + InputDataKey, list);
						// The caller's users and groups are consumed here. Removing them keeps
						// them out of the task variables and sends the later assignment step down
						// the branch for "neither given".
						param.remove("bpmnCandidateUsers");
						param.remove("bpmnCandidateGroups");
					}
				}

				// Only the start user task is completed automatically. It is assigned to the
				// initiator, and param is stored task-local and passed to complete so later
				// conditions can see the values.
				if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					taskService.setVariablesLocal(task.getId(), param);
					taskService.complete(task.getId(), param);
					hasStarteventUserTask = true;

					ProcessInstanceQuery isFinishProcInst = runtimeService.createProcessInstanceQuery()
							.processInstanceId(processInstance.getProcessInstanceId());

					// A count of 0 means the instance already ended. With no tasks left, this is
					// reported as success.
					if (isFinishProcInst.count() == 0) {
						ExecutionEntity exe = (ExecutionEntity) processInstance;
						List<TaskEntity> taskListE = exe.getTasks();

						if (taskListE.size() == 0) {
							pr.setMessage("发起流程后就结束了该流程！");
							pr.setSuccess(true);
							return pr;
						}
					}

					List<PvmTransition> outgoingTransitions = processDefinitionEntity
							.findActivity("startevent_userTask").getOutgoingTransitions();
					// With one outgoing flow its destination is taken directly, and the loop moves
					// on to the next task.
					if (outgoingTransitions.size() == 1) {
						destinationActivityImpl1 = (ActivityImpl) outgoingTransitions.get(0).getDestination();
						continue;
					}
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						boolean verifySequenceCondition = false;
						String conditionText = (String) outgoingTransition.getProperty("conditionText");

						// A flow without a condition text never counts as matched.
						if (conditionText != null && !"".equals(conditionText)) {
							verifySequenceCondition = verifySequenceCondition(conditionText, param, factory, context,
									processInstance.getProcessInstanceId(), bpmnExecutionInfo.getTicketId(),
									bpmnExecutionInfo.getUserId());
						}
						if (verifySequenceCondition) {
							destinationActivityImpl1 = (ActivityImpl) outgoingTransition.getDestination();
						}
						if (destinationActivityImpl1 != null) {
							break;
						}
					}
				}
			}

			// Tasks are re-queried after completion. If none are found, or the start task is still
			// listed, the tasks held on the instance entity are used instead.
			if (hasStarteventUserTask) {
				taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId())
						.list();
				for (Task task : taskList) {
					if ("startevent_userTask".equals(task.getTaskDefinitionKey())) {
						isInnerNodeTask = true;
						break;
					}
				}
				if (taskList.size() == 0 || isInnerNodeTask) {
					try {
						ExecutionEntity exe = (ExecutionEntity) processInstance;
						List<TaskEntity> taskListE = exe.getTasks();
						if (taskListE != null) {
							taskList.clear();
							taskList.addAll(taskListE);
						}
					} catch (Exception e) {
						pr.setSuccess(false);
						pr.setMessage(e.getMessage());
						return pr;
					}
				}
			}

			if (destinationActivityImpl1 != null && destinationActivityImpl1.getId().startsWith("subprocess")) {

				List<String> list = (List<String>) runtimeService.getVariable(processInstance.getProcessInstanceId(),
						destinationActivityImpl1.getId() + "_" + "subProcessList");
				String personnelAllocationTypeKey = (String) runtimeService
						.getVariable(processInstance.getProcessInstanceId(), "freeProcessPersonnelAllocationTypeKey");

				// The i-th list entry goes to the i-th task, and this only happens when there are
				// no more tasks than entries. The string "null" counts as no allocation type.
				if (null != list && list.size() > 0) {
					// 遍历的是按任务结点
					if (taskList.size() <= list.size()) {
						for (int i = 0; i < taskList.size(); i++) {
							Task task = taskList.get(i);
							if (personnelAllocationTypeKey != null && !"".equals(personnelAllocationTypeKey)
									&& !"null".equals(personnelAllocationTypeKey)) {
								List<String> listTemp = new ArrayList<String>();
								listTemp.add(list.get(i));
								List<String> seniorProcessor = candidateUsersService.getSeniorProcessor(listTemp,
										personnelAllocationTypeKey);
								if (seniorProcessor != null && seniorProcessor.size() > 0) {
									for (String candidateUser : seniorProcessor) {
										taskService.addCandidateUser(task.getId(), candidateUser);
									}
								}
							} else {
								String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
										processDefinitionId, processInstance.getProcessInstanceId(), task.getId(),
										list.get(i), bpmnExecutionInfo.getTicketId(), task.getTaskDefinitionKey(),
										true);
								if (!"".equals(userStr) && userStr.length() > 0) {
									for (int j = 0; j < userStr.split(",").length; j++) {
										taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
									}
								}
							}
						}
					}
				}
			} else if (param.get("bpmnCandidateUsers") == null && param.get("bpmnCandidateGroups") == null) {
				if (destinationActivityImpl1 != null && destinationActivityImpl1.getId().startsWith("countersign")) {
					// Countersign destinations must carry a "multiInstance" property.
					boolean isSequential = destinationActivityImpl1.getProperty("multiInstance").equals("sequential");
					String tempKey = destinationActivityImpl1.getId() + "_" + "countersignList";
					if (taskList != null && taskList.size() > 0) {
						Task countersignTask = taskList.get(0);
						if (countersignTask.getTaskDefinitionKey().startsWith("countersign")) {
							List<String> userListOrGroup = (List<String>) runtimeService.getVariable(
									processInstance.getProcessInstanceId(), tempKey);
							if (isSequential) {
								// In sequential mode only the entry at index
								// nrOfCompletedInstances of the sorted list is assigned. The list
								// is sorted in place. Example: [u2, group:g1, u1] sorts to
								// [group:g1, u1, u2]; with 0 completed, the task gets candidate
								// group g1.
								int completeCounter = (Integer) runtimeService.getVariable(countersignTask.getExecutionId(),
										"nrOfCompletedInstances");
								if (userListOrGroup != null && userListOrGroup.size() > 0) {
									// 排序
									Collections.sort(userListOrGroup);
									if (userListOrGroup.get(completeCounter).startsWith("group:")) {
										String groupId = userListOrGroup.get(completeCounter).substring(
												userListOrGroup.get(completeCounter).indexOf(":") + 1);
										taskService.addCandidateGroup(countersignTask.getId(), groupId);
									} else {
										taskService.addCandidateUser(countersignTask.getId(),
												userListOrGroup.get(completeCounter));
									}

								}
							} else {
								if (userListOrGroup != null && userListOrGroup.size() > 0) {
									if (taskList.size() <= userListOrGroup.size()) {
										// In parallel mode the i-th entry is assigned to the i-th
										// task, and only when the task count does not exceed the
										// list size.
										for (int i = 0; i < taskList.size(); i++) {
											Task task = taskList.get(i);
											if (userListOrGroup.get(i).startsWith("group:")) {
												taskService.addCandidateGroup(task.getId(),
														userListOrGroup.get(i).substring(
																userListOrGroup.get(i).indexOf(":") + 1));
											} else{
												taskService.addCandidateUser(task.getId(), userListOrGroup.get(i));	
											}
										}
									}
								}
							}
						}
					}
				} else {
					// 程序和页面均未配置候选人或组，需要判断是子流程实例结束后的普通任务节点，还是第一个任务节点
					for (Task task : taskList) {
						if (isInnerNodeTask) {
							this.addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(),
									bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(), task,
									bpmnExecutionInfo.getUserId());
						} else {
							this.addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(),
									bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(), null,
									bpmnExecutionInfo.getUserId());
						}
					}
				}
			} else {
				// This branch runs only when the caller's users or groups were not consumed by a
				// countersign destination. Users are added to every task.
				if (param.get("bpmnCandidateUsers") != null) {
					String bpmnCandidateUsers = (String) param.get("bpmnCandidateUsers");
					String[] split = bpmnCandidateUsers.split(",");
					for (Task task : taskList) {
						for (String userId : split) {
							taskService.addCandidateUser(task.getId(), userId);
						}
					}
				}
				// When no groups are given, every existing group link on the tasks is deleted.
				if (param.get("bpmnCandidateGroups") == null || "".equals(param.get("bpmnCandidateGroups"))) {
					// 删除任务原有的候选组
					for (Task task : taskList) {
						List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
						for (IdentityLink identityLink : identityLinksForTask) {
							if (identityLink.getGroupId() != null) {
								Map<String, String> paramTemp = new HashMap<String, String>();
								paramTemp.put("taskId", task.getId());
								paramTemp.put("groupId", identityLink.getGroupId());
								bpmnActRuIdentityLinkDao.deleteCandidateGroup(paramTemp);
							}
						}
					}
				}
				// Old group links are deleted before the new groups are added. With orgs set, one
				// row (whole orgs string, group, task) is collected per pair and batch-updated
				// once. Example: 2 tasks and "g1,g2" give 4 rows.
				if (param.get("bpmnCandidateGroups") != null) {
					String bpmnCandidateGroups = (String) param.get("bpmnCandidateGroups");
					String bpmnCandidateOrgs = (String) param.get("bpmnCandidateOrgs");
					String[] groupSplit = bpmnCandidateGroups.split(",");
					if (groupSplit != null && groupSplit.length > 0) {
						List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
						for (Task task : taskList) {

							// 删除旧taskId,groupId所对应的数据
							List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
							for (IdentityLink identityLink : identityLinksForTask) {
								if (identityLink.getGroupId() != null) {
									Map<String, String> paramTemp = new HashMap<String, String>();
									paramTemp.put("taskId", task.getId());
									paramTemp.put("groupId", identityLink.getGroupId());
									bpmnActRuIdentityLinkDao.deleteCandidateGroup(paramTemp);
								}
							}
							// 添加候选组，并为orgId,taskId,groupId的关系批量更新预留列表
							for (int i = 0; i < groupSplit.length; i++) {
								taskService.addCandidateGroup(task.getId(), groupSplit[i]);
								if (!"".equals(bpmnCandidateOrgs) && bpmnCandidateOrgs != null) {
									Map<String, String> orgMapInfo = new HashMap<String, String>();
									orgMapInfo.put("orgId", bpmnCandidateOrgs);
									orgMapInfo.put("groupId", groupSplit[i]);
									orgMapInfo.put("taskId", task.getId());
									listMap.add(orgMapInfo);
								}

							}
						}
						if (!"".equals(bpmnCandidateOrgs) && bpmnCandidateOrgs != null) {
							bpmnActIdentityLinkEntityDao.updateTaskOrgInfoByTaskIdAndGroupId(listMap);
						}
					}

				}
				for (int i = 0; i < taskList.size(); i++) {
					// String.valueOf turns a missing variable into "null". Only existing copies
					// are removed.
					String candidateGroups = String.valueOf(
							(Object) taskService.getVariable(taskList.get(i).getId(), "bpmnCandidateGroups"));
					String candidateUsers = String.valueOf(
							(Object) taskService.getVariable(taskList.get(i).getId(), "bpmnCandidateUsers"));
					if (!"null".equals(candidateGroups) && candidateGroups.length() > 0) {
						taskService.removeVariable(taskList.get(i).getId(), "bpmnCandidateGroups");
					}
					if (!"null".equals(candidateUsers) && candidateUsers.length() > 0) {
						taskService.removeVariable(taskList.get(i).getId(), "bpmnCandidateUsers");
					}
				}

			}
			pr.setMessage("流程实例发布成功");
			pr.setSuccess(true);
			return pr;
		}

		pr.setMessage("流程实例发布失败");
		pr.setCode("BPM_00010");
		pr.setSuccess(false);
		return pr;
	}
}
