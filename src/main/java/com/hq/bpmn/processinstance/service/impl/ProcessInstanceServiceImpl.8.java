package com.hq.bpmn.processinstance.service.impl;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.unify.bean.BpmnProcessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.activiti.engine.HistoryService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.identity.UserQuery;
import org.activiti.engine.impl.bpmn.behavior.ExclusiveGatewayActivityBehavior;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Assigns candidate users and groups to the tasks that exist after a process instance moves to a
 * destination activity. It covers countersign nodes, subprocesses, parallel and inclusive
 * gateways, and the bpmnCandidateGroups / bpmnCandidateUsers overrides.
 */
@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
    /**
     * 日志组件
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessInstanceServiceImpl.class);

    @Autowired
    protected ProcessEngine processEngine;
    @Autowired
    protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
    @Autowired
    BpmnTaskExtendDao bpmnTaskExtendDao;

    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    private CandidateUsersService candidateUsersService;
    /**
     * Steps run in a fixed order. The countersign step, the non-multi-instance subprocess end step
     * and a missing current task each return early, skipping everything after them.
     */
    @Override
    public void executionPostAction(BpmnProcess bpmnProcess, ActivityImpl destinationActivityImpl, TaskService taskService, String ticketId, String bpmnType, String currentUserId, String hiTaskDefinitionKey) {
        RuntimeService runtimeService = processEngine.getRuntimeService();
        HistoryService historyService = processEngine.getHistoryService();

        List<Task> tasksTmp = taskService.createTaskQuery().processInstanceId(bpmnProcess.getProcessInstanceId()).orderByTaskCreateTime().desc().list();
        // tasks is the same list object as tasksTmp, so every removeAll below also changes
        // tasksTmp. Entries are ordered newest-created first, and that order decides which task
        // gets which list entry by index.
        List<Task> tasks = tasksTmp;

        Task currentTask = null;
        List<String> taskKeys = new ArrayList();
        String variableName = "lastInstanceExceIdAndOtherTaskIds";

        // 目标节点是子流程时，只保留子流程内部节点的任务
        if (null != destinationActivityImpl && destinationActivityImpl.getId().startsWith("subprocess") && destinationActivityImpl.getActivities() != null) {
            for (ActivityImpl taskActivityImpl : destinationActivityImpl.getActivities()) {
                taskKeys.add(taskActivityImpl.getId());
            }

            List<Task> taskListTemp = new ArrayList<Task>();
            for (Task task : tasks) {
                if (!taskKeys.contains(task.getTaskDefinitionKey())) {
                    taskListTemp.add(task);
                }
            }
            if (taskListTemp.size() > 0) {
                tasks.removeAll(taskListTemp);
            }
        }

        //多实例会签节点的处理人处理
        if (tasks != null && tasks.size() > 0) {
            // Being first in the newest-first order, this is the most recently created task of the
            // instance.
            Task countersignTask = tasks.get(0);
            //多实例会签任务变量处理
            Object variable = runtimeService.getVariable(countersignTask.getProcessInstanceId(), "countersignVariable");
            if (null != variable) {
                String message = variable.toString();
                taskService.setVariableLocal(countersignTask.getId(), "countersignVariable", message);
                runtimeService.removeVariable(countersignTask.getProcessInstanceId(), "countersignVariable");
            }


            if (countersignTask.getTaskDefinitionKey().startsWith("countersign")) {
                runtimeService.removeVariable(countersignTask.getExecutionId(), "bpmnTransitionId");
                runtimeService.removeVariable(countersignTask.getExecutionId(), "bpmnCandidateGroups");
                runtimeService.removeVariable(countersignTask.getExecutionId(), "bpmnCandidateUsers");
                if (hiTaskDefinitionKey != null) {// 会签根据会签节点id_countersignList设置的会签成员处理
                    // Requires destinationActivityImpl and its parent to be non-null. The parent
                    // must contain the countersign activity, and that activity must carry a
                    // multiInstance property.
                    ActivityImpl countersignActivity = destinationActivityImpl.getParent().findActivity(countersignTask.getTaskDefinitionKey());
                    boolean isSequential = countersignActivity.getProperty("multiInstance").equals("sequential");
                    // For a node "countersign1" this reads the variable
                    // "countersign1_countersignList".
                    String tempKey = new StringBuilder().append(countersignTask.getTaskDefinitionKey()).append("_").append("countersignList").toString();
                    List<String> userListOrGroup = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), tempKey);
                    if (isSequential) {// 顺序会签
                        // The list is sorted in place, and the next member is the entry at the
                        // completed-instance count. For example, after 2 completions it is the
                        // third entry in sorted order, so the count must stay below the list size.
                        int completeCounter = (int) runtimeService.getVariable(countersignTask.getExecutionId(), "nrOfCompletedInstances");
                        if (userListOrGroup != null && userListOrGroup.size() > 0) {
                            Collections.sort(userListOrGroup);
                            if (userListOrGroup.get(completeCounter).startsWith("group:")) {
                                // An entry "group:abc" becomes candidate group "abc", the text
                                // after the first colon; any other entry is taken as a user id.
                                String groupId = userListOrGroup.get(completeCounter).substring(userListOrGroup.get(completeCounter).indexOf(":") + 1);
                                taskService.addCandidateGroup(countersignTask.getId(), groupId);
                            } else {
                                taskService.addCandidateUser(countersignTask.getId(), userListOrGroup.get(completeCounter));
                            }
                        }
                    } else {
                        // 并行会签
                        if (!hiTaskDefinitionKey.startsWith("countersign") || !countersignTask.getTaskDefinitionKey().equals(hiTaskDefinitionKey)) {
                            // Task i gets entry i, so there must be no more tasks than entries;
                            // the newest task gets the first entry.
                            if (userListOrGroup != null && userListOrGroup.size() > 0 && tasks.size() <= userListOrGroup.size()) {
                                for (int i = 0; i < tasks.size(); i++) {
                                    Task task = tasks.get(i);
                                    if (userListOrGroup.get(i).startsWith("group:")) {
                                        taskService.addCandidateGroup(task.getId(), userListOrGroup.get(i).substring(userListOrGroup.get(i).indexOf(":") + 1));
                                    } else {
                                        taskService.addCandidateUser(task.getId(), userListOrGroup.get(i));
                                    }
                                }
                            }
                        }


                    }
                }
                // Every countersign task ends the method here, whether or not hiTaskDefinitionKey
                // is set. None of the subprocess, gateway or override handling below applies to
                // it.
                return;
            }
        }
        // 多实例会签任务处理人处理结束

        for (Task task : tasks) {
            // The loop stops at the first task, newest first, that has the destination's key or
            // runs on the root execution (execution id equals process instance id). An exclusive
            // gateway destination takes the very first task. From here on, destinationActivityImpl
            // must be non-null.
            if (task.getTaskDefinitionKey().equals(destinationActivityImpl.getId())) {
                currentTask = task;
                break;
            } else if (destinationActivityImpl.getActivityBehavior() instanceof ExclusiveGatewayActivityBehavior) {
                currentTask = task;
                break;
            } else {
                if (task.getExecutionId().equals(task.getProcessInstanceId())) {
                    currentTask = task;
                    break;
                }
            }
        }


        // 子流程任务分配处理
        // 子流程结束节点之后的任务添加处理人
        boolean isCompleteSubprocessMultiInstance = true;

        // Matches an end event directly inside a subprocess: its id contains "endevent" and its
        // parent's id starts with "subprocess".
        if (destinationActivityImpl.getId().contains("endevent") && destinationActivityImpl.getParent() != null && destinationActivityImpl.getParent().getId().startsWith("subprocess")) {

            ActivityImpl parentActivity = destinationActivityImpl.getParentActivity();
            for (Task task : tasks) {
                // Unboxing a missing nrOfCompletedInstances or nrOfInstances throws, so a task
                // outside a multi-instance subprocess lands in the catch block, which is the
                // non-multi-instance path. Any other failure in this block also lands there, such
                // as a missing task extend row or processor JSON that cannot be read.
                try {
                    int completeCounter = (int) runtimeService.getVariable(task.getExecutionId(), "nrOfCompletedInstances");
                    int instanceOfNumbers = (int) runtimeService.getVariable(task.getExecutionId(), "nrOfInstances");

                    // 子流程为顺序的多实例
                    if (parentActivity.getProperty("multiInstance").equals("sequential")) {
                        // 子流程的多实例处理
                        int completeCounter1 = (int) runtimeService.getVariable(task.getExecutionId(), "nrOfCompletedInstances");
                        // For parent "subprocess2" this reads "subprocess2_subProcessList".
                        // Sequential instance n takes entry n, counted by completed instances.
                        List<String> userListOrGroup = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), new StringBuilder().append(parentActivity.getId()).append("_").append("subProcessList").toString());

                        // 获取子流程节点的处理方式
                        String variable = null;
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("processDefinitionId", bpmnProcess.getProcessDefinitionId());
                        map.put("taskKey", destinationActivityImpl.getParent().getId());
                        BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                        String tempProcessor = bpmnTaskExtend.getProcessor();
                        List<BpmnProcessor> bpmnProcessorlist = new ObjectMapper().readValue(tempProcessor, TypeFactory.fromTypeReference(new TypeReference<List<BpmnProcessor>>() {
                        }));
                        // Only the first processor entry decides. Type "1" or "2" treats entries
                        // as groups and "3" as users; any other type falls back to the "group:"
                        // prefix rule.
                        String tempType = bpmnProcessorlist.get(0).getType();
                        if (tempType.equals("2") || tempType.equals("1")) {
                            variable = "isGroup";
                        } else if (tempType.equals("3")) {
                            variable = "isUser";
                        }

                        if (null != userListOrGroup && userListOrGroup.size() > 0 && tasks.size() <= userListOrGroup.size()) {
                            if (variable != null && variable.equals("isUser")) {
                                taskService.addCandidateUser(task.getId(), userListOrGroup.get(completeCounter1));
                            } else if (variable != null && variable.equals("isGroup")) {
                                taskService.addCandidateGroup(task.getId(), userListOrGroup.get(completeCounter1));
                            } else {
                                String groupNext = userListOrGroup.get(completeCounter1);
                                if (groupNext.startsWith("group:")) {
                                    taskService.addCandidateGroup(task.getId(), groupNext.substring(groupNext.indexOf(":") + 1));
                                } else {
                                    taskService.addCandidateUser(task.getId(), groupNext);
                                }

                            }


                        }

                        // 子流程为并行的多实例
                    } else {


                        // 还有未完成的实例
                        if (completeCounter + 1 <= instanceOfNumbers) {
                            String otherTaskIds = "";
                            for (Task task1 : tasks) {
                                if (!task.getId().equals(task1.getId())) {
                                    otherTaskIds += "," + task1.getId();
                                }
                            }
                            // Stores this task's execution id followed by the other task ids, e.g.
                            // "e5,t7,t9".
                            runtimeService.setVariable(task.getProcessInstanceId(), variableName, task.getExecutionId() + otherTaskIds);
                            isCompleteSubprocessMultiInstance = false;
                        }

                        if (isCompleteSubprocessMultiInstance) {
                            String lastInstanceExceIdAndOtherTaskIds = (String) runtimeService.getVariable(task.getProcessInstanceId(), variableName);
                            if (lastInstanceExceIdAndOtherTaskIds == null && "".equals(lastInstanceExceIdAndOtherTaskIds)) {
                                continue;
                            }
                            // Element 0 is the recorded execution id; the remaining elements are
                            // the task ids recorded beside it.
                            String[] split = lastInstanceExceIdAndOtherTaskIds.split(",");
                            List<String> otherTaskIdList = new ArrayList<String>();
                            for (int i = 1; i < split.length; i++) {
                                otherTaskIdList.add(split[i]);
                            }

                            // A task that is not among the recorded ids clears the record and ends
                            // the check for the rest of the loop.
                            if (!otherTaskIdList.contains(task.getId())) {
                                runtimeService.removeVariable(task.getProcessInstanceId(), variableName);
                                isCompleteSubprocessMultiInstance = false;
                                int nrOfCompletedInstances = (int) runtimeService.getVariable(split[0], "nrOfCompletedInstances");
                                int nrOfInstances = (int) runtimeService.getVariable(split[0], "nrOfInstances");

                            }
                        }

                    } // 子流程并行多实例结束
                } catch (Exception e) {
                    boolean toBeAllUser = false;
                    if (null != destinationActivityImpl.getParent()) {
                        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
                        bpmnTaskExtend.setProcessDefinitionId(bpmnProcess.getProcessDefinitionId());
                        bpmnTaskExtend.setTaskKey(destinationActivityImpl.getParent().getId());
                        bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(bpmnTaskExtend);
                        // toBeAllUser comes from the task extend row of the enclosing subprocess
                        // node, not of the task itself.
                        if (null != bpmnTaskExtend && bpmnTaskExtend.isToBeAllUser()) {
                            toBeAllUser = true;
                        }
                    }

                    // 没有多实例
                    boolean hasHistoryUser = false;
                    // Finished tasks come newest end time first, so the first match on the same
                    // key is the latest completion of this node.
                    List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery().processInstanceId(bpmnProcess.getProcessInstanceId()).finished().orderByHistoricTaskInstanceEndTime().desc().list();
                    for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
                        // 当前节点的key和历史的key相等。则将历史记录的办理人添加为当前任务的处理人
                        if (task.getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())) {
                            hasHistoryUser = true;
                            if (toBeAllUser) {
                                String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), null, ticketId, task.getTaskDefinitionKey(), false);
                                // The service result is a comma-separated list of user ids; each
                                // piece becomes a candidate user.
                                for (int i = 0; i < userStr.split(",").length; i++) {
                                    taskService.addCandidateUser(task.getId(), userStr.split(",")[i]);
                                }
                            } else {
                                // Without toBeAllUser, only the assignee of that latest completion
                                // becomes a candidate.
                                taskService.addCandidateUser(task.getId(), historicTaskInstance.getAssignee());
                            }
                            break;
                        }
                    }

                    // When this node has no earlier completion, candidates come from the service
                    // instead.
                    if (!hasHistoryUser) {
                        String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), null, ticketId, task.getTaskDefinitionKey(), false);
                        for (int i = 0; i < userStr.split(",").length; i++) {
                            taskService.addCandidateUser(task.getId(), userStr.split(",")[i]);
                        }
                    }

                    runtimeService.removeVariable(task.getExecutionId(), "isUserOrGroupFlag");
                    // This returns from the whole method after the first task handled here. Later
                    // tasks in the loop, the gateway branches and the current-task candidate setup
                    // below do not run.
                    return;
                }

            }

        }// 子流程添加处理人业务逻辑结束


        // 如果是子流程
        if (destinationActivityImpl.getId().startsWith("subprocess")) {
            List<String> list = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), new StringBuilder().append(destinationActivityImpl.getId()).append("_").append("subProcessList").toString());
            // The text "null" is treated like a missing value in the check below.
            String personnelAllocationTypeKey = (String) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), "freeProcessPersonnelAllocationTypeKey");
            // Entry i goes to task i, newest task first, so the list needs at least as many
            // entries as there are tasks. Otherwise assignment is handed to
            // multiSubProcessAddCandidateUsers.
            if (null != list && list.size() > 0 && tasks.size() <= list.size()) {
                List<String> executionIdSubList = new ArrayList<String>();
                for (int i = 0; i < tasks.size(); i++) {
                    Task task = tasks.get(i);
                    executionIdSubList.add(task.getExecutionId());
                    if (personnelAllocationTypeKey != null && !"".equals(personnelAllocationTypeKey) && !"null".equals(personnelAllocationTypeKey)) {
                        List<String> listTemp = new ArrayList<String>();
                        listTemp.add(list.get(i));
                        // Each entry is resolved on its own, wrapped in a one-element list.
                        List<String> seniorProcessor = candidateUsersService.getSeniorProcessor(listTemp, personnelAllocationTypeKey);
                        if (seniorProcessor != null && seniorProcessor.size() > 0) {
                            for (String candidateUser : seniorProcessor) {
                                taskService.addCandidateUser(task.getId(), candidateUser);
                            }
                        }
                    } else {
                        String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), list.get(i), ticketId, task.getTaskDefinitionKey(), true);
                        String isUserOrGroupFlag = (String) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), "isUserOrGroupFlag");
                        if (!"".equals(userStr) && userStr.length() > 0) {
                            for (int j = 0; j < userStr.split(",").length; j++) {
                                taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
                            }

                            showSubProcessTitle(destinationActivityImpl, bpmnProcess, list, task, list.get(i));

                        } else if (("".equals(userStr) || userStr == null) && ("".equals(isUserOrGroupFlag) || isUserOrGroupFlag == null)) {
                            if (list.get(i).startsWith("group:")) {
                                taskService.addCandidateGroup(task.getId(), list.get(i).substring(list.get(i).indexOf(":") + 1));
                            } else {
                                taskService.addCandidateUser(task.getId(), list.get(i));
                            }

                        } else if ((!"".equals(userStr) && userStr != null || isUserOrGroupFlag != null && !"".equals(isUserOrGroupFlag))) {
                            if (isUserOrGroupFlag.equals("isUser")) {
                                taskService.addCandidateUser(task.getId(), list.get(i));
                                showSubProcessTitle(destinationActivityImpl, bpmnProcess, list, task, list.get(i));
                            } else if (isUserOrGroupFlag.equals("isGroup")) {
                                taskService.addCandidateGroup(task.getId(), list.get(i));
                                showSubProcessTitle(destinationActivityImpl, bpmnProcess, list, task, list.get(i));
                            }
                        }
                    }
                }

                // The execution ids of all assigned tasks are stored locally on the grandparent of
                // the first task's execution. This happens only when both parent levels exist.
                Execution execution = runtimeService.createExecutionQuery().executionId(tasks.get(0).getExecutionId()).singleResult();
                if (execution.getParentId() != null) {
                    Execution executionParent = runtimeService.createExecutionQuery().executionId(execution.getParentId()).singleResult();
                    if (executionParent.getParentId() != null) {
                        runtimeService.setVariableLocal(executionParent.getParentId(), "subProcessExecutionId", executionIdSubList);
                    }
                }

            } else {
                multiSubProcessAddCandidateUsers(ticketId, destinationActivityImpl, tasks, personnelAllocationTypeKey, list, bpmnProcess);

            }
        }

        //如果目标节点是一个并行网关
        if (destinationActivityImpl.getId().startsWith("parallelgateway")) {

            List<String> userListOrGroup1;
            for (Task task : tasks) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("processDefinitionId", task.getProcessDefinitionId());
                map.put("taskKey", task.getTaskDefinitionKey());
                BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                // A task extend row must exist for every task key; the result is added as user
                // ids.
                userListOrGroup1 = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), task.getProcessInstanceId(), bpmnProcess.getTaskId(), ticketId, task.getTaskDefinitionKey(), currentUserId);
                List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());

                // A task without identity links gets every resolved user. With links,
                // addCandidateUser runs once per user and link comparison, so the same user can be
                // added several times.
                if (identityLinksForTask != null && identityLinksForTask.size() > 0) {
                    if (null != userListOrGroup1 && userListOrGroup1.size() > 0) {
                        for (String userId : userListOrGroup1) {
                            for (IdentityLink identityLink : identityLinksForTask) {
                                String userId2 = identityLink.getUserId();
                                if (null != userId && !userId2.equals(userId)) {
                                    taskService.addCandidateUser(task.getId(), userId);
                                }
                                String groupId = identityLink.getGroupId();
                                if (groupId != null) {
                                    UserQuery memberOfGroup = processEngine.getIdentityService().createUserQuery().memberOfGroup(groupId);
                                    List<User> listUserInGroup = memberOfGroup.list();
                                    for (User user : listUserInGroup) {
                                        if (user.getId() != userId) {
                                            taskService.addCandidateUser(task.getId(), userId);
                                        }
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // Here the resolved list must be non-null.
                    for (String userId : userListOrGroup1) {
                        taskService.addCandidateUser(task.getId(), userId);
                    }

                }
            }

        }


        // 如果目标节点是一个包容性网关,

        if (destinationActivityImpl.getId().startsWith("inclusivegateway")) {
            // Each outgoing branch is handled by its destination. Subprocess branches contribute
            // their "<id>_subProcessList" entries, while task branches get candidates at once.
            List<PvmTransition> outgoingTransitions = destinationActivityImpl.getOutgoingTransitions();
            List<String> list = null;// 子流程的处理人
            List<String> userListOrGroup;
            List<Task> tasksCommon = new ArrayList<Task>();// 普通流程节点的任务
            List<Task> tasksSubprocess = new ArrayList<Task>();// 子流程节点的任务

            for (PvmTransition pvmTransition : outgoingTransitions) {
                String destinationActivityImplId = pvmTransition.getDestination().getId();

                // 子流程处理

                if (destinationActivityImplId.startsWith("subprocess")) {
                    List<String> list1 = (List<String>) runtimeService.getVariable(bpmnProcess.getProcessInstanceId(), new StringBuilder().append(destinationActivityImplId).append("_").append("subProcessList").toString());

                    if (null == list || list.size() == 0) {
                        // The first non-empty list is taken, and entries of later subprocess
                        // branches are appended after it in transition order.
                        list = list1;
                    } else {
                        if (list1 != null) {
                            list.addAll(list1);
                        }

                    }
                } else {
                    for (Task task : tasks) {
                        if (task.getTaskDefinitionKey().equals(destinationActivityImplId)) { // 包容网关包含普通任务直接动态添加处理人
                            tasksCommon.add(task);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("processDefinitionId", task.getProcessDefinitionId());
                            map.put("taskKey", task.getTaskDefinitionKey());
                            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
                            userListOrGroup = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), task.getProcessInstanceId(), bpmnProcess.getTaskId(), ticketId, task.getTaskDefinitionKey(), currentUserId);
                            List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());

                            if (identityLinksForTask != null && identityLinksForTask.size() > 0) {
                                if (null != userListOrGroup && userListOrGroup.size() > 0) {
                                    for (String userId : userListOrGroup) {
                                        for (IdentityLink identityLink : identityLinksForTask) {
                                            String userId2 = identityLink.getUserId();
                                            if (null != userId && !userId2.equals(userId)) {
                                                taskService.addCandidateUser(task.getId(), userId);
                                            }
                                            String groupId = identityLink.getGroupId();
                                            if (groupId != null) {
                                                UserQuery memberOfGroup = processEngine.getIdentityService().createUserQuery().memberOfGroup(groupId);
                                                List<User> listUserInGroup = memberOfGroup.list();
                                                for (User user : listUserInGroup) {
                                                    if (user.getId() != userId) {
                                                        taskService.addCandidateUser(task.getId(), userId);
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            } else {
                                for (String userId : userListOrGroup) {
                                    taskService.addCandidateUser(task.getId(), userId);
                                }

                            }
                        }
                    }
                }
            }

            if (null != tasksCommon && tasksCommon.size() > 0) {
                // tasksSubprocess is tasks itself minus the ordinary-branch tasks, so this removal
                // also shrinks tasks and tasksTmp.
                tasks.removeAll(tasksCommon);
                tasksSubprocess = tasks;
            } else {
                tasksSubprocess = tasks;
            }
            // 子流程动态添加处理人
            if (null != list && list.size() > 0 && tasksSubprocess.size() <= list.size()) {
                for (int i = 0; i < tasksSubprocess.size(); i++) {
                    Task task = tasksSubprocess.get(i);
                    String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), task.getId(), list.get(i), ticketId, task.getTaskDefinitionKey(), true);
                    if (!"".equals(userStr) && userStr.length() > 0) {
                        for (int j = 0; j < userStr.split(",").length; j++) {
                            taskService.addCandidateUser(task.getId(), userStr.split(",")[j]);
                        }

                    }
                }
            }
        }


        // Without a current task, the routing variables are cleared on the first execution the
        // query returns, and no candidates change.
        if (currentTask == null) {
            // 没有找到当前任务时，清除第一个执行上的流转变量
            List<Execution> executionList = runtimeService.createExecutionQuery().processInstanceId(bpmnProcess.getProcessInstanceId()).list();
            if (executionList.size() > 0) {
                runtimeService.removeVariable(executionList.get(0).getId(), "bpmnTransitionId");
                runtimeService.removeVariable(executionList.get(0).getId(), "bpmnCandidateGroups");
                runtimeService.removeVariable(executionList.get(0).getId(), "bpmnCandidateUsers");
            }
            return;
        }

        //get taskId from currentTask
        String taskId = currentTask.getId();

        // remove value for no use
        taskService.removeVariable(taskId, "bpmnTransitionId");

        //get bpmnCandidateGroups value
        String candidateGroups = String.valueOf(taskService.getVariable(taskId, "bpmnCandidateGroups"));
        //get bpmnCandidateUsers value
        String candidateUsers = String.valueOf(taskService.getVariable(taskId, "bpmnCandidateUsers"));

        boolean isCandidateGroups = false;
        boolean isCandidateUsers = false;
        if (!"null".equals(candidateGroups) && candidateGroups.length() > 0) {
            taskService.removeVariable(taskId, "bpmnCandidateGroups");
            isCandidateGroups = true;
        }
        if (!"null".equals(candidateUsers) && candidateUsers.length() > 0) {
            taskService.removeVariable(taskId, "bpmnCandidateUsers");
            isCandidateUsers = true;
        }

        // With no override variables, candidates come from the node's task extend configuration.
        if (!isCandidateGroups && !isCandidateUsers) {//normal setting
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("processDefinitionId", currentTask.getProcessDefinitionId());
            map.put("taskKey", currentTask.getTaskDefinitionKey());
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
            List<String> userListOrGroup = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(), bpmnTaskExtend.getProcessorExpression(), currentTask.getProcessInstanceId(), bpmnProcess.getTaskId(), ticketId, currentTask.getTaskDefinitionKey(), currentUserId);


            //add the node processors as candidate users
            if (null != userListOrGroup) {
                for (String userId : userListOrGroup) {
                    taskService.addCandidateUser(taskId, userId);
                }
            }

        } else {//use another candidate setting (priority)
            // Override: every existing group and user link of the task is deleted through the DAO
            // first, so only the listed groups and users remain.
            List<IdentityLink> identityLinkSet = taskService.getIdentityLinksForTask(taskId);


            //delete the existing group and user links of the task through the dao
            int rowNum = -1;
            for (IdentityLink identityLink : identityLinkSet) {
                if (identityLink.getGroupId() != null) {

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("taskId", taskId);
                    param.put("groupId", identityLink.getGroupId());
                    rowNum = bpmnActRuIdentityLinkDao.deleteCandidateGroup(param);
                }
                if (identityLink.getUserId() != null) {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("taskId", taskId);
                    param.put("userId", identityLink.getUserId());
                    rowNum = bpmnActRuIdentityLinkDao.deleteCandidateUser(param);
                }

                this.LOGGER.debug("rowNum:{}", Integer.valueOf(rowNum));
            }

            //add candidate groups to candidate if have any value
            if (isCandidateGroups) {
                // The value is split on commas without trimming: "g1,g2" gives g1 and g2, but "g1,
                // g2" gives " g2".
                String[] candidateGroupArray = candidateGroups.split(",");
                for (String candidateGroup : candidateGroupArray) taskService.addCandidateGroup(taskId, candidateGroup);
            }

            //add candidate users to candidate if have any value
            if (isCandidateUsers) {
                String[] candidateUserArray = candidateUsers.split(",");
                for (String candidateUser : candidateUserArray) taskService.addCandidateUser(taskId, candidateUser);
            }
        }
    }
}
