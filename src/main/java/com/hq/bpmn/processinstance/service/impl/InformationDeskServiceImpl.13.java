package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.bean.BpmnTask;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * Spring service that writes Activiti runtime and history tables directly through
 * BpmnInfomationDeskServiceDao in batches, and reads deployed process definitions through the
 * engine's repository service.
 */
@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

	@Autowired
	protected ProcessEngine processEngine;

	@Autowired
	protected BpmnTaskExtendDao bpmnTaskExtendDao;
	@Autowired
	private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;
	@Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;

	/**
	 * 批量 完成任务或者批量回退任务
	 * 
	 * @param currentUserId
	 *            操作人
	 * @param destinationPvmActivity
	 *            下一节点
	 * @param oldWaitingTaskList
	 *            当前任务
	 * @param candidateUserIds
	 *            新任务 候选用户
	 * @param candidateGroupIds
	 *            新任务 候选组
	 * @param variablesMap
	 *            流程变量
	 * @param bpmnBatchTransition
	 *            back 批量 回退任务；其他 批量 完成任务
	 * @param finishProcess
	 *            是否结束流程
	 */
	private void batchcomplete(String currentUserId, PvmActivity destinationPvmActivity,
			List<Task> oldWaitingTaskList, List<String> candidateUserIds, List<String> candidateGroupIds,
			Map<String, Object> variablesMap, String bpmnBatchTransition, boolean finishProcess) {
		// 定义（varialbes 表相关）
		long insertVariableMs = 0;
		// 日志（actinst 表相关）
		long insertHiActinstMs = 0;
		// 运行时（task 表相关）
		long insertRuTaskMs = 0;
		// 历史（task 表相关）
		long insertHiTaskMs = 0;
		// 权限（identityLink 表相关）
		long insertIdentityMs = 0;
		// 业务 标记 运行时为历史库
		long updateExecutionMs = 0;
		long updateHiProcinstMs = 0;
		// 业务 标记 任务完成
		long updateHiActinstMs = 0;
		long updateHiTaskMs = 0;
		// 清理 任务完成
		long deleteIdentityMs = 0;
		long deleteVariableMs = 0;
		long deleteTaskMs = 0;
		// 清理 流程完成
		long deleteVariableByPiMs = 0;
		long deleteIdentityByPiMs = 0;
		long deleteExecutionByPiMs = 0;

		// 定义（varialbes 表相关）
		int insertVariableCount = 0;
		// 日志（actinst 表相关）
		int insertHiActinstCount = 0;
		// 运行时（task 表相关）
		int insertRuTaskCount = 0;
		// 历史（task 表相关）
		int insertHiTaskCount = 0;
		// 权限（identityLink 表相关）
		int insertIdentityCount = 0;
		// 业务 标记 运行时为历史库
		int updateExecutionCount = 0;
		int updateHiProcinstCount = 0;
		// 业务 标记 任务完成
		int updateHiActinstCount = 0;
		int updateHiTaskCount = 0;
		// 清理 任务完成
		int deleteIdentityCount = 0;
		int deleteVariableCount = 0;
		int deleteTaskCount = 0;
		// 清理 流程完成
		int deleteVariableByPiCount = 0;
		int deleteIdentityByPiCount = 0;
		int deleteExecutionByPiCount = 0;

		// 每批 分组容量
		int maxNum = 256;
		// 存放当前任务 id 集合
		Set<String> oldTaskIds = new HashSet<>();
		// 存放新任务id集合
		List<String> newTaskIds = new ArrayList<>();
		// 存放流程实例id集合
		Set<String> piIds = new HashSet<>();
		// 无重复存放 批量Map
		Set<Map<String, Object>> sourceMapSet = new HashSet<>();
		// 分组后 用来循环拼批量
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();

		/**
		 * 第一步、根据当前任务 往运行时表 ru_variable_(PROC_INST_ID_,EXECUTION_ID_,TASK_ID_,NAME_,TEXT_) 插入流程变量
		 */

		if (!finishProcess) {
			// 拼接批量
			Set<String> variablesKeySet = variablesMap.keySet();
			// 拼接批量
			for (Task oldWaitingTask : oldWaitingTaskList) {
				// 循环 当前的流程变量
				for (String key : variablesKeySet) {
					
					// One row per (task, variable) pair. Rows go into a HashSet of HashMaps, so
					// two equal maps become a single insert. Example: 3 tasks and 2 variables give
					// 6 rows. An empty variablesMap inserts nothing.
					Map<String, Object> map = new HashMap<>();
					// NAME_ key
					map.put("NAME_", key);
					// PROC_INST_ID_
					map.put("PROC_INST_ID_", oldWaitingTask.getProcessInstanceId());
					// EXECUTION_ID_
					map.put("EXECUTION_ID_", oldWaitingTask.getExecutionId());
					// TASK_ID_
					map.put("TASK_ID_", oldWaitingTask.getId());
					// TEXT_ value
					map.put("TEXT_", variablesMap.get(key));
					// 准备插入 sourceMapSet
					sourceMapSet.add(map);
				}
			}
			// 分组 maxNum默认256
			setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

			// 循环 targetCollection 批量插入运行时表ru_variable_(PROC_INST_ID_,EXECUTION_ID_,TASK_ID_,NAME_,TEXT_)
			for (List<Map<String, Object>> list : targetCollection) {
				// Each DAO call receives one group built with maxNum 256. Elapsed milliseconds and
				// returned row counts are summed only for the summary printed at the end.
				long insertVariableStart = System.currentTimeMillis();
				insertVariableCount = insertVariableCount + bpmnInfomationDeskServiceDao.batchInsertRuVariableByTaskId(list);
				long insertVariableEnd = System.currentTimeMillis();
				insertVariableMs = insertVariableMs + (insertVariableEnd - insertVariableStart);
			}
		}

		// Reset before each step so rows built for the previous step are never passed to the next
		// DAO call.
		sourceMapSet = new HashSet<>();
		targetCollection = new ArrayList<>();
		// 第二步、新任务 hi_actinst_(TASK_ID_,ACT_ID_,ACT_NAME_,ACT_TYPE_,START_TIME_,END_TIME_)
		for (Task oldWaitingTask : oldWaitingTaskList) {
			// 新任务 id
			String newTaskId = UUID.randomUUID().toString().replace("-", "");
			// 新的日志 start_time_ 与 end_time_
			Date newTaskCreateTime = new Date();
			// 任务新id集合
			newTaskIds.add(newTaskId);
			// 任务当前id集合
			oldTaskIds.add(oldWaitingTask.getId());

			// 批量 完成 流程 存放流程实例id
			piIds.add(oldWaitingTask.getProcessInstanceId());

			// 拼接批量
			Map<String, Object> map = new HashMap<>();
			// PROC_DEF_ID_
			map.put("PROC_DEF_ID_", oldWaitingTask.getProcessDefinitionId());
			// PROC_INST_ID_
			map.put("PROC_INST_ID_", oldWaitingTask.getProcessInstanceId());
			// EXECUTION_ID_
			map.put("EXECUTION_ID_", oldWaitingTask.getExecutionId());
			// 下一节点act_id_
			map.put("ACT_ID_", destinationPvmActivity.getId());
			// 下一节点act_name_
			map.put("ACT_NAME_", destinationPvmActivity.getProperty("name"));
			// START_TIME_
			map.put("START_TIME_", newTaskCreateTime);
			// A continuing flow gets a user task row with a fresh TASK_ID_ and an empty END_TIME_.
			// A finish records an endEvent that starts and ends at the same instant and has an
			// empty task id.
			if (!finishProcess) {
				// ACT_TYPE_
				map.put("ACT_TYPE_", "userTask");
				// END_TIME_
				map.put("END_TIME_", "");
				// TASK_ID_
				map.put("TASK_ID_", newTaskId);
			} else {
				// ACT_TYPE_
				map.put("ACT_TYPE_", "endEvent");
				// END_TIME_
				map.put("END_TIME_", newTaskCreateTime);
				// TASK_ID_
				map.put("TASK_ID_", "");
			}
			// DESCRIPTION_
			if (destinationPvmActivity.getProperty("documentation") == null) {
				// A destination without documentation stores an empty description instead of null.
				map.put("DESCRIPTION_", "");
			} else {
				map.put("DESCRIPTION_", destinationPvmActivity.getProperty("documentation"));
			}

			// 准备插入sourceMapSet
			sourceMapSet.add(map);
		}

		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

		// 循环 targetCollection 批量插入日志库 hi_actinst_(TASK_ID_,ACT_ID_,ACT_NAME_,ACT_TYPE_,START_TIME_,END_TIME_)
		for (List<Map<String, Object>> list : targetCollection) {
			// 批量插入 hi_actinst_
			long insertHiActinstStart = System.currentTimeMillis();
			insertHiActinstCount = insertHiActinstCount + bpmnInfomationDeskServiceDao.batchInsertHiActinstByTaskId(list);
			long insertHiActinstEnd = System.currentTimeMillis();
			insertHiActinstMs = insertHiActinstMs + (insertHiActinstEnd - insertHiActinstStart);

			if (!finishProcess) {
				// 循环 targetCollection 批量插入运行时表 ru_task_(阶段1)
				long insertRuTaskStart = System.currentTimeMillis();
				// The same group maps used for hi_actinst_ are inserted into ru_task_ and
				// hi_taskinst_, so each new task id appears with identical values in all three
				// tables.
				insertRuTaskCount = insertRuTaskCount + bpmnInfomationDeskServiceDao.batchInsertRuTaskByTaskId(list);
				long insertRuTaskEnd = System.currentTimeMillis();
				insertRuTaskMs = insertRuTaskMs + (insertRuTaskEnd - insertRuTaskStart);

				// 循环 targetCollection 批量插入历史表 hi_taskinst_(阶段1)
				long insertHiTaskStart = System.currentTimeMillis();
				insertHiTaskCount = insertHiTaskCount + bpmnInfomationDeskServiceDao.batchInsertHiTaskinstByTaskId(list);
				long insertHiTaskEnd = System.currentTimeMillis();
				insertHiTaskMs = insertHiTaskMs + (insertHiTaskEnd - insertHiTaskStart);
			}
		}

		if (!finishProcess) {
			// 第三步、执行插入 ru_identitylink 任务审核人
			sourceMapSet = new HashSet<>();
			targetCollection = new ArrayList<>();

			// 拼接插入 ru_identitylink（阶段1） 每个新任务 按候选用户与候选组各一行
			for (String newTaskId : newTaskIds) {
				// Each new task gets one row per candidate user plus one per candidate group; null
				// or empty lists add none. Example: 3 new tasks, 2 users and 1 group give 9 rows,
				// fewer when a list repeats an id.
				if ((candidateUserIds != null) && (candidateUserIds.size() > 0)) {
					// candidateUserIds
					for (String userId : candidateUserIds) {
						// 拼接批量
						Map<String, Object> map = new HashMap<>();
						// USER_ID_
						map.put("USER_ID_", userId);
						// GROUP_ID_
						map.put("GROUP_ID_", "");
						// TASK_ID_
						map.put("TASK_ID_", newTaskId);
						// 准备插入 sourceMapSet
						sourceMapSet.add(map);
					}
				}
				if ((candidateGroupIds != null) && (candidateGroupIds.size() > 0)) {
					for (String groupId : candidateGroupIds) {
						// 拼接批量
						Map<String, Object> map = new HashMap<>();
						// USER_ID_
						map.put("USER_ID_", "");
						// GROUP_ID_
						map.put("GROUP_ID_", groupId);
						// TASK_ID_
						map.put("TASK_ID_", newTaskId);
						// 准备插入 sourceMapSet
						sourceMapSet.add(map);
					}
				}
			}

			// 分组 maxNum默认256
			setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

			// 循环 targetCollection 批量插入运行时表 ru_identitylink(USER_ID_,GROUP_ID_,TASK_ID_)
			for (List<Map<String, Object>> list : targetCollection) {
				long insertIdentityStart = System.currentTimeMillis();
				insertIdentityCount = insertIdentityCount + bpmnInfomationDeskServiceDao.batchInsertRuIdentitylinkByTaskId(list);
				long insertIdentityEnd = System.currentTimeMillis();
				insertIdentityMs = insertIdentityMs + (insertIdentityEnd - insertIdentityStart);
			}
		}

		// This reset matters when finishProcess is true: step 3 is skipped, so without it the set
		// would still hold the hi_actinst_ maps and they would be sent as instance updates.
		sourceMapSet = new HashSet<>();
		targetCollection = new ArrayList<>();
		// 第四步、更新 流程实例(阶段1) ru_execution_、 hi_procinst_
		for (String piId : piIds) {
			// 拼接批量
			Map<String, Object> map = new HashMap<>();
			// PROC_INST_ID_
			map.put("PROC_INST_ID_", piId);
			// Continuing instances only move ru_execution_ to the destination node; finished
			// instances instead get END_TIME_ and END_ACT_ID_ written to hi_procinst_.
			if (!finishProcess) {
				// ACT_ID_
				map.put("ACT_ID_", destinationPvmActivity.getId());
			} else {
				// END_TIME_
				map.put("END_TIME_", new Date());
				// END_ACT_ID_
				map.put("END_ACT_ID_", destinationPvmActivity.getId());
			}

			// piIds is a set, so several old tasks of one process instance add a single row here.
			sourceMapSet.add(map);
		}

		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			if (!finishProcess) {
				// 标记 运行时流程实例 ru_execution 下一节点 act_id_
				long updateExecutionStart = System.currentTimeMillis();
				// 更新 运行时表 根据流程实例id ru_execution_(阶段1) ACT_ID_
				updateExecutionCount = updateExecutionCount + bpmnInfomationDeskServiceDao.batchUpdateRuExecutionByPiId(list);
				long updateExecutionEnd = System.currentTimeMillis();
				updateExecutionMs = updateExecutionMs + (updateExecutionEnd - updateExecutionStart);
			} else {
				// 标记 完成 结束流程实例 (1 更新 hi_procinst_ END_TIME_ END_ACT_ID_;
				// 2 删除 in 轨迹变量；3删除 in 权限链路；4删除 in 运行实例链路)
				long updateHiProcinstStart = System.currentTimeMillis();
				updateHiProcinstCount = updateHiProcinstCount + bpmnInfomationDeskServiceDao.batchUpdateHiProcinstByPiId(list);
				long updateHiProcinstEnd = System.currentTimeMillis();
				updateHiProcinstMs = updateHiProcinstMs + (updateHiProcinstEnd - updateHiProcinstStart);
			}
		}

		sourceMapSet = new HashSet<>();
		targetCollection = new ArrayList<>();
		// 第5步、标记 任务完成（阶段2） 更新历史表 hi_actinst_、hi_taskinst_(ASSIGNEE_,END_TIME_,ID_,DELETE_REASON_)
		for (String oldTaskId : oldTaskIds) {
			// 拼接批量
			Map<String, Object> map = new HashMap<>();
			// 当前时间作为 结束任务结束时间
			Date oldTaskEndTime = new Date();
			// ASSIGNEE_
			map.put("ASSIGNEE_", currentUserId);
			// END_TIME_
			map.put("END_TIME_", oldTaskEndTime);
			// DELETE_REASON_
			if ("back".equals(bpmnBatchTransition)) {
				// Only the exact value "back" marks the old tasks as returned; null or any other
				// value marks them completed.
				map.put("DELETE_REASON_", "returned");
			} else {
				map.put("DELETE_REASON_", "completed");
			}
			// ID_
			map.put("ID_", oldTaskId);

			// 准备插入sourceMapSet
			sourceMapSet.add(map);
		}

		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

		// 循环 targetCollection 批量 更新 历史表 hi_actinst_、hi_taskinst_
		for (List<Map<String, Object>> list : targetCollection) {
			// Old tasks are closed in history here, before their runtime rows are deleted in the
			// next loop; both loops are keyed by the old task ids.
			long updateHiActinstStart = System.currentTimeMillis();
			// 更新 hi_actinst_ 根据批量 taskId
			updateHiActinstCount = updateHiActinstCount + bpmnInfomationDeskServiceDao.batchUpdateHiActinstByTaskId(list);
			long updateHiActinstEnd = System.currentTimeMillis();
			updateHiActinstMs = updateHiActinstMs + (updateHiActinstEnd - updateHiActinstStart);

			long updateHiTaskStart = System.currentTimeMillis();
			updateHiTaskCount = updateHiTaskCount + bpmnInfomationDeskServiceDao.batchUpdateHiTaskinstByTaskId(list);
			long updateHiTaskEnd = System.currentTimeMillis();
			updateHiTaskMs = updateHiTaskMs + (updateHiTaskEnd - updateHiTaskStart);
		}

		// batch 后置动作
		List<List<String>> targetListList = new ArrayList<>();
		// 分组 maxNum默认256
		setCollectionCapacitySet(maxNum, oldTaskIds, targetListList);

		// 循环 targetListList 批量 清理老数据
		for (List<String> list : targetListList) {
			// 第6步 删除 任务
			long deleteIdentityStart = System.currentTimeMillis();
			// 删除 ru_identitylink(阶段4) 根据 TASK_ID_
			deleteIdentityCount = deleteIdentityCount + bpmnInfomationDeskServiceDao.batchDeleteRuIdentitylinkByTaskId(list);
			// Per group of old task ids, identity links and variables are deleted before the
			// ru_task_ rows themselves.
			long deleteIdentityEnd = System.currentTimeMillis();
			deleteIdentityMs = deleteIdentityMs + (deleteIdentityEnd - deleteIdentityStart);

			long deleteVariableStart = System.currentTimeMillis();
			// 删除 ru_variable(阶段4) 根据 TASK_ID_
			deleteVariableCount = deleteVariableCount + bpmnInfomationDeskServiceDao.batchDeleteRuVariableByTaskId(list);
			long deleteVariableEnd = System.currentTimeMillis();
			deleteVariableMs = deleteVariableMs + (deleteVariableEnd - deleteVariableStart);

			long deleteTaskStart = System.currentTimeMillis();
			// 删除ru_task(阶段4) 根据 id_ TASK_ID_
			deleteTaskCount = deleteTaskCount + bpmnInfomationDeskServiceDao.batchDeleteRuTaskByTaskId(list);
			long deleteTaskEnd = System.currentTimeMillis();
			deleteTaskMs = deleteTaskMs + (deleteTaskEnd - deleteTaskStart);
		}

		// Instance-level cleanup runs only when finishing, after the task-level deletes, and
		// removes the remaining variables, identity links and execution rows of every affected
		// instance.
		if (finishProcess) {
			// 第7步 删除 流程实例
			targetListList = new ArrayList<>();
			// 分组 maxNum默认256
			setCollectionCapacitySet(maxNum, piIds, targetListList);

			// 循环 targetListList 批量 清理老数据
			for (List<String> list : targetListList) {
				long deleteVariableByPiStart = System.currentTimeMillis();
				// 删除 in 轨迹变量 ru_variable 根据批量piId
				deleteVariableByPiCount = deleteVariableByPiCount + bpmnInfomationDeskServiceDao.batchDeleteRuVariableByPiId(list);
				long deleteVariableByPiEnd = System.currentTimeMillis();
				deleteVariableByPiMs = deleteVariableByPiMs + (deleteVariableByPiEnd - deleteVariableByPiStart);

				long deleteIdentityByPiStart = System.currentTimeMillis();
				// 删除 in 权限链路（任务审批角色或用户） ru_identitylink 根据批量piId
				deleteIdentityByPiCount = deleteIdentityByPiCount + bpmnInfomationDeskServiceDao.batchDeleteRuIdentitylinkByPiId(list);
				long deleteIdentityByPiEnd = System.currentTimeMillis();
				deleteIdentityByPiMs = deleteIdentityByPiMs + (deleteIdentityByPiEnd - deleteIdentityByPiStart);

				long deleteExecutionByPiStart = System.currentTimeMillis();
				// 删除 in 运行实例（运行时流程当前执行节点条线） ru_execution 根据批量piId
				deleteExecutionByPiCount = deleteExecutionByPiCount + bpmnInfomationDeskServiceDao.batchDeleteRuExecutionByPiId(list);
				long deleteExecutionByPiEnd = System.currentTimeMillis();
				deleteExecutionByPiMs = deleteExecutionByPiMs + (deleteExecutionByPiEnd - deleteExecutionByPiStart);
			}
		}

		// Summary goes to standard output: lines starting with c report inserts, u updates, d
		// deletes, each with total milliseconds and total affected rows; steps skipped for this
		// mode print 0.
		System.out.println("=================================");
		System.out.println("=====");
		System.out.println("c运行时流程变量耗时：" + insertVariableMs + "毫秒!+++数量：" + insertVariableCount);
		System.out.println("c历史节点耗时：" + insertHiActinstMs + "毫秒!+++数量：" + insertHiActinstCount);
		System.out.println("c运行时任务耗时：" + insertRuTaskMs + "毫秒!+++数量：" + insertRuTaskCount);
		System.out.println("c历史任务耗时：" + insertHiTaskMs + "毫秒!+++数量：" + insertHiTaskCount);
		System.out.println("c运行时权限耗时：" + insertIdentityMs + "毫秒!+++数量：" + insertIdentityCount);
		System.out.println("u运行时流程实例（piId）耗时：" + updateExecutionMs + "毫秒!+++数量：" + updateExecutionCount);
		System.out.println("u历史流程实例（piId）耗时：" + updateHiProcinstMs + "毫秒!+++数量：" + updateHiProcinstCount);
		System.out.println("u历史节点（taskId）耗时：" + updateHiActinstMs + "毫秒!+++数量：" + updateHiActinstCount);
		System.out.println("u历史任务（taskId）耗时：" + updateHiTaskMs + "毫秒!+++数量：" + updateHiTaskCount);
		System.out.println("d运行时任务权限（taskId）耗时：" + deleteIdentityMs + "毫秒!+++数量：" + deleteIdentityCount);
		System.out.println("d运行时流程变量（taskId）耗时：" + deleteVariableMs + "毫秒!+++数量：" + deleteVariableCount);
		System.out.println("d运行时任务（taskId）耗时：" + deleteTaskMs + "毫秒!+++数量：" + deleteTaskCount);
		System.out.println("d运行时流程变量（piId）耗时：" + deleteVariableByPiMs + "毫秒!+++数量：" + deleteVariableByPiCount);
		System.out.println("d运行时权限（piId）耗时：" + deleteIdentityByPiMs + "毫秒!+++数量：" + deleteIdentityByPiCount);
		System.out.println("d运行时执行实例（piId）耗时：" + deleteExecutionByPiMs + "毫秒!+++数量：" + deleteExecutionByPiCount);
		System.out.println("=====");
	}

	
	/**
	* 获取拼接处理的已办sql 返回前端分页
	*/
	@Override
	public ProcessResult<String> queryNativeHiTasksByGroupCategorySql(Map<String, String> map) {
		// The DAO returns SQL text, not rows; the result is always reported as a success.
		String sql = bpmnInfomationDeskServiceDao.queryNativeHiTasksByGroupCategorySql(map);
		ProcessResult<String> pr = new ProcessResult<String>();
		pr.setResult(sql);
		pr.setSuccess(true);
		return pr;
	}

	
	/**
	* 获取拼接处理的已参与流程sql 返回前端分页
	*/
	@Override
	public ProcessResult<String> queryNativeEverHiTasksByGroupCategorySql(Map<String, String> map) {
		String sql = bpmnInfomationDeskServiceDao.queryNativeEverHiTasksByGroupCategorySql(map);
		ProcessResult<String> pr = new ProcessResult<String>();
		pr.setResult(sql);
		pr.setSuccess(true);
		return pr;
	}
	
	/**
	 * @Description: 根据连线id 获取连线源节点与目标节点信息
	 * @param sequenceId 流转id
	 * @param bpmnType 流程类型
	 */
	@Override
	public ProcessResult<List<BpmnTask>> querySourceNodeAndDestinationNodeInfoBySequenceIdAndBpmnType(String sequenceId, String bpmnType) {
		ProcessResult<List<BpmnTask>> pr = new ProcessResult<>();

		// Step 1: 初始化流程定义模板相关参数
		RepositoryService repositoryService = processEngine.getRepositoryService();

		// 筛选流程定义
		ProcessDefinitionQuery processDefinitionQueryByCategory =  repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		
		//过滤模板version
		ActivitiHelper activitiHelper = new ActivitiHelper();
		// Narrows the category query with ActivitiHelper using template data; the count check
		// below reports when nothing is left.
		activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
		
		//验证存在性
		if(processDefinitionQueryByCategory.count() < 1){
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		
		//过滤流程定义
		ProcessDefinition processDefinition =  processDefinitionQueryByCategory.singleResult();
		// The definition above comes from singleResult, so the filter must leave exactly one
		// definition; Activiti's query throws when more than one matches. The cast to
		// RepositoryServiceImpl gives the parsed definition, whose findActivity exposes each
		// node's name and documentation properties.
		ProcessDefinitionEntity processDefinitionEntity = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(processDefinition.getId());

		BpmnModel bpmnModel = new BpmnModel();
		List<BpmnTask> bpmnTaskList = new ArrayList<>();
		BpmnTask bpmnTask = null;
		BpmnTaskExtend bpmnTaskExtend = null;

		Map<String, Object> map = null;

		bpmnModel = processEngine.getRepositoryService().getBpmnModel(processDefinition.getId());
		// Only the first process of the model is searched for the sequence flow.
		org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
		Collection<FlowElement> flowElements = process.getFlowElements();
		// 遍历流程模型中的元素
		for (FlowElement flowElement : flowElements) {

			// 流转连线
			if (flowElement instanceof SequenceFlow && sequenceId.equals(flowElement.getId())) {
				// A match adds the source node, then the target node, so the result reads [source,
				// target]. An unknown sequenceId leaves the list empty but still reports success.
				// sequenceId must not be null, since equals is called on it.
				SequenceFlow sequenceFlow = (SequenceFlow)flowElement;
				// 源节点
				String sourceTaskKey = sequenceFlow.getSourceRef();
				// 目标节点
				String targetTaskKey = sequenceFlow.getTargetRef();

				// 源节点
				ActivityImpl sourceActivity = processDefinitionEntity.findActivity(sourceTaskKey);
				
				bpmnTask = new BpmnTask();
				// The node must have a name, because toString() is called on it; documentation may
				// be null and is stored as is.
				bpmnTask.setName(sourceActivity.getProperty("name").toString());
				bpmnTask.setKey( sourceTaskKey );
				bpmnTask.setDescription((String)sourceActivity.getProperty("documentation"));

				// 获取节点扩展
				map = new HashMap<>();
				// The extension is looked up by this definition's id and the node key, and
				// attached exactly as the DAO returns it.
				map.put("processDefinitionId", processDefinition.getId());
				map.put("taskKey", sourceTaskKey);
				// 查询扩展节点对象
				bpmnTaskExtend = this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
				// 附加 扩展节点扩展信息
				bpmnTask.setBpmnTaskExtend(bpmnTaskExtend);

				// 附加 模板节点信息
				bpmnTaskList.add(bpmnTask);
				
				
				// 目标节点
				ActivityImpl targetActivity = processDefinitionEntity.findActivity(targetTaskKey);
				
				bpmnTask = new BpmnTask();
				bpmnTask.setName(targetActivity.getProperty("name").toString());
				bpmnTask.setKey( targetTaskKey );
				bpmnTask.setDescription((String)targetActivity.getProperty("documentation"));

				// 获取节点扩展
				map = new HashMap<>();
				map.put("processDefinitionId", processDefinition.getId());
				map.put("taskKey", targetTaskKey);
				// 查询扩展节点对象
				bpmnTaskExtend = this.bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
				// 附加 扩展节点扩展信息
				bpmnTask.setBpmnTaskExtend(bpmnTaskExtend);

				// 附加 模板节点信息
				bpmnTaskList.add(bpmnTask);
			}

		}

		pr.setResult(bpmnTaskList);
		pr.setSuccess(true);
		return pr;

	}

}
