/*
 * Serves process table and field metadata by delegating to BpmnTableDao. List queries come back
 * wrapped in a ProcessResult marked successful. The name lookups reuse those queries and scan the
 * results. The field-value methods build the map of tableDbName, fieldDbName and ticketId that the
 * DAO's value query expects.
 */
package com.hq.bpmn.develop.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.develop.unify.dao.BpmnTableDao;
import com.hq.bpmn.templatedef.bean.BpmnField;
import com.hq.bpmn.templatedef.bean.BpmnTable;
import com.hq.bpmn.templatedef.service.BpmnTableService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述：流程表配置接口实现
 *
 */
@Service
public class BpmnTableServiceImpl implements BpmnTableService {

	@Autowired
	BpmnTableDao bpmnTableDao;

	/**
	 * Lets callers replace the DAO without Spring, for example to pass in a test double; it
	 * overwrites the autowired instance.
	 */
	public void setBpmnTableDao(BpmnTableDao bpmnTableDao) {
		this.bpmnTableDao = bpmnTableDao;
	}

	/**
	 * The result is always flagged successful with a fixed message. An exception from the DAO
	 * propagates instead of being turned into success=false.
	 */
	public ProcessResult<List<BpmnTable>> queryBpmnTableByBpmnType(String bpmnType) {

		ProcessResult<List<BpmnTable>> pr = new ProcessResult<List<BpmnTable>>();
		List<BpmnTable> list = bpmnTableDao.selectBpmnTableByBpmnType(bpmnType);
		pr.setMessage("通过流程类型查询表信息成功");
		pr.setResult(list);
		pr.setSuccess(true);

		return pr;
	}

	public ProcessResult<List<BpmnField>> queryBpmnFieldByTableId(String tableId) {
		ProcessResult<List<BpmnField>> pr = new ProcessResult<List<BpmnField>>();
		List<BpmnField> list = bpmnTableDao.selectBpmnFieldByTableId(tableId);
		pr.setMessage("根据表id查询表字段信息成功");
		pr.setResult(list);
		pr.setSuccess(true);
		return pr;
	}

	/**
	 * Linear scan over the tables of the given process type. Returns the first table whose dbName
	 * matches, or null if none does. dbName must not be null, because equals is called on it.
	 */
	public String getTableNameByDbName(String dbName, String bpmnType) {
		List<BpmnTable> list = queryBpmnTableByBpmnType(bpmnType).getResult();
		for (BpmnTable bpmnTable : list) {
			if (dbName.equals(bpmnTable.getDbName())) {
				return bpmnTable.getName();
			}
		}

		return null;
	}

	/**
	 * Same scan as above, over the fields of one table. It returns null when no field's dbName
	 * matches.
	 */
	public String getFieldNameByDbName(String dbName, String tableId) {
		List<BpmnField> list = queryBpmnFieldByTableId(tableId).getResult();
		for (BpmnField bpmnField : list) {
			if (dbName.equals(bpmnField.getDbName())) {
				return bpmnField.getName();
			}
		}

		return null;
	}

	/**
	 * Runs three queries: two that turn the ids into database names, then the value query with
	 * those names and the ticket id.
	 */
	public String getBpmnFiledValueByTicketId(String tableId, String fieldId,String ticketId) {
		Map<String,String> map =new HashMap<String, String>();
		map.put("tableDbName", bpmnTableDao.selectBpmnTableDbNameById(tableId));
		map.put("fieldDbName", bpmnTableDao.selectBpmnFieldDbNameById(fieldId));
		map.put("ticketId", ticketId);
		return bpmnTableDao.getBpmnFiledValueByTicketId(map);
	}

	public List<BpmnTable> selectBpmnTableAll() {
		return bpmnTableDao.selectBpmnTableAll();
	}

	public List<BpmnField> selectBpmnFieldAll() {
		return bpmnTableDao.selectBpmnFieldAll();
	}

	/**
	 * Skips the id-to-name lookups and puts the caller's database names straight into the map,
	 * under the same keys that getBpmnFiledValueByTicketId uses.
	 */
	@Override
	public String getBpmnFiledValueByDbName(String tableDbName, String fieldDbName, String ticketId) {
		Map<String,String> map =new HashMap<String, String>();
		map.put("tableDbName",tableDbName);
		map.put("fieldDbName",fieldDbName);
		map.put("ticketId",ticketId);
		return bpmnTableDao.getBpmnFiledValueByTicketId(map);
	}
}
