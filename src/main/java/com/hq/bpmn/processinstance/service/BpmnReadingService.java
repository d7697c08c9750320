package com.hq.bpmn.processinstance.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnReading;

import java.util.List;

/**
 * 待阅服务
 */
public interface BpmnReadingService {

    /**
     * 根据用户id查询该用户待阅的任务
     *
     * @param userId
     * @return
     */
    public ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByUser(String userId);

    /**
     * 根据任务id查询该任务的待阅列表
     *
     * @param taskId
     * @return
     */
    public ProcessResult<List<BpmnReading>> queryWaitingReadingTasksByTaskId(String taskId);

    /**
     * Counterpart of queryWaitingReadingTasksByUser: it takes the same single userId and returns
     * the same ProcessResult-wrapped BpmnReading list.
     */
    public ProcessResult<List<BpmnReading>> queryHisReadingTasksByUser(String userId);

    /**
     * 添加待阅记录
     *
     * @param reading
     * @return
     */
    public int addWaitingReading(BpmnReading reading);

    /**
     * Returns a String rather than a result list. The overload below takes userId1, userId2 and
     * userId3 instead of the single userId.
     */
    String queryWaitingReadingTasksByUserSql(String userId);

    String queryWaitingReadingTasksByUserSql(String userId1, String userId2, String userId3);

    String queryHisReadingTasksByUserSql(String userId);

    String queryHisReadingTasksByUserSql(String userId1, String userId2, String userId3);

    /**
     * Overloaded with the (id, comment) form below. Both return a bare int, not a
     * ProcessResult.
     */
    int completeWaitingReading(String taskId, String comment, String userId);

    int completeWaitingReading(String id, String comment);

    List<BpmnReading> selectRuReadingTasksByTaskIdAndUserId(String userId, String taskId);

}
