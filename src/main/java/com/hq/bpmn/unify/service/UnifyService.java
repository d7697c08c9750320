/*
 * Extends ProcessInstanceService with queries and actions over one process instance or type:
 * variables, the previous task's comment and data, task privileges, receiving a task,
 * descriptions, and the pretend-finish operations together with their cancel. Every method here
 * answers through ProcessResult, and only queryBpmnProcessDefinitionInfo declares the checked
 * BpmnException. An implementation must supply these methods as well as everything
 * ProcessInstanceService declares.
 */
package com.hq.bpmn.unify.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.unify.bean.BpmnTableSecu;
import com.hq.bpmn.unify.bean.BpmnTaskPrivilege;
import com.hq.bpmn.unify.bean.BpmnVariable;

import java.util.List;
import java.util.Map;

/**
 * 流程实例服务
 *
 */
public interface UnifyService extends ProcessInstanceService {

    /**
     * 获取具体流程的变量明细
     *
     * @return
     */
    ProcessResult<List<BpmnVariable>> queryBpmnVariable(BpmnExecutionInfo bpmnExecutionInfo);




    /**
     * 通过当前任务主键 获取上一个任务的意见
     *
     * @return
     */
    ProcessResult<String> queryPrevTaskCommentByCurrentTaskId(String taskId);


    /**
     * 通过当前运行环节主键&&流程实例主键  获取上一个运行环节主键&&系统建议意见
     *
     * @return
     */
    ProcessResult<String> queryPrevTaskCommentByCurrentExecIdAndPiId(String execId, String piId);


    /**
     * 判断任务是否有权限操作相关任务
     *
     * @return
     */

    ProcessResult<BpmnTaskPrivilege> queryPrivilege(String taskId, String userId, String bpmnType,
                                                    String ticketId);

    /**
     * 依据userid，模板定义主键，和业务表 获取代办权限
     *
     * @return
     */
    ProcessResult<BpmnTaskPrivilege> queryPriByUserIdAndBpmnTypeAndTicketId(
            String userId, String bpmnType, String ticketId);

    /**
     * activiti环节任务中关联变量的原因
     *
     * @return
     */
    ProcessResult<List<Map<String, Object>>> queryProcessVariablesByTaskId(String taskId);


    /**
     * 获取上一节点相关信息的变量
     *
     * @param taskId
     * @return
     */
    ProcessResult<List<Map<String, Object>>> queryPrevTaskProcessVariablesByTaskId(
            String taskId);



    /**
     * 任务接收
     *
     * @return
     */

    ProcessResult<String> receiveTask(String taskId, String userId);


    /**
     * 验证任务权限
     *
     * @return
     */

    ProcessResult<String> verifyTaskPrivilege(String taskId, String userId);


    /**
     * 通过当前任务主键 获取上一个信息
     *
     * @return
     */
    ProcessResult<BpmnPath> queryPrevTaskInfoByCurrentTaskId(String taskId);

    /**
     * Takes a ticketId along with the bpmnType and returns a list of BpmnPath.
     */
    ProcessResult<List<BpmnPath>> queryComleteProcInstOfLastTaskInfo(String bpmnType, String ticketId);


    ProcessResult<String> queryBpmnDescriptionByCategory(String bpmnType);

    /**
     * Keyed by a process definition id and returning a list of Strings, whereas most methods here
     * key on bpmnType, ticket or task.
     */
    ProcessResult<List<String>> querySubProcessEndEventList(String processDefinitionId);

    /**
     * The pretend-finish methods below all take only the execution info; the _Reconstruction form
     * has the same signature as the plain form, so either can be called with the same arguments.
     */
    ProcessResult<String> pretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo);

    ProcessResult<String> pretendFinishProcess_Reconstruction(BpmnExecutionInfo bpmnExecutionInfo);

    ProcessResult<String> cancelPretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo);

    /**
     * The input arrives as one String named data, and the rows come back as untyped maps.
     */
    ProcessResult<List<Map<String, Object>>> selectFieldNameByTableIdAndFieldId(
            String data);

    /**
     * Uses the same single execution-info parameter as the pretend-finish methods and answers with
     * a ProcessResult<String>.
     */
    ProcessResult<String> isPretendFinishProcessLastHistoryTask(
            BpmnExecutionInfo bpmnExecutionInfo);

    /**
     * This method and the _tempTable one after it have identical signatures and differ only in
     * name.
     */
    ProcessResult<String> queryHiTasksByUserAndBpmnType_zhifu(String userId, String bpmnType);


    ProcessResult<String> queryHiTasksByUserAndBpmnType_tempTable(String userId, String bpmnType);

    /*******************
     * 获取流程定义部分信息
     * @param bpmnType
     * @return
     */
    ProcessResult<BpmnTicketExtend> queryBpmnProcessDefinitionInfo(String bpmnType) throws BpmnException;



    /**
     * Takes a String-to-String map, unlike changeVariablesInfo, which takes String keys with
     * Object values.
     */
    ProcessResult<List<BpmnTableSecu>> selectBusinessFieldsByTableIdAndField(
            Map<String, String> map);

    /**
     * 更改流程节点流程变量
     * @param bpmnType
     * @param ticketId
     * @param variables
     * @return
     */
    ProcessResult<String> changeVariablesInfo(String bpmnType, String ticketId,
                                             Map<String, Object> variables);
}
