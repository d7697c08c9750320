/*
 * Runs workflow operations on the runtime task and execution tables through the DAOs, and uses the
 * Activiti engine only to read deployed process definitions. The single-ticket operations (extract
 * and jump) do three things: find the running instance and its first waiting task, complete that
 * task, then reuse the same task object to insert a replacement at the destination node. The batch
 * revoke, return and pretend-revoke operations work in two phases. First they walk comma-separated
 * ticket ids, pick a destination task per ticket and group tasks in a map under
 * "taskKey-processDefinitionId". Then they flush each group with one batch helper call. Failures
 * are reported through ProcessResult flags and BPM_ codes; a BpmnException is thrown only when the
 * waiting task is held by another user.
 */
package com.hq.bpmn.unify.service.impl.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.simplebean.BatchRecordResult;
import com.hq.bpmn.common.simpleutil.BpmnCollectionUtil;
import com.hq.bpmn.common.simpleutil.BpmnResultUtil;
import com.hq.bpmn.common.simpleutil.CollectionCapacityUtil;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.bean.simple.BpmnBatchTask;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleProcessInstance;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuExecutionDaoSimple;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuTaskDaoSimple;
import com.hq.bpmn.processinstance.service.BpmnSimpleTaskService;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.templatedef.service.simple.BpmnTemplateDefSimpleService;
import com.hq.bpmn.unify.service.simple.FreeBpmnServiceSimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring singleton. It holds no per-call state: every working collection and timer is local to the
 * method that uses it.
 */
@Service
public class FreeBpmnServiceSimpleImpl implements FreeBpmnServiceSimple {
    /**
     * Used to get the RepositoryService for reading deployed definitions and filtering definition
     * queries, and handed to retrieveDefaultNode in completeOneStep.
     */
    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private BpmnTaskExtendDao bpmnTaskExtendDao;
    @Autowired
    private BpmnTemplateDefDao bpmnTemplateDefDao;
    @Autowired
    private BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple;
    @Autowired
    private BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple;
    @Autowired
    private BpmnSimpleTaskService bpmnSimpleTaskService;
    /**
     * Selects the bean named candidateUsersServiceSimpleImpl among the CandidateUsersService
     * beans; its candidate sets gate the jump, batch return and one-step completion paths.
     */
    @Autowired
    @Qualifier("candidateUsersServiceSimpleImpl")
    private CandidateUsersService candidateUsersService;
    @Autowired
    private BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService;
    /**
     * Selects the bean named informationDeskServiceSimpleImpl; oneStepComplete uses it to create
     * an instance when a ticket has no waiting task.
     */
    @Autowired
    @Qualifier("informationDeskServiceSimpleImpl")
    private InformationDeskService informationDeskServiceSimple;

    /**
     * These setters let each injected dependency be replaced after construction, alongside the
     * field injection above.
     */
    public void setBpmnTemplateDefDao(BpmnTemplateDefDao bpmnTemplateDefDao) {
        this.bpmnTemplateDefDao = bpmnTemplateDefDao;
    }

    public void setBpmnTaskExtendDao(BpmnTaskExtendDao bpmnTaskExtendDao) {
        this.bpmnTaskExtendDao = bpmnTaskExtendDao;
    }

    public void setProcessEngine(ProcessEngine processEngine) {
        this.processEngine = processEngine;
    }

    public void setBpmnSimpleTaskService(BpmnSimpleTaskService bpmnSimpleTaskService) {
        this.bpmnSimpleTaskService = bpmnSimpleTaskService;
    }

    public void setBpmnActRuTaskDaoSimple(BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple) {
        this.bpmnActRuTaskDaoSimple = bpmnActRuTaskDaoSimple;
    }

    public void setCandidateUsersService(CandidateUsersService candidateUsersService) {
        this.candidateUsersService = candidateUsersService;
    }

    public void setBpmnActRuExecutionDaoSimple(
            BpmnActRuExecutionDaoSimple bpmnActRuExecutionDaoSimple) {
        this.bpmnActRuExecutionDaoSimple = bpmnActRuExecutionDaoSimple;
    }

    public void setBpmnTemplateDefSimpleService(BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService) {
        this.bpmnTemplateDefSimpleService = bpmnTemplateDefSimpleService;
    }

    public void setInformationDeskServiceSimple(InformationDeskService informationDeskServiceSimple) {
        this.informationDeskServiceSimple = informationDeskServiceSimple;
    }

    @Override
    public ProcessResult<String> extractBpmnProcessToDestinationNode(BpmnExecutionInfo bpmnExecutionInfo,
                                                                     boolean isDelete)
            throws BpmnException {
        // Flow: find the running instance, check the destination key exists in its deployed
        // definition, take the first waiting task, check the caller may act on it, complete it,
        // then insert a task at the destination. Every early exit returns a failed result, except
        // a foreign assignee, which throws.
        ProcessResult<String> pr = new ProcessResult<String>();
        String userIds = bpmnExecutionInfo.getUserId();
        String taskDefinitionKey = bpmnExecutionInfo.getDestinationKey();
        String businessKey = bpmnExecutionInfo.getTicketId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String variable = bpmnExecutionInfo.getVariable();
        // The comment text inside the variable payload becomes the completion message of the task
        // being closed.
        String message = BpmnCollectionUtil.retrieveCommentFromVariableMap(variable);

        BpmnSimpleProcessInstance bpmnSimpleProcessInstance = null;
        Map<String, Object> instanceMap = new HashMap<String, Object>();
        instanceMap.put("businessKey", businessKey);
        instanceMap.put("bpmnType", bpmnType);
        // Status 0 selects running instances. It is the value batchCompleteRevokePretend writes
        // back, together with a cleared endTime, when it reopens an ended instance.
        instanceMap.put("procStatus", 0);
        List<BpmnSimpleProcessInstance> instanceList = bpmnActRuExecutionDaoSimple.queryProcessInstance(instanceMap);
        if (instanceList != null && instanceList.size() > 0) {
            // Only the first matching instance is used; its process definition id decides where
            // the destination key is looked up.
            bpmnSimpleProcessInstance = instanceList.get(0);
            System.out.println("bpmnSimpleProcessInstance:id:" + bpmnSimpleProcessInstance.getId());
        } else {
            pr.setSuccess(false);
            pr.setMessage("当前流程定义无对应的流程实例");
            pr.setCode("BPM_00028");
            return pr;
        }
        RepositoryService repositoryService = processEngine.getRepositoryService();
        // The cast to RepositoryServiceImpl reaches getDeployedProcessDefinition, whose
        // ProcessDefinitionEntity can resolve an activity by id. That check is the only place the
        // destination key is validated against the model.
        ProcessDefinitionEntity processDefinitionEntity =
                (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
                        .getDeployedProcessDefinition(bpmnSimpleProcessInstance.getProcessDefinitionId());
        // A key absent from the deployed model, such as a typo or a node of another definition,
        // gives null and the BPM_00041 result below.
        ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
        if (destinationActivity == null) {
            pr.setSuccess(false);
            pr.setCode("BPM_00041");
            pr.setMessage("传参错误");
            return pr;
        }

        Map<String, Object> taskMap = new HashMap<String, Object>();
        taskMap.put("businessKey", businessKey);
        taskMap.put("bpmnType", bpmnType);
        BpmnSimpleTask waitingTask = null;
        // The waiting tasks come from the runtime task table, keyed by business key and type, not
        // from the engine's TaskService; only the first row is moved.
        List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryWaitingTask(taskMap);
        if (taskList != null && taskList.size() > 0) {
            waitingTask = taskList.get(0);
            System.out.println("waitingTask:id:" + waitingTask.getId());
        } else {
            pr.setSuccess(false);
            pr.setMessage("迁移失败：无法找到目标节点");
            pr.setCode("BPM_00011");
            System.out.println("找不到代办");
            return pr;
        }
        if (waitingTask == null
                || (waitingTask.getAssignee() != null && !userIds.equals(waitingTask.getAssignee()))) {
            String tempTaskDefinitionKey = null;
            if (waitingTask != null) {
                tempTaskDefinitionKey = waitingTask.getTaskDefinitionKey();
            }
            throw new BpmnException("", "任务：" + tempTaskDefinitionKey + ",已经被处理！");
        }

        // Moving a task onto the node it already occupies is refused with BPM_00011, so completing
        // and re-creating the same node cannot happen here.
        if (waitingTask.getTaskDefinitionKey().equals(taskDefinitionKey)) {
            pr.setSuccess(false);
            pr.setMessage("迁移失败：无法找到目标节点");
            pr.setCode("BPM_00011");
            System.out.println("抽取节点与代办相同，不能抽取");
            return pr;
        }
        // The jump reason is read from the same variable payload. It serves both as the delete
        // reason of the closed task and as the create reason of the new one, and defaults to
        // "jump".
        String deleteReason = BpmnCollectionUtil.retrieveJumpReasonFromVariableMap(variable);
        if (deleteReason == null) {
            deleteReason = "jump";
        }

        // The returned row count is kept and must be exactly 1 for the overall result to succeed.
        int count = bpmnSimpleTaskService.completeWaitingTask(waitingTask.getId(), userIds, deleteReason, message);
        // extractTask is the same object as waitingTask, not a copy. The setters below therefore
        // also change what waitingTask returns.
        BpmnSimpleTask extractTask = waitingTask;
        extractTask.setTaskDefinitionKey(taskDefinitionKey);
        extractTask.setCreateReason(deleteReason);
        // The new row points back at the completed task's id. Later revoke and return logic
        // follows this link through queryTaskById to find where to go back to.
        extractTask.setPreviousTaskId(waitingTask.getId());
        extractTask.setDeleteReason(null);

        // Because of the aliasing above, waitingTask.getTaskDefinitionKey() already returns the
        // destination key here. The description fetched is therefore the destination node's, not
        // the old node's.
        String description =
                bpmnTemplateDefSimpleService.retrieveDescription(waitingTask.getProcessDefinitionId(),
                        waitingTask.getTaskDefinitionKey());
        extractTask.setDescription(description);
        int count1 = bpmnSimpleTaskService.createNextTaskFromPrevTask(extractTask);
        // Success needs one completed row and one created row. The result carries the id of the
        // task that was completed.
        if (count == 1 && count1 == 1) {
            pr.setSuccess(true);
            pr.setMessage("流程实例流转成功");
            pr.setResult(waitingTask.getId());
        } else {
            pr.setSuccess(false);
            pr.setMessage("迁移失败：无法找到目标节点");
            pr.setCode("BPM_00011");
            System.out.println("抽取时，数据库操作失败");
        }

        return pr;
    }

    @Override
    public ProcessResult<String> changeBpmnToDesinationTaskWithCurrentUserAndDestinationUser(
            BpmnExecutionInfo bpmnExecutionInfo,
            String destinationUsers, String taskId, boolean isDelete) throws BpmnException {
        // Same jump as extractBpmnProcessToDestinationNode, but the caller must be a candidate of
        // the destination node (start and end nodes excepted), the reason is fixed to "jump", and
        // the message comes from the waiting task itself.
        ProcessResult<String> pr = new ProcessResult<String>();
        // An empty taskId is rejected, and the explanation goes into the result field rather than
        // the message field.
        if ("".equals(taskId)) {
            pr.setSuccess(false);
            pr.setResult("参数：taskId，没有赋值");
            return pr;
        }
        String userId = bpmnExecutionInfo.getUserId();
        String taskDefinitionKey = bpmnExecutionInfo.getDestinationKey();
        String businessKey = bpmnExecutionInfo.getTicketId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();

        BpmnSimpleProcessInstance bpmnSimpleProcessInstance = null;
        Map<String, Object> instanceMap = new HashMap<String, Object>();
        instanceMap.put("businessKey", businessKey);
        instanceMap.put("bpmnType", bpmnType);
        instanceMap.put("procStatus", 0);
        List<BpmnSimpleProcessInstance> instanceList = bpmnActRuExecutionDaoSimple.queryProcessInstance(instanceMap);
        if (instanceList != null && instanceList.size() > 0) {
            bpmnSimpleProcessInstance = instanceList.get(0);
        } else {
            pr.setSuccess(false);
            pr.setMessage("当前流程定义无对应的流程实例");
            pr.setCode("BPM_00028");
            return pr;
        }
        Map<String, Object> taskMap = new HashMap<String, Object>();
        taskMap.put("businessKey", businessKey);
        taskMap.put("bpmnType", bpmnType);
        BpmnSimpleTask waitingTask = null;
        List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryWaitingTask(taskMap);
        // Unlike the extract path, an empty waiting-task list is not answered with a result code.
        // waitingTask stays null and the check below throws.
        if (taskList != null && taskList.size() > 0) {
            waitingTask = taskList.get(0);
        }
        if (waitingTask == null ||
                (waitingTask.getAssignee() != null && !userId.equals(waitingTask.getAssignee()))) {
            String tempTaskDefinitionKey = null;
            if (waitingTask != null) {
                tempTaskDefinitionKey = waitingTask.getTaskDefinitionKey();
            }
            throw new BpmnException("", "任务：" + tempTaskDefinitionKey + ",已经被处理！");
        }

        // 开始节点和结束节点不进行权限检查
        if (!taskDefinitionKey.startsWith("endevent") &&
                !taskDefinitionKey.startsWith("startevent")) {
            boolean hasSubprocess = false;
            // Candidates are computed for the destination node, not the current one: the check
            // asks whether the caller may work at the node the ticket is jumping to.
            Set<String> candidateUsers =
                    candidateUsersService.getCandidateUserFromUserandGroup(businessKey, hasSubprocess,
                            waitingTask.getProcessDefinitionId(), taskDefinitionKey);
            // A null candidate set is treated like one that lacks the user, giving BPM_00032 with
            // the user id in the result.
            if (candidateUsers == null || !candidateUsers.contains(userId)) {
                pr.setSuccess(false);
                pr.setCode("BPM_00032");
                pr.setMessage("该用户不是此任务的候选人 ");
                pr.setResult("用户：" + userId + " 没有权限");
                return pr;
            }
        }

        RepositoryService repositoryService = processEngine.getRepositoryService();
        ProcessDefinitionEntity processDefinitionEntity =
                (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
                        .getDeployedProcessDefinition(bpmnSimpleProcessInstance.getProcessDefinitionId());
        // The activity lookup runs after the permission check, so a bad destination key with a
        // start or end prefix skips candidates and still fails here with BPM_00041.
        ActivityImpl destinationActivity = processDefinitionEntity.findActivity(bpmnExecutionInfo.getDestinationKey());
        if (destinationActivity == null) {
            pr.setSuccess(false);
            pr.setCode("BPM_00041");
            pr.setMessage("传参错误");
            return pr;
        }
        String destinationActivityId = destinationActivity.getId();
        // Jumping back to any activity whose id starts with "startevent" creates the new task
        // under the fixed key "startevent_userTask" rather than the start event's own id.
        if (destinationActivityId.startsWith("startevent")) {
            taskDefinitionKey = "startevent_userTask";
        }

        String deleteReason = "jump";
        // The waiting task's own message is passed through as the completion message, because this
        // method reads no comment from the variable payload.
        int count = bpmnSimpleTaskService.completeWaitingTask(waitingTask.getId(), userId, deleteReason,
                waitingTask.getMessage());
        BpmnSimpleTask jumpTask = waitingTask;
        jumpTask.setTaskDefinitionKey(taskDefinitionKey);
        jumpTask.setCreateReason("jump");
        jumpTask.setPreviousTaskId(waitingTask.getId());
        jumpTask.setDeleteReason(null);
        // The description is cleared rather than looked up, so the task created by a jump carries
        // none.
        jumpTask.setDescription(null);
        int count1 = bpmnSimpleTaskService.createNextTaskFromPrevTask(jumpTask);
        if (count == 1 && count1 == 1) {
            pr.setSuccess(true);
            pr.setMessage("流程实例流转成功");
            pr.setResult(waitingTask.getId());
        } else {
            pr.setSuccess(false);
            pr.setMessage("迁移失败：无法找到目标节点");
            pr.setCode("BPM_00011");
        }
        return pr;
    }

    /**
     * 批量撤销流程实例的已办任务
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask(String userId,
                                                                            String bpmnType,
                                                                            String ticketIds,
                                                                            String variable) {

        // Validates the three inputs, checks the type has usable definitions, and picks a revoke
        // destination for each ticket from its waiting task's previous-task chain. It then groups
        // tasks by destination and flushes each group with batchComplete using "revoked".
        ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);
        if (!pr.isSuccess()) {
            return pr;
        }

        // These accumulate per-phase milliseconds across all tickets and are only printed at the
        // end; they do not affect the result.
        long r1 = 0, r3 = 0, r2 = 0, r4 = 0;
        long s1 = System.currentTimeMillis();
        boolean isRevoke = true;
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        // Tickets are split on commas. "a,,b" yields three entries, and the empty one gets its own
        // result entry with no ticketId set if it cannot be revoked.
        String[] tickets = ticketIds.split(",");
        RepositoryService repositoryService = processEngine.getRepositoryService();
        ActivitiHelper activitiHelper = new ActivitiHelper();
        ProcessDefinitionQuery processDefinitionQueryByCategory =
                repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        // The category query is narrowed by ActivitiHelper using the template-definition DAO. If
        // nothing remains, every ticket is refused at once with BPM_00060 before any ticket is
        // read.
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }
        String message = BpmnCollectionUtil.retrieveCommentFromVariableMap(variable);
        System.out.println("message:" + message);
        // One BpmnTaskExtend is reused for all tickets. After each lookup it is replaced by the
        // DAO's returned object, and the next ticket sets its query fields on that object.
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();

        long e1 = System.currentTimeMillis();
        r1 += (e1 - s1);

        BpmnSimpleTask previousTask = null;
        BpmnSimpleTask destinationTask = null;
        BpmnSimpleTask currentTask = null;
        BpmnSimpleTask endTask = null;
        // Key is destination task key plus "-" plus process definition id, e.g.
        // "usertask2-proc:3:101". Tickets going back to the same node of the same definition share
        // one BpmnBatchTask and one batch write.
        Map<String, BpmnBatchTask> bpmnBatchTaskMap = new HashMap();
        String destinationKey = null;
        String description = null;
        for (String ticketId : tickets) {
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            // Per-ticket state is reset at the top of each iteration, so a destination found for
            // one ticket can never be applied to the next.
            previousTask = null;
            destinationTask = null;
            currentTask = null;
            isRevoke = true;
            List<String> tempTicketIds = new ArrayList();
            tempTicketIds.add(ticketId);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("businessKey", ticketId);
            map.put("bpmnType", bpmnType);

            long s2 = System.currentTimeMillis();
            // The revoke-specific waiting-task query supplies the current task. An empty list
            // leaves isRevoke true, so the ticket reports BPM_00015.
            List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryWaitingTaskForRevoke(map);
            long e2 = System.currentTimeMillis();
            r2 += (e2 - s2);

            long s3 = System.currentTimeMillis();
            if (taskList == null || taskList.size() < 1) {
                System.out.println("找不到当前代办节点或前一任务代办与当前用户不匹配");
            } else {
                currentTask = taskList.get(0);
                String previousTaskId = currentTask.getPreviousTaskId();
                if (previousTaskId != null) {
                    // The destination is sought through the current task's previousTaskId, the
                    // link set when a task is created from its predecessor.
                    taskList = bpmnActRuTaskDaoSimple.queryTaskById(previousTaskId);
                    if (taskList == null || taskList.size() < 1) {
                        System.out.println("找不到previous节点");
                    } else {
                        previousTask = taskList.get(0);
                        // If the previous task was not closed by a return, it is itself the
                        // destination when checkRevokeCondition accepts the current task, previous
                        // task and user.
                        if (!BpmnResultUtil.isReturn(previousTask.getDeleteReason())) {
                            if (BpmnResultUtil.checkRevokeCondition(currentTask, previousTask, userId)) {
                                destinationTask = previousTask;
                                isRevoke = false;
                            }
                        } else {
                            // If the previous task was closed by a return, the destination is the
                            // earlier completed task that queryPrevTaskOfComplete finds for this
                            // business key and current node. That task must also match the user
                            // through checkUserMatch.
                            map = new HashMap();
                            map.put("businessKey", currentTask.getBusinesskey());
                            map.put("taskDefKey", currentTask.getTaskDefinitionKey());
                            taskList = bpmnActRuTaskDaoSimple.queryPrevTaskOfComplete(map);

                            if (taskList != null && taskList.size() >= 1) {
                                BpmnSimpleTask tempTask = taskList.get(0);
                                if (BpmnResultUtil.checkUserMatch(tempTask, userId)) {
                                    destinationTask = tempTask;
                                    isRevoke = false;
                                } else {
                                    System.out.println("用户不匹配");
                                }
                            } else {
                                System.out.println("找不到以前的完成节点");
                            }
                        }
                        // Whatever destination was found must be marked revocable in the
                        // task-extend settings for its own definition and node. Otherwise the
                        // ticket is refused.
                        if (destinationTask != null) {
                            bpmnTaskExtend.setProcessDefinitionId(destinationTask.getProcessDefinitionId());
                            bpmnTaskExtend.setTaskKey(destinationTask.getTaskDefinitionKey());
                            bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                            if (!bpmnTaskExtend.isToBeRevoked()) {
                                System.out.println("当前节点不可撤销");
                                isRevoke = true;
                                destinationTask = null;
                            }
                        }
                    }
                } else {
                    System.out.println("没有previous节点");
                }
            }

            long e3 = System.currentTimeMillis();
            r3 += (e3 - s3);

            // A last eligibility check on the destination itself; failing it keeps isRevoke true,
            // so the ticket falls into the failure branch.
            if (destinationTask != null && !BpmnResultUtil.canReturnForRevoke(destinationTask)) {
                isRevoke = true;
                System.out.println("returnTask为null或不是任务节点,不能撤销");
            }

            long s4 = System.currentTimeMillis();
            if (!isRevoke) {
                // Builds the grouping key described at the map declaration, from the destination
                // task's key and definition id.
                destinationKey = destinationTask.getTaskDefinitionKey() + "-" + destinationTask.getProcessDefinitionId();
                currentTask.setMessage(message);
                description = destinationTask.getDescription();
                // The current (waiting) task is queued for completion. endTask stays null
                // throughout this method, so each group's end-task list receives null entries,
                // which batchComplete does not read.
                addBpmnBatchTaskMap(bpmnBatchTaskMap, currentTask, endTask, destinationKey, userId, bpmnType,
                        description);

                bpmnBatchCompleteResult.setTicketId(ticketId);
                bpmnBatchCompleteResult.setSuccess(true);
                // For success the success text is stored in the code field, and the task key shows
                // where the ticket now waits.
                bpmnBatchCompleteResult.setCode("流程实例撤销成功");
                bpmnBatchCompleteResult.setTaskKey(destinationTask.getTaskDefinitionKey());
                // Reports the assignee of the task before the destination, one more step back
                // along the previous-task chain.
                String previousAssignee = getPrevTaskAssignee(destinationTask.getPreviousTaskId());
                bpmnBatchCompleteResult.setPrevHiTaskUserId(previousAssignee);
                bpmnBatchCompleteResult.setDescription(destinationTask.getDescription());
            } else {
                // A fresh object is used so that no partially set field from this iteration
                // appears in a failure entry.
                bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                if (ticketId != null && !"".equals(ticketId)) {
                    bpmnBatchCompleteResult.setTicketId(ticketId);
                }
                bpmnBatchCompleteResult.setSuccess(false);
                bpmnBatchCompleteResult.setCode("BPM_00015");
                bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
            }
            resultList.add(bpmnBatchCompleteResult);
            long e4 = System.currentTimeMillis();
            r4 += (e4 - s4);
        }
        Set<String> keySet = bpmnBatchTaskMap.keySet();
        // Writes happen only after every ticket has been evaluated, one batchComplete per distinct
        // destination key.
        Iterator iterator = keySet.iterator();
        String operationType;
        operationType = "revoked";
        while (iterator.hasNext()) {
            String tempReturnKey = (String) iterator.next();
            // The text before the first "-" is the node key; "usertask2-proc:3:101" gives
            // "usertask2". This relies on task definition keys containing no "-".
            String taskKey = tempReturnKey.split("-")[0];
            BpmnBatchTask bpmnBatchTask = bpmnBatchTaskMap.get(tempReturnKey);
            bpmnBatchTask.setDestinationTaskDefKey(taskKey);
            bpmnBatchTask.setMessage(message);
            batchComplete(bpmnBatchTask, operationType);
        }

        System.out.println("=================================");
        System.out.println("查询代办耗时：" + r1 + "毫秒!");
        System.out.println("查询回退节点耗时：" + r2 + "毫秒!");
        System.out.println("获得前一任务耗时：" + r3 + "毫秒!");
        System.out.println("参数校验耗时：" + r4 + "毫秒!");
        System.out.println("=====");
        // The overall result is successful even when every ticket failed; per-ticket outcomes are
        // only in the result list.
        pr.setResult(resultList);
        pr.setSuccess(true);
        pr.setCode("流程实例撤销成功");
        return pr;
    }

    /**
     * 批量撤销已结束流程实例的最后一个已办任务
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchRevokeBpmnTask_Pretend(
            String userId,
            String bpmnType,
            String ticketIds, String variable) {

        // Reopens ended instances. For each ticket it needs an end-task record and a last finished
        // task marked revocable. Matching last finished tasks are grouped by node, and
        // batchCompleteRevokePretend then recreates them as waiting tasks, deletes the end records
        // and marks the instances running again.
        ProcessResult<List<BpmnBatchCompleteResult>> pr =
                validateParam(userId, bpmnType, ticketIds);
        if (!pr.isSuccess()) {
            return pr;
        }

        long r1 = 0, r3 = 0, r2 = 0, r4 = 0, r5 = 0;
        long s1 = System.currentTimeMillis();
        boolean isRevoke = true;
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        // Same comma splitting as the other batch methods; each segment gets one result entry.
        String[] tickets = ticketIds.split(",");
        RepositoryService repositoryService = processEngine.getRepositoryService();
        ActivitiHelper activitiHelper = new ActivitiHelper();
        ProcessDefinitionQuery processDefinitionQueryByCategory =
                repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();

        long e1 = System.currentTimeMillis();
        r1 += (e1 - s1);

        BpmnSimpleTask destinationTask = null;
        BpmnSimpleTask endTask = null;
        Map<String, BpmnBatchTask> bpmnBatchTaskMap = new HashMap();
        String destinationKey = null;
        String description = null;
        for (String ticketId : tickets) {
            BpmnBatchCompleteResult bpmnBatchCompleteResult =
                    new BpmnBatchCompleteResult();
            endTask = null;
            destinationTask = null;
            isRevoke = true;
            List<String> tempTicketIds = new ArrayList();
            tempTicketIds.add(ticketId);
            Map<String, Object> endTaskMap = new HashMap<String, Object>();
            endTaskMap.put("businessKey", ticketId);
            endTaskMap.put("bpmnType", bpmnType);

            long s2 = System.currentTimeMillis();
            // A ticket with no end-task row is still running, so it cannot be pretend-revoked and
            // falls through to BPM_00015.
            List<BpmnSimpleTask> endTtaskList =
                    bpmnActRuTaskDaoSimple.queryEndTask(endTaskMap);
            long e2 = System.currentTimeMillis();
            r2 += (e2 - s2);

            if (endTtaskList == null || endTtaskList.size() < 1) {
                System.out.println("当前实例没结束，不能进行撤销伪办结");
            } else {
                endTask = endTtaskList.get(0);

                Map<String, Object> lastFinishTaskMap = new HashMap<String, Object>();
                lastFinishTaskMap.put("businessKey", ticketId);
                lastFinishTaskMap.put("bpmnType", bpmnType);

                long s3 = System.currentTimeMillis();
                // The last finished task, not a waiting task, becomes the destination; the new
                // waiting task is later built from it.
                List<BpmnSimpleTask> lastFinishTaskList =
                        bpmnActRuTaskDaoSimple.queryLastFinishTask(lastFinishTaskMap);
                long e3 = System.currentTimeMillis();
                r3 += (e3 - s3);

                long s4 = System.currentTimeMillis();
                if (lastFinishTaskList != null && lastFinishTaskList.size() >= 1) {
                    destinationTask = lastFinishTaskList.get(0);
                    if (destinationTask != null) {
                        bpmnTaskExtend.setProcessDefinitionId(destinationTask.getProcessDefinitionId());
                        bpmnTaskExtend.setTaskKey(destinationTask.getTaskDefinitionKey());
                        bpmnTaskExtend =
                                bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                        // Here the revocable flag alone decides the outcome: set means revoke,
                        // unset means refusal.
                        if (!bpmnTaskExtend.isToBeRevoked()) {
                            isRevoke = true;
                            destinationTask = null;
                        } else {
                            isRevoke = false;
                        }

                    }
                } else {
                    System.out.println("找不到已办节点");
                }

                long e4 = System.currentTimeMillis();
                r4 += (e4 - s4);
            }

            long s5 = System.currentTimeMillis();

            if (!isRevoke) {
                destinationKey = destinationTask.getTaskDefinitionKey() + "-" +
                        destinationTask.getProcessDefinitionId();
                description = destinationTask.getDescription();
                // The destination task goes in as the "current" task, paired with this ticket's
                // end task at the same list index. batchCompleteRevokePretend relies on that
                // pairing to delete one end row per reopened ticket.
                addBpmnBatchTaskMap(bpmnBatchTaskMap, destinationTask, endTask,
                        destinationKey, userId, bpmnType,
                        description);

                bpmnBatchCompleteResult.setTicketId(ticketId);
                bpmnBatchCompleteResult.setSuccess(true);
                bpmnBatchCompleteResult.setCode("流程实例撤销成功");
                bpmnBatchCompleteResult.setTaskKey(destinationTask.getTaskDefinitionKey());
                String previousAssignee =
                        getPrevTaskAssignee(destinationTask.getPreviousTaskId());
                bpmnBatchCompleteResult.setPrevHiTaskUserId(previousAssignee);
                bpmnBatchCompleteResult.setDescription(destinationTask.getDescription());
            } else {
                bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                if (ticketId != null && !"".equals(ticketId)) {
                    bpmnBatchCompleteResult.setTicketId(ticketId);
                }
                bpmnBatchCompleteResult.setSuccess(false);
                bpmnBatchCompleteResult.setCode("BPM_00015");
                bpmnBatchCompleteResult.setMessage("流程实例无撤销权限");
            }
            resultList.add(bpmnBatchCompleteResult);
            long e5 = System.currentTimeMillis();
            r5 += (e5 - s5);
        }
        Set<String> keySet = bpmnBatchTaskMap.keySet();
        Iterator iterator = keySet.iterator();
        String operationType;
        operationType = "revoked";
        while (iterator.hasNext()) {
            String tempReturnKey = (String) iterator.next();
            String taskKey = tempReturnKey.split("-")[0];
            BpmnBatchTask bpmnBatchTask =
                    bpmnBatchTaskMap.get(tempReturnKey);
            bpmnBatchTask.setDestinationTaskDefKey(taskKey);
            // Unlike batchComplete, this path inserts new tasks from the queued tasks without
            // completing them, because they are already finished.
            batchCompleteRevokePretend(bpmnBatchTask, operationType);
        }

        System.out.println("=================================");
        System.out.println("参数校验耗时：" + r1 + "毫秒!");
        System.out.println("查询结束节点耗时：" + r2 + "毫秒!");
        System.out.println("查询最后任务节点耗时：" + r3 + "毫秒!");
        System.out.println("校验伪办结耗时：" + r4 + "毫秒!");
        System.out.println("获得前一任务耗时：" + r5 + "毫秒!");
        pr.setResult(resultList);
        pr.setSuccess(true);
        pr.setCode("流程实例撤销成功");
        return pr;
    }


    /**
     * 批量退回流程实例
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchReturnBpmnTask(
            String userId,
            String bpmnType,
            String ticketIds, String variable) {

        // Like batchRevokeBpmnTask, with four differences: the caller must be a candidate of the
        // current node, the return condition ignores the user, revocability is replaced by the
        // current node's returnable flag, and groups are flushed as "returned".
        ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketIds);
        if (!pr.isSuccess()) {
            return pr;
        }

        long r1 = 0, r3 = 0, r2 = 0, r4 = 0, r5 = 0;

        // Per-call cache of candidate sets. A null set is stored too, so containsKey stays true
        // and every later ticket at that node is refused without another lookup.
        Map<String, Set<String>> candidateUserMap = new HashMap<String, Set<String>>();
        Set<String> userSet = null;

        long s5 = System.currentTimeMillis();
        boolean isReturn = true;
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        String[] tickets = ticketIds.split(",");
        RepositoryService repositoryService = processEngine.getRepositoryService();
        ActivitiHelper activitiHelper = new ActivitiHelper();
        ProcessDefinitionQuery processDefinitionQueryByCategory =
                repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }

        String message = BpmnCollectionUtil.retrieveCommentFromVariableMap(variable);
        System.out.println("message:" + message);

        long e5 = System.currentTimeMillis();
        r5 += (e5 - s5);
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        BpmnSimpleTask previousTask = null;
        BpmnSimpleTask destinationTask = null;
        BpmnSimpleTask currentTask = null;
        BpmnSimpleTask endTask = null;
        Map<String, BpmnBatchTask> bpmnBatchTaskMap = new HashMap();
        String destinationKey = null;
        String description = null;
        for (String ticketId : tickets) {
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            previousTask = null;
            destinationTask = null;
            currentTask = null;
            isReturn = true;
            List<String> tempTicketIds = new ArrayList();
            tempTicketIds.add(ticketId);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("businessKey", ticketId);
            map.put("bpmnType", bpmnType);

            long s1 = System.currentTimeMillis();
            // Uses the general waiting-task query; the first row is the task being returned.
            List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryWaitingTask(map);
            long e1 = System.currentTimeMillis();
            r1 += (e1 - s1);

            if (taskList == null || taskList.size() < 1) {
                System.out.println("找不到当前代办节点或代办与当前用户不匹配");
            } else {
                currentTask = taskList.get(0);
                boolean hasSubprocess = false;
                String processDefinitionId = currentTask.getProcessDefinitionId();
                String taskDefinitionKey = currentTask.getTaskDefinitionKey();
                long s2 = System.currentTimeMillis();
                // Candidate sets are cached for this call by process definition and task definition
                // key, so each distinct node of each definition is looked up once.
                String candidateKey = processDefinitionId + "-" + taskDefinitionKey;
                if (!candidateUserMap.containsKey(candidateKey)) {
                    userSet = candidateUsersService.getCandidateUserFromUserandGroup(ticketId, hasSubprocess,
                            processDefinitionId,
                            taskDefinitionKey);
                    candidateUserMap.put(candidateKey, userSet);
                    System.out.println("没有candidate用户，获取");
                } else {
                    userSet = candidateUserMap.get(candidateKey);
                }
                long e2 = System.currentTimeMillis();
                r2 += (e2 - s2);

                long s3 = System.currentTimeMillis();
                // The permission check uses the cached candidate set of the current node and must
                // pass before any previous task is loaded.
                if (userSet != null && userSet.contains(userId)) {

                    String previousTaskId = currentTask.getPreviousTaskId();
                    if (previousTaskId != null) {
                        taskList = bpmnActRuTaskDaoSimple.queryTaskById(previousTaskId);
                        if (taskList == null || taskList.size() < 1) {
                            System.out.println("找不到previous节点");
                        } else {
                            previousTask = taskList.get(0);

                            if (!BpmnResultUtil.isReturn(previousTask.getDeleteReason())) {
                                // Normal case: the previous task becomes the destination when
                                // checkReturnCondition accepts the current and previous tasks; no
                                // user is passed.
                                if (BpmnResultUtil.checkReturnCondition(currentTask, previousTask)) {
                                    destinationTask = previousTask;
                                    isReturn = false;
                                }
                            } else {
                                // After an earlier return, the earlier completed task for this
                                // node is taken as the destination without a user match, unlike
                                // the revoke path.
                                map = new HashMap();
                                map.put("businessKey", currentTask.getBusinesskey());
                                map.put("taskDefKey", currentTask.getTaskDefinitionKey());
                                taskList = bpmnActRuTaskDaoSimple.queryPrevTaskOfComplete(map);

                                if ((taskList != null) && (taskList.size() >= 1)) {
                                    BpmnSimpleTask tempTask = taskList.get(0);
                                    destinationTask = tempTask;
                                    isReturn = false;
                                } else {
                                    System.out.println("找不到以前的完成节点");
                                }
                            }
                            if (destinationTask != null) {
                                // The returnable flag is read for the current node, not the
                                // destination, so a node set as non-returnable can never send work
                                // back.
                                bpmnTaskExtend.setProcessDefinitionId(currentTask.getProcessDefinitionId());
                                bpmnTaskExtend.setTaskKey(currentTask.getTaskDefinitionKey());
                                bpmnTaskExtend =
                                        bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                                if (!bpmnTaskExtend.isToBeReturned()) {
                                    System.out.println("当前节点不可回退");
                                    isReturn = true;
                                    destinationTask = null;
                                }
                            }
                        }
                    } else {
                        System.out.println("没有previous节点");
                    }
                } else {
                    System.out.println("当前用户没有权限");
                }

                long e3 = System.currentTimeMillis();
                r3 += (e3 - s3);
            }

            // Final eligibility check on the destination; failure keeps isReturn true and records
            // BPM_00016.
            if (destinationTask != null && !BpmnResultUtil.canReturnForReturn(destinationTask)) {
                isReturn = true;
                System.out.println("returnTask为null或不是任务节点,不能回退");
            }

            long s4 = System.currentTimeMillis();
            if (!isReturn) {
                destinationKey = destinationTask.getTaskDefinitionKey() + "-" + destinationTask.getProcessDefinitionId();
                // The comment from the payload is stored on the current task, which batchComplete
                // then completes and copies forward.
                currentTask.setMessage(message);
                description = destinationTask.getDescription();
                addBpmnBatchTaskMap(bpmnBatchTaskMap, currentTask, endTask, destinationKey, userId, bpmnType,
                        description);

                bpmnBatchCompleteResult.setTicketId(ticketId);
                bpmnBatchCompleteResult.setSuccess(true);
                bpmnBatchCompleteResult.setCode("流程实例退回成功");
                bpmnBatchCompleteResult.setTaskKey(destinationTask.getTaskDefinitionKey());
                String previousAssignee = getPrevTaskAssignee(destinationTask.getPreviousTaskId());
                bpmnBatchCompleteResult.setPrevHiTaskUserId(previousAssignee);
                bpmnBatchCompleteResult.setDescription(destinationTask.getDescription());
            } else {
                bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                if (ticketId != null && !"".equals(ticketId)) {
                    bpmnBatchCompleteResult.setTicketId(ticketId);
                }
                bpmnBatchCompleteResult.setSuccess(false);
                bpmnBatchCompleteResult.setCode("BPM_00016");
                bpmnBatchCompleteResult.setMessage("流程实例无退回权限");
            }
            resultList.add(bpmnBatchCompleteResult);
            long e4 = System.currentTimeMillis();
            r4 += (e4 - s4);

        }
        Set<String> keySet = bpmnBatchTaskMap.keySet();
        Iterator iterator = keySet.iterator();
        String operationType;
        // Flushing mirrors the revoke path; the operation type becomes both the delete reason of
        // old tasks and the create reason of new ones.
        operationType = "returned";
        while (iterator.hasNext()) {
            String tempReturnKey = (String) iterator.next();
            String taskKey = tempReturnKey.split("-")[0];
            BpmnBatchTask bpmnBatchTask = bpmnBatchTaskMap.get(tempReturnKey);
            bpmnBatchTask.setDestinationTaskDefKey(taskKey);
            batchComplete(bpmnBatchTask, operationType);
        }

        System.out.println("=================================");
        System.out.println("查询代办耗时：" + r1 + "毫秒!");
        System.out.println("校验用户权限耗时：" + r2 + "毫秒!");
        System.out.println("查询回退节点耗时：" + r3 + "毫秒!");
        System.out.println("获得前一任务耗时：" + r4 + "毫秒!");
        System.out.println("参数校验耗时：" + r5 + "毫秒!");
        System.out.println("=====");
        pr.setResult(resultList);
        pr.setSuccess(true);
        pr.setCode("流程实例退回成功");
        return pr;
    }

    /**
     * 删除流程实例及其任务
     */
    @Override
    public ProcessResult<String> deleteBpmnProcess(BpmnExecutionInfo bpmnExecutionInfo) {
        // Checks that an instance exists for the ticket and type, then deletes its tasks and the
        // instance. Delete counts are not inspected, so success only means an instance was found.
        ProcessResult<String> pr = new ProcessResult<String>();
        Map<String, Object> instanceMap = new HashMap<String, Object>();
        instanceMap.put("businessKey", bpmnExecutionInfo.getTicketId());
        instanceMap.put("bpmnType", bpmnExecutionInfo.getBpmnType());
        List<BpmnSimpleProcessInstance> list = bpmnActRuExecutionDaoSimple.queryBpmnSimplePiByTicketIdAndBpmnType(
                instanceMap);
        if (list != null && list.size() > 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            // The delete statements take the type under the key "proCdefCategory", not "bpmnType"
            // as in the lookup map above.
            map.put("proCdefCategory", bpmnExecutionInfo.getBpmnType());
            map.put("businessKey", bpmnExecutionInfo.getTicketId());
            //先删任务，再删实例
            bpmnActRuTaskDaoSimple.deleteBpmnProcessTask(map);
            bpmnActRuExecutionDaoSimple.deleteBpmnProcessProc(map);
            pr.setSuccess(true);
        } else {
            pr.setSuccess(false);
            pr.setMessage("删除流程实例失败：无对应流程实例");
            pr.setCode("BPM_00013");
        }
        return pr;
    }

    /**
     * Returns null when the id matches no row; otherwise returns the first matching task's
     * assignee.
     */
    private String getPrevTaskAssignee(String taskId) {
        String assignee = null;
        List<BpmnSimpleTask> taskList = bpmnActRuTaskDaoSimple.queryTaskById(taskId);
        if (taskList != null && taskList.size() >= 1) {
            BpmnSimpleTask previousTask = taskList.get(0);
            assignee = previousTask.getAssignee();
        }
        return assignee;
    }

    /**
     * Starts both lists empty so addBpmnBatchTaskMap can append without null checks. The
     * description given here is the one every task in the group is created with.
     */
    private BpmnBatchTask createBpmnBatchTask(String userId, String bpmnType, String description) {
        BpmnBatchTask bpmnBatchTask = new BpmnBatchTask();
        bpmnBatchTask.setUserId(userId);
        List<BpmnSimpleTask> currentTaskList = new ArrayList<BpmnSimpleTask>();
        bpmnBatchTask.setCurrentTaskList(currentTaskList);
        List<BpmnSimpleTask> endTaskList = new ArrayList<BpmnSimpleTask>();
        bpmnBatchTask.setEndTaskList(endTaskList);
        bpmnBatchTask.setBpmnType(bpmnType);
        bpmnBatchTask.setDescription(description);
        return bpmnBatchTask;
    }

    private void addBpmnBatchTaskMap(Map<String, BpmnBatchTask> bpmnBatchTaskMap,
                                     BpmnSimpleTask currentTask,
                                     BpmnSimpleTask endTask,
                                     String destinationKey,
                                     String userId,
                                     String bpmnType,
                                     String description) {

        // Only the first ticket for a key creates the group, so its userId, type and description
        // stand for the whole group; later tickets only append.
        if (!bpmnBatchTaskMap.containsKey(destinationKey)) {
            BpmnBatchTask bpmnBatchTask = createBpmnBatchTask(userId, bpmnType, description);
            bpmnBatchTaskMap.put(destinationKey, bpmnBatchTask);
        }
        // Current and end lists grow together, one entry each per call, keeping them index-aligned
        // even when endTask is null.
        bpmnBatchTaskMap.get(destinationKey).getCurrentTaskList().add(currentTask);

        bpmnBatchTaskMap.get(destinationKey).getEndTaskList().add(endTask);

    }

    /**
     * Two ordered steps per group. First the queued waiting tasks are completed with the operation
     * type as delete reason. Then a new task at taskDefKey is inserted from each of them with the
     * same value as create reason.
     */
    private void batchComplete(BpmnBatchTask bpmnBatchTask, String operationType) {
        long r1 = 0, r3 = 0, r1_1 = 0, r3_1 = 0;

        BatchRecordResult batchRecordResult;
        // Row limit per batched statement, passed to both service calls.
        int maxNum = 256;
        String taskDefKey = bpmnBatchTask.getDestinationTaskDefKey();
        // Passed as 0 to the insert call, which is how this path creates its tasks.
        int hasTaskCandidate = 0;
        String deleteReason;
        String createReason;
        deleteReason = operationType;
        String userId = bpmnBatchTask.getUserId();
        List<BpmnSimpleTask> oldWaitingTaskList = bpmnBatchTask.getCurrentTaskList();
        batchRecordResult =
                bpmnSimpleTaskService.batchCompleteWaitingTask(userId, oldWaitingTaskList, deleteReason, maxNum);
        r1 = batchRecordResult.getTimeSpend();
        r1_1 = batchRecordResult.getNumberOfRecords();

        createReason = operationType;
        hasTaskCandidate = 0;
        String bpmnType = bpmnBatchTask.getBpmnType();
        List<BpmnSimpleTask> currentTaskList = bpmnBatchTask.getCurrentTaskList();
        String description = bpmnBatchTask.getDescription();
        batchRecordResult =
                bpmnSimpleTaskService.batchInsertNextTaskWithPrevTask(bpmnType, currentTaskList,
                        hasTaskCandidate, createReason, taskDefKey, description, maxNum);
        r3 = batchRecordResult.getTimeSpend();
        r3_1 = batchRecordResult.getNumberOfRecords();

        System.out.println("=================================");
        System.out.println("=====");
        System.out.println("u运行时任务耗时：" + r1 + "毫秒!" + "+++数量：" + r1_1);
        System.out.println("c运行时任务耗时：" + r3 + "毫秒!" + "+++数量：" + r3_1);
        System.out.println("=====");
    }


    /**
     * Inserts waiting tasks from the last finished tasks, deletes the end-task rows, then resets
     * each affected instance to status 0 with no end time. The three writes each run in batches
     * capped by maxNum.
     */
    private void batchCompleteRevokePretend(BpmnBatchTask bpmnBatchTask, String operationType) {
        long r1 = 0, r2 = 0, r3 = 0, r1_1 = 0, r2_1 = 0, r3_1 = 0;

        BatchRecordResult batchRecordResult;
        int maxNum = 256;// 一次插入、删除、更新的最大数量
        String taskDefKey = bpmnBatchTask.getDestinationTaskDefKey();
        String createReason = operationType;
        int hasTaskCandidate = 0;

        String bpmnType = bpmnBatchTask.getBpmnType();
        List<BpmnSimpleTask> currentTaskList = bpmnBatchTask.getCurrentTaskList();
        List<BpmnSimpleTask> endTaskList = bpmnBatchTask.getEndTaskList();
        String description = bpmnBatchTask.getDescription();

        // Creates new waiting tasks from the given tasks themselves (WithCurrentTask), not from
        // their predecessors.
        batchRecordResult = bpmnSimpleTaskService.batchInsertNextTaskWithCurrentTask(bpmnType,
                currentTaskList, hasTaskCandidate, createReason, taskDefKey, description, maxNum);
        r1 = batchRecordResult.getTimeSpend();
        r1_1 = batchRecordResult.getNumberOfRecords();

        // Removes the end-task rows collected alongside the current tasks. These are real rows
        // here, unlike the nulls the revoke and return paths add.
        batchRecordResult = bpmnSimpleTaskService.batchDeleteTask(endTaskList, maxNum);
        r2 = batchRecordResult.getTimeSpend();
        r2_1 = batchRecordResult.getNumberOfRecords();

        //update instance
        int procStatus = 0;
        // A set of maps removes duplicates by content. Two reopened tasks of the same instance
        // give equal maps (same id, status 0, null endTime), so that instance is updated once.
        Set<Map<String, Object>> sourceMapSet = new HashSet();
        List<List<Map<String, Object>>> targetCollection =
                new ArrayList<List<Map<String, Object>>>();
        for (BpmnSimpleTask bpmnSimpleTask : currentTaskList) {
            Map<String, Object> map = new HashMap();
            map.put("id", bpmnSimpleTask.getProcessInstanceId());
            map.put("procStatus", procStatus);
            // The null endTime, together with status 0, makes the instance look running to queries
            // that filter on procStatus 0.
            map.put("endTime", null);
            sourceMapSet.add(map);
        }
        // Splits the set into sub-lists in targetCollection, bounded by maxNum; each sub-list goes
        // to one batch update call in the loop below.
        CollectionCapacityUtil.setCollectionCapacitySet(maxNum, sourceMapSet, targetCollection);

        for (List<Map<String, Object>> list : targetCollection) {
            long s3 = System.currentTimeMillis();
            r3_1 += bpmnActRuExecutionDaoSimple.batchUpdateRuExecutionByPiId(list);
            long e3 = System.currentTimeMillis();
            r3 += (e3 - s3);
        }

        System.out.println("=================================");
        System.out.println("=====");
        System.out.println("c运行时任务耗时：" + r1 + "毫秒!" + "+++数量：" + r1_1);
        System.out.println("d结束任务耗时：" + r2 + "毫秒!" + "+++数量：" + r2_1);
        System.out.println("u修改实例耗时：" + r3 + "毫秒!" + "+++数量：" + r3_1);
        System.out.println("=====");
    }

    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> oneStepComplete(BpmnExecutionInfo bpmnExecutionInfo)
            throws BpmnException {
        // Finishes the ticket's current step in one call. If no waiting task exists, it first
        // creates the instance through the information-desk service and then requires exactly one
        // waiting task. Exactly one waiting task is completed by completeOneStep; several give
        // BPM_00040.
        String ticketId = bpmnExecutionInfo.getTicketId();
        String currentUserId = bpmnExecutionInfo.getUserId();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String variable = bpmnExecutionInfo.getVariable();
        String processDefinitionId = null;
        boolean success = true;
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        ProcessResult<List<BpmnBatchCompleteResult>> pr = null;
        ProcessDefinitionEntity processDefinitionEntity = null;
        try {
            // A BpmnException from the definition lookup becomes a failed result carrying its code
            // and message instead of propagating.
            processDefinitionEntity = bpmnTemplateDefSimpleService.retrieveProcessDefinitionEntity(bpmnType);
        } catch (BpmnException e) {
            success = false;
            pr = BpmnResultUtil.createProcessResult(e.getCode(), e.getMessage(), success, resultList);
            return pr;
        }

        if (processDefinitionEntity != null) {
            processDefinitionId = processDefinitionEntity.getId();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("businessKey", ticketId);
            map.put("bpmnType", bpmnType);

            List<BpmnSimpleTask> list = bpmnActRuTaskDaoSimple.queryWaitingTask(map);
            // Both null and empty mean the ticket has no instance yet, which triggers creation.
            if (list == null || (list != null && list.size() == 0)) {
                ProcessResult<List<BpmnTicket>> newPr = informationDeskServiceSimple.batchCreateBpmnProcessWithNextTask(
                        bpmnExecutionInfo);
                if (newPr.isSuccess()) {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put("businessKey", ticketId);
                    newMap.put("bpmnType", bpmnType);

                    List<BpmnSimpleTask> newList = bpmnActRuTaskDaoSimple.queryWaitingTask(newMap);
                    // Exactly one waiting task must exist after creation. Zero or several give
                    // BPM_00040.
                    if (newList != null && newList.size() == 1) {
                        BpmnSimpleTask task = newList.get(0);
                        pr = completeOneStep(ticketId, currentUserId, processDefinitionId, task, variable);
                    } else {
                        System.out.println("创建新的流程实例之后，有多个代办");
                        success = false;
                        pr = BpmnResultUtil.createProcessResult("BPM_00040",
                                "没有查到流程选项", success, resultList);
                    }
                } else {
                    System.out.println("创建新的流程实例失败");
                    pr = BpmnResultUtil.createProcessResult(newPr.getCode(), newPr.getMessage(), false, resultList);
                }
                return pr;
            } else if (list.size() == 1) {
                BpmnSimpleTask task = list.get(0);
                pr = completeOneStep(ticketId, currentUserId, processDefinitionId, task, variable);
            } else {
                System.out.println("有多个代办");
                success = false;
                pr = BpmnResultUtil.createProcessResult("BPM_00040", "没有查到流程选项",
                        success, resultList);
            }
        } else {
            // A null entity means no deployed template for this type, reported as BPM_00029.
            success = false;
            pr = BpmnResultUtil.createProcessResult("BPM_00029",
                    "流程类型无部署的流程模板", success, resultList);
        }

        return pr;
    }

    private ProcessResult<List<BpmnBatchCompleteResult>> completeOneStep(String ticketId,
                                                                         String currentUserId,
                                                                         String processDefinitionId,
                                                                         BpmnSimpleTask task,
                                                                         String variable) {
        // Completion uses "completed" as both the delete reason of the current task and the create
        // reason of the next ones.
        String createReason = "completed";
        String deleteReason = "completed";
        boolean hasSubprocess = false;
        ProcessResult<List<BpmnBatchCompleteResult>> pr = null;

        // The same list object is handed to retrieveDefaultNode and then to completeTaskList, so
        // whatever the first call places in it drives the second.
        List<String> defaultNodeList = new ArrayList();

        String message = BpmnCollectionUtil.retrieveCommentFromVariableMap(variable);

        String taskDefinitionKey = task.getTaskDefinitionKey();
        Set<String> userSet = candidateUsersService.getCandidateUserFromUserandGroup(ticketId, hasSubprocess,
                processDefinitionId,
                taskDefinitionKey);
        // Only candidates of the current node may complete it. Otherwise the result is BPM_00032
        // and the message variable is overwritten with the refusal text.
        if (userSet != null && userSet.contains(currentUserId)) {
            ProcessResult<List<BpmnBatchCompleteResult>> taskListResult =
                    bpmnTemplateDefSimpleService.retrieveDefaultNode(processEngine,
                            processDefinitionId,
                            task.getTaskDefinitionKey(), ticketId, defaultNodeList);
            // A failed default-node lookup is returned unchanged, and no task is completed.
            if (!taskListResult.isSuccess()) {
                return taskListResult;
            }
            String processInstanceId = task.getProcessInstanceId();
            pr = bpmnSimpleTaskService.completeTaskList(defaultNodeList, ticketId, currentUserId, createReason,
                    deleteReason, message, processDefinitionId, processInstanceId);
        } else {
            boolean success = false;
            String code = "BPM_00032";
            message = "该用户不是此任务的候选人 ";
            System.out.println("用户：" + currentUserId + " 没有权限");
            // The failure result carries a null list here, whereas the caller's failures carry an
            // empty list.
            List<BpmnBatchCompleteResult> resultList = null;
            pr = BpmnResultUtil.createProcessResult(code, message, success, resultList);

        }

        return pr;
    }

    /**
     * 批量删除流程实例
     * 根据bpmnType和ticketId，删除流程实例及其任务
     */
    @Override
    public ProcessResult<List<BpmnBatchCompleteResult>> batchDeleteBpmnProcess(
            BpmnExecutionInfo bpmnExecutionInfo) {

        // Collects runtime task ids and instance ids for every ticket, chunking them at 1000
        // instances. Each chunk then has its tasks deleted before its instances. Per-ticket
        // success only says whether any rows were found.
        long s4 = System.currentTimeMillis();
        ProcessResult<List<BpmnBatchCompleteResult>> pr =
                new ProcessResult<List<BpmnBatchCompleteResult>>();
        List<BpmnBatchCompleteResult> resultList = new ArrayList<BpmnBatchCompleteResult>();
        List<Map<String, Object>> ruTaskIds = new ArrayList();
        List<Map<String, Object>> instanceIds = new ArrayList();
        List<Map<String, List<Map<String, Object>>>> tempList =
                new ArrayList<Map<String, List<Map<String, Object>>>>();
        String bpmnType = bpmnExecutionInfo.getBpmnType();
        String ticketIds = bpmnExecutionInfo.getTicketId();

        String[] ticketIdsArr = ticketIds.split(",");
        RepositoryService repositoryService = processEngine.getRepositoryService();
        ActivitiHelper activitiHelper = new ActivitiHelper();
        ProcessDefinitionQuery processDefinitionQueryByCategory =
                repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQueryByCategory, bpmnTemplateDefDao);
        if (processDefinitionQueryByCategory.count() < 1) {
            pr.setCode("BPM_00060");
            pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
            pr.setSuccess(false);
            return pr;
        }
        long e4 = System.currentTimeMillis();
        System.out.println("初始化耗时： " + (e4 - s4) + " 毫秒！");
        long s1 = System.currentTimeMillis();
        for (String ticketId : ticketIdsArr) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("ticketId", ticketId);
            map.put("bpmnType", bpmnType);
            // Every task row of the ticket is fetched, not only waiting ones, so all of its
            // runtime tasks are deleted.
            List<BpmnSimpleTask> taskList =
                    bpmnActRuTaskDaoSimple.queryAllNodesByTicketIdAndBpmnType(map);

            if (taskList != null && taskList.size() > 0) {
                BpmnBatchCompleteResult successResult = new BpmnBatchCompleteResult();
                successResult.setTicketId(ticketId);
                successResult.setSuccess(true);
                resultList.add(successResult);

                for (BpmnSimpleTask bpmnSimpleTask : taskList) {
                    ruTaskIds.add(buildMapForTask(bpmnSimpleTask.getId()));
                }
                // The instance id comes from the first task row; all rows of one ticket are
                // expected to share it.
                instanceIds.add(buildMapForTask(taskList.get(0).getProcessInstanceId()));

            } else {
                BpmnBatchCompleteResult failResult = new BpmnBatchCompleteResult();
                failResult.setTicketId(ticketId);
                failResult.setSuccess(false);
                resultList.add(failResult);
            }
            // A chunk closes when it holds 1000 instances or when the current ticket equals the
            // last array element. For example, 2500 found tickets give chunks of 1000, 1000 and
            // 500, while task lists per chunk are unbounded.
            if (instanceIds.size() == 1000 || ticketId.equals(ticketIdsArr[ticketIdsArr.length - 1])) {
                Map<String, List<Map<String, Object>>> tempMap =
                        new HashMap<String, List<Map<String, Object>>>();
                // The key spelling "intanceId" must match the read below, or the instance list
                // would come back null and be skipped.
                tempMap.put("intanceId", instanceIds);
                tempMap.put("taskId", ruTaskIds);
                tempList.add(tempMap);
                ruTaskIds = new ArrayList();
                instanceIds = new ArrayList();
            }
        }
        long e1 = System.currentTimeMillis();
        System.out.println("查询耗时： " + (e1 - s1) + " 毫秒！");

        long r2 = 0, r3 = 0;
        for (Map<String, List<Map<String, Object>>> tempMap : tempList) {
            List<Map<String, Object>> instanceSet = tempMap.get("intanceId");
            List<Map<String, Object>> taskSet = tempMap.get("taskId");
            long s2 = System.currentTimeMillis();
            // Chunks can be empty, for example when the last ticket found nothing, so both deletes
            // are guarded by size checks.
            if (taskSet != null && taskSet.size() > 0) {
                bpmnActRuTaskDaoSimple.batchDeleteRuTaskByTaskId(taskSet);
            }
            long e2 = System.currentTimeMillis();
            r2 += (e2 - s2);

            long s3 = System.currentTimeMillis();
            if (instanceSet != null && instanceSet.size() > 0) {
                bpmnActRuExecutionDaoSimple.batchDeleteRuExecutionByTaskId(instanceSet);
            }
            long e3 = System.currentTimeMillis();
            r3 += (e3 - s3);
        }
        System.out.println("删除任务耗时： " + r2 + " 毫秒！");
        System.out.println("删除实例耗时： " + r3 + " 毫秒！");

        pr.setResult(resultList);
        // Success is set regardless of how many tickets had rows; callers must inspect the result
        // list.
        pr.setSuccess(true);
        return pr;
    }

    /**
     * Single-entry map {"id": value}, used for both task ids and instance ids in the batch delete
     * statements.
     */
    private Map<String, Object> buildMapForTask(String taskId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", taskId);
        return map;
    }

    private ProcessResult<List<BpmnBatchCompleteResult>> validateParam(String userId,
                                                                       String bpmnType,
                                                                       String ticketIds) {
        ProcessResult<List<BpmnBatchCompleteResult>> pr =
                new ProcessResult<List<BpmnBatchCompleteResult>>();
        // Checks run in order userId, bpmnType, ticketIds, and only the first failure is reported.
        // The literal text "null" counts as empty, like null or "".
        if (userId == null || userId.length() < 1 || userId.equals("null")) {
            pr.setCode("BPM_0004");
            pr.setMessage("参数userId为空");
            pr.setSuccess(false);
        } else {
            if (bpmnType == null || bpmnType.length() < 1 || bpmnType.equals("null")) {
                pr.setCode("BPM_0005");
                pr.setMessage("参数bpmnType为空");
                pr.setSuccess(false);
            } else {
                if (ticketIds == null || ticketIds.length() < 1 ||
                        ticketIds.equals("null")) {
                    pr.setCode("BPM_0007");
                    pr.setMessage("批量处理工单号为空");
                    pr.setSuccess(false);
                } else {
                    pr.setSuccess(true);
                }
            }

        }
        return pr;
    }

    private void printLog() {
        String clazz = this.getClass().getName();
        // Index 0 is getStackTrace itself and 1 is printLog, so index 2 names the method that
        // called printLog.
        String method = Thread.currentThread().getStackTrace()[2].getMethodName();

        System.out.println("不支持的操作，一般是由于调用了简版不支持的操作引起的。");
        System.out.println("调用类名: " + clazz + "调用方法名：" + method);
    }

}
