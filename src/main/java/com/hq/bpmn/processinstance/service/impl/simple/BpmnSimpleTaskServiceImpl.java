/*
 * Creates, completes and deletes rows in a simplified runtime task table through
 * BpmnActRuTaskDaoSimple, using Activiti process definitions to decide where each task moves next.
 * Single-row methods complete one waiting task and insert its successor. Batch methods build one
 * parameter map per task, hand the set to CollectionCapacityUtil with maxNum to be split into
 * smaller lists, then run one DAO call per list and report the rows touched and the milliseconds
 * spent. completeTaskList moves one ticket through a given chain of node keys, while
 * batchQueryWaitTaskList decides, for many tickets at once, which outgoing flow each waiting task
 * may take and where it leads. Every new task row is shaped by buildTaskMapForInsert, whose
 * node-key prefix rules set the task type, assignee and completion fields.
 */
package com.hq.bpmn.processinstance.service.impl.simple;

import com.hq.bpmn.bpmnanalysis.service.BpmnLogAnalysisService;
import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.simplebean.BatchRecordResult;
import com.hq.bpmn.common.simpleutil.BpmnResultUtil;
import com.hq.bpmn.common.simpleutil.CollectionCapacityUtil;
import com.hq.bpmn.common.simpleutil.VerifySequenceUtil;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuExecutionDaoSimple;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuTaskDaoSimple;
import com.hq.bpmn.processinstance.service.BpmnSimpleProcessInstanceService;
import com.hq.bpmn.processinstance.service.BpmnSimpleTaskService;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.service.BpmnTableService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are only injected collaborators; no method writes to a field, so
 * each result depends only on the arguments and on the stores behind the DAOs.
 */
@Service
public class BpmnSimpleTaskServiceImpl implements BpmnSimpleTaskService {
	
	/**
	 * Every task row this class inserts, updates, deletes or reads goes through this DAO.
	 */
	@Autowired
	private BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple;
	
	@Autowired
	private BpmnSimpleProcessInstanceService bpmnSimpleProcessInstanceService;
	@Autowired
	private BpmnSequenceExtendDao bpmnSequenceExtendDao;
	@Autowired
	private ProcessEngine processEngine;
	@Autowired
	private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;
	@Autowired
	private BpmnTableService bpmnTableService;
	/**
	 * The qualifier picks the candidateUsersServiceSimpleImpl bean among the CandidateUsersService
	 * implementations; both completeTaskList and batchQueryWaitTaskList ask it for the candidate
	 * users of a ticket's current node.
	 */
	@Autowired
	@Qualifier("candidateUsersServiceSimpleImpl")
	private CandidateUsersService candidateUsersServiceSimple;
	/**
	 * Used only by completeTaskList, to mark a process instance finished once an endevent key is
	 * reached.
	 */
	@Autowired
	private BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple;
	@Autowired
	private BpmnLogAnalysisService bpmnLogAnalysisService;
	
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#batchInsertRuTaskWithDestination(java.lang.String, org.activiti.engine.impl.pvm.PvmActivity, java.lang.String, java.util.Map, int, java.util.List, java.lang.String, java.util.Map, java.lang.String, int, java.lang.String)
	 */
	@Override
	public BatchRecordResult batchInsertRuTaskWithDestination(String processDefinitionId,
                                                              PvmActivity destinationPvmActivity, String bpmnType, Map<String, String> procTickeIdMap, int maxNum,
                                                              List<String> piIdAll, String userId, Map<String, String> procTaskMap, String taskDefKey,
                                                              int hasTaskCandidate,String createReason) {

        // A HashSet does not keep insertion order, so the lists and the inserted rows follow hash
        // order rather than the order of piIdAll; every map carries a fresh UUID, so none collapse
        // as duplicates.
        Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();
		List<String> taskIdList = new ArrayList<String>();
		
		// Maps each process instance id to the id of the row created for it; it has the same shape
		// as procTaskMap, so a later call can take it to set prevTaskId on the next batch. A piId
		// repeated in piIdAll gets a row each time, but only its last id stays here.
		Map<String, String> nextProcTaskMap = new HashMap<String, String>();
		for (String piId : piIdAll) {
			// A random UUID with the hyphens removed gives a 32-character hex id.
			String newTaskId = UUID.randomUUID().toString().replace("-", "");
			taskIdList.add(newTaskId);
			
			String description = "";
			// The node's documentation property becomes the description of every row; a null
			// activity or a missing property leaves an empty string.
			if (destinationPvmActivity != null && destinationPvmActivity.getProperty("documentation") != null) {
				description = (String) destinationPvmActivity.getProperty("documentation");
			}
			
			// A piId missing from procTickeIdMap yields a null businessKey rather than an error.
			String ticketId = procTickeIdMap.get(piId);
			String prevTaskId = null;
			if (procTaskMap != null) {
				prevTaskId = procTaskMap.get(piId);
			}
			// The userId passed here survives only for startevent_userTask keys or a null key;
			// buildTaskMapForInsert drops it for every other key.
			Map<String, Object> map = this.buildTaskMapForInsert(processDefinitionId, bpmnType, userId, taskDefKey, hasTaskCandidate, createReason, piId, newTaskId,
					description, ticketId, prevTaskId);
			sourceMapSet.add(map);
			
			nextProcTaskMap.put(piId, newTaskId);
			
		}
		//集合容量设置：分割成小的集合
		CollectionCapacityUtil.setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		
		//批量插入
		long numberOfRecords = 0;
		// r2 adds up only the time spent inside DAO calls, in milliseconds; for example, lists
		// taking 40 ms and 35 ms give a timeSpend of 75, and building the maps above is not
		// counted.
		long s2 = 0, e2=0, r2 = 0;
		for (List<Map<String, Object>> list : targetCollection) {
			s2 = System.currentTimeMillis();
			// numberOfRecords sums the row counts the DAO reports for each list, so a total below
			// the number of maps means some list inserted fewer rows.
			numberOfRecords += bpmnActRuTaskDaoSimple.batchInsertRuTask(list);
			
			e2 = System.currentTimeMillis();
			r2 = r2 + e2 - s2;
		}
		BatchRecordResult batchRecordResult = new BatchRecordResult();
		batchRecordResult.setProcTaskMap(nextProcTaskMap);
		//批量插入行数
		batchRecordResult.setNumberOfRecords(numberOfRecords);
        //总用时
        batchRecordResult.setTimeSpend(r2);
        // taskIdList keeps the order of piIdAll even though the rows were inserted in hash order.
        batchRecordResult.setDataIdList(taskIdList);
		return batchRecordResult;
	}

	/**
	 * 插入代办映射
	 */
	private Map<String, Object> buildTaskMapForInsert(String processDefinitionId, String bpmnType, String userId,
			String taskDefKey, int hasTaskCandidate, String createReason, String piId, String newTaskId,
			String description, String ticketId, String prevTaskId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The node-key prefix decides what kind of row this is: an endevent key gives type 6,
		// already completed; startevent_userTask gives type 7, completed, with userId kept as
		// assignee; any other startevent key gives type 0, completed, with no assignee; every
		// other key gives type 1, still open, with no assignee. For example, taskDefKey usertask3
		// with userId u1 yields taskType 1, no assignee and no endTime, so the row stays waiting.
		int taskType = 0;
		// Completed rows reuse this same instant as their end time, so their start and end are
		// equal.
		Date startTime = new Date();
		Date endTime = null;
		String deleteReason = null;
		
		if (taskDefKey != null) {
			if (taskDefKey.startsWith("endevent")) {
				//结束节点生成代办时，自动完成代办， task_type为6
				endTime =  startTime;
				deleteReason = "completed";
				taskType = 6;
			}else if (taskDefKey.startsWith("startevent")) {
				//开始节点生成代办时：开始节点分为startevent_userTask和其他，前者生成活动（userTask）， 后者只生成一条结束代办记录
				if (taskDefKey.startsWith("startevent_userTask")) {
					taskType = 7;
				} else {
					taskType = 0;
					userId = null;
				}
				endTime = startTime;
				deleteReason = "completed";
			} else {
				//开启活动节点
				endTime = null;
				taskType = 1;
				userId = null;
			}
		} else{
			// A null key only prints a warning; the row is still built with type 0, no end time,
			// and the caller's userId as assignee.
			System.out.println("生成节点时taskDefKey为空，检查程序错误");
		}
		
		
		
		map.put("id", newTaskId);
		map.put("procInstId", piId);
		map.put("procDefId", processDefinitionId);
		map.put("bpmnType", bpmnType);
		map.put("businessKey", ticketId);
		// Optional keys are put only when non-null, so the DAO sees an absent key rather than a
		// null value.
		if (prevTaskId != null) {
			map.put("prevTaskId", prevTaskId);
		}
		map.put("taskDefKey", taskDefKey);
		map.put("hasTaskCandidate", hasTaskCandidate);
		if (userId != null) {
			map.put("assignee", userId);
		}
		
		map.put("taskType", taskType);
		if (deleteReason != null) {
			map.put("deleteReason", deleteReason);
		}
		
		map.put("createReason", createReason);
		map.put("startTime", startTime);
		if (endTime != null)
			map.put("endTime", endTime);
		map.put("description", description);
		
		return map;
	}


	
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#batchInsertNextTaskWithPrevTask(java.lang.String, java.util.List, int, java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public BatchRecordResult batchInsertNextTaskWithPrevTask(String bpmnType,	//不符合简单型，还需要提供bpmnType
			List<BpmnSimpleTask> oldWaitingTaskList, int hasTaskCandidate, String createReason,
			String taskDefKey, String description, int maxNum) {

        Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();
		List<String> newTaskIdList = new ArrayList<String>();
		
		// Each old waiting task gets one successor row at taskDefKey whose prevTaskId is the old
		// task's own id, so the new row is linked behind it; the instance, definition and business
		// key are copied from the old task, and no assignee is passed.
		for (BpmnSimpleTask oldWaitingTask : oldWaitingTaskList) {
			String newTaskId = UUID.randomUUID().toString().replace("-", "");
			// Rows built from a source task of type 6 are still inserted, but their ids are left
			// out of the returned list.
			if (oldWaitingTask.getTaskType() != 6) {
				newTaskIdList.add(newTaskId);
			}
			String piId = oldWaitingTask.getProcessInstanceId();
			String processDefinitionId = oldWaitingTask.getProcessDefinitionId();
			String userId = null;
			String businessKey = oldWaitingTask.getBusinesskey();
			
			String prevTaskId = oldWaitingTask.getId();
			Map<String, Object> map = this.buildTaskMapForInsert(processDefinitionId, bpmnType, userId, taskDefKey, hasTaskCandidate, createReason, piId, newTaskId,
					description, businessKey, prevTaskId);
			
			sourceMapSet.add(map);
			
		}
		//集合容量设置：分割成小的集合
		CollectionCapacityUtil.setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		
		//批量插入
		long numberOfRecords = 0;
		long s2 = 0, e2=0, r2 = 0;
		for (List<Map<String, Object>> list : targetCollection) {
			s2 = System.currentTimeMillis();
			numberOfRecords += bpmnActRuTaskDaoSimple.batchInsertRuTask(list);
			
			e2 = System.currentTimeMillis();
			r2 = r2 + e2 - s2;
		}
		BatchRecordResult batchRecordResult = new BatchRecordResult();
		//批量插入行数
		batchRecordResult.setNumberOfRecords(numberOfRecords);
        //总用时
        batchRecordResult.setTimeSpend(r2);
        // newTaskIdList follows the order of oldWaitingTaskList, not the hash order in which the
        // rows were inserted.
        batchRecordResult.setDataIdList(newTaskIdList);
		return batchRecordResult;
	}

	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#batchInsertNextTaskWithCurrentTask(java.lang.String, java.util.List, int, java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public BatchRecordResult batchInsertNextTaskWithCurrentTask(String bpmnType,	//不符合简单型，还需要提供bpmnType
			List<BpmnSimpleTask> currentTaskList, int hasTaskCandidate, String createReason,
			String taskDefKey, String description, int maxNum) {

        Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();
		
		// Unlike batchInsertNextTaskWithPrevTask, the new row takes the current task's own
		// previousTaskId, so it is linked to the same predecessor as the current task rather than
		// behind it.
		for (BpmnSimpleTask currentTask : currentTaskList) {
			String newTaskId = UUID.randomUUID().toString().replace("-", "");
			
			String piId = currentTask.getProcessInstanceId();
			String processDefinitionId = currentTask.getProcessDefinitionId();
			String userId = null;
			String businessKey = currentTask.getBusinesskey();
			
			String prevTaskId = currentTask.getPreviousTaskId();
			Map<String, Object> map = this.buildTaskMapForInsert(processDefinitionId, bpmnType, userId, taskDefKey, hasTaskCandidate, createReason, piId, newTaskId,
					description, businessKey, prevTaskId);
			
			sourceMapSet.add(map);
			
		}
		//集合容量设置：分割成小的集合
		CollectionCapacityUtil.setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		
		//批量插入
		long numberOfRecords = 0;
		long s2 = 0, e2=0, r2 = 0;
		for (List<Map<String, Object>> list : targetCollection) {
			s2 = System.currentTimeMillis();
			numberOfRecords += bpmnActRuTaskDaoSimple.batchInsertRuTask(list);
			
			e2 = System.currentTimeMillis();
			r2 = r2 + e2 - s2;
		}
		BatchRecordResult batchRecordResult = new BatchRecordResult();
		//批量插入行数
		batchRecordResult.setNumberOfRecords(numberOfRecords);
        //总用时
        batchRecordResult.setTimeSpend(r2);
		// No id list is set on this result, unlike the other two insert batches.
		return batchRecordResult;
	}

	
	
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#batchCompleteWaitingTask(java.lang.String, java.util.List, java.lang.String, int)
	 */
	@Override
	public BatchRecordResult batchCompleteWaitingTask( String currentUserId,
			List<BpmnSimpleTask> oldWaitingTaskList, String deleteReason, int maxNum) {

        Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();
		
		// Every task is closed with the same user and delete reason; the message comes from each
		// task, which batchQueryWaitTaskList may have filled from the bpmnComment variable.
		for (BpmnSimpleTask oldWaitingTask : oldWaitingTaskList) {
			Map<String, Object> map = this.buildMapForCompleteTask(oldWaitingTask.getId(), currentUserId, deleteReason, oldWaitingTask.getMessage());
			sourceMapSet.add(map);
			
		}
		//集合容量设置：分割成小的集合
		CollectionCapacityUtil.setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		
		//批量更新
		long numberOfRecords = 0;
		long s1 = 0, e1=0, r1 = 0;
		for (List<Map<String, Object>> list : targetCollection) {
			s1 = System.currentTimeMillis();
			// Ids that match no row add nothing to numberOfRecords, so the total can be lower than
			// the number of tasks.
			numberOfRecords += bpmnActRuTaskDaoSimple.batchUpdateRuTaskByTaskId(list);
			
			e1 = System.currentTimeMillis();
			r1 = r1 + e1 - s1;
		}
		BatchRecordResult batchRecordResult = new BatchRecordResult();
		//批量更新行数
		batchRecordResult.setNumberOfRecords(numberOfRecords);
        //总用时
        batchRecordResult.setTimeSpend(r1);
		return batchRecordResult;
	}

	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#batchDeleteTask(java.util.List, int)
	 */
	@Override
	public BatchRecordResult batchDeleteTask( List<BpmnSimpleTask> endTaskList,  int maxNum) {

        Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();
		
		// Each map holds only the id, so two tasks with the same id produce equal maps and the
		// HashSet keeps one of them, which is deleted once.
		for (BpmnSimpleTask endTask : endTaskList) {
			Map<String, Object> map = this.buildMapForEndTask(endTask.getId());
			sourceMapSet.add(map);
			
		}
		//集合容量设置：分割成小的集合
		CollectionCapacityUtil.setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		
		//批量删除
		long numberOfRecords = 0;
		long s1 = 0, e1=0, r1 = 0;
		for (List<Map<String, Object>> list : targetCollection) {
			s1 = System.currentTimeMillis();
			numberOfRecords += bpmnActRuTaskDaoSimple.batchDeleteRuTaskByTaskId(list);
			
			e1 = System.currentTimeMillis();
			r1 = r1 + e1 - s1;
		}
		BatchRecordResult batchRecordResult = new BatchRecordResult();
		//批量删除行数
		batchRecordResult.setNumberOfRecords(numberOfRecords);
        //总用时
        batchRecordResult.setTimeSpend(r1);
		return batchRecordResult;
	}
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#completeWaitingTask(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int completeWaitingTask(String taskId, String currentUserId, String deleteReason,
			String message) {
		
		Map<String, Object> map = this.buildMapForCompleteTask(taskId, currentUserId, deleteReason, message);
		
		// Returns the DAO's update count; finishTaskAndCreateNext treats exactly 1 as success.
		return bpmnActRuTaskDaoSimple.updateByTaskId(map);
	}

	/**
	 * Builds the update that closes one task: the finishing user becomes the assignee, and the end
	 * time is the moment this map is built, so tasks in one batch get end times that differ by how
	 * long the build loop took.
	 */
	private Map<String, Object> buildMapForCompleteTask(String taskId, String currentUserId, String deleteReason,
			String message) {
		Date newTaskCreateTime = new Date();
		
		Map<String, Object> map = new HashMap<String, Object>();
		//当前代办的id
		map.put("id", taskId);
		//当前代办的完成人、删除原因、message、结束时间
		map.put("assignee", currentUserId);
		map.put("deleteReason", deleteReason);
		map.put("message", message);
		map.put("endTime", newTaskCreateTime);
		return map;
	}
	/**
	 * Delete maps carry only the id, which is all that the delete call receives.
	 */
	private Map<String, Object> buildMapForEndTask(String taskId) {
		Map<String, Object> map = new HashMap<String, Object>();
		//当前代办的id
		map.put("id", taskId);
		return map;
	}
	
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#createNextTaskFromPrevTask(com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask)
	 */
	@Override
	public int createNextTaskFromPrevTask(BpmnSimpleTask preTask) {
		
		// preTask describes the row to create, not an existing row: its previousTaskId becomes the
		// new row's prevTaskId and its taskDefinitionKey becomes the node, so callers such as
		// finishTaskAndCreateNext first put the finished task's id into previousTaskId. The
		// assignee copied below is kept only for startevent_userTask or null keys.
		String newTaskId = UUID.randomUUID().toString().replace("-", "");
		//新代办的 起始时间、人、创建对象type
		String assignee = preTask.getAssignee();
		String processDefinitionId = preTask.getProcessDefinitionId();
		String piId = preTask.getProcessInstanceId();
		String bpmnType = preTask.getProcessDefinitionCategory();
		String ticketId = preTask.getBusinesskey();
		
		String prevTaskId = preTask.getPreviousTaskId();
		//新代办的节点名
		String taskDefKey = preTask.getTaskDefinitionKey();
		// Rows created this way are always marked as having no task candidate.
		int hasTaskCandidate = 0;
		String createReason = preTask.getCreateReason();
		String description = preTask.getDescription();
		Map<String, Object> map = this.buildTaskMapForInsert(processDefinitionId, bpmnType, assignee, taskDefKey, hasTaskCandidate, createReason, piId, newTaskId,
				description, ticketId, prevTaskId);
		return bpmnActRuTaskDaoSimple.insert(map);
	}

	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#finishTaskAndCreateNext(com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public int finishTaskAndCreateNext(BpmnSimpleTask task, String currentUserId, String createReason,
			String deleteReason, String nextTaskDefinitionKey, String message) {
		//1、更新当前代办
		int success = 0;
		// Returns 1 only when the update touched exactly one row and, if a next key was given,
		// exactly one row was inserted. The insert runs only when the update touched one row, and
		// nothing here undoes either step.
		int count = completeWaitingTask(task.getId(), currentUserId, deleteReason, message);
		//2、开启下一个代办
		if (count == 1 && nextTaskDefinitionKey != null) {
			// The finished task's id becomes the predecessor link of the new row; a null id and a
			// null delete reason are passed for the copy, and createNextTaskFromPrevTask generates
			// a fresh id in any case.
			String previousTaskId = task.getId();
			String id = null;
			String nextDeleteReason = null;
			BpmnSimpleTask newTask = BpmnResultUtil.buildTaskFromOldTask(task, id, nextTaskDefinitionKey, previousTaskId, createReason, nextDeleteReason);
			int count1 = createNextTaskFromPrevTask(newTask);
			if (count == 1 && count1 == 1) {
				success = 1;
			}
		} else if (count == 1) {
			// With no next key, completing the one row is enough for success.
			success = 1;
		}
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#completeTaskList(java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ProcessResult<List<BpmnBatchCompleteResult>> completeTaskList(List<String> taskList, String ticketId,
			String currentUserId, String createReason, String deleteReason, String message, String processDefinitionId,
			String processInstanceId){
		// completeList is filled only when an endevent key is reached; an empty taskList skips the
		// loop and reports success with this empty list.
		List<BpmnBatchCompleteResult> completeList = new ArrayList<BpmnBatchCompleteResult>();
		ProcessResult<List<BpmnBatchCompleteResult>> pr = null;
		
		// The single ticket is wrapped in a list because the waiting-task query takes a list of
		// tickets.
		List<String> ticketIdList = new ArrayList<String>();
		ticketIdList.add(ticketId);
		
		BpmnSimpleTask tempTask = null;
		String errorCode = null;
		String errorMessage = null;
		boolean success = true;
		List<BpmnBatchCompleteResult> tempResultList = null;
		
		// i tracks the position of the current key in taskList so that the next key can be read,
		// and it moves forward only after a successful step.
		int i = 0;
		int size = taskList.size();
		// Walks the keys as a fixed path for one ticket. For example, with usertask1, usertask2,
		// endevent1: step 0 finds the waiting usertask1, closes it and opens usertask2; step 1
		// closes usertask2 and inserts endevent1, which buildTaskMapForInsert stores already
		// completed; step 2 sees the endevent prefix, marks the instance finished and stops. A
		// list whose last key lacks that prefix reaches its last step with count 0 and fails with
		// BPM_00036.
		for (String tempTaskDefKey : taskList) {
			//1、获取待办
			if (tempTaskDefKey.startsWith("endevent")) {
				// No waiting task is looked up for an endevent key, because the row the previous
				// step inserted for it is stored as already completed.
				System.out.println("endevent: last node:"+tempTaskDefKey);
				errorCode = null;
				errorMessage = null;
				success = true;
				//更新实例为结束
				Map<String, Object> bpmnSimpleProcessInstanceMap = new HashMap<String, Object>();
				Date date = new Date();
				bpmnSimpleProcessInstanceMap.put("id", processInstanceId);
				bpmnSimpleProcessInstanceMap.put("procStatus", 1);
				bpmnSimpleProcessInstanceMap.put("endTime", date);
				// procStatus 1 and an end time mark the instance finished; anything other than
				// exactly one updated row ends the walk with BPM_00036.
				int count = bpmnActRuExecutionDaoSimple.updateByInstanceId(bpmnSimpleProcessInstanceMap);
				if (count != 1) {
					System.out.println("结束实例出错：count="+count);
					success = false;
					errorCode = "BPM_00036";
					errorMessage = "执行sql异常";
					pr = BpmnResultUtil.createProcessResult(errorCode, errorMessage, success, tempResultList);
					break;
				}
				
				// The deployed definition and the end key are handed to BpmnBatchCompleteResult to
				// build the list that is returned on success.
				ReadOnlyProcessDefinition processDefinitionEntity = (ReadOnlyProcessDefinition)processEngine.getRepositoryService().getProcessDefinition(processDefinitionId);
				completeList = BpmnBatchCompleteResult.createBpmnBatchCompleteResult(processDefinitionEntity, tempTaskDefKey, errorCode, errorMessage, ticketId, success);
				break;
			}
			// The query runs again on every step because each step closes the ticket's waiting row
			// and inserts a new one; exactly one waiting row, whose node equals the expected key,
			// is required, otherwise the walk stops with BPM_00100.
			List<BpmnSimpleTask> waitingTaskList = bpmnActRuTaskDaoSimple.queryWaitingTaskByTicketids(ticketIdList);
			if (waitingTaskList == null || waitingTaskList.size() != 1) {
				success = false;
				errorCode = "BPM_00100";
				errorMessage = "待办任务为null";
				// tempResultList is never assigned in this method, so error results carry a null
				// list.
				pr = BpmnResultUtil.createProcessResult(errorCode, errorMessage, success, tempResultList);
				break;
			} else{
				tempTask = waitingTaskList.get(0);
				if (!tempTaskDefKey.equals(tempTask.getTaskDefinitionKey())) {
					success = false;
					errorCode = "BPM_00100";
					errorMessage = "待办任务为null";
					pr = BpmnResultUtil.createProcessResult(errorCode, errorMessage, success, tempResultList);
					break;
				}
			}
			
			//2、更新完成，创建下一待办
			int count = 0;
			// Only keys before the last one close a task here; at the last key, count stays 0.
			if (i < size - 1) {
				String nextTaskDefinitionKey = taskList.get(i+1);
				boolean hasSubprocess = false;
				String taskDefinitionKey = tempTask.getTaskDefinitionKey();
				// Candidates are looked up for the node being closed, not the next node; the first
				// element the set's iterator yields is recorded as the assignee of the closed row,
				// and currentUserId is used only when there are no candidates.
				Set<String> userSet = this.candidateUsersServiceSimple.getCandidateUserFromUserandGroup(ticketId, hasSubprocess, processDefinitionId, taskDefinitionKey);
				String candidateUser = null;
				if (userSet != null && userSet.size()>0) {
					Iterator<String> iterator = userSet.iterator();
					candidateUser = iterator.next();
					System.out.println("candidateUser:"+candidateUser);
				} else {
					candidateUser = currentUserId;
					System.out.println("No candidateUser");
				}
				count = finishTaskAndCreateNext(tempTask, candidateUser, createReason, deleteReason, nextTaskDefinitionKey, message);
			}
			
			if (count == 1) {
				i ++;
				System.out.println("i:"+i);
			} else {
				success = false;
				errorCode = "BPM_00036";
				errorMessage = "执行sql异常";
				pr = BpmnResultUtil.createProcessResult(errorCode, errorMessage, success, tempResultList);
				break;
			}
			
		}
		// success is still true only when the loop ended without an error break, which covers the
		// endevent break and an empty taskList.
		if (success) {
			pr = BpmnResultUtil.createProcessResult("一步到底流程流转成功", "一步到底流程流转成功", success, completeList);
		}
		return pr;
	}
	
	/* (non-Javadoc)
	 * @see com.hq.bpmn.processinstance.service.BpmnSimpleTaskService#batchQueryWaitTaskList(java.lang.String, java.util.List, org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity, org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity, java.util.List, java.util.List, java.util.Map, java.lang.String, boolean, java.util.Set, java.util.Map)
	 */
	@Override
	public BpmnBatchProcessResult batchQueryWaitTaskList(String userId, List<String> ticketIdList,
                                                         ProcessDefinitionEntity pdeEnable, ProcessDefinitionEntity pde,
                                                         List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable,
                                                         List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable,
                                                         Map<String, Object> variablesMap, String bpmnBatchTransition,
                                                         boolean isReturnNextNodeInfo, Set<String> ticketIds,
                                                         Map<String, Map<String, Boolean>> resultMap) {
		// r1 to r4 add up milliseconds for, in order: preparing definition and sequence data,
		// matching and checking each task, the waiting-task query, and candidate-user lookups; r4
		// is also included in r2.
		long r1 = 0, r2 = 0, r3 = 0, r4 = 0;
		List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdList = new ArrayList<BpmnSequenceExtend>();
		List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
		// Reused for every task and cleared at the start of each iteration; it holds only those
		// outgoing transitions of the task's node that have a matching sequence-extend row.
		Map<PvmTransition, BpmnSequenceExtend> outgoingTransitionAndSequenceExtendMap = new HashMap<PvmTransition, BpmnSequenceExtend>();
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
		// One expression context and one factory are shared by all condition checks in this call.
		SimpleContext context = new SimpleContext();
		ExpressionFactory factory = new ExpressionFactoryImpl();
		
		BpmnBatchCompleteResult completeResult = new BpmnBatchCompleteResult();
		List<BpmnBatchCompleteResult> batchCompleteResultList = new ArrayList<BpmnBatchCompleteResult>();
		// Accepted tasks grouped by the node they move to; the map is returned in the result keyed
		// by destination node.
		Map<PvmActivity, List<BpmnSimpleTask>> destinationNodeAndOldWaitingTaskListOfMap = new HashMap<PvmActivity, List<BpmnSimpleTask>>();
		
		PvmActivity destinationNode = null;
		String errorNum = null;
		String prMessage = null;
		boolean prSuccess = true;
		boolean isCandidateUser = false;
		Map<String, Long> performanceResult = new HashMap<String, Long>();
		long s1, e1, s2, e2, s4, e4;
		// totail is the caller's ticketIdList itself, not a copy, so removing tickets below also
		// removes them from the caller's list; what remains afterwards are tickets for which no
		// waiting task was found.
		List<String> totail = ticketIdList;
		long s3 = System.currentTimeMillis();
		List<BpmnSimpleTask> waitingTaskList = bpmnActRuTaskDaoSimple.queryWaitingTaskByTicketids(ticketIdList);
		System.out.println("获取代办");
		long e3 = System.currentTimeMillis();
		r3 = r3 + e3 -s3;
		if (waitingTaskList != null ) {
			if (waitingTaskList.size() >= 1) {
				for (int k = 0; k < waitingTaskList.size(); k++) {
					BpmnBatchCompleteResult completeResult2 = new BpmnBatchCompleteResult();
					destinationNode = null;
					boolean verifySequenceCondition = true;
					boolean verifySequenceIdentityLink = true;
					isCandidateUser = false;
					boolean taskSuccess = true;
					outgoingTransitionAndSequenceExtendMap.clear();
					// This task's business key is removed from totail just below, and
					// List.remove(Object) drops only the first occurrence of it.
					BpmnSimpleTask waitingTask = waitingTaskList.get(k);
					//1、从待处理单据中移除已查到代办的单据
					totail.remove(waitingTask.getBusinesskey());
					String waitingTaskPdId = waitingTask.getProcessDefinitionId();
					//2、按代办的流程定义准备流程定义及顺序流数据
					s1 = System.currentTimeMillis();
					// Definition data is switched only when the task's definition differs from the
					// one held in pde: the preloaded pdeEnable and its lists are used when the ids
					// match, otherwise the deployed definition and its sequence rows are fetched.
					// pde carries over between iterations, so consecutive tasks of one definition
					// reuse it without new queries.
					if (waitingTaskPdId.equals(pdeEnable.getId())) {//与预先加载的流程定义一致
						if (pde == null) {//第一次使用
							pde = pdeEnable;
							// On first use the local lists are still empty, so appending the
							// preloaded lists gives exact copies; the preloaded lists themselves
							// are not modified in this method.
							sequenceExtendsByBatTraAndPdIdList.addAll(sequenceExtendsByBatTraAndPdIdListEnable);
							sequenceIdentityByPdIdList.addAll(sequenceIdentityByPdIdListEnable);
						} else if (!waitingTaskPdId.equals(pde.getId())) {//判断两个是否一致，不一致则重新获取
							pde = pdeEnable;
							sequenceExtendsByBatTraAndPdIdList = new ArrayList<BpmnSequenceExtend>();
							for (BpmnSequenceExtend bpmnSequenceExtend : sequenceExtendsByBatTraAndPdIdListEnable) {
								sequenceExtendsByBatTraAndPdIdList.add(bpmnSequenceExtend);
							}
							sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
							for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : sequenceIdentityByPdIdListEnable) {
								sequenceIdentityByPdIdList.add(bpmnSequenceIdentityLink);
							}
						}
					} else if (pde == null || !waitingTaskPdId.equals(pde.getId())) {//其他流程定义，重新获取
						// Sequence-extend rows are filtered by bpmnBatchTransition, so only flows
						// configured for this batch type can match below.
						pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(waitingTaskPdId);
						//定义顺序流扩展表中的参数，processDefinitionId，bathCompleteVariable
						Map<String, String> tempSqlCondition = new HashMap<String, String>();
						tempSqlCondition.put("processDefinitionId", waitingTaskPdId);
						tempSqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
						sequenceExtendsByBatTraAndPdIdList = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(tempSqlCondition);
						sequenceIdentityByPdIdList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(waitingTaskPdId);
					}
					e1 = System.currentTimeMillis();
				    r1 = r1 + e1 - s1;
					
				    s2 = System.currentTimeMillis();
					//3、查找匹配此类型代办的流转顺序
					ActivityImpl findActivity = pde.findActivity(waitingTask.getTaskDefinitionKey());
					// A transition qualifies only if its id equals the sequenceKey of some
					// sequence-extend row; when none qualifies, the task is reported as a
					// batch-type mismatch.
					List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
					for (PvmTransition outgoingTransition : outgoingTransitions) {
						for (BpmnSequenceExtend bpmnSequenceExtend : sequenceExtendsByBatTraAndPdIdList) {
							if (outgoingTransition.getId().equals(bpmnSequenceExtend.getSequenceKey())) {
								outgoingTransitionAndSequenceExtendMap.put(outgoingTransition, bpmnSequenceExtend);
							}
						}
					}
					// 3.1 校验顺序流及条件
					if (!outgoingTransitionAndSequenceExtendMap.isEmpty()) {
						Set<PvmTransition> keySet = outgoingTransitionAndSequenceExtendMap.keySet();
						// HashMap key order is unspecified, so if several qualifying transitions
						// pass both checks, which one is taken is not fixed by their order in the
						// definition.
						for (PvmTransition outgoingTransition : keySet) {
							//a、校验顺序流条件
							String conditionText = (String) outgoingTransition.getProperty("conditionText");
							// With no identity-link rows, the identity check is skipped and the
							// flag keeps its earlier value, which starts as true for each task.
							if (sequenceIdentityByPdIdList != null && sequenceIdentityByPdIdList.size() > 0) {
								verifySequenceIdentityLink = VerifySequenceUtil.verifySequenceIdentityLink(processEngine, userId, outgoingTransition.getId()
										, sequenceIdentityByPdIdList);
							}
							// 执行条件判断
							verifySequenceCondition = true;
							if (conditionText != null && !"".equals(conditionText)) {
								// variablesMap is added last, so a caller variable with the same
								// name overrides both the custom-condition value and
								// bpmnTransitionId. For example, if the helper returns amountOk
								// and resultMap maps amountOk to per-ticket Booleans, this
								// ticket's own Boolean is placed under amountOk before the
								// condition is evaluated.
								Map<String, Object> variables = new HashMap<String, Object>();
								String businessCustomConditionVar = ActivitiHelper.getBusinessCustomConditionResult(conditionText, resultMap, new ArrayList<String>(ticketIds));
								Map<String, Boolean> stringBooleanMap = resultMap.get(businessCustomConditionVar);
								if(stringBooleanMap != null && !stringBooleanMap.isEmpty()){
									variables.put(businessCustomConditionVar, stringBooleanMap.get(waitingTask.getBusinesskey()));
								}
								variables.put("bpmnTransitionId", outgoingTransition.getId());
								variables.putAll(variablesMap);
								String tempProcessInstanceId = null;
								verifySequenceCondition = VerifySequenceUtil.verifySequenceCondition(processEngine, bpmnTableService, conditionText, variables, factory, context, tempProcessInstanceId, waitingTask.getBusinesskey(), userId);
							}
							//b、判断条件通过，校验身份、顺序
							if (verifySequenceIdentityLink && verifySequenceCondition) {
								//c、查找下一节点
								destinationNode = outgoingTransition.getDestination();
								//控制评论
								BpmnSequenceExtend bpmnSequenceExtend = outgoingTransitionAndSequenceExtendMap.get(outgoingTransition);
								// When the flow requires a comment, the caller's bpmnComment
								// variable becomes the task's message, which
								// batchCompleteWaitingTask writes as the completion message when
								// it is given this task.
								if (bpmnSequenceExtend.isNeedComment()) {
									Set<String> variablesKeySet = variablesMap.keySet();
									for (String variableKey : variablesKeySet) {
										if ("bpmnComment".equals(variableKey)) {
											waitingTask.setMessage((String) variablesMap.get(variableKey));
											break;
										}
									}
								}
								// The first transition that passes both checks decides the
								// destination, and later transitions are not examined.
								break;
							}
						}
						if (destinationNode != null) {
							//========================判断候选用户与当前的用户==========================
							s4 = System.currentTimeMillis();
							boolean hasSubprocess = false;
							Set<String> candidateUsers = this.candidateUsersServiceSimple
									.getCandidateUserFromUserandGroup(waitingTask.getBusinesskey(), hasSubprocess, waitingTask.getProcessDefinitionId(),
											waitingTask.getTaskDefinitionKey());
							e4 = System.currentTimeMillis();
							r4 = r4 + e4 - s4;
							// The caller must be among the candidate users of the task's current
							// node; only then is the task grouped under its destination.
							if (candidateUsers != null && candidateUsers.contains(userId)) {
								isCandidateUser = true;
								if (destinationNodeAndOldWaitingTaskListOfMap.containsKey(destinationNode)) {
									destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode).add(waitingTask);
								} else {
									List<BpmnSimpleTask> oldWaitingTaskList = new ArrayList<BpmnSimpleTask>();
									oldWaitingTaskList.add(waitingTask);
									destinationNodeAndOldWaitingTaskListOfMap.put(destinationNode, oldWaitingTaskList);
								}
							} else {
								System.out.println("当前用户不是候选用户:" + userId);
							}
							if (isCandidateUser) {
								if (isReturnNextNodeInfo) {
									//d、添加返回的下的节点信息
									String destinationNodeId = destinationNode.getId();
									// Destination ids starting with endevent are reported as
									// endEvent.
									if (destinationNodeId.startsWith("endevent")) {
										destinationNodeId = "endEvent";
										prMessage = "流程已经结束！";
									} else {
										prMessage = "流程正在运行中！";
									}
									completeResult2.setPrevHiTaskUserId(userId);
									
									// For a back transition, the reported previous user becomes
									// the assignee of the task recorded as this one's predecessor;
									// an empty assignee keeps userId, while a null assignee
									// replaces it with null.
									if ("back".equals(bpmnBatchTransition)) {
										//查询先前代办id为previous task_id的代办人
										String tempPreviousTaskId = waitingTask.getPreviousTaskId();
										List<BpmnSimpleTask> previousTaskList = bpmnActRuTaskDaoSimple.queryTaskById(tempPreviousTaskId);
										if (previousTaskList != null && previousTaskList.size() > 0) {
											BpmnSimpleTask tempTask = previousTaskList.get(0);
											String prevHiTaskUserId = tempTask.getAssignee();
											if (!"".equals(prevHiTaskUserId)) {
												completeResult2.setPrevHiTaskUserId(prevHiTaskUserId);
											}
										}
									}
									// If any outgoing flow of the destination leads straight to an
									// end event, the result gets an end-audit time of now, which
									// marks the next step as the last one before the end.
									if (!"endEvent".equals(destinationNode.getProperty("type"))) {
										List<PvmTransition> outgoingTransitions2 = pde.findActivity(destinationNode.getId() ).getOutgoingTransitions();
										for (PvmTransition pvmTransition : outgoingTransitions2) {
											PvmActivity destination = pvmTransition.getDestination();
											if ("endEvent".equals(destination.getProperty("type"))) {
												Date endAuditTime = new Date();
												completeResult2.setEndAuditTime(endAuditTime);
												break;
											}
										}
									}
									
									completeResult2.setTicketId(waitingTask.getBusinesskey());
									completeResult2.setSuccess(true);
									completeResult2.setTaskKey(destinationNodeId);
									completeResult2.setTaskName((String) destinationNode.getProperty("name"));
									completeResult2.setDescription((String) destinationNode.getProperty("documentation"));
									completeResult2.setMessage(prMessage);
									batchCompleteResultList.add(completeResult2);
								}
							} else {
								// Any single failed task makes the whole batch result
								// unsuccessful, and prMessage ends up as whatever the last task
								// wrote, successful or not.
								prSuccess = false;
								taskSuccess = false;
								prMessage = "当前用户不是候选用户";
							}
						} else {
							prSuccess = false;
							taskSuccess = false;
							prMessage = "线上条件或线上权限不满足";
						}
					} else {
						prSuccess = false;
						taskSuccess = false;
						prMessage = "线上的批量处理类型与传参的批处理类型不匹配";
					}
					// Failed tasks always get a result entry, even when isReturnNextNodeInfo is
					// false.
					if (!taskSuccess) {
						completeResult2.setTicketId(waitingTask.getBusinesskey());
						completeResult2.setSuccess(prSuccess);
						completeResult2.setMessage(prMessage);
						batchCompleteResultList.add(completeResult2);
					}
					e2 = System.currentTimeMillis();
				    r2 = r2 + e2 - s2;
				}
				// Leftover tickets had no waiting task; they are reported in one combined entry
				// whose ticket id is the list's string form, and this does not clear prSuccess.
				if (totail.size() > 0) {//有代办未进行
					if (isReturnNextNodeInfo) {
						BpmnBatchCompleteResult completeResult1 = new BpmnBatchCompleteResult();
						prMessage = "total.size（）>0；用户："+userId+"，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单有多条代办！";
						errorNum = totail.toString();
						completeResult1.setTicketId(totail.toString());
						completeResult1.setSuccess(false);
						completeResult1.setCode("BPM_00014");
						completeResult1.setMessage(prMessage);
						
						batchCompleteResultList.add(completeResult1);
					} 
				}
			} else {
				// Reached only for an empty list, because any non-empty list already passed the
				// size >= 1 check above.
				if (waitingTaskList.size() == 0) {
					prSuccess = false;
					prMessage = "代办返回null；waitingTaskList.size() == 0；用户："+userId+"，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！";
					errorNum = totail.toString();
				} 
				if (!prSuccess) {
					if (isReturnNextNodeInfo) {
						completeResult.setSuccess(false);
						completeResult.setCode("BPM_00014");
						completeResult.setMessage(prMessage);
						batchCompleteResultList.add(completeResult);
					}
				}
			}
		} else {
			if (isReturnNextNodeInfo) {
				completeResult.setSuccess(false);
				completeResult.setCode("BPM_00014");
				completeResult.setMessage("waitingTaskList为空，找不到代办；用户："+userId+"，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！");
				errorNum = totail.toString();
				batchCompleteResultList.add(completeResult);
			} 
		}
		// performanceResult exposes the four timers under their variable names.
		performanceResult.put("r1", r1);
		performanceResult.put("r2", r2);
		performanceResult.put("r3", r3);
		performanceResult.put("r4", r4);
		
		return new BpmnBatchProcessResult(batchCompleteResultList, prSuccess
				, prMessage, errorNum, destinationNodeAndOldWaitingTaskListOfMap, performanceResult);
	}
}
