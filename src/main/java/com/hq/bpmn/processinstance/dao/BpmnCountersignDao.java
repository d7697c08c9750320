package com.hq.bpmn.processinstance.dao;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;

import java.util.List;
import java.util.Map;

/**
 * 联合会签表
 * 
 */
public interface BpmnCountersignDao extends SuperMapper {

	/**
	 * 查询当前可办理的联合会签事项
	 * 
	 * @param taskId
	 * @return
	 */
	public BpmnCountersign selectWaitingInnerCountersignById(String taskId);

	/**
	 * 插入联合会签代办
	 * 
	 * @param countersign
	 * @return
	 */
	public int createWaitingInnerCountersign(BpmnCountersign countersign);

	/**
	 * 修改联合会签历史数据
	 * 
	 * @param countersign
	 * @return
	 */
	public int updateHiInnerCountersignById(BpmnCountersign countersign);

	/**
	 * 创建联合会签历史
	 * 
	 * @param countersign
	 * @return
	 */
	public int createHiInnerCountersign(BpmnCountersign countersign);

	/**
	 * 办理联合会签
	 * 
	 * @param map
	 * @return
	 */
	public int completeWaitingInnerCountersign(Map<String, Object> map);

	/**
	 * 根据id废止联合会签
	 * 
	 * @param taskId
	 */
	public void deleteWaitingInnerCountersign(String taskId);

	/**
	 * query my countersigns;
	 * 
	 * @param map
	 * @return
	 */
	public List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndPid(Map<String, Object> map);

	/**
	 * @param map1
	 * @return
	 */
	public List<BpmnCountersign> selectWaitingInnerCountersignByPid(Map<String, Object> map1);

	/**
	 * @param listMap
	 * @return
	 */
	public List<BpmnCountersign> selectWaitingInnerCountersignByUid(Map<String, Object> listMap);

	/**
	 * @param stTime
	 * @return
	 */
	public List<BpmnCountersign> selectWaitingInnerCountersignByStartUid(Map<String, Object> stTime);

	/**
	 * @param listMap
	 * @return
	 */
	public List<BpmnCountersign> selectHiInnerCountersignByTaskIdAndStartUserId(Map<String, Object> listMap);

	/**
	 * 根据taskId查询联合会签历史
	 * @return
	 */
	public List<BpmnCountersign> selectHiInnerCountersignByTaskId(String task);

	/**
	 * @param map1
	 */
	public void updateHiInnerCountersignByTaskId(BpmnCountersign map1);

	/**
	 * @param taskId
	 */
	public void deleteWaitingInnerCountersignByTaskId (String taskId);
	
}
