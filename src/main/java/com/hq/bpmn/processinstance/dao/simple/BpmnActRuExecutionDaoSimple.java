package com.hq.bpmn.processinstance.dao.simple;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleProcessInstance;

import java.util.List;
import java.util.Map;

/**
 * MyBatis mapper for act_ru_execution rows. Each method binds by name to a mapped statement, so
 * renaming a method, or the parameter map keys it passes, must be matched in that statement.
 */
public interface BpmnActRuExecutionDaoSimple extends SuperMapper {

    /**
     * Returns plain strings, not beans; which column is returned and which map keys filter it are
     * decided by the mapped statement.
     */
    List<String> select(final Map<String, Object> params);
    
    /**
     * 根据ticketId bpmnType查询流程实例
     * @param params
     * @return
     */
    List<BpmnSimpleProcessInstance> queryProcessInstance(Map<String, Object> params);

    /**
     * insert
     *
     * @param params params
     */
    void insert(final Map<String, Object> params);

    /**
     * delete
     *
     * @param instanceId instanceId
     */
    void delete(String instanceId);
    
    /**
     * 根据procInstId删除流程实例
     * @param params
     */
    public void deleteBpmnProcessProc(Map<String, Object> params);
    
    /**
     * 根据piId修改act_ru_execution表相关数据
     * @param params
     * @return
     */
    int updateByInstanceId(Map<String, Object> params);
    
    /**
     * 根据executionId查询piId和actId（主要用于在多实例中获取对应的actId编号）
     * @param id
     * @return
     */
    List<Map<String,Object>> selectPiIdAndActIdByExecutionId(String id);
    
    /**
     * 根据List<parentId>修改流程实例id
     * @param list
     * @return
     */
    int batchUpdateRuExecutionByPiId(List<Map<String,Object>> list);
    
    /**
     * 批量插入execution数据
     * @param list
     * @return
     */
    int batchInsertRuExecution(List<Map<String,Object>> list);

    /**
     * 根据ticketId和bpmnType查询流程实例信息
     * @param params
     * @return
     */
    List<BpmnSimpleProcessInstance> queryBpmnSimplePiByTicketIdAndBpmnType(Map<String, Object> params);
    
    /**
     * 通过taskId和piId批量删除execution
     * @param list
     * @return
     */
    int batchDeleteRuExecutionByTaskId(List<Map<String,Object>> list);
}
