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
import com.hq.bpmn.unify.service.BpmnService;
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
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnReading;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import org.activiti.engine.IdentityService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricTaskInstanceQuery;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ProcessDefinitionImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.TaskQuery;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;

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

	/**
	 * Turns the raw variable string into entries of a map it is given (queryBpmnParam), runs the
	 * pre-action hook before revoke and return jumps (executionPreAction), and lists the process
	 * options used by oneStepComplete.
	 */
	@Autowired
	private UnifyService unifyService;

	/**
	 * Direct data-access helper used after jumps to set assignee and end time on historic task
	 * rows, to delete identity links of a task, and to bulk-delete runtime and history rows in
	 * batchDeleteBpmnProcess.
	 */
	@Autowired
	private BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

	@Autowired
	private BpmnHqGroupDao bpmnHqGroupDao;

	@Autowired
	private BpmnCodeDao bpmnCodeDao;

	/**
	 * Stores the waiting-reading records built in createWaitingReading; its return value is summed
	 * into the count returned there.
	 */
	@Autowired
	private BpmnReadingService bpmnReadingService;

	/**
	 * Looks up a node's extension record by process definition id and task key; callers pass
	 * either a filled BpmnTaskExtend or a Map with keys processDefinitionId and taskKey. The
	 * record's flags decide whether revoke or return is allowed and where processor settings come
	 * from.
	 */
	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;

	/**
	 * The qualifier selects the candidateUsersServiceImpl bean, which resolves node processors
	 * into user id lists and candidate users into a comma-separated string.
	 */
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;

	/**
	 * Holds waiting and historic inner-countersign rows; create, complete and forward all go
	 * through it.
	 */
	@Autowired
	private BpmnCountersignDao bpmnCountersignDao;

	/**
	 * Passed to ActivitiHelper.filterProcessDefinitionQuery so the category query can be narrowed
	 * by template settings before it is counted.
	 */
	@Autowired
	private BpmnTemplateDefDao bpmnTemplateDefDao;

	@Autowired
	private BpmnDelegateDetailDao bpmnDelegateDetailDao;

	@Autowired
	private BpmnDelegateDao bpmnDelegateDao;

	/**
	 * Used only in batchRevokeBpmnTask_Pretend to rewrite history rows when a suspended instance
	 * is reactivated.
	 */
	@Autowired
	private BpmnActHiProcinstDao	bpmnActHiProcinstDao;

	/**
	 * Deletes candidate-group links of a task and bulk-inserts candidate-user links for lists of
	 * task ids and user ids.
	 */
	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;

	/**
	 * Setter counterparts of the injected fields, letting the bean be wired without autowiring,
	 * for example by hand in a test.
	 */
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
		// Jumps every current task of the ticket's instance to the destination key; on success
		// only the flag and message are set, the result payload stays empty.
		ProcessResult<String> pr = new ProcessResult<String>();
		// 查询流程定义及当前流程实例
		List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
		// queryDefinitionAndInstance returns either an empty list or exactly the deployed
		// definition entity followed by the running instance, so size 2 is the found case.
		if (queryResultList.size() == 2) {
			ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);
			ProcessInstance processInstance = (ProcessInstance) queryResultList.get(1);

			TaskService taskService = processEngine.getTaskService();
			// 根据目标节点key查找目标节点
			ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());

			// An instance can have several open tasks, for example one per parallel branch; each
			// is jumped separately to the same destination.
			List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
			Map<String, Object> param = new HashMap<String, Object>();
			// 自由流转标识变量
			param.put("bpmnFreeChangeVariable", true);
			// param starts with bpmnFreeChangeVariable=true and then receives whatever
			// queryBpmnParam derives from the caller's variable string; the same map is written to
			// the task and handed to JumpTaskCmd.
			unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
			for (Task task : taskList) {
				// Variables and assignee are written before the jump so the task being left
				// carries the flag and records the caller as its handler.
				taskService.setVariables(task.getId(), param);
				taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
				// The cast to TaskServiceImpl gives access to getCommandExecutor, which is how the
				// custom JumpTaskCmd is run inside the engine's command handling.
				TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
				// 为当前任务节点设置标识变量
				for (Entry<String, Object> entry : param.entrySet()) {
					taskService.setVariable(task.getId(), entry.getKey(), entry.getValue());
				}

				// The source activity is looked up by the task's definition key in the same
				// definition entity as the destination, so both ends of the jump come from one
				// version.
				ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
				CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
				// 通过命令执行节点跳转
				commandExecutor
						.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param, currentActivity,
								JumpTaskCmd.EVENTNAME_COMPLETE));

				// 更新历史任务的办理人和结束时间
				List<HistoricIdentityLink> historicIdentityLinksForTask = processEngine.getHistoryService()
						.getHistoricIdentityLinksForTask(task.getId());
				// The loop keeps the user id of the last historic identity link returned; with
				// several links the last one wins, and with none the assignee written back is the
				// empty string.
				String userString = "";
				for (HistoricIdentityLink historicIdentityLink : historicIdentityLinksForTask) {
					userString = historicIdentityLink.getUserId();
				}

				// The map keys taskId, assignee and endTime feed the DAO update of the historic
				// row of the task that was just left.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("taskId", task.getId());
				map.put("assignee", userString);
				map.put("endTime", new Date());
				bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);

				//流程流转成功 清除流程变量
				List<Task> currentTasks = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId())
						.taskDefinitionKey(destinationActivity.getId()).list();
				// The list is empty when no task waits at the destination, e.g. an end event, and
				// holds several tasks when several current tasks are jumped there.
				for (Task currentTask : currentTasks) {
					// Removing the flag from the new destination tasks keeps
					// bpmnFreeChangeVariable from staying on them after the move.
					taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
				}
			}

			pr.setSuccess(true);
			pr.setMessage("流程实例流转成功");
		} else {

			// Reached when no definition in the category has exactly one running instance for the
			// ticket; BPM_00011 is reported.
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
		// Positions matter: callers read index 0 as ProcessDefinitionEntity and index 1 as
		// ProcessInstance.
		List<Object> result = new ArrayList<Object>();

		// 通过runtimeService获得当前流程实例
		RuntimeService runtimeService = processEngine.getRuntimeService();

		// The business-key filter is set once; the same query object is then narrowed by
		// definition id on each pass of the loop below.
		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());

		RepositoryService repositoryService = processEngine.getRepositoryService();
		// Lists every deployed definition version whose category equals bpmnType, so several
		// versions of one process can be checked.
		List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

		for (ProcessDefinition processDefinition : processDefinitions) {
			// processDefinitionId replaces the id set on the previous pass, so each count covers
			// instances of this one version with the ticket's business key.
			processInstanceQuery.processDefinitionId(processDefinition.getId());
			// A version with no instance, or with two or more instances for the same ticket, is
			// skipped; the search moves on to the next version.
			if (processInstanceQuery.count() != 1) {
				continue;
			}
			// 通过repositoryService获得的是当前流程定义
			ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
					.getDeployedProcessDefinition(processDefinition.getId());

			// count was exactly 1 just above, so singleResult returns that instance.
			ProcessInstance processInstance = processInstanceQuery.singleResult();
			result.add(processDefinitionEntity);
			result.add(processInstance);
			// The first version in list order that has exactly one instance is used and the search
			// stops.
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
		// Only the definition entity at position 0 is read here; the instance merely confirms that
		// the ticket has a running instance.
		if (queryResultList.size() == 2) {
			// 用于返回查询的流程节点信息
			List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
			// 获得当前流程定义
			ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);

			// Only top-level activities are listed; user tasks inside subprocesses are reached
			// through the recursion in transformActivityToBpmnPath.
			List<ActivityImpl> activities = processDefinitionEntity.getActivities();
			transformActivityToBpmnPath(activities, bpmnPaths);

			pr.setResult(bpmnPaths);
			pr.setSuccess(true);

		} else {
			// BPM_00039 when no version with exactly one running instance was found for the
			// ticket.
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
			// The type property selects nodes: userTask becomes a BpmnPath, subProcess is
			// descended into, and other node types such as gateways and events are left out.
			if ("userTask".equals(activityImpl.getProperties().get("type"))) {
				BpmnPath bpmnPath = new BpmnPath();
				bpmnPath.setTaskName((String) activityImpl.getProperties().get("name"));
				// String.valueOf turns a missing documentation property into the text "null"
				// rather than a null reference.
				bpmnPath.setDescription(String.valueOf(activityImpl.getProperties().get("documentation")));
				bpmnPath.setTaskKey(activityImpl.getId());
				bpmnPaths.add(bpmnPath);
			} else if ("subProcess".equals(activityImpl.getProperty("type"))) {
				// 递归遍历子流程节点
				List<ActivityImpl> subActivities = activityImpl.getActivities();
				// Nested user tasks are appended to the same list depth-first, so they appear
				// between the subprocess's earlier and later siblings.
				transformActivityToBpmnPath(subActivities, bpmnPaths);
			}

		}
	}

	/**
	 * Two modes chosen by ticketId: a concrete ticket tags the tasks of its instance and deletes
	 * that instance; the literal text "null" instead deletes every instance of the category's
	 * versions that has no business key.
	 */
	@Override
	public ProcessResult<String> stopBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// 获得当前流程实例
		RuntimeService runtimeService = processEngine.getRuntimeService();

		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();

		// The test is against the four-letter string "null", not a null reference; a null ticketId
		// goes into the first branch.
		if (!"null".equals(bpmnExecutionInfo.getTicketId())) {
			processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			ProcessInstance processInstance = null;

			// 需要设置到当前任务上的流程变量
			Map<String, Object> param = new HashMap<String, Object>();
			// Parsed once and applied to the tasks of the matching instance below.
			unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);

			for (ProcessDefinition processDefinition : processDefinitionList) {
				// Activiti's singleResult raises an exception when more than one instance of this
				// version carries the same business key.
				processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
				if (processInstance == null) {
					continue;
				}
				List<Task> tasks = processEngine.getTaskService().createTaskQuery()
						.processInstanceId(processInstance.getId()).list();
				// 设置流程变量及终止标识变量
				for (Task task : tasks) {
					// The assignee is only changed when a user id was supplied; otherwise the
					// tasks keep their current handler.
					if (bpmnExecutionInfo.getUserId() != null) {
						processEngine.getTaskService().setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					}
					for (Entry<String, Object> entry : param.entrySet()) {
						// Values are stored as strings via String.valueOf, so for example Boolean
						// true is written as "true" on the task's execution.
						runtimeService.setVariable(task.getExecutionId(), entry.getKey(),
								String.valueOf(entry.getValue()));
					}
					// bpmnStopVariable=true is placed on each task's execution just before the
					// instance is deleted.
					runtimeService.setVariable(task.getExecutionId(), "bpmnStopVariable", true);
				}
				// The delete reason passed is the empty string; the loop stops after the first
				// version with a matching instance.
				runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
				break;
			}
			// processInstance is still null only when no version had an instance for the ticket,
			// because the loop breaks on the first match; that case returns BPM_00012.
			if (processInstance == null) {
				pr.setSuccess(false);
				pr.setMessage("终止流程实例失败：无对应流程实例");
				pr.setCode("BPM_00012");
				return pr;
			}
		} else {
			for (ProcessDefinition processDefinition : processDefinitionList) {
				List<ProcessInstance> processInstances = processInstanceQuery
						.processDefinitionId(processDefinition.getId()).list();
				if (processInstances.size() > 0) {
					processInstances.get(0).getBusinessKey();
				}
				// 循环删除所有业务KEY为null的流程实例
				for (ProcessInstance processInstance : processInstances) {
					// Instances with a business key are left running; only key-less instances of
					// the listed versions are deleted.
					if (processInstance.getBusinessKey() == null) {
						runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
					}
				}
			}
		}
		// Success is reported in both modes, including when the null-key mode found nothing to
		// delete.
		pr.setSuccess(true);
		return pr;
	}


	/**
	 * Removes the ticket's running instance together with its history; an instance that has
	 * already finished is not found here, unlike deleteAllBpmnProcess.
	 */
	@Override
	public ProcessResult<String> deleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// 获得当前流程实例
		RuntimeService runtimeService = processEngine.getRuntimeService();
		// 历史服务
		HistoryService historyService = processEngine.getHistoryService();

		// Same search as queryDefinitionAndInstance but without the exactly-one count check:
		// singleResult per version, first hit wins.
		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery()
				.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService()
				.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		ProcessInstance processInstance = null;
		for (ProcessDefinition processDefinition : processDefinitionList) {
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if (processInstance != null) {
				// The runtime instance is deleted first and then the history record with the same
				// instance id, so both stores lose the instance.
				runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
				historyService.deleteHistoricProcessInstance(processInstance.getProcessInstanceId());
				break;
			}
		}
		// BPM_00013 when no version in the category has a running instance for the ticket.
		if (processInstance == null) {
			pr.setSuccess(false);
			pr.setMessage("删除流程实例失败：无对应流程实例");
			pr.setCode("BPM_00013");
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
	/**
	 * Bulk removal for many tickets that bypasses the engine's delete APIs and issues DAO delete
	 * statements over lists of instance and task ids, in groups of at most 1000 ids.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		// piIds is the group being filled, piIdsList holds closed groups; the task-id lists are
		// collected flat first and split into groups afterwards.
		List<String> piIds = new ArrayList<String>();
		List<List<String>> piIdsList = new ArrayList<List<String>>();
		List<String> ruTaskIds = new ArrayList<String>();
		List<List<String>> ruTaskIdsList = new ArrayList<List<String>>();
		List<String> hiTaskIds = new ArrayList<String>();
		List<List<String>> hiTaskIdsList = new ArrayList<List<String>>();

		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String ticketIds = bpmnExecutionInfo.getTicketId();
		// String.split keeps inner empty entries and drops trailing ones, e.g. "A,B,,C" gives A,
		// B, an empty string and C, while "A,B," gives A and B.
		String[] ticketIdsArr = ticketIds.split(",");

		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		ActivitiHelper activitiHelper = new ActivitiHelper();

		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		// After the helper has received the category query and the template DAO, that same query
		// object is counted and read below.
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);

		// No definition left for the category yields BPM_00060 and nothing is deleted.
		if (processDefinitionQueryByCategory.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		// singleResult expects one definition after filtering; its key, not its id, is used so
		// instances running on any version with that key are found.
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		String processDefinitionKey = pdOfEnabledOrLatestVersion.getKey();

		for (String ticketId : ticketIdsArr) {
			ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId)
					.processDefinitionKey(processDefinitionKey).singleResult();
			// A ticket with no running instance under that key is reported as failed, but
			// processing continues with the rest.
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
				// A group closes when it reaches 1000 ids or when the ticket equals the last array
				// entry; e.g. 2500 tickets that all have instances give groups of 1000, 1000 and
				// 500.
				piIdsList.add(piIds);
				piIds = new ArrayList<String>();
			}
		}

		//根据流程实例id批量查询任务id
		for (List<String> list : piIdsList) {
			// For each instance group the runtime and historic task ids of those instances are
			// fetched and added to two flat lists.
			List<String> ruTaskIdsTemp = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(list);
			ruTaskIds.addAll(ruTaskIdsTemp);
			List<String> hiTaskIdsTemp = bpmnActIdentityLinkEntityDao.batchQueryHiTaskIdsByPiIds(list);
			hiTaskIds.addAll(hiTaskIdsTemp);
		}
		// The flat task-id lists are cut into groups of at most 1000 with the same helper used for
		// other id lists.
		setCollectionCapacity(1000, ruTaskIds, ruTaskIdsList);
		setCollectionCapacity(1000, hiTaskIds, hiTaskIdsList);

		for (List<String> taskIds : ruTaskIdsList) {
			// Rows keyed by task id go first (runtime identity links, then historic identity links
			// and comments), then rows keyed by instance id.
			bpmnActIdentityLinkEntityDao.batchDeleteRuIdentitylinkByTaskIds(taskIds);
		}

		for (List<String> taskIds : hiTaskIdsList) {
			bpmnActIdentityLinkEntityDao.batchDeleteHiIdentitylinkByTaskIds(taskIds);
			bpmnActIdentityLinkEntityDao.batchDeleteHiCommentByTaskIds(taskIds);
		}

		for (List<String> list : piIdsList) {
			// Within each group, rows that point at a task or execution are deleted before the
			// task and execution rows, and the historic instance row is removed last.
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

		// The result lists one entry per ticket; the overall flag is true even when some tickets
		// were not found.
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}


	// 统一接口自由流程定义相关服务实现类

    //按size将源集合拆分为多个子集合，只有一组时直接加入源集合
    private void setCollectionCapacity(int size,List<String> sourceCollection,List<List<String>> targetCollection){
    	// Ceiling division: with size 1000, 2500 ids give 3 groups, 1000 ids give 1 group and 0
    	// ids give 0 groups.
    	int resultNo = (sourceCollection.size()%size==0?sourceCollection.size()/size:sourceCollection.size()/size+1);
        // With exactly one group the source list itself is added, not a copy, so later changes to
        // it would show through.
        if(resultNo == 1){
        	targetCollection.add(sourceCollection);
        }else{
        	// With zero groups the loop does not run and nothing is added; callers then iterate
        	// over an empty target list.
        	for(int i=0;i<resultNo;i++){
	            List<String> collectionTemp = new ArrayList<String>();
	            // Each pass copies the slice from i*size up to (i+1)*size and breaks at the final
	            // index, so the last group may be short, e.g. ids 2000 to 2499 when 2500 ids are
	            // split by 1000.
	            for(int j=i*size; j< (i+1)*size;j++){
	            	collectionTemp.add(sourceCollection.get(j));
	                if(j == sourceCollection.size()-1){
	                    break;
	                }
	            }
	            targetCollection.add(collectionTemp);
	        }
        }
    }

	// 删除流程实例
	@Override
	public ProcessResult<String> deleteAllBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo){
		// Deletes a running instance and its history, or, when nothing is running, deletes a
		// finished instance's history for the same ticket.
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		HistoryService historyService = processEngine.getHistoryService();
		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		// The history query is prepared with the same business key and narrowed per version in the
		// fallback loop below.
		HistoricProcessInstanceQuery hiProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService().createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		ProcessInstance processInstance = null;
		HistoricProcessInstance hiProcessInstance = null;
		for(ProcessDefinition processDefinition : processDefinitionList){
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(processInstance!=null){
				runtimeService.deleteProcessInstance(processInstance.getProcessInstanceId(), "");
				historyService.deleteHistoricProcessInstance(processInstance.getProcessInstanceId());
				break;
			}
		}
		// No running instance in any version, for example because the ticket's process has already
		// ended, so the historic instances are searched instead.
		if(processInstance==null){
			for(ProcessDefinition processDefinition : processDefinitionList){
				hiProcessInstance = hiProcessInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
				if(hiProcessInstance!=null){
					// Only history rows are removed here because there is no runtime instance
					// left.
					historyService.deleteHistoricProcessInstance(hiProcessInstance.getId());
					break;
				}
			}
			// BPM_00013 when neither store has an instance of the category for the ticket.
			if(hiProcessInstance==null){
				pr.setSuccess(false);
				pr.setMessage("删除流程实例失败：无对应流程实例");
				pr.setCode("BPM_00013");
				return pr;
			}
		}
		pr.setSuccess(true);
		return pr;
	}


	/**
	 * 按照业务主键批量撤销动态流程实例
	 * 
	 * @param userId
	 *            任务执行者
	 * @param bpmnType
	 *            流程类型
	 * @param ticketIds
	 *            业务主键集合，以逗号分隔
	 * @param variable
	 *            流程参数
	 * 返回的BpmnBatchCompleteResult对象集合：
	 * 撤销成功的数据success为true，包含ticketId、taskKey、taskName、description；
	 * 无撤销权限的数据success为false，code为BPM_00015，message为流程实例无撤销权限。
	 */
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_old(String userId,String bpmnType,String ticketIds,String variable){
		// validateParam rejects a null, empty or literal "null" userId, bpmnType or ticketIds with
		// codes BPM_0004, BPM_0005 and BPM_0007.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()){
			return pr;
		}
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		String[] tickets = ticketIds.split(",");
		
		// Every ticket starts in this list and is removed once a revoke row for it has been
		// processed; whatever remains is reported with BPM_00015.
		List<String> notRevokelist = new ArrayList<String>();
		for(String ticket : tickets){
			notRevokelist.add(ticket);
		}

		//根据流程类型，业务主键查询可撤销的任务
		Map<String,Object> param = new HashMap<String,Object>();
		// selectRevokeInfo receives the category, the ticket array and the user; each returned row
		// supplies BUSINESSKEY, TASKDEFKEY (the node to jump back to), TASKID (the open task) and
		// PROCDEFID.
		param.put("category", bpmnType);
		param.put("tickets", tickets);
		param.put("userId", userId);
		List<Map<String,Object>> list = bpmnInfomationDeskServiceDao.selectRevokeInfo(param);
		if(!list.isEmpty()){
			RepositoryService repositoryService =processEngine.getRepositoryService();
			for(Map<String,Object> m : list){
				
				String businessKey = (String)m.get("BUSINESSKEY");   //业务主键
				String taskDefKey = (String)m.get("TASKDEFKEY");    //上一个任务TaskDefinitionKey
				String taskId = (String)m.get("TASKID");  //当前任务id
				String procDefId = (String)m.get("PROCDEFID"); //流程定义id
				
				// The definition is loaded per row by id and used through
				// ReadOnlyProcessDefinition so that findActivity can locate both ends of the jump.
				ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(procDefId);
				ActivityImpl destinationActivity = (ActivityImpl)processDefinitionEntity.findActivity(taskDefKey);
				TaskService taskService = processEngine.getTaskService();
				Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
				
				Map<String,Object> paramvar = new HashMap<String,Object>();
				//解析流程参数
				unifyService.queryBpmnParam(variable, paramvar);
				paramvar.put("bpmnToRevokedVariable", true);  //按钮类型标识（撤销）
				//预处理
				unifyService.executionPreAction(paramvar, taskService,userId, procDefId, taskId);
				taskService.setVariables(task.getId(), paramvar);
				taskService.setAssignee(task.getId(), userId);
				//跳转逻辑
				TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
				//当前节点
				ActivityImpl currentActivity=(ActivityImpl)processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
				CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
				// The task leaves with JumpTaskCmd.EVENTNAME_COMPLETE; the revoke flag travels in
				// paramvar.
				commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(),destinationActivity,paramvar,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
				
				//更新历史任务的处理人和结束时间
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("taskId", task.getId());
				map.put("assignee", userId);
				map.put("endTime", new Date());
				// Marks the historic row of the task just left with the caller and the current
				// time as end time.
				bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
				//查询撤销后到达的任务
				Task currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(taskDefKey).singleResult();
				
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				// When no task waits at the target key afterwards, the ticket is still reported as
				// successful, with task key, name and description set to null.
				if(currentTask!=null){
					taskService.removeVariable(currentTask.getId(), "bpmnToRevokedVariable");
					bpmnBatchCompleteResult.setTicketId(businessKey);
					bpmnBatchCompleteResult.setSuccess(true);
					bpmnBatchCompleteResult.setTaskKey(currentTask.getTaskDefinitionKey());
					bpmnBatchCompleteResult.setTaskName(currentTask.getName());
					bpmnBatchCompleteResult.setDescription(currentTask.getDescription());
				}else{
					bpmnBatchCompleteResult.setTicketId(businessKey);
					bpmnBatchCompleteResult.setSuccess(true);
					bpmnBatchCompleteResult.setTaskKey(null);
					bpmnBatchCompleteResult.setTaskName(null);
					bpmnBatchCompleteResult.setDescription(null);
				}
				resultList.add(bpmnBatchCompleteResult);
				// List.remove(Object) removes the first equal entry only; with tickets "A,A" and
				// one row for A, one "A" stays and is also reported as failed.
				notRevokelist.remove(businessKey);

				
				if(currentTask!=null){
				// Finished tasks of this ticket and definition, ordered by end time newest first.
				List<HistoricTaskInstance> historyTaskInstances = processEngine.getHistoryService().createHistoricTaskInstanceQuery().processInstanceBusinessKey(businessKey)
						.processDefinitionId(procDefId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
				String hisTaskAssignee = "";
				// Each task with the target key overwrites hisTaskAssignee, so with the
				// newest-first order the earliest-ended matching task decides.
				for(HistoricTaskInstance histask : historyTaskInstances){
					if(histask.getTaskDefinitionKey().equals(currentTask.getTaskDefinitionKey())){
						hisTaskAssignee = histask.getAssignee();
					}
				}
				// That earlier handler of the node becomes a candidate of the new task; when
				// nothing matched, hisTaskAssignee is still the empty string.
				taskService.addCandidateUser(currentTask.getId(), hisTaskAssignee);// 将该节点的历史处理人设为候选人
				}
				
			}
		}

		if(notRevokelist.size()>0){
			for(String ticketId : notRevokelist){
				// Empty entries, e.g. from "A,,B", produce no result entry.
				if(ticketId==null || "".equals(ticketId)){
					continue;
				}
				BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00015");
				bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
				resultList.add(bpmnBatchCompleteResult);
			}
		}
		
		// The overall flag is true; per-ticket outcomes are in the result list.
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}
	
	
	/**
	 * 根据任务扩展配置判断是否可以撤销，
	 * 按照业务主键批量撤销动态流程实例
	 * 
	 * @param userId
	 *            任务执行者
	 * @param bpmnType
	 *            流程类型  必传参数为流程类别
	 * @param ticketIds
	 *            业务主键集合，以逗号分隔
	 * @param variable
	 *            流程参数
	 * 返回的BpmnBatchCompleteResult对象集合：
	 * 撤销成功的数据success为true，包含ticketId、taskKey、taskName、description，
	 * prevHiTaskUserId为撤回节点上一节点的处理人；
	 * 无撤销权限的数据success为false，code为BPM_00015，message为流程实例无撤销权限。
	 * 模板禁用或没有流程定义时success为false，code为BPM_00060。
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId,
			String bpmnType, String ticketIds, String variable) {
		// For each ticket: find the running instance, find a direct predecessor of its current
		// node that this user completed and whose extension allows revoke, jump back there, then
		// fix up the new task and batch-update the history rows.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()){
			return pr;
		}
		// isRevoke true means the ticket could not be revoked; it is reset at the start of every
		// ticket.
		boolean isRevoke = false;
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		String[] tickets = ticketIds.split(",");
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
		ActivitiHelper activitiHelper = new ActivitiHelper();
		// Category query that ActivitiHelper narrows by template settings; an empty result ends
		// the call with BPM_00060.
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		if(processDefinitionQueryByCategory.count()<1){
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		// The enabled or latest definition; its deployed entity serves tickets running on that
		// version without another lookup.
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		// Querying by key finds instances on every version of the process;
		// processInstanceBusinessKey below replaces the key on this shared query for each ticket.
		ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery().processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
		ProcessInstance pi = null;
		ProcessDefinitionEntity pde = null;
		// One-entry cache for a definition other than the enabled one, so consecutive tickets on
		// the same older version share a single lookup.
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend(); 
		// Ids of jumped tasks gathered for the bulk history update; full groups are moved into
		// listMap.
		List<String> taskIds = new ArrayList<String>();
		List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
		// Caches isToBeRevoked per key "<historic task key>_<process definition id>", so the
		// extension DAO is queried once per predecessor node and version across all tickets.
		Map<String,Boolean> tempMap = new HashMap<String,Boolean>();
		for(String ticketId:tickets) {
			isRevoke = false;
			BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
			pi = piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
			if(pi != null){
				if(pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())){
					pde = pdeOfEnabledOrLatestVersion;
				}else{
					// The old-version entity is reloaded only when the cache is empty or holds a
					// different definition id.
					if(pdeOfDisableAndOldVersion==null || (pdeOfDisableAndOldVersion!=null && !pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))){
						pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pi.getProcessDefinitionId());
					}
					pde = pdeOfDisableAndOldVersion;
				}
				ActivityImpl currentTaskActivityImpl = null;
				ActivityImpl historyTaskActivityImpl = null;
				// The first open task of the instance is treated as the current one; with parallel
				// tasks that is whichever the query returns first.
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);
				currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
				// Completed tasks (delete reason "completed") of the instance, newest end time
				// first.
				List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(pi.getId())
															.taskDeleteReason("completed")
															.orderByHistoricTaskInstanceEndTime()
															.desc().list();
				// A revoke target has to be the source of one of these incoming transitions, i.e.
				// a node with a direct flow into the current node.
				List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
				String assignee = "";
				// First phase: scan until a target is found. Later entries then feed the second
				// phase, which looks for the handler of a node flowing into the target.
				for(HistoricTaskInstance historicTaskInstance : historyTaskList){
					if(historyTaskActivityImpl==null){
						// 查找当前用户处理过、且允许撤销的上一节点
						for(PvmTransition pvmTransition : incomingTransitions){
							// The history entry must be assigned to the caller and its key must
							// equal the source of the incoming transition.
							if(userId.equals(historicTaskInstance.getAssignee()) && pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
								String historyTaskDefinitionKey = historicTaskInstance.getTaskDefinitionKey();
								boolean toRevoked = false;
								if(!tempMap.containsKey(historyTaskDefinitionKey+"_"+pi.getProcessDefinitionId())){
									bpmnTaskExtend.setProcessDefinitionId(pi.getProcessDefinitionId());
									bpmnTaskExtend.setTaskKey(historyTaskDefinitionKey);
									// The DAO result replaces bpmnTaskExtend, and that returned
									// object is filled and sent again on the next cache miss.
									bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
									tempMap.put(historyTaskDefinitionKey+"_"+pi.getProcessDefinitionId(), bpmnTaskExtend.isToBeRevoked());
									if(bpmnTaskExtend.isToBeRevoked()){
										toRevoked = true;
									}
								}else{
									if(tempMap.get(historyTaskDefinitionKey+"_"+pi.getProcessDefinitionId())){
										toRevoked = true;
									}
								}
								if(toRevoked){
									// The first entry in newest-first order that passes both
									// checks becomes the target, and the transition loop stops.
									historyTaskActivityImpl = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
									break;
								}
							}
						}
					}else{
						// 查找撤回节点的上一节点处理人
						List<PvmTransition> incomingTransitions2 = historyTaskActivityImpl.getIncomingTransitions();
						// An older history entry whose key flows into the target gives the
						// target's previous handler, reported as prevHiTaskUserId.
						for(PvmTransition pvmTransition : incomingTransitions2){
							if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
								assignee = historicTaskInstance.getAssignee();
								bpmnBatchCompleteResult.setPrevHiTaskUserId(assignee);
								break;
							}
						}
						// Once a previous handler has been found the scan of the history ends.
						if(!"".equals(assignee)){
							break;
						}
					}
				}
				// A target was found, so the ticket is revoked; otherwise it falls through to the
				// failure entry.
				if(historyTaskActivityImpl!=null){
					Map<String, Object> variables = new HashMap<String,Object>();
					unifyService.queryBpmnParam(variable, variables);
					variables.put("bpmnToRevokedVariable", true);  //按钮类型标识（撤销）
					// The pre-action hook receives the instance id and the current task id
					// together with the map that already holds the revoke flag.
					unifyService.executionPreAction(variables, taskService,userId, currentTask.getProcessInstanceId(), currentTask.getId());
					taskService.setVariables(currentTask.getId(), variables);
					taskService.setAssignee(currentTask.getId(), userId);
					
					CommandExecutor cmdExecutor = ((TaskServiceImpl)taskService).getCommandExecutor();
					// Uses EVENTNAME_TO_REVOKED as the event name when leaving the current node.
					cmdExecutor.execute(new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, variables, currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_REVOKED));
					
					// 任务id按每1000个一批，用于批量更新历史任务
					if(taskIds.size()==1000){
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("assignee", userId);
						map.put("taskIds", taskIds);
						map.put("endTime", new Date());
						listMap.add(map);
						taskIds = new ArrayList<String>();
					}
					taskIds.add(currentTask.getId());
					// The open batch is queued while handling a ticket equal to the final entry of
					// tickets; ids still open after the loop are queued there.
					if(ticketId.equals(tickets[tickets.length-1])){
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("assignee", userId);
						map.put("taskIds", taskIds);
						map.put("endTime", new Date());
						listMap.add(map);
						taskIds = new ArrayList<String>();
					}
					// The first open task at the target key in the same instance is taken as the
					// task produced by the revoke.
					Task currentRevokeTask = taskService.createTaskQuery().processInstanceId(currentTask.getProcessInstanceId()).taskDefinitionKey(historyTaskActivityImpl.getId()).list().get(0);
					if(currentRevokeTask!=null){
						taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
						bpmnBatchCompleteResult.setTicketId(ticketId);
						bpmnBatchCompleteResult.setSuccess(true);
						bpmnBatchCompleteResult.setTaskKey(currentRevokeTask.getTaskDefinitionKey());
						bpmnBatchCompleteResult.setTaskName(currentRevokeTask.getName());
						bpmnBatchCompleteResult.setDescription(currentRevokeTask.getDescription());
						resultList.add(bpmnBatchCompleteResult);
					}
					Map<String, Object> var = new HashMap<String,Object>();
					//标记撤回任务的任务类型
					var.put("task_type_001", "4");
					taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
					// task_type_001 is set to "4" as a local variable of that task, not on the
					// execution.
					taskService.setVariablesLocal(currentRevokeTask.getId(), var);
					// The revoking user becomes a candidate of the new task.
					taskService.addCandidateUser(currentRevokeTask.getId(), userId);//将撤销人设为候选人
					// Candidate-group links of the new task are deleted through the DAO, leaving
					// user links such as the one just added.
					bpmnActRuIdentityLinkDao.deleteCandidateGroupByTaskId(currentRevokeTask.getId());//删除撤回任务的候选组
				}else{
					isRevoke = true;
				}
			}else{
				isRevoke = true;
			}
			if(isRevoke){
				// Blank ticket entries produce no failure entry.
				if(ticketId==null || "".equals(ticketId)){
					continue;
				}
				bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00015");
				bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
				resultList.add(bpmnBatchCompleteResult);
			}
		}
		// Ids collected after the last closed group are queued here so every jumped task reaches
		// the history update.
		if(!taskIds.isEmpty()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("assignee", userId);
			map.put("taskIds", taskIds);
			map.put("endTime", new Date());
			listMap.add(map);
		}
		if(listMap!=null && listMap.size()>0){
			for(Map<String,Object> map : listMap){
				// Each map sets the caller as assignee and the map's endTime on all historic tasks
				// it lists.
				bpmnActIdentityLinkEntityDao.batchUpdateHistoricTaskInstanceByTaskIds(map);
			}
		}
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}

    /** <p>Title: batchRevokeBpmnTask1</p>
     * <p>Description: 批量撤回，不同单据的变量相同的情况</p>
     * @param userId
     * @param bpmnType
     * @param ticketIds
     * @param variable
     * @return */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask1(String userId,String bpmnType, 
                                                                            String ticketIds, String variable) 
    {
        // 待办任务获取总耗时
        long todoFetchMs = 0L;
        // 已办任务获取总耗时
        long historyFetchMs = 0L;
        // 流程变量转换总耗时
        long parseVarsMs = 0L;
        // 执行前置动作总耗时
        long preActionMs = 0L;
        // 添加当前节点待办任务的流程变量总耗时
        long addTaskVarsMs = 0L;
        // 添加当前节点待办任务处理人总耗时
        long addAssigneeMs = 0L;
        // 执行撤销动作总耗时
        long jumpRevokeMs = 0L;
        // 查询节点撤销后当前节点待办任务总耗时
        long queryRevokedTaskMs = 0L;
        // 撤销后移除流程变量总耗时
        long removeVarMs = 0L;
        // 撤销后添加当前节点待办任务的局部流程变量总耗时
        long setLocalVarsMs = 0L;
        // 添加当前节点待办任务的候选人总耗时
        long addCandidateMs = 0L;
        // 参数校验
        ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);
        // Revoke variant that reads only the caller's own completed tasks and reuses one
        // BpmnTaskExtend across tickets; per-phase timings are summed in the locals above and
        // printed to standard output at the end.
        if (!pr.isSuccess()) {
            return pr;
        }

        boolean isRevoke = false;
        // 保存任务执行情况
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        String[] tickets = ticketIds.split(",");
        // 流程仓储服务
        RepositoryService repositoryService = processEngine.getRepositoryService();
        RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
        // 获取运行时服务
        RuntimeService runtimeService = processEngine.getRuntimeService();
        // 工作流任务服务
        TaskService taskService = processEngine.getTaskService();
        // 历史数据服务
        HistoryService historyService = processEngine.getHistoryService();
        // 流程工具类
        ActivitiHelper activitiHelper = new ActivitiHelper();
        // 流程定义查询
        ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery()
                .processDefinitionCategory(bpmnType);
        // 附加条件的流程定义查询
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);

        // 查询是否存在可用的流程定义
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }
        // 可用的或最新版本的流程定义
        ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
        // 可用的或最新版本的已部署流程定义实体
        ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl
                .getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
        // 按流程定义键查询流程实例
        ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery()
                .processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
        // 流程实例
        ProcessInstance pi = null;
        // 已部署流程定义实体
        ProcessDefinitionEntity pde = null;
        // 缓存本次执行非最新版本的已部署流程定义，便于后续流程实例相同版本比较与获取
        ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
        // Shared across tickets; holds the fields of the last extension lookup, which the
        // comparison in the loop below uses to skip repeated DAO calls.
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        // Ids of jumped tasks for the bulk history update, moved into listMap in groups of at most
        // 1000.
        List<String> taskIds = new ArrayList<>();
        List<Map<String, Object>> listMap = new ArrayList<>();
        for (String ticketId : tickets) {
            // 初始化返回结果
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();

            // The shared key-based query is narrowed to this ticket's business key; singleResult
            // returns null when the ticket has no running instance of this process key.
            pi = piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
            if (pi != null) {

                // 判断单据流程实例是否与可用的或最新版本的流程定义属于同一版本
                if (pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
                    // Tickets on the enabled version reuse the entity loaded before the loop.
                    pde = pdeOfEnabledOrLatestVersion;
                } else {
                    // 与缓存的非最新版本流程定义实体不属于同一版本时，重新查询流程实例的流程定义实体
                    if (pdeOfDisableAndOldVersion == null || pdeOfDisableAndOldVersion != null && 
                            !pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))
                        pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl
                                .getDeployedProcessDefinition(pi.getProcessDefinitionId());
                    // Tickets on another version use the cached or freshly loaded entity of their
                    // own version.
                    pde = pdeOfDisableAndOldVersion;
                }
                
                // 当前节点
                ActivityImpl currentTaskActivityImpl = null;
                // 可撤销的目标节点
                ActivityImpl historyTaskActivityImpl = null;

                // 获取当前待办任务
                long todoStart = System.currentTimeMillis();
                // The first open task is the node the jump starts from.
                Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);
                long todoEnd = System.currentTimeMillis();
                todoFetchMs += (todoEnd - todoStart);
                // 获取当前节点
                currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
                // 查询已办节点
                long historyStart = System.currentTimeMillis();
                // taskAssignee limits the list to tasks this user handled; only completed ones
                // count, newest first.
                List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery()
                        .processInstanceId(pi.getId()).taskAssignee(userId)
                        .taskDeleteReason("completed")
                        .orderByHistoricTaskInstanceEndTime().desc().list();
                long historyEnd = System.currentTimeMillis();
                historyFetchMs += (historyEnd - historyStart);
                // A user with no completed task in the instance cannot revoke it, so the ticket is
                // marked as failed.
                if (historyTaskList != null && !historyTaskList.isEmpty()) {
                    // 当前节点的所有入口
                    List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
                    // 判断已办节点是否通过某个入口直接导向当前节点
                    for (HistoricTaskInstance historicTaskInstance : historyTaskList) {
                        for (PvmTransition pvmTransition : incomingTransitions) {
                            // 判断已办节点是否与该入口的源头一致
                            if (pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())) {
                                // 针对已办节点，判断是否允许撤销
                                // 易错点：本次循环与上次循环无任何关系，下面的代码会跨循环复用之前的查询结果
                                if (bpmnTaskExtend.getProcessDefinitionId() == null
                                        || bpmnTaskExtend.getTaskKey() == null
                                        || !currentTask.getProcessDefinitionId()
                                                .equals(bpmnTaskExtend.getProcessDefinitionId())
                                        || !historicTaskInstance.getTaskDefinitionKey()
                                                .equals(bpmnTaskExtend.getTaskKey())) {
                                    // A new lookup happens only when definition id or task key
                                    // differ from the last one; two consecutive tickets with the
                                    // same version and predecessor key share one DAO call.
                                    bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());
                                    bpmnTaskExtend.setTaskKey(historicTaskInstance.getTaskDefinitionKey());
                                    // The next comparison reads the fields of whatever object the
                                    // DAO returned here.
                                    bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                                }

                                // 检验是否允许撤销
                                if (bpmnTaskExtend.isToBeRevoked()) 
                                {
                                    // The first predecessor in newest-first order whose extension
                                    // allows revoke becomes the target.
                                    historyTaskActivityImpl = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
                                    break;
                                }
                            }
                        }
                        // 可撤销节点已确定，无需再搜索
                        if (historyTaskActivityImpl != null) {
                            // Leaves the history loop once a target is set, so older history
                            // entries are not examined.
                            break;
                        }
                    }
                }
                else {
                    // 存在不能撤销的流程实例
                    isRevoke = true;
                }
                // 撤销节点存在，撤销
                if (historyTaskActivityImpl != null) {
                    
                    // 用于后续的任务判断
                    Map<String, Object> variables = new HashMap<>();
                    // 将传进来的流程变量进行封装
                    long parseStart = System.currentTimeMillis();
                    // Variables are parsed per ticket because executionPreAction and the jump may
                    // add to the map.
                    unifyService.queryBpmnParam(variable, variables);
                    long parseEnd = System.currentTimeMillis();
                    parseVarsMs += (parseEnd - parseStart);
                    // 加入标识判断
                    variables.put("bpmnToRevokedVariable", true);
                    // 执行前置
                    long preStart = System.currentTimeMillis();
                    // The pre-action hook runs with the revoke flag already in the map.
                    unifyService.executionPreAction(variables, taskService, userId,
                                                    currentTask.getProcessInstanceId(), currentTask.getId());
                    long preEnd = System.currentTimeMillis();
                    preActionMs += (preEnd - preStart);
                    // 添加当前节点待办任务的流程变量
                    long addVarStart = System.currentTimeMillis();
                    taskService.setVariables(currentTask.getId(), variables);
                    long addVarEnd = System.currentTimeMillis();
                    addTaskVarsMs += (addVarEnd - addVarStart);
                    // 给当前节点的待办任务添加处理人
                    long assigneeStart = System.currentTimeMillis();
                    taskService.setAssignee(currentTask.getId(), userId);
                    long assigneeEnd = System.currentTimeMillis();
                    addAssigneeMs += (assigneeEnd - assigneeStart);
                    // 当前环境对象
                    TaskServiceImpl taskServiceImpl = (TaskServiceImpl) taskService;
                    CommandExecutor cmdExecutor = taskServiceImpl.getCommandExecutor();
                    // 撤销
                    long jumpStart = System.currentTimeMillis();
                    // The jump leaves with EVENTNAME_TO_REVOKED, as in batchRevokeBpmnTask.
                    cmdExecutor.execute(new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, 
                                                        variables, currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_REVOKED));
                    long jumpEnd = System.currentTimeMillis();
                    jumpRevokeMs += (jumpEnd - jumpStart);

                    // 保存历史已办：每1000条任务分为一批，循环结束后统一批量更新
                    if (taskIds.size() == 1000) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("assignee", userId);
                        map.put("taskIds", taskIds);
                        map.put("endTime", new Date());
                        listMap.add(map);
                        taskIds = new ArrayList<>();
                    }
                    taskIds.add(currentTask.getId());
                    
                    // 查询节点撤销后当前节点待办任务
                    long revokedQueryStart = System.currentTimeMillis();
                    // The first open task at the target key after the jump is the revoked-to task.
                    Task currentRevokeTask = taskService.createTaskQuery()
                            .processInstanceId(currentTask.getProcessInstanceId())
                            .taskDefinitionKey(historyTaskActivityImpl.getId())
                            .list().get(0);
                    long revokedQueryEnd = System.currentTimeMillis();
                    queryRevokedTaskMs += (revokedQueryEnd - revokedQueryStart);
                    if (currentRevokeTask != null) {
                        // 移除相关变量
                        taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
                        bpmnBatchCompleteResult.setTicketId(ticketId);
                        bpmnBatchCompleteResult.setSuccess(true);
                        bpmnBatchCompleteResult.setTaskKey(currentRevokeTask.getTaskDefinitionKey());
                        bpmnBatchCompleteResult.setTaskName(currentRevokeTask.getName());
                        bpmnBatchCompleteResult.setDescription(currentRevokeTask.getDescription());
                        resultList.add(bpmnBatchCompleteResult);
                    }

                    // task_type_001 = "4" is written below as a local variable of the revoked-to
                    // task.
                    Map<String, Object> localVars = new HashMap<>();
                    // 任务类型标记
                    localVars.put("task_type_001", "4");
                    // 移除相关变量
                    long removeStart = System.currentTimeMillis();
                    taskService.removeVariable(currentRevokeTask.getId(), "bpmnToRevokedVariable");
                    long removeEnd = System.currentTimeMillis();
                    removeVarMs += (removeEnd - removeStart);
                    long localStart = System.currentTimeMillis();
                    taskService.setVariablesLocal(currentRevokeTask.getId(), localVars);
                    long localEnd = System.currentTimeMillis();
                    setLocalVarsMs += (localEnd - localStart);
                    // 给当前的任务添加候选人
                    long candidateStart = System.currentTimeMillis();
                    // The revoking user becomes a candidate of the revoked-to task; candidate
                    // groups are left as they are in this variant.
                    taskService.addCandidateUser(currentRevokeTask.getId(), userId);
                    long candidateEnd = System.currentTimeMillis();
                    addCandidateMs += (candidateEnd - candidateStart);
                } else {
                    isRevoke = true;
                }
            } else {
                isRevoke = true;
            }
            // A failure entry is added when revoke was not possible and the ticket entry is not
            // blank.
            if (isRevoke && ticketId != null && !"".equals(ticketId)) {
                // 重新初始化返回结果
                bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                bpmnBatchCompleteResult.setTicketId(ticketId);
                bpmnBatchCompleteResult.setSuccess(false);
                bpmnBatchCompleteResult.setCode("BPM_00015");
                bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
                resultList.add(bpmnBatchCompleteResult);
            }
        }
        // 剩余未满一批的任务
        if (!taskIds.isEmpty()) {
            Map<String, Object> map = new HashMap<>();
            map.put("assignee", userId);
            map.put("taskIds", taskIds);
            map.put("endTime", new Date());
            listMap.add(map);
        }
        if (listMap != null && listMap.size() > 0) {
            for (Map<String, Object> map : listMap) {
                bpmnActIdentityLinkEntityDao.batchUpdateHistoricTaskInstanceByTaskIds(map);
            }
        }

        // ===== 输出各阶段耗时统计 =====
        System.out.println("========================================================================");
        // Each printed figure is a sum over all tickets, in milliseconds from
        // System.currentTimeMillis.
        System.out.println("获取当前用户的待办任务，耗时： " + todoFetchMs + " 毫秒！");
        System.out.println("获取历史已办任务，耗时： " + historyFetchMs + " 毫秒！");
        System.out.println("将传进来的流程变量进行封装，耗时： " + parseVarsMs + " 毫秒！");
        System.out.println("执行前置动作，耗时： " + preActionMs + " 毫秒！");
        System.out.println("添加当前节点待办任务的流程变量，耗时： " + addTaskVarsMs + " 毫秒！");
        System.out.println("给当前节点待办任务添加处理人，耗时： " + addAssigneeMs + " 毫秒！");
        System.out.println("执行撤销动作，耗时： " + jumpRevokeMs + " 毫秒！");
        System.out.println("查询节点撤销后当前节点待办任务，耗时： " + queryRevokedTaskMs + " 毫秒！");
        System.out.println("撤销后移除流程变量，耗时： " + removeVarMs + " 毫秒！");
        System.out.println("撤销后添加当前节点待办任务作用域内的流程变量，耗时： " + setLocalVarsMs + " 毫秒！");
        System.out.println("给撤销后的当前节点的待办任务添加候选人，耗时： " + addCandidateMs + " 毫秒！");
        System.out.println("========================================================================");

        pr.setResult(resultList);
        pr.setSuccess(true);
        return pr;
    }

    /**
     * <p>Title: batchReturnBpmnTask_old</p>
     * <p>Description: 批量退回，不同单据的变量相同的情况</p>
     * @param userId
     * @param bpmnType
     * @param ticketIds
     * @param variable
     * @return
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask_old(String userId, String bpmnType,
            String ticketIds, String variable) {
        // 参数非空校验
        ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);
        // Same parameter checks and codes as the other batch methods.
        if (!pr.isSuccess()) {
            return pr;
        }
        // 保存任务执行情况
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        String[] tickets = ticketIds.split(",");
        // Every ticket starts here and is taken out once a return row for it has been processed;
        // leftovers get BPM_00016.
        List<String> notReturnList = new ArrayList<String>();
        for (String ticket : tickets) {
            notReturnList.add(ticket);
        }
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("category", bpmnType);
        param.put("tickets", tickets);
        param.put("userId", userId);	// 用户标识
        // selectReturnInfo supplies, per ticket, the open task (TASKID), the node to return to
        // (TASKDEFKEY), the definition id and the business key.
        List<Map<String, Object>> list = bpmnInfomationDeskServiceDao.selectReturnInfo(param);
        if (!list.isEmpty()) {
        	RepositoryService repositoryService = processEngine.getRepositoryService();
            for (Map<String, Object> row : list) {
            	String businessKey = (String) row.get("BUSINESSKEY");
            	String taskDefKey = (String) row.get("TASKDEFKEY");
            	String taskId = (String) row.get("TASKID");
            	String procDefId = (String) row.get("PROCDEFID");
            	
            	ReadOnlyProcessDefinition processDefinition = (ReadOnlyProcessDefinition) repositoryService.getProcessDefinition(procDefId);
            	ActivityImpl destinationActivity = (ActivityImpl) processDefinition.findActivity(taskDefKey);
            	TaskService taskService = processEngine.getTaskService();
            	Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
            	
            	Map<String, Object> paramvar = new HashMap<String, Object>();
                unifyService.queryBpmnParam(variable, paramvar);
                // bpmnToBeReturnVariable=true marks the task being left; it is removed again from
                // the task at the return target.
                paramvar.put("bpmnToBeReturnVariable", true);
                taskService.setVariables(task.getId(), paramvar);
                taskService.setAssignee(task.getId(), userId);	// 指定当前任务的处理人
                
                TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
                ActivityImpl currentActivity = (ActivityImpl) processDefinition.findActivity(task.getTaskDefinitionKey());
                CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
                // The jump leaves with EVENTNAME_COMPLETE; the return flag travels in paramvar.
                commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, paramvar, currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE));
                // 保存历史已办
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("taskId", task.getId());
                map.put("assignee", userId);
                map.put("endTime", new Date());
                // The historic row of the left task gets the caller as assignee and the current
                // time as end time.
                bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
                // 查询退回后的当前任务
                Task currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(taskDefKey).singleResult();
                //每执行完一个任务进行赋值操作
                BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                // When no task waits at the target key afterwards the ticket still counts as
                // returned, with null task fields.
                if (currentTask != null) {
                	taskService.removeVariable(currentTask.getId(), "bpmnToBeReturnVariable");
                	bpmnBatchCompleteResult.setTicketId(businessKey);
                    bpmnBatchCompleteResult.setSuccess(true);
                    bpmnBatchCompleteResult.setTaskKey(currentTask.getTaskDefinitionKey());
                    bpmnBatchCompleteResult.setTaskName(currentTask.getName());
                    bpmnBatchCompleteResult.setDescription(currentTask.getDescription());
                } else {
                	bpmnBatchCompleteResult.setTicketId(businessKey);
                    bpmnBatchCompleteResult.setSuccess(true);
                    bpmnBatchCompleteResult.setTaskKey(null);
                    bpmnBatchCompleteResult.setTaskName(null);
                    bpmnBatchCompleteResult.setDescription(null);
                }
                resultList.add(bpmnBatchCompleteResult);
                // Only the first matching entry is removed, so a ticket listed twice leaves one
                // copy behind.
                notReturnList.remove(businessKey);
            }
		}
        // Unlike the revoke variant, blank entries are reported as failures too.
        if (notReturnList.size() > 0) {
        	for (String ticketId : notReturnList) {
        		BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
        		bpmnBatchCompleteResult.setTicketId(ticketId);
        		bpmnBatchCompleteResult.setSuccess(false);
        		bpmnBatchCompleteResult.setCode("BPM_00016");
        		bpmnBatchCompleteResult.setMessage("流程实例无退回权限");
        		resultList.add(bpmnBatchCompleteResult);
			}
		}
        pr.setResult(resultList);
        pr.setSuccess(true);
        return pr;
    }

	/*
	 * 综合流程共通功能service实现类
	 */

    /**
     * @param userId       用户id
     * @param bpmnType     流程类别
     * @param ticketIds    单据id
     * @param variable     流程变量
     * @return ProcessResult 返回结果 退回结果放在list中
     */
    public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask1(String userId, String bpmnType, String ticketIds, String variable) {
        // Per-phase millisecond totals summed across tickets and printed after the loop.
        long currentProcessTaskQueryTime = 0;
        long historyTaskQueryTime = 0;
        long parseProcessVarTime = 0;
        long preActionTime = 0;
        long setCurrentNodeVarTime = 0;
        long addAssigneeTime = 0;
        long executeReturnTime = 0;
        long queryAfterReturnTime = 0;
        long removeVarAfterReturnTime = 0;
        long addScopeVarAfterReturnTime = 0;
        long addCandidateAfterReturnTime = 0;

        //参数校验
        ProcessResult<List<BpmnBatchCompleteResult>> result = validateParam(userId, bpmnType, ticketIds);

        if(!result.isSuccess()){
            return result;
        }

        // Reset for every ticket at the top of the loop; true means the ticket could not be
        // returned.
        boolean  isReturn = false;
        //批量处理结果输出参数
        List<BpmnBatchCompleteResult> resultList = new ArrayList<>();
        //多个单据id字符串拆分成数组
        String[] tickets = ticketIds.split(",");
        //实例化引擎Service
        RepositoryService repositoryService = processEngine.getRepositoryService();
        RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        HistoryService historyService = processEngine.getHistoryService();
        // Used to expand group links into member users when checking whether the caller may act on
        // a task.
        IdentityService identityService = processEngine.getIdentityService();

        //根据业务类别查询对应的所有流程定义列表
        List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
        // Each ticket is matched against every category version in turn; the first version with a
        // running instance is used.
        for (String ticketId : tickets) {

            isReturn = false;
            //业务单据流程实例
            ProcessInstance processInstance = null;
            //业务单据流程定义实体
            ProcessDefinitionEntity processDefinitionEntity = null;
            //单张业务单据共通实体
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            //遍历查询每个流程实例
            ProcessInstanceQuery piQueryByBusinessKey = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);

            //存在多个流程定义时，判断当前业务单据的流程实例属于哪个流程定义的
            for (ProcessDefinition processDefinition : processDefinitions) {
                // The entity is loaded from the instance's own definition id, so tickets on older
                // versions get their own node graph.
                processInstance = piQueryByBusinessKey.processDefinitionId(processDefinition.getId()).singleResult();
                if(processInstance != null){
                    //加载 processDefinitionEntity
                    processDefinitionEntity = (ProcessDefinitionEntity)repositoryServiceImpl.getDeployedProcessDefinition(processInstance.getProcessDefinitionId());
                    break;
                }
            }


            if(processInstance != null){

                boolean  isCandidateUserToCurrentTask = false;
                //暂存当前任务节点
                ActivityImpl currentTaskActivityImpl = null;
                //暂存历史任务节点
                ActivityImpl historyTaskActivityImpl = null;
                //暂存历史节点任务的操作人
                String historyTaskAssignee = "";
                //当前处理的任务
                Task currentTask = null;

                //1.获取此流程实例的所有待办任务
                long createTaskQueryTime1 = System.currentTimeMillis();
                // All open tasks are scanned; the first one the caller is linked to, directly or
                // through a group, becomes the current task.
                List<Task> currentTaskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
                long createTaskQueryTime2 = System.currentTimeMillis();
                currentProcessTaskQueryTime = currentProcessTaskQueryTime + (createTaskQueryTime2-createTaskQueryTime1);
                String currentTaskType = "";
                //遍历待办任务，查找当前用户是候选人的任务
                for (Task task : currentTaskList) {

                    List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
                    for (IdentityLink identityLink : identityLinksForTask) {
                        // Link types are not checked, so any identity link naming the caller
                        // counts; a group link counts when the caller is a member of that group.
                        if(identityLink.getUserId() != null &&  userId.equals(identityLink.getUserId())){
                            isCandidateUserToCurrentTask = true;
                            break;
                        }else if(identityLink.getGroupId() != null){
                            List<User> userList = identityService.createUserQuery().memberOfGroup(identityLink.getGroupId()).list();
                            for (User user : userList) {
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
                    if(isCandidateUserToCurrentTask){
                        currentTask = task;
                        // task_type_001 is read through getVariable, which also looks at the
                        // execution's variables, not only the task's local ones.
                        currentTaskType = (String)taskService.getVariable(currentTask.getId(), "task_type_001");
                        break;
                    }
                }

                // Stays null when the caller is linked to no open task; then the ticket falls into
                // the failure branch.
                BpmnTaskExtend bpmnTaskExtend = null;
                if(currentTask != null){
                    bpmnTaskExtend = new BpmnTaskExtend();
                    bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());
                    bpmnTaskExtend.setTaskKey(currentTask.getTaskDefinitionKey());
                    bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                }
                //判断当前节点是否可以退回
                if(bpmnTaskExtend != null && bpmnTaskExtend.isToBeReturned() && isCandidateUserToCurrentTask){

                    //2.获取当前任务节点
                    currentTaskActivityImpl = processDefinitionEntity.findActivity(currentTask.getTaskDefinitionKey());

                    //3.获取历史任务节点
                    long historyCreateTaskQueryTime1 = System.currentTimeMillis();
                    // Completed tasks of the instance, newest end time first; both the "8" path
                    // and the transition path read this list.
                    List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery()
                            .processInstanceId(processInstance.getId()).taskDeleteReason("completed").orderByHistoricTaskInstanceEndTime().desc().list();
                    long historyCreateTaskQueryTime2 = System.currentTimeMillis();
                    historyTaskQueryTime = historyTaskQueryTime + (historyCreateTaskQueryTime2-historyCreateTaskQueryTime1);

                    //任务类型为8时特殊处理
                    if(!"".equals(currentTaskType) && null !=  currentTaskType && currentTaskType.equals("8")){
                        //取最近完成的历史任务节点
                        historyTaskActivityImpl = processDefinitionEntity.findActivity(historyTaskList.get(0).getTaskDefinitionKey());
                        // For type "8" the target is the node of the most recently completed task,
                        // whatever the transitions; its candidates come from the node's processor
                        // configuration, joined with commas, e.g. users u1 and u2 give "u1,u2".
                        if(null !=  currentTaskType && currentTaskType.equals("8")){
                            BpmnTaskExtend bpmnTaskExtend2 = new BpmnTaskExtend();
                            Map<String,Object> map = new HashMap<String, Object>();
                            map.put("processDefinitionId",currentTask.getProcessDefinitionId());
                            map.put("taskKey",historyTaskActivityImpl.getId());
                            // The extension lookup here is given a Map rather than a bean.
                            bpmnTaskExtend2 = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                            //获取该节点的处理人
                            List<String> userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend2.getProcessor(), bpmnTaskExtend2.getProcessorExpression(), null, currentTask.getId(), null, historyTaskActivityImpl.getId(), userId);
                            if(userList != null && userList.size()>0){
                                for (String s : userList) {
                                    historyTaskAssignee += s + ",";
                                }
                                // Drops the trailing comma added by the loop above.
                                historyTaskAssignee = historyTaskAssignee.substring(0, historyTaskAssignee.length()-1);
                            }
                        }else{
                            historyTaskAssignee = historyTaskList.get(0).getAssignee();
                        }
                    }
                    //如果是正常节点再去匹配上一个节点
                    else{
                        // Other types: walk completed tasks newest first and take the first one
                        // that has a direct flow into the current node, or one that reaches it
                        // through an inclusive gateway one step back.
                        if(historyTaskList != null && !historyTaskList.isEmpty()){
                            //取回到当前节点的线
                            List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
                            for (HistoricTaskInstance historicTaskInstance : historyTaskList) {
                                for (PvmTransition pvmTransition : incomingTransitions) {
                                    //如果当前任务的前线的开始任务是历史任务之一
                                    if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
                                        // Direct predecessor: its node becomes the target and its
                                        // handler will be added as candidate after the jump.
                                        historyTaskActivityImpl = processDefinitionEntity.findActivity(historicTaskInstance.getTaskDefinitionKey());
                                        historyTaskAssignee = historicTaskInstance.getAssignee();
                                        break;
                                    }
                                    //如果从历史任务开始到当前任务有网关
                                    else if("inclusiveGateway".equals(pvmTransition.getSource().getProperty("type"))){
                                        // Looks one step behind an inclusive gateway, e.g. A flows
                                        // to a gateway that flows to the current node, so a
                                        // completed task at A qualifies.
                                        List<PvmTransition> incomingTransitions2 = pvmTransition.getSource().getIncomingTransitions();
                                        for (PvmTransition pvmTransition2 : incomingTransitions2) {
                                            if(pvmTransition2.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){
                                                historyTaskActivityImpl = processDefinitionEntity.findActivity(historicTaskInstance.getTaskDefinitionKey());
                                                historyTaskAssignee = historicTaskInstance.getAssignee();
                                                break;
                                            }
                                        }
                                        // Stops scanning transitions once the gateway check found
                                        // a target.
                                        if(historyTaskActivityImpl != null){
                                            break;
                                        }
                                    }

                                }
                                //4.历史节点的直线匹配成功
                                if(historyTaskActivityImpl != null){
                                    // Stops scanning history once a target has been found.
                                    break;
                                }
                            }
                        }
                    }

                    //如果有可退回的历史节点
                    if(historyTaskList != null && !historyTaskList.isEmpty()){

                        // A target exists, so the return is carried out.
                        if(historyTaskActivityImpl != null){

                            //5.前置处理
                            Map<String, Object> variables = new HashMap<String, Object>();
                            //解析传入的流程变量
                            long variablesStartTime = System.currentTimeMillis();
                            unifyService.queryBpmnParam(variable, variables);
                            long variablesEndTime = System.currentTimeMillis();
                            parseProcessVarTime = parseProcessVarTime + (variablesEndTime-variablesStartTime);

                            //设置退回标记
                            variables.put("bpmnToBeReturnVariable", true);
                            long preActionStartTime = System.currentTimeMillis();
                            // The pre-action hook runs with the return flag already in the map.
                            unifyService.executionPreAction(variables, taskService, userId, currentTask.getProcessInstanceId(), currentTask.getId());
                            long preActionEndTime = System.currentTimeMillis();
                            preActionTime = preActionTime + (preActionEndTime-preActionStartTime);

                            long setVariablesStartTime = System.currentTimeMillis();
                            // Variables and then the assignee are written on the current task
                            // before the jump.
                            taskService.setVariables(currentTask.getId(), variables);
                            long setVariablesEndTime = System.currentTimeMillis();
                            setCurrentNodeVarTime = setCurrentNodeVarTime + (setVariablesEndTime-setVariablesStartTime);

                            //6.指定当前处理人
                            long setAssigneeStartTime = System.currentTimeMillis();
                            taskService.setAssignee(currentTask.getId(), userId);
                            long setAssigneeEndTime = System.currentTimeMillis();
                            addAssigneeTime = addAssigneeTime + (setAssigneeEndTime-setAssigneeStartTime);

                            //7.返回人设置完成后，退回指定节点
                            CommandExecutor cmdExecutor = ((TaskServiceImpl)taskService).getCommandExecutor();

                            long exeStartTime = System.currentTimeMillis();
                            // The jump uses EVENTNAME_TO_BE_RETURNED as the event name when
                            // leaving the current node.
                            JumpTaskCmd jumpTaskCmd = new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, variables, currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_BE_RETURNED);
                            cmdExecutor.execute(jumpTaskCmd);
                            long exeEndTime = System.currentTimeMillis();
                            executeReturnTime = executeReturnTime +(exeEndTime-exeStartTime);

                            //添加完成时间的逻辑
                            Map<String,Object> tempMap = new HashMap<>();
                            tempMap.put("taskId",currentTask.getId());
                            tempMap.put("assignee",userId);
                            tempMap.put("endTime",new Date());
                            // The historic row of the left task gets the caller as assignee and
                            // the current time as end time.
                            bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(tempMap);

                            //9.获取退回后的当前任务
                            long queryNewCurrentTaskStartTime = System.currentTimeMillis();
                            // The new task is searched on the same execution and the target key,
                            // which separates it from tasks of other branches.
                            Task currentReturnTask = taskService.createTaskQuery().processInstanceId(currentTask.getProcessInstanceId()).executionId(currentTask.getExecutionId())
                                    .taskDefinitionKey(historyTaskActivityImpl.getId()).list().get(0);
                            long queryNewCurrentTaskEndTime = System.currentTimeMillis();
                            queryAfterReturnTime = queryAfterReturnTime +(queryNewCurrentTaskEndTime-queryNewCurrentTaskStartTime);
                            //退回成功，返回processResult
                            if(currentReturnTask != null){
                                //10.移除退回标记变量
                                taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
                                //11.输出参数赋值
                                bpmnBatchCompleteResult.setTicketId(ticketId);
                                bpmnBatchCompleteResult.setSuccess(true);
                                bpmnBatchCompleteResult.setTaskKey(currentReturnTask.getTaskDefinitionKey());
                                bpmnBatchCompleteResult.setTaskName(currentReturnTask.getName());
                                bpmnBatchCompleteResult.setDescription(currentReturnTask.getDescription());
                                resultList.add(bpmnBatchCompleteResult);
                            }

                            Map<String, Object> taskTypeVariables = new HashMap<String, Object>();
                            // task_type_001 = "3" is written below as a local variable of the
                            // returned-to task.
                            taskTypeVariables.put("task_type_001", "3");
                            //12.移除退回标记变量
                            long removeScopeStartTime = System.currentTimeMillis();
                            taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
                            long removeScopeEndTime = System.currentTimeMillis();
                            removeVarAfterReturnTime = removeVarAfterReturnTime +(removeScopeEndTime-removeScopeStartTime);

                            //任务类型加到当前节点本地作用域上
                            long setLocalVarStartTime = System.currentTimeMillis();
                            taskService.setVariablesLocal(currentReturnTask.getId(), taskTypeVariables);
                            long setLocalVarEndTime = System.currentTimeMillis();
                            addScopeVarAfterReturnTime = addScopeVarAfterReturnTime + (setLocalVarEndTime-setLocalVarStartTime);

                            //给当前节点待办任务添加候选人
                            long addCandidateStartTime = System.currentTimeMillis();
                            // Candidate ids are split from the comma string and inserted in bulk
                            // for the single new task; with one task the insert holds one pair per
                            // user.
                            if(!"".equals(historyTaskAssignee)){
                                List<String> userList = new ArrayList<String>();
                                List<String> currentTaskIdsList = new ArrayList<String>();
                                String[] split = historyTaskAssignee.split(",");
                                userList = Arrays.asList(split);
                                currentTaskIdsList.add(currentReturnTask.getId());
                                this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
                            }
                            long addCandidateEndTime = System.currentTimeMillis();
                            addCandidateAfterReturnTime = addCandidateAfterReturnTime + (addCandidateEndTime-addCandidateStartTime);

                        }else{
                            isReturn = true;
                        }

                    }else{
                        isReturn = true;
                    }

                }else{
                    isReturn = true;
                }

            }else{
                isReturn = true;
            }

            // A failure entry is added for tickets that could not be returned and are not blank.
            if(isReturn && ticketId != null && !"".equals(ticketId)){
                //单张业务单据共通实体
                bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                //12.输出参数赋值
                bpmnBatchCompleteResult.setTicketId(ticketId);
                bpmnBatchCompleteResult.setSuccess(false);
                bpmnBatchCompleteResult.setCode("BPM_00016");
                bpmnBatchCompleteResult.setMessage("流程实例无退回权限");
                resultList.add(bpmnBatchCompleteResult);
            }

        }

        System.out.println("========================================================================");
        System.out.println("获取当前用户的待办任务，耗时： "+currentProcessTaskQueryTime+" 毫秒！");
        System.out.println("获取历史已办任务，耗时： "+historyTaskQueryTime+" 毫秒！");
        System.out.println("将传进来的流程变量进行封装，耗时： "+parseProcessVarTime+" 毫秒！");
        System.out.println("执行前置动作，耗时： "+preActionTime+" 毫秒！");
        System.out.println("获取当前流程实例的所有待办任务，耗时： "+currentProcessTaskQueryTime+" 毫秒！");
        System.out.println("设置当前节点待办任务的流程变量，耗时： "+setCurrentNodeVarTime+" 毫秒！");
        System.out.println("给当前节点待办任务添加处理人，耗时： "+addAssigneeTime+" 毫秒！");
        System.out.println("执行退回动作，耗时： "+executeReturnTime+" 毫秒！");
        System.out.println("查询退回后当前节点待办任务，耗时： "+queryAfterReturnTime+" 毫秒！");
        System.out.println("退回后移除流程变量，耗时： "+removeVarAfterReturnTime+" 毫秒！");
        System.out.println("退回后添加当前节点待办任务作用域内的流程变量，耗时： "+addScopeVarAfterReturnTime+" 毫秒！");
        System.out.println("给退回后的当前节点的待办任务添加候选人，耗时： "+addCandidateAfterReturnTime+" 毫秒！");
        System.out.println("========================================================================");

        //13.返回退回执行结果
        result.setResult(resultList);
        // The overall flag is true; per-ticket outcomes are in the result list.
        result.setSuccess(true);

        return result;
    }

	/**
	 * For each ticket: find the running instance, choose a return target (for task type "8" the
	 * last finished node, otherwise a completed direct predecessor when the current node allows
	 * return), jump there, and attach candidates to the new task.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(String userId, String bpmnType,
			String ticketIds,String variable) {
		
		// Same parameter checks and codes as the other batch methods.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId,bpmnType,ticketIds);
		if(!pr.isSuccess()) {
			return pr;
		}
		boolean isReturn = false;
		// Failure reason of the current ticket, assigned in each failure branch before it is
		// copied into the entry.
		String message = "";
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		String[] tickets = ticketIds.split(",");
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
		ActivitiHelper activitiHelper = new ActivitiHelper();
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		// No definition left for the category after filtering gives BPM_00060 for the whole call.
		if (processDefinitionQueryByCategory.count() < 1l) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl
				.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		// Key-based query shared across tickets; the business key is replaced per ticket.
		ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery()
				.processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
		// Caches isToBeReturned per "<current task key>_<definition id>", so the return permission
		// is checked on the current node and fetched once per node and version.
		Map<String, Boolean> tempMap = new HashMap<String, Boolean>();
		ProcessInstance pi = null;
		ProcessDefinitionEntity pde = null;
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;
		BpmnBatchCompleteResult bpmnBatchCompleteResult = null;
		for (String ticketId : tickets) {
			bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
			// The result object is created per ticket; prevHiTaskUserId may be set on it while the
			// target is searched.
			pi = piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
			if (pi != null) {
				if (pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())) {
					pde = pdeOfEnabledOrLatestVersion;
				} else {
					// The old-version entity is reloaded only when the cache is empty or holds
					// another definition id.
					if ((pdeOfDisableAndOldVersion == null)
							|| (pdeOfDisableAndOldVersion != null) && (!pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))) {
						pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl
								.getDeployedProcessDefinition(pi.getProcessDefinitionId());
					}
					pde = pdeOfDisableAndOldVersion;
				}
				String historyTaskAssignee = "";
				// True when the target node defines candidate groups; then no candidate users are
				// added after the jump.
				boolean candidateGroup = false;
				// The first open task is treated as the current one.
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);
				// A task type of "8" selects the first branch below; any other value, including
				// null, takes the transition-based search.
				String currentTaskType = (String) taskService.getVariable(currentTask.getId(), "task_type_001");
				ActivityImpl currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
				ActivityImpl historyTaskActivityImpl = null;
				List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
				List<HistoricTaskInstance> historyTaskList;
				String assignee = "";
				// Here every finished task counts regardless of delete reason, newest first, and
				// the target is the node of the newest one.
				if ("8".equals(currentTaskType)) {
					historyTaskList = historyService.createHistoricTaskInstanceQuery()
							.processInstanceId(pi.getProcessInstanceId()).finished()
							.orderByHistoricTaskInstanceEndTime().desc().list();
					historyTaskActivityImpl = pde.findActivity(historyTaskList.get(0).getTaskDefinitionKey());
					List<PvmTransition> incomingTransitions2 = historyTaskActivityImpl.getIncomingTransitions();
					int i = 0;
					int lengthi = historyTaskList.size();
					// look for the previous assignee, then resolve the candidates of the target node
					while (true) {
						// Entries not completed, or whose key does not flow into the target,
						// advance i. Once an assignee is found, or every entry has been tried, the
						// candidate code below runs and a break ends the loop.
						if (i < lengthi) {
							if(!"completed".equals(historyTaskList.get(i).getDeleteReason())){
								i ++;
								continue;
							}
							int lengthj = incomingTransitions2.size();
							for (int j = 0; j < lengthj; j++) {
								// E.g. history c, b, a newest first with target c and a flow b to
								// c: index 0 (key c) does not match, index 1 (key b) does, so b's
								// handler becomes prevHiTaskUserId.
								if (historyTaskList.get(i).getTaskDefinitionKey()
										.equals(incomingTransitions2.get(j).getSource().getId())) {
									assignee = historyTaskList.get(i).getAssignee();
									break;
								}
							}
							if ("".equals(assignee)) {
								i ++;
								continue;
							} else {
								bpmnBatchCompleteResult.setPrevHiTaskUserId(assignee);
							}
						}
						// The target's task definition lists its candidate group expressions;
						// their texts are joined with commas, e.g. groups g1 and g2 give "g1,g2".
						TaskDefinition td = (TaskDefinition) historyTaskActivityImpl.getProperty("taskDefinition");
						Set<Expression> candidateGroupIdExpressions = td.getCandidateGroupIdExpressions();
						if (candidateGroupIdExpressions != null && candidateGroupIdExpressions.size() > 0) {
							
							// Transformer maps each Expression to its raw expression text, so
							// expression syntax is kept as written.
							List<String> groupIdList = (List<String>)CollectionUtils.collect(candidateGroupIdExpressions, new Transformer(){
				                    public Object transform(Object arg0) {
				                    	Expression g = (Expression)arg0;
				                        return g.getExpressionText();
				                    }
				            });
							for (String string : groupIdList) {
								historyTaskAssignee += string + ",";
							}
							historyTaskAssignee = historyTaskAssignee.substring(0, historyTaskAssignee.length() - 1);
							// Group candidates were found, so the user-candidate handling after
							// the jump is skipped.
							candidateGroup = true;
							break;
						} 
						BpmnTaskExtend bpmnTaskExtend2 = new BpmnTaskExtend();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("processDefinitionId", currentTask.getProcessDefinitionId());
						map.put("taskKey", historyTaskActivityImpl.getId());
						// Without candidate groups, users come from the target's processor
						// configuration looked up by definition id and target key.
						bpmnTaskExtend2 = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
						List<String> userList = candidateUsersService
								.getNodeProcessor(bpmnTaskExtend2.getProcessor(), bpmnTaskExtend2.getProcessorExpression(),
										null, currentTask.getId(), null, historyTaskActivityImpl.getId(), userId);
						// The resolved users are joined with commas and the trailing comma is
						// dropped.
						if(userList !=null && userList.size() > 0){
							for (String string : userList) {
								historyTaskAssignee += string + ",";
							}
							historyTaskAssignee = historyTaskAssignee.substring(0, historyTaskAssignee.length() - 1);
						}
						break;
					}
				} else {
					String historyTaskDefinitionKey = "";
					// Transition-based path: only completed tasks, newest first.
					historyTaskList = historyService.createHistoricTaskInstanceQuery()
							.processInstanceId(pi.getProcessInstanceId()).taskDeleteReason("completed")
							.orderByHistoricTaskInstanceEndTime().desc().list();
					for (HistoricTaskInstance historicTaskInstance : historyTaskList) {
						if (historyTaskActivityImpl == null) {
							for (PvmTransition pvmTransition : incomingTransitions) {
								if (pvmTransition.getSource().getId()
										.equals(historicTaskInstance.getTaskDefinitionKey())) {
									// The key used for the permission check is the current task's
									// key, not the predecessor's.
									historyTaskDefinitionKey = currentTask.getTaskDefinitionKey();
									boolean toReturned = false;
									if (!tempMap.containsKey(historyTaskDefinitionKey + "_" +pi.getProcessDefinitionId())) {
										bpmnTaskExtend.setProcessDefinitionId(pi.getProcessDefinitionId());
										bpmnTaskExtend.setTaskKey(historyTaskDefinitionKey);
										// On a cache miss the DAO result replaces bpmnTaskExtend
										// and its flag is stored in the cache.
										bpmnTaskExtend = bpmnTaskExtendDao
												.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
										tempMap.put(historyTaskDefinitionKey + "_" +pi.getProcessDefinitionId(), bpmnTaskExtend.isToBeReturned());
										if (bpmnTaskExtend.isToBeReturned()) {
											toReturned = true;
										}
									}else if(tempMap.get(historyTaskDefinitionKey + "_" +pi.getProcessDefinitionId())){
										toReturned = true;
									}
									if (toReturned) {
										// The first completed predecessor becomes the target; its
										// handler is later made a candidate of the returned-to
										// task.
										historyTaskActivityImpl = pde
												.findActivity(historicTaskInstance.getTaskDefinitionKey());
										historyTaskAssignee = historicTaskInstance.getAssignee();
										break;
									}
								} 
							}
						} else {
							// Later history entries that flow into the target give the target's
							// previous handler, reported as prevHiTaskUserId.
							List<PvmTransition> incomingTransitions2 = historyTaskActivityImpl.getIncomingTransitions();
							for (PvmTransition pvmTransition : incomingTransitions2) {
								if (pvmTransition.getSource().getId()
										.equals(historicTaskInstance.getTaskDefinitionKey())) {
									assignee = historicTaskInstance.getAssignee();
									break;
								}
							}
							if (!"".equals(assignee)) {
								bpmnBatchCompleteResult.setPrevHiTaskUserId(assignee);
								break;
							}

						}
					}

				}

				// A target exists, so the return is carried out; otherwise the reason "no return
				// target" is recorded.
				if (historyTaskActivityImpl != null) {
					Map<String, Object> var = new HashMap<String, Object>();
					unifyService.queryBpmnParam(variable, var);
					var.put("bpmnToBeReturnVariable", true);
					// The pre-action hook runs with the return flag already in the map.
					unifyService.executionPreAction(var, taskService, userId, currentTask.getProcessInstanceId(),currentTask.getId());
					taskService.setVariables(currentTask.getId(), var);
					taskService.setAssignee(currentTask.getId(), userId);
					CommandExecutor cmdExecutor = ((TaskServiceImpl) taskService).getCommandExecutor();
					// The jump leaves with EVENTNAME_TO_BE_RETURNED.
					cmdExecutor.execute(new JumpTaskCmd(currentTask.getExecutionId(), historyTaskActivityImpl, var,
							currentTaskActivityImpl, JumpTaskCmd.EVENTNAME_TO_BE_RETURNED));
					Map<String, Object> mapTemp = new HashMap<String, Object>();
					mapTemp.put("taskId", currentTask.getId());
					mapTemp.put("assignee", userId);
					mapTemp.put("endTime", new Date());
					// The historic row of the left task gets the caller and the current time as
					// end time.
					bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(mapTemp);
					// The new task is found on the same execution at the target key.
					Task currentReturnTask = taskService.createTaskQuery()
							.processInstanceId(currentTask.getProcessInstanceId())
							.executionId(currentTask.getExecutionId())
							.taskDefinitionKey(historyTaskActivityImpl.getId()).list().get(0);
					if(currentReturnTask != null){
						taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
						bpmnBatchCompleteResult.setTicketId(ticketId);
						bpmnBatchCompleteResult.setSuccess(true);
						bpmnBatchCompleteResult.setTaskKey(currentReturnTask.getTaskDefinitionKey());
						bpmnBatchCompleteResult.setTaskName(currentReturnTask.getName());
						bpmnBatchCompleteResult.setDescription(currentReturnTask.getDescription());
						resultList.add(bpmnBatchCompleteResult);
					}
					var = new HashMap<String, Object>();
					// task_type_001 = "3" is written below as a local variable of the returned-to
					// task.
					var.put("task_type_001", "3");
					taskService.removeVariable(currentReturnTask.getId(), "bpmnToBeReturnVariable");
					taskService.setVariablesLocal(currentReturnTask.getId(), var);
					// A single id without a comma goes through the engine API and the task's
					// candidate groups are deleted; a comma list goes through the bulk insert and
					// leaves group links; neither runs when the target had candidate groups.
					if (!"".equals(historyTaskAssignee) && !historyTaskAssignee.contains(",")) {
						if (!candidateGroup) {
							taskService.addCandidateUser(currentReturnTask.getId(), historyTaskAssignee);
							bpmnActRuIdentityLinkDao.deleteCandidateGroupByTaskId(currentReturnTask.getId());
						}

					} else {
						if (!candidateGroup) {
							List<String> userList = new ArrayList<String>();
							List<String> currentTaskIdsList = new ArrayList<String>();
							String[] split = historyTaskAssignee.split(",");
							userList = Arrays.asList(split);
							currentTaskIdsList.add(currentReturnTask.getId());
							addCandidateUserToCurrentTaks(userList, currentTaskIdsList);
							
						}
					}
				} else {
					isReturn = true;
					// Recorded as the failure message when no return target was found.
					message = "无退回的目标节点！";
				}
			} else {
				isReturn = true;
				// Recorded when the ticket has no running instance of this process key.
				message = "该单据无运行时流程实例！";
			}
			// Blank ticket entries produce no failure entry.
			if (isReturn && ticketId != null && !"".equals(ticketId)) {
				bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
				bpmnBatchCompleteResult.setTicketId(ticketId);
				bpmnBatchCompleteResult.setSuccess(false);
				bpmnBatchCompleteResult.setCode("BPM_00016");
				bpmnBatchCompleteResult.setMessage(message);
				resultList.add(bpmnBatchCompleteResult);
			}

		}
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}
	/***
	 * 为当前任务批量添加候选人
	 * @param userList
	 * @param currentTaskIdsList
	 */
	private void addCandidateUserToCurrentTaks(List<String> userList, List<String> currentTaskIdsList){
		// Upper bound on task-user pairs sent in one bulk insert.
		int constantScope = 2000;//页面批量操作的最大范围
		if(userList != null && userList.size() > 0){
			int userListSize = userList.size();
			int currentTaskIdsListSize = currentTaskIdsList.size();
			Map<String, List<String>> taskIdsMap = new HashMap<String,List<String>>();
			// E.g. 3 users and 1000 tasks give 3000 pairs, more than 2000, so tasks are split into
			// groups of 2000/3 = 666, i.e. 666 and 334, each insert holding at most 1998 pairs.
			if(currentTaskIdsListSize * userListSize > constantScope){//分割成多个列表
				
				List<List<String>> targetList = new ArrayList<List<String>>();
				//每次生成多少个数据
				int section = Math.max(1, constantScope / userListSize);
				setCollectionCapacity(section,currentTaskIdsList, targetList);
				for(List<String> string : targetList){
					taskIdsMap = new HashMap<String,List<String>>();
					taskIdsMap.put("taskIds", string);
					taskIdsMap.put("userIds", userList);
					//执行插入操作
					bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
				}
			}else {
				// Small requests go out as one insert for all tasks and users.
				taskIdsMap.put("taskIds", currentTaskIdsList);
				taskIdsMap.put("userIds", userList);
				bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
			}
		}
	}
	


	public ProcessResult<String> startOneStepCompleteProcess(BpmnExecutionInfo bpmnExecutionInfo,
			String processDefinitionId) {
		ProcessResult<String> pr = new ProcessResult<String>();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		// queryStartBpmnParam relies on this class's queryBpmnParam, whose body adds nothing, so
		// the instance starts with an empty variable map.
		Map<String, Object> param = queryStartBpmnParam(bpmnExecutionInfo);
		IdentityService identityService = processEngine.getIdentityService();
		// Activiti records the authenticated user id as the start user of the instance started
		// next on this thread.
		identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
		// The ticket id becomes the business key, which the other methods later use to find this
		// instance.
		ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId,
				bpmnExecutionInfo.getTicketId(), param);
		// A non-null instance means success; otherwise BPM_00010.
		if (processInstance != null) {
			pr.setMessage("流程实例发布成功");
			pr.setSuccess(true);
		} else {
			pr.setCode("BPM_00010");
			pr.setMessage("流程实例发布失败");
			pr.setSuccess(false);
		}
		return pr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.hq.bpmn.unify.service.FreeBpmnService#runOneStepCompleteProcess(com.hq.bpmn.processinstance.bean.
	 * BpmnExecutionInfo, com.hq.bpmn.processinstance.bean.BpmnProcess)
	 */
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> runOneStepCompleteProcess(BpmnExecutionInfo bpmnExecutionInfo,
			BpmnProcess bpmnProcess) throws BpmnException {
		ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();
		// Type 1 starts a new instance from the given definition first; the start result is not
		// checked, and both branches then run the one-step walk on the ticket's instance.
		if (bpmnProcess.getType() == 1) {
			startOneStepCompleteProcess(bpmnExecutionInfo, bpmnProcess.getProcessDefinitionId());
			pr = executeOneStepCompleteProcess(bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo.getTicketId());
		} else {
			pr = executeOneStepCompleteProcess(bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo.getTicketId());
		}
		return pr;
	}

	/**
	 * 一步到底方法
	 * @param bpmnType
	 * @param ticketId
	 * @return
	 * @throws BpmnException 
	 */
	public ProcessResult<List<BpmnBatchCompleteResult>> executeOneStepCompleteProcess(
			String bpmnType, String ticketId) throws BpmnException {
		// Completes tasks along default flows until the instance ends or no task matches, then
		// reports the node the last default flow leads to.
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
		// Top-level activities only; executeProcess matches open tasks against this list.
		List<ActivityImpl> activities = (List<ActivityImpl>) processDefinitionEntity.getActivities();
	// 流程是否已到结束状态
		boolean isEnd = true;
		// Captured before the walk and used only to fill task key and name on a failure result;
		// singleResult expects one open task with this definition and business key.
		Task currentTask = processEngine.getTaskService().createTaskQuery()
				.processDefinitionId(processDefinitionEntity.getId())
				.processInstanceBusinessKey(ticketId).singleResult();
		// 结束的task
		Task task = null;
		// Each pass completes the open tasks, then reloads the instance; the loop ends when the
		// instance has finished (null) or when no task was handled.
		while (null != processInstance) {
			try {
				// 处理流程节点
				task = executeProcess(processInstance, activities);
				if (null != task) {
					// 查找当前流程，判断当前流程是否结束
					processInstance = getProInstance(bpmnType, ticketId);
				} else {
					// No task was handled, so the instance is still running and no end node is
					// reported.
					isEnd = false;// 流程没有结束
					break;
				}
			} catch (BpmnException e) {
				//组织返回结果
				batchCompleteResult.setSuccess(false);
				batchCompleteResult.setTicketId(ticketId);
				batchCompleteResult.setCode(e.getCode());
				pr.setSuccess(false);
				// Task key and name come from the task captured before the walk, not necessarily
				// the task whose completion failed.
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
		// The instance has finished, so the node reached is derived from the default flow of the
		// last completed task's node.
		if (isEnd) {
			PvmActivity findActivity = processDefinitionEntity.findActivity(task
					.getTaskDefinitionKey());
			// The "default" property holds the id of the node's default sequence flow.
			String defaultFlow = (String) findActivity.getProperty("default");
			List<PvmTransition> outgoingTransitions = findActivity
					.getOutgoingTransitions();
			PvmActivity endDestination = null;
			// The outgoing transition whose id equals that default id gives the destination
			// reported as the end node.
			for (PvmTransition pvmTransition : outgoingTransitions) {
				if (pvmTransition.getId().equals(defaultFlow)) {
					endDestination = pvmTransition.getDestination();
				}
			}
			if (endDestination != null) {
				// 返回成功信息
				batchCompleteResult.setDescription((String) endDestination
						.getProperty("documentation"));
				batchCompleteResult.setTaskName((String) endDestination
						.getProperty("name"));
				batchCompleteResult.setTaskKey(endDestination.getId());
				// On success both code and message carry the same success text.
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
		// unifyService.queryBpmnProcess lists the process options for the execution info; a null
		// list gives BPM_00040.
		if (list != null ) {
			// true:总流程或者分支流程
			if(list.size() != 1){
				//分支流程流转起来
				ProcessInstance processInstance = getProInstance(bpmnExecutionInfo.getBpmnType(), bpmnExecutionInfo.getTicketId());
				// The running instance's definition supplies the activities whose default flows
				// are compared with the option ids.
				ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition)processEngine.getRepositoryService().getProcessDefinition(processInstance.getProcessDefinitionId());
				List<ActivityImpl> activities = (List<ActivityImpl>) processDefinitionEntity.getActivities();
				boolean isDefaultFlow = false;
				// The first option whose id equals some activity's default flow id is run; if none
				// matches, pr stays null.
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
		// Returns null when no version in the category has a running instance for the ticket.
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
		// The business key is set once and the definition id is replaced on each pass.
		processInstanceQuery = processInstanceQuery
				.processInstanceBusinessKey(ticketId);
		for (ProcessDefinition processDefinition : processDefinitions) {
			// singleResult per version; the first version with an instance wins.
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
		// Completes every open task of the instance along its default flow, choosing a claimant
		// from link candidates, configured processors or the start user; returns the last task
		// whose key matched an activity.
		TaskService taskService = processEngine.getTaskService();
		Task requiredTask = null;
		// Each open task is handled in turn, so parallel tasks are all completed in one call.
		List<Task> taskList = taskService.createTaskQuery()
				.processInstanceId(processInstance.getId()).list();
		for (Task task : taskList) {
			String defaultFlow = "";
			List<PvmTransition> transitionList = null;

			// Matches the task key against the given activities; tasks inside subprocesses are not
			// among top-level activities and end up without a default flow.
			for (ActivityImpl activity : activities) {
				if (task.getTaskDefinitionKey().equals(activity.getId())) {
					defaultFlow = (String) activity.getProperty("default");
					transitionList = activity.getOutgoingTransitions();
					requiredTask = task;
				}
			}
			// No default flow on the node gives BPM_00022, thrown before any transition is
			// changed.
			if (StringUtils.isBlank(defaultFlow)) {
				throw new BpmnException("BPM_00022",task.getTaskDefinitionKey() + "一步到底任务没有设置默认连线");
				
			}
			List<PvmTransition> oriTransitionList = null;
			if(StringUtils.isNotBlank(defaultFlow)){
				// With several outgoing flows the non-default ones are taken out of the live list,
				// so completion can only leave by the default flow; e.g. f1 (default), f2, f3
				// become just f1.
				if(transitionList.size()>1){
					// 只保留默认连线
					oriTransitionList = new ArrayList<PvmTransition>(transitionList);
					List<PvmTransition> preDelTraList = new ArrayList<PvmTransition>();
					for(PvmTransition pvmTransition : transitionList){
						if(!defaultFlow.equals(pvmTransition.getId())){
							preDelTraList.add(pvmTransition);
						}
					}
					transitionList.removeAll(preDelTraList);
				}
			}
			try {
			// An empty list after filtering gives BPM_00023, e.g. when the default id names none
			// of the node's outgoing flows.
			if(null == transitionList || transitionList.size()==0){
				throw new BpmnException("BPM_00023",task.getTaskDefinitionKey() + "一步到底任务默认连线设置错误");
			}
			// Users linked to the task directly or through groups.
			Set<User> userSet = this.getTaskCandidate(task.getId());
			List<String> userList = new ArrayList<String>();
			// Extension lookup by definition id and task key; null means no configured processors.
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
			// The newest finished task's assignee is passed to processor resolution as the
			// reference user.
			String hisTaskAssignee="";
			if(list!=null && list.size()>0){
				hisTaskAssignee=list.get(0).getAssignee();
			}
			if (bpmnTaskExtend != null) {	
				userList = candidateUsersService.getNodeProcessor(
						bpmnTaskExtend.getProcessor(),
						bpmnTaskExtend.getProcessorExpression(),
						task.getProcessInstanceId(), task.getId(),
						processInstance.getBusinessKey(),
						task.getTaskDefinitionKey(),hisTaskAssignee);
			}
			// Continues when there are link candidates, configured processors, or the task key is
			// "startevent_userTask"; otherwise BPM_00021.
			if (!(((userSet != null) && (userSet.size() > 0)
							|| ((userList != null) && (userList.size() > 0)) || ("startevent_userTask"
							.equals(task.getTaskDefinitionKey()))))) {
				throw new BpmnException("BPM_00021","一步到底没有设置候选人或者候选组");
			} else {
				String canUserId = "";
				// Claimant priority: a linked user, then the first configured processor, then the
				// instance's start user from history.
				if ((userSet != null) && (userSet.size() > 0)) {
					// A HashSet has no defined iteration order, so with several linked users the
					// one picked is not fixed.
					User user = (User) userSet.toArray()[0];
					canUserId = user.getId();
				} else if ((userList != null) && (userList.size() > 0)) {
					canUserId = userList.get(0);
				} else {
					HistoricProcessInstance singleResult = processEngine.getHistoryService()
							.createHistoricProcessInstanceQuery()
							.processInstanceId(processInstance.getId())
							.processInstanceBusinessKey(
									processInstance.getBusinessKey())
							.singleResult();
					canUserId = singleResult.getStartUserId();
				}
				// claim sets the claimant as assignee and complete then moves the instance along
				// the remaining flow.
				taskService.claim(task.getId(), canUserId);
				taskService.complete(task.getId());
			}
			} finally {
				// The activities belong to the deployed definition, so the removed flows are put
				// back even when completion throws.
				if (oriTransitionList != null) {
					transitionList.clear();
					transitionList.addAll(oriTransitionList);
				}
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
		// Collects users linked directly to the task and members of groups linked to it.
		Set<User> users = new HashSet<User>();
		TaskService taskService = processEngine.getTaskService();
		IdentityService identityService = processEngine.getIdentityService();
		List identityLinkList = taskService.getIdentityLinksForTask(taskId);
		if (identityLinkList != null && identityLinkList.size() > 0) {
			for (Iterator iterator = identityLinkList.iterator(); iterator
					.hasNext();) {
				IdentityLink identityLink = (IdentityLink) iterator.next();
				// User links are resolved through the identity service; ids without a user record
				// are skipped.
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
		// singleResult returns null when no user has this id.
		IdentityService identityService = processEngine.getIdentityService();
		return identityService.createUserQuery().userId(userId)
				.singleResult();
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
		// Checks run in order userId, bpmnType, ticketIds and the first failure is returned; e.g.
		// ticketIds "null" gives BPM_0007.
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
		// "".split(",") gives one empty string, so array length alone cannot show missing input;
		// the tests below also compare the raw strings with "".
		String[] groupIdArr = groupIds.split(",");
		String[] userIdArr = userIds.split(",");
		
		
		// Deletion happens before the input check, so isDelete with both strings empty clears the
		// links and still returns BPM_00054.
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
					// Each group id becomes a candidate-group link of the task.
					taskService.addCandidateGroup(taskId, groupId);
				}
			}
			//添加新增的候选人
			if(userIdArr.length > 0 && !("").equals(userIds)){
				for (String userId : userIdArr) {
					// Each user id becomes a candidate-user link of the task.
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

		/**
		 * Moves a task to the destination node on behalf of its current handler, then gives the
		 * new task candidate users; the task type written on it follows the jump reason passed in
		 * the variables.
		 */
		@Override
		public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(BpmnExecutionInfo bpmnExecutionInfo, String destinationUsers, String taskId,boolean isDelete) throws BpmnException {
		    
		    ProcessResult<String> pr = new ProcessResult<String>();
		    
		    String taskAssignee = null;
		    
		    // An empty taskId fails with the message placed in the result field rather than the
		    // message field.
		    if("".equals(taskId)){
		    	pr.setSuccess(false);
				pr.setResult("参数：taskId，没有赋值");
				return pr;
		    }
		    
		    TaskQuery runtimeTaskQuery = processEngine.getTaskService().createTaskQuery().taskId(taskId);
		    
		    // With exactly one running task of this id its assignee is read; otherwise
		    // taskAssignee stays null.
		    if(runtimeTaskQuery.count()==1){
		    	Task singleResult = runtimeTaskQuery.singleResult();
		    	taskAssignee = singleResult.getAssignee();
		    }
		    
		    // Proceeds when the task is running and unassigned or assigned to the caller;
		    // otherwise a BpmnException names the task as already handled.
		    if(runtimeTaskQuery.count()>=1&&(bpmnExecutionInfo.getUserId().equals(taskAssignee)||taskAssignee==null||"".equals(taskAssignee))){
		    
		    	List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
				
		    	if (queryResultList.size() == 2) {
		    		// Blank entries are dropped, e.g. "u1,,u2" gives u1 and u2.
		    		String[] userArr = destinationUsers.split(",");
		    		
		    		List<String> user = new ArrayList<String>();
		    		for (String userArrId : userArr) {
		    			if(!"".equals(userArrId)){
		    				user.add(userArrId);
		    			}
		    		}
					ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);
					ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
					
					// An unknown destination key gives BPM_00041 before anything is changed.
					if (destinationActivity == null) {
						pr.setSuccess(false);
						pr.setCode("BPM_00041");
						pr.setMessage("传参错误");
						return pr;
					}

					ProcessInstance processInstance = (ProcessInstance)queryResultList.get(1);
					TaskService taskService = processEngine.getTaskService();
					String preTaskId = "";
					Task currentTask = null;
					
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("bpmnFreeChangeVariable", true);
					unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
					String returnedTaskReason = "";
					// processJumpTaskReason is taken out of the map so it is not stored as a
					// variable; it picks the jump's event name and the task type written later.
					if(param.containsKey("processJumpTaskReason")){
					    returnedTaskReason = (String) param.get("processJumpTaskReason");
					    param.remove("processJumpTaskReason");
					}
					
					if ("".equals(taskId) || taskId.length() == 0) {
						List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
						for (Task task : taskList) {
							preTaskId = task.getId();
							taskService.setVariablesLocal(task.getId(), param);
							if(param.containsKey("bpmnComment")){
								String message = String.valueOf(param.get("bpmnComment"));
								taskService.addComment(taskId, task.getProcessInstanceId(), null, message);
								param.remove("bpmnComment");
							}
							
							/**前后节点判断，是否相同**/
							
							TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
							ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());	
							if(currentActivity.equals(destinationActivity)&&!BpmnService.WORK_FLOW_ADMIN.equals(bpmnExecutionInfo.getUserId())){
								List<IdentityLink> identityLinksForTask = processEngine.getTaskService().getIdentityLinksForTask(preTaskId);
								if(identityLinksForTask!=null&&identityLinksForTask.size()>0){
									for(IdentityLink identityLink:identityLinksForTask){
										if(!bpmnExecutionInfo.getUserId().equals(identityLink.getUserId())&&!user.contains(identityLink.getUserId())){
											user.add(identityLink.getUserId());
										}
									}
								}
							}
							
							taskService.setAssignee(task.getId(),bpmnExecutionInfo.getUserId());
							CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
							
							if(!"".equals(returnedTaskReason)){
								commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param,currentActivity, returnedTaskReason) );
							}else{
								commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param,currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE) );
							}
							
							currentTask = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(destinationActivity.getId()).singleResult();
							
							if(isDelete){
								bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
								bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
							}
							
							for(String userId:user){
								taskService.addCandidateUser(currentTask.getId(), userId);
							}
							if(currentTask!=null){
								taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
								taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
							}
						
						}
					}else {
						

						preTaskId = taskId;
						Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
						
						String processInstanceId = task.getProcessInstanceId();
						
						// Variables are stored locally on the task being left.
						taskService.setVariablesLocal(task.getId(), param);
						// bpmnComment becomes a task comment and is removed from the map so it is
						// not passed on to the jump.
						if(param.containsKey("bpmnComment")){
							String message = String.valueOf(param.get("bpmnComment"));
							taskService.addComment(taskId, task.getProcessInstanceId(), null, message);
							param.remove("bpmnComment");
						}

						
						String executionId = task.getExecutionId();
						TaskServiceImpl taskServiceImpl = (TaskServiceImpl) processEngine.getTaskService();
						ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
						
						// When a non-admin jumps a task back to its own node, users linked to the
						// old task, other than the caller, are carried over as candidates of the
						// new one.
						if(currentActivity.equals(destinationActivity)&&!BpmnService.WORK_FLOW_ADMIN.equals(bpmnExecutionInfo.getUserId())){
							List<IdentityLink> identityLinksForTask = processEngine
									.getTaskService().getIdentityLinksForTask(taskId);
							if(identityLinksForTask!=null&&identityLinksForTask.size()>0){
								for(IdentityLink identityLink:identityLinksForTask){
									if(!bpmnExecutionInfo.getUserId().equals(identityLink.getUserId())&&!user.contains(identityLink.getUserId())){
										user.add(identityLink.getUserId());
									}
								}
							}
						}

						taskService.setAssignee(task.getId(),bpmnExecutionInfo.getUserId());
						CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
						
						// A supplied reason becomes the jump's event name; otherwise
						// EVENTNAME_COMPLETE.
						if(!"".equals(returnedTaskReason)){
							commandExecutor.execute(new JumpTaskCmd(executionId, destinationActivity, param,currentActivity, returnedTaskReason) );
						}else{
							commandExecutor.execute(new JumpTaskCmd(executionId, destinationActivity, param,currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE) );
						}
						
						// A destination id starting with "endevent" creates no new task, so
						// candidate and type handling is skipped.
						if (!destinationActivity.getId().startsWith("endevent")) {
							
							/**开始节点对应的用户任务为 startevent_userTask**/
							String destinationActivityId = destinationActivity.getId();
							// Ids starting with "startevent" are looked up under the task key
							// "startevent_userTask".
							if(destinationActivityId.startsWith("startevent")){
								destinationActivityId ="startevent_userTask";
							}
							
							// The new task is found on the same execution at the destination key.
							currentTask = taskService.createTaskQuery().executionId(executionId).taskDefinitionKey(destinationActivityId).singleResult();
							
							
							
							Map<String, Object> var = new HashMap<String, Object>();
							// task_type_001 by reason: returned gives "3", runtime supplement "5",
							// history supplement "6", no reason "2"; other reasons write nothing.
							if(JumpTaskCmd.EVENTNAME_TO_BE_RETURNED.equals(returnedTaskReason)){
								var.put("task_type_001", "3");
							}else if(JumpTaskCmd.EVENTNAME_TO_BE_RU_SUPPLEMENT.equals(returnedTaskReason)){
								var.put("task_type_001", "5");
								// For runtime supplements, ru_supplement_<new task id> stores
								// "<source task key>,<caller>".
								var.put("ru_supplement_" + currentTask.getId(),task.getTaskDefinitionKey() + "," + bpmnExecutionInfo.getUserId());
							}else if(JumpTaskCmd.EVENTNAME_TO_BE_HI_SUPPLEMENT.equals(returnedTaskReason)){
								var.put("task_type_001", "6");
							}else if("".equals(returnedTaskReason)){
								var.put("task_type_001", "2");
							}
							taskService.setVariablesLocal(currentTask.getId(), var);
							
							// With isDelete the new task's current and historic identity rows are
							// removed before the new candidates are added.
							if(isDelete){
								bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
								bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
							}
							
							for(String userId:user){
								taskService.addCandidateUser(currentTask.getId(), userId);
							}
							if(currentTask!=null){
								// The candidate and free-move variables are removed from the new
								// task.
								taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
								taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
							}
						}
						// Reason "01", compared case-insensitively, also gives candidates to the
						// task on the instance's root execution.
						if(returnedTaskReason.equalsIgnoreCase("01")){
							// Querying by an execution id equal to the instance id finds tasks
							// that run on the root execution.
							List<Task> list = taskService.createTaskQuery().executionId(processInstanceId).list();
							if(list.size()>0){
								Task mainTask = list.get(0);
								BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
								bpmnTaskExtend.setProcessDefinitionId(mainTask.getProcessDefinitionId());
								// The extension is looked up under the destination's parent scope
								// id, e.g. the subprocess that contains the destination.
								bpmnTaskExtend.setTaskKey(destinationActivity.getParent().getId());
								bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
								if(null != bpmnTaskExtend && bpmnTaskExtend.isToBeAllUser()){
									// When the parent's extension asks for all users, the
									// candidate string from the service is split and each id
									// added; otherwise the caller alone is added.
									String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(mainTask.getProcessDefinitionId(), mainTask.getProcessInstanceId(), preTaskId, null,bpmnExecutionInfo.getTicketId(), mainTask.getTaskDefinitionKey(), false);
									for(int i=0;i<userStr.split(",").length;i++){
										taskService.addCandidateUser(mainTask.getId(),userStr.split(",")[i]);
									}
								}else{
									taskService.addCandidateUser(mainTask.getId(), bpmnExecutionInfo.getUserId());
								}
							}
						}
					}

					Map<String,Object> map = new HashMap<String,Object>();
				    // The historic row of the task that was left gets the caller and the current
				    // time as end time.
				    map.put("taskId", preTaskId); 
					map.put("assignee", bpmnExecutionInfo.getUserId()); 
					map.put("endTime", new Date());
				    bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
				    if(currentTask!=null){
				    	// The result holds the new task's id when one was created.
				    	pr.setResult(currentTask.getId());
				    }
				    pr.setSuccess(true);
					pr.setMessage("流程实例流转成功");
	
				} else {
					pr.setSuccess(false);
					pr.setMessage("迁移失败：无法找到目标节点");
					pr.setCode("BPM_00011");
				}
		    }else{
		    	// Thrown when the task is no longer running or belongs to someone else; the
		    	// message uses the historic task's name.
		    	HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		    	throw new BpmnException("","任务：" + singleResult.getName() + ",已经被处理！");
		    }
			
			return pr;
		}	
		
		/**
		 * Closes the subprocess that holds the given task by jumping it to that subprocess's end
		 * event, then assigns candidates to the open tasks left in the instance.
		 */
		@Override
		public ProcessResult<String> finishSubProcessProcessInstance(String bpmnType, String ticketId, String userId, String taskId,String variable)  throws BpmnException {
			ProcessResult<String> pr = new ProcessResult<String>();

             TaskService taskService  = processEngine.getTaskService();
             RepositoryService repositoryService = processEngine.getRepositoryService();
             RuntimeService runtimeService = processEngine.getRuntimeService();
             HistoryService historyService = processEngine.getHistoryService();
             TaskQuery taskQuery = taskService.createTaskQuery()
				 .taskId(taskId);
			 // A missing running task gives BPM_00041.
			 if(taskQuery.count()>0){
				 Task task = taskQuery.singleResult();
				 // A task whose execution differs from the instance runs in a child execution,
				 // which this method treats as inside a subprocess.
				 if(!task.getExecutionId().equals(task.getProcessInstanceId())){
					/*is a sub process*/

					 RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
					 ProcessDefinitionEntity pde = (ProcessDefinitionEntity)repositoryServiceImpl.getDeployedProcessDefinition(task.getProcessDefinitionId());
					 List<ActivityImpl> activities = pde.getActivities();
					 // Only top-level subprocesses are searched, and for the one containing the
					 // task each endEvent child leads to one jump call.
					 for (ActivityImpl activityImpl : activities) {
						 if(activityImpl.getProperty("type").equals("subProcess")){
							 String destinationKey = "";
							 List<ActivityImpl> activities2 = activityImpl.getActivities();
							 for (ActivityImpl activityImpl2 : activities2) {
								 if(task.getTaskDefinitionKey().equals(activityImpl2.getId())){
									 for (ActivityImpl activityImpl3 : activities2) {
										 if(activityImpl3.getProperty("type").equals("endEvent")){
											 destinationKey = activityImpl3.getId();

											 BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
											 bpmnExecutionInfo.setBpmnType(bpmnType);
											 bpmnExecutionInfo.setUserId(userId);
											 bpmnExecutionInfo.setTicketId(ticketId);
											 bpmnExecutionInfo.setDestinationKey(destinationKey);
											 bpmnExecutionInfo.setVariable(variable);


											 // The jump gets empty destination users and
											 // isDelete=false, so it adds no candidates itself.
											 pr = changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, "", taskId,false);

											 /* Give the remaining tasks of the process instance candidate users:
											  * earlier assignees of the same task key, or else the configured candidates. */
											 List<Task> tasksList =taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).orderByTaskCreateTime().desc().list();
											 boolean hasHistoryUser = false;
											 for (Task task2 : tasksList) {
												 hasHistoryUser = false;
												 //判断是否为会签用户任务
												 Object coord = runtimeService.getVariable(task2.getExecutionId(), "nrOfCompletedInstances");
												 if(coord == null){
													 //查看是否有历史经办人，如果有则将经办人添加为此任务的候选人，没有则按配置添加候选人
													 List<HistoricTaskInstance> hisTaskInstList =  historyService.createHistoricTaskInstanceQuery().processInstanceId(task2.getProcessInstanceId()).finished().orderByHistoricTaskInstanceEndTime().desc().list();
													 for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
														 if(task2.getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())){
															 hasHistoryUser = true;
															 taskService.addCandidateUser(task2.getId(), historicTaskInstance.getAssignee());
														 }
													 }
													 if(!hasHistoryUser){
														 String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(task2.getProcessDefinitionId(), task2.getProcessInstanceId(), task2.getId(), null,ticketId, task2.getTaskDefinitionKey(), false);
														 // The candidate string is comma-separated and each
														 // id is added.
														 for(int i=0;i<userStr.split(",").length;i++){
															 taskService.addCandidateUser(task2.getId(),userStr.split(",")[i]);
														 }
													 }
												 }

											 }
										}
									 }
									 // Stops after the subprocess containing the task has been
									 // handled.
									 break;
								}
							}
						}
					}
				}else{
					// A task on the root execution gives BPM_00042.
					pr.setSuccess(false);
					pr.setCode("BPM_00042");
					pr.setMessage("没有子流程实例，不能办结");
				}
			 }else{
				 pr.setSuccess(false);
				 pr.setCode("BPM_00041");
				 pr.setMessage("传参错误");
			 }
			return pr;
		}

	/**
	 * 流程终结 生命周期的终点 
	 */
	@Override
	public ProcessResult<String> finishProcessProcessInstance(String bpmnType, String ticketId, String userId, String taskId) {
		// Finishes the ticket from the given task: inside a subprocess it jumps to that
		// subprocess's end event; on the root execution it ends the process.
		ProcessResult<String> pr=new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService = processEngine.getRuntimeService();
		HistoryService historyService = processEngine.getHistoryService();
		
		TaskQuery taskQuery = taskService.createTaskQuery().taskId(taskId);
		if(taskQuery.count()>0){
			Task task = taskQuery.singleResult();
			// Same subprocess handling as finishSubProcessProcessInstance, except that jump
			// failures are printed and the loop carries on.
			if (!task.getExecutionId().equals(task.getProcessInstanceId())) {//子流程中
				RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
				ProcessDefinitionEntity pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(task.getProcessDefinitionId());
				List<ActivityImpl> activities = pde.getActivities();
				for (ActivityImpl activityImpl : activities) {
					if(activityImpl.getProperty("type").equals("subProcess")){
						String destinationKey= "";
						List<ActivityImpl> activities2 = activityImpl.getActivities();
						for (ActivityImpl activityImpl2 : activities2) {
							if(task.getTaskDefinitionKey().equals(activityImpl2.getId())){
								for (ActivityImpl activityImpl3 : activities2) {
									if(activityImpl3.getProperty("type").equals("endEvent")){
										destinationKey=activityImpl3.getId();
										BpmnExecutionInfo bpmnExecutionInfo = new BpmnExecutionInfo();
										bpmnExecutionInfo.setBpmnType(bpmnType);
										bpmnExecutionInfo.setUserId(userId);
										bpmnExecutionInfo.setTicketId(ticketId);
										bpmnExecutionInfo.setDestinationKey(destinationKey);
										try {
											// A BpmnException from the jump is printed and
											// swallowed; pr keeps its previous value.
											pr=this.changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, "", taskId,false);
										} catch (BpmnException e) {
											e.printStackTrace();
										}
										List<Task> tasksList = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).orderByTaskCreateTime().desc().list();		
										for (Task task2 : tasksList) {
											boolean hasHistoryUser=false; 
											
											if(runtimeService.getVariable(task2.getExecutionId(), "nrOfCompletedInstances")==null){
												List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery().processInstanceId(task2.getProcessInstanceId())
													.finished().orderByHistoricTaskInstanceEndTime().desc().list();
											
												for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
													if(task2.getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())){
														hasHistoryUser=true;
														taskService.addCandidateUser(task2.getId(), historicTaskInstance.getAssignee());
													}
												}	
												
												if(!hasHistoryUser){
													String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(task2.getProcessDefinitionId(), task2.getProcessInstanceId(), task2.getId(), null, ticketId, task2.getTaskDefinitionKey(), false);
													for(int i=0;i<userStr.split(",").length;i++){
														taskService.addCandidateUser(task2.getId(), userStr.split(",")[i]);
													}
												}
												// The success message is set inside the
												// non-multi-instance branch, once per handled task.
												pr.setMessage("子流程实例办结成功！");
												pr.setSuccess(true);
											}
										}
									}
								}
							}
						}
					}
				}
				
			}else{
				// handleEnd jumps the task to an end node; its own exceptions are printed, not
				// returned.
				handleEnd(taskId,userId);
				// Waiting countersign rows of the task are closed with an empty comment.
				this.completeWaitingInnerCountersignByTaskId(taskId, "");
				String piId = task.getProcessInstanceId();
				// If tasks remain after the end jump, e.g. open parallel branches, the whole
				// instance is deleted.
				long taskCount = taskService.createTaskQuery().processInstanceId(piId).count();
				try {
					if(taskCount>0){
						runtimeService.deleteProcessInstance(piId, "");
					}
				} catch (Exception e) {
					// A failing delete is reported with the exception's message.
					pr.setSuccess(false);
					pr.setMessage(e.getMessage());
					return pr;
				}
				pr.setSuccess(true);
				pr.setMessage("流程实例办结成功");
			}
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_00041");
			pr.setMessage("传参错误");
		}
		return pr;
	}
	/**
	 * 混合流程(自由流+固定流混合使用) 由这个节点开始变成自由流
	 */
	@Override
	public ProcessResult<String> executeHybridProcessOfFreedomProcess(BpmnExecutionInfo bpmnExecutionInfo, String destinationUsers, String taskId,boolean isDelete) throws BpmnException {
		// Re-creates the task at its own node and gives the new task the listed candidates.
		ProcessResult<String> pr=new ProcessResult<String>();
		String taskAssignee=null;
		TaskQuery runtimeTaskQuery = processEngine.getTaskService().createTaskQuery().taskId(taskId);
		// With exactly one running task of this id its assignee is read.
		if(runtimeTaskQuery.count()==1){//当前任务为待办
			Task singleResult = runtimeTaskQuery.singleResult();
			taskAssignee = singleResult.getAssignee();
		}
		
		// Throws when the task is not running or is held by another user.
		if(runtimeTaskQuery.count()<1||(!bpmnExecutionInfo.getUserId().equals(taskAssignee)&&taskAssignee!=null&&!"".equals(taskAssignee))){//任务已办或已由他人办理
				HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
				throw new BpmnException("","任务："+singleResult.getName()+",已经被处理！");
			
		}else{
			List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
		
			if(queryResultList.size()==2){//流程定义文件查询流程定义成功	
				// Blank entries are dropped from the destination user list.
				String[] userArr = destinationUsers.split(",");
				
					List<String> user = new ArrayList<String>();
					
					//过滤空的候选人
					for (String userArrId : userArr) {
						if(!"".equals(userArrId)){
							user.add(userArrId);
						}
					}
					
					Task currentTask =null;
					String preTaskId = taskId;
					TaskService taskService = processEngine.getTaskService();
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("bpmnFreeChangeVariable", true);
					unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
					ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);
					Task task =  taskService.createTaskQuery().taskId(taskId).singleResult();
					// A non-empty bpmnComment becomes a task comment; it stays in param and is
					// also stored as a local variable.
					if(param.get("bpmnComment")!=null&&!"".equals(param.get("bpmnComment").toString())){
						taskService.addComment(taskId, task.getProcessInstanceId(), param.get("bpmnComment").toString());
					}
					
					ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
					
					taskService.setVariablesLocal(task.getId(), param);
					String executionId = task.getExecutionId();
					TaskServiceImpl taskServiceImpl =(TaskServiceImpl) processEngine.getTaskService();
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
					//跳转回当前节点，重新生成任务
					commandExecutor.execute(new JumpTaskCmd(executionId, currentActivity, param,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
					// The new task is found on the same execution and the same node key.
					currentTask = taskService.createTaskQuery().executionId(executionId).taskDefinitionKey(currentActivity.getId()).singleResult();
					
					// With isDelete, the new task's current and historic identity rows are removed
					// before candidates are added.
					if(isDelete){
						bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
						bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
					}
					for (String userId : user) {
						taskService.addCandidateUser(currentTask.getId(), userId);
					}
			
				if(currentTask!=null){
					taskService.removeVariable(currentTask.getId(), "bpmnCandidateUsers");
					taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
				}
				Map<String, Object> map=new HashMap<String, Object>();
				// The historic row of the left task gets the caller and the current time as end
				// time.
				map.put("taskId", preTaskId);
				map.put("assignee", bpmnExecutionInfo.getUserId());
				map.put("endTime", new Date());
				bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
				pr.setSuccess(true);
				pr.setMessage("流程实例流转成功");
				// The result holds the id of the re-created task.
				pr.setResult(currentTask.getId());
			
		
		}else{
			// BPM_00011 when the definition and instance could not be found.
			pr.setSuccess(false);
			pr.setMessage("迁移失败：无法找到目标节点");
			pr.setCode("BPM_00011");
			return pr;
		}
	}
		return pr;
}

	/** 流程节点迁移方法：将任务跳转到目标节点并设置候选人 */
	@Override
	public ProcessResult<String> freedomBpmnSkip(BpmnExecutionInfo bpmnExecutionInfo,
			String destinationUsers, String taskId) {
		// Moves tasks to the destination and replaces the destination task's candidates with
		// destinationUsers.
		ProcessResult<String> pr=new ProcessResult<String>();
		List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
		if(queryResultList.size()==2){//流程定义文件查询流程定义成功
				ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) queryResultList.get(0);

				ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());//目标节点
				ProcessInstance processInstance = (ProcessInstance) queryResultList.get(1);
				
				TaskService taskService = processEngine.getTaskService();
				String preTaskId=		"";
				
				Task currentTask =null;
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("bpmnFreeChangeVariable", true);
				unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);

			// With a taskId only that task moves; otherwise every open task of the instance moves.
			if(!"".equals(taskId)&&taskId.length()!=0){
				preTaskId = taskId;
				Task task =  taskService.createTaskQuery().taskId(taskId).singleResult();
				taskService.setVariables(task.getId(), param);
				taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
				String executionId = task.getExecutionId();
				TaskServiceImpl taskServiceImpl =(TaskServiceImpl) processEngine.getTaskService();
				ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
				CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
				commandExecutor.execute(new JumpTaskCmd(executionId, destinationActivity, param,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
				currentTask = taskService.createTaskQuery().executionId(executionId).taskDefinitionKey(destinationActivity.getId()).singleResult();
				// The destination task's current and historic identity rows are deleted every
				// time, before destinationUsers are added.
				bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
				bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
				String[] user = destinationUsers.split(",");
				for (String userId : user) {
					taskService.addCandidateUser(currentTask.getId(), userId);
				}
				if(currentTask!=null){
					taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
				}				
			}else{
				List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
				for (Task task : taskList) {
					preTaskId = task.getId();
					taskService.setVariables(task.getId(), param);
					// In the all-tasks path the caller is also made a candidate of each task
					// before being set as assignee.
					taskService.addCandidateUser(task.getId(), bpmnExecutionInfo.getUserId());
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					TaskServiceImpl taskServiceImpl =(TaskServiceImpl) processEngine.getTaskService();
					ActivityImpl currentActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
					CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
					commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(), destinationActivity, param,currentActivity,JumpTaskCmd.EVENTNAME_COMPLETE));
					currentTask = taskService.createTaskQuery().executionId(task.getExecutionId()).taskDefinitionKey(destinationActivity.getId()).singleResult();
					bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
					bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
					String[] user = destinationUsers.split(",");
					for (String userId : user) {
						taskService.addCandidateUser(currentTask.getId(), userId);
					}
					if(currentTask!=null){
						taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
					}
				}
			}
			Map<String, Object> map=new HashMap<String, Object>();
			// In the all-tasks path preTaskId is the last task moved, so that is the historic row
			// updated.
			map.put("taskId", preTaskId);
			map.put("endTime", new Date());
			map.put("assignee", bpmnExecutionInfo.getUserId());
			bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
			pr.setSuccess(true);
			pr.setMessage("流程实例流转成功");
			// The result holds the id of the last destination task found.
			pr.setResult(currentTask.getId());
		}else{
			pr.setSuccess(false);
			pr.setMessage("迁移失败：无法找到目标节点");
			pr.setCode("BPM_00011");
			return pr;
		}
		return pr;
	}
	
	/**
	 * Creates one waiting-reading record per user id, describing either a known task or the start
	 * node of the category's definition.
	 */
	@Override
	public ProcessResult<String> createWaitingReading(String ticketId,String taskId,String title,String userIds,String bpmnType,String readingType,String launchUserId) throws BpmnException {
		String taskKey="";
		String taskName="";
		String procDefId="";
		String procInstId="";
		ProcessDefinition pd=null;
		HistoricTaskInstance task=null;
		ActivitiHelper activitiHelper =new ActivitiHelper();
		ProcessResult<String> result=new ProcessResult<String>();
		HistoryService historyService = processEngine.getHistoryService();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		String[] split = userIds.split(",");
        // With a taskId, node and instance details come from the historic task; without one, from
        // the filtered category definition.
        if(!"".equals(taskId)&&taskId!=null){
        	task = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();     
        	taskKey = task.getTaskDefinitionKey();
        	taskName =task.getName();
        	procDefId = task.getProcessDefinitionId();
        	procInstId = task.getProcessInstanceId();
        	
        	
        }else{
			ProcessDefinitionQuery processDefinitionCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
			ProcessDefinitionQuery filterProcessDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType,processDefinitionCategory,bpmnTemplateDefDao);
			// No definition after filtering gives BPM_00060.
			if(filterProcessDefinitionQuery.count()<1){
				result.setCode("BPM_00060");
				result.setMessage("模板处于禁用状态或该流程类型没有流程定义");
				result.setSuccess(false);
				return result;
			}
			pd=filterProcessDefinitionQuery.singleResult();
			procDefId = pd.getId();

			ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(procDefId);
			List<ActivityImpl> activities = pde.getActivities();
			// The last startEvent among top-level activities supplies key and name; procInstId
			// stays empty on this path.
			for (ActivityImpl activityImpl : activities) {
				if("startEvent".equals(activityImpl.getProperty("type"))){
					 taskKey = activityImpl.getId();
					 taskName =(String) activityImpl.getProperty("name");
				}
			} 
        }
        int resultNum=0;
        // One record per user id; the returned count sums what the reading service reports for
        // each insert.
        for (String userId : split) {
        	BpmnReading bpmnReading = new BpmnReading();
        	bpmnReading.setTaskId(taskId);
        	bpmnReading.setTaskKey(taskKey);
        	bpmnReading.setTaskName(taskName);
        	bpmnReading.setProcDefId(procDefId);
        	bpmnReading.setProcInstId(procInstId);
        	bpmnReading.setTicketId(ticketId);
        	bpmnReading.setTitle(title);
        	bpmnReading.setAssignee(userId);
        	bpmnReading.setBpmnType(bpmnType);
        	// Integer.valueOf raises NumberFormatException when readingType is not a number.
        	bpmnReading.setType(Integer.valueOf(readingType));
        	bpmnReading.setCreateTime(new Date());
        	bpmnReading.setLunchUser(launchUserId);
        	int i= bpmnReadingService.addWaitingReading(bpmnReading);
        	resultNum+=i;
		}

        result.setResult(resultNum+"");
        result.setSuccess(true);
		return result;
	}
	/**
	 * Creates waiting and historic countersign rows for users not yet in a waiting row for this
	 * task and instance.
	 */
	@Override
	public ProcessResult<String> createWaitingInnerCountersign(String taskId, String pId, String userIds,String lunchUserId) {
		ProcessResult<String> result=new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		Map<String, Object> pram =new HashMap<String, Object>();
		pram.put("pId", pId);
		pram.put("taskId", taskId);
		//查出已经创建的会签数据
		List<BpmnCountersign> list = bpmnCountersignDao.selectWaitingInnerCountersignByPid(pram);
		List<String> userList=new ArrayList<String>();
		for (BpmnCountersign bpmnCountersign : list) {
			userList.add(bpmnCountersign.getAssignee());
		}
		String[] split = userIds.split(",");
		//设置每个人的状态
		int resultNum=0;
		// One batch number for all rows created by this call; each row also gets its own random
		// id.
		String batchNo = UUID.randomUUID().toString().replace("-", "");
		for (String userId : split) {
			if(!userList.contains(userId)){
				// Writes task_type_001_<taskId>_<userId> = "7" locally on the task, the key
				// queryWaittingTaskTypeByTaskIdAndUserId reads back.
				taskService.setVariableLocal(taskId,"task_type_001_"+taskId+"_"+userId, "7");
				BpmnCountersign bpmnCountersign =new BpmnCountersign();
				String id = UUID.randomUUID().toString().replace("-", "");
				bpmnCountersign.setId(id);
				bpmnCountersign.setpId(pId);
				bpmnCountersign.setStartTime(new Date());
				bpmnCountersign.setAssignee(userId);
				bpmnCountersign.setStartUserId(lunchUserId);
				bpmnCountersign.setTaskId(taskId);
				bpmnCountersign.setBactchNo(batchNo);
				// The count sums the waiting-row inserts; the historic insert is not counted.
				int i = bpmnCountersignDao.createWaitingInnerCountersign(bpmnCountersign);
				bpmnCountersignDao.createHiInnerCountersign(bpmnCountersign);
				resultNum+=i;
			}
		}
		result.setResult(resultNum+"");
		result.setSuccess(true);
		return result;
	}

	/**
	 * 完成内部会签审批
	 */
	@Override
	public ProcessResult<String> completeWaitingInnerCountersign(String id,String comment){
		ProcessResult<String> pr = new ProcessResult<String>();
		BpmnCountersign bpmnCountersign = new BpmnCountersign();
		bpmnCountersign.setId(id);
		bpmnCountersign.setComment(comment);
		bpmnCountersign.setEndTime(new Date());
		try {
			// The historic row is closed with comment and end time before the waiting row is
			// deleted; an exception gives a failure result.
			bpmnCountersignDao.updateHiInnerCountersignById(bpmnCountersign);
			bpmnCountersignDao.deleteWaitingInnerCountersign(id);
		} catch (Exception e) {
			pr.setSuccess(false);
			pr.setResult("完成内部会签任务失败！");
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
	
	@Override
	public ProcessResult<String> completeWaitingInnerCountersignByTaskId(
			String taskId, String comment) {
		ProcessResult<String> pr = new ProcessResult<String>();
		BpmnCountersign bpmnCountersign = new BpmnCountersign();
		bpmnCountersign.setTaskId(taskId);
		bpmnCountersign.setComment(comment);
		bpmnCountersign.setEndTime(new Date());
		try {
			// Same as completeWaitingInnerCountersign but for every row of the task; failures
			// report BPM_00043.
			bpmnCountersignDao.updateHiInnerCountersignByTaskId(bpmnCountersign);
			bpmnCountersignDao.deleteWaitingInnerCountersignByTaskId(taskId);
		} catch (Exception e) {
			pr.setSuccess(false);
			pr.setCode("BPM_00043");
			pr.setResult("完成内部会签任务失败");
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
	
	/**
	 * 按用户查找处于内部会签等待的任务
	 */
	@Override
	public List<BpmnCountersign> selectWaitingInnerCountersignByUid(
			Map<String,Object> param){	
		
		return  bpmnCountersignDao.selectWaitingInnerCountersignByUid(param);
	}
	/**
	 * 
	 * 按流程实例查找处于内部会签等待的任务
	 * @param param
	 * @return
	 */
	@Override
	public List<BpmnCountersign> selectWaitingInnerCountersignByPid(
			Map<String,Object> param){	
		
		return  bpmnCountersignDao.selectWaitingInnerCountersignByPid(param);
	}

	/**
	 * 转发内部会签的节点的等待任务
	 */
	@Override
	public ProcessResult<String> transformWaitingInnerCountersign(String id,String userIds,String lunchUserId,String comment) {
		ProcessResult<String> result = new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		// The waiting row is read before completion, because completing it deletes that row.
		BpmnCountersign countersign =	bpmnCountersignDao.selectWaitingInnerCountersignById(id);		
		//完成转发之前的等待会签任务
		completeWaitingInnerCountersign(id,comment);
		String[] split = userIds.split(",");
		int resultNum = 0;
		for (String userId : split) {
			//设置内部会签标记
			taskService.setVariableLocal(countersign.getTaskId(), "task_type_001_" +countersign.getTaskId() + "_" +userId,"7");
			//创建新的等待的会签任务
			BpmnCountersign bpmnCountersign = new BpmnCountersign();
			bpmnCountersign.setId(UUID.randomUUID().toString().replace("-", ""));
			bpmnCountersign.setpId(countersign.getpId());
			bpmnCountersign.setStartTime(new Date());
			bpmnCountersign.setAssignee(userId);
			bpmnCountersign.setStartUserId(lunchUserId);
			bpmnCountersign.setTaskId(countersign.getTaskId());
			// The forwarded rows keep the batch number of the row being forwarded; existing
			// assignees are not filtered as they are on creation.
			bpmnCountersign.setBactchNo(countersign.getBactchNo());
			int i = bpmnCountersignDao.createWaitingInnerCountersign(bpmnCountersign);
			//创建历史的会签任务
			bpmnCountersignDao.createHiInnerCountersign(bpmnCountersign);
			resultNum += i;
		}
		result.setResult(resultNum + "");
		result.setSuccess(true);
		return result;
	}
	
	/**
	 * 根据taskId和转发人查找出该任务的发起或转发结果信息
	 * @param taskId
	 * @param userId 转发人
	 * @return
	 */
	@Override
	public List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndStartUserId(String taskId, String userId) {
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("taskId",taskId);
		param.put("startUserId",userId);
		return bpmnCountersignDao.selectHiInnerCountersignByTaskIdAndStartUserId( param);
	}

	/**
	 * 根据taskId和接收人, 查询该任务的类型
	 * 默认返回0
	 */
	@Override
	public ProcessResult<String> queryWaittingTaskTypeByTaskIdAndUserId(
			Map<String, Object> param) {
		// Returns the countersign type stored for this user on the task, else the task's own
		// task_type_001, else "0".
		ProcessResult<String> pr = new ProcessResult<String>();
		TaskService taskService = processEngine.getTaskService();
		String taskTypeValue = "";
		
		String taskId = (String)param.get("taskId");
		String userId = (String)param.get("userId");
		
		// E.g. task 101 and user u1 give the key "task_type_001_101_u1".
		String innerCountersignTaskTypeKey = "task_type_001_" + taskId + "_" + userId;
		Map<String, Object> variablesLocalMap = taskService.getVariablesLocal(taskId);
		if (variablesLocalMap != null) {
			Set<String> keySet = variablesLocalMap.keySet();
			for (String waittingTaskTypeKey : keySet) {
				//查询出当前得流程中该接收人是否存在会签得类型值
				if (innerCountersignTaskTypeKey.equals(waittingTaskTypeKey)) {
					taskTypeValue = (String)variablesLocalMap.get(waittingTaskTypeKey);
					break;
				}
			}
		}
		// Without a per-user entry the task's local task_type_001 is used, and a missing or empty
		// value becomes "0".
		if ("".equals(taskTypeValue )) {
			//查询出该loca Varible的 上级会签记录
			taskTypeValue = (String)taskService.getVariableLocal(taskId, "task_type_001");
			if (StringUtils.isEmpty(taskTypeValue)) {
				taskTypeValue = "0";
			}
			
		}
		pr.setSuccess(true);
		pr.setResult(taskTypeValue);
		return pr;
	}
	
	/**
	 * 根据taskId和流程实例pid查询审批请求记录
	 * @param param
	 * @return
	 */
	@Override
	public List<BpmnCountersign>  selectHiInnerCountersignByTaskIdAndPid(Map<String,Object> param){
		return  bpmnCountersignDao.selectHiInnerCountersignByTaskIdAndPid(param);
	}

	@Override
	public ProcessResult<String> createDelegateDetail(String ticketId,
			String taskId, String userId, String bpmnType, String toUserIds) throws BpmnException {
		// Creates, updates or deletes the delegation detail of this task and user depending on
		// whether one exists and whether toUserIds is empty.
		String taskKey = "";
		String taskName = "";
		String procDefId = "";
		String procInstId = "";
		HistoricTaskInstance task = null;
		ProcessResult<String> result = new ProcessResult<String>();
		HistoryService historyService = processEngine.getHistoryService();
		
		// Task details are read from history, so finished tasks can be used too.
		task = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		
		taskKey = task.getTaskDefinitionKey();
		taskName = task.getName();
		procDefId = task.getProcessDefinitionId();
		procInstId = task.getProcessInstanceId();
		
		BpmnDelegateDetail bpmnDelegateDetail = new BpmnDelegateDetail();
		bpmnDelegateDetail.setTaskId(taskId);
		bpmnDelegateDetail.setUserId(userId);
		try {

			List<BpmnDelegateDetail> list = bpmnDelegateDetailDao.selectDelegateDetailByTaskIdAndUserId(bpmnDelegateDetail);
			// An existing detail is updated with the new target users, or deleted when toUserIds
			// is empty.
			if (null != list && list.size() > 0) {
				if (toUserIds != null && !"".equalsIgnoreCase(toUserIds)) {
					bpmnDelegateDetail.setToUserId(toUserIds);
					bpmnDelegateDetailDao.updateBpmnDelegateDetailByTaskId(bpmnDelegateDetail);
				} else{
					bpmnDelegateDetailDao.deleteBpmnDelegateDetailById(bpmnDelegateDetail);
				}
			}else{
				// Without an existing detail, one is created in waiting status only when target
				// users are given; otherwise nothing is written.
				if (toUserIds != null && !"".equalsIgnoreCase(toUserIds)) {
					BpmnDelegateDetail bdd = new BpmnDelegateDetail();
					
					bdd.setTaskId(taskId);
					bdd.setTaskKey(taskKey);
					bdd.setTaskName(taskName);
					bdd.setProcDefId(procDefId);
					bdd.setProcInstId(procInstId);
					bdd.setTicketId(ticketId);
					bdd.setUserId(userId);
					bdd.setBpmnType(bpmnType);
					bdd.setStatus(BpmnDelegateDetail.TYPE_WAITING_);
					bdd.setCreateTime(new Date());
					bdd.setToUserId(toUserIds);
					
					bpmnDelegateDetailDao.createBpmnDeletageDetail(bdd);
				}
			}
		} catch (Exception e) {
			// Any DAO exception gives BPM_00044 with the message in the result field.
			result.setSuccess(false);
			result.setCode("BPM_00044");
			result.setResult("添加委托失败！");
			return result;
		}
		result.setSuccess(true);
		return result;
	}

	@Override
	public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndToUserId(
			BpmnDelegateDetail bpmnDelegateDetail) {
		return bpmnDelegateDetailDao.selectDelegateDetailByTaskIdAndToUserId(bpmnDelegateDetail);
	}

	@Override
	public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(
			BpmnDelegateDetail bpmnDelegateDetail) {
		return bpmnDelegateDetailDao.selectDelegateDetailByTaskIdAndUserId(bpmnDelegateDetail);
	}

	@Override
	public int updateBpmnDelegateDetailStatusByTaskId(
			BpmnDelegateDetail bpmnDelegateDetail) {
		return bpmnDelegateDetailDao.updateBpmnDelegateDetailStatusByTaskId(bpmnDelegateDetail);
	}

	@Override
	public int updateBpmnDelegateDetailByTaskId(
			BpmnDelegateDetail bpmnDelegateDetail){
		return bpmnDelegateDetailDao.updateBpmnDelegateDetailByTaskId(bpmnDelegateDetail);
	}
	
	/**
	 * 根据ticketId让流程实例流转到目标节点,不需要拥有该用户的任务权限
	 * 流程实例有且只能有一个当前节点处于runining状态，
	 * 或者有多个runing状态，但是该节点的Assign是null
	 * @param bpmnExecutionInfo
	 * @param isDelete 是否删除目标节点原有的用户权限
	 * @return 表示本次转发后的任务Id
	 * @throws BpmnException 当不满足以上状态时 抛出异常
	 */
	@Override
	public ProcessResult<String> extractBpmnProcessToDestinationNode(BpmnExecutionInfo bpmnExecutionInfo, boolean isDelete)
			throws BpmnException {
		// Moves the ticket's open tasks to the destination node, makes the caller a candidate, and
		// marks the new task with task_type_001 = "8".
		ProcessResult<String> pr = new ProcessResult<String>();
		String taskAssignee = null;
		
		List<ProcessDefinition> processDefinitions = processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		ProcessInstance currentProcessInstance = null;
		// The first category version with a running instance for the ticket is used.
		for (ProcessDefinition processDefinition : processDefinitions) {
			currentProcessInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if (currentProcessInstance != null ) {
				break;
			}
		}
		
		//判断是否只有一个节点处于runing状态
		TaskQuery runtimeTaskQuery = null;
		if (currentProcessInstance != null) {
			runtimeTaskQuery = processEngine.getTaskService().createTaskQuery().processInstanceId(currentProcessInstance.getId());
		} else {
			// No running instance gives BPM_00011.
			pr.setSuccess(false);
			pr.setMessage("迁移失败：无法找到目标节点");
			pr.setCode("BPM_00011");
			return pr;
		}
		String taskId = "";
		// With one open task its assignee and id are read; with several, taskAssignee stays null
		// and the check below passes.
		if (runtimeTaskQuery.count() == 1) {
			Task singleResult = runtimeTaskQuery.singleResult();
			taskAssignee = singleResult.getAssignee();
			taskId = singleResult.getId();
		}
		
		//流程实例有且只能有一个当前节点处于runing状态，或者有多个runing状态，但是该节点的Assign是null
		if(runtimeTaskQuery.count() >= 1 && (bpmnExecutionInfo.getUserId().equals(taskAssignee) || taskAssignee == null || "".equals(taskAssignee))){//流程只有一个Runing任务,未被领取或当前用户已领取该流程任务
			//查询并验证流程定义和流程实例
			List<Object> queryResultList = queryDefinitionAndInstance(bpmnExecutionInfo);
			if(queryResultList.size() == 2){//初始化流程定义和流程实例成功
				
				// The caller's user id, split on commas, seeds the candidate list of the new task.
				String[] userArr = bpmnExecutionInfo.getUserId().split(",");
				List<String> user = new ArrayList<String>();
				for (String userArrId : userArr) {
					if(!"".equals(userArrId)){
						user.add(userArrId);
					}
				}
				
				//流程定义
				ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity)queryResultList.get(0);
				//查看目标节点是否存在，如果不存在返回失败
				ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
				// An unknown destination gives BPM_00041 before anything changes.
				if(destinationActivity == null){
					pr.setSuccess(false);
					pr.setCode("BPM_00041");
					pr.setMessage("传参错误");
					return pr;
				}
				
				//流程实例
				ProcessInstance processInstance = (ProcessInstance)queryResultList.get(1);
				
				
				TaskService taskService = processEngine.getTaskService();
				
				//获取流程中已有的任务
				String preTaskId = "";
				Task currentTask = null;
				
				Map<String, Object> param = new HashMap<String,Object>();
				//将存在权限的流程进行流转操作
				param.put("bpmnFreeChangeVariable", true);
				//读取流程参数
				unifyService.queryBpmnParam(bpmnExecutionInfo.getVariable(), param);
				//返回给申请人的任务原因
				String returnedTaskReason = "";
				// processJumpTaskReason is removed from the map and chooses the jump's event name.
				if (param.containsKey("processJumpTaskReason")) {
					returnedTaskReason = (String)param.get("processJumpTaskReason");
					param.remove("processJumpTaskReason");
				}

				List<org.activiti.engine.task.Task> taskList = taskService
						.createTaskQuery().processInstanceId(processInstance.getId()).list();//当前用户领取的流程, 如果用户允许过库中有多个相同Runing任务, 那么这里就会有多个值 本次循环执行一次,预设用户只处于一个状态为Runing的节点
				// Each open task is moved; with several, preTaskId and currentTask end up
				// describing the last one.
				for (org.activiti.engine.task.Task task : taskList) {
					preTaskId = task.getId();
					
					taskService.setVariables(task.getId(), param);
					// 进入跳转节点,taskId是将要跳转结束的id
					TaskServiceImpl taskServiceImpl  = (TaskServiceImpl)processEngine.getTaskService();
					// 当前流程图中所在的节点
					ActivityImpl currentActivity = (processDefinitionEntity.findActivity(task.getTaskDefinitionKey()));
					
					// When a non-admin jumps a task back to its own node, users linked to the old
					// task are added as candidates too.
					if(currentActivity.equals(destinationActivity)){
						//记录针对普通用户的服务器端代录操作记录
						if(!BpmnService.WORK_FLOW_ADMIN.equals(bpmnExecutionInfo.getUserId())){
							List<IdentityLink> identityLinksForTask = processEngine.getTaskService().getIdentityLinksForTask(preTaskId);
							
							//获取该节点前相同节点的权限
							if(identityLinksForTask != null && identityLinksForTask.size() > 0){
								for (IdentityLink identityLink: identityLinksForTask) {
									if(!bpmnExecutionInfo.getUserId().equals(identityLink.getUserId())&&!user.contains(identityLink.getUserId())){
										user.add(identityLink.getUserId());		
									}
								}
							}
						}
					}
					
					taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
					// 获取事物
					CommandExecutor commandExecutor = taskServiceImpl.getCommandExecutor();
					//判断任务退回原因是否存在
					if (!"".equals(returnedTaskReason)) {
						commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(),
								destinationActivity, param, currentActivity, returnedTaskReason));
					} else {
						commandExecutor.execute(new JumpTaskCmd(task.getExecutionId(),
								destinationActivity, param, currentActivity, JumpTaskCmd.EVENTNAME_COMPLETE));
					}
					
					// singleResult expects exactly one task at the destination key on this
					// task's execution.
					currentTask = 
							taskService.createTaskQuery().executionId(task.getExecutionId())
							.taskDefinitionKey(destinationActivity.getId()).singleResult();
					
					//是否删除流程节点用户权限
					if (isDelete) {
						// With isDelete the new task's current and historic identity rows are
						// removed before candidates are added.
						bpmnActIdentityLinkEntityDao.deleteIdentityInfoByTaskId(currentTask.getId());
						bpmnActIdentityLinkEntityDao.deleteHisIdentityInfoByTaskId(currentTask.getId());
					}
					for (String userId : user) {
						taskService.addCandidateUser(currentTask.getId(), userId);
					}

					if(currentTask!=null){
						//删除 Free状态 flag ,并重新设置任务类型
						taskService.removeVariable(currentTask.getId(), "bpmnFreeChangeVariable");
						Map<String,Object> var = new HashMap<String, Object>();
						// Type "8" is what the return methods above test for, sending a later
						// return to the most recently finished node.
						var.put("task_type_001", "8");
						taskService.setVariablesLocal(currentTask.getId(), var);
					}
				}
				//变更原流程历史表数据
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("taskId", preTaskId);
				map.put("assignee", bpmnExecutionInfo.getUserId());
				map.put("endTime", new Date());
				// The historic row of the last left task gets the caller and the current time as
				// end time.
				bpmnActIdentityLinkEntityDao.updateHistoricTaskInstanceByTaskId(map);
				pr.setSuccess(true);
				pr.setMessage("流程实例流转成功");
				pr.setResult(currentTask.getId());
			}else{
				pr.setSuccess(false);
				pr.setMessage("迁移失败：无法找到目标节点");
				pr.setCode("BPM_00011");
			}
		}else{//流程不是只有一个Runing任务, 或者当前用户无法领取该流程
			// Thrown when the task is not open or belongs to another user; taskId is empty when
			// several tasks were open.
			HistoricTaskInstance singleResult = processEngine.getHistoryService().createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
			throw new BpmnException("","任务："+singleResult.getName()+",已经被处理！");
		}
		return pr;
	}

	/**
	 * Reports the node a revoke would return to for each ticket, without changing anything.
	 */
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
		// All category versions are listed without the template filter used by the revoke methods.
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
				// The first open task is treated as the current one.
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);// 业务ID下，流程实例中的待办任务
				long ea = System.currentTimeMillis();
				huoqudangqianyonghudaibanrenwu += ea - sa;
				currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());// 当前任务节点
					long sb = System.currentTimeMillis();
					// Tasks assigned to this user, newest end time first, with no delete-reason
					// filter.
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
									// The extension is looked up for each matching predecessor,
									// with no cache.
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
							// The report gives the target node's documentation, id and name.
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
				// No running instance for the ticket gives the BPM_00015 entry.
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
	/**
	 * Reports the node a return would go back to for each ticket, without changing anything.
	 */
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
				// The caller may return when linked to the first open task directly or through a
				// group.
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
				// Return needs the current node's extension flag and the caller's link; unlike
				// batchReturnBpmnTask1 there is no type "8" or gateway handling.
				if(bpmnTaskExtend.isToBeReturned() && isCandidateUserToCurrentTask){// 当前节点配置了可退回且当前用户为候选用户
					currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());
					long sb = System.currentTimeMillis();
					// Finished tasks of any delete reason, newest first; the first with a direct
					// flow into the current node is reported.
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
						// Documentation, id and name of that node form the success entry.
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
				// No running instance gives the BPM_00016 entry.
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
		// The running task's creation time is the reference time for rule-based delegations.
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
			// Rule delegation matching category, user and time; its target ids are appended with a
			// trailing comma.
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
			// Task-level delegation detail for the same user; its targets are appended too.
			bpmnDelegateDetail2 = bpmnDelegateDetailDao.getDelegateDetailByTypeAndUserIdAndTime(bpmnDelegateDetail);
			if(bpmnDelegateDetail2 != null){
				toUserIds = toUserIds + bpmnDelegateDetail2.getToUserId() + ",";
			}
		}
		
		List<String> toUserIdList = new ArrayList<String>();
		// Split, deduplicated through a HashSet and joined again; e.g. "b,a,b," gives a and b in
		// set order, and nothing found gives "".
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
		return bpmnCountersignDao.selectWaitingInnerCountersignByStartUid(param);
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
		    // "end" selects the first top-level activity with no outgoing transitions as the end
		    // node.
		    ActivityImpl endActivity = findActivitiImpl(taskId, "end");
		   
		    // With a target activity the task is moved through turnTransition rather than
		    // completed normally.
		    commitProcess(taskId, null,  endActivity.getId(), userId);
	    } catch (Exception e) {
		    // Exceptions are printed and swallowed, so callers continue after a failed end jump.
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
	    // A null variable map becomes an empty one; a null activity id means a plain completion.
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
		// After clearing, the node's only outgoing flow is this new transition with a random id,
		// so completion leads to the target.
		TransitionImpl newTransition = currActivity.createOutgoingTransition(replace);
	    // 目标节点
	    ActivityImpl pointActivity = findActivitiImpl(taskId, activityId);
	    // 设置新流向的目标节点
		newTransition.setDestination(pointActivity);		
		TaskService taskService = processEngine.getTaskService();
		try {
		// The caller becomes assignee before completion, so history records them as handler.
		taskService.setAssignee(taskId, userId);
	    // 执行转向任务
	    if(variables != null && variables.size()!=0){
	    	// An empty map completes without variables; otherwise with them.
	    	taskService.complete(taskId, variables);
	    } else {
	    	taskService.complete(taskId);
		}
		} finally {
	    // 删除目标节点新流入
	    pointActivity.getIncomingTransitions().remove(newTransition);	    
	    // 还原以前流向
	    restoreTransition(currActivity, oriPvmTransitionList);
		}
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
	    // Copies the live outgoing list before clearing it, so the caller gets the flows back to
	    // restore.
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
		// Clearing drops the temporary transition before the saved flows are added back.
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
		// Throws when no deployed definition is found for the task's definition id.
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
		// Throws when no running task has this id; the cast gives access to the entity type.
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
	    // With a null activity id the task's own node is returned.
	    ProcessDefinitionEntity processDefinition = findProcessDefinitionEntityByTaskId(taskId);
	    // 获取当前活动节点ID
	    if (activityId == null) {
	        activityId = findTaskById(taskId).getTaskDefinitionKey();
	    }	 
	    // 根据流程定义，获取该流程实例的结束节点
	    if (activityId.toUpperCase().equals("END")) {
	        // Matches "END" in any letter case, e.g. "end" or "End"; without a node lacking
	        // outgoing flows the lookup by id below runs.
	        for (ActivityImpl activityImpl : processDefinition.getActivities()) {
	           List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();	
	           if (pvmTransitionList.isEmpty()) {
	                return activityImpl;
	            }
	        }
	    }
	    // 根据节点ID，获取对应的活动节点
	    return ((ProcessDefinitionImpl) processDefinition).findActivity(activityId);	
	}


	@Override
	public ProcessResult<String> changeBpmnToStartTask(BpmnExecutionInfo bpmnExecutionInfo){
		// Sends the ticket back to its start node, making the start user the candidate and acting
		// as the current task's assignee.
		ProcessResult<String> pr = null;
		try{
			RepositoryService repositoryService = processEngine.getRepositoryService();
			List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
			ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
			processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			String processInstaceId = "";
			ProcessInstance processInstance = null;
			// The first category version with a running instance for the ticket is used.
			for(ProcessDefinition processDefinition : processDefinitions){
				processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
				if(processInstance != null){
					processInstaceId = processInstance.getId();
					break;
				}
			}
			//第一个节点
			HistoricProcessInstance historicProcessInstance = processEngine.getHistoryService().createHistoricProcessInstanceQuery().processInstanceId(processInstaceId).singleResult();
		
			// The start user becomes the destination candidate and the start activity id the
			// destination key, mapped to "startevent_userTask" by the jump method.
			String startUserId = historicProcessInstance.getStartUserId();
			String startId = historicProcessInstance.getStartActivityId();
			bpmnExecutionInfo.setDestinationKey(startId);
			//当前待办
			TaskService taskService = processEngine.getTaskService();
			List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstaceId).list();
			String taskId = "";
			// Only the first open task is used: its id and its assignee as acting user.
			for(Task task : taskList){
				taskId = task.getId();
				bpmnExecutionInfo.setUserId(task.getAssignee());
				break;
			}
			// isDelete=true clears the start task's existing identity rows before the start user
			// is added.
			pr = changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(bpmnExecutionInfo, startUserId, taskId, true);
			return pr;
		}catch(Exception e){
			// Exceptions are printed and pr stays null.
			e.printStackTrace();
		}
		return pr;
	}
	
	
	/**
	 * Revoke variant that also handles suspended instances: active ones take the usual revoke
	 * jump, suspended ones are reactivated and their history rows adjusted.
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
		
		// Same parameter checks and codes as the other batch methods.
		ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);//校验参数userId, bpmnType, ticketIds
		if(!pr.isSuccess()) {
			return pr;
		}
		boolean isRevoke = false;
		List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
		
		String[] tickets = ticketIds.split(",");
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
		RuntimeService runtimeService = processEngine.getRuntimeService();
		TaskService taskService = processEngine.getTaskService();
		HistoryService historyService = processEngine.getHistoryService();
		
		ActivitiHelper activitiHelper = new ActivitiHelper();
		ProcessDefinitionQuery processDefinitionQueryByCategory = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		// The category query is narrowed by template settings and then counted.
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		if(processDefinitionQueryByCategory.count() < 1){//校验流程定义(直接返回错误信息)
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		
		ProcessDefinition pdOfEnabledOrLatestVersion = processDefinitionQueryByCategory.singleResult();
		ProcessDefinitionEntity pdeOfEnabledOrLatestVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pdOfEnabledOrLatestVersion.getId());
		
		ProcessInstanceQuery piQueryByProcessDefinitionKey = runtimeService.createProcessInstanceQuery().processDefinitionKey(pdOfEnabledOrLatestVersion.getKey());
		ProcessInstance pi = null;//当前同一个流程定义 所有流程实例
		ProcessDefinitionEntity pde = null;//当前流程实例的 流程定义
		ProcessDefinitionEntity pdeOfDisableAndOldVersion = null;//连续相同 的禁用或非最新版本 流程定义
		
		// Shared across tickets; the cache check in the loop reuses the last lookup when
		// definition and predecessor key match.
		BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();

		List<String> taskIds = new ArrayList<String>();
		List<Map<String, Object>> listMap = new ArrayList<Map<String,Object>>();
		
		for(String ticketId : tickets){//循环流程id
			isRevoke = false;
			
			BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();

			pi = piQueryByProcessDefinitionKey.processInstanceBusinessKey(ticketId).singleResult();
			// Only active instances go through the jump path; suspended ones take the branch
			// further down.
			if(pi != null && !pi.isSuspended()){//当前流程实例 非挂起状态
				
				if(pi.getProcessDefinitionId().equals(pdeOfEnabledOrLatestVersion.getId())){//从最新版本 已部署的流程定义 获取 当前流程实例的 流程定义
					pde = pdeOfEnabledOrLatestVersion;
				}else{//从历史版本 已部署的流程定义 获取 当前流程实例的 流程定义(连续查询 相同流程版本 只get一次)
					// The old-version entity is reloaded only when the cache is empty or holds
					// another definition.
					if(pdeOfDisableAndOldVersion == null || (pdeOfDisableAndOldVersion != null && !pi.getProcessDefinitionId().equals(pdeOfDisableAndOldVersion.getId()))){
						pdeOfDisableAndOldVersion = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pi.getProcessDefinitionId());
					}
					pde = pdeOfDisableAndOldVersion;
				}
				
				ActivityImpl currentTaskActivityImpl = null;
				ActivityImpl historyTaskActivityImpl = null;
				//当前节点的任务
				long sa =System.currentTimeMillis();
				
				// The first open task is treated as the current one.
				Task currentTask = taskService.createTaskQuery().processInstanceId(pi.getId()).list().get(0);//如果当前任务未挂起 获取任务
				long ea = System.currentTimeMillis();
				huoqudangqianyonghudedaiban = huoqudangqianyonghudedaiban+(ea-sa);
				
				currentTaskActivityImpl = pde.findActivity(currentTask.getTaskDefinitionKey());//当前任务的 任务节点
				
				//查询历史任务
				long sb =System.currentTimeMillis();
				// Completed tasks this user handled, newest first.
				List<HistoricTaskInstance> historyTaskList = historyService.createHistoricTaskInstanceQuery().processInstanceId(pi.getId()).taskAssignee(userId).taskDeleteReason("completed").orderByHistoricTaskInstanceEndTime().desc().list();
				long eb = System.currentTimeMillis();
				huoqulishirenwu = huoqulishirenwu+(eb-sb);
				if(historyTaskList != null && !historyTaskList.isEmpty()){
					
					List<PvmTransition> incomingTransitions = currentTaskActivityImpl.getIncomingTransitions();
					
					// The label lets the first permitted predecessor break out of both loops at
					// once.
					TASK:
						for(HistoricTaskInstance historicTaskInstance : historyTaskList){ //循环历史任务
							for(PvmTransition pvmTransition : incomingTransitions){//获取当前任务节点的所有前置节点（只要有一个前置节点的行为有效 就不考虑其他的）
								if(pvmTransition.getSource().getId().equals(historicTaskInstance.getTaskDefinitionKey())){									
									// A new DAO lookup happens only when definition id or
									// predecessor key differ from the last lookup.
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
					if(historyTaskActivityImpl != null){
						Map<String, Object> variables = new HashMap<String, Object>();
						
						long sc =System.currentTimeMillis();
						unifyService.queryBpmnParam(variable, variables);
						long ec = System.currentTimeMillis();
						jiexiliuchengbianliang = jiexiliuchengbianliang+(ec-sc);
						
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
						taskService.setAssignee(currentTask.getId(), userId);//指定待办任务处理人
						long ef = System.currentTimeMillis();
						dangqianrenwutianjiachuliren = dangqianrenwutianjiachuliren+(ef-sf);
						
						//核心逻辑： 根据目标节点对象跳转
						CommandExecutor cmdExecutor = ((TaskServiceImpl) taskService).getCommandExecutor();
						
						long sg =System.currentTimeMillis();
						// This variant leaves the current node with EVENTNAME_COMPLETE rather than
						// EVENTNAME_TO_REVOKED.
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
						// The last partial group is queued when the ticket being handled equals the
						// final entry of the list; ids still open after the loop are queued there.
						if(ticketId.equals(tickets[tickets.length-1])){
							Map<String, Object> map  = new HashMap<String, Object>();
							map.put("assignee", userId);
							map.put("taskIds", taskIds);
							map.put("endTime", new Date());//完成时间
							listMap.add(map);
							taskIds = new ArrayList<String>();
						}
						//*****************************具体任务撤销后  当前节点的待办任务 结束
						
						long sh =System.currentTimeMillis();
						// The first open task at the target key after the jump is the revoked-to
						// task.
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
							// task_type_001 = "4" goes onto that task as a local variable.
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
							// The revoking user becomes a candidate of the revoked-to task.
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
				
				// The same parameter map, carrying the instance id, goes to each of the four
				// history statements below.
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("userId", "");
				paramMap.put("piId", pi.getProcessInstanceId());
				paramMap.put("endTime", "");
				paramMap.put("deleteReason", "");
				paramMap.put("actId", "");
				
				// The statements run in order; an exception puts its message into pr and adds a
				// BPM_00036 entry, and the code still goes on to read the task.
				try {
					bpmnActHiProcinstDao.updateHiActToPretendFinishProcess(paramMap);
					bpmnActHiProcinstDao.updateHiTaskToPretendFinishProcess(paramMap);
					bpmnActHiProcinstDao.deleteHiActEndEventInfoByPiId(pi.getProcessInstanceId());
					bpmnActHiProcinstDao.updateHiProcInstToCancelPretendFinishProcess(paramMap);
					pr.setSuccess(true);
				} catch (Exception e) {
					pr.setMessage(e.getMessage());
					bpmnBatchCompleteResult.setCode("BPM_00036");
					bpmnBatchCompleteResult.setMessage("执行sql异常");
					resultList.add(bpmnBatchCompleteResult);
					pr.setResult(resultList);
				}

				// The first open task after reactivation is reported as the ticket's current node.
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
			
			// Failure entries are added only for non-blank tickets.
			if(isRevoke){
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
		// Ids left after the last full group are queued so they reach the history update.
		if(!taskIds.isEmpty()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("assignee", userId);
			map.put("taskIds", taskIds);
			map.put("endTime", new Date());
			listMap.add(map);
		}
		
		if(listMap != null && listMap.size()>0) {
			for(Map<String, Object> map : listMap) {
				// One bulk update per map, setting the caller and the map's endTime on the listed
				// historic tasks.
				bpmnActIdentityLinkEntityDao.batchUpdateHistoricTaskInstanceByTaskIds(map);
			}
		}
		
		// Timing sums across all tickets, in milliseconds, printed to standard output.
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
		
		pr.setResult(resultList);
		pr.setSuccess(true);
		return pr;
	}

}
