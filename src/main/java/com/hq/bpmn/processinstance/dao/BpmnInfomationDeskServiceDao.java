package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;

import java.util.List;
import java.util.Map;

/**
 * Ticket-desk queries over waiting and handled tasks. Methods that return String give SQL text,
 * not rows. The List methods whose String parameter is named sql are given a user id. The batch
 * RuExecution methods here are separate statements from the same-named ones in
 * BpmnActRuExecutionDao, because MyBatis scopes statements by each mapper's namespace.
 */
public interface BpmnInfomationDeskServiceDao extends SuperMapper {

	/**
	 * 查询下发待办
	 * 
	 * @return
	 */
	List<BpmnTicket> selectWaitingTasksByUserId(BpmnExecutionInfo queryCriteria);

	/**
	 * 查询下发待办的sql
	 * 
	 * @return
	 */
	String selectWaitingTasksByUserSql(String whereSqlWords);

	/**
	 * 在用户待办基础上  根据台账分类查询用户所办tasks
	 * 
	 * @return
	 */
	List<BpmnTicket> selectWaitingTasksByCategoryAndUser(BpmnExecutionInfo queryCriteria);
	
	/**
	 * 生效台账
	 * 
	 * @return
	 */
	List<BpmnTicket> selectWaitingTasksByUserCategoryAndWhereSql(Map<String, String> queryMap);


	/**
	 * 查询台账 待办的生成sql
	 * 
	 * @return
	 */
	String selectSqlOfNativeWaitingTasksByUserCategory(BpmnExecutionInfo queryCriteria);
	
	/**
	 * 查询台账中用户待办 根据台账分类查询用户所办tasks
	 * 
	 * @return
	 */
	List<Map<String, Object>> queryNativeWaitingTasksByUserCategory(BpmnExecutionInfo queryCriteria);

	/**
	 * 查询已办
	 * 
	 * @return
	 */
	List<BpmnTicket> selectHisTasksByUser(String sql);

	/**
	 * 复合 查询重新发起的已办
	 * 
	 * @return
	 */
	List<BpmnTicket> selectHisTasksAndCreateProcessByUser(String sql);

	/**
	 * 复合 查询重新发起的已办的sql
	 * 
	 * @return
	 */
	String selectHisTasksAndCreateProcessByUserSql(String sqlWords);
	
	/**
	 * 查询已办data sql
	 * 
	 * @return
	 */
	String selectHisTasksByUserSql(String sqlWords);

	/**
	 * 查询已办
	 * 
	 * @return
	 */
	List<BpmnTicket> selectHisTasksByUserAndCategory(BpmnExecutionInfo queryCriteria);
	
	/**
	 * 生效台账
	 * 
	 * @return
	 */
	List<BpmnTicket> selectHisTasksByUserAndCategoryAndWhereSql(Map<String, String> queryMap);
	
	/**
	 * 查询已办的sql
	 * 
	 * @return
	 */
	String selectSqlOfNativeHisTasksByUserCategory(BpmnExecutionInfo queryCriteria);
	
	/**
	 * 查询已办的sql
	 * 
	 * @return
	 */
	String selectSqlOfNativeHisTasksByUserCategoryOfZhiFu(BpmnExecutionInfo queryCriteria);

	/**
	 * 查询可撤回的事项
	 * 
	 * @return
	 */
	List<Map<String,Object>> selectRevokeInfo(Map<String, Object> map);
	
	/**
	 * 查询可退回的事项
	 * 
	 * @return
	 */
	List<Map<String,Object>> selectReturnInfo(Map<String, Object> map);
	
	
	/**
	 * Rows come back as column-keyed maps, not as BpmnTicket beans.
	 */
	List<Map<String,Object>> selectWaitingTasksByTickets(Map<String, Object> map);
	
	/**
	 * These batch inserts return the affected row count. Only the activity-instance insert takes
	 * maps; the other four take BpmnTicketExtend beans, so one ticket list can feed each of them.
	 */
	int addHiActInstBatch(List<Map<String, Object>> map);
	int addHiTaskBatch(List<BpmnTicketExtend> map);
	int addHiProcInstBatch(List<BpmnTicketExtend> map);
	int addHiIdentityLinkBatch(List<BpmnTicketExtend> map);
	int addReProcDefBatch(List<BpmnTicketExtend> map);
	

	// ====================================================================================
	// 获取要插入到历史表的native查询sql
	/**
	 * @param map
	 * @return
	 */
	String queryNativeHiTasksByGroupCategorySql(Map<String, String> map);

	/**
	 * Like queryNativeHiTasksByGroupCategorySql, this returns SQL text, not rows. Its map holds
	 * string values only.
	 */
	String queryNativeEverHiTasksByGroupCategorySql(Map<String, String> map);

	// 在一张相应的临时表中 批量插入找到 (条件是需要知道字段的属性值类型 )
	/**
	 * 将数据插入到RuVariable
	 * @param list
	 */
	int batchInsertRuVariableByTaskId(List<Map<String, Object>> list);

	/**
	 * 删除同一执行上同名的流程变量（TASK_ID_ 为空），行 {EXECUTION_ID_, NAME_}
	 */
	int batchDeleteRuVariableByExecutionIdAndName(List<Map<String, Object>> list);

	/**
	 * 将数据插入到HiActinst
	 * @param list
	 */
	int batchInsertHiActinstByTaskId(List<Map<String, Object>> list);

	/**
	 * 将数据插入到RuTask
	 * @param list
	 */
	int batchInsertRuTaskByTaskId(List<Map<String, Object>> list);
	
	/**
	 * 将数据插入到HiTaskinst
	 * @param list
	 */
	int batchInsertHiTaskinstByTaskId(List<Map<String, Object>> list);
	
	/**
	 * 将数据插入到RuIdentitylink
	 * @param list
	 */
	int batchInsertRuIdentitylinkByTaskId(List<Map<String, Object>> list);
	
	/**
	 * 更新execution
	 * @param list
	 */
	int batchUpdateRuExecutionByPiId(List<Map<String, Object>> list);
	
	/**
	 * 更新HiTaskinst
	 * @param list
	 */
	int batchUpdateHiTaskinstByTaskId(List<Map<String, Object>> list);
	
	/**
	 * 更新HiActinstByTaskId
	 * @param list
	 */
	int batchUpdateHiActinstByTaskId(List<Map<String, Object>> list);
	
	/**
	 * 更新Procinst
	 * @param list
	 */
	int batchUpdateHiProcinstByPiId(List<Map<String, Object>> list);
	
	/**
	 * 根据taskId 删除RuIdentitylink数据
	 * @param list
	 */
	int batchDeleteRuIdentitylinkByTaskId(List<String> list);
	
	/**
	 * 根据taskId 删除RuVariable数据
	 * @param list
	 */
	int batchDeleteRuVariableByTaskId(List<String> list);
	
	/**
	 * 批量删除
	 * @param list
	 */
	int batchDeleteRuTaskByTaskId(List<String> list);
	
	
	/**
	 * @param list
	 */
	int batchDeleteRuVariableByPiId(List<String> list);
	
	/**
	 * @param list
	 */
	int batchDeleteRuIdentitylinkByPiId(List<String> list);
	
	/**
	 * @param list
	 */
	int batchDeleteRuExecutionByPiId(List<String> list);
}
