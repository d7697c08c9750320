/*
 * Reads and writes delegation detail rows through MyBatis, and every call takes a single
 * BpmnDelegateDetail as the row to write or as the filter.
 */
package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;

import java.util.List;

public interface BpmnDelegateDetailDao extends SuperMapper {

	public int createBpmnDeletageDetail(BpmnDelegateDetail detail);

	public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndToUserId(BpmnDelegateDetail detail);

	public List<BpmnDelegateDetail> selectDelegateDetailByTaskIdAndUserId(BpmnDelegateDetail detail);

	public int updateBpmnDelegateDetailStatusByTaskId(BpmnDelegateDetail detail);
	
	public int updateBpmnDelegateDetailByTaskId(BpmnDelegateDetail detail);

	public void deleteBpmnDelegateDetailById(BpmnDelegateDetail detail);


	/**
	 * This method returns a single object, so MyBatis yields null when nothing matches and throws
	 * when several rows match.
	 */
	public BpmnDelegateDetail getDelegateDetailByTypeAndUserIdAndTime(BpmnDelegateDetail queryItem);

}
