/*
 * Reads and writes BpmnTaskExtend records through MyBatis, with lookups by ProDefId and task key,
 * a full listing, single, batch and map-driven inserts, an update and deletes.
 */
package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;

import java.util.List;
import java.util.Map;

public interface BpmnTaskExtendDao extends SuperMapper {

	/**
	 * No match gives an empty list. The two selectTaskExtendByProDefIdAndTaskKey overloads below
	 * share one MyBatis statement id, because ids come from method names alone, so that statement
	 * must accept both a BpmnTaskExtend and a Map.
	 */
	public List<BpmnTaskExtend> selectTaskExtendByProDefId(String proDefId);

	/**
	 * @param task
	 * @return
	 */
	public BpmnTaskExtend selectTaskExtendByProDefIdAndTaskKey(BpmnTaskExtend task);

	/**
	 * @param extend
	 */
	public void insertBpmnTaskExtend(BpmnTaskExtend extend);

	/**
	 * @param map
	 */
	public int updateBpmnTaskExtend(Map<String, String> map);

	/**
	 * @param id
	 */
	public void deleteBpmnTaskExtend(String id);

	/**
	 * @param map
	 */
	public BpmnTaskExtend selectTaskExtendByProDefIdAndTaskKey(Map<String, Object> map);

	/**
	 * @param proDefId
	 */
	public void deleteBpmnTaskExtendByProDefId(String proDefId);

	/**
	 * @param map
	 */
	public void insertBpmnTaskExtendBatch(List<BpmnTaskExtend> map);

	/**
	 * @param map
	 */
	public void insertBpmnTaskExtendByProDefIdMap(Map<String, String> map);

	/**
	 * 查询所有任务节点信息
	 */
	public List<BpmnTaskExtend> selectAllTaskExtendInfo();
}
