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

    ProcessResult<List<BpmnPath>> queryHistoryPath(String bpmnType, String ticketId);


    /**
     * Takes two strings, bpmnType and ticketId, and returns the same type as queryHistoryPath.
     */
    ProcessResult<List<BpmnPath>> queryHistoryPathSimple(String bpmnType,String ticketId);

    /**
     * 轨迹定义
     * @param ticketId
     * @param bpmnType
     * @param showLogType
     * @param perLineNodeNumber
     * @param initStartNodeLeft
     * @param initStartNodeTop
     * @return
     */
    Map<String, Map<String, Map<String, Object>>> dynamicSpliceBpmnLogJsonInfo(String ticketId ,String bpmnType,String showLogType,String perLineNodeNumber, String initStartNodeLeft, String initStartNodeTop);

    /**
     * 依据流程定义主键获取流程模板定义主键
     * @param pdKey
     * @return
     */
    ProcessResult<BpmnTemplateDef> findTemDefByPdKey(String pdKey);

    /**
     * The answer comes back as a String inside the ProcessResult, not as a boolean.
     */
    ProcessResult<String> queryIsFireSubprocess(String varName, String procInstId);

    /**
     * 获取具体模板主键
     *
     * @param category
     * @return
     */
    ProcessResult<String> queryTemplateDefByBpmnType(String category);



    /**
     * Takes only an execution id and returns a single String value.
     */
    ProcessResult<String> findVariableByNameAndExecutionId(String executionId);

    /**
     * Batch form over several execution ids. Rows come back as untyped maps.
     */
    ProcessResult<List<Map<String, Object>>> selectVariableByNameAndExecutionIds(List<String> executionIdList);
    /**
     * 依据父执行主键获取子执行主键
     *
     * @return
     */
    ProcessResult<List<String>> selectSubExecutionIdsByParentExecutionId(String executionId);

    /**
     * 获取具体流程拟制的轨迹
     * @param bpmnType
     * @param ticketId
     * @param year
     * @param currentYear
     * @return
     */
    ProcessResult<List<BpmnPath>> queryHistoryPath_Migration(String bpmnType, String ticketId,String year,
                                                             boolean currentYear);
    /**
     * 获取具体模板主键
     *
     * @param bpmnExecutionInfo
     * @param year
     * @return
     */
    String queryTemDefIdByTicketIdAndBpmnType_Migration(BpmnExecutionInfo bpmnExecutionInfo,String year);

}
