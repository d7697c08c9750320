package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.common.util.StringUtil;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnTaskButtonExtend;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.ProcessInstanceDto;
import com.hq.bpmn.processinstance.dao.BpmnTaskButtonExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service over the Activiti engine. Every method reports through ProcessResult instead of
 * throwing.
 */
@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

    @Autowired
    protected ProcessEngine processEngine;

    @Autowired
    BpmnTaskExtendDao bpmnTaskExtendDao;

    @Autowired
    protected BpmnTemplateDefDao bpmnTemplateDefDao;

    @Autowired
    BpmnTaskButtonExtendDao bpmnTaskButtonExtendDao;

    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    private CandidateUsersService candidateUsersService;


    @SuppressWarnings("unchecked")
    @Override
    public ProcessResult<List<String>> queryBpmnCustomButtonUsers(String buttonKey, String bpmnType, String userId) {
        ProcessResult<List<String>> result = new ProcessResult<List<String>>();
        RepositoryService repositoryService = processEngine.getRepositoryService();
        String startEventNodeId = "";
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);

        ActivitiHelper activitiHelper = new ActivitiHelper();
        // The helper may narrow the query further, based on the template definitions for this
        // bpmnType.
        processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
        // No definition left after filtering returns code BPM_00060 without looking up a button.
        if (processDefinitionQuery.count() < 1){
            result.setCode("BPM_00060");
            result.setMessage("\u6a21\u677f\u5904\u4e8e\u7981\u7528\u72b6\u6001\u6216\u8be5\u6d41\u7a0b\u7c7b\u578b\u6ca1\u6709\u6d41\u7a0b\u5b9a\u4e49");
            result.setSuccess(false);
            return result;
        }

        // singleResult expects the filter to leave exactly one definition.
        ProcessDefinition pd = processDefinitionQuery.singleResult();
        // Relies on the engine's repository service being RepositoryServiceImpl. Any other
        // implementation fails this cast with ClassCastException.
        RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl) repositoryService;
        BpmnModel bpmnModel = repositoryServiceImpl.getBpmnModel(pd.getId());
        // Only the first process in the model is searched for a start event.
        org.activiti.bpmn.model.Process process = bpmnModel.getProcesses().get(0);
        Collection<FlowElement> flowElements = process.getFlowElements();
        // Picks the first element whose id starts with "startevent", skipping
        // "startevent_userTask", in the collection's iteration order. If none matches, the key
        // stays "" and the button lookup uses an empty task key.
        for (FlowElement flowElement : flowElements) {
            if (flowElement.getId().startsWith("startevent")
                    && !"startevent_userTask".equals(flowElement.getId())) {
                startEventNodeId = flowElement.getId();
                break;
            }
        }

        BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
        bpmnTaskButtonExtend.setProcDefId(pd.getId());
        bpmnTaskButtonExtend.setButtonKey(buttonKey);
        // The button is configured on the start node, so the start event id is its task key.
        bpmnTaskButtonExtend.setTaskKey(startEventNodeId);
        // The extension row is matched on definition id, button key and task key together.
        BpmnTaskButtonExtend taskButtonExtend = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
        String processorStr = taskButtonExtend.getButtonProcessor();//流程发起人处理人
        String processor = "";
        String processorExp = "";
        try {
            // The button processor is a JSON object. A missing "processor" or "processorExp" key
            // leaves that value as "". Appending to "" turns the JSON value into its string form.
            JSONObject jsonObject = JSONObject.fromObject(processorStr);
            if (jsonObject.get("processor") != null) {
                processor += jsonObject.get("processor");
            }
            if (jsonObject.get("processorExp") != null) {
                processorExp += jsonObject.get("processorExp");
            }
            String users = candidateUsersService.getCandidateUserByProcessor(processor, processorExp, "", userId, "", startEventNodeId, "", false);
            // The candidate users come back as one comma-separated string. Here it is split into a
            // list.
            result.setResult(StringUtil.strToList(users, ","));
            result.setSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Return the nodes to which a back button click can return, based on the passed buttonKey and taskId
     */
    @SuppressWarnings("unchecked")
    @Override
    public ProcessResult<List<Map<String, String>>> queryBpmnBackButtonNodes(String buttonKey, String taskId) {
        ProcessResult<List<Map<String, String>>> result = new ProcessResult<List<Map<String, String>>>();
        TaskService taskService = processEngine.getTaskService();
        HistoryService historyService = processEngine.getHistoryService();
        Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
        // Only finished tasks count, in ascending end-time order. Returned nodes therefore follow
        // the order in which each key first finished, not the configured order.
        List<HistoricTaskInstance> historicTasklist = historyService.createHistoricTaskInstanceQuery().processInstanceId(task.getProcessInstanceId()).finished().orderByHistoricTaskInstanceEndTime().asc().list();
        BpmnTaskButtonExtend bpmnTaskButtonExtend = new BpmnTaskButtonExtend();
        bpmnTaskButtonExtend.setProcDefId(task.getProcessDefinitionId());
        bpmnTaskButtonExtend.setButtonKey(buttonKey);
        // The back-button configuration is stored per task node, so it is looked up by the current
        // task's definition key.
        bpmnTaskButtonExtend.setTaskKey(task.getTaskDefinitionKey());//任务节点key

        List<Map<String, String>> nodesList = new ArrayList<Map<String, String>>();
        try {
            BpmnTaskButtonExtend taskButtonExtend = bpmnTaskButtonExtendDao.selectBpmnTaskButtonExtendByButtonKey(bpmnTaskButtonExtend);
            String processNodes = taskButtonExtend.getButtonProcessor();//任务节点返回节点信息
            JSONArray jsonObjBpmn = JSONArray.fromObject(processNodes);
            // An empty array leaves both result and success unset.
            if (jsonObjBpmn.size() > 0) {
                // only the first entry is evaluated
                int i = 0;
                if (i < jsonObjBpmn.size()) {
                    JSONObject jsonObject = JSONObject.fromObject(jsonObjBpmn.get(i));
                    // taskKeys and taskKeyNames are parallel comma lists paired by index. Fewer
                    // names than keys throws inside the try and ends with success false.
                    String taskKeys = jsonObject.getString("taskKeys");
                    String taskKeyNames = jsonObject.getString("taskKeyNames");
                    String taskKey[] = taskKeys.split(",");
                    String taskKeyName[] = taskKeyNames.split(",");
                    List<String> alist = new ArrayList<String>();
                    for (HistoricTaskInstance htask:historicTasklist) {
                        for (int j = 0; j < taskKey.length; j++) {
                            // 返回节点必须在历史节点里才可以回退
                            if (htask.getTaskDefinitionKey().equals(taskKey[j]) && !alist.contains(taskKey[j])) {
                                Map<String, String> nodesMap = new HashMap<String, String>();
                                nodesMap.put("key", taskKey[j]);
                                nodesMap.put("name", taskKeyName[j]);
                                nodesList.add(nodesMap);
                                alist.add(taskKey[j]);
                            }
                        }
                    }
                    result.setResult(nodesList);
                    result.setSuccess(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Obtain the last human task executor according to the current taskKey
     */
    @Override
    public ProcessResult<String> queryHistoryTaskByTaskIdAndTaskKey(String taskId, String taskKey) {
        ProcessResult<String> result = new ProcessResult<String>();
        try {
            HistoryService historyService = processEngine.getHistoryService();

            // An unknown taskId reaches the catch block and returns success false.
            HistoricTaskInstance hTaskInstance = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
            // Sorted by end time descending, so the first task with a matching key is the most
            // recent one.
            List<HistoricTaskInstance> hisTaskInstList = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(hTaskInstance.getProcessInstanceId())
                    .orderByHistoricTaskInstanceEndTime().desc().list();

            // With no matching task the result is "" and success is still true. A matching task
            // may also yield a null assignee.
            String userId = "";
            for (HistoricTaskInstance historicTaskInstance : hisTaskInstList) {
                if (taskKey.equals(historicTaskInstance.getTaskDefinitionKey())) {
                    userId = historicTaskInstance.getAssignee();
                    break;
                }
            }
            result.setResult(userId);
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Get the user and task node information of the current task
     */
    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnCurrntPath(BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<List<BpmnPath>> result = new ProcessResult<List<BpmnPath>>();
        List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
        RepositoryService repositoryService = processEngine.getRepositoryService();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        IdentityService identityService = processEngine.getIdentityService();

        //1 Find the ProcessInstance (singleResult()) corresponding to the bpmnType && businessKey from the activiti engine
        ProcessInstance processInstance = null;
        List<ProcessDefinition> processDefinitionList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
        // A business key is looked up under each definition of the category. The first definition
        // with a running instance wins. Each call replaces the definition-id criterion on the same
        // query, so reusing it is intended.
        for (ProcessDefinition processDefinition : processDefinitionList) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                break;
            }
        }

        //2: Get the task by ProcessInstances id
        if (processInstance != null) {
            List<Task> runTasks = taskService.createTaskQuery().processInstanceId(processInstance.getId()).active().list();
            //3: Get the person information & task node information
            for (Task task : runTasks) {
                List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(task.getId());
                if (null != identityLinksForTask && identityLinksForTask.size() > 0) {
                    for (IdentityLink identityLink : identityLinksForTask) {
                        BpmnPath bpmnPath = new BpmnPath();
                        // An assignee link replaces everything collected so far, including entries
                        // from earlier tasks, and stops scanning this task's other links.
                        if ("assignee".equals(identityLink.getType())) {
                            String userId = identityLink.getUserId();
                            bpmnPath.setTaskKey(task.getTaskDefinitionKey());
                            bpmnPath.setAssignee(userId);
                            User user = identityService.createUserQuery().userId(userId).singleResult();
                            bpmnPath.setAssigneeName(user.getFirstName());
                            bpmnPath.setTaskId(task.getId());
                            // The start time is Date.toString output, not a formatted pattern.
                            bpmnPath.setStartTime(task.getCreateTime().toString());//set the task's creation time
                            bpmnPath.setTaskName(task.getName());
                            // Clearing here means a list with an assigned task holds only that
                            // task's assignee, as long as no later task adds candidates.
                            bpmnPaths.clear();
                            bpmnPaths.add(bpmnPath);
                            break;
                        } else {
                            // Links without a group are treated as candidate users. Candidate
                            // groups are expanded into one path entry per member.
                            String groupId = identityLink.getGroupId();
                            if (groupId != null) {
                                List<User> listUserInGroup = processEngine.getIdentityService().createUserQuery().memberOfGroup(groupId).list();
                                for (User user : listUserInGroup) {
                                    if (user != null) {
                                        bpmnPath = new BpmnPath();
                                        String userId = user.getId();
                                        bpmnPath.setTaskKey(task.getTaskDefinitionKey());
                                        bpmnPath.setAssignee(userId);
                                        bpmnPath.setAssigneeName(user.getFirstName());
                                        bpmnPath.setTaskId(task.getId());
                                        bpmnPath.setStartTime(task.getCreateTime().toString());//set the task's creation time
                                        bpmnPath.setTaskName(task.getName());
                                        bpmnPaths.add(bpmnPath);
                                    }
                                }

                            } else {
                                String userId = identityLink.getUserId();
                                bpmnPath.setTaskKey(task.getTaskDefinitionKey());
                                bpmnPath.setAssignee(userId);
                                User user = identityService.createUserQuery().userId(userId).singleResult();
                                bpmnPath.setAssigneeName(user.getFirstName());
                                bpmnPath.setTaskId(task.getId());
                                bpmnPath.setStartTime(task.getCreateTime().toString());//set the task's creation time
                                bpmnPath.setTaskName(task.getName());
                                bpmnPaths.add(bpmnPath);
                            }
                        }
                    }
                }
            }
        } else {
            result.setSuccess(false);
        }
        result.setResult(bpmnPaths);
        result.setSuccess(true);
        return result;
    }




    @Override
    public ProcessResult<Boolean> queryBpmnEndState(BpmnExecutionInfo bpmnExecutionInfo) {
        ProcessResult<Boolean> pr = new ProcessResult<Boolean>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) processEngine.getRepositoryService();
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
        List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
        HistoryService historyService = processEngine.getHistoryService();
        HistoricProcessInstanceQuery historicProcessInstanceQuery;
        historicProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
        // The first definition holding a historic instance for this ticket decides the answer. A
        // set end time means the instance has ended.
        for (ProcessDefinition processDefinition : processDefinitions) {
            HistoricProcessInstance singleResult = historicProcessInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (singleResult == null) {
                continue;
            } else {
                if (singleResult.getEndTime() != null) {
                    pr.setResult(true);
                } else {
                    pr.setResult(false);
                }
            }
            break;
        }
        // the end state can be true, false or null when no matching instance is found
        return pr;
    }

    @Override
    public ProcessResult<String> processInstanceService(String taskId) {
        ProcessResult<String> pr = new ProcessResult<String>();
        pr.setSuccess(false);
        TaskService taskService = processEngine.getTaskService();
        // Success is true only when the task exists and is currently suspended. An active or
        // unknown task gives false.
        Task task = taskService.createTaskQuery().taskId(taskId).suspended().singleResult();
        if (task != null) {
            pr.setSuccess(true);
        }
        return pr;
    }

    @Override
    public ProcessResult<BpmnTaskExtend> isFreedomNodeAndEnableAllUserTask(String taskId) {
        ProcessResult<BpmnTaskExtend> pr = new ProcessResult<BpmnTaskExtend>();
        TaskQuery taskQuery = processEngine.getTaskService().createTaskQuery().taskId(taskId);
        // Counting first keeps singleResult from being called on zero matches. A taskId matches at
        // most one task.
        if (taskQuery.count() == 1) {
            Task currentTask = taskQuery.singleResult();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("processDefinitionId", currentTask.getProcessDefinitionId());
            map.put("taskKey", currentTask.getTaskDefinitionKey());
            // The extension is keyed by definition id and task key, so all instances of a
            // definition share it.
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(map);
            pr.setResult(bpmnTaskExtend);
            pr.setSuccess(true);
        } else {
            pr.setSuccess(false);
            pr.setMessage("\u6b64\u4efb\u52a1Id\uff1a" + taskId + ",\u65e0\u5bf9\u5e94\u7684\u5f85\u529e\u4efb\u52a1\u4fe1\u606f\uff01");
        }
        return pr;
    }

    @Override
    public ProcessResult<String> deleteBpmnProcessVariables(String bpmnType, String ticketId, List<String> variable) {
        ProcessResult<String> pr = new ProcessResult<String>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        TaskService taskService = processEngine.getTaskService();
        List<ProcessDefinition> processDefinitionList = processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
        ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(ticketId);
        ProcessInstance processInstance = null;
        // Same per-definition search as in queryBpmnCurrntPath. The first running instance for the
        // ticket is used.
        for (ProcessDefinition processDefinition : processDefinitionList) {
            processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
            if (processInstance != null) {
                break;
            }
        }
        // Without a running instance, success stays unset.
        if (processInstance != null) {
            // Expects exactly one task on the instance.
            Task task = taskService.createTaskQuery().processInstanceId(processInstance.getId()).singleResult();
            // Each name is removed both as a local variable of the task and as a variable of the
            // process instance.
            for (String temp : variable) {
                taskService.removeVariableLocal(task.getId(), temp);
                runtimeService.removeVariable(processInstance.getId(), temp);
            }
            pr.setSuccess(true);
        }
        return pr;
    }


    /**
     * Query the process instances started by a user for the given bpmn type
     */
    @Override
    public ProcessResult<List<ProcessInstanceDto>> queryProcInstByStartUserIdAndBpmnType(String userId, String bpmnType) {
        ProcessResult<List<ProcessInstanceDto>> pr = new ProcessResult<List<ProcessInstanceDto>>();
        RepositoryService repositoryService = processEngine.getRepositoryService();
        List<ProcessInstanceDto> li = new ArrayList<ProcessInstanceDto>();
        ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
        List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnType).list();
        HistoryService historyService = processEngine.getHistoryService();
        for (ProcessDefinition processDefinition : processDefinitions) {
            // Instances are collected per definition, so the list is grouped by definition rather
            // than sorted by time.
            List<HistoricProcessInstance> list = historyService.createHistoricProcessInstanceQuery().processDefinitionId(processDefinition.getId()).startedBy(userId).list();
            for (HistoricProcessInstance historicProcessInstance : list) {
                ProcessInstanceDto pi = new ProcessInstanceDto();
                pi.setTicketId(historicProcessInstance.getBusinessKey());
                pi.setPiId(historicProcessInstance.getId());
                pi.setPdId(historicProcessInstance.getProcessDefinitionId());
                // Pattern yyyy-MM-dd HH:mm:ss. For example, 2 March 14:05 gives "...-03-02
                // 14:05:00".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                pi.setStartTime(format.format(historicProcessInstance.getStartTime()));
                // End flag and end time are set only for instances that have finished. Running
                // ones keep the DTO defaults.
                if (historicProcessInstance.getEndTime() != null && format.format(historicProcessInstance.getEndTime()) != "") {
                    pi.setEnd(true);
                    pi.setEndTime(format.format(historicProcessInstance.getEndTime()));
                }
                li.add(pi);
                // The result is assigned only once an instance is found. With no definitions or no
                // started instances it stays unset.
                pr.setResult(li);
            }
        }
        return pr;
    }
}
