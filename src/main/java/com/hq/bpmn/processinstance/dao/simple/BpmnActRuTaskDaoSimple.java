package com.hq.bpmn.processinstance.dao.simple;

import com.hq.bpmn.common.Mybatis.SuperMapper;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;

import java.util.List;
import java.util.Map;

/**
 * MyBatis mapper for run-time task rows. Each method binds by name to a mapped statement, so
 * parameter map keys must match what that statement reads. Lookups filter by piId, taskId, or
 * ticketId together with bpmnType. The batch methods take one map per row, and the int they return
 * is the affected row count reported by MyBatis.
 */
public interface BpmnActRuTaskDaoSimple extends SuperMapper{

    /**
     * Returns plain strings rather than BpmnSimpleTask beans; the column returned and the keys
     * used for filtering are fixed by the mapped statement, not by this signature.
     */
    List<String> select(final Map<String,Object> map);
    
    /**
     * 根据流程实例ID查询所有节点
     *
     * @return
     */
    List<BpmnSimpleTask> queryAllNodesByPiId(String piId);
    
    /**
     * 根据id和时间升序排序动态查询节点
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryAllNodesByPiIdOrderStartTimeAsc(Map<String, Object> params);

    /**
     * 根据ticketId和bpmnType查询工单流程里的所有节点
     * @param params
     * @return 
     */
    List<BpmnSimpleTask> queryAllNodesByTicketIdAndBpmnType(Map<String, Object> params);
    
    /**
     * 插入
     * @param params
     * @return
     */
    int insert(final Map<String, Object> params);
    
    /**
     * 修改
     * @param params
     * @return
     */
    int updateByTaskId(final Map<String, Object> params);
    
    /**
     * 删除
     *
     * @param stringId
     * @return int
     */
    int delete(final String stringId);
    
    /**
     * 根据taskId查询节点
     *
     * @param taskId
     * @return List<BpmnSimpleTask>
     */
    List<BpmnSimpleTask> queryTaskById(String taskId);
    
    /**
     * 完成某一节点（例如审批）时，查询该节点下一节点的执行情况
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryPrevTaskOfComplete(Map<String, Object> params);
    
    /**
     * 根据piId查询正在进行中的节点
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryWaitingTask(Map<String, Object> params);
    
    /**
     * 根据piId和endTime查询结束节点
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryEndTask(Map<String, Object> params);
    
    /** 
     * 根据id和Pid查询最后一个finish状态的task
     *
     * @return
     */
    List<BpmnSimpleTask> queryLastFinishTask(Map<String, Object> params);
    
    /**
     * 根据piId和deleteReason查询节点
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryTaskByDeleteReason(Map<String, Object> params);
    
    /**
     * 通过ticketIds查询所有正在进行中的任务节点
     * @param stringList
     * @return
     */
    List<BpmnSimpleTask> queryWaitingTaskByTicketids(List<String> stringList);
    
    /**
     * 查询工单所在流程正在进行中的节点
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryWaitingTaskByTicketIdAndBpmnType(Map<String, Object> params);
    
    /**
     * 查询所有处于performing状态的节点(撤销流程专用)
     * @param params
     * @return List<BpmnSimpleTask> 
     */
    List<BpmnSimpleTask> queryWaitingTaskForRevoke(Map<String, Object> params);
    
    /**
     * 根据piId删除流程实例
     * @param params
     */
    void deleteBpmnProcessTask(Map<String, Object> params);

    /**
     * 根据List<parentId>修改流程实例id
     * @param list
     * @return
     */
    int batchUpdateRuTaskByTaskId(List<Map<String,Object>> list);
    
    /**
     * 批量插入task数据
     * @param list
     * @return
     */
    int batchInsertRuTask(List<Map<String,Object>> list);
    
    /**
     * 根据taskId批量删除task
     * @param list
     * @return
     */
    int batchDeleteRuTaskByTaskId(List<Map<String,Object>> list);
    
    /**
     * 根据ticketId和bpmnType,event查询该流程的最后一个完成节点
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryAllNodesByTicketIdAndBpmntypeOrderEndTimeAsc(Map<String, Object> params);
    
    /**
     * 根据bpmnType和ticketId查询进行中的节点
     * @param params
     * @return
     */
    List<BpmnSimpleTask> queryCurrentTaskByBpmnTypeAndTicketId(Map<String, Object> params);
}
