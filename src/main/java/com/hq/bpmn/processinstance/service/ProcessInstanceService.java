package com.hq.bpmn.processinstance.service;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSubTask;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.ProcessInstanceDto;
import com.hq.bpmn.unify.bean.BatchTicketVariable;

import java.util.List;
import java.util.Map;

import org.activiti.engine.TaskService;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

/**
 * 流程实例服务类
 */
public interface ProcessInstanceService {

    /**
     * 查询状态分布
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnTicket>> queryBpmnState(BpmnExecutionInfo executionInfo);


    /**
     * 查询并缓存流程实例相关权限参数
     *
     * @param variable
     */
    public void queryBpmnParam(String variable, Map<String, Object> param);


    /**
     * 一个function_id 挂了无个流程的情况下需要查询中间表 绑定参数 重新绑定流程实例
     *
     * @param instanceId
     * @return
     */
    public ProcessResult<List<BpmnTicket>> queryBpmnState(String instanceId);

    /**
     * 查询流程变量
     *
     * @param processInstanceId
     * @return
     */
    public ProcessResult<Map<String, Object>> getProcessVariables(String processInstanceId);

    /**
     * 查询流程变量
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<Map<String, Object>> queryProcessVariables(BpmnExecutionInfo executionInfo);


    /**
     * 根据服务类型查询bpmn状态
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnProcess>> queryBpmnProcess(BpmnExecutionInfo executionInfo);

    /**
     * 根据processInstanceId获取该任务前一个任务的代办人
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<String> queryPrevTaskAssignee(BpmnExecutionInfo executionInfo);

    /**
     * to;do：流程管理员不需要参加 任何流程
     * 执行bpmn bpmnVo pid rootProcessInstanceId taskId userId是必须传入的参数
     */
    public ProcessResult<String> runBpmnProcess(BpmnExecutionInfo executionInfo, final BpmnProcess bpmnProcess) throws BpmnException;

    /**
     * 执行bpmn 创建下一个任务
     * 需要传入参数见 BpmnExecutionInfo.checkEventParam （反馈taskId，发起自由流程事务processInstanceId）
     *
     * @param executionInfo
     * @param bpmnProcess
     * @return
     * @throws BpmnException
     */
    public ProcessResult<List<BpmnTicket>> runBpmnProcessWithNextTask(BpmnExecutionInfo executionInfo, final BpmnProcess bpmnProcess) throws BpmnException;


    /**
     * 查询当前任务前置关系
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreAction(BpmnExecutionInfo executionInfo, final BpmnProcess process);

    /**
     * 根据ProcessInstance查询当前任务前置关系
     *
     * @param executionInfo
     * @param process
     * @return
     */
    public ProcessResult<List<BpmnSequenceExtend>> queryBpmnPreActionByUserId(BpmnExecutionInfo executionInfo, final BpmnProcess process);

    /**
     * 根据taskId查询当前活动节点
     *
     * @param process
     * @return
     */
    public PvmActivity queryCurrentPvmActivity(BpmnProcess process);

    /**
     * 创建子流程
     *
     * @param bpmnSubTask
     * @return
     */
    public ProcessResult<String> createSubTask(BpmnSubTask bpmnSubTask);

    /**
     * 查询子流程图表
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<Map<String, List<BpmnSubTask>>> queryBpmnSubTask(final BpmnExecutionInfo executionInfo);

    /**
     * 执行子流程节点 可执行完毕整个流程
     */
    public ProcessResult<String> exeSubTask(final BpmnSubTask bpmnSubTask);

    /**
     * 创建一个流程实例
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<String> createBpmnProcess(BpmnExecutionInfo executionInfo);

    /**
     * 自由流程专用创建流程方法
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<String> createBpmnProcessNotVerifyUser(BpmnExecutionInfo executionInfo);

    /**
     * Returns void and receives the Activiti TaskService from the caller. userId,
     * processInstanceId and taskId are adjacent Strings, so swapped arguments still compile.
     */
    public void executionPreAction(Map<String, Object> param, TaskService taskService, String userId, String processInstanceId, String taskId);

    /**
     * 创建一个流程实例并完成用户任务
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnTicket>> createBpmnProcessWithNextTask(BpmnExecutionInfo executionInfo);

    /**
     * 批量创建一个流程实例并完成用户任务
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<List<BpmnTicket>> batchCreateBpmnProcessWithNextTask(BpmnExecutionInfo executionInfo);

    /**
     * 完成用户任务
     *
     * @param userId
     * @param bpmnType
     * @param batchTicketVariables
     * @return
     */
    public ProcessResult<List<BpmnTicket>> batchCreateBpmnTaskWithNextTask(String userId, String bpmnType, List<BatchTicketVariable> batchTicketVariables);

    /**
     * function开启节点查询流程
     *
     * @param bpmnType
     * @param userId
     * @return
     */
    ProcessResult<List<BpmnSequenceExtend>> queryStartEventSequence(String bpmnType, String userId, String ticketId);

    /**
     * 查询bpmn定制信息
     *
     * @param buttonKey
     * @param taskId
     * @param ticketId           执行后动作对应的节点即view展示按钮
     * @param userId
     * @return
     */
    ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String taskId, String ticketId, String userId);

    /**
     * 查询bpmn定制信息
     *
     * @param buttonKey
     * @param bpmnType
     * @param userId
     * @return
     */
    ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String bpmnType, String userId);

    /**
     * Each entry is an untyped Map<String, String>. The interface fixes no key names, so callers
     * and the implementation must agree on them.
     */
    public ProcessResult<List<Map<String, String>>> queryBpmnBackButtonNodes(String buttonKey, String taskId);

    /**
     * Looks up by taskId and taskKey together and returns a single String, not a list.
     */
    ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(String taskId, String taskKey);

    /**
     * 返回当前路径：
     *
     * @param executionInfo #PROCESS_INSTANCE_ID（必填项）
     * @return 路径编号 目标节点编号 目标节点名称 直接前序节点编号 直接前序节点名称
     */
    public ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(BpmnExecutionInfo executionInfo);

    /**
     * 执行完成任务后动作
     *
     * @param bpmnProcess
     */
    void executionPostAction(BpmnProcess bpmnProcess, ActivityImpl destinationActivityImpl, TaskService taskService, String ticketId, String bpmnType, String currentUserId, String hiTaskDefinitionKey);

    /**
     * Returns the concrete ActivityImpl, whereas queryCurrentPvmActivity returns the PvmActivity
     * interface. executionPostAction takes an ActivityImpl as destinationActivityImpl, so this result can
     * be passed to it directly. The final on the parameter does not bind implementations.
     */
    public ActivityImpl queryDestinationPvmActivity(final BpmnProcess process);

    /**
     * 特殊自由流程专用执行任务
     *
     * @param ticketId
     * @param bpmnType
     * @return
     * @throws BpmnException
     */
    public ProcessResult<String> runFreeDomBpmnProcess(String ticketId, String bpmnType, String variable, String userId, String destinationUserIds, String taskId, boolean isFinished) throws BpmnException;

    /**
     * 查询bpmn流程实例是否走到结束节点
     *
     * @param executionInfo
     * @return
     */
    public ProcessResult<Boolean> queryBpmnEndState(BpmnExecutionInfo executionInfo);

    /**
     * 将流程实例迁移到一个新的创建
     *
     * @param taskId
     * @return
     */
    public ProcessResult<String> processInstanceService(String taskId);

    /**
     * 专门查询当前节点是否为执法节点
     *
     * @param taskId
     * @return
     */
    ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(String taskId);

    /**
     * Takes both bpmnType and ticketId along with the variable names. The first two are
     * adjacent Strings, so an exchanged pair still compiles.
     */
    ProcessResult<String> deleteBpmnProcessVariables(String bpmnType, String ticketId, List<String> variable);

    /**
     * Returns ProcessInstanceDto rather than the BpmnProcess type used by queryBpmnProcess.
     * startUserId and bpmnType are both Strings, so swapped arguments still compile.
     */
    ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(String startUserId, String bpmnType);

    /**
     * Unlike queryBpmnProcess, which takes a BpmnExecutionInfo, this variant selects by nodeId and
     * bpmnType directly. It returns the same BpmnProcess list type.
     */
    ProcessResult<List<BpmnProcess>> queryBpmnProcessByNodeId(String nodeId, String bpmnType);

    /**
     * 自由流程创建到指定的节点
     *
     * @param executionInfo
     * @return
     * @throws BpmnException
     */
    public ProcessResult<String> createBpmnProcessToDestinationNode(BpmnExecutionInfo executionInfo) throws BpmnException;


}
