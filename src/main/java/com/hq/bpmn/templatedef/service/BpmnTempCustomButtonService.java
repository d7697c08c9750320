package com.hq.bpmn.templatedef.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnCustomButton;
import com.hq.bpmn.templatedef.bean.BpmnTaskButton;

import java.util.List;
import java.util.Map;

/**
 * The Interface BpmnTempCustomButtonService.
 */
public interface BpmnTempCustomButtonService {
	
	/**
	 * Adds the temp custom button.
	 *
	 * @param bpmnCustomButton the bpmn custom button
	 * @return the process result
	 */
	ProcessResult<List<BpmnCustomButton>> addTempCustomButton(BpmnCustomButton bpmnCustomButton);
	
    // 根据id删除指定自定义按钮
    /**
     * Delete bpmn temp custom button by id.
     *
     * @param id the id
     * @return the process result
     */
    ProcessResult<List<BpmnCustomButton>> deleteBpmnTempCustomButtonById(String id);
   
    // 根据id更新指定自定义按钮
    /**
     * Update bpmn temp custom button by id.
     *
     * @param params the params
     * @return the process result
     */
    ProcessResult<List<BpmnCustomButton>> updateBpmnTempCustomButtonById(Map<String,String> params);
    
    // 获得指定自定义按钮
    /**
     * Select custom buttons by id.
     *
     * @param id the id
     * @return the process result
     */
    ProcessResult<BpmnCustomButton> selectCustomButtonsById(String id);
    
    // 所有自定义按钮
    /**
     * Select custom buttons.
     *
     * @return the process result
     */
    ProcessResult<List<BpmnCustomButton>> selectCustomButtons();
    
    /**
     * Unlike the other methods here, this returns a bare list of BpmnTaskButton, not a
     * ProcessResult of BpmnCustomButton, so callers get no result status to check.
     */
    List<BpmnTaskButton> selectBpmnTaskButtonKey();
    
    /**
     * Department-scoped form of selectCustomButtons, with the same ProcessResult wrapper and
     * element type.
     */
    ProcessResult<List<BpmnCustomButton>> selectCustomButtonsByDeptId(String deptId);
}
