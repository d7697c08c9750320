package com.hq.bpmn.extras.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.extras.bean.BpmnProcInst;
import com.hq.bpmn.extras.bean.BpmnProcInstInfo;
import com.hq.bpmn.templatedef.bean.BpmnIdUser;

import java.util.List;
import java.util.Map;

/**
 * 流程实例Dao
 */
public interface BpmnProcInstDao extends SuperMapper {

	/**
	 * 查询流程实例信息（无查询条件）
	 * @return
	 */
	List<BpmnProcInst> queryProcInstInfo();
    
	/**
	 * 根据查询条件查询流程实例信息
	 * @param conditionParam
	 * @return
	 */
	List<BpmnProcInst> queryProcInstInfoByQueryCondition(Map<String,Object> conditionParam);
	
	/**
	 * 根据流程实例ID及节点信息查询关联的任务Assignee详细信息
	 * @return
	 */
	List<BpmnIdUser> queryHiTaskAssigneeInfoByPiIdAndTaskKey(Map<String,Object> conditionParam);
	
	/**
	 * 根据流程实例ID查询流程实例、任务实例等全部信息
	 * @return
	 */
	List<BpmnProcInstInfo> queryProcInstAllInfoByCondition(Map<String,Object> conditionParam);
}
