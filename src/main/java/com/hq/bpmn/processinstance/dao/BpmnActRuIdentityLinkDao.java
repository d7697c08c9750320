package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;

import java.util.List;
import java.util.Map;

/**
 * actRuIdentityLink工作流实时表结构的一些维护操作
 */
public interface BpmnActRuIdentityLinkDao extends SuperMapper {

	/**
	 * 
	 * 删除 ACT_RU_IDENTITYLINK 表中的候选组
	 * 
	 * @param actReMap
	 *            key:act_ru_identitylink 中的 task_id_
	 * @return
	 */
	int deleteCandidateGroup(Map<String, String> actReMap);

	/**
	 * 删除 ACT_RU_IDENTITYLINK 表中的候选人
	 * 
	 * @param actReMap
	 *            key:act_ru_identitylink 中的 task_id_
	 * @return
	 */
	int deleteCandidateUser(Map<String, String> actReMap);

	/**
	 * 根据task_id_修改历史任务信息
	 * 
	 * @param actReMap
	 *            key:act_ru_identitylink 中的 task_id_
	 * @return
	 */
	int updateHiTaskInfoByTaskId(Map<String, String> actReMap);

	/**
	 * 根据task_Id_添加候选人
	 * 
	 * @param map
	 * @return
	 */
	int addRuCandidateUserByTaskIds(Map<String, List<String>> map);

	/**
	 * 根据taskId和GroupId删除WF中待办候选组信息
	 * 
	 * @param map
	 * @return
	 */
	public int deleteRuCandidateGroupByTaskIdAndGroupIds(Map<String, Object> map);

	/**
	 * 根据task_Id_和group_id_删除历史任务表中的候选组
	 * 
	 * @param map
	 * @return
	 */
	public int deleteHiCandidateGroupByTaskIdAndGroupIds(Map<String, Object> map);

	/**
	 * 根据taskId批量删除候选组或者候选人按个人或者组的接单
	 * 
	 * @param taskId
	 * @return
	 */
	public int deleteCandidateGroupAndUserByTaskId(String taskId);

	/**
	 * 添加候选组
	 * 
	 * @param map
	 * @return
	 */
	int addRuCandidateGroupByTaskIds(Map<String, List<String>> map);

	/**
	 * 根据taskId批量删除对应的候选信息
	 * 
	 * @param list
	 * @return
	 */
	int deleteIdentityLinkByTaskId(List<String> list);

	/**
	 * 根据taskId删除对应的候选组
	 * 
	 * @param taskId
	 * @return
	 */
	public int deleteCandidateGroupByTaskId(String taskId);
	
	/**
	 *批量添加候选组
	 * @param list
	 * @return
	 */
	public int batchInsertRuIdentityLink(List<Map<String, Object>> list);
	
	/**
	 * 根据taskId和人名删除对应候选人数据
	 * @param map
	 * @return
	 */
	public int deleteRuCandidateUserByTaskId(Map<String, Object> map);
	
	/**
	 * 根据taskId删除对应候选组数据
	 * @param map
	 * @return
	 */
	public int deleteRuCandidateGroupByTaskId(Map<String, Object> map);
}
