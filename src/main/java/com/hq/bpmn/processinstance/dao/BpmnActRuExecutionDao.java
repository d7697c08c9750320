package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;

import java.util.List;
import java.util.Map;

/**
 * 维护工作流中act ru execution表报全
 *
 */
public interface BpmnActRuExecutionDao extends SuperMapper {

	/**
	 * 
	 * 修改 ACT_RU_EXECUTION 表中的 business_key_ 列
	 * 
	 * @param actReMap
	 *            key:act_ru_identitylink 中的 PROC_INST_ID_
	 * @return
	 */
	int updateBusinessKeybyInsID(Map<String, String> actReMap);
	
	/**
	 * 查找 ACT_RU_EXECUTION 表中的id为executionID的流程的PROC_INST_ID_ 和ACT_ID_
	 * @param executionId
	 * @return
	 */
	public List<Map<String, Object>> selectPiIdAndActIdByExecutionId(String executionId);
	
	/**
	 * 通过piId批量更新Execution
	 */
	int batchUpdateRuExecutionByPiId (List<Map<String, Object>> list);
	
	/**
	 * 通过piId批量删除Execution
	 */
	int batchDeleteRuExecutionByPiId (List<String> list);
	
	/**
	 * 流程升级的时候，将对于的execution插入
	 */
	int batchInsertRuExecution (List<Map<String, Object>> list);

	/**
	 * 根据executionId 更新工作流活动变量
	 * 
	 * @param map
	 * @return
	 */
	public int updateRuVariableByExecutionIdAndVariableName(Map<String, Object> map);

	/**
	 * 根据executionId 更新工作流活动变量
	 * 
	 * @param map
	 * @return
	 */
	public int updateHiVariableByExecutionIdAndVariableName(Map<String, Object> map);
}
