/*
 * Supplies the variable-range data for process configuration. Tables and fields come from
 * BpmnTableDao, and code-table rows come from BpmnCodeDao. Each method wraps its list in a
 * ProcessResult flagged successful, so the caller reads the list through getResult.
 */
package com.hq.bpmn.develop.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.develop.unify.dao.BpmnTableDao;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnField;
import com.hq.bpmn.templatedef.bean.BpmnTable;
import com.hq.bpmn.templatedef.dao.BpmnCodeDao;
import com.hq.bpmn.templatedef.service.BpmnVariableRangeService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述：流程变量范围接口实现
 *
 */
@Service
public class BpmnVariableRangeServiceImpl implements BpmnVariableRangeService {

	@Autowired
	private BpmnCodeDao bpmnCodeDao;
	@Autowired
	private BpmnTableDao bpmnTableDao;

	/**
	 * Setters let callers inject either DAO directly; each overwrites the autowired field.
	 */
	public void setBpmnCodeDao(BpmnCodeDao bpmnCodeDao) {
		this.bpmnCodeDao = bpmnCodeDao;
	}

	public void setBpmnTableDao(BpmnTableDao bpmnTableDao) {
		this.bpmnTableDao = bpmnTableDao;
	}

	/**
	 * Same query and wrapping as BpmnTableServiceImpl.queryBpmnTableByBpmnType, so both services
	 * return identical table lists for a given type.
	 */
	public ProcessResult<List<BpmnTable>> queryVariableTableByBpmnType(String bpmnType) {

		ProcessResult<List<BpmnTable>> pr = new ProcessResult<List<BpmnTable>>();
		List<BpmnTable> list = bpmnTableDao.selectBpmnTableByBpmnType(bpmnType);
		pr.setMessage("通过流程类型查询表信息成功");
		pr.setResult(list);
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * Runs the field-by-table query; an empty list still comes back with success set to true.
	 */
	public ProcessResult<List<BpmnField>> queryVariableFieldByTableId(String tableId) {

		ProcessResult<List<BpmnField>> pr = new ProcessResult<List<BpmnField>>();
		List<BpmnField> list = bpmnTableDao.selectBpmnFieldByTableId(tableId);
		pr.setMessage("根据表id查询表字段信息成功");
		pr.setResult(list);
		pr.setSuccess(true);

		return pr;
	}

	public ProcessResult<List<BpmnCode>> queryVariableRangeByCodeType(String codeType) {
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<>();

		// 查询代码表记录
		List<BpmnCode> list = bpmnCodeDao.selectCodeByCodeType(codeType);
		pr.setResult(list);
		pr.setSuccess(true);
		pr.setMessage("根据代码类型查询代码表记录成功");

		return pr;
	}

	/**
	 * Ignores both arguments and returns an empty list marked successful. Unlike the other
	 * methods, it sets no message.
	 */
	public ProcessResult<List<BpmnCode>> queryVariableRangeByBpmnTypeAndCodeType(String bpmnType,
			String codeType) {
		// TODO 根据流程类型和代码类型查询代码记录
		ProcessResult<List<BpmnCode>> pr = new ProcessResult<>();
		List<BpmnCode> list = new ArrayList<>();
		pr.setResult(list);
		pr.setSuccess(true);

		return pr;
	}

}
