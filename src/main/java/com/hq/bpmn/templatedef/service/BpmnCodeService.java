package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.templatedef.bean.BpmnCode;
import com.hq.bpmn.templatedef.bean.BpmnCodePersonnelAllocation;

import java.util.List;

/**
 * The Interface BpmnCodeService.
 */
public interface BpmnCodeService {
	
	/**
	 * Delete personnel allocation by id.
	 *
	 * @param id the id
	 * @return the process result
	 */
	ProcessResult<String> deletePersonnelAllocationById(String id);
	
    // 批量删除
    /**
     * Delete personnel allocation by ids.
     *
     * @param ids the ids
     * @return the process result
     */
    ProcessResult<String> deletePersonnelAllocationByIds(List<String> ids);
	 
	 // 根据id更新
	/**
	 * Update personnel allocation by id.
	 *
	 * @param personnelAllocation the personnel allocation
	 * @return the process result
	 */
 	ProcessResult<String> updatePersonnelAllocationById(BpmnCodePersonnelAllocation personnelAllocation);
	 
	 // 插入
	/**
	 * Adds the personnel allocation.
	 *
	 * @param personnelAllocation the personnel allocation
	 * @return the process result
	 */
	ProcessResult<String> addPersonnelAllocation(BpmnCodePersonnelAllocation personnelAllocation);
	/**
	 * 查询所有系统参数值
	 *
	 * @return the process result
	 */
	ProcessResult<List<BpmnCode>> selectCode();
	
	
	   /**
	    * Adds one code. The result holds a single BpmnCode, unlike updateCodeById and
	    * deleteCodeById, whose results are typed as lists.
	    */
	   ProcessResult<BpmnCode> addBpmnCode(BpmnCode bpmnCode);
	   
	   /**
	    * Takes the whole bean rather than a separate id. The result is typed as a list of codes,
	    * not the one updated record.
	    */
	   ProcessResult<List<BpmnCode>> updateCodeById(BpmnCode bpmnTempCode);
	   
	   /**
	    * Only one id goes in, but the result is still typed as a list of codes.
	    */
	   ProcessResult<List<BpmnCode>> deleteCodeById(String id);
	   
	   ProcessResult<BpmnCode> selectCodeById(String id);
	   
	   ProcessResult<List<BpmnCode>> selectCodeByTempType(String codeType);
	   
	   ProcessResult<List<BpmnCode>> selectCodeByCodeType(String codeType);
	   
	   /**
	    * Type-only counterpart of selectCodePersonnelAllocationByTypeIdAndName.
	    */
	   ProcessResult<List<BpmnCodePersonnelAllocation>> selectCodePersonnelAllocationByTypeId(String typeId);

	   ProcessResult<BpmnCodePersonnelAllocation> selectCodePersonnelAllocationById(String id);
	   
	   /**
	    * Unfiltered counterpart of the by-type and by-id allocation lookups.
	    */
	   ProcessResult<List<BpmnCodePersonnelAllocation>> selectCodePersonnelAllocation();
	

	 /**
	  * Select code personnel allocation by type id and name.
	  *
	  * @param typeId the type id
	  * @param name the name
	  * @return the process result
	  */
	 ProcessResult<List<BpmnCodePersonnelAllocation>> selectCodePersonnelAllocationByTypeIdAndName(String typeId,String name);
}
