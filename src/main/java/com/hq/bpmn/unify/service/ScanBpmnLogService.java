package com.hq.bpmn.unify.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.templatedef.bean.BpmnTemplateDef;

import java.util.List;
import java.util.Map;

/**
 * 流程相关信息
 *
 */
public interface ScanBpmnLogService {
    /**
     * 获取具体模板主键
     *
     * @param bpmnExecutionInfo
     * @return
     */
    String queryTemDefIdByTicketIdAndBpmnType(BpmnExecutionInfo bpmnExecutionInfo);

    /**
     * 获取具体流程的轨迹
     *
     * @return
     */

    ProcessResult<List<BpmnPath>> queryHistoryPath(String ticketId, String bpmnType);


    /**
     * Takes two strings, wh and xh, and returns the same type as queryHistoryPath.
     */
    ProcessResult<List<BpmnPath>> queryHistoryPathSimple(String wh,String xh);

    /**
     * 轨迹定义
     * @param processInstanceId
     * @param taskId
     * @param bpmnType
     * @param userId
     * @param startTime
     * @param endTime
     * @return
     */
    Map<String, Map<String, Map<String, Object>>> dynamicSpliceBpmnLogJsonInfo(String processInstanceId ,String taskId,String bpmnType,String userId, String startTime, String endTime);

    /**
     * 依据流程定义主键获取流程模板定义主键
     * @param bpmnType
     * @return
     */
    ProcessResult<BpmnTemplateDef> findTemDefByPdKey(String bpmnType);

    /**
     * The answer comes back as a String inside the ProcessResult, not as a boolean.
     */
    ProcessResult<String> queryIsFireSubprocess(String pdKey, String wh);

    /**
     * 获取具体模板主键
     *
     * @param bpmnType
     * @return
     */
    ProcessResult<String> queryTemplateDefByBpmnType(String bpmnType);



    /**
     * Takes only an execution id and returns a single String value.
     */
    ProcessResult<String> findVariableByNameAndExecutionId(String executionId);

    /**
     * Batch form over several execution ids. Rows come back as untyped maps.
     */
    ProcessResult<List<Map<String, Object>>> selectVariableByNameAndExecutionIds(List<String> ids);
    /**
     * 依据父执行主键获取子执行主键
     *
     * @return
     */
    ProcessResult<List<String>> selectSubExecutionIdsByParentExecutionId(String executionId);

    /**
     * 获取具体流程拟制的轨迹
     * @param ticketId
     * @param bpmnType
     * @param userId
     * @param isHistory
     * @return
     */
    ProcessResult<List<BpmnPath>> queryHistoryPath_Migration(String ticketId, String bpmnType,String userId,
                                                             boolean isHistory);
    /**
     * 获取具体模板主键
     *
     * @param bpmnExecutionInfo
     * @param userId
     * @return
     */
    String queryTemDefIdByTicketIdAndBpmnType_Migration(BpmnExecutionInfo bpmnExecutionInfo,String userId);

}
