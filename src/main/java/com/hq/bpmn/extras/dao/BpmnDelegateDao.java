/*
 * Declares the data-access calls for BpmnDelegate records: insert, update, delete by id, and
 * lookups by id, type, user, target user and time. BpmnDelegateServiceImpl drives the insert, the
 * updates, the delete and several lookups, and wraps their results.
 */
package com.hq.bpmn.extras.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.extras.bean.BpmnDelegate;

import java.util.List;

public interface BpmnDelegateDao extends SuperMapper{

	int insertBpmnDelegate(BpmnDelegate bpmnDelegate);

	List<BpmnDelegate> selectAllBpmnDelegate();

	List<BpmnDelegate> queryBpmnDelegate(BpmnDelegate bpmnDelegate);

	/**
	 * Returns a count, and the service treats any value above zero as a successful delete.
	 */
	int deleteBpmnDelegateById(String id);

	List<BpmnDelegate> selectAllBpmnDelegateByType(String bpmnType);

	List<BpmnDelegate> selectBpmnDelegateByTypeAndUserId(BpmnDelegate bdt);

	BpmnDelegate selectBpmnDelegateById(String id);

	void updateBpmnDelegateByBpmnDelegate(BpmnDelegate bpmnDelegate);

	void updateBpmnDelegateversionStateByBpmnDelegate(BpmnDelegate bpmnDelegate);

	List<BpmnDelegate> selectBpmnDelegateByTypeAndToUserId(BpmnDelegate bdTemp);

	BpmnDelegate selectBpmnDelegateByTypeAndUserIdAndTime(BpmnDelegate bdt);

	List<BpmnDelegate>selectBpmnDelegateByTypeAndToUserIdAndTime(BpmnDelegate bpmnDelegate);

}
