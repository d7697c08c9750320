package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnField;
import com.hq.bpmn.templatedef.bean.BpmnTable;

import java.util.List;

/**
 * 流程参数范围接口服务.
 */
public interface BpmnVariableRangeService {
	
	/**
	 * Query variable range by code type.
	 *
	 * @param codeType the code type
	 * @return the process result
	 */
	ProcessResult<List<BpmnCode>> queryVariableRangeByCodeType(String codeType);
	
	/**
	 * 通过bpmn类型查询业务表数据.
	 *
	 * @param bpmnType the bpmn type
	 * @return the process result
	 */
	ProcessResult<List<BpmnTable>> queryVariableTableByBpmnType(String bpmnType);
	
	/**
	 * 通过业务表id查询业务字段数据.
	 *
	 * @param tableId the table id
	 * @return the process result
	 */
	ProcessResult<List<BpmnField>> queryVariableFieldByTableId(String tableId);	
	
	/**
	 * 带条件查询参数范围.
	 *
	 * @param bpmnType the bpmn type
	 * @param codeType the code type
	 * @return the process result
	 */
	ProcessResult<List<BpmnCode>> queryVariableRangeByBpmnTypeAndCodeType(String bpmnType,String codeType);

}
