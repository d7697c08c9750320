package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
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
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * Spring service that approves tasks in batch: it completes one task per ticket first, then sets
 * candidates and history assignees per group in bulk.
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
	@Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;

	/**
	 * 批量审批通过； 优化
	 * 
	 * @param bpmnExecutionInfo
	 * @param bpmnBatchTransition
	 *            :可批量审批的transitionId(require)
	 * @param isReturnNextNodeInfo
	 *            :是否返回下一个节点的信息(require)
	 * @return ProcessResult<List<BpmnBatchCompleteResult>>
	 */
	@SuppressWarnings({ "unchecked" })
	private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask_optimize(
			BpmnExecutionInfo bpmnExecutionInfo, String bpmnBatchTransition, boolean isReturnNextNodeInfo) {
		// Millisecond timers summed over all tickets and printed at the end.
		long yanzhengxianshangquanxian = 0;// 验证线上处理人权限耗时
		long yanzhengxianshangtiaojian = 0;// 验证线上条件耗时
		long geidaibanfuzhichuliren = 0;// 设置待办任务赋值处理人
		long wanchengdaibanrenwu = 0;// 完成待办任务耗时
		long chaxunxindaibanrenwu = 0;// 查询新待办任务耗时
		long xindaibanrenwutianjiachuliren = 0;// 获取新任务处理人和设置权限耗时
		long youhuahouxindaibanrenwutianjiachuliren = 0;// 获取新任务处理人和设置权限耗时
		long youhuahougeidaibanfuzhichuliren = 0;// 优化后延迟批量设置待办任务赋值处理人

		List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>(); // 存放返回得数据对象
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();

		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String ticketIds = bpmnExecutionInfo.getTicketId();
		String jsonVariables = bpmnExecutionInfo.getVariable();
		String processDefinitionKey = "";
		ProcessDefinitionEntity pde = null;
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionList = new ArrayList<BpmnSequenceExtend>();
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfDisableAndOldVersion = new ArrayList<BpmnSequenceExtend>();
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfDisableAndOldVersion = new ArrayList<BpmnSequenceIdentityLink>();
		List<TicketVariable> ticketVariableList = null;

		Map<String, Object> variablesMap = new HashMap<String, Object>();// 外部传递过来的参数，存放到这里
		// 转换参数
		if (jsonVariables != null && jsonVariables.length() > 0 && !jsonVariables.equals("null")) {
			JSONArray jsonArray = JSONArray.fromObject(jsonVariables);
			TicketVariable[] array = (TicketVariable[]) JSONArray.toArray(jsonArray, TicketVariable.class);
			ticketVariableList = Arrays.asList(array);
		}
		if (ticketVariableList != null && ticketVariableList.size() > 0) {
			for (TicketVariable ticketVariable : ticketVariableList) {
				// On a repeated name, the later entry wins.
				variablesMap.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}

		// 参数准备完毕，下面开始操作activiti流程
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();

		ActivitiHelper activitiHelper = null;
		ProcessDefinitionQuery processDefinitionQueryByCategory = null;

		// 批量办理
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType).list();
		// BPM_00029 means the category has no definition at all; BPM_00060 below means the filter
		// left none.
		if (pdList == null || pdList.size() == 0) {
			pr.setSuccess(false);
			pr.setCode("BPM_00029");
			pr.setMessage("流程类型无部署的流程模板");
			return pr;
		} else {
			// Tasks are later looked up by this key only, taken from the first definition of the
			// category. Tasks of definitions with other keys in the same category are not found.
			processDefinitionKey = pdList.get(0).getKey();
		}
		activitiHelper = new ActivitiHelper();
		processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		if (processDefinitionQueryByCategory.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		// 找到启用并且版本最新的流程定义
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		// 启用且版本最新的流程模板(这个用缓存了)
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		// Loaded once for the latest definition and shared by every ticket whose task runs on it.
		Map<String, String> sqlCondition = new HashMap<String, String>();
		sqlCondition.put("processDefinitionId", pdeOfEnabledOrLatestVersion.getId());
		sqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
		List<BpmnSequenceExtend> sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion = bpmnSequenceExtendDao
				.selectBpmnSequencesByIdAndBath(sqlCondition);
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListOfEnabledOrLatestVersion = bpmnSequenceIdentityLinkDao
				.selectSequenceIdentityByPdId(pdeOfEnabledOrLatestVersion.getId());
		List<String> candidateUserList = null;
		SimpleContext context = new SimpleContext();
		ExpressionFactory factory = new ExpressionFactoryImpl();

		String pdId = "";
		String nodeId = "";
		List<Map<String, List<String>>> taskIdsMapList = new ArrayList<Map<String, List<String>>>(); // 任务id
		List<Map<String, List<String>>> userIdsMapList = new ArrayList<Map<String, List<String>>>(); // 人员
		Set<String> pdIdAndSequenceIdSet = new HashSet<String>(); // 分组后的pdIdAndSequenceId
		Map<String, Object> paramMap = new HashMap<String, Object>();
		List<String> oldTaskIdsList = new ArrayList<String>(); // 把所有需要将任务转成权签的id放到一块优化
		// Ticket ids are comma separated and handled one by one; a failure on one ticket does not
		// stop the rest.
		for (String ticketId : ticketIds.split(",")) {
			boolean success = true;
			BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();
			Map<PvmTransition, BpmnSequenceExtend> waitingTaskSequenceExtendOfBatchTransitionInfo = new HashMap<PvmTransition, BpmnSequenceExtend>();
			List<Task> waitingTaskList = taskService.createTaskQuery().processInstanceBusinessKey(ticketId)
					.processDefinitionKey(processDefinitionKey).taskCandidateUser(userId).list();

			// a.批量审批时不会代办多个流程任务，若userId的待办任务多于1个，则不代办
			if (waitingTaskList.size() > 0) {
				if (waitingTaskList.size() == 1) {
					Task waitingTask = waitingTaskList.get(0);
					// Tasks on the latest definition reuse the entity and rows loaded once above.
					if (waitingTask.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) { // 待办任务的流程版本是最新的
						pde = pdeOfEnabledOrLatestVersion;
						sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfEnabledOrLatestVersion;
						sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfEnabledOrLatestVersion;
					} else {
						// 连续多条待办流程实例的流程模板版本一样时，沿用上一次的结果，而不用再到缓存查询流程模板实体对象
						if (pdeOfDisableAndOldVersion == null
								|| (pdeOfDisableAndOldVersion != null && !waitingTask.getProcessDefinitionId()
										.equals(pdeOfDisableAndOldVersion.getId()))) {
							pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
									.getDeployedProcessDefinition(waitingTask.getProcessDefinitionId());
							Map<String, String> sqlConditionTemp = new HashMap<String, String>();
							sqlConditionTemp.put("processDefinitionId",
									waitingTask.getProcessDefinitionId());
							sqlConditionTemp.put("bathCompleteVariable", bpmnBatchTransition);
							sequenceExtendByBatchTransitionListOfDisableAndOldVersion = bpmnSequenceExtendDao
									.selectBpmnSequencesByIdAndBath(sqlConditionTemp);
							sequenceIdentityByPdIdListOfDisableAndOldVersion = bpmnSequenceIdentityLinkDao
									.selectSequenceIdentityByPdId(waitingTask.getProcessDefinitionId());
						}
						// 流程模板版本并非最新时，要用废弃或旧版本的流程模板
						pde = pdeOfDisableAndOldVersion;
						sequenceExtendByBatchTransitionList = sequenceExtendByBatchTransitionListOfDisableAndOldVersion;
						sequenceIdentityByPdIdList = sequenceIdentityByPdIdListOfDisableAndOldVersion;
					}

					ActivityImpl findActivityOfCurrentTask = pde.findActivity(waitingTask.getTaskDefinitionKey());
					List<PvmTransition> outgoingTransitions = findActivityOfCurrentTask.getOutgoingTransitions();
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						// A transition counts as batch-enabled when its id equals the sequenceKey
						// of a row loaded for bpmnBatchTransition; the first matching row is kept.
						for (BpmnSequenceExtend sequenceExtendOfBatchTransition : sequenceExtendByBatchTransitionList) {
							if (outgoingTransition.getId().equals(sequenceExtendOfBatchTransition.getSequenceKey())) {
								waitingTaskSequenceExtendOfBatchTransitionInfo.put(outgoingTransition,
										sequenceExtendOfBatchTransition);
								break;
							}
						}
					}

					// 真正的流程跳转
					if (!waitingTaskSequenceExtendOfBatchTransitionInfo.isEmpty()) { // 代办Task的connector中含有可批量审批的transition
						String sequenceId = "";// 根据人及线上的限制条件得到的审批通过时可走的分支transitionId
						// If several batch transitions pass, the first one in HashMap iteration
						// order wins, and that is not the order of the diagram.
						Set<PvmTransition> keySet = waitingTaskSequenceExtendOfBatchTransitionInfo.keySet();
						Iterator<PvmTransition> iterator = keySet.iterator();
						while (iterator.hasNext()) {
							boolean verifySequenceIdentityLink = true;
							boolean verifySequenceCondition = true;
							PvmTransition outgoingTransition = iterator.next();
							String conditionText = (String) outgoingTransition.getProperty("conditionText");
							// 外部传进来的变量中添加当前线key值，方便条件查询
							variablesMap.put("bpmnTransitionId", outgoingTransition.getId());

							// 验证连线的处理人权限
							if (sequenceIdentityByPdIdList != null && sequenceIdentityByPdIdList.size() > 0) {
								long s = System.currentTimeMillis();
								verifySequenceIdentityLink = verifySequenceIdentityLink(userId,
										outgoingTransition.getId(), sequenceIdentityByPdIdList);// 验证是否有处理权限
								long e = System.currentTimeMillis();
								yanzhengxianshangquanxian += (e - s);
							}

							if (conditionText != null && !"".equals(conditionText)) { // 有条件的连线
								Map<String, Object> variables = runtimeService
										.getVariables(waitingTask.getProcessInstanceId());
								// Caller variables are laid over the instance variables, so a
								// caller value wins on a shared name.
								variables.putAll(variablesMap);
								long s = System.currentTimeMillis();
								verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory,
										context, waitingTask.getProcessInstanceId(), ticketId, userId);
								long e = System.currentTimeMillis();
								yanzhengxianshangtiaojian += (e - s);
							}

							// 权限和条件都满足时，选中当前线
							if (verifySequenceIdentityLink && verifySequenceCondition) {
								sequenceId = outgoingTransition.getId();
							}

							if (!"".equals(sequenceId)) {// 在某条线上找到了符合条件的线
								BpmnSequenceExtend bpmnSequenceExtend = waitingTaskSequenceExtendOfBatchTransitionInfo
										.get(outgoingTransition);
								// A comment is added only if the transition needs one and the
								// caller sent a "bpmnComment" variable.
								if (bpmnSequenceExtend.isNeedComment()) { // 该线需要评论
									Set<String> variablesKeySet = variablesMap.keySet();
									Iterator<String> variables = variablesKeySet.iterator();
									while (variables.hasNext()) {
										String variableKey = variables.next();
										if ("bpmnComment".equals(variableKey)) {
											taskService.addComment(waitingTask.getId(), null,
													(String) variablesMap.get(variableKey));
											break;
										}
									}
								}
								break;
							}
						}
						if (!"".equals(sequenceId)) { // 如果线为空，则不执行
							// 处理原流程
							BpmnProcess bpmnProcess = new BpmnProcess();
							bpmnProcess.setProcessDefinitionId(waitingTask.getProcessDefinitionId());
							bpmnProcess.setProcessInstanceId(waitingTask.getProcessInstanceId());
							bpmnProcess.setTaskId(waitingTask.getId());

							PvmTransition pvmTransition = findActivityOfCurrentTask.findOutgoingTransition(sequenceId);
							// 下一步节点
							ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();
							// subprocess(子流程)
							if (destinationPvmActivity.getId().startsWith("subprocess")) { // 当有子流程时，置入子流程 候选人变量；
								List<String> subprocessList = new ArrayList<String>();
								String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
										waitingTask.getProcessDefinitionId(), waitingTask.getProcessInstanceId(),
										waitingTask.getId(), userId, ticketId, destinationPvmActivity.getId(), false);
								for (int i = 0; i < userStr.split(",").length; i++) {
									subprocessList.add(userStr.split(",")[i]);
								}
								// Stored as "<activityId>_subProcessList" before complete, e.g.
								// "u1,u2" becomes ["u1","u2"] under "subprocess1_subProcessList".
								variablesMap.put(destinationPvmActivity.getId() + "_" + "subProcessList", subprocessList);
							}

							// 待办赋值批量处理人--begin
							long sa = System.currentTimeMillis();
							// The id is kept so the history rows can get their assignee after all
							// tickets are done.
							oldTaskIdsList.add(waitingTask.getId());

							long ea = System.currentTimeMillis();
							geidaibanfuzhichuliren += (ea - sa);

							// 完成代办任务
							long sc = System.currentTimeMillis();
							// variablesMap is shared by all tickets, so values put for an earlier
							// ticket, such as a subprocess list, are passed to every later
							// completion too.
							taskService.complete(waitingTask.getId(), variablesMap);
							long ec = System.currentTimeMillis();
							wanchengdaibanrenwu += (ec - sc);

							// 获取接下来的处理人
							// endEvent没有处理人，所以不需要此操作
							if (destinationPvmActivity.getId().startsWith("endevent")) {
								// An end event has no next task, but the key still goes into the
								// set so the grouped history update runs for this ticket.
								pdIdAndSequenceIdSet
										.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
							} else {
								// The candidate list is cached by definition id and target node,
								// and is recomputed only when either changes. It is worked out
								// against the first ticket's instance in a run and reused for the
								// tickets that follow it.
								if (null == candidateUserList) {
									pdId = waitingTask.getProcessDefinitionId();
									nodeId = destinationPvmActivity.getId();
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("processDefinitionId", pdId);
									map.put("taskKey", nodeId);
									BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
											.selectTaskExtendByProDefIdAndTaskKey(map);
									candidateUserList = candidateUsersService.getNodeProcessor(
											bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
											waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
											destinationPvmActivity.getId(), userId);
								} else if (!pdId.equals(waitingTask.getProcessDefinitionId())
										|| !nodeId.equals(destinationPvmActivity.getId())) {
									pdId = waitingTask.getProcessDefinitionId();
									nodeId = destinationPvmActivity.getId();
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("processDefinitionId", pdId);
									map.put("taskKey", nodeId);
									BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao
											.selectTaskExtendByProDefIdAndTaskKey(map);
									candidateUserList = candidateUsersService.getNodeProcessor(
											bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(),
											waitingTask.getProcessInstanceId(), waitingTask.getId(), ticketId,
											destinationPvmActivity.getId(), userId);
								}
								// 给候选人添加配置权并设置处理人
								if (null != candidateUserList) {
									// 查询新的待办任务
									long st = System.currentTimeMillis();
									// Only the first open task of the instance gets the
									// candidates. On an empty list, get(0) throws.
									Task task = taskService.createTaskQuery().processDefinitionId(pdId)
											.processInstanceBusinessKey(ticketId).list().get(0);
									long et = System.currentTimeMillis();
									chaxunxindaibanrenwu += (et - st);

									List<String> taskIdList = new ArrayList<String>();
									taskIdList.add(task.getId());

									Map<String, List<String>> taskIdsMap = new HashMap<String, List<String>>();
									Map<String, List<String>> userIdsMap = new HashMap<String, List<String>>();

									// Groups are keyed "<processDefinitionId>:<sequenceId>", e.g.
									// "leave:2:17" and "flow4" give "leave:2:17:flow4". Tickets
									// that left the same definition by the same line share one
									// group.
									taskIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId,
											taskIdList);
									userIdsMap.put(waitingTask.getProcessDefinitionId() + ":" + sequenceId,
											candidateUserList);

									taskIdsMapList.add(taskIdsMap);
									userIdsMapList.add(userIdsMap);

								}
								pdIdAndSequenceIdSet.add(waitingTask.getProcessDefinitionId() + ":" + sequenceId);
							}
							// 待办赋值批量处理人--end

							// 返回下一节点信息-begin
							if (isReturnNextNodeInfo) {
								String taskKey = "";
								String message = "";
								//将返回结果分门别类,以便前段做出相应的处理
								if (destinationPvmActivity.getId().startsWith("endevent")) {
									taskKey = "endEvent";
									message = "流程已经结束！";
								} else {
									taskKey = destinationPvmActivity.getId();
									message = "流程正在运行中！";
								}
								completeResult.setTicketId(ticketId); // 流程实例id
								completeResult.setSuccess(true); // 结果：成功
								completeResult.setTaskKey(taskKey); // 活动节点key
								completeResult.setTaskName((String) destinationPvmActivity.getProperty("name")); // ActivityName
								completeResult
										.setDescription((String) destinationPvmActivity.getProperty("documentation")); // ActivityDescription
								completeResult.setMessage(message); // 任务信息
								batchCompleteResultList.add(completeResult);
							}
						} else {
							success = false;
						}
					} else {
						success = false;
					}
				}
			} else {
				success = false;
			}
			// Failure entries are recorded only when next-node info is requested, and every kind
			// of failure gets BPM_00014.
			if (!success && isReturnNextNodeInfo) {
				completeResult.setTicketId(ticketId); // 流程实例
				completeResult.setSuccess(false); // 结果：失败
				completeResult.setCode("BPM_00014"); // 编码：BPM_00014
				completeResult.setMessage("流程实例无处理权限"); // 失败信息：流程实例无处理权限
				batchCompleteResultList.add(completeResult);
			}
		}

		Set<String> pdIdAndSequenceIdTempSet = pdIdAndSequenceIdSet;
		// 添加候选人 && 批量处理待办任务
		for (String pdIdAndSequenceId : pdIdAndSequenceIdTempSet) {
			List<String> currentTaskIdsList = new ArrayList<String>();
			List<String> userList = new ArrayList<String>();
			final String pdIdAndSequenceIdTemp = pdIdAndSequenceId;
			@SuppressWarnings("rawtypes")
			List<Map<String, List<String>>> taskIdsList = (List) CollectionUtils.select(taskIdsMapList,
					new Predicate() {
						public boolean evaluate(Object arg0) {
							boolean flag = false;
							@SuppressWarnings({ "unchecked" })
							Map<String, List<String>> map = (Map<String, List<String>>) arg0;
							for (String key : map.keySet()) {
								if (pdIdAndSequenceIdTemp.equals(key)) {
									flag = true;
								}
							}
							return flag;
						}
					});
			for (Map<String, List<String>> map : taskIdsList) {
				currentTaskIdsList.add(map.get(pdIdAndSequenceId).get(0).toString());
			}
			// 给候选人添加配置权并设置处理人
			if (null != userIdsMapList && userIdsMapList.size() > 0) {
				@SuppressWarnings("rawtypes")
				List<Map<String, List<String>>> userIdsList = (List) CollectionUtils.select(userIdsMapList,
						new Predicate() {
							public boolean evaluate(Object arg0) {
								boolean flag = false;
								@SuppressWarnings({ "unchecked" })
								Map<String, List<String>> map = (Map<String, List<String>>) arg0;
								for (String key : map.keySet()) {
									if (pdIdAndSequenceIdTemp.equals(key)) {
										flag = true;
									}
								}
								return flag;
							}
						});
				if (!userIdsList.isEmpty()) {
					// All tasks in a group reached the same node of the same definition, so the
					// candidates of the first matching map are given to every task in it.
					for (String userIdString : userIdsList.get(0).get(pdIdAndSequenceId)) {
						userList.add(userIdString);
					}
				}
				long etm = System.currentTimeMillis();
				addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
				long etc = System.currentTimeMillis();
				youhuahouxindaibanrenwutianjiachuliren += (etc - etm);
			}
			// oldTaskIdsList is not split by group, so each pass writes userId as assignee into
			// the history of every task completed in this call.
			paramMap.put("assignee", userId);
			// 待办赋值批量处理人--begin
			long sa = System.currentTimeMillis();
			// Above 1000 ids, the two updates run once per list that setCollectionCapacity puts
			// into containerList for a size of 1000, so no single call gets the whole list.
			if (oldTaskIdsList.size() > 1000) {
				List<List<String>> containerList = new ArrayList<List<String>>();
				int num = 1000;
				setCollectionCapacity(num, oldTaskIdsList, containerList);
				long st = System.currentTimeMillis();
				for (List<String> temp : containerList) {
					paramMap.put("taskIdList", temp);
					bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
					bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
				}
				long sm = System.currentTimeMillis();
				youhuahougeidaibanfuzhichuliren += (sm - st);
			} else {
				paramMap.put("taskIdList", oldTaskIdsList);
				long aaa = System.currentTimeMillis();
				bpmnActHiProcinstDao.updateHiTaskByTaskId(paramMap);
				bpmnActHiProcinstDao.updateHiActByTaskId(paramMap);
				long bbb = System.currentTimeMillis();
				youhuahougeidaibanfuzhichuliren += (bbb - aaa);
			}
			long ea = System.currentTimeMillis();
			geidaibanfuzhichuliren += (ea - sa);
		}
		System.out.println("========================================================================");
		System.out.println("验证线上处理人权限，耗时： " + yanzhengxianshangquanxian + " 毫秒！");
		System.out.println("验证线上条件，耗时： " + yanzhengxianshangtiaojian + " 毫秒！");
		System.out.println("优化后待办任务赋值处理人，耗时： " + youhuahougeidaibanfuzhichuliren + " 毫秒！");
		System.out.println("完成待办任务，耗时： " + wanchengdaibanrenwu + " 毫秒！");
		System.out.println("获取新的待办任务，耗时： " + chaxunxindaibanrenwu + " 毫秒！");
		System.out.println("优化后新待办任务添加候选人权限，耗时： " + youhuahouxindaibanrenwutianjiachuliren + " 毫秒！");
		System.out.println("========================================================================");
		// Once the definition checks pass, the call always reports success; outcomes per ticket
		// are only in the result list.
		pr.setSuccess(true);
		pr.setResult(batchCompleteResultList);
		return pr;
	}

}
