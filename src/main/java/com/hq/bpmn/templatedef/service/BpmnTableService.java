package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.BpmnField;
import com.hq.bpmn.templatedef.bean.BpmnTable;

import java.util.List;

/**
 * 业务表.
 */
public interface BpmnTableService {
	
	/**
	 * 通过bpmn类型查询业务表数据.
	 *
	 * @param bpmnType the bpmn type
	 * @return the process result
	 */
	public ProcessResult<List<BpmnTable>> queryBpmnTableByBpmnType(String bpmnType);
	
	/**
	 * 通过业务表id查询业务字段数据.
	 *
	 * @param tableId the table id
	 * @return the process result
	 */
	public ProcessResult<List<BpmnField>> queryBpmnFieldByTableId(String tableId);
	
	/**
	 * 根据名称获取表名称.
	 *
	 * @param dbName the db name
	 * @param bpmnType the bpmn type
	 * @return the table name by db name
	 */
	public String getTableNameByDbName(String dbName,String bpmnType);
	
	/**
	 * 根据名称获取字段名称.
	 *
	 * @param dbName the db name
	 * @param tableId the table id
	 * @return the field name by db name
	 */
	public String getFieldNameByDbName(String dbName, String tableId);
	
	/**
	 * 根据任务id获取值.
	 *
	 * @param tableId the table id
	 * @param fieldId the field id
	 * @param ticketId the ticket id
	 * @return the bpmn filed value by ticket id
	 */
	public String getBpmnFiledValueByTicketId(String tableId,String fieldId,String ticketId);
	
	/**
	 * 根据名称获取值.
	 *
	 * @param tableDbName the table db name
	 * @param fieldDbName the field db name
	 * @param ticketId the ticket id
	 * @return the bpmn filed value by db name
	 */
	public String getBpmnFiledValueByDbName(String tableDbName,String fieldDbName,String ticketId);
	
	/**
	 * 查询所有业务表.
	 *
	 * @return the list
	 */
	public List<BpmnTable> selectBpmnTableAll();
	
	/**
	 * 查询所有字段.
	 *
	 * @return the list
	 */
	public List<BpmnField> selectBpmnFieldAll();
	
}
