/*
 * Maps BpmnSequenceIdentityLink records through MyBatis, with list lookups, single, batch and
 * map-driven inserts, an update that returns its row count, and deletes by id or by ProDefId.
 */
package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;

import java.util.List;
import java.util.Map;

public interface BpmnSequenceIdentityLinkDao extends SuperMapper {

	/**
	 * Its map holds Object values, unlike the String-valued maps of the update and the map-driven
	 * insert, and no match gives an empty list.
	 */
	public List<BpmnSequenceIdentityLink> selectSequenceIdentityByIdAndKey(Map<String, Object> map);

	/**
	 * @param pdId
	 * @return
	 */
	public List<BpmnSequenceIdentityLink> selectSequenceIdentityByPdId(String pdId);

	/**
	 * @param extend
	 */
	public void insertBpmnSequenceIdentityLink(BpmnSequenceIdentityLink extend);

	/**
	 * @param map
	 * @return
	 */
	public int updateBpmnSequenceIdentityLinkById(Map<String, String> map);

	/**
	 * @param id
	 */
	public void deleteBpmnSequenceIdentityLinkById(String id);
	
	/**
	 * @param id
	 */
	public void deleteBpmnSequenceIdentityLinkByProDefId(String id);

	/**
	 * @param map
	 */
	public void insertBpmnSequenceIdentityLinkBatch(List<BpmnSequenceIdentityLink> map);

	/**
	 * @param map
	 */
	public void insertBpmnSequenceIdentityLinkByProDefIdMap(Map<String, String> map);
}
