package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.extras.dao.BpmnDelegateDao;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnCountersignDao;
import com.hq.bpmn.processinstance.dao.BpmnDelegateDetailDao;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.BpmnReadingService;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import com.hq.bpmn.templatedef.dao.BpmnCodeDao;
import com.hq.bpmn.templatedef.dao.BpmnHqGroupDao;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.service.FreeBpmnService;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricIdentityLink;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.TaskServiceImpl;
import org.activiti.engine.impl.interceptor.CommandExecutor;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for moving, stopping and deleting process instances, found by business key (ticket id)
 * within a definition category (bpmnType). Spring injects the fields; the setters allow wiring by
 * hand.
 */
@Service
@SuppressWarnings("deprecation")
public class FreeBpmnServiceImpl implements FreeBpmnService {
	Logger logger = Logger.getLogger(FreeBpmnServiceImpl.class);
	// 引擎接口
	@Autowired
	private ProcessEngine processEngine;
	//业务访问对象
	@Autowired
	private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;

	@Autowired
	private UnifyService unifyService;

	@Autowired
	private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

	@Autowired
	private BpmnHqGroupDao bpmnHqGroupDao;

	@Autowired
	private BpmnCodeDao bpmnCodeDao;

	@Autowired
	private BpmnReadingService bpmnReadingService;

	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;

	@Autowired
	private BpmnCountersignDao bpmnCountersignDao;

	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;

	@Autowired
	private BpmnDelegateDetailDao bpmnDelegateDetailDao;

	@Autowired
	private BpmnDelegateDao bpmnDelegateDao;

	@Autowired
	private BpmnActHiProcinstDao	bpmnActHiProcinstDao;

	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;

	public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
		this.bpmnTemplateDefDao = bpmnTemplateDefDao;
	}

	public void setBpmnCountersignDao(BpmnCountersignDao bpmnCountersignDao) {
		this.bpmnCountersignDao = bpmnCountersignDao;
	}

	public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
		this.bpmnTaskExtendDao = bpmnTaskExtendDao;
	}

	public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
		this.candidateUsersService = candidateUsersService;
	}

	public void setBpmnReadingService(BpmnReadingService bpmnReadingService) {
		this.bpmnReadingService = bpmnReadingService;
	}

	public void setBpmnHqGroupDao(BpmnHqGroupDao bpmnHqGroupDao) {
		this.bpmnHqGroupDao = bpmnHqGroupDao;
	}

	public void setBpmnActIdentityLinkEntityDao(BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao) {
		this.bpmnActIdentityLinkEntityDao = bpmnActIdentityLinkEntityDao;
	}

	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	public void setBpmnInfomationDeskServiceDao(BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao) {
		this.bpmnInfomationDeskServiceDao = bpmnInfomationDeskServiceDao;
	}

	public void setUnifyService(UnifyService unifyService) {
		this.unifyService = unifyService;
	}

	public void setBpmnCodeDao(BpmnCodeDao bpmnCodeDao) {
		this.bpmnCodeDao = bpmnCodeDao;
	}

	public void setBpmnDelegateDetailDao(BpmnDelegateDetailDao bpmnDelegateDetailDao) {
		this.bpmnDelegateDetailDao = bpmnDelegateDetailDao;
	}

	public void setBpmnDelegateDao(BpmnDelegateDao bpmnDelegateDao) {
		this.bpmnDelegateDao = bpmnDelegateDao;
	}

	/**
	 * @param bpmnActHiProcinstDao the bpmnActHiProcinstDao to set
	 */
	public void setBpmnActHiProcinstDao(BpmnActHiProcinstDao bpmnActHiProcinstDao) {
		this.bpmnActHiProcinstDao = bpmnActHiProcinstDao;
	}

	/**
	 * @param bpmnActRuIdentityLinkDao the bpmnActRuIdentityLinkDao to set
	 */
	public void setBpmnActRuIdentityLinkDao(BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao) {
		this.bpmnActRuIdentityLinkDao = bpmnActRuIdentityLinkDao;
	}

	/**
	 * 实现流程节点流转
	 * @param bpmnExecutionInfo 流程执行信息信息
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public ProcessResult<String> changeBpmnToDesinationTask(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// 查询流程定义及当前流程实例
		List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
		if (queryResultList.size() == 2) {
			ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);
			ProcessInstance processInstance = (ProcessInstance) queryResultList.get(1);

			TaskService taskService = processEngine.getTaskService();
			// 根据目标节点key查找目标节点
			ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());

			// Every active task of the instance is moved, one JumpTaskCmd each, so parallel
			// branches all end up at the destination.
			List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
			Map<String, Object> param = new HashMap<String, Object>();
			// 自由流转标识变量
			param.put("bpmnFreeChangeVariable", true);
			unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
			for (Task task : taskList) {
				taskService.setVariables(task.getId(), param);
				// The assignee is set before the jump so the completed task records the operator.
				taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
				// This requires the engine's TaskService to be TaskServiceImpl; JumpTaskCmd runs
				// through its command executor.
				TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
				// 为当前任务节点设置标识变量
				for (Entry<String, Object> entry : param.entrySet()) {
					taskService.setVariable(task.getId(), String.valueOf(entry.getValue()), true);
				}

				ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
				CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
				// 通过命令执行节点跳转
				commandExecutor
						.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param, currentActivity,
								JumpTaskCmd.EVENTNAME_COMPLETE));

				// 更新历史任务的办理人和结束时间
				List<HistoricIdentityLink> historicIdentityLinksForTask = processEngine.getHistoryService()
						.getHistoricIdentityLinksForTask(task.getId());
				// userString ends as the user of the last historic identity link of the task, or
				// empty when the task has none.
				String userString = "";
				for (HistoricIdentityLink historicIdentityLink : historicIdentityLinksForTask) {
					userString = historicIdentityLink.getUserId();
				}

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("taskId", task.getId());
				map.put("assignee", userString);
				map.put("endTime", new Date());
				bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);

				//流程流转成功 清除流程变量
				Task currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId())
						.taskDefinitionKey(destinationActivity.getId()).singleResult();
				// currentTask is null when no task waits at the destination, e.g. an end event.
				// singleResult above throws if several do, which can happen when several current
				// tasks are jumped there.
				if (currentTask != null) {
					taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
				}
			}

			pr.setSuccess(true);
			pr.setMessage("流程实例流转成功");
		} else {

			// Reached when no definition of the category has exactly one running instance for the
			// ticket.
			pr.setSuccess(false);
			pr.setMessage("迁移失败：无法找到目标节点");
			pr.setCode("BPM_00011");
		}
		return pr;
	}

	/**
	 * 获得流程定义以及流程实例
	 * @param bpmnExecutionInfo 流程执行信息
	 * @return 流程定义以及流程实例
	 */
	private List<Object> queryDefinitionAndInstance(BpmnExecutionInfo bpmnExecutionInfo) {
		// The result is either empty or exactly [ProcessDefinitionEntity, ProcessInstance].
		// Callers test size() == 2 and cast by position.
		List<Object> result = new ArrayList<Object>();

		// 通过runtimeService获得当前流程实例
		RuntimeService runtimeService = processEngine.getRuntimeService();

		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());

		RepositoryService repositoryService = processEngine.getRepositoryService();
		List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

		for (ProcessDefinition processDefinition : processDefinitions) {
			// Each call replaces the definition filter from the previous pass, so the query always
			// holds the ticket key plus one definition id. Definitions with zero or several
			// instances for the ticket are skipped; the first with exactly one wins.
			processInstanceQuery.processDefinitionId(processDefinition.getId());
			if (processInstanceQuery.count() != 1) {
				continue;
			}
			// 通过repositoryService获得的是当前流程定义
			ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
					.getDeployedProcessDefinition(processDefinition.getId());

			ProcessInstance processInstance = processInstanceQuery.singleResult();
			result.add(processDefinitionEntity);
			result.add(processInstance);
			break;
		}

		return result;
	}

	/**
	 * 查询流程的所有用户任务节点
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnTaskNodes(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnPath>> pr = new ProcessResult<List<BpmnPath>>();
		// 1.查询流程定义；2.查询所有流程节点定义
		List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
		if (queryResultList.size() == 2) {
			// 用于返回查询的流程节点信息
			List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
			// 获得当前流程定义
			ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);

			List<ActivityImpl> activities = processDefinitionEntity.getActivities();
			transformActivityToBpmnPath(activities, bpmnPaths);

			pr.setResult(bpmnPaths);
			pr.setSuccess(true);

		} else {
			// Also returned when the definition exists but the ticket has no single running
			// instance, because the lookup needs both.
			pr.setCode("BPM_00039");
			pr.setMessage("无流程定义信息");
			pr.setSuccess(false);
		}
		return pr;
	}

	/**
	 * 将ActivityImpl转化为BpmnPath实体类
	 * @param activities  ActivityImpl对象集合
	 * @param bpmnPaths BpmnPath对象对象集合
	 */
	private void transformActivityToBpmnPath(List<ActivityImpl> activities, List<BpmnPath> bpmnPaths) {
		for (ActivityImpl activityImpl : activities) {
			// Only user tasks are listed. Sub-processes are walked depth first, so their tasks
			// appear where the sub-process sits. For example, start, A, sub(B, C), D yields A, B,
			// C, D.
			if ("userTask".equals(activityImpl.getProperties().get("type"))) {
				BpmnPath bpmnPath = new BpmnPath();
				bpmnPath.setTaskName((String) activityImpl.getProperties().get("name"));
				// String.valueOf turns missing documentation into the text "null".
				bpmnPath.setDescription(String.valueOf(activityImpl.getProperties().get("documentation")));
				bpmnPath.setTaskKey(activityImpl.getId());
				bpmnPaths.add(bpmnPath);
			} else if ("subProcess".equals(activityImpl.getProperty("type"))) {
				// 递归遍历子流程节点
				List<ActivityImpl> subActivities = activityImpl.getActivities();
				transformActivityToBpmnPath(subActivities, bpmnPaths);
			}

		}
	}

	@Override
	public ProcessResult<String> stopBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// 获得当前流程实例
		RuntimeService runtimeService = processEngine.getRuntimeService();

		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

		// This compares against the literal text "null", not a null reference. That text selects
		// the branch that deletes every running instance without a business key.
		if (!"null".equals(bpmnExecutionInfo.getTicketId())) {
			processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			ProcessInstance processInstance = null;

			// 需要设置到当前任务上的流程变量
			Map<String, Object> param = new HashMap<String, Object>();
			unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);

			for (ProcessDefinition processDefinition : processDefinitionList) {
				// singleResult throws if the ticket has more than one running instance under one
				// definition. Because of the break, only the first definition with a match is
				// stopped.
				processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
				if (processInstance == null) {
					continue;
				}
				List<Task> tasks = processEngine.getTaskService().createTaskQuery()
						.processInstanceId(processInstance.getId()).list();
				// 设置流程变量及终止标识变量
				for (Task task : tasks) {
					task.setAssignee(bpmnExecutionInfo.getUserId());
					for (Entry<String, Object> entry : param.entrySet()) {
						runtimeService.setVariable(task.getExecutionId(), entry.getKey(),
								String.valueOf(entry.getValue()));
					}
					// This flag is stored as a boolean, unlike the caller variables above, which
					// are stored as strings. It is written before deleteProcessInstance so it
					// exists while the instance is removed.
					runtimeService.setVariable(task.getExecutionId(), "bpmnStopVariable", true);
				}
				runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
				break;
			}
			// This is null only when no definition in the category had an instance for the ticket,
			// since the loop breaks on the first hit.
			if (processInstance == null) {
				pr.setSuccess(false);
				pr.setMessage("终止流程实例失败：无对应流程实例");
				pr.setCode("BPM_00012");
				return pr;
			}
		} else {
			// With no ticket, this deletes every running instance with no business key under each
			// definition of the category.
			for (ProcessDefinition processDefinition : processDefinitionList) {
				List<ProcessInstance> processInstances = processInstanceQuery
						.processDefinitionId(processDefinition.getId()).list();
				if (processInstances.size() > 0) {
					processInstances.get(0).getBusinessKey();
				}
				// 循环删除所有业务KEY为null的流程实例
				for (ProcessInstance processInstance : processInstances) {
					if (processInstance.getBusinessKey() == null) {
						runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
					}
				}
			}
		}
		pr.setSuccess(true);
		return pr;
	}


	@Override
	public ProcessResult<String> deleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// 获得当前流程实例
		RuntimeService runtimeService = processEngine.getRuntimeService();
		// 历史服务
		HistoryService historyService = processEngine.getHistoryService();

		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		ProcessInstance processInstance = null;
		for (ProcessDefinition processDefinition : processDefinitionList) {
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if (processInstance != null) {
				// The runtime deletion comes first so the historic instance is ended; Activiti
				// rejects deleting the history of a still running instance.
				runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
				historyService.deleteHistoricProcessInstance(processInstance.getProcessInstanceId());
				break;
			}
		}
		if (processInstance == null) {
			pr.setSuccess(false);
			pr.setMessage("删除流程实例失败：无对应流程实例");
			pr.setCode("BPM_00013");
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
	@Override
	@SuppressWarnings("unchecked")
	public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		List<String> piIds = new ArrayList<String>();
		List<List<String>> piIdsList = new ArrayList<List<String>>();
		List<String> ruTaskIds = new ArrayList<String>();
		List<List<String>> ruTaskIdsList = new ArrayList<List<String>>();
		List<String> hiTaskIds = new ArrayList<String>();
		List<List<String>> hiTaskIdsList = new ArrayList<List<String>>();

		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String ticketIds = bpmnExecutionInfo.getTicketId();
		// Ticket ids arrive comma-separated. Each gets one result entry in input order; success
		// means a running instance was found, not that its rows were deleted.
		String[] ticketIdsArr = ticketIds.split(",");

		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		ActivitiHelper activitiHelper = new ActivitiHelper();

		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);

		// Fails with BPM_00060 when filtering leaves no definition.
		if (processDefinitionQueryByCategory.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		// singleResult throws if more than one definition remains, so this relies on
		// filterProcessDefinitionQuery narrowing the category to one. The lookup below then goes
		// by key, which matches instances of every version of that definition.
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		String processDefinitionKey = pdOfEnabledOrLatestVersion.getKey();

		for (String ticketId : ticketIdsArr) {
			ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId)
					.processDefinitionKey(processDefinitionKey).singleResult();
			if (pi != null) {
				piIds.add(pi.getProcessInstanceId());
				BpmnBatchCompleteResult successResult = new BpmnBatchCompleteResult();
				successResult.setTicketId(ticketId);
				successResult.setSuccess(true);
				resultList.add(successResult);
			} else {
				BpmnBatchCompleteResult failResult = new BpmnBatchCompleteResult(); 
				failResult.setTicketId(ticketId);
				failResult.setSuccess(false);
				resultList.add(failResult);
			}
			// 每1000个流程实例id分为一批
			if (piIds.size() == 1000
					|| ticketId.equals(ticketIdsArr[ticketIdsArr.length - 1])) {
				piIdsList.add(piIds);
				piIds = new ArrayList<String>();
			}
		}

		//根据流程实例id批量查询任务id
		for (List<String> list : piIdsList) {
			// Running and historic task ids are collected for all batches before any delete.
			List<String> ruTaskIdsTemp = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(list);
			ruTaskIds.addAll(ruTaskIdsTemp);
			List<String> hiTaskIdsTemp = bpmnActIdentityLinkEntityDao.batchQueryHiTaskIdsByPiIds(list);
			hiTaskIds.addAll(hiTaskIdsTemp);
		}
		setCollectionCapacity(1000, ruTaskIds, ruTaskIdsList);
		setCollectionCapacity(1000, hiTaskIds, hiTaskIdsList);

		for (List<String> taskIds : ruTaskIdsList) {
			bpmnActIdentityLinkEntityDao.batchDeleteRuIdentitylinkByTaskIds(taskIds);
		}

		for (List<String> taskIds : hiTaskIdsList) {
			bpmnActIdentityLinkEntityDao.batchDeleteHiIdentitylinkByTaskIds(taskIds);
			bpmnActIdentityLinkEntityDao.batchDeleteHiCommentByTaskIds(taskIds);
		}

		// The delete order follows Activiti table references. Variables, identity links and tasks
		// go before executions, and historic child rows go before the historic process instance.
		// Task ids were gathered first because batchDeleteRuTaskByPiIds removes the rows they are
		// read from.
		for (List<String> list : piIdsList) {
			bpmnActIdentityLinkEntityDao.batchDeleteRuVariablesByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteRuIdentitylinkByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteRuTaskByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteRuExecutionByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteHiVariablesByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteHiCommentByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteHiIdentitylinkByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteHiActinstByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteHiTaskByPiIds(list);
			bpmnActIdentityLinkEntityDao.batchDeleteHiPiByPiIds(list);
		}

		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}

}
