/*
 * Passes BpmnDelegate operations straight to BpmnDelegateDao and wraps each outcome in a
 * ProcessResult, with no validation in between. Query methods put the DAO's list or object into
 * the result and always report success, and delete is the only write whose success depends on the
 * DAO's return value.
 */
package com.hq.bpmn.extras.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.extras.dao.BpmnDelegateDao;
import com.hq.bpmn.extras.service.BpmnDelegateService;

import java.util.List;

import org.activiti.engine.ProcessEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BpmnDelegateServiceImpl implements BpmnDelegateService {

	@Autowired
	BpmnDelegateDao bpmnDelegateDao;
	@Autowired
	ProcessEngine processEngine; 
	@Override
	public ProcessResult<String> insertBpmnDelegate(BpmnDelegate bpmnDelegate) {
		ProcessResult<String> result = new ProcessResult<String>();
		// The insert count is ignored, so success is true whenever the call returns without
		// throwing.
		this.bpmnDelegateDao.insertBpmnDelegate(bpmnDelegate);
		result.setSuccess(true);
		return result;
	}

	@Override
	public ProcessResult<List<BpmnDelegate>> selectAllBpmnDelegate() {
		ProcessResult<List<BpmnDelegate>> result = new ProcessResult<List<BpmnDelegate>>();
		List<BpmnDelegate> selectAllBpmnDelegate = this.bpmnDelegateDao.selectAllBpmnDelegate();
		result.setSuccess(true);
		result.setResult(selectAllBpmnDelegate);
		return result;
	}

	@Override
	public ProcessResult<String> deleteBpmnDelegateById(String id) {
		ProcessResult<String> result = new ProcessResult<String>();
		int i = this.bpmnDelegateDao.deleteBpmnDelegateById(id);
		// An id with no match gives 0 rows and success false, while any positive count, such as 1,
		// gives true.
		if(i>0)result.setSuccess(true);
		else result.setSuccess(false);
		return result;
	}

	@Override
	public ProcessResult<List<BpmnDelegate>> selectAllBpmnDelegateByType(String bpmnType) {
		ProcessResult<List<BpmnDelegate>> result = new ProcessResult<List<BpmnDelegate>>();
		List<BpmnDelegate> selectAllBpmnDelegate = this.bpmnDelegateDao.selectAllBpmnDelegateByType(bpmnType);
		result.setSuccess(true);
		result.setResult(selectAllBpmnDelegate);
		return result;
	}

	@Override
	public ProcessResult<BpmnDelegate> selectBpmnDelegateById(String id) {
		ProcessResult<BpmnDelegate> result = new ProcessResult<BpmnDelegate>();
		BpmnDelegate bpmnDelegate = this.bpmnDelegateDao.selectBpmnDelegateById(id);
		// Success is set true whether or not the DAO returned an object, so callers must check the
		// result for null.
		result.setResult(bpmnDelegate);
		result.setSuccess(true);
		return result;
	}

	@Override
	public ProcessResult<String> updateBpmnDelegateByBpmnDelegate(BpmnDelegate bpmnDelegate) {
		ProcessResult<String> result = new ProcessResult<String>();
		// The DAO update returns nothing, so success only means no exception was thrown.
		this.bpmnDelegateDao.updateBpmnDelegateByBpmnDelegate(bpmnDelegate);
		result.setSuccess(true);
		return result;
	}

	@Override
	public void updateBpmnDelegateVersionStateByBpmnDelegate(BpmnDelegate bpmnDelegate) {
		// No ProcessResult is built, and any DAO exception reaches the caller directly.
		this.bpmnDelegateDao.updateBpmnDelegateversionStateByBpmnDelegate(bpmnDelegate);
	}

	@Override
	public ProcessResult<List<BpmnDelegate>> queryBpmnDelegate(BpmnDelegate bpmnDelegate) {
		ProcessResult<List<BpmnDelegate>> result = new ProcessResult<List<BpmnDelegate>>();
		// The whole bean is handed to the DAO as the query argument.
		List<BpmnDelegate> selectAllBpmnDelegate = this.bpmnDelegateDao.queryBpmnDelegate(bpmnDelegate);
		result.setSuccess(true);
		result.setResult(selectAllBpmnDelegate);
		return result;
	}

}
