/*
 * Marks a running process instance as pretend-finished, reverts that state, builds candidate data
 * for the outgoing sequences of a waiting task, and lists the variables of a process category,
 * using the Activiti engine and its own DAOs. The finish and cancel paths share one shape:
 * validate the parameters, check that the category has a deployed definition, load the instance by
 * business key, category and status, take the first matching task, then update the instance and
 * task rows and judge success by the affected row counts. The candidate path walks the deployed
 * definition graph from the waiting task's activity, along the sequence id, to the target
 * activity. It then joins that activity's candidate user and group expressions with users returned
 * by the candidate users service. Outcomes are returned in a ProcessResult, which carries a code
 * on failure.
 */
package com.hq.bpmn.unify.service.impl.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleProcessInstance;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuExecutionDaoSimple;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuTaskDaoSimple;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.service.simple.BpmnTemplateDefSimpleService;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.dao.BpmnVariableDao;
import com.hq.bpmn.unify.service.simple.UnifyServiceSimple;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; the setters below let the dependencies be wired by hand as well as
 * through field injection.
 */
@Service
public class UnifyServiceSimpleImpl implements UnifyServiceSimple {

	@Autowired
	private ProcessEngine processEngine;

	@Autowired
	private BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple;

	@Autowired
	private BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple;

	/**
	 * The qualifier selects the bean named candidateUsersServiceImpl, which Spring needs if more
	 * than one CandidateUsersService bean exists.
	 */
	@Autowired
	@Qualifier("candidateUsersServiceImpl")
	private CandidateUsersService candidateUsersService;

	@Autowired
	private BpmnSequenceExtendDao bpmnSequenceExtendDao;

	@Autowired
	private BpmnTaskExtendDao bpmnTaskExtendDao;

	@Autowired
	private BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService;

	@Autowired
	private BpmnVariableDao bpmnVariableDao;

	/**
	 * Plain setters; each replaces the injected collaborator of the same type.
	 */
	public void setProcessEngine(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	public void setBpmnActRuExecutionDaoSimple(BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple) {
		this.bpmnActRuExecutionDaoSimple = bpmnActRuExecutionDaoSimple;
	}

	public void setBpmnActRuTaskDaoSimple(BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple) {
		this.bpmnActRuTaskDaoSimple = bpmnActRuTaskDaoSimple;
	}

	public void setBpmnSequenceExtendDao(BpmnSequenceExtendDao bpmnSequenceExtendDao) {
		this.bpmnSequenceExtendDao = bpmnSequenceExtendDao;
	}

	public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
		this.bpmnTaskExtendDao = bpmnTaskExtendDao;
	}

	public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
		this.candidateUsersService = candidateUsersService;
	}

	public void setBpmnTemplateDefSimpleService(BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService) {
		this.bpmnTemplateDefSimpleService = bpmnTemplateDefSimpleService;
	}

	public void setBpmnVariableDao(BpmnVariableDao bpmnVariableDao) {
		this.bpmnVariableDao = bpmnVariableDao;
	}

	/**
	 * Marks the running process instance as pretend-finished: the instance gets status 2, the waiting task is
	 * closed as suspended and an end event task record is inserted.
	 */
	@Override
	public ProcessResult<String> pretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		// The user id is required by validateParam and becomes the assignee of the task closed
		// below.
		String userId = bpmnExecutionInfo.getUserId();
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String ticketIds = bpmnExecutionInfo.getTicketId();

		// A failed validation result is returned unchanged, with its own code and message.
		ProcessResult<String> pr = this.validateParam(userId, bpmnType, ticketIds);
		if (!pr.isSuccess()) {
			return pr;
		}

		// A fresh result that starts as failure, so every early return below reports failure
		// unless success is set explicitly.
		pr = new ProcessResult<String>();
		pr.setSuccess(false);
		RepositoryService repositoryService = processEngine.getRepositoryService();

		// deployed definitions of this category, newest version first
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).orderByProcessDefinitionVersion().desc()
				.list();

		// The definition list serves only as an existence check for the category; the definition
		// actually read later comes from the instance row.
		if (pdList == null || pdList.size() <= 0) {
			pr.setCode("BPM_00029");
			pr.setResult("\u6d41\u7a0b\u7c7b\u578b\u65e0\u90e8\u7f72\u7684\u6d41\u7a0b\u6a21\u677f");
			return pr;

		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("businessKey", ticketIds);
			map.put("bpmnType", bpmnType);
			map.put("procStatus", 0); // running instances only

			// Instances are matched by business key, category and status; when several match, only
			// the first is handled.
			List<BpmnSimpleProcessInstance> instanceList = bpmnActRuExecutionDaoSimple.queryProcessInstance(map);
			if (instanceList == null || instanceList.size() <= 0) {
				pr.setCode("BPM_00035");
				pr.setResult("\u65e0\u8fd0\u884c\u7684\u6d41\u7a0b\u5b9e\u4f8b");
				return pr;
			} else {
				BpmnSimpleProcessInstance bpmnSimpleProcessInstance = instanceList.get(0);

				Map<String, Object> bpmnSimpleProcessInstanceMap = new HashMap<String, Object>();
				// One timestamp is shared as the instance end time; the task and end event records
				// take their own times below.
				Date date = new Date();
				bpmnSimpleProcessInstanceMap.put("id", bpmnSimpleProcessInstance.getId());
				bpmnSimpleProcessInstanceMap.put("procStatus", 2); // 2: pretend-finished
				bpmnSimpleProcessInstanceMap.put("endTime", date);
				// The instance update runs only once a waiting task has been found.
				int count = 0;
				int count1 = 0;

				Map<String, Object> taskMap = new HashMap<String, Object>();
				taskMap.put("businessKey", ticketIds);
				taskMap.put("bpmnType", bpmnType);
				// The waiting task is looked up by business key and category only; the first row
				// returned is the one that gets closed.
				List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryWaitingTask(taskMap);
				if (taskList != null && taskList.size() > 0) {
					BpmnSimpleTask bpmnSimpleTask = taskList.get(0);

					// The instance row is updated before the task row, and both counts feed the
					// final check, so an updated instance with an unchanged task still yields a
					// failure result.
					count = bpmnActRuExecutionDaoSimple.updateByInstanceId(bpmnSimpleProcessInstanceMap);

					// close the waiting task as suspended by the current user
					Date newTaskEndTime = new Date();
					Map<String, Object> taskTempMap = new HashMap<String, Object>();
					taskTempMap.put("id", bpmnSimpleTask.getId());
					taskTempMap.put("deleteReason", "suspended");
					taskTempMap.put("assignee", userId);
					taskTempMap.put("endTime", newTaskEndTime);
					taskTempMap.put("description", "bpmnPretendFinishProcessDescription");
					// The description is set to a fixed key string rather than free text.
					count1 = bpmnActRuTaskDaoSimple.updateByTaskId(taskTempMap);

					// The cast to RepositoryServiceImpl reaches getDeployedProcessDefinition,
					// which exposes the parsed activities; the id comes from the instance row, so
					// the instance's own definition version is used, not the newest one.
					ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
							.getDeployedProcessDefinition(bpmnSimpleProcessInstance.getProcessDefinitionId());
					List<ActivityImpl> activities = pde.getActivities();

					ActivityImpl activityImpl;
					// Activities are scanned in definition order, and the break limits the insert
					// to the first id starting with "endevent". If no id matches, nothing is
					// inserted and the result is unaffected.
					for (Iterator<ActivityImpl> iterator = activities.iterator(); iterator.hasNext();) {
						activityImpl = iterator.next();

						// record a completed task for the first end event of the definition
						if (activityImpl.getId().startsWith("endevent")) {
							Map<String, Object> paramMap = new HashMap<String, Object>();
							// A random UUID with its hyphens removed gives a 32-character hex id.
							paramMap.put("id", UUID.randomUUID().toString().replace("-", ""));
							paramMap.put("procInstId", bpmnSimpleProcessInstance.getId());
							paramMap.put("bpmnType", bpmnSimpleProcessInstance.getProcessDefinitionCategory());
							paramMap.put("businessKey", ticketIds);
							paramMap.put("procDefId", bpmnSimpleProcessInstance.getProcessDefinitionId());
							// prevTaskId links the end event record to the task that was just
							// closed.
							paramMap.put("prevTaskId", bpmnSimpleTask.getId());
							paramMap.put("taskDefKey", activityImpl.getId());
							paramMap.put("hasTaskCandidate", 0);
							paramMap.put("assignee", "");
							paramMap.put("taskType", 6);
							paramMap.put("deleteReason", "completed");
							paramMap.put("createReason", "created");
							// Start and end share one timestamp, so the end event record is
							// created already completed with zero duration.
							Date endEventStartTime = new Date();
							paramMap.put("startTime", endEventStartTime);
							paramMap.put("endTime", endEventStartTime);
							paramMap.put("message", "");
							// The activity's documentation property becomes the description; a
							// missing property gives an empty string.
							Object property = activityImpl.getProperty("documentation");
							if (property != null)
								paramMap.put("description", property.toString());
							else
								paramMap.put("description", "");

							bpmnActRuTaskDaoSimple.insert(paramMap);
							break;
						}
					}
				}
				// Success needs exactly one instance row and one task row updated. The end event
				// insert is not counted. If no waiting task was found, both counts stay 0 and the call
				// reports failure without changing the instance row.
				if (count == 1 && count1 == 1) {
					// On success no code or result is set; callers should check isSuccess only.
					pr.setSuccess(true);

				} else {
					// Failure covers both a missing waiting task and any update that touched zero
					// rows or more than one row.
					pr.setMessage("\u6302\u8d77\u5931\u8d25");
					pr.setCode("BPM_00036");
					pr.setResult("\u6267\u884csql\u5f02\u5e38");
				}
			}
		}
		return pr;
	}

	/**
	 * Reverts a pretend-finished process instance and reopens its suspended task.
	 */
	@Override
	public ProcessResult<String> cancelPretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		// Cancel needs no user id, so validateParamForCancel checks only the category and the
		// ticket id.
		String bpmnType = bpmnExecutionInfo.getBpmnType();
		String ticketIds = bpmnExecutionInfo.getTicketId();

		ProcessResult<String> pr = this.validateParamForCancel(bpmnType, ticketIds);
		if (!pr.isSuccess()) {
			return pr;
		}

		pr = new ProcessResult<String>();
		pr.setSuccess(false);
		RepositoryService repositoryService = processEngine.getRepositoryService();

		// Same existence check as in pretendFinishProcess; the list itself is not read further.
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).orderByProcessDefinitionVersion().desc()
				.list();

		if (pdList == null || pdList.size() <= 0) {
			pr.setCode("BPM_00029");
			pr.setResult("\u6d41\u7a0b\u7c7b\u578b\u65e0\u90e8\u7f72\u7684\u6d41\u7a0b\u6a21\u677f");
			return pr;

		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("businessKey", ticketIds);
			map.put("bpmnType", bpmnType);
			map.put("procStatus", 2); // 2: pretend-finished

			// Only instances in status 2 are found, so cancelling an instance that was never
			// pretend-finished returns BPM_00035.
			List<BpmnSimpleProcessInstance> instanceList = bpmnActRuExecutionDaoSimple.queryProcessInstance(map);
			if (instanceList == null || instanceList.size() <= 0) {
				pr.setCode("BPM_00035");
				pr.setResult("\u65e0\u8fd0\u884c\u7684\u6d41\u7a0b\u5b9e\u4f8b");
				return pr;
			} else {
				BpmnSimpleProcessInstance bpmnSimpleProcessInstance = instanceList.get(0);

				Map<String, Object> bpmnSimpleProcessInstanceMap = new HashMap<String, Object>();
				bpmnSimpleProcessInstanceMap.put("id", bpmnSimpleProcessInstance.getId());
				bpmnSimpleProcessInstanceMap.put("procStatus", 0); // back to running
				// The end time is put explicitly as null; whether the column is cleared depends on
				// how updateByInstanceId treats null values.
				bpmnSimpleProcessInstanceMap.put("endTime", null);
				int count = 0;

				int count1 = 0;

				Map<String, Object> taskMap = new HashMap<String, Object>();
				taskMap.put("businessKey", ticketIds);
				taskMap.put("deleteReason", "suspended");
				taskMap.put("bpmnType", bpmnType);

				// The task is found by the "suspended" delete reason that pretendFinishProcess
				// writes, so both methods must use the same string.
				List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryTaskByDeleteReason(taskMap);
				if (taskList != null && taskList.size() > 0) {
					BpmnSimpleTask bpmnSimpleTask = taskList.get(0);

					count = bpmnActRuExecutionDaoSimple.updateByInstanceId(bpmnSimpleProcessInstanceMap);

					// reopen the suspended task
					Map<String, Object> taskTempMap = new HashMap<String, Object>();
					taskTempMap.put("id", bpmnSimpleTask.getId());
					// Clearing delete reason, assignee and end time reopens the task; the end
					// event record inserted by pretendFinishProcess is not removed here.
					taskTempMap.put("deleteReason", null);
					taskTempMap.put("assignee", null);
					taskTempMap.put("endTime", null);
					count1 = bpmnActRuTaskDaoSimple.updateByTaskId(taskTempMap);

				} else {
					// Only a console line is printed; both counts stay 0, so the check below
					// reports failure.
					System.out.println("\u627e\u4e0d\u5230\u4f2a\u529e\u7ed3\u4efb\u52a1");
				}
				// Both updates must touch exactly one row. If no suspended task is found, both counts
				// stay 0 and failure is returned without changing the instance row.
				if (count == 1 && count1 == 1) {
					pr.setSuccess(true);
				} else {
					pr.setMessage("\u7ed3\u675f\u4f2a\u529e\u7ed3\u5931\u8d25");
					pr.setCode("BPM_00036");
					pr.setResult("\u6267\u884csql\u5f02\u5e38");
				}

			}
		}
		return pr;
	}

	/**
	 * Returns the sequence extensions for the given sequence, filled with the candidates of its target task.
	 */
	@Override
	public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(BpmnExecutionInfo bpmnExecutionInfo,
			BpmnProcess bpmnProcess) {
		ProcessResult<List<BpmnSequenceExtend>> pr = new ProcessResult<List<BpmnSequenceExtend>>();

		// The id of bpmnProcess is used as the sequence key, both for this lookup and later as the
		// outgoing transition id.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("processDefinitionId", bpmnProcess.getProcessDefinitionId());
		paramMap.put("sequenceKey", bpmnProcess.getId());
		List<BpmnSequenceExtend> sequenceExtends = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndKey(paramMap);

		Map<String, Object> taskMap = new HashMap<String, Object>();
		taskMap.put("businessKey", bpmnExecutionInfo.getTicketId());
		taskMap.put("bpmnType", bpmnExecutionInfo.getBpmnType());
		// The waiting task supplies the task key from which the target of the sequence is
		// resolved.
		List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryWaitingTask(taskMap);
		BpmnSimpleTask tempTask = null;
		if (taskList != null && taskList.size() > 0) {
			tempTask = taskList.get(0);
			String taskKey = tempTask.getTaskDefinitionKey();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("processDefinitionId", bpmnProcess.getProcessDefinitionId());
			map.put("taskKey", taskKey);
			// The task extension is read once and applied to every sequence extension in the loop.
			BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);

			for (BpmnSequenceExtend bpmnSequenceExtend : sequenceExtends) {
				// carry the current task's all-user setting over to the sequence
				if (bpmnTaskExtend != null) {
					boolean isEnabledAllUser = bpmnTaskExtend.isEnabledAllUser();
					bpmnSequenceExtend.setEnabledAllUser(isEnabledAllUser);

				}
				// queryCandidate changes each extension in place, so the list set as the result
				// already holds the filled-in candidates.
				queryCandidate(bpmnSequenceExtend, bpmnProcess, bpmnExecutionInfo.getTicketId(), taskKey);
			}
			pr.setResult(sequenceExtends);
			pr.setSuccess(true);
		} else {

			// Without a waiting task the sequence extensions are not returned and the result stays
			// null.
			System.out.println("\u5f85\u529e\u4efb\u52a1\u4e3anull");
			pr.setCode("BPM_00100");
			pr.setMessage("\u5f85\u529e\u4efb\u52a1\u4e3anull");
			pr.setSuccess(false);
		}

		return pr;
	}

	/**
	 * Returns the variables of the current process definition of the given category.
	 */
	@Override
	public ProcessResult<List<BpmnVariable>> queryBpmnVariable(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<List<BpmnVariable>> pr = new ProcessResult<List<BpmnVariable>>();

		ProcessDefinitionEntity processDefinitionEntity = null;
		try {
			// A BpmnException from the lookup is turned into the same BPM_00060 result as a
			// missing definition id.
			processDefinitionEntity = bpmnTemplateDefSimpleService
					.retrieveProcessDefinitionEntity(bpmnExecutionInfo.getBpmnType());
		} catch (BpmnException e) {
			createErrorPr(pr);
			return pr;
		}

		String processDefinitionId = processDefinitionEntity.getId();
		// A definition without an id is treated as not found rather than being passed to the
		// variable query.
		if (processDefinitionId != null) {
			List<BpmnVariable> variables = bpmnVariableDao.selectVariableByProDefId(processDefinitionId);
			pr.setResult(variables);
			pr.setMessage("\u6839\u636e\u7c7b\u522b\u67e5\u8be2\u53c2\u6570\u6c60\u6210\u529f");
			pr.setSuccess(true);
		} else {
			createErrorPr(pr);
		}

		return pr;
	}

	/**
	 * Shared by both failure paths of queryBpmnVariable; it sets code, message and the failure
	 * flag on the given result.
	 */
	private void createErrorPr(ProcessResult<List<BpmnVariable>> pr) {
		pr.setCode("BPM_00060");
		pr.setMessage("\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49");
		pr.setSuccess(false);
	}

	/**
	 * Fills candidates only when the sequence asks for users or groups and its type is "0" or
	 * "countersignSequence"; any other extension is left as it is.
	 */
	private void queryCandidate(BpmnSequenceExtend bpmnSequenceExtend, BpmnProcess bpmnProcess, String ticketId,
			String taskDefinitionKey) {
		UserTaskActivityBehavior activityBehavior;
		// only plain and countersign sequences that require candidates
		if ((bpmnSequenceExtend.isCandidateUsers() || bpmnSequenceExtend.isCandidateGroups())
				&& (bpmnSequenceExtend.getSequenceType().equals("0")
						|| bpmnSequenceExtend.getSequenceType().equals("countersignSequence"))) {
			// The target activity is resolved from the current task key and the sequence id held
			// by bpmnProcess.
			ActivityImpl destinationPvmActivity = this.queryDestinationPvmActivity(bpmnProcess, taskDefinitionKey);

			activityBehavior = null;
			// A target that is not a user task leaves the behavior null, and both helpers then
			// return an empty string.
			if (destinationPvmActivity.getActivityBehavior() instanceof UserTaskActivityBehavior) {
				activityBehavior = (UserTaskActivityBehavior) destinationPvmActivity.getActivityBehavior();
			}

			if (bpmnSequenceExtend.isCandidateUsers()) {
				// Example: expressions "a" and "b" give "a,b"; if the service returns "c", the
				// result is "a,b,c"; if it returns "", "a,b" is kept; if both are empty, the
				// candidate stays "".
				String candidate = this.querCandidateUser(activityBehavior);
				// The target activity's id is passed as the task key, so the extra users are
				// looked up for the next task, not the current one.
				String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(
						bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(),
						bpmnProcess.getTaskId(), null, ticketId, destinationPvmActivity.getId(), false);
				if (!"".equals(candidate) && !("".equals(userStr))) {
					candidate += "," + userStr;
				} else if ("".equals(candidate) && !("".equals(userStr))) {
					candidate = userStr;
				}
				bpmnSequenceExtend.setCandidateUser(candidate);
				// When candidate users are requested, the groups are filled as well, reusing the
				// same local variable.
				candidate = this.queryCandidateGroup(activityBehavior);
				bpmnSequenceExtend.setCandidateGroup(candidate);
			} else if (bpmnSequenceExtend.isCandidateGroups()) {
				// Only groups are filled when the sequence requests groups but not users.
				String candidate = this.queryCandidateGroup(activityBehavior);
				bpmnSequenceExtend.setCandidateGroup(candidate);
			}
		}
	}

	/**
	 * Returns the activity reached from the current task through the sequence with the id of the given process.
	 */
	public ActivityImpl queryDestinationPvmActivity(BpmnProcess bpmnProcess, String taskDefinitionKey) {
		// The current activity comes from the deployed definition, looked up by the waiting task's
		// key.
		PvmActivity pvmActivity = this.queryCurrentPvmActivity(bpmnProcess, taskDefinitionKey);
		ActivityImpl destinationPvmActivity = null;
		// a countersign task leaves through its "Ka" transition first, the sequence starts from that activity
		if (pvmActivity.getId().startsWith("countersign")) {
			// The transition id is the activity id plus "Ka", so countersign1 leaves through
			// countersign1Ka; its destination must then own a transition whose id is the sequence
			// id.
			PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(pvmActivity.getId() + "Ka");
			PvmActivity destinationActivity = pvmTransition.getDestination();

			PvmTransition outPvmTransition = destinationActivity.findOutgoingTransition(bpmnProcess.getId());
			// The cast to ActivityImpl lets callers read the activity behavior and id.
			destinationPvmActivity = (ActivityImpl) outPvmTransition.getDestination();

		} else {
			// A task that is not a countersign task owns the sequence directly.
			PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(bpmnProcess.getId());
			destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();
		}

		return destinationPvmActivity;
	}

	/**
	 * Looks up the activity of the given task key in the deployed process definition.
	 */
	public PvmActivity queryCurrentPvmActivity(BpmnProcess bpmnProcess, String taskDefinitionKey) {
		// The cast is needed because getDeployedProcessDefinition is not part of the
		// RepositoryService interface.
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
		ReadOnlyProcessDefinition processDefinitionEntity = repositoryService
				.getDeployedProcessDefinition(bpmnProcess.getProcessDefinitionId());
		// findActivity searches the deployed definition by activity id, which for a task is its
		// definition key.
		return processDefinitionEntity.findActivity(taskDefinitionKey);
	}

	/**
	 * Joins the raw texts of the candidate group expressions with commas, without evaluating them,
	 * so "${g}" stays "${g}"; the order follows the set's iteration order.
	 */
	private String queryCandidateGroup(UserTaskActivityBehavior activityBehavior) {
		StringBuffer buffer = new StringBuffer();

		if (null != activityBehavior) {
			Set<Expression> expressionSet = activityBehavior.getTaskDefinition().getCandidateGroupIdExpressions();
			for (Expression expression : expressionSet) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(expression.getExpressionText());
			}
		}

		return buffer.toString();
	}

	/**
	 * Same joining as queryCandidateGroup, applied to the candidate user expressions.
	 */
	private String querCandidateUser(UserTaskActivityBehavior activityBehavior) {
		StringBuffer buffer = new StringBuffer();
		if (null != activityBehavior) {
			Set<Expression> expressionSet = activityBehavior.getTaskDefinition().getCandidateUserIdExpressions();
			for (Expression expression : expressionSet) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(expression.getExpressionText());
			}

		}
		return buffer.toString();

	}

	/**
	 * Prints the class name and the calling method to standard output.
	 */
	private void printLog() {
		String clazz = this.getClass().getName();
		// Index 2 of the stack trace skips getStackTrace and printLog itself, naming the method
		// that called printLog.
		final String method = Thread.currentThread().getStackTrace()[2].getMethodName();
		System.out.println("\u4e0d\u652f\u6301\u7684\u64cd\u4f5c\uff0c\u4e00\u822c\u662f\u7531\u4e8e\u8c03\u7528\u4e86\u7b80\u7248\u4e0d\u652f\u6301\u7684\u64cd\u4f5c\u5f15\u8d77\u7684\u3002");
		System.out.println("\u8c03\u7528\u7c7b\u540d: " + clazz + "\u8c03\u7528\u65b9\u6cd5\u540d\uff1a" + method);
	}

	/**
	 * Checks user id, category and ticket id in that order and stops at the first failure, so only
	 * one code is reported at a time.
	 */
	private ProcessResult<String> validateParam(String userId, String bpmnType, String ticketIds) {
		ProcessResult<String> pr = new ProcessResult<String>();
		// A null value, an empty string, and the literal text "null" are all rejected alike.
		if (null == userId || userId.length() < 1 || userId.equals("null")) {

			pr.setCode("BPM_0004");
			pr.setMessage("\u53c2\u6570userId\u4e3a\u7a7a");
			pr.setSuccess(false);
			return pr;
		}

		if (null == bpmnType || bpmnType.length() < 1 || bpmnType.equals("null")) {
			pr.setCode("BPM_0005");
			pr.setMessage("\u53c2\u6570bpmnType\u4e3a\u7a7a");
			pr.setSuccess(false);
			return pr;
		}

		if (null == ticketIds || ticketIds.length() < 1 || ticketIds.equals("null")) {
			pr.setCode("BPM_0007");
			pr.setMessage("\u6279\u91cf\u5904\u7406\u5de5\u5355\u53f7\u4e3a\u7a7a");
			pr.setSuccess(false);
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * Same checks and codes as validateParam, without the user id check.
	 */
	private ProcessResult<String> validateParamForCancel(String bpmnType, String ticketIds) {
		ProcessResult<String> pr = new ProcessResult<String>();

		if (null == bpmnType || bpmnType.length() < 1 || bpmnType.equals("null")) {
			pr.setCode("BPM_0005");
			pr.setMessage("\u53c2\u6570bpmnType\u4e3a\u7a7a");
			pr.setSuccess(false);
			return pr;
		}

		if (null == ticketIds || ticketIds.length() < 1 || ticketIds.equals("null")) {
			pr.setCode("BPM_0007");
			pr.setMessage("\u6279\u91cf\u5904\u7406\u5de5\u5355\u53f7\u4e3a\u7a7a");
			pr.setSuccess(false);
			return pr;
		}
		pr.setSuccess(true);
		return pr;
	}
}
