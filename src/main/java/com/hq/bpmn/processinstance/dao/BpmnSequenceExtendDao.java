/*
 * Maps BpmnSequenceExtend records through MyBatis, with lookups by id, key or batch filter and
 * with single, batch and map-driven inserts.
 */
package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;

import java.util.List;
import java.util.Map;

public interface BpmnSequenceExtendDao extends SuperMapper {

	public List<BpmnSequenceExtend> selectBpmnSequencesByIdAndKey(Map<String, String> map);
	
	public List<BpmnSequenceExtend> selectBpmnSequencesByIdAndBath(Map<String, String> map);

	public List<BpmnSequenceExtend> selectBpmnSequencesById(String id);

	/**
	 * As with the other void writes here, MyBatis drops the affected-row count, so callers cannot
	 * see how many rows changed.
	 */
	public void insertBpmnSequenceExtend(BpmnSequenceExtend extend);

	public int updateBpmnSequenceExtendById(Map<String, String> map);

	public void deleteBpmnSequenceExtendById(String id);
	
	public void insertBpmnSequenceExtendBatch(List<BpmnSequenceExtend> map);

	public void insertBpmnSequenceExtendByProDefIdMap(Map<String, String> map);
}
