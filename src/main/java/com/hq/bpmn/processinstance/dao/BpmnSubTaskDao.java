/*
 * Stores, updates, deletes and fetches BpmnSubTask records by id through MyBatis, and only the
 * update returns a row count, while selectBpmnSubTask returns null when no row has the id.
 */
package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnSubTask;

import java.util.Map;

public interface BpmnSubTaskDao extends SuperMapper {

	/**
	 * 
	 * @param sub
	 */
	public void insertBpmnSubTask(BpmnSubTask sub);

	/**
	 * 
	 * @param map
	 * @return
	 */
	public int updateBpmnSubTask(Map<String, String> map);

	/**
	 * 
	 * @param id
	 */
	public void deleteBpmnSubTaskById(String id);

	/**
	 * 
	 * @param id
	 * @return
	 */
	public BpmnSubTask selectBpmnSubTask(String id);
}
