package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnTaskExtend;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.dao.BpmnActRuIdentityLinkDao;
import com.hq.bpmn.processinstance.dao.BpmnTaskExtendDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnActIdentityLinkEntityDao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Starts Activiti process instances for a batch of tickets, completes each instance's first task
 * as userId, and gives the resulting tasks their candidate users.
 */
@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {
    @Autowired
    protected ProcessEngine processEngine;
    @Autowired
    protected BpmnActRuIdentityLinkDao bpmnActRuIdentityLinkDao;
    @Autowired
    BpmnTaskExtendDao bpmnTaskExtendDao;
    @Autowired
    BpmnActIdentityLinkEntityDao bpmnActIdentityLinkEntityDao;
    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    private CandidateUsersService candidateUsersService;

    /**
     *  批量开启流程实例并逐个完成首个任务，再给下一个任务加候选人
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchStartProcessInstanceWithNextTask_FirstOptimize(String userId, String bpmnType,
                                          String variable, String[] ticketsArray, String processDefinitionId ) {

        List<BpmnBatchCompleteResult> list = new ArrayList<BpmnBatchCompleteResult>();
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();

        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        // The id is fixed, so every definition used here must contain an activity named
        // startevent_userTask. The transitions leaving it decide which task extension is loaded.
        ActivityImpl findActivity = pde.findActivity("startevent_userTask");   //startevent_userTask 目前写死
        List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
        PvmActivity destination = null;
        Boolean isFirstLoop = true;
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        List<String> userList = null;

        // The destination and its extension are set only when there is exactly one outgoing
        // transition. Otherwise destination stays null and each task gets its identities through
        // addProcessTaskIdentity.
        if(outgoingTransitions.size()==1){
            PvmTransition pvmTransition = outgoingTransitions.get(0);
            destination = pvmTransition.getDestination();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("processDefinitionId",processDefinitionId);
            param.put("taskKey",destination.getId());
            bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(param);
        }

        Map<String, Object> param = new HashMap<String, Object>();
        this.queryBpmnParam(variable, param);

        for(String ticketId : ticketsArray){
            // Set before every start so that the engine records userId as the starter of each
            // instance.
            identityService.setAuthenticatedUserId(userId);
            // The ticket id becomes the instance's business key.
            ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId, param);

            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
            TaskService taskService = processEngine.getTaskService();


            if(processInstance!=null){
                // singleResult expects exactly one active task right after start. The engine
                // throws if the query finds more than one.
                Task singleResult = (Task) taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).singleResult();
                taskService.setAssignee(singleResult.getId(), userId);
                // The variables are stored locally on the first task and also passed to complete,
                // so they can steer which path the instance takes next.
                taskService.setVariablesLocal(singleResult.getId(), param);
                taskService.complete(singleResult.getId(), param);
                // After completion, the active tasks are the next step's tasks.
                List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
                for (Task task : taskList) {
                    // There is one result object per ticket. Every task of the instance adds it
                    // again, so its fields end up holding the last task's values.
                    bpmnBatchCompleteResult.setTaskKey(task.getTaskDefinitionKey());
                    bpmnBatchCompleteResult.setSuccess(true);
                    bpmnBatchCompleteResult.setTaskName(task.getName());
                    bpmnBatchCompleteResult.setTicketId(ticketId);
                    bpmnBatchCompleteResult.setDescription(task.getDescription());
                    list.add(bpmnBatchCompleteResult);

                    if(destination != null){
                        // Candidates are resolved only once, from the first ticket's first next
                        // task, and then reused for every ticket.
                        if(isFirstLoop){
                            userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),processInstance.getId(),taskList.get(0).getId(),
                                ticketId,destination.getId(),userId);  //找人
                            isFirstLoop = false;
                        }
                        // With no candidates found, the task is left without added candidates.
                        if(null ==userList || userList.size()==0){
                            continue;
                        }
                        for(String currentUserId:userList){
                            taskService.addCandidateUser(task.getId(),currentUserId);
                        }
                    }else{
                        this.addProcessTaskIdentity(processInstance.getId(),task.getTaskDefinitionKey(), ticketId, bpmnType,task,userId);
                    }
                }
                // These are overwritten for each ticket, so the returned state reflects the last
                // ticket only. With an empty ticket array, pr comes back with nothing set.
                pr.setResult(list);
                pr.setMessage("流程实例发布成功");
                pr.setSuccess(true);
            }else{
                pr.setMessage("流程实例发布失败");
                pr.setCode("BPM_00010");
                pr.setSuccess(false);
            }
        }
        return pr;
    }

    /**
     *  批量开启流程实例，批量完成首个任务，再批量给当前任务加候选人
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchStartProcessInstanceWithNextTask_SecondOptimize(String userId, String bpmnType,
                                                                                                      String variable, String[] ticketsArray, String processDefinitionId ) {

        List<BpmnBatchCompleteResult> list = new ArrayList<BpmnBatchCompleteResult>();
        ProcessResult<List<BpmnBatchCompleteResult>> pr = new ProcessResult<List<BpmnBatchCompleteResult>>();

        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        ActivityImpl findActivity = pde.findActivity("startevent_userTask");   //startevent_userTask 目前写死
        List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();
        PvmActivity destination = null;
        Boolean isFirstLoop = true;
        BpmnTaskExtend bpmnTaskExtend = new BpmnTaskExtend();
        List<String> userList = null;

        // The code below uses destination and bpmnTaskExtend without null checks, so this method
        // expects exactly one outgoing transition.
        if(outgoingTransitions.size()==1){
            PvmTransition pvmTransition = outgoingTransitions.get(0);
            destination = pvmTransition.getDestination();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("processDefinitionId",processDefinitionId);
            param.put("taskKey",destination.getId());
            bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(param);
        }

        Map<String, Object> param = new HashMap<String, Object>();
        this.queryBpmnParam(variable, param);

        List<String> piIds = new ArrayList<>();

        List<List<String>> piIdsMultiList = new ArrayList<List<String>>();
        String processInstanceIdGlobal = "";
        String ticketIdGlobal = "";
        for(String ticketId : ticketsArray){
            identityService.setAuthenticatedUserId(userId);
            ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId, param);

            piIds.add(processInstance.getId());
            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();

            bpmnBatchCompleteResult.setTicketId(ticketId);
            // Results are filled from the model node rather than by querying each instance's
            // tasks.
            if(destination.getProperty("documentation")!=null){
                bpmnBatchCompleteResult.setDescription(destination.getProperty("documentation").toString());
            }
            bpmnBatchCompleteResult.setTaskName(destination.getProperty("name").toString());
            bpmnBatchCompleteResult.setSuccess(true);
            bpmnBatchCompleteResult.setTaskKey(bpmnTaskExtend.getTaskKey());
            list.add(bpmnBatchCompleteResult);

            // The first instance and ticket are kept for the single candidate lookup below.
            if(isFirstLoop){
                processInstanceIdGlobal = processInstance.getId();
                ticketIdGlobal = ticketId;
                isFirstLoop = false;
            }

            //每1000个流程实例ID分一组
            if(piIds.size()==1000 || ticketId.equals(ticketsArray[ticketsArray.length - 1]) ){
                piIdsMultiList.add(piIds);
                piIds = new ArrayList<>();
            }
        }

        List<String> ruTaskIdsTempList = new ArrayList<String>();
        for(List<String> piIdList : piIdsMultiList){
            List<String> ruTaskIdsListByPiIds = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(piIdList);

            ruTaskIdsTempList.addAll(ruTaskIdsListByPiIds);
        }

        //循环遍历ruTaskIdsTempList认领任务
        TaskService taskService = processEngine.getTaskService();
        // When no tasks are found, nothing is completed.
        if(ruTaskIdsTempList.size()==0 || ruTaskIdsTempList==null ){
        }else{
            for (String taskId : ruTaskIdsTempList) {
                taskService.setAssignee(taskId, userId);
                taskService.setVariablesLocal(taskId, param);
                taskService.complete(taskId, param);
            }
        }

        // This is queried again after completion, so it now returns the tasks of the next step.
        List<String> currentTaskIdsList = new ArrayList<String>();
        for(List<String> piIdList : piIdsMultiList){
            List<String> ruTaskIdsByPiIds = bpmnActIdentityLinkEntityDao.batchQueryRuTaskIdsByPiIds(piIdList);
            currentTaskIdsList.addAll(ruTaskIdsByPiIds);
        }

        // One lookup serves all instances. It requires at least one current task after completion.
        userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),processInstanceIdGlobal,currentTaskIdsList.get(0),
                                     ticketIdGlobal,destination.getId(),userId);

        //所有任务，一次性增权
        int constantScope = 2000;
        int userListSize = userList.size();
        int currentTaskIdsListSize = currentTaskIdsList.size();
        Map<String, List<String>> taskIdsMap= new HashMap<String, List<String>>();;
        // The insert is split so that each call adds at most 2000 task-user rows. For example,
        // 1500 tasks with 3 users make 4500 rows, so section is 666 tasks (1998 rows) per call;
        // setCollectionCapacity fills targetList using that size. An empty user list makes the
        // product 0 and takes the single-call branch.
        if( (currentTaskIdsListSize * userListSize ) > constantScope ){
            List<List<String>> targetList = new ArrayList();
            int section = constantScope / userListSize;
            this.setCollectionCapacity(section,currentTaskIdsList,targetList);
            for(List<String> taskIdsPart : targetList){
                // Each batch gets a fresh map holding its own task ids with the shared user list.
                taskIdsMap = new HashMap<String, List<String>>();
                taskIdsMap.put("taskIds",taskIdsPart);
                taskIdsMap.put("userIds",userList);
                bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
            }
        }else{
            taskIdsMap.put("taskIds",currentTaskIdsList);
            taskIdsMap.put("userIds",userList);
            bpmnActRuIdentityLinkDao.addRuCandidateUserByTaskIds(taskIdsMap);
        }


        pr.setResult(list);
        pr.setMessage("流程实例发布成功");
        pr.setSuccess(true);

        return pr;
    }


    /**
     *  批量开启流程实例并完成首个任务，多次查询合成一次批量查询
     */
    private List<BpmnTicket> batchStartBpmnProcessInstanceWithNextTask(String userId, String bpmnType,
                                                                       Map<String, Object> param, String[] ticketsArray, String processDefinitionId ) {

        List<BpmnTicket> bpmnTicketList = new ArrayList<>();

        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
        ActivityImpl findActivity = pde.findActivity("startevent_userTask");   //startevent_userTask 目前写死
        List<PvmTransition> outgoingTransitions = findActivity.getOutgoingTransitions();

        List<BpmnTaskExtend> bpmnTaskExtendsList = new ArrayList<BpmnTaskExtend>();
        // Loads one task extension per outgoing transition, in transition order.
        for(PvmTransition outgoingTransition:outgoingTransitions){
            PvmActivity destination = outgoingTransition.getDestination();
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("processDefinitionId",processDefinitionId);
            paramMap.put("taskKey",destination.getId());
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendDao.selectTaskExtendByProDefIdAndTaskKey(paramMap);
            bpmnTaskExtendsList.add(bpmnTaskExtend);
        }


        List<String> piIdsList = new ArrayList<>();
        List<List<String>> piIdsMultiList = new ArrayList<List<String>>();

        // All tickets arrive as one comma-separated string in the first array element, and any
        // other elements are ignored. For example, "A,B,C" starts three instances.
        String ticketStrig = ticketsArray[0].toString();
        String[] ticketStrings = ticketStrig.split(",");

        for(String ticketId : ticketStrings){
            identityService.setAuthenticatedUserId(userId);
            ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, ticketId, param);

            //每1000个流程实例ID分一组
            piIdsList.add(processInstance.getId());
            // This uses the same grouping rule as above: at most 1000 instance ids per group.
            if(piIdsList.size()==1000 || ticketId.equals(ticketStrings[ticketStrings.length-1]) ){
                piIdsMultiList.add(piIdsList);
                piIdsList = new ArrayList<>();
            }

        }

        List<Map<String, Object>> tempTaskInfoList = new ArrayList<Map<String, Object>>();
        for(List<String> piIdList : piIdsMultiList){
            List<Map<String, Object>> ruTaskInfos = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);

            tempTaskInfoList.addAll(ruTaskInfos);
        }

        TaskService taskService = processEngine.getTaskService();
        // The rows are keyed by the upper-case column names TASKID, PIID and NODEID.
        for (Map<String, Object> map : tempTaskInfoList) {
            String taskId = map.get("TASKID").toString();
            taskService.setAssignee(taskId, userId);
            taskService.setVariablesLocal(taskId, param);
            taskService.complete(taskId, param);
        }

        // Queried again after completion, this returns the tasks now active.
        List<Map<String, Object>> currentTaskInfosList = new ArrayList<Map<String, Object>>();
        for(List<String> piIdList : piIdsMultiList){
            List<Map<String, Object>> ruTaskInfosList = bpmnActIdentityLinkEntityDao.batchQueryRuTaskInfosByPiIds(piIdList);
            currentTaskInfosList.addAll(ruTaskInfosList);
        }

        //只有一个任务节点的情况
        if(bpmnTaskExtendsList.size()==1){
            BpmnTaskExtend bpmnTaskExtend = bpmnTaskExtendsList.get(0);
            List<String> userList = new ArrayList<String>();

            List<String> tempPiId = new ArrayList<String>();
            // The ticket of the first started instance is used for the one candidate lookup. The
            // task id passed in comes from tempTaskInfoList, which is the task just completed.
            tempPiId.add(piIdsMultiList.get(0).get(0));
            List<Map<String, Object>> ticketInfosSingle = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(tempPiId);
            Map<String, Object> map = ticketInfosSingle.get(0);
            String piId = map.get("PIID").toString();
            String ticketId = map.get("TICKETID").toString();

            for (Map<String, Object> currentTaskInfo : tempTaskInfoList) {
                String piIdFromTicketInfo = currentTaskInfo.get("PIID").toString();
                if(piId.equals(piIdFromTicketInfo)){
                    String taskId = currentTaskInfo.get("TASKID").toString();
                    userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),piId,taskId,
                            ticketId,bpmnTaskExtend.getTaskKey(),userId);  //找人
                    break;
                }
            }

            List<String> currentTaskIdsList = new ArrayList<String>();
            for (Map<String, Object> currentTaskInfo : currentTaskInfosList) {
                String taskIdString = currentTaskInfo.get("TASKID").toString();
                currentTaskIdsList.add(taskIdString);
            }
            // The same candidates go on every current task. If no matching task was found,
            // userList stays empty.
            this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);


            // This is the only transition, so its destination matches the single extension.
            PvmTransition pvmTransition = outgoingTransitions.get(0);
            PvmActivity destination = pvmTransition.getDestination();

            //根据流程实例ID批量查询案件信息
            for(List<String> piIdsListSingle :piIdsMultiList){
                List<Map<String, Object>> batchTicketInfosByPiIds = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdsListSingle);
                for (Map<String, Object> map2 : batchTicketInfosByPiIds) {
                    String ticketIdString = map2.get("TICKETID").toString();
                    String piIdString = map2.get("PIID").toString();

                    BpmnTicket bpmnTicket = new BpmnTicket();

                    if(destination.getProperty("documentation")!=null){
                        bpmnTicket.setDescription(destination.getProperty("documentation").toString());
                    }
                    bpmnTicket.setProcInstId(piIdString);
                    bpmnTicket.setBpmnType(bpmnType);
                    bpmnTicket.setStateKey(bpmnTaskExtend.getTaskKey());
                    bpmnTicket.setState(destination.getProperty("name").toString());
                    bpmnTicket.setTicketId(ticketIdString);
                    bpmnTicketList.add(bpmnTicket);
                }
            }

            return bpmnTicketList;
        }

        //如果任务节点是多个的情况，按第一个当前任务的节点找出对应的任务扩展，其他的和单个任务一样
        String taskKeystring = currentTaskInfosList.get(0).get("NODEID").toString();
        List<String> userList = new ArrayList<String>();
        // This stays empty if no extension matches. In that case no destination matches below and
        // the returned list is empty.
        String nodeIdString = "";
        for(BpmnTaskExtend bpmnTaskExtend:bpmnTaskExtendsList){
            String taskKey = bpmnTaskExtend.getTaskKey();
            if(taskKeystring.equals(taskKey)){
                nodeIdString = taskKey;
                List<String> tempPiId = new ArrayList<String>();
                tempPiId.add(piIdsMultiList.get(0).get(0));
                List<Map<String, Object>> ticketInfosSingle = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(tempPiId);
                Map<String, Object> map = ticketInfosSingle.get(0);
                String piId = map.get("PIID").toString();
                String ticketId = map.get("TICKETID").toString();

                for (Map<String, Object> currentTaskInfo : tempTaskInfoList) {
                    String piIdFromTicketInfo = currentTaskInfo.get("PIID").toString();
                    if(piId.equals(piIdFromTicketInfo)){
                        String taskId = currentTaskInfo.get("TASKID").toString();
                        userList = candidateUsersService.getNodeProcessor(bpmnTaskExtend.getProcessor(),bpmnTaskExtend.getProcessorExpression(),piId,taskId,
                                ticketId,bpmnTaskExtend.getTaskKey(),userId);  //找人
                        break;
                    }
                }
            }
        }

        List<String> currentTaskIdsList = new ArrayList<String>();
        for (Map<String, Object> currentTaskInfo : currentTaskInfosList) {
            String taskIdString = currentTaskInfo.get("TASKID").toString();
            currentTaskIdsList.add(taskIdString);
        }
        this.addCandidateUserToCurrentTaks(userList, currentTaskIdsList);

        // Only the transition leading to the chosen node supplies the name and description for the
        // returned tickets.
        for(PvmTransition outPvmTransition:outgoingTransitions){
            PvmActivity destination = outPvmTransition.getDestination();

            if(destination.getId().equals(nodeIdString)){
                //根据流程实例ID批量查询案件信息
                for(List<String> piIdsListSingle :piIdsMultiList){
                    List<Map<String, Object>> batchTicketInfosByPiIds = bpmnActIdentityLinkEntityDao.batchQueryTicketInfosByPiIds(piIdsListSingle);
                    for (Map<String, Object> map2 : batchTicketInfosByPiIds) {
                        String ticketIdString = map2.get("TICKETID").toString();
                        String piIdString = map2.get("PIID").toString();

                        BpmnTicket bpmnTicket = new BpmnTicket();

                        if(destination.getProperty("documentation")!=null){
                            bpmnTicket.setDescription(destination.getProperty("documentation").toString());
                        }
                        bpmnTicket.setProcInstId(piIdString);
                        bpmnTicket.setBpmnType(bpmnType);
                        bpmnTicket.setStateKey(nodeIdString);
                        bpmnTicket.setState(destination.getProperty("name").toString());
                        bpmnTicket.setTicketId(ticketIdString);
                        bpmnTicketList.add(bpmnTicket);
                    }
                }
            }
        }


        return bpmnTicketList;
    }
}
