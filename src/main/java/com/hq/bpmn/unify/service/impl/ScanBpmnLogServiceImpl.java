/*
 * Turns the workflow history of a ticket on an Activiti engine into display data. It finds which
 * template definition a ticket runs under, walks the historic activities of the ticket's process
 * instances into ordered BpmnPath rows, and lays those rows out as node and line maps for a
 * diagram. Path building looks up each category's definitions, resolves assignee display names
 * through the identity service, links each step to its incoming sequence flow in the deployed
 * definition, and then appends inner countersign rows. The _Migration methods repeat the walk
 * against year-suffixed history tables, whose suffix must pass tableSuffix before it is
 * concatenated into SQL. The Simple path reads flattened DAO rows as maps instead of engine
 * entities.
 */
package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.GetByteArrayInfoCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.dao.BpmnCountersignDao;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.dao.BpmnScanLogDao;
import com.hq.bpmn.unify.service.ScanBpmnLogService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricActivityInstanceQuery;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.history.NativeHistoricVariableInstanceQuery;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.GroupQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.HistoricVariableInstanceEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.IdentityLink;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean. Its only instance state is the injected engine and the three DAOs, so each
 * call builds its own queries and results.
 */
@Service
public class ScanBpmnLogServiceImpl implements ScanBpmnLogService {

	/**
	 * Source of the repository, runtime, history, task and identity services. Methods ask it for a
	 * service at the point of use rather than caching one in a field.
	 */
	@Autowired
	private ProcessEngine processEngine;
	/**
	 * Maps deployment ids to template definition ids, and for the simple and migration paths
	 * supplies activity rows, start users and task comments.
	 */
	@Autowired
	private BpmnScanLogDao bpmnScanLogDao;
	/**
	 * Reads template definitions, whose content bytes are decoded as GBK JSON both for
	 * candidate-group lookup and for returning a template to callers.
	 */
	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;
	/**
	 * Supplies inner countersign records for a task id; both full path builders turn each record
	 * into an extra BpmnPath row.
	 */
	@Autowired
	private BpmnCountersignDao bpmnCountersignDao;

	/**
	 * The setters let the collaborators be wired without field injection; each one simply
	 * overwrites whatever was injected.
	 */
	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	public void setBpmnScanLogDao(BpmnScanLogDao bpmnScanLogDao) {
		this.bpmnScanLogDao = bpmnScanLogDao;
	}

	public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
		this.bpmnTemplateDefDao = bpmnTemplateDefDao;
	}

	public void setBpmnCountersignDao(BpmnCountersignDao bpmnCountersignDao) {
		this.bpmnCountersignDao = bpmnCountersignDao;
	}

	/**
	 * Chooses the template for a ticket by scanning every process definition in the ticket's
	 * category. The first definition with a running instance for the ticket wins. Failing that,
	 * the first one with a historic instance wins. If no definition has either, the latest version
	 * in the category is used. The chosen definition's deployment id is then mapped to a template
	 * id through the DAO. An empty category list skips the loop, so the result stays the empty
	 * string.
	 */
	@Override
	public String queryTemDefIdByTicketIdAndBpmnType(BpmnExecutionInfo bpmnExecutionInfo) {
		String queryTemDefIdByDeploymentId = "";
		RepositoryService repositoryService = processEngine.getRepositoryService();
		HistoryService historyService = processEngine.getHistoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		if (processDefinitionList == null) {
			return "";
		} else {
			// The business-key filter is set once on the shared runtime query. Each pass of the
			// loop only replaces the definition filter, so every singleResult call asks about this
			// ticket under one definition.
			processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService
					.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			int i = 0;
			for (ProcessDefinition processDefinition : processDefinitionList) {
				// singleResult needs at most one running instance of the ticket per definition;
				// Activiti throws when the query matches more.
				ProcessInstance processInstance = processInstanceQuery
						.processDefinitionId(processDefinition.getId()).singleResult();
				List<HistoricProcessInstance> historicProcessInstances = historicProcessInstanceQuery
						.processDefinitionId(processDefinition.getId()).list();
				// Only the first historic row returned is used. Any historic instance is enough to
				// mark this definition as the one the ticket ran under.
				HistoricProcessInstance historicProcessInstance = historicProcessInstances.isEmpty() ? null
						: historicProcessInstances.get(0);
				// A running instance takes precedence over history, and the loop stops at the
				// first hit. The definition is fetched again by id only to read its deployment id.
				if (processInstance != null) {
					ProcessDefinition pd = repositoryService.createProcessDefinitionQuery()
							.processDefinitionId(processInstance.getProcessDefinitionId()).singleResult();
					if (pd != null) {
						String deploymentId = pd.getDeploymentId();
						queryTemDefIdByDeploymentId = bpmnScanLogDao.queryTemDefIdByDeploymentId(deploymentId);
					}
					break;
				} else if (historicProcessInstance == null) {
					// i counts the definitions that have neither a running nor a historic
					// instance. Because both other branches break, i can only reach the list size
					// when every definition missed. For example, with three definitions and no
					// instances, the third miss makes i equal 3, and the latest version in the
					// category is used.
					i++;
					if (i == processDefinitionList.size()) {
						ProcessDefinition pd = repositoryService.createProcessDefinitionQuery()
								.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).latestVersion()
								.singleResult();
						if (pd != null) {
							String deploymentId = pd.getDeploymentId();
							queryTemDefIdByDeploymentId = bpmnScanLogDao.queryTemDefIdByDeploymentId(deploymentId);
						}
					}
				} else {
					// A ticket with only finished history resolves to the definition of its first
					// historic instance, and the scan stops here.
					ProcessDefinition pd = repositoryService.createProcessDefinitionQuery()
							.processDefinitionId(historicProcessInstance.getProcessDefinitionId()).singleResult();
					if (pd != null) {
						String deploymentId = pd.getDeploymentId();
						queryTemDefIdByDeploymentId = bpmnScanLogDao.queryTemDefIdByDeploymentId(deploymentId);
					}
					break;
				}
			}
		}

		return queryTemDefIdByDeploymentId;
	}

	/**
	 * Same selection rules as queryTemDefIdByTicketIdAndBpmnType. The running-instance check still
	 * uses the live runtime tables, but the historic check reads ACT_HI_PROCINST_ with the year
	 * suffix appended, ordered by ID_. A year that fails tableSuffix throws
	 * IllegalArgumentException before any historic lookup runs.
	 */
	@Override
	public String queryTemDefIdByTicketIdAndBpmnType_Migration(BpmnExecutionInfo bpmnExecutionInfo, String year) {
		String queryTemDefIdByDeploymentId = "";
		RepositoryService repositoryService = processEngine.getRepositoryService();
		HistoryService historyService = processEngine.getHistoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		if (processDefinitionList == null) {
			return "";
		} else {
			processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService
					.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			HistoricProcessInstance historicProcessInstance;
			int i = 0;
			for (ProcessDefinition processDefinition : processDefinitionList) {
				ProcessInstance processInstance = processInstanceQuery
						.processDefinitionId(processDefinition.getId()).singleResult();
				// Only the validated suffix is concatenated into the statement. The definition id
				// and the ticket id travel as bound #{} parameters of the native query.
				String sqlString = "select RES.* from ACT_HI_PROCINST_" + tableSuffix(year)
						+ " RES WHERE RES.PROC_DEF_ID_ = #{procDefId,jdbcType=VARCHAR}  and RES.BUSINESS_KEY_ = #{ticketId,jdbcType=VARCHAR}"
						+ " order by RES.ID_ asc";
				List<HistoricProcessInstance> historicProcessInstances = historyService.createNativeHistoricProcessInstanceQuery()
						.parameter("sql", sqlString).parameter("procDefId", processDefinition.getId())
						.parameter("ticketId", bpmnExecutionInfo.getTicketId()).list();
				historicProcessInstance = historicProcessInstances.isEmpty() ? null : historicProcessInstances.get(0);
				if (processInstance != null) {
					ProcessDefinition pd = repositoryService.createProcessDefinitionQuery()
							.processDefinitionId(processInstance.getProcessDefinitionId()).singleResult();
					if (pd != null) {
						String deploymentId = pd.getDeploymentId();
						queryTemDefIdByDeploymentId = bpmnScanLogDao.queryTemDefIdByDeploymentId(deploymentId);
					}
					break;
				} else if (historicProcessInstance == null) {
					i++;
					if (i == processDefinitionList.size()) {
						ProcessDefinition pd = repositoryService.createProcessDefinitionQuery()
								.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).latestVersion()
								.singleResult();
						if (pd != null) {
							String deploymentId = pd.getDeploymentId();
							queryTemDefIdByDeploymentId = bpmnScanLogDao.queryTemDefIdByDeploymentId(deploymentId);
						}
					}
				} else {
					ProcessDefinition pd = repositoryService.createProcessDefinitionQuery()
							.processDefinitionId(historicProcessInstance.getProcessDefinitionId()).singleResult();
					if (pd != null) {
						String deploymentId = pd.getDeploymentId();
						queryTemDefIdByDeploymentId = bpmnScanLogDao.queryTemDefIdByDeploymentId(deploymentId);
					}
					break;
				}
			}
		}

		return queryTemDefIdByDeploymentId;
	}

	/**
	 * Builds the full approval path of a ticket. For each definition in the category, the ticket's
	 * historic instances are read oldest first, and each instance's activities oldest first. Every
	 * activity becomes a BpmnPath carrying its assignee label, the sequence flow that led into it
	 * and any countersign outcome. Inner countersign rows are appended only after all instances
	 * have been walked. Success is set true whenever the method returns normally, even when the
	 * list is empty.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryHistoryPath(String bpmnType, String ticketId) {

		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		// The cast is needed for getDeployedProcessDefinition, which exposes the parsed activity
		// graph that the transition lookups walk.
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryServiceImpl.createProcessDefinitionQuery();

		List<ProcessDefinition> processDefinitions = processDefinitionQuery
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

		// 初始化接口
		UserQuery userQuery = processEngine.getIdentityService().createUserQuery();
		// One user query and one group query serve every lookup in this call. Each userId or
		// groupId call replaces the previous filter before singleResult runs.
		GroupQuery groupQuery = processEngine.getIdentityService().createGroupQuery();

		HistoryService historyService = processEngine.getHistoryService();
		HistoricProcessInstanceQuery historicProcessInstanceQuery = historyService
				.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		HistoricActivityInstanceQuery historicActivityInstanceQuery = historyService
				.createHistoricActivityInstanceQuery();
		// Declared outside the loops, but every step that reads it assigns it first in the same
		// branch, so no value leaks from an earlier step.
		PvmTransition pvmTransition = null;
		for (ProcessDefinition processDefinition : processDefinitions) {
			List<HistoricProcessInstance> hisProcInstList = historicProcessInstanceQuery
					.processDefinitionId(processDefinition.getId()).orderByProcessInstanceStartTime().asc()
					.list();
			// Definitions with no instance for this ticket are skipped before their deployed graph
			// is loaded.
			if (hisProcInstList.size() == 0) {
				continue;
			}
			ReadOnlyProcessDefinition readOnlyProcessDefinition = repositoryServiceImpl
					.getDeployedProcessDefinition(processDefinition.getId());

			for (HistoricProcessInstance hisProcInst : hisProcInstList) {

				// Activities are read oldest start first. Index i depends on this order: i - 1 is
				// taken as the preceding step, and size - 2 as the step before the last.
				List<HistoricActivityInstance> hisActivityInsts = historicActivityInstanceQuery
						.processInstanceId(hisProcInst.getId()).orderByHistoricActivityInstanceStartTime()
						.asc().orderByHistoricActivityInstanceStartTime().asc().list();
				for (int i = 0; i < hisActivityInsts.size(); i++) {
					HistoricActivityInstance hisActivityInst = hisActivityInsts.get(i);
					BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPath(hisActivityInst);
					// 加下一个节点的类型作为下一步的标识
					String description = "";
					// Only the second-to-last activity is checked. When its task description is
					// the pretend-finish marker, the row is flagged with it. For example, with
					// five activities, only i == 3 is examined.
					if (i == hisActivityInsts.size() - 2) {
						if (hisActivityInst.getTaskId() != null) {
							HistoricTaskInstance singleResult = historyService
									.createHistoricTaskInstanceQuery().taskId(hisActivityInst.getTaskId())
									.singleResult();
							if (singleResult != null) {
								description = singleResult.getDescription();
								if ("bpmnPretendFinishProcessDescription".equals(description)) {
									bpmnPath.setDescription(description);
								}
							}
						}
					}
					// A sub-process has no assignee, so only its incoming flow is resolved. The
					// activity is searched among all activities, nested ones included. A single
					// incoming flow is taken as is. With several, the flow whose source id matches
					// the previous historic activity is chosen.
					if ("subProcess".equals(hisActivityInst.getActivityType())) {
						List<ActivityImpl> AllactivitiListTemp = new ArrayList<ActivityImpl>();
						List<ActivityImpl> AllactivitiList = (List<ActivityImpl>) readOnlyProcessDefinition.getActivities();
						// getActivities returns only the top level, so the list is flattened
						// first, otherwise a sub-process inside another sub-process would never
						// match.
						getAllActivityImpl(AllactivitiList, AllactivitiListTemp);
						for (ActivityImpl activityImpl : AllactivitiListTemp) {
							if (activityImpl.getId().equals(hisActivityInst.getActivityId())) {
								List<PvmTransition> pvmTransitions = activityImpl.getIncomingTransitions();
								if (pvmTransitions.size() == 1) {
									for (PvmTransition pvmTransition2 : pvmTransitions) {
										bpmnPath.setSequenceName(
												String.valueOf(pvmTransition2.getProperty("name")));
										bpmnPath.setSequenceKey(pvmTransition2.getId());
									}
								} else {
									for (PvmTransition pvmTransition2 : pvmTransitions) {
										if (pvmTransition2.getSource().getId()
												.equals(hisActivityInsts.get(i - 1).getActivityId())) {
											bpmnPath.setSequenceName(
													String.valueOf(pvmTransition2.getProperty("name")));
											bpmnPath.setSequenceKey(pvmTransition2.getId());
											break;
										}
									}
								}

							}
						}

					} else {
						// 当流程节点是开始流程节点时，设置流程审批人为流程发起人
						if ("startEvent".equals(hisActivityInst.getActivityType())) {
							// For the start event, the assignee is replaced by the user who
							// started the process instance, so the start row shows the initiator.
							String startUserId = processEngine.getHistoryService()
									.createHistoricProcessInstanceQuery()
									.processInstanceId(hisActivityInst.getProcessInstanceId()).singleResult()
									.getStartUserId();
							bpmnPath.setAssignee(startUserId);
						}
						// 若流程审批人为候选人，则查询所有的候选人和候选组信息
						if (bpmnPath.getAssignee() != null) {
							String currentAssigneeNames = "";
							// An assignee of the form users:groups comes from
							// transforHistoricActivityInstanceToBpmnPath for an open user task.
							// For example, u1,u2:g1 becomes the candidate-user label followed by
							// both users' first names, then a semicolon and the candidate-group
							// label with g1's name.
							if (bpmnPath.getAssignee().contains(":")) {
								String[] ugs = bpmnPath.getAssignee().split(":");
								String[] us = ugs[0].split(",");
								if (us != null && us.length > 0) {
									for (String userId : us) {
										// A groups-only value such as :g1 splits into an empty
										// user part. That yields one empty id, which is skipped
										// here instead of being queried.
										if ("".equals(userId)) {
											continue;
										} else {
											User user = userQuery.userId(userId).singleResult();
											if (user == null) {
												continue;
											}
											if ("".equals(currentAssigneeNames)) {
												currentAssigneeNames = "候选人：" + user.getFirstName();
											} else {
												currentAssigneeNames = currentAssigneeNames + ","
														+ user.getFirstName();
											}
										}
									}
								}
								// The group label is added once, by the first resolved group,
								// after a semicolon when user names are already present. Later
								// groups are joined with commas. Unknown group ids are skipped.
								String[] gs = ugs[1].split(",");
								if (gs != null && gs.length > 0) {
									for (int j = 0; j < gs.length; j++) {
										Group group = groupQuery.groupId(gs[j]).singleResult();
										if (group == null) {
											continue;
										}
										if (!currentAssigneeNames.contains("候选组：")) {
											if (!"".equals(currentAssigneeNames)) {
												currentAssigneeNames = currentAssigneeNames + ";候选组："
														+ group.getName();
											} else {
												currentAssigneeNames = "候选组：" + group.getName();
											}
										} else {
											currentAssigneeNames = currentAssigneeNames + ","
													+ group.getName();
										}
									}
								}

							} else {
								// A comma list without a colon is treated as candidate users only.
								// Ids that match no user are left out of the label.
								if (bpmnPath.getAssignee().contains(",")) {
									String[] us = bpmnPath.getAssignee().split(",");
									if (us != null) {
										for (String userId : us) {
											User user = userQuery.userId(userId).singleResult();
											if (user == null) {
												continue;
											} else if ("".equals(currentAssigneeNames)) {
												currentAssigneeNames = "候选人：" + user.getFirstName();
											} else {
												currentAssigneeNames = currentAssigneeNames + ","
														+ user.getFirstName();
											}
										}
									}
								} else {
									// A single id is a real assignee. On an open task (empty end
									// time) the name gets the candidate prefix; on a finished one,
									// the bare first name is shown. An unknown id leaves
									// assigneeName unset.
									String userName = "";
									User user = userQuery.userId(bpmnPath.getAssignee()).singleResult();
									if (user != null) {
										// end为空说明是待办
										if ("".equals(bpmnPath.getEndTime())) {
											userName = "候选人：" + user.getFirstName();
										} else {
											userName = user.getFirstName();
										}
										bpmnPath.setAssigneeName(userName);
									}
								}

							}
							// The combined label is only written when at least one name resolved,
							// so the single-user branch above is not overwritten with an empty
							// string.
							if (!"".equals(currentAssigneeNames)) {
								bpmnPath.setAssigneeName(currentAssigneeNames);
							}
						}

						// 设置节点之间的连线名称级别关系
						if (i != 0) {
							// A step whose execution id equals the process instance id ran on the
							// root execution. Other steps ran on child executions and need the
							// execution-aware lookup.
							if (hisActivityInst.getExecutionId().equals(hisActivityInst.getProcessInstanceId())) {
								// 如果上一个节点是UserTask并且没有审批人的话，查找上上一个的节点和当前节点的线
								if (hisActivityInsts.get(i - 1).getAssignee() == null && "userTask"
										.equals(hisActivityInsts.get(i - 1).getActivityType())) {
									// The previous step is a user task with no assignee, so
									// isHiActOfAssigneeNull walks back to the nearest step that
									// has an assignee (or is startevent_userTask) and uses it as
									// the source.
									pvmTransition = querySequenceBetweenActivities(hisActivityInst,
											isHiActOfAssigneeNull(hisActivityInsts, i), readOnlyProcessDefinition);
								} else {
									pvmTransition = querySequenceBetweenActivities(hisActivityInst,
											hisActivityInsts.get(i - 1), readOnlyProcessDefinition);
								}
							} else {
								// 暂时只考虑 多实例任务流程
								pvmTransition = querySequenceBetweenActivitiesByExceIdAndPiId(hisActivityInst,
										hisActivityInsts.get(i - 1), hisActivityInsts, readOnlyProcessDefinition);
							}

							// When no flow links the two steps, the sequence name and key of this
							// row stay unset.
							if (pvmTransition != null) {
								bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
								bpmnPath.setSequenceKey(pvmTransition.getId());
							}

							// For a finished countersign activity, the decision is read from the
							// task's variables. countersignVariable goes into property, and
							// bpmnTransitionId names the flow that was taken after the
							// countersign.
							if (hisActivityInst.getActivityId().startsWith("countersign")
									&& null != hisActivityInst.getEndTime()) {
								if (hisActivityInst.getTaskId() != null) {
									List<HistoricVariableInstance> hivarList = historyService
											.createHistoricVariableInstanceQuery()
											.taskId(hisActivityInst.getTaskId()).list();
									for (int j = 0; j < hivarList.size(); j++) {
										if ("countersignVariable"
												.equals(hivarList.get(j).getVariableName())) {
											// When several variables share this name, the last one
											// read wins.
											bpmnPath.setProperty(hivarList.get(j).getValue().toString());
										}

									}
								}
								if (null != hisActivityInst.getTaskId()) {
									String sequenceId = "";
									List<HistoricVariableInstance> list = historyService
											.createHistoricVariableInstanceQuery()
											.taskId(hisActivityInst.getTaskId()).list();

									for (int j = 0; j < list.size(); j++) {
										if ("bpmnTransitionId".equals(list.get(j).getVariableName())) {
											sequenceId = list.get(j).getValue().toString();
											break;
										}
									}
									String sequenceName = "";
									// The chosen flow is looked up one hop away. The activity's
									// outgoing flow with id <activityId>Ka leads to a node, and
									// that node's outgoing flows are matched against the stored
									// id. For example, countersign1 is followed by flow
									// countersign1Ka, then the flow whose id equals
									// bpmnTransitionId.
									PvmActivity findActivity = readOnlyProcessDefinition
											.findActivity(hisActivityInst.getActivityId());
									List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
									for (int j = 0; j < outgoingTransitions.size(); j++) {
										if (outgoingTransitions.get(j).getId()
												.equals(findActivity.getId() + "Ka")) {
											List<PvmTransition> findOutgoingTransitions = outgoingTransitions.get(j)
													.getDestination().getOutgoingTransitions();
											for (int k = 0; k < findOutgoingTransitions.size(); k++) {
												if (!"".equals(sequenceId)
														&& sequenceId.equals(findOutgoingTransitions.get(k).getId())) {
													sequenceName = findOutgoingTransitions.get(k)
															.getProperty("name").toString();

												}
											}
										}
									}

									// "".endsWith(x) is true only for an empty x, so operation is
									// set only when a flow name was found.
									if (!"".endsWith(sequenceName)) {
										bpmnPath.setOperation(sequenceName);
									}
								}
							}
						}
					}

					// 已结束且无审批人的用户任务节点不加入路径
					if (bpmnPath.getAssignee() == null && !"".equals(bpmnPath.getEndTime())) {
						// Finished rows with no assignee are dropped only when their key starts
						// with usertask or startevent_userTask. Open rows and other activity types
						// are kept.
						if (bpmnPath.getTaskKey().startsWith("usertask")
								|| bpmnPath.getTaskKey().startsWith("startevent_userTask")) {
							continue;
						}
					}
					bpmnPaths.add(bpmnPath);
				}
			}
		}
		// 会签
		List<BpmnCountersign> bpcList;
		// Countersign rows are gathered separately and appended after every path row, so they do
		// not sit next to their parent task. Each row copies the parent's task id, key and name.
		List<BpmnPath> bpmnPCs = new ArrayList<BpmnPath>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (BpmnPath bp : bpmnPaths) {
			if (bp.getTaskId() != null) {
				// Every row with a task id is checked, including the countersign-style rows from
				// any process instance of the ticket.
				bpcList = bpmnCountersignDao.selectHiInnerCountersignByTaskId(bp.getTaskId());
				if (bpcList != null && bpcList.size() > 0) {
					for (BpmnCountersign bc : bpcList) {
						BpmnPath bpmnP = new BpmnPath();
						bpmnP.setTaskId(bp.getTaskId());
						bpmnP.setTaskKey(bp.getTaskKey());
						bpmnP.setTaskName(bp.getTaskName());
						if (bc.getStartTime() != null) {
							bpmnP.setStartTime(sdf.format(bc.getStartTime()));
						}
						if (bc.getEndTime() != null) {
							bpmnP.setEndTime(sdf.format(bc.getEndTime()));
						}
						bpmnP.setAssignee(bc.getAssignee());
						// 设置下审批人
						String userName = "";
						// An open countersign record (no end time) gets the countersigner prefix;
						// a finished one shows the bare first name. An unknown user leaves
						// assigneeName unset.
						User user = userQuery.userId(bc.getAssignee()).singleResult();
						if (user != null) {
							// end为空说明是待办
							if (bc.getEndTime() == null) {
								userName = "会签人：" + user.getFirstName();
							} else {
								userName = user.getFirstName();
							}
							bpmnP.setAssigneeName(userName);
						}
						bpmnPCs.add(bpmnP);
					}
				}
			}
		}
		bpmnPaths.addAll(bpmnPCs);
		pr.setResult(bpmnPaths);
		pr.setSuccess(true);
		return pr;

	}
	/**
	 * Lighter path builder fed by flattened rows. Instances come from native SQL on
	 * act_hq_procinst filtered by category, ticket and definition, and activity rows come from the
	 * DAO as maps. Sub-process handling, countersign variables and inner countersign rows are not
	 * part of this path. A ParseException while building a row is printed, and processing moves on
	 * to the row filter.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryHistoryPathSimple(String bpmnType, String ticketId) {
		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryServiceImpl.createProcessDefinitionQuery();

		List<ProcessDefinition> processDefinitions = processDefinitionQuery
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

		//初始化接口
		UserQuery userQuery = processEngine.getIdentityService().createUserQuery();
		GroupQuery groupQuery = processEngine.getIdentityService().createGroupQuery();

		HistoryService historyService = processEngine.getHistoryService();
		// Declared outside the loop, so the row added after a caught ParseException is whatever
		// the last successful build produced.
		BpmnPath bpmnPath=null;
		
		PvmTransition pvmTransition = null;
		for (ProcessDefinition processDefinition:processDefinitions) {
			String sql="select * from act_hq_procinst t where t.proc_def_category_ = #{bpmnType,jdbcType=VARCHAR} and t.business_key_ = #{ticketId,jdbcType=VARCHAR} and t.proc_def_id_ = #{procDefId,jdbcType=VARCHAR}";
			List<HistoricProcessInstance> hisProcInstList = historyService.createNativeHistoricProcessInstanceQuery()
					.parameter("sql",sql).parameter("bpmnType", bpmnExecutionInfo.getBpmnType())
					.parameter("ticketId", bpmnExecutionInfo.getTicketId())
					.parameter("procDefId", processDefinition.getId()).list();

			if (hisProcInstList.size() == 0) {
				continue;
			}
			ReadOnlyProcessDefinition readOnlyProcessDefinition = repositoryServiceImpl
					.getDeployedProcessDefinition(processDefinition.getId());
			
			Map<String,String> paramMap=new HashMap<String, String>();
			paramMap.put("bpmnType", bpmnExecutionInfo.getBpmnType());
			paramMap.put("ticketId", bpmnExecutionInfo.getTicketId());
			
			// The activity rows depend only on category and ticket, not on the definition of this
			// pass. Only the rows of this definition's instances are kept.
			List<Map<String, Object>> mapList = bpmnScanLogDao.selectActivityInstInfo(paramMap);
			// Ids of this definition's instances, used to keep only the matching activity rows
			// from the category-wide DAO result.
			List<String> procInstIds = new ArrayList<String>();
			for (HistoricProcessInstance hisProcInst : hisProcInstList) {
				procInstIds.add(hisProcInst.getId());
			}
			List<Map<String, Object>> mapListTemp = new ArrayList<Map<String, Object>>();
			// sort returns upper-cased copies ordered by start time, end time and task type, so
			// the filtered list keeps that order.
			for (Map<String, Object> row : sort(mapList)) {
				if (procInstIds.contains(String.valueOf(row.get("PROC_INST_ID_")))) {
					mapListTemp.add(row);
				}
			}
			mapList=mapListTemp;
			for (int i = 0; i < mapList.size(); i++) {
				Map<String, Object> mapTemp =mapList.get(i);
				// Rows are already upper-cased by sort, so this copy only guards the key lookups
				// below.
				Map<String, Object> map = changeToUpperOfMapKey(mapTemp);
				try {
					bpmnPath = transforHistoricActivityInstanceToBpmnPathSimple(map,readOnlyProcessDefinition);

					// 加下一个节点的类型作为下一步的标识
					String description = "";
					// Same pretend-finish check as the full path, but the task is read from
					// ACT_HQ_TASKINST by the row's ID_.
					if (i == mapList.size() - 2) {
						if (map.get("ID_") != null) {
							String sqlString = "select distinct RES.* from ACT_HQ_TASKINST RES WHERE RES.ID_ = '"
									+ map.get("ID_").toString() + "' order by RES.ID_ asc";
							HistoricTaskInstance singleResult = historyService.createNativeHistoricTaskInstanceQuery()
									.parameter("sql", sqlString).singleResult();
							if (singleResult != null) {
								description = singleResult.getDescription();
								if ("bpmnPretendFinishProcessDescription".equals(description)) {
									bpmnPath.setDescription(description);
								}
							}
						}
					}
					// 当流程节点是开始流程节点时，设置流程审批人为流程发起人
					if ("0".equals(map.get("TASK_TYPE_"))) {
						String startUserId =bpmnScanLogDao.selectStartUser(map.get("PROC_INST_ID_").toString());
						bpmnPath.setAssignee(startUserId);
					}
					// 若流程审批人为候选人，则查询所有的候选人和候选组信息
					if (bpmnPath.getAssignee() != null) {
						String currentAssigneeNames = "";
						if (bpmnPath.getAssignee().contains(":")) {
							String[] ugs = bpmnPath.getAssignee().split(":");
							String[] us = ugs[0].split(",");
							if (us != null && us.length > 0) {
								for (String userId : us) {
									if ("".equals(userId)) {
										continue;
									} else {
										User user = userQuery.userId(userId).singleResult();
										if (user == null) {
											continue;
										}
										if ("".equals(currentAssigneeNames)) {
											currentAssigneeNames = "候选人：" + user.getFirstName();
										} else {
											currentAssigneeNames = currentAssigneeNames + ","
													+ user.getFirstName();
										}
									}
								}
							}
							String[] gs = ugs[1].split(",");
							if (gs != null && gs.length > 0) {
								for (int j = 0; j < gs.length; j++) {
									Group group = groupQuery.groupId(gs[j]).singleResult();
									if (group == null) {
										continue;
									}
									if (!currentAssigneeNames.contains("候选组：")) {
										if (!"".equals(currentAssigneeNames)) {
											currentAssigneeNames = currentAssigneeNames + ";候选组："
													+ group.getName();
										} else {
											currentAssigneeNames = "候选组：" + group.getName();
										}
									} else {
										currentAssigneeNames = currentAssigneeNames + ","
												+ group.getName();
									}
								}
							}

						} else {
							if (bpmnPath.getAssignee().contains(",")) {
								String[] us = bpmnPath.getAssignee().split(",");
								if (us != null) {
									for (String userId : us) {
										User user = userQuery.userId(userId).singleResult();
										if (user == null) {
											continue;
										} else if ("".equals(currentAssigneeNames)) {
											currentAssigneeNames = "候选人：" + user.getFirstName();
										} else {
											currentAssigneeNames = currentAssigneeNames + ","
													+ user.getFirstName();
										}
									}
								}
							} else {
								String userName = "";
								User user = userQuery.userId(bpmnPath.getAssignee()).singleResult();
								if (user != null) {
									// end为空说明是待办
									if ("".equals(bpmnPath.getEndTime())) {
										userName = "候选人：" + user.getFirstName();
									} else {
										userName = user.getFirstName();
									}
									bpmnPath.setAssigneeName(userName);
								}
							}

						}
						if (!"".equals(currentAssigneeNames)) {
							bpmnPath.setAssigneeName(currentAssigneeNames);
						}
					}

					// 设置节点之间的连线名称级别关系
					if (i != 0) {
						// Every row after the first gets its incoming flow from the map-based
						// lookup, with the whole filtered list as context.
						pvmTransition = querySequenceBetweenActivitiesByExceIdAndPiIdSimple(map,mapList.get(i-1), mapList, readOnlyProcessDefinition);

						if (pvmTransition != null) {
							bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
							bpmnPath.setSequenceKey(pvmTransition.getId());
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// 已结束且无审批人的用户任务节点不加入路径
				if (bpmnPath.getAssignee() == null && !"".equals(bpmnPath.getEndTime())) {
					if (bpmnPath.getTaskKey().startsWith("usertask")
							|| bpmnPath.getTaskKey().startsWith("startevent_userTask")) {
						continue;
					}
				}
				bpmnPaths.add(bpmnPath);

			}

		}

		pr.setResult(bpmnPaths);
		pr.setSuccess(true);
		return pr;
	
	}
	/**
	 * Returns a new HashMap with every key upper-cased and leaves the input untouched. When two
	 * keys differ only in case, such as start_time_ and START_TIME_, whichever the iterator yields
	 * last wins.
	 */
	private Map<String, Object> changeToUpperOfMapKey(Map<String, Object> map){
		Map<String, Object> temp=new HashMap<String, Object>();
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
		    String key = keys.next();
		    temp.put(key.toUpperCase(), map.get(key));
		}
		return temp;
	}
		
	// 将节点信息的键转为大写，并按开始时间、结束时间排序
	private List<Map<String, Object>> sort(List<Map<String, Object>> list)
	  {
		 // Replaces a missing END_TIME_ during comparison. A letter-only string compares higher
		 // than timestamp text that begins with digits, so a row with no end time sorts after a
		 // finished row with the same start time.
		 String maxValue="ffffffffffffffffffffffffffff";	    
	    List<Map<String, Object>> sortedList = new ArrayList<Map<String, Object>>();
	    for(int i=0;i<list.size();i++) {
	    	Map<String, Object> mapTemp=changeToUpperOfMapKey(list.get(i));
		    sortedList.add(mapTemp);
	    }

	    for (int j = 0; j < sortedList.size(); j++)
	    { 
	      // Timestamps are compared as strings, which keeps chronological order only when every
	      // value has the same text format. Collections.sort is stable, so rows that compare equal
	      // keep their input order.
	      Collections.sort(sortedList, new Comparator<Map<String, Object>>() {
	    	  
	        @Override
	        public int compare(
	            Map<String, Object> o1,
	            Map<String, Object> o2)
	        {
	        	 int result = 0;
	 	      // Every row must carry non-null START_TIME_ and TASK_TYPE_ values; a missing one
	 	      // throws NullPointerException from toString.
	 	      String ostr1 = o1.get("START_TIME_").toString();
	 	      String ostr2 = o2.get("START_TIME_").toString();
	 	    
	 	      result = ostr1.compareTo(ostr2);
	 	 
	 	      if (result == 0) {
	 	     
	 	        Object object = o1.get("END_TIME_");
	 	        Object object2 = o2.get("END_TIME_");
	 	        String oestr1 = null;
	 	        String oestr2=null;
	 	        if(object!=null) {
	 	        	oestr1 = object.toString();
	 	        }else {
	 	        	oestr1=maxValue;
	 	        }
	 	    	if(object2!=null) {
		 	        oestr2 = object2.toString();
		 	        }else {
		 	        	oestr2=maxValue;
		 	        }
	 	    	
	 	    	result = oestr1.compareTo(oestr2);
	 	      }
	 	 
	 	      // With equal times the order falls back to TASK_TYPE_. A "7" row is placed after any
	 	      // row that is not "7", so a "0" row comes before a "7" row. Any other pair stays
	 	      // equal.
	 	      if (result == 0)
		      {
	 	    	  boolean seven1 = "7".equals(o1.get("TASK_TYPE_").toString());
	 	    	  boolean seven2 = "7".equals(o2.get("TASK_TYPE_").toString());
	 	    	  if (seven1 != seven2) {
	 	    		 result = seven1 ? 1 : -1;
	 	    	  }
	 	    	  
		      }
	         
	          return result;
	        }
	      });
	    }
	 
	    return sortedList;
	  }
	// 递归收集所有节点（含子流程内的节点）
	private void getAllActivityImpl(List<ActivityImpl> primevalList, List<ActivityImpl> resultList) {
		// The current level is added before its children, so the result holds the given list first
		// and then the nested sub-process activities, depth first.
		resultList.addAll(primevalList);
		for (ActivityImpl activityImpl : primevalList) {
			if ("subProcess".equals(activityImpl.getProperty("type"))) {
				List<ActivityImpl> activities = activityImpl.getActivities();
				getAllActivityImpl(activities, resultList);
			}
		}

	}

	/**
	 * Finds the sequence flow that led from the previous historic step into the current one. All
	 * activity ids of the instance are loaded first. After a sub-process end event, the current
	 * activity's incoming flow is chosen whose source id starts with sub and that appears in the
	 * instance history. Otherwise, the previous activity's outgoing flow whose destination is the
	 * current activity is chosen. Returns null when nothing matches.
	 */
	private PvmTransition querySequenceBetweenActivities(HistoricActivityInstance hisActivityInst,
			HistoricActivityInstance prevHisActivityInst, ReadOnlyProcessDefinition readOnlyProcessDefinition) {
		PvmTransition betweenTransition = null;
		HistoryService historyService = processEngine.getHistoryService();
		String sqlString = " select RES.* from ACT_HI_ACTINST RES WHERE RES.PROC_INST_ID_ = '"
				+ hisActivityInst.getProcessInstanceId() + "' order by RES.ID_ asc";
		List<HistoricActivityInstance> list = historyService.createNativeHistoricActivityInstanceQuery()
				.parameter("sql", sqlString).list();

		List<String> strList = new ArrayList<String>();
		for (HistoricActivityInstance hai : list) {
			strList.add(hai.getActivityId());
		}

		if ("endEvent".equals(prevHisActivityInst.getActivityType())) {
			// 当上一个节点是结束节点时，需要找到比较两个历史节点的相同父节点，才能获取到与当前节点的连线
			PvmActivity findActivity = readOnlyProcessDefinition
					.findActivity(hisActivityInst.getActivityId());
			List<PvmTransition> incomingTransitions = findActivity.getIncomingTransitions();
			for (PvmTransition pvmTransition : incomingTransitions) {
				if ((pvmTransition.getSource().getId().startsWith("sub"))
						&& strList.contains(pvmTransition.getSource().getId())) {
					betweenTransition = pvmTransition;
					break;
				}
			}
		} else {
			PvmActivity pvmActivity = readOnlyProcessDefinition
					.findActivity(prevHisActivityInst.getActivityId());
			List<PvmTransition> pvmTransitions = pvmActivity.getOutgoingTransitions();
			for (PvmTransition pvmTransition : pvmTransitions) {
				if (pvmTransition.getDestination().getId().equals(hisActivityInst.getActivityId())) {
					betweenTransition = pvmTransition;
					break;
				}
			}
		}
		return betweenTransition;

	}

	/**
	 * Same lookup as querySequenceBetweenActivities, except that the activity ids come from
	 * ACT_HI_ACTINST_ with the validated year suffix.
	 */
	private PvmTransition querySequenceBetweenActivities_Migration(HistoricActivityInstance hisActivityInst,
			HistoricActivityInstance prevHisActivityInst, ReadOnlyProcessDefinition readOnlyProcessDefinition,
			String year) {
		PvmTransition betweenTransition = null;
		HistoryService historyService = processEngine.getHistoryService();
		String sqlString = " select RES.* from ACT_HI_ACTINST_" + tableSuffix(year) + " RES WHERE RES.PROC_INST_ID_ = '"
				+ hisActivityInst.getProcessInstanceId() + "' order by RES.ID_ asc";
		List<HistoricActivityInstance> list = historyService.createNativeHistoricActivityInstanceQuery()
				.parameter("sql", sqlString).list();

		List<String> strList = new ArrayList<String>();
		for (HistoricActivityInstance hai : list) {
			strList.add(hai.getActivityId());
		}

		if ("endEvent".equals(prevHisActivityInst.getActivityType())) {
			// 当上一个节点是结束节点时，需要找到比较两个历史节点的相同父节点，才能获取到与当前节点的连线
			PvmActivity findActivity = readOnlyProcessDefinition
					.findActivity(hisActivityInst.getActivityId());
			List<PvmTransition> incomingTransitions = findActivity.getIncomingTransitions();
			for (PvmTransition pvmTransition : incomingTransitions) {
				if ((pvmTransition.getSource().getId().startsWith("sub"))
						&& strList.contains(pvmTransition.getSource().getId())) {
					betweenTransition = pvmTransition;
					break;
				}
			}
		} else {
			PvmActivity pvmActivity = readOnlyProcessDefinition
					.findActivity(prevHisActivityInst.getActivityId());
			List<PvmTransition> pvmTransitions = pvmActivity.getOutgoingTransitions();
			for (PvmTransition pvmTransition : pvmTransitions) {
				if (pvmTransition.getDestination().getId().equals(hisActivityInst.getActivityId())) {
					betweenTransition = pvmTransition;
					break;
				}
			}
		}
		return betweenTransition;

	}

	/**
	 * Lays the history path out as diagram nodes and lines. Show type 0 puts every node in one
	 * row. Type 1 snakes rows of num nodes, turning at each row end. Type 2 wraps every row back
	 * to the left edge. Node keys are taskKey_index, and line keys are the row's
	 * sequenceKey_index. Gateway rows draw no node; the previous line is redirected past them.
	 * With at least one row present, the path needs a second row, because the start entry reads
	 * index 1.
	 */
	@Override
	public Map<String, Map<String, Map<String, Object>>> dynamicSpliceBpmnLogJsonInfo(String ticketId, String bpmnType,
			String showLogType, String perLineNodeNumber, String initStartNodeLeft, String initStartNodeTop) {

		// num is the number of nodes per row. The text null, 1 or an empty string keeps the
		// default of 2; other text must parse as an integer.
		int num = 2;
		if (!"null".equals(perLineNodeNumber) && !"1".equals(perLineNodeNumber) && !"".equals(perLineNodeNumber)) {
			num = Integer.parseInt(perLineNodeNumber);
		}
		// The start coordinates must be integer text; anything else throws NumberFormatException.
		int xx = Integer.parseInt(initStartNodeLeft);
		int yy = Integer.parseInt(initStartNodeTop);
		Map<String, Map<String, Object>> nodes = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> lines = new HashMap<String, Map<String, Object>>();
		Map<String, Map<String, Map<String, Object>>> map = new HashMap<String, Map<String, Map<String, Object>>>();

		ProcessResult<List<BpmnPath>> queryHistoryPath = queryHistoryPath(bpmnType, ticketId);
		List<BpmnPath> bpmnPaths = queryHistoryPath.getResult();// 所有流程节点数据

		// Counts the rows that become nodes, that is, every row except exclusive gateways. Types 1
		// and 2 compare this with num to decide whether a single row is enough.
		int sumShowNodesNumbers = 0;
		for (int j = 0; j < bpmnPaths.size(); j++) {
			if (bpmnPaths.get(j).getTaskKey().contains("exclusivegateway")) {
				continue;
			} else {
				sumShowNodesNumbers = sumShowNodesNumbers + 1;
			}
		}
		for (int i = 0; i < bpmnPaths.size(); i++) {

			if ("0".equals(showLogType)) {
				if (i == 0) {
					Map<String, Object> initNode = initNode("StartEvent", xx, yy, bpmnPaths.get(i).getTaskName(),
							bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
							bpmnPaths.get(i).getComment());
					nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
					Map<String, Object> initLine = initLine("sl", bpmnPaths.get(i).getTaskKey() + "_" + i,
							bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1), bpmnPaths.get(i).getAssigneeName() + "创建");
					// The start line joins the first two rows, and its label is the starter's name
					// followed by the created suffix.
					lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
					xx = xx + 140;
				} else if (i > 0 && i < bpmnPaths.size() - 1) {
					// 网关节点忽略
					if (bpmnPaths.get(i).getTaskKey().contains("exclusivegateway")) {
						// A gateway gets no node. Instead, the line drawn from the previous row is
						// pointed at the row after the gateway, so the diagram skips it.
						Map<String, Object> beforeLine = lines
								.get(bpmnPaths.get(i - 1).getSequenceKey() + "_" + (i - 1));
						beforeLine.put("to", bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1));
						lines.put(bpmnPaths.get(i - 1).getSequenceKey() + "_" + (i - 1), beforeLine);
						continue;
					}

					Map<String, Object> initNode = initNode("UserTask", xx, yy, bpmnPaths.get(i).getTaskName(),
							bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
							bpmnPaths.get(i).getComment());
					nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
					String sequenceName = "";
					// A row with no resolved name is labelled with its flow name alone; otherwise
					// the name and the flow name are joined.
					if (bpmnPaths.get(i).getAssigneeName() == null) {
						sequenceName = bpmnPaths.get(i).getSequenceName();
					} else {
						sequenceName = bpmnPaths.get(i).getAssigneeName() + "" + bpmnPaths.get(i).getSequenceName();
					}
					Map<String, Object> initLine = initLine("sl", bpmnPaths.get(i).getTaskKey() + "_" + i,
							bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1), sequenceName);
					lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
					xx = xx + 205;

				} else if (i == bpmnPaths.size() - 1) {
					// The last row becomes an end node only when its key contains endevent; an
					// unfinished path ends on a task node.
					if (bpmnPaths.get(i).getTaskKey().contains("endevent")) {
						Map<String, Object> initNode = initNode("EndEvent", xx, yy, bpmnPaths.get(i).getTaskName(),
								bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
								bpmnPaths.get(i).getComment());
						nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
					} else {
						Map<String, Object> initNode = initNode("UserTask", xx, yy, bpmnPaths.get(i).getTaskName(),
								bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
								bpmnPaths.get(i).getComment());
						nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
					}

				}
			}

			if ("1".equals(showLogType)) {
				// When num is at least the node count, everything fits on one row, so the layout
				// switches to type 0. Setting i to -1 restarts from index 0 after the loop
				// increment. Nothing has been placed yet, because this test runs on the first
				// pass.
				if (num >= sumShowNodesNumbers) {
					showLogType = "0";
					i = -1;
				} else {
					if (i == 0) {
						Map<String, Object> initNode = initNode("StartEvent", xx, yy, bpmnPaths.get(i).getTaskName(),
								bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
								bpmnPaths.get(i).getComment());
						nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
						Map<String, Object> initLine = initLine("sl", bpmnPaths.get(i).getTaskKey() + "_" + i,
								bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1),
								bpmnPaths.get(i).getAssigneeName() + "创建");
						lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
						xx = xx + 140;
						// 如果（总显示-1节点）/行数=1 则endEvent节点不增加xx的值
						if ((sumShowNodesNumbers / num) == 1) {

						} else if ((sumShowNodesNumbers / num) == 2 && sumShowNodesNumbers % num == 0 && bpmnPaths
								.get(bpmnPaths.size() - 1).getTaskKey().contains("endevent")) {

						} else {
							// Extra 65-pixel shift after the start node, skipped in two cases. For
							// example, with num 3, five nodes give 5 / 3 == 1, so there is no
							// shift. Six nodes ending at endevent give two full rows, so there is
							// also no shift. With num 2 and seven nodes, the shift is applied.
							xx = xx + 65;
						}
					} else if (i > 0 && i < bpmnPaths.size() - 1) {
						// 网关节点忽略
						if (bpmnPaths.get(i).getTaskKey().contains("exclusivegateway")) {
							Map<String, Object> beforeLine = lines
									.get(bpmnPaths.get(i - 1).getSequenceKey() + "_" + (i - 1));
							beforeLine.put("to", bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1));
							lines.put(bpmnPaths.get(i - 1).getSequenceKey() + "_" + (i - 1), beforeLine);
							continue;
						}
						Map<String, Object> initNode = initNode("UserTask", xx, yy, bpmnPaths.get(i).getTaskName(),
								bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
								bpmnPaths.get(i).getComment());
						nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
						String sequenceName = "";
						if (bpmnPaths.get(i).getAssigneeName() == null) {
							sequenceName = bpmnPaths.get(i).getSequenceName();
						} else {
							sequenceName = bpmnPaths.get(i).getAssigneeName() + "" + bpmnPaths.get(i).getSequenceName();
						}
						// nodes.size() already includes the node just added. With num 3, nodes one
						// and two sit in row 0 and move right. The third fills the row with an odd
						// quotient, so an lr turn line is drawn at xx + 120. Nodes four and five
						// move left, and the sixth gives an even quotient, so the turn is drawn at
						// xx - 15.
						if ((nodes.size() % num == 0) && (((nodes.size() / num) % 2) != 0)) {// 显示节点的%每行显示的节点数=0
																								// 并且
																								// （显示节点个数/每行显示的节点数）%2不等于0
							Map<String, Object> initLine = initLine("lr", bpmnPaths.get(i).getTaskKey() + "_" + i,
									bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1), sequenceName, xx + 120);
							lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
							if (bpmnPaths.get(i + 1).getTaskKey().contains("endevent")) {
								xx = xx + 65;
							}
							// Every row end drops the next node 100 pixels lower; the horizontal
							// position stays put for the turn.
							yy = yy + 100;
						} else if ((nodes.size() % num == 0) && (((nodes.size() / num) % 2) == 0)) {// 显示节点的%每行显示的节点数=0
																									// 并且
																									// （显示节点个数/每行显示的节点数）%2等于0
							Map<String, Object> initLine = initLine("lr", bpmnPaths.get(i).getTaskKey() + "_" + i,
									bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1), sequenceName, xx - 15);
							lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
							if (bpmnPaths.get(i + 1).getTaskKey().contains("endevent")) {
								xx = xx + 65;
							}
							yy = yy + 100;
						} else {
							Map<String, Object> initLine = initLine("sl", bpmnPaths.get(i).getTaskKey() + "_" + i,
									bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1), sequenceName);
							lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
							// An even row quotient means the current row runs left to right; an
							// odd one means it runs right to left. A following end node gets a
							// 65-pixel nudge on leftward rows.
							if ((nodes.size() / num) % 2 == 0) {
								xx = xx + 205;
							} else {
								xx = xx - 205;
								if (bpmnPaths.get(i + 1).getTaskKey().contains("endevent")) {
									xx = xx + 65;
								}
							}
						}
					} else if (i == bpmnPaths.size() - 1) {
						if (bpmnPaths.get(i).getTaskKey().contains("endevent")) {
							Map<String, Object> initNode = initNode("EndEvent", xx, yy, bpmnPaths.get(i).getTaskName(),
									bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
									bpmnPaths.get(i).getComment());
							nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
						} else {
							Map<String, Object> initNode = initNode("UserTask", xx, yy, bpmnPaths.get(i).getTaskName(),
									bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
									bpmnPaths.get(i).getComment());
							nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
						}

					}

				}
			}
			if ("2".equals(showLogType)) {
				if (num >= sumShowNodesNumbers) {
					showLogType = "0";
					i = -1;
				} else {
					if (i == 0) {
						Map<String, Object> initNode = initNode("StartEvent", xx, yy, bpmnPaths.get(i).getTaskName(),
								bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
								bpmnPaths.get(i).getComment());
						nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
						Map<String, Object> initLine = initLine("sl", bpmnPaths.get(i).getTaskKey() + "_" + i,
								bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1),
								bpmnPaths.get(i).getAssigneeName() + "创建");
						lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
						// Type 2 always shifts 205 pixels after the start node, the same as one
						// task step.
						xx = xx + 140;
						xx = xx + 65;
					} else if (i > 0 && i < bpmnPaths.size() - 1) {
						// 网关节点忽略
						if (bpmnPaths.get(i).getTaskKey().contains("exclusivegateway")) {
							// Gateway rows are skipped through the else branch rather than
							// continue; the effect is the same, no node and a redirected previous
							// line.
							Map<String, Object> beforeLine = lines
									.get(bpmnPaths.get(i - 1).getSequenceKey() + "_" + (i - 1));
							beforeLine.put("to", bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1));
							lines.put(bpmnPaths.get(i - 1).getSequenceKey() + "_" + (i - 1), beforeLine);
						} else {
							Map<String, Object> initNode = initNode("UserTask", xx, yy, bpmnPaths.get(i).getTaskName(),
									bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
									bpmnPaths.get(i).getComment());
							nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
							String sequenceName = "";
							if (bpmnPaths.get(i).getAssigneeName() == null) {
								sequenceName = bpmnPaths.get(i).getSequenceName();
							} else {
								sequenceName = bpmnPaths.get(i).getAssigneeName() + ""
										+ bpmnPaths.get(i).getSequenceName();
							}
							// When a row fills, a tb line with M at yy + 65 drops to the next row,
							// and xx jumps back by 205 * (num - 1). For example, with num 3, it
							// moves back 410 pixels to the row's first column.
							if ((nodes.size() % num == 0)) {// 显示节点的%每行显示的节点数=0
								Map<String, Object> initLine = initLine("tb", bpmnPaths.get(i).getTaskKey() + "_" + i,
										bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1), sequenceName, yy + 65);
								lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
								xx = xx - 205 * (num - 1);
								yy = yy + 100;
							} else {
								Map<String, Object> initLine = initLine("sl", bpmnPaths.get(i).getTaskKey() + "_" + i,
										bpmnPaths.get(i + 1).getTaskKey() + "_" + (i + 1), sequenceName);
								lines.put(bpmnPaths.get(i).getSequenceKey() + "_" + i, initLine);
								xx = xx + 205;
							}
						}
					} else if (i == bpmnPaths.size() - 1) {
						if (bpmnPaths.get(i).getTaskKey().contains("endevent")) {
							Map<String, Object> initNode = initNode("EndEvent", xx, yy, bpmnPaths.get(i).getTaskName(),
									bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
									bpmnPaths.get(i).getComment());
							nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
						} else {
							Map<String, Object> initNode = initNode("UserTask", xx, yy, bpmnPaths.get(i).getTaskName(),
									bpmnPaths.get(i).getStartTime(), bpmnPaths.get(i).getEndTime(),
									bpmnPaths.get(i).getComment());
							nodes.put(bpmnPaths.get(i).getTaskKey() + "_" + i, initNode);
						}
					}

				}
			}

		}

		// The caller receives two keyed maps, nodes and lines, which the diagram consumer reads by
		// those names.
		map.put("nodes", nodes);
		map.put("lines", lines);
		return map;
	}

	/*
	 * 查找当前历史节点与上一个历史节点之间的连线
	 */
	private PvmTransition querySequenceBetweenActivitiesByExceIdAndPiId(HistoricActivityInstance hisActivityInst,
			HistoricActivityInstance prevHisActivityInst, List<HistoricActivityInstance> hisActivityInsts,
			ReadOnlyProcessDefinition readOnlyProcessDefinition) {
		// Scans only the activities on the current step's execution. Steps that come before the
		// current one on that execution are collected in tempHisActivityInsts. When the scan
		// reaches the current step with nothing collected, an incoming flow whose source is a
		// start event, a parallel or inclusive gateway or a sub-process is returned, or one
		// entering a countersign whose earlier source step has ended. Otherwise, the last
		// collected step becomes the previous step, and the endEvent or outgoing-flow rule picks
		// the flow.
		List<HistoricActivityInstance> tempHisActivityInsts = new ArrayList<HistoricActivityInstance>();
		List<String> hisActivityIds = new ArrayList<String>();
		PvmTransition betweenTransition = null;
		HistoricActivityInstance historicActivityInstanceTemp;
		for (int j = 0; j < hisActivityInsts.size(); j++) {
			hisActivityIds.add(hisActivityInsts.get(j).getActivityId());
		}
		for (int i = 0; i < hisActivityInsts.size(); i++) {
			if (hisActivityInsts.get(i).getExecutionId().equals(hisActivityInst.getExecutionId())) {
				// Taken together, the condition holds only when both the activity id and the start
				// time equal those of the current step, so earlier runs of the same activity count
				// as preceding steps.
				if (hisActivityInsts.get(i).getActivityId().equals(hisActivityInst.getActivityId())
						&& (!hisActivityInsts.get(i).getActivityId().equals(hisActivityInst.getActivityId())
								|| hisActivityInsts.get(i).getStartTime().equals(hisActivityInst.getStartTime()))) {
					if (tempHisActivityInsts.size() == 0) {
						// 找到当前节点的内线线，如果内向线的原节点是开始节点 或者 会签节点或者并行网关节点或者 子程节点 则本内线即为当前节点于上个节点之间的连线
						PvmActivity pvmActivity = readOnlyProcessDefinition
								.findActivity(hisActivityInst.getActivityId());
						List<PvmTransition> pvmTransitions = pvmActivity.getIncomingTransitions();
						PvmTransition result = null;
						for (PvmTransition pvmTransition : pvmTransitions) {
							PvmActivity source = pvmTransition.getSource();
							PvmActivity destination = pvmTransition.getDestination();

							// The source's historic row is the first row with its activity id; a
							// match at index 0 is left as null.
							if(hisActivityIds.size()> 0 && hisActivityIds.indexOf(source.getId())>0 ) {
								historicActivityInstanceTemp = hisActivityInsts
										.get(hisActivityIds.indexOf(source.getId()));
							}else {
								historicActivityInstanceTemp=null;
							}
							if ("startEvent".equals(source.getProperty("type"))) {
								result = pvmTransition;
							} else if ("parallelGateway".equals(source.getProperty("type"))) {
								result = pvmTransition;
							} else if ("inclusiveGateway".equals(source.getProperty("type"))) {
								result = pvmTransition;
							} else if ("subProcess".equals(source.getProperty("type"))) {
								result = pvmTransition;
							}
							if (destination.getId().startsWith("countersign")
									&& (null != historicActivityInstanceTemp
											&& null != historicActivityInstanceTemp.getEndTime()
											&& !"".equals(historicActivityInstanceTemp.getEndTime()))) {
								result = pvmTransition;
							}
							if (null != result) {
								break;
							}
						}
						return result;
					} else if (tempHisActivityInsts.size() == 1) {
						HistoricActivityInstance historicActivityInstance = tempHisActivityInsts.get(0);
						if ("subProcess".equals(historicActivityInstance.getActivityType())) {
							PvmActivity pvmActivity = readOnlyProcessDefinition
									.findActivity(hisActivityInst.getActivityId());
							List<PvmTransition> pvmTransitions = pvmActivity.getIncomingTransitions();
							PvmTransition result = null;
							for (PvmTransition pvmTransition : pvmTransitions) {
								PvmActivity source = pvmTransition.getSource();
								if ("startEvent".equals(source.getProperty("type"))) {
									result = pvmTransition;
								}
							}
							return result;
						} else {
							prevHisActivityInst = tempHisActivityInsts.get(tempHisActivityInsts.size() - 1);
						}
					} else {
						// With several earlier steps, the last one is used, stepping back one more
						// when that last one is the sub-process itself.
						prevHisActivityInst = tempHisActivityInsts.get(tempHisActivityInsts.size() - 1);
						if ("subProcess".equals(prevHisActivityInst.getActivityType())) {
							prevHisActivityInst = tempHisActivityInsts.get(tempHisActivityInsts.size() - 2);
						}
						break;

					}
				} else {
					tempHisActivityInsts.add(hisActivityInsts.get(i));
				}
			}
		}

		// Same endEvent and outgoing-flow rules as querySequenceBetweenActivities, checked against
		// the ids of the given list instead of a fresh query.
		if ("endEvent".equals(prevHisActivityInst.getActivityType())) {
			// 当上一个节点是结束节点时，需要找到比较两个历史节点的相同父节点，才能获取到与当前节点的连线
			PvmActivity findActivity = readOnlyProcessDefinition
					.findActivity(hisActivityInst.getActivityId());
			List<PvmTransition> incomingTransitions = findActivity.getIncomingTransitions();
			for (PvmTransition pvmTransition : incomingTransitions) {
				if ((pvmTransition.getSource().getId().startsWith("sub"))
						&& hisActivityIds.contains(pvmTransition.getSource().getId())) {
					betweenTransition = pvmTransition;
					break;
				}
			}
		} else {
			PvmActivity pvmActivity = readOnlyProcessDefinition
					.findActivity(prevHisActivityInst.getActivityId());
			List<PvmTransition> pvmTransitions = pvmActivity.getOutgoingTransitions();
			for (PvmTransition pvmTransition : pvmTransitions) {
				if (pvmTransition.getDestination().getId().equals(hisActivityInst.getActivityId())) {
					betweenTransition = pvmTransition;
					break;
				}
			}
		}

		return betweenTransition;
	}
	/*
	 * 查找当前历史节点与上一个历史节点之间的连线（节点信息为Map形式）
	 */
	private PvmTransition querySequenceBetweenActivitiesByExceIdAndPiIdSimple(Map<String, Object> hisActivityInst_,
			Map<String, Object> prevHisActivityInst_, List<Map<String, Object>> hisActivityInsts_,
			ReadOnlyProcessDefinition readOnlyProcessDefinition) {
		// Map-based form of the execution-aware lookup. Execution ids are not compared, so every
		// row counts. Rows are matched by TASK_DEF_KEY_ and START_TIME_, and the endEvent and
		// countersign rules are absent. Upper-cased copies of the rows are used for the scan.
		List<Map<String, Object>> tempHisActivityInsts = new ArrayList<Map<String, Object>>();
		List<String> hisActivityIds = new ArrayList<String>();
		PvmTransition betweenTransition = null;
		
		Map<String, Object> prevHisActivityInstTemp =changeToUpperOfMapKey(prevHisActivityInst_);
		Map<String, Object> prevHisActivityInst=prevHisActivityInstTemp;
		
		List<Map<String, Object>> hisActivityInstsTemp = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> tMap:hisActivityInsts_ ) {
			hisActivityInstsTemp.add(changeToUpperOfMapKey(tMap));
		}
		List<Map<String, Object>> hisActivityInsts =hisActivityInstsTemp;
		
		
		for (int j = 0; j < hisActivityInsts.size(); j++) {
			hisActivityIds.add(hisActivityInsts.get(j).get("TASK_DEF_KEY_").toString());
		}
		for (int i = 0; i < hisActivityInsts.size(); i++) {
				if (hisActivityInsts.get(i).get("TASK_DEF_KEY_").toString().equals(hisActivityInst_.get("TASK_DEF_KEY_").toString())
						&& (!hisActivityInsts.get(i).get("TASK_DEF_KEY_").toString().equals(hisActivityInst_.get("TASK_DEF_KEY_").toString())
								|| hisActivityInsts.get(i).get("START_TIME_").equals(hisActivityInst_.get("START_TIME_")))) {
					if (tempHisActivityInsts.size() == 0) {
						// 找到当前节点的内线线，如果内向线的原节点是开始节点 或者 会签节点或者并行网关节点或者 子程节点 则本内线即为当前节点于上个节点之间的连线
						PvmActivity pvmActivity = readOnlyProcessDefinition
								.findActivity(hisActivityInst_.get("TASK_DEF_KEY_").toString());
						List<PvmTransition> pvmTransitions = pvmActivity.getIncomingTransitions();
						PvmTransition result = null;
						for (PvmTransition pvmTransition : pvmTransitions) {
							PvmActivity source = pvmTransition.getSource();
							if ("startEvent".equals(source.getProperty("type"))) {
								result = pvmTransition;
							} else if ("parallelGateway".equals(source.getProperty("type"))) {
								result = pvmTransition;
							} else if ("inclusiveGateway".equals(source.getProperty("type"))) {
								result = pvmTransition;
							} else if ("subProcess".equals(source.getProperty("type"))) {
								result = pvmTransition;
							}
							if (null != result) {
								break;
							}
						}
						return result;
					} else if (tempHisActivityInsts.size() == 1) {
							prevHisActivityInst = tempHisActivityInsts.get(tempHisActivityInsts.size() - 1);
					} else {
						prevHisActivityInst = tempHisActivityInsts.get(tempHisActivityInsts.size() - 1);
						break;

					}
				} else {
					tempHisActivityInsts.add(hisActivityInsts.get(i));
				}
		}

			// If the scan never reaches the current row, the previous row passed in stays the
			// source of the outgoing-flow search.
			PvmActivity pvmActivity = readOnlyProcessDefinition
					.findActivity(prevHisActivityInst.get("TASK_DEF_KEY_").toString());
			List<PvmTransition> pvmTransitions = pvmActivity.getOutgoingTransitions();
			for (PvmTransition pvmTransition : pvmTransitions) {
				if (pvmTransition.getDestination().getId().equals(hisActivityInst_.get("TASK_DEF_KEY_").toString())) {
					betweenTransition = pvmTransition;
					break;
				}
			}

		return betweenTransition;
	}

	/**
	 * Copies one historic activity into a BpmnPath with times formatted as yyyy-MM-dd HH:mm:ss and
	 * an empty end time for open steps. For an open user task, the assignee is rebuilt from the
	 * runtime task's identity links. Duration is -1 when the engine has none. A comment is set
	 * only when the task has exactly one comment.
	 */
	private BpmnPath transforHistoricActivityInstanceToBpmnPath(HistoricActivityInstance hisActivityInst) {
		TaskService taskService = processEngine.getTaskService();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BpmnPath bpmnPath = new BpmnPath();
		String currentCandidateUserIds = "";
		String currentCandidateGroupIds = "";

		bpmnPath.setProcInstId(hisActivityInst.getProcessInstanceId());
		// 执行编号
		bpmnPath.setExecutionId(hisActivityInst.getExecutionId());
		bpmnPath.setTaskKey(hisActivityInst.getActivityId());
		// 任务编号，查询不到则为null
		bpmnPath.setTaskId(hisActivityInst.getTaskId());
		bpmnPath.setTaskName(hisActivityInst.getActivityName());
		bpmnPath.setAssignee(hisActivityInst.getAssignee());
		bpmnPath.setStartTime(sdf.format(hisActivityInst.getStartTime()));

		String timeString = hisActivityInst.getEndTime() == null ? "" : sdf.format(hisActivityInst.getEndTime());
		if ("userTask".equals(hisActivityInst.getActivityType())) {
			// 若还未结束
			if ("".equals(timeString)) {
				// An assignee link wins outright and clears any groups. Otherwise, candidate users
				// are joined by commas and candidate groups are appended after a colon. For
				// example, links u1, u2 and g1 give u1,u2:g1, and groups alone give :g1.
				List<IdentityLink> identityLinksForTask = processEngine.getTaskService()
						.getIdentityLinksForTask(hisActivityInst.getTaskId());
				for (IdentityLink identityLink : identityLinksForTask) {
					if ("assignee".equals(identityLink.getType())) {
						currentCandidateUserIds = identityLink.getUserId();
						currentCandidateGroupIds = "";
						break;
					} else {
						String groupId = identityLink.getGroupId();
						String userId = identityLink.getUserId();
						if (userId != null) {
							if ("".equals(currentCandidateUserIds)) {
								currentCandidateUserIds = userId;
							} else {
								currentCandidateUserIds = currentCandidateUserIds + "," + userId;
							}
						}
						if (groupId != null) {
							if ("".equals(currentCandidateGroupIds)) {
								currentCandidateGroupIds = groupId;
							} else {
								currentCandidateGroupIds = currentCandidateGroupIds + "," + groupId;
							}
						}
					}
				}
				if (!"".equals(currentCandidateGroupIds)) {
					currentCandidateUserIds = currentCandidateUserIds + ":" + currentCandidateGroupIds;
				}
				if (!"".equals(currentCandidateUserIds)) {
					bpmnPath.setAssignee(currentCandidateUserIds);
				}
			} else {
				bpmnPath.setAssignee(hisActivityInst.getAssignee());

			}

		}
		bpmnPath.setEndTime(timeString);
		bpmnPath.setDurationInMillis(hisActivityInst.getDurationInMillis() == null ? -1L
				: hisActivityInst.getDurationInMillis().longValue());
		List<Comment> commentList = taskService.getTaskComments(hisActivityInst.getTaskId());
		if (commentList.size() == 1) {
			bpmnPath.setComment(commentList.get(0).getFullMessage());
		}
		return bpmnPath;
	}
	
	/**
	 * Builds a BpmnPath from an upper-cased DAO row. PROC_INST_ID_ fills both the instance id and
	 * the execution id. Times keep their first 19 characters, which drops fractional seconds from
	 * text like yyyy-MM-dd HH:mm:ss.S, and a null END_TIME_ gives an empty end time. For open
	 * TASK_TYPE_ 1 rows, candidate groups come from the template JSON instead of identity links.
	 */
	private BpmnPath transforHistoricActivityInstanceToBpmnPathSimple(Map<String, Object> map,ReadOnlyProcessDefinition readOnlyProcessDefinition) throws ParseException {
		String timeString="";
		BpmnPath bpmnPath = new BpmnPath();
		String currentCandidateUserIds = "";
		String currentCandidateGroupIds = "";

		String taskId="";
		String assignee="";
		for (String key : map.keySet()) {
			if (key.equals("PROC_INST_ID_")) {
				bpmnPath.setProcInstId(map.get(key).toString());
				// 执行编号
				bpmnPath.setExecutionId(map.get(key).toString());
			}else if(key.equals("TASK_DEF_KEY_")) {
				bpmnPath.setTaskKey(map.get(key).toString());
			}else if(key.equals("ID_")) {
				// 任务编号
				bpmnPath.setTaskId(map.get(key).toString());
				taskId=map.get(key).toString();
			}else if(key.equals("ASSIGNEE_")) {
				bpmnPath.setAssignee(map.get(key).toString());
				assignee=map.get(key).toString();
			}else if(key.equals("START_TIME_")) {
				Object timeStamp=map.get(key);
				bpmnPath.setStartTime(timeStamp.toString().substring(0, 19));
			}else if(key.equals("END_TIME_")) {
				Object timeStamp=map.get(key);
				timeString = timeStamp == null ? "" : timeStamp.toString().substring(0, 19);
			}
		}
		
		if("1".equals(map.get("TASK_TYPE_").toString())) {
			// 若还未结束，则取模板中该节点的候选组
			if ("".equals(timeString)&&!"".equals(taskId)) {
				// The template is found by deployment id, then reloaded by its id to obtain the
				// content bytes.
				String deployId=readOnlyProcessDefinition.getProcessDefinition().getDeploymentId();
				BpmnTemplateDef selectTemplateDefBydeploymentId = bpmnTemplateDefDao.selectTemplateDefBydeploymentId(deployId);
				BpmnTemplateDef bpmnTemplateDef = bpmnTemplateDefDao.selectTemplateDefById(selectTemplateDefBydeploymentId.getId());
				byte[] bytes = bpmnTemplateDef.getContentBytes();
				String contentBytesStr = "";
				try {
					contentBytesStr = new String(bytes, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				List<String> groupList = new ArrayList<String>();
				// The template JSON is expected to hold
				// nodes.<TASK_DEF_KEY_>.general.candidateGroups, a comma list of group ids.
				JSONObject json = JSONObject.fromObject(contentBytesStr);
				for (Object k : json.keySet()) {
					Object v = json.get(k);
					if (k.equals("nodes")) {
						JSONObject jsonObj = JSONObject.fromObject(v.toString());
						for (Object knode : jsonObj.keySet()) {
							if (knode.equals(map.get("TASK_DEF_KEY_").toString())) {
								@SuppressWarnings("unchecked")
								Map<String, String> vnode = (Map<String, String>) jsonObj.get(knode);
								JSONObject jsonGeneral = JSONObject.fromObject(vnode.get("general"));
								groupList = strToList(jsonGeneral.get("candidateGroups").toString(),",");
								break;
							}
						}	
					} 
				}
				for (String identityLink : groupList) {
					String groupId = identityLink;
					if (groupId != null) {
						if ("".equals(currentCandidateGroupIds)) {
							currentCandidateGroupIds = groupId;
						} else {
							currentCandidateGroupIds = currentCandidateGroupIds + "," + groupId;
						}
					}
				}
				if (!"".equals(currentCandidateGroupIds)) {
					// No user part is collected here, so the result is always of the form :g1,g2,
					// which the caller reads as groups only.
					currentCandidateUserIds = currentCandidateUserIds + ":" + currentCandidateGroupIds;
				}
				if (!"".equals(currentCandidateUserIds)) {
					bpmnPath.setAssignee(currentCandidateUserIds);
				}
			} else {
				bpmnPath.setAssignee(assignee);
			}
		}
		bpmnPath.setEndTime(timeString);
		String taskIdString = map.get("ID_").toString();
		String comment = bpmnScanLogDao.selectCommentByTaskIdSimple(taskIdString);
		if (!"".equals(comment) && null != comment) {
			bpmnPath.setComment(comment);
		}
		return bpmnPath;
	}
	/**
	 * Splits a string into a list. A null or empty input gives an empty list. splitvalue is a
	 * regular expression, so characters such as . or | need escaping, and trailing empty pieces
	 * are dropped, as in a,b, giving two entries.
	 */
	public static List<String> strToList(String str,String splitvalue) {  
	    List<String> list = new ArrayList<String>();  
	    if(str!=null&&!"".equals(str)) {
	        String[] strs = str.split(splitvalue);  
	        for (int i = 0; i < strs.length; i++) {  
	            list.add(strs[i]);  
	        }  
	    }
	    return list;  
	}  

	/**
	 * Only letters, digits and underscores pass; for example ab_1 passes and a value containing a
	 * space is rejected. Null also throws IllegalArgumentException. The value is returned
	 * unchanged and is concatenated straight into table names.
	 */
	private static String tableSuffix(String year) {
		if (year == null || !year.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid year: " + year);
		}
		return year;
	}

	/**
	 * Year-table form of the activity conversion. Open user tasks keep the assignee recorded in
	 * history, since there is no identity-link lookup. A comment is read from ACT_HI_COMMENT_ with
	 * the year suffix and is set only when exactly one row comes back.
	 */
	private BpmnPath transforHistoricActivityInstanceToBpmnPath_Migration(HistoricActivityInstance hisActivityInst,
			String year, boolean currentYear) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BpmnPath bpmnPath = new BpmnPath();

		bpmnPath.setProcInstId(hisActivityInst.getProcessInstanceId());
		// 执行编号
		bpmnPath.setExecutionId(hisActivityInst.getExecutionId());
		bpmnPath.setTaskKey(hisActivityInst.getActivityId());
		// 任务编号，查询不到则为null
		bpmnPath.setTaskId(hisActivityInst.getTaskId());
		bpmnPath.setTaskName(hisActivityInst.getActivityName());
		bpmnPath.setAssignee(hisActivityInst.getAssignee());
		bpmnPath.setStartTime(sdf.format(hisActivityInst.getStartTime()));

		String timeString = hisActivityInst.getEndTime() == null ? "" : sdf.format(hisActivityInst.getEndTime());
		if ("userTask".equals(hisActivityInst.getActivityType())) {
			// 若已经结束
			if (!"".equals(timeString)) {
				bpmnPath.setAssignee(hisActivityInst.getAssignee());
			}
		}
		bpmnPath.setEndTime(timeString);
		bpmnPath.setDurationInMillis(hisActivityInst.getDurationInMillis() == null ? -1L
				: hisActivityInst.getDurationInMillis().longValue());

		if (null != hisActivityInst.getTaskId()) {
			Map<String, String> map=new HashMap<String, String>();
			map.put("tableName", "ACT_HI_COMMENT_"+tableSuffix(year));
			map.put("taskId", hisActivityInst.getTaskId());
			List<Map<String, String>> commentString = bpmnScanLogDao.selectCommentByTaskId(map);
			if (commentString.size() == 1) {
				bpmnPath.setComment(commentString.get(0).get("commentContent"));
			}
		}
		return bpmnPath;
	}

	/**
	 * Builds one diagram node map with a fixed 105 by 40 size, a z-index of 10 and the step's
	 * times and comment; the key names are what the diagram consumer reads.
	 */
	private Map<String, Object> initNode(String typeValue, int leftValue, int topValue, String nameValue,
			String startTime, String endTime, String comment) {
		Map<String, Object> node = new HashMap<String, Object>();
		node.put("type", typeValue);
		node.put("left", leftValue);
		node.put("top", topValue);
		node.put("width", 105);
		node.put("heigth", 40);
		node.put("name", nameValue);
		node.put("zIndex", 10);
		node.put("opacity", 1);
		node.put("alt", true);
		node.put("startTime", startTime);
		node.put("endTime", endTime);
		node.put("comment", comment);
		return node;
	}

	/**
	 * A basic line map joining two node keys. The type string chooses how the line is drawn: sl,
	 * lr or tb.
	 */
	private Map<String, Object> initLine(String typeValue, String fromValue, String toValue, String nameValue) {
		Map<String, Object> line = new HashMap<String, Object>();
		line.put("type", typeValue);
		line.put("from", fromValue);
		line.put("to", toValue);
		line.put("name", nameValue);
		line.put("alt", true);
		return line;
	}

	/**
	 * Adds the M coordinate that bent lines use for their turn point.
	 */
	private Map<String, Object> initLine(String typeValue, String fromValue, String toValue, String nameValue,
			int mValue) {
		Map<String, Object> line = initLine(typeValue, fromValue, toValue, nameValue);
		line.put("M", mValue);
		return line;
	}

	/**
	 * Returns the template for a definition key. The category is taken from the first definition
	 * with that key, and ActivitiHelper then narrows the same query. No match gives BPM_00060, and
	 * a missing template gives BPM_00039. On success, the template content is decoded as GBK into
	 * contentBytesStr. singleResult throws if the filtered query still matches more than one
	 * definition.
	 */
	@Override
	public ProcessResult<BpmnTemplateDef> findTemDefByPdKey(String pdKey) {
		String bpmnType = "";
		ProcessResult<BpmnTemplateDef> pr = new ProcessResult<BpmnTemplateDef>();
		ProcessDefinitionQuery processDefinitionQuery = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionKey(pdKey);
		List<ProcessDefinition> pdList = processDefinitionQuery.list();
		if (pdList.size() > 0) {
			bpmnType = pdList.get(0).getCategory();
		}
		ActivitiHelper activitiHelper = new ActivitiHelper();
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery,
				bpmnTemplateDefDao);
		if (processDefinitionQuery.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		ProcessDefinition processDefinition = processDefinitionQuery.singleResult();
		BpmnTemplateDef bpmnTemplateDef = bpmnTemplateDefDao
				.selectTemplateDefBydeploymentId(processDefinition.getDeploymentId());
		if (bpmnTemplateDef == null) {
			pr.setCode("BPM_00039");
			pr.setMessage("无流程定义信息");
			pr.setSuccess(false);

		} else {

			byte[] b = bpmnTemplateDef.getContentBytes();
			String contentBytesStr = "";
			try {
				contentBytesStr = new String(b, "GBK");
				bpmnTemplateDef.setContentBytesStr(contentBytesStr);
				pr.setResult(bpmnTemplateDef);
				pr.setSuccess(true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				pr.setCode("BPM_00045");
				pr.setMessage("编码转换异常！");
				pr.setSuccess(false);
			}
		}
		return pr;
	}

	/**
	 * Walks back from i - 1 to the nearest step that has an assignee or whose id is
	 * startevent_userTask. For example, with an assigned step at 0, unassigned steps at 1 and 2,
	 * and i == 3, the recursion goes 2, then 1, then 0, and returns the step at 0.
	 */
	private HistoricActivityInstance isHiActOfAssigneeNull(List<HistoricActivityInstance> list, int i) {
		HistoricActivityInstance hiActOfAssigneeNull = null;
		hiActOfAssigneeNull = list.get(i - 1);
		if (hiActOfAssigneeNull.getAssignee() == null
				&& !"startevent_userTask".equals(hiActOfAssigneeNull.getActivityId())) {
			hiActOfAssigneeNull = isHiActOfAssigneeNull(list, i - 1);
		}
		return hiActOfAssigneeNull;
	}

	/**
	 * Reads the named variable from the instance's history. When several variables match, the last
	 * one read wins. The value is cast to String, so a non-string value throws ClassCastException.
	 * Success is true only when a non-empty value was found.
	 */
	@Override
	public ProcessResult<String> queryIsFireSubprocess(String varName, String procInstId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		String varValue = "";
		HistoryService historyService = processEngine.getHistoryService();
		List<HistoricVariableInstance> list = historyService.createHistoricVariableInstanceQuery().processInstanceId(procInstId).list();
		for (HistoricVariableInstance historicVariableInstance : list) {
			if (varName.equals(historicVariableInstance.getVariableName())) {
				varValue = (String) historicVariableInstance.getValue();
			}
		}
		if ("".equals(varValue)) {
			pr.setSuccess(false);
		} else {
			pr.setSuccess(true);
			pr.setResult(varValue);
		}
		return pr;
	}

	/**
	 * Picks the first definition left in the category after ActivitiHelper's filtering and maps
	 * its deployment id to a template id; an empty filtered query returns BPM_00060.
	 */
	@Override
	public ProcessResult<String> queryTemplateDefByBpmnType(String category) {
		ProcessResult<String> pr = new ProcessResult<String>();

		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(category);
		ActivitiHelper activitiHelper = new ActivitiHelper();

		activitiHelper.filterProcessDefinitionQuery(category, processDefinitionQuery,
				bpmnTemplateDefDao);
		if (processDefinitionQuery.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}

		ProcessDefinition pd = processDefinitionQuery.processDefinitionCategory(category).list().get(0);
		String queryTemDefIdByDeploymentId = "";
		if (pd != null) {
			String deploymentId = pd.getDeploymentId();
			queryTemDefIdByDeploymentId = bpmnScanLogDao.queryTemDefIdByDeploymentId(deploymentId);
		}
		pr.setResult(queryTemDefIdByDeploymentId);
		pr.setSuccess(true);

		return pr;
	}

	/**
	 * Exactly one of the two countersign variables must exist on the execution. A user variable
	 * yields the user's first name, and a group variable yields the group name. Both present, or
	 * neither, gives success false. The identity lookup result is read without a null check.
	 */
	@Override
	public ProcessResult<String> findVariableByNameAndExecutionId(String executionId) {
		ProcessResult<String> pr = new ProcessResult<String>();

		String sqlUserString = "select * from act_hi_varinst hiv where hiv.execution_id_ = #{executionId,jdbcType=VARCHAR}"
				+ " and hiv.name_ = 'counterSignOfUsers'";
		String sqlGroupString = "select * from act_hi_varinst hiv where hiv.execution_id_ = #{executionId,jdbcType=VARCHAR}"
				+ " and hiv.name_ = 'counterSignOfGroups'";
		HistoricVariableInstance userVariable = processEngine.getHistoryService()
				.createNativeHistoricVariableInstanceQuery().parameter("sql", sqlUserString)
				.parameter("executionId", executionId).singleResult();

		HistoricVariableInstance groupVariable = processEngine.getHistoryService()
				.createNativeHistoricVariableInstanceQuery().parameter("sql", sqlGroupString)
				.parameter("executionId", executionId).singleResult();

		if (userVariable != null && userVariable.getValue() != null && groupVariable == null) {
			String userId = userVariable.getValue().toString();
			User singleResult = processEngine.getIdentityService().createUserQuery().userId(userId).singleResult();
			pr.setResult(singleResult.getFirstName());
			pr.setSuccess(true);
		} else if (userVariable == null && groupVariable != null && groupVariable.getValue() != null) {
			String groupId = groupVariable.getValue().toString();
			Group singleResult = processEngine.getIdentityService().createGroupQuery().groupId(groupId).singleResult();
			pr.setResult(singleResult.getName());
			pr.setSuccess(true);
		} else {
			pr.setSuccess(false);
		}

		return pr;
	}
	
	/**
	 * Builds the IN list from numbered bound parameters executionId0, executionId1 and so on, so
	 * ids are never concatenated. The group name comes back through the text2_ alias and is read
	 * with getTextValue2. When no rows match, neither result nor success is set.
	 */
	@Override
	public ProcessResult<List<Map<String,Object>>> selectVariableByNameAndExecutionIds(List<String> executionIdList) {
		ProcessResult<List<Map<String,Object>>> pr = new ProcessResult<List<Map<String,Object>>>();
		List<Map<String,Object>> listMap=new ArrayList<Map<String,Object>>();
		Map<String,Object> result=null;
		HistoryService historyService = processEngine.getHistoryService();
		NativeHistoricVariableInstanceQuery nativeQuery = historyService.createNativeHistoricVariableInstanceQuery();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<executionIdList.size();i++) {
			if(i>0) {
				sb.append(",");
			}
			sb.append("#{executionId").append(i).append(",jdbcType=VARCHAR}");
			nativeQuery.parameter("executionId" + i, executionIdList.get(i));
		}
		// An empty id list still produces a syntactically valid IN clause.
		if (sb.length() == 0) {
			sb.append("''");
		}
		// 这里group的名字也需要
		String sqlGroup = "select hiv.id_,hiv.execution_id_,idg.NAME_ as text2_ from act_hi_varinst hiv left join act_id_group idg on hiv.text_ = idg.ID_ where hiv.name_ = 'counterSignOfGroups' and hiv.execution_id_ in ("+sb+")  order by ordercode,orgcode";
		List<HistoricVariableInstance> historicVariableInstanceList =  nativeQuery.parameter("sql", sqlGroup).list();
		for(int i=0;i<historicVariableInstanceList.size();i++) {
			HistoricVariableInstanceEntity historicVariableInstanceEntity = (HistoricVariableInstanceEntity) historicVariableInstanceList.get(i);
			String executionId = historicVariableInstanceEntity.getExecutionId();
			String groupName = historicVariableInstanceEntity.getTextValue2();
			result=new HashMap<String,Object>();
			result.put("executionId", executionId);
			result.put("groupName", groupName);
			listMap.add(result);
			pr.setResult(listMap);
			pr.setSuccess(true);
		}
		
		return pr;
	}

	/**
	 * Deserializes a Java object with ObjectInputStream. An IOException or ClassNotFoundException
	 * is printed, and null is returned.
	 */
	public static Object toObject(byte[] bytes) {

		Object obj = null;

		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

		try {

			ObjectInputStream ois = new ObjectInputStream(bis);

			obj = ois.readObject();

			ois.close();

			bis.close();

		} catch (IOException e) {

			e.printStackTrace();

		} catch (ClassNotFoundException e) {

			e.printStackTrace();

		}

		return obj;

	}

	/**
	 * Reads the subProcessExecutionId variable stored on the parent execution. When it is
	 * serialized, its bytes are loaded through the command executor with GetByteArrayInfoCmd and
	 * turned back into a list of ids. The union with an empty list yields each id at the count it
	 * appears in the stored list.
	 */
	@Override
	public ProcessResult<List<String>> selectSubExecutionIdsByParentExecutionId(String executionIdParent) {
		ProcessResult<List<String>> pr = new ProcessResult<List<String>>();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
		String sql = "select RES.* from ACT_HI_VARINST RES WHERE RES.NAME_ = 'subProcessExecutionId' and RES.Execution_Id_ = #{executionIdParent,jdbcType=VARCHAR}";
		HistoricVariableInstance singleResult = historyService.createNativeHistoricVariableInstanceQuery().sql(sql)
				.parameter("executionIdParent", executionIdParent).singleResult();
		Object variableLocal = null;
		if ("serializable".equals(singleResult.getVariableTypeName())) {
			HistoricVariableInstanceEntity hiVariable = (HistoricVariableInstanceEntity) singleResult;
			String byteArrayValueId = hiVariable.getByteArrayValueId();
			byte[] entity = repositoryService.getCommandExecutor()
					.execute(new GetByteArrayInfoCmd(byteArrayValueId));
			variableLocal = toObject(entity);
		}
		List<String> subExecutionIds = new ArrayList<String>();
		@SuppressWarnings("unchecked")
		List<String> asList = (List<String>) variableLocal;
		subExecutionIds = (List<String>) CollectionUtils.union(subExecutionIds, asList);
		pr.setResult(subExecutionIds);
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * Year-table form of queryHistoryPath. Instances and activities are read from ACT_HI_PROCINST_
	 * and ACT_HI_ACTINST_ with the validated suffix, oldest start first. When currentYear is true,
	 * root-execution steps get no transition, while child-execution steps still use the in-memory
	 * lookup. Inner countersign rows are appended at the end as in the live path.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryHistoryPath_Migration(String bpmnType, String ticketId, String year,
			boolean currentYear) {

		BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
		bpmnExecutionInfo.setBpmnType(bpmnType);
		bpmnExecutionInfo.setTicketId(ticketId);
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryServiceImpl.createProcessDefinitionQuery();
		List<ProcessDefinition> list = processDefinitionQuery.processDefinitionCategory(bpmnExecutionInfo.getBpmnType())
				.list();

		// 初始化接口
		UserQuery userQuery = processEngine.getIdentityService().createUserQuery();
		GroupQuery groupQuery = processEngine.getIdentityService().createGroupQuery();

		HistoryService historyService = processEngine.getHistoryService();

		PvmTransition pvmTransition = null;
		for (ProcessDefinition processDefinition : list) {
			String sqlString = "select RES.* from ACT_HI_PROCINST_" + tableSuffix(year)
					+ " RES WHERE RES.PROC_DEF_ID_ = #{procDefId,jdbcType=VARCHAR}  and RES.BUSINESS_KEY_ = #{ticketId,jdbcType=VARCHAR}"
					+ " order by RES.START_TIME_ asc";

			List<HistoricProcessInstance> hisProcInstList = processEngine
					.getHistoryService().createNativeHistoricProcessInstanceQuery().parameter("sql", sqlString)
					.parameter("procDefId", processDefinition.getId()).parameter("ticketId", ticketId).list();
			if (hisProcInstList.size() == 0) {
				continue;
			}
			ReadOnlyProcessDefinition readOnlyProcessDefinition = repositoryServiceImpl
					.getDeployedProcessDefinition(processDefinition.getId());

			for (HistoricProcessInstance hisProcInst : hisProcInstList) {
				// Activities of one archived instance, ordered by start time; index i relies on
				// this order just as in the live path.
				String sqlString3 = "select RES.* from ACT_HI_ACTINST_" + tableSuffix(year)
						+ " RES WHERE RES.PROC_INST_ID_ = '" + hisProcInst.getId()
						+ "' order by START_TIME_ asc, START_TIME_ asc";
				List<HistoricActivityInstance> hisActivityInsts = processEngine.getHistoryService()
						.createNativeHistoricActivityInstanceQuery().parameter("sql", sqlString3).list();
				for (int i = 0; i < hisActivityInsts.size(); i++) {
					HistoricActivityInstance hisActivityInst = hisActivityInsts.get(i);
					BpmnPath bpmnPath = transforHistoricActivityInstanceToBpmnPath_Migration(hisActivityInst, year,
							currentYear);
					String description = "";
					if (i == hisActivityInsts.size() - 2) {
						if (hisActivityInst.getTaskId() != null) {
							// The second-to-last step's task is read from ACT_HI_TASKINST_ with
							// the year suffix to check for the pretend-finish marker.
							String sqlString5 = "select distinct RES.* from ACT_HI_TASKINST_" + tableSuffix(year)
									+ " RES WHERE RES.ID_ = '" + hisActivityInst.getTaskId() + "' order by RES.ID_ asc";
							HistoricTaskInstance singleResult = historyService.createNativeHistoricTaskInstanceQuery()
									.parameter("sql", sqlString5).singleResult();
							if (singleResult != null) {
								description = singleResult.getDescription();
								if ("bpmnPretendFinishProcessDescription".equals(description)) {
									bpmnPath.setDescription(description);
								}
							}
						}
					}
					if ("subProcess".equals(hisActivityInst.getActivityType())) {
						List<ActivityImpl> AllactivitiListTemp = new ArrayList<ActivityImpl>();
						List<ActivityImpl> AllactivitiList = (List<ActivityImpl>) readOnlyProcessDefinition.getActivities();
						getAllActivityImpl(AllactivitiList, AllactivitiListTemp);
						for (ActivityImpl activityImpl : AllactivitiListTemp) {
							if (activityImpl.getId().equals(hisActivityInst.getActivityId())) {
								List<PvmTransition> pvmTransitions = activityImpl.getIncomingTransitions();
								if (pvmTransitions.size() == 1) {
									for (PvmTransition pvmTransition2 : pvmTransitions) {
										bpmnPath.setSequenceName(String.valueOf(pvmTransition2.getProperty("name")));
										bpmnPath.setSequenceKey(pvmTransition2.getId());
									}
								} else {
									for (PvmTransition pvmTransition2 : pvmTransitions) {
										if (pvmTransition2.getSource().getId()
												.equals(hisActivityInsts.get(i - 1).getActivityId())) {
											bpmnPath.setSequenceName(
													String.valueOf(pvmTransition2.getProperty("name")));
											bpmnPath.setSequenceKey(pvmTransition2.getId());
											break;
										}
									}
								}

							}
						}

					} else {
						// 当流程节点是开始流程节点时，设置流程审批人为流程发起人
						if ("startEvent".equals(hisActivityInst.getActivityType())) {
							// The start user comes from the archived instance row rather than the
							// live history query.
							String sqlString4 = "select RES.* from ACT_HI_PROCINST_" + tableSuffix(year)
									+ " RES  WHERE RES.PROC_INST_ID_ = '" + hisActivityInst.getProcessInstanceId()
									+ "' order by RES.ID_ asc";
							HistoricProcessInstance singleResult = processEngine
									.getHistoryService().createNativeHistoricProcessInstanceQuery()
									.parameter("sql", sqlString4).singleResult();
							String startUserId = singleResult.getStartUserId();
							bpmnPath.setAssignee(startUserId);
						}
						// 若流程审批人为候选人，则查询所有的候选人和候选组信息
						if (bpmnPath.getAssignee() != null) {

							String currentAssigneeNames = "";
							if (bpmnPath.getAssignee().contains(":")) {
								String[] ugs = bpmnPath.getAssignee().split(":");
								String[] us = ugs[0].split(",");
								if (us != null && us.length > 0) {
									for (String userId : us) {
										if ("".equals(userId)) {
											continue;
										} else {
											User user = userQuery.userId(userId).singleResult();
											if (user == null) {
												continue;
											}
											if ("".equals(currentAssigneeNames)) {
												currentAssigneeNames = "候选人：" + user.getFirstName();
											} else {
												currentAssigneeNames = currentAssigneeNames + ","
														+ user.getFirstName();
											}
										}
									}
								}
								String[] gs = ugs[1].split(",");
								if (gs != null && gs.length > 0) {
									for (int j = 0; j < gs.length; j++) {
										Group group = groupQuery.groupId(gs[j]).singleResult();
										if (group == null) {
											continue;
										}
										if (!currentAssigneeNames.contains("候选组：")) {
											if (!"".equals(currentAssigneeNames)) {
												currentAssigneeNames = currentAssigneeNames + ";候选组："
														+ group.getName();
											} else {
												currentAssigneeNames = "候选组：" + group.getName();
											}
										} else {
											currentAssigneeNames = currentAssigneeNames + ","
													+ group.getName();
										}
									}
								}

							} else {
								if (bpmnPath.getAssignee().contains(",")) {
									String[] us = bpmnPath.getAssignee().split(",");
									if (us != null) {
										for (String userId : us) {
											User user = userQuery.userId(userId).singleResult();
											if (user == null) {
												continue;
											} else if ("".equals(currentAssigneeNames)) {
												currentAssigneeNames = "候选人：" + user.getFirstName();
											} else {
												currentAssigneeNames = currentAssigneeNames + ","
														+ user.getFirstName();
											}
										}
									}
								} else {
									String userName = "";
									User user = userQuery.userId(bpmnPath.getAssignee()).singleResult();
									if (user != null) {
										// end为空说明是待办
										if ("".equals(bpmnPath.getEndTime())) {
											userName = "候选人：" + user.getFirstName();
										} else {
											userName = user.getFirstName();
										}
										bpmnPath.setAssigneeName(userName);
									}
								}

							}
							if (!"".equals(currentAssigneeNames)) {
								bpmnPath.setAssigneeName(currentAssigneeNames);
							}
						}

						// 设置节点之间的连线名称级别关系
						if (i != 0) {
							if (hisActivityInst.getExecutionId().equals(hisActivityInst.getProcessInstanceId())) {
								// Reset here because the lookups below run only when currentYear
								// is false; without the reset, a transition found for an earlier
								// step would be reused.
								pvmTransition = null;
								// 如果上一个节点是UserTask并且没有审批人的话，查找上上一个的节点和当前节点的线
								if (hisActivityInsts.get(i - 1).getAssignee() == null && "userTask"
										.equals(hisActivityInsts.get(i - 1).getActivityType())) {
									if (!currentYear) {
										pvmTransition = querySequenceBetweenActivities_Migration(hisActivityInst,
												isHiActOfAssigneeNull(hisActivityInsts, i), readOnlyProcessDefinition,
												year);
									}
								} else {
									if (!currentYear) {
										pvmTransition = querySequenceBetweenActivities_Migration(hisActivityInst,
												hisActivityInsts.get(i - 1), readOnlyProcessDefinition, year);
									}
								}
							} else {
								// 暂时只考虑 多实例任务流程
								pvmTransition = querySequenceBetweenActivitiesByExceIdAndPiId(hisActivityInst,
										hisActivityInsts.get(i - 1), hisActivityInsts, readOnlyProcessDefinition);
							}

							if (pvmTransition != null) {
								bpmnPath.setSequenceName(String.valueOf(pvmTransition.getProperty("name")));
								bpmnPath.setSequenceKey(pvmTransition.getId());
							}

							if (hisActivityInst.getActivityId().startsWith("countersign")
									&& null != hisActivityInst.getEndTime()) {
								if (hisActivityInst.getTaskId() != null) {
									List<HistoricVariableInstance> hivarList = historyService
											.createHistoricVariableInstanceQuery()
											.taskId(hisActivityInst.getTaskId()).list();
									for (int j = 0; j < hivarList.size(); j++) {
										if ("countersignVariable"
												.equals(hivarList.get(j).getVariableName())) {
											bpmnPath.setProperty(hivarList.get(j).getValue().toString());
										}

									}
								}
								if (null != hisActivityInst.getTaskId()) {
									String sequenceId = "";
									List<HistoricVariableInstance> list2 = historyService
											.createHistoricVariableInstanceQuery()
											.taskId(hisActivityInst.getTaskId()).list();

									for (int j = 0; j < list2.size(); j++) {
										if ("bpmnTransitionId".equals(list2.get(j).getVariableName())) {
											sequenceId = list2.get(j).getValue().toString();
											break;
										}
									}
									String sequenceName = "";
									PvmActivity findActivity = readOnlyProcessDefinition
											.findActivity(hisActivityInst.getActivityId());
									List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
									for (int j = 0; j < outgoingTransitions.size(); j++) {
										if (outgoingTransitions.get(j).getId()
												.equals(findActivity.getId() + "Ka")) {
											List<PvmTransition> findOutgoingTransitions = outgoingTransitions.get(j)
													.getDestination().getOutgoingTransitions();
											for (int k = 0; k < findOutgoingTransitions.size(); k++) {
												if (!"".equals(sequenceId)
														&& sequenceId.equals(findOutgoingTransitions.get(k).getId())) {
													sequenceName = findOutgoingTransitions.get(k).getProperty("name")
															.toString();

												}
											}
										}
									}

									if (!"".endsWith(sequenceName)) {
										bpmnPath.setOperation(sequenceName);
									}
								}
							}
						}
					}

					// 已结束且无审批人的用户任务节点不加入路径
					if (bpmnPath.getAssignee() == null && !"".equals(bpmnPath.getEndTime())) {
						if (bpmnPath.getTaskKey().startsWith("usertask")
								|| bpmnPath.getTaskKey().startsWith("startevent_userTask")) {
							continue;
						}
					}
					bpmnPaths.add(bpmnPath);

				}
			}
		}
		// 会签
		List<BpmnCountersign> bpcList;
		// Inner countersign rows are appended after all path rows, with the same labels as in
		// queryHistoryPath.
		List<BpmnPath> bpmnPCs = new ArrayList<BpmnPath>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (BpmnPath bp : bpmnPaths) {
			if (bp.getTaskId() != null) {
				bpcList = bpmnCountersignDao.selectHiInnerCountersignByTaskId(bp.getTaskId());
				if (bpcList != null && bpcList.size() > 0) {
					for (BpmnCountersign bc : bpcList) {
						BpmnPath bpmnP = new BpmnPath();
						bpmnP.setTaskId(bp.getTaskId());
						bpmnP.setTaskKey(bp.getTaskKey());
						bpmnP.setTaskName(bp.getTaskName());
						if (bc.getStartTime() != null) {
							bpmnP.setStartTime(sdf.format(bc.getStartTime()));
						}
						if (bc.getEndTime() != null) {
							bpmnP.setEndTime(sdf.format(bc.getEndTime()));
						}
						bpmnP.setAssignee(bc.getAssignee());
						// 设置下审批人
						String userName = "";
						// An open countersign record gets the countersigner prefix, and a finished
						// one shows the bare first name.
						User user = userQuery.userId(bc.getAssignee()).singleResult();
						if (user != null) {
							// end为空说明是待办
							if (bc.getEndTime() == null) {
								userName = "会签人：" + user.getFirstName();
							} else {
								userName = user.getFirstName();
							}
							bpmnP.setAssigneeName(userName);
						}
						bpmnPCs.add(bpmnP);
					}
				}
			}
		}
		bpmnPaths.addAll(bpmnPCs);
		pr.setResult(bpmnPaths);
		pr.setSuccess(true);
		return pr;

	}

}
