package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnReading;

import java.util.List;
import java.util.Map;

/**
 *阅件信息存储
 * 
 */
public interface BpmnReadingDao extends SuperMapper {

	/**
	 * 查询待办阅件
	 * 
	 * @param sql
	 * @return List user's waiting reading;
	 */
	public List<BpmnReading> selectWaitingReadingTasksByUser(String sql);

	/**
	 * Returns a list, so several waiting reading rows may match one task id. An unmatched id gives
	 * an empty list, not null.
	 */
	public List<BpmnReading> selectWaitingReadingTasksByTaskId(String taskId);

	/**
	 * 查询待办阅件
	 * 
	 * @param userId
	 * @return select user's waiting reading data sql;
	 */
	public String selectWaitingReadingTasksByUserSql(String userId);

	/**
	 * 查询已办阅件
	 * 
	 * @param sql
	 * @return List user's his reading tasks;
	 */
	public List<BpmnReading> selectHisReadingTasksByUser(String sql);

	/**
	 * 查询已办阅件
	 * 
	 * @param userId
	 * @return select user's his reading tasks sql;
	 */
	public String selectHisReadingTasksByUserSql(String userId);

	/**
	 * 增加待阅件
	 * 
	 * @param read
	 * @return insert success count;
	 */
	public int addWaitingReading(BpmnReading read);
	
	
	/**
	 * Takes the whole BpmnReading bean and returns the affected row count, so 0 means nothing
	 * matched. deleteWaitingReading returns nothing, so its effect cannot be checked.
	 */
	public int completeWaitingReading(BpmnReading read);

	/**
	 * 阅结
	 * 
	 * @param map
	 */
	public void deleteWaitingReading(Map<String, Object> map);

	/**
	 * 查询阅件代办
	 * @param map
	 * @return
	 */
	public List<BpmnReading> selectRuReadingTasksByTaskIdAndUserId(Map<String, Object> map);

	/**
	 * @param ticketId
	 * @return
	 */
	public List<BpmnReading> selectRuReadingTasksByTaskId(String ticketId);

	/**
	 * @param taskId
	 * @return
	 */
	public List<BpmnReading> selectTaskDelegateByTaskId(String taskId);

	/**
	 * @param id
	 * @return
	 */
	public BpmnReading selectRuReadingTasksById(String id);

	/**
	 * @param id
	 */
	public void deleteWaitingReadingById (String id);
}
