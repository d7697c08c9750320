package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuExecutionDao;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * 信息台接口实现
 */
@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

	@Autowired
	private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;

	@Autowired
	protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;

	@Autowired
	protected BpmnActHiProcinstDao bpmnActHiProcinstDao;

	@Autowired
	protected BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;

	@Autowired
	protected BpmnActRuExecutionDao bpmnActRuExecutionDao;

	/**
	 * Starts one process instance per ticket id by writing the engine's runtime and history rows
	 * in batches. sourcePvmActivity is recorded as the start event, and destinationPvmActivity
	 * becomes the first waiting task. An empty ticketIds creates no instances, and every later
	 * step then has no rows to insert. Duplicate ticket ids each get their own instance id, so
	 * those instances share one businessKey.
	 */
	private void batchstartInstance(String processDefinitionId, PvmActivity sourcePvmActivity,
			PvmActivity destinationPvmActivity, String startUserId, List<String> candidateUserIds,
			List<String> candidateGroupIds, List<String> ticketIds, Map<String, Object> variablesMap) {

		int maxNum = 256; // 限定批量插入条数
		long timeMillis1 = 0L; // 记录ru_execution表时间
		long timeMillis2 = 0L; // 记录hi_procinst时间
		long timeMillis3 = 0L; // 记录ru_identitylin时间
		long timeMillis4 = 0L; // 记录hi_identitylink时间
		long timeMillis5 = 0L; // 记录hi_actinst时间
		long timeMillis6 = 0L; // 记录hi_taskinst时间
		long timeMillis7 = 0L; // 记录虚拟节点hi_actinst时间
		long timeMillis8 = 0L; // 记录ru_variable时间
		long timeMillis9 = 0L; // 记录hi_varinst时间
		long timeMillis10 = 0L; // 记录正式环节ru_task时间
		long timeMillis11 = 0L; // 记录正式环节hi_taskinst时间
		long timeMillis12 = 0L; // 记录正式环节hi_actinst时间
		long timeMillis13 = 0L; // 记录正式环节ru_identitylink时间

		int returnNum1 = 0; // 记录ru_execution表条数
		int returnNum2 = 0; // 记录hi_procinst条数
		int returnNum3 = 0; // 记录ru_identitylin条数
		int returnNum4 = 0; // 记录hi_identitylink条数
		int returnNum5 = 0; // 记录hi_actinst条数
		int returnNum6 = 0; // 记录hi_taskinst条数
		int returnNum7 = 0; // 记录虚拟节点hi_actinst条数
		int returnNum8 = 0; // 记录ru_variable条数
		int returnNum9 = 0; // 记录hi_varinst条数
		int returnNum10 = 0; // 记录正式环节act_ru_task条数
		int returnNum11 = 0; // 记录正式环节act_hi_taskinst条数
		int returnNum12 = 0; // 记录正式环节act_hi_actinst条数
		int returnNum13 = 0; // 记录正式环节act_ru_identitylink条数

		String startNodeKey = sourcePvmActivity.getId();
		String startNodeName = null;
		// Falls back to the node id when the start node has no name, so actName is never null.
		if (sourcePvmActivity.getProperty("name") != null) {
			startNodeName = sourcePvmActivity.getProperty("name").toString();
		} else {
			startNodeName = startNodeKey;
		}

		Date piStartTime = new Date();
		// The 1 to 5 ms offsets give each step a distinct, increasing time. Sorting by time then
		// always yields start event, virtual node, then first node, e.g. start event at T+1/T+2,
		// virtual node at T+3/T+4, first node from T+5.
		Date startEventNodeStartTime = new Date(piStartTime.getTime() + 1L);
		Date startEventNodeEndTime = new Date(piStartTime.getTime() + 2L);
		Date virtualNodeStartTime = new Date(piStartTime.getTime() + 3L);
		Date virtualNodeEndTime = new Date(piStartTime.getTime() + 4L);
		Date firstNodeStartTime = new Date(piStartTime.getTime() + 5L);

		// A HashSet of HashMaps treats maps with equal contents as one element. Rows that differ
		// in no field collapse into a single insert, and batch order does not follow ticket order.
		Set<Map<String, Object>> sourceMapSet = new HashSet<Map<String, Object>>();
		List<List<Map<String, Object>>> targetCollection = new ArrayList<List<Map<String, Object>>>();

		List<String> piIdAll = new ArrayList<String>(); // 记录所有procInstId
		List<String> newTaskIdList = new ArrayList<String>(); // 记录所有第一环节taskId

		// 先插入act_ru_execution表
		for (String ticketId : ticketIds) {
			String id = UUID.randomUUID().toString().replace("-", "");
			piIdAll.add(id);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("piId", id); // 流程实例id
			map.put("businessKey", ticketId); // 业务id
			map.put("pdId", processDefinitionId); // 流程定义id
			// The new execution is placed directly on the destination node, not on the start
			// event.
			map.put("actId", destinationPvmActivity.getId());
			map.put("startTime", piStartTime);
			map.put("startUserId", startUserId);
			map.put("startActId", startNodeKey);
			sourceMapSet.add(map);
		}

		// maxNum is handed to setCollectionCapacitySet, which fills targetCollection with the
		// lists passed to each DAO call. The same list feeds both ru_execution and hi_procinst, so
		// both rows carry the same piId.
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis1 = System.currentTimeMillis();
			returnNum1 += this.bpmnActRuExecutionDao.batchInsertRuExecution(list);
			long endMillis1 = System.currentTimeMillis();
			timeMillis1 += (endMillis1 - startMillis1);

			long startMillis2 = System.currentTimeMillis();
			returnNum2 += this.bpmnActHiProcinstDao.batchInsertHiProcInstance(list);
			long endMillis2 = System.currentTimeMillis();
			timeMillis2 += (endMillis2 - startMillis2);
		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();

		// 插入act_ru_identitylink表
		for (String piId : piIdAll) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Each instance gets one identity link for the start user, written to both ru and hi
			// identitylink.
			map.put("userId", startUserId);
			map.put("piId", piId);
			sourceMapSet.add(map);
		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis3 = System.currentTimeMillis();
			returnNum3 += this.bpmnActRuIdentityLinkDao.batchInsertRuIdentityLink(list);
			long endMillis3 = System.currentTimeMillis();
			timeMillis3 += (endMillis3 - startMillis3);

			long startMillis4 = System.currentTimeMillis();
			returnNum4 += this.bpmnActIdentityLinkEntityDao.batchInsertHiIdentityLink(list);
			long endMillis4 = System.currentTimeMillis();
			timeMillis4 += (endMillis4 - startMillis4);
		}
		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();

		// 插入hi_actinst表
		for (String piId : piIdAll) {
			// 插入hi_actinst表:StartEvent环节
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("piId", piId); // 流程id
			// The execution id equals the instance id, because each instance has only the one
			// execution created above.
			map.put("executionId", piId); // executionId
			map.put("pdId", processDefinitionId); // pdid
			map.put("startTime", startEventNodeStartTime); // 开始时间
			map.put("endTime", startEventNodeEndTime); // 结束时间
			map.put("startUserId", startUserId);
			map.put("actId", startNodeKey);
			map.put("actName", startNodeName);
			// 插入hi_actinst表:StartEvent后面的虚拟节点
			String virtualNodeTaskId = UUID.randomUUID().toString().replace("-", "");
			map.put("virtualNodeStartTime", virtualNodeStartTime);
			map.put("virtualNodeEndTime", virtualNodeEndTime);
			map.put("taskId", virtualNodeTaskId);
			map.put("assignee", startUserId);
			// The virtual node is recorded as already completed by the start user. Its task id
			// appears only in history rows.
			map.put("virtualNodeActId", "startevent_userTask");
			map.put("deleteReason", "completed");
			sourceMapSet.add(map);
		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis5 = System.currentTimeMillis();
			returnNum5 += this.bpmnActHiProcinstDao.batchInsertActHiInst(list);
			long endMillis5 = System.currentTimeMillis();
			timeMillis5 += (endMillis5 - startMillis5);

			long startMillis6 = System.currentTimeMillis();
			returnNum6 += this.bpmnActHiProcinstDao.batchInsertVirtualNodeHiTaskInst(list);
			long endMillis6 = System.currentTimeMillis();
			timeMillis6 += (endMillis6 - startMillis6);

			long startMillis7 = System.currentTimeMillis();
			returnNum7 += this.bpmnActHiProcinstDao.batchInsertVirtualNodeActHiInst(list);
			long endMillis7 = System.currentTimeMillis();
			timeMillis7 += (endMillis7 - startMillis7);
		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();

		// 插入act_ru_variable表、hi_varinst表
		for (String piId : piIdAll) {
			// A null variablesMap throws here. Each instance gets one row per variable, e.g. 3
			// tickets × 4 variables = 12 rows, each stored with type "string".
			Set<String> keySet = variablesMap.keySet();
			for (String variableKey : keySet) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("piId", piId); // 流程id
				map.put("executionId", piId); // executionId
				map.put("type", "string");// 类型
				map.put("name", variableKey);
				map.put("text", variablesMap.get(variableKey));
				sourceMapSet.add(map);
			}
		}
		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {

			long startMillis8 = System.currentTimeMillis();
			returnNum8 += this.bpmnActHiProcinstDao.batchInsertRuVariable(list);
			long endMillis8 = System.currentTimeMillis();
			timeMillis8 += (endMillis8 - startMillis8);

			long startMillis9 = System.currentTimeMillis();
			returnNum9 += this.bpmnActHiProcinstDao.batchInsertHiVariable(list);
			long endMillis9 = System.currentTimeMillis();
			timeMillis9 += (endMillis9 - startMillis9);
		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();
		// 插入第一个环节相关表。ru_task、hi_taskinst、hi_actinst
		for (String piId : piIdAll) {
			Map<String, Object> map = new HashMap<String, Object>();
			// The task id is kept in newTaskIdList so candidate links can point at it. Link rows
			// reference tasks by id, not by their position in the set.
			String waittingTaskId = UUID.randomUUID().toString().replace("-", "");
			newTaskIdList.add(waittingTaskId);
			String actName = ""; // 当前环节名称
			String description = ""; // 当前环节描述
			if (destinationPvmActivity.getProperty("name") != null) {
				// The name and documentation properties must be Strings, or the cast throws
				// ClassCastException. A missing property leaves an empty string.
				actName = (String) destinationPvmActivity.getProperty("name");
			}
			if (destinationPvmActivity.getProperty("documentation") != null) {
				description = (String) destinationPvmActivity.getProperty("documentation");
			}
			// 第一步环节act_ru_task、act_hi_taskinst表
			map.put("taskId", waittingTaskId);
			map.put("actName", actName);
			map.put("description", description);
			map.put("startTime", firstNodeStartTime); // 开始时间
			map.put("executionId", piId); // executionId
			map.put("piId", piId); // 流程id
			map.put("pdId", processDefinitionId); // 流程定义id
			map.put("actId", destinationPvmActivity.getId()); // 待办节点id
			sourceMapSet.add(map);
		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis10 = System.currentTimeMillis();
			returnNum10 += this.bpmnActHiProcinstDao.batchInsertFirsNodeRuTask(list);
			long endMillis10 = System.currentTimeMillis();
			timeMillis10 += (endMillis10 - startMillis10);

			long startMillis11 = System.currentTimeMillis();
			returnNum11 += this.bpmnActHiProcinstDao.batchInsertFirsNodeHiInst(list);
			long endMillis11 = System.currentTimeMillis();
			timeMillis11 += (endMillis11 - startMillis11);

			long startMillis12 = System.currentTimeMillis();
			returnNum12 += this.bpmnActHiProcinstDao.batchInsertFirsNodeActHiInst(list);
			long endMillis12 = System.currentTimeMillis();
			timeMillis12 += (endMillis12 - startMillis12);

		}

		sourceMapSet = new HashSet<Map<String, Object>>();
		targetCollection = new ArrayList<List<Map<String, Object>>>();
		// 插入第一个环节相关表。ru_identitylink
		for (String newTaskId : newTaskIdList) {
			// 插入act_ru_identitylink表，人员
			if (candidateUserIds != null && candidateUserIds.size() > 0) {
				for (String userId : candidateUserIds) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("USER_ID_", userId); // 人员id
					// The column not used by this link type is set to an empty string.
					map.put("GROUP_ID_", ""); // 用户组id
					map.put("TASK_ID_", newTaskId); // 任务id
					sourceMapSet.add(map);
				}
			}
			// 插入act_ru_identitylink表，角色
			if (candidateGroupIds != null && candidateGroupIds.size() > 0) {
				for (String groupId : candidateGroupIds) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("USER_ID_", ""); // 人员id
					map.put("GROUP_ID_", groupId); // 用户组id
					map.put("TASK_ID_", newTaskId); // 任务id
					sourceMapSet.add(map);
				}
			}

		}

		setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);
		for (List<Map<String, Object>> list : targetCollection) {
			long startMillis13 = System.currentTimeMillis();
			returnNum13 += this.bpmnInfomationDeskServiceDao.batchInsertRuIdentitylinkByTaskId(list);
			long endMillis13 = System.currentTimeMillis();
			timeMillis13 += (endMillis13 - startMillis13);
		}

		// Times and counts are sums over all batches of each DAO call. Each count is whatever the
		// DAO returned, not the number of maps built.
		System.out.println("c表：act_ru_execution，耗时：" + (timeMillis1) + "毫秒！+++数量：" + returnNum1 + "条");
		System.out.println("c表：act_hi_procinst，耗时：" + (timeMillis2) + "毫秒！+++数量：" + returnNum2 + "条");
		System.out.println("c表：act_ru_identitylink(piid)，耗时：" + (timeMillis3) + "毫秒！+++数量：" + returnNum3 + "条");
		System.out.println("c表：act_hi_identitylink(piid)，耗时：" + (timeMillis4) + "毫秒！+++数量：" + returnNum4 + "条");
		System.out.println("c表：act_hi_actinst(startEvent)，耗时：" + (timeMillis5) + "毫秒！+++数量：" + returnNum5 + "条");
		System.out.println(
				"c表：act_hi_taskinst(startevent_userTask)，耗时：" + (timeMillis6) + "毫秒！+++数量：" + returnNum6 + "条");
		System.out
				.println("c表：act_hi_actinst(startevent_userTask)，耗时：" + (timeMillis7) + "毫秒！+++数量：" + returnNum7 + "条");
		System.out.println("c表：act_ru_variable(piid)，耗时：" + (timeMillis8) + "毫秒！+++数量：" + returnNum8 + "条");
		System.out.println("c表：act_hi_varinst(piid)，耗时：" + (timeMillis9) + "毫秒！+++数量：" + returnNum9 + "条");
		System.out.println("c表：act_ru_task(firstNode)，耗时：" + (timeMillis10) + "毫秒！+++数量：" + returnNum10 + "条");
		System.out.println("c表：act_hi_taskinst(firstNode)，耗时：" + (timeMillis11) + "毫秒！+++数量：" + returnNum11 + "条");
		System.out.println("c表：act_hi_actinst(firstNode)，耗时：" + (timeMillis12) + "毫秒！+++数量：" + returnNum12 + "条");
		System.out
				.println("c表：act_ru_identitylink(firstNode)，耗时：" + (timeMillis13) + "毫秒！+++数量：" + returnNum13 + "条");

	}

	@Override
	public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap, String string) {
		return null;
	}

	@Override
	public ProcessResult<List<BpmnPath>> queryBpmnCurrntPathSimple(String bpmnType, String ticketId) {
		throw new UnsupportedOperationException();

	}

}
