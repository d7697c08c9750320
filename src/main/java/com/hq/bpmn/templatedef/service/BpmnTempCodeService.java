/*
 * Declares the operations on process-template parameter values, each wrapping its outcome in a
 * ProcessResult rather than returning the bean directly.
 */
package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.BpmnTempCode;

import java.util.List;

/**
 * BpmnTempCodeService 流程模板参数值接口.
 **/

public interface BpmnTempCodeService {
	
	/**
	 * 查询所有系统参数值.
	 *
	 * @return the process result
	 */
	ProcessResult<List<BpmnTempCode>> selectTempCode();
	
	
   ProcessResult<BpmnTempCode> addTempCode(BpmnTempCode bpmnTempCode);
   
   /**
    * Update and delete both return a list of BpmnTempCode, not only the changed record.
    */
   ProcessResult<List<BpmnTempCode>> updateTempCodeById(BpmnTempCode bpmnTempCode);
   
   ProcessResult<List<BpmnTempCode>> deleteTempCodeById(String id);
   
   ProcessResult<BpmnTempCode> selectTempCodeById(String id);
   
   ProcessResult<List<BpmnTempCode>> selectTempCodeBydeptId(String deptId);
}
