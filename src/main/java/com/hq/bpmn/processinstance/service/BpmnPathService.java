package com.hq.bpmn.processinstance.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;

import java.util.List;
import java.util.Map;

/**
 * bpmn流程实例路径类
 */
public interface BpmnPathService {

    /**
     * 查询bpmn流程实例走过的路径
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnPath>> queryBpmnPath(BpmnExecutionInfo executionInfo);

    /**
     * 查询bpmn流程实例当前路径
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnPath>> queryBpmnPaths(BpmnExecutionInfo executionInfo);

    /**
     * 查询bpmn当前节点的回退信息
     *
     * @param executionInfo 节点传入字段 processInstanceId|taskId||||
     * @return
     */
    public ProcessResult<List<BpmnPath>> queryBpmnHisNod(BpmnExecutionInfo executionInfo);


    /**
     * 查询历史路径（包括当前路径）
     *
     * @param executionInfo
     * @param type 为1代表查询子流程的历史路径，为其他代表查询整个流程的历史路径
     * @return
     */
    public ProcessResult<List<BpmnPath>> queryBpmnAllPath(BpmnExecutionInfo executionInfo, String type);

    /**
     * 查询历史路径（包括当前路径）
     *
     * @param listMap
     * @param queryType
     * @return
     */
    ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap, String queryType);


    /**
     * 陛下老版本历史方法 暂时通过他查询
     *
     * @param bpmnExecutionInfo
     * @return
     */
    public ProcessResult<List<BpmnPath>> queryBpmnAllPath_Migration(BpmnExecutionInfo bpmnExecutionInfo, String typeQuery, String year, boolean currentYear);
}
