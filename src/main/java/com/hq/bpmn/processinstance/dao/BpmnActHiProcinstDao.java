package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;

import java.util.List;
import java.util.Map;

/**
 * actHi工作流历史表结构的一些维护操作
 */
public interface BpmnActHiProcinstDao extends SuperMapper {

	/**
	 * 
	 * 修改   act_hi_procinst 表中伪结束工作流的实例状态，为其设置结束时间，以及删除原因
	 * 
	 * @param actReMap
	 *            key:act_ru_identitylink 中的 proc_inst_id_
	 * @return
	 */
	public int updateHiDeleteReasonByInsID(Map<String, String> actReMap);

	
	/**
	 * 
	 * 修改   act_hi_procinst 和ACT_RU_EXECUTION表中的 business_key_ 列
	 * 
	 * @param map
	 * @return
	 */
	int updateHiBusinessKeybyInsID(Map<String, String> map);
	
	/**
	 * 更新指定ACT_HI_ACTINST的END TIME 字段，根据EndTime即要完成该待办,更改那条记录的EXECUTION_ID_为空
	 * 
	 * @param executionId
	 * 
	 * @return
	 */
	public int updateHisActivityInstanceNullByExeID(String executionId);
	
	/**
	 * 伪结束历史已侦测原因
	 * @param procInstId
	 * @return
	 */
	public int deleteHistoricActivityInstance(String procInstId);
	/**
	 * 修改 ACT_HI_TASKINST 历史任务表中待办的执行时间
	 * 
	 * @param actReMap
	 *            key:act_ru_identitylink 中的 task_id_
	 */
	public void updateHistoricTaskByTaskId(Map<String, Object> actReMap);

	/**
	 * 伪结束任务改变 HI_TASK表属性
	 */
	public int updateHiTaskToPretendFinishProcess(Map<String, Object> map);

	/**
	 * 伪结束任务改变 HI_ACT表属性，endTime修改为sysdate，结束原因为-2 即伪结束任务
	 */
	public int updateHiActToPretendFinishProcess(Map<String, Object> map);
	
	/**
	 * 根据pi_id 在HiActInst中增加一条结束信息
	 */
	public int insertHiActEndEventInfoToPretendFinishProcess(Map<String, Object> map);
	
	/**
	 * 根据pi_id 在HiActInst中删除结束信息
	 */
	public int deleteHiActEndEventInfoByPiId(String piId);
	
	/**
	 * 伪结束任务改变 HI_PROCINST表属性，endTime修改为sysdate
	 */
	public int updateHiProcInstToPretendFinishProcess(Map<String, Object> map);

	/**
	 * 伪结束任务恢复，更改 HI_PROCINST表属性，endTime修改为null，结束原因为-1 即未结束
	 */
	public int updateHiProcInstToCancelPretendFinishProcess(Map<String, Object> map);
	
	/**
	 * 回收待办。改变 hi_task表状态
	 */
	public int updateHiTaskByTaskId(Map<String, Object> map);
	/**
	 * 回收待办。改变 hi_act表状态，即回收的待办的状态
	 */
	public int updateHiActByTaskId(Map<String, Object> map);
	
	/**
	 * 回收待办，添加流程变量值
	 */
	public int insertRuVariableByPiId(List<Map<String, Object>> list);
	
	/**
	 * 回收待办，添加流程历史变量值
	 */
	public int insertHiVariableByPiId(List<Map<String, Object>> list);
	
	/**
	 * 通过taskId改变HiActinst的状态endTime、sysdate、执行结果为回收计划完成
	 * @param list
	 * @return
	 */
	public int batchUpdateHiActByTaskId (List<String> list);
	
	/**
	 * 升级流程的时候， 批量插入对应的历史进程
	 * @param list
	 * @return
	 */
	public int batchInsertHiActInstInformation(List<Map<String, Object>> list);
	/**
	 * 升级流程的时候， 批量插入对应的历史流程结束
	 * @param list
	 * @return
	 */
	public int batchInsertHiActOfEndEventInfor(List<Map<String, Object>> list);
	
	/**
	 * 通过taskId改变HiTaskinst的状态endTime、sysdate、执行结果为回收计划完成
	 * @param list
	 * @return
	 */
	public int batchUpdateHiTaskInstByTaskId (List<String> list);
	
	/**
	 * 升级流程的时候， 批量插入对应的历史任务
	 * @param list
	 * @return
	 */
	public int batchInsertHiTaskInstInformation(List<Map<String, Object>> list);
	
	/**
	 * 通过taskId批量删除当前任务
	 * @param list
	 * @return
	 */
	public int deleteRuTaskByTaskId(List<String> list);
	
	/**
	 * 升级流程的时候， 批量插入对应的流程
	 * @param list
	 * @return
	 */
	public int batchInsertRuTaskInformation(List<Map<String, Object>> list);
	
	/***
	 *批量修改流程结束时间
	 * @param list
	 * @return
	 */
	public int batchUpdateHiProcInstByPiId(List<Map<String, Object>> list);
	
	
	/**
	 * 批量保存台账对应的当前tasks
	 * @param map
	 * @return
	 */
	public int batchInsertHiTasksTicketidToTempTable(List<String> map);
	
	
	/**
	 * 批量保存台账对应的当前tasks  根据人名 和 bpmnyspe 
	 * @param map
	 * @return
	 */
	public int batchInsertHiTasksTicketidToTempTableByUserIdAndBpmnType(Map<String, Object> map);
	
	/**
	 * 批量保存台账对应的当前tasks
	 * @param map
	 * @return
	 */
	public int batchInsertHiTasksToTempTable(List<Map<String, Object>> map);
	
	/**
	 * 取消虚拟节点原因-3  换为取消虚拟节点 原因-4
	 * @param map
	 */
	public void updateHiActVirtualNodeByTaskId(Map<String, Object> map);
	
	/**
	 * 根据pi_id 修改HiProcinst的endTime
	 */
	public int updateHIProcInstEndTimeByPiId(Map<String, Object> map);
	
	/**
	 *批量插入HiProcinst
	 * @param list
	 * @return
	 */
	public int batchInsertHiProcInstance (List<Map<String, Object>> list);
	
	/**
	 *批量插入HiActinst
	 * @param list
	 * @return
	 */
	public int batchInsertActHiInst (List<Map<String, Object>> list);
	
	/**
	 *批量插入RuVariable
	 * @param list
	 * @return
	 */
	public int batchInsertRuVariable (List<Map<String, Object>> list);
	
	/**
	 *批量插入HiVariable
	 * @param list
	 * @return
	 */
	public int batchInsertHiVariable (List<Map<String, Object>> list);
	
	/**
	 *批量插入VirtualNodeActHiInst
	 * @param list
	 * @return
	 */
	public int batchInsertVirtualNodeActHiInst (List<Map<String, Object>> list);
	
	/**
	 *批量插入VirtualNodeHiTaskInst
	 * @param list
	 * @return
	 */
	public int batchInsertVirtualNodeHiTaskInst (List<Map<String, Object>> list);
	
	
	/**
	 *批量插入FirsNodeActHiInst
	 * @param list
	 * @return
	 */
	public int batchInsertFirsNodeActHiInst (List<Map<String, Object>> list);
	
	/**
	 *批量插入batchInsertFirsNodeRuTask
	 * @param list
	 * @return
	 */
	public int batchInsertFirsNodeRuTask (List<Map<String, Object>> list);
	
	
	/**
	 *批量插入batchInsertFirsNodeHiInst
	 * @param list
	 * @return
	 */
	public int batchInsertFirsNodeHiInst (List<Map<String, Object>> list);
	
	/**
	 * 根据当前task任务找到acthiact 添加一条结束节点数据
	 * @param map
	 * @return
	 */
	public int insertHiActEndEventInfoFinishFirstSubProcess(Map<String, Object> map);
	/**
	 * 根据piId 将当前的task proc_inst_id 更改为 hitask
	 * @param map
	 * @return
	 */
	public int updateRunTaskToPretendFinishProcess(Map<String, Object> map);
}
