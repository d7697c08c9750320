/*
 * Persists BpmnTaskButtonExtend records through MyBatis, passing a BpmnTaskButtonExtend as the
 * filter for lookups by button key or by ProDefId and task key, and removing records by pdId.
 */
package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;

import java.util.List;
import java.util.Map;

public interface BpmnTaskButtonExtendDao extends SuperMapper {

	public void insertBpmnTaskButtonExtend(BpmnTaskButtonExtend clickInfo);

	/**
	 * This lookup gives a single result, so it returns null when nothing matches and MyBatis
	 * throws when several rows match.
	 */
	public BpmnTaskButtonExtend selectBpmnTaskButtonExtendByButtonKey(BpmnTaskButtonExtend clickInfo);

	public List<BpmnTaskButtonExtend> selectBpmnTaskButtonExtendByProDefIdAndTaskKey(BpmnTaskButtonExtend clickInfo);
	
	public void deleteBpmnTaskButtonByPdId(String pdId);
	
	public void insertBpmnTaskButtonExtendBatch(List<BpmnTaskButtonExtend> map);

	public void insertBpmnTaskButtonExtendByProDefIdMap(Map<String, String> map);
}
