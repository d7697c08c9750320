/*
 * Builds the approval path of one ticket for the simple process edition. queryBpmnPath loads the
 * process definition for the ticket's bpmn type and reads the ticket's task rows in ascending
 * end-time order. Each user task becomes a BpmnPath, named from the definition's activity, and
 * gets the name and id of the sequence flow leading to the next row, if there is one. Assignee
 * display names come from the candidate users service. The other five path queries are unsupported
 * here: each logs its own name and throws UnsupportedOperationException.
 */
package com.hq.bpmn.processinstance.service.impl.simple;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.simpleutil.BpmnResultUtil;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;
import com.hq.bpmn.processinstance.dao.simple.BpmnActRuTaskDaoSimple;
import com.hq.bpmn.processinstance.service.BpmnPathService;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.templatedef.service.simple.BpmnTemplateDefSimpleService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The three collaborators are field-injected by Spring; the public setters let them be wired by
 * hand instead.
 */
@Service
public class BpmnPathServiceSimpleImpl implements BpmnPathService {

    @Autowired
    BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple;

    @Autowired
    BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService;

    /**
     * The qualifier picks the bean named candidateUsersServiceSimpleImpl, so the simple variant
     * resolves user names here.
     */
    @Autowired
    @Qualifier("candidateUsersServiceSimpleImpl")
    CandidateUsersService candidateUsersServiceSimple;

    public void setBpmnActRuTaskDaoSimple(BpmnActRuTaskDaoSimple bpmnActRuTaskDaoSimple) {
        this.bpmnActRuTaskDaoSimple = bpmnActRuTaskDaoSimple;
    }

    public void setBpmnTemplateDefSimpleService(BpmnTemplateDefSimpleService bpmnTemplateDefSimpleService) {
        this.bpmnTemplateDefSimpleService = bpmnTemplateDefSimpleService;
    }

    public void setCandidateUsersServiceSimple(CandidateUsersService candidateUsersServiceSimple) {
        this.candidateUsersServiceSimple = candidateUsersServiceSimple;
    }

    /**
     * Writes to standard output a notice that the operation is not supported by the simple
     * edition, followed by the class and calling method names.
     */
    private void printLog() {
        String clazz = this.getClass().getName();
        // Index 0 is getStackTrace itself and index 1 is printLog, so index 2 is the unsupported
        // method that called it; this holds only while printLog is called directly from that
        // method.
        String method = Thread.currentThread().getStackTrace()[2].getMethodName();
        System.out.println("不支持的操作，一般是由于调用了简版不支持的操作引起的。");
        System.out.println("调用类名: " + clazz + "调用方法名：" + method);
    }

    /**
     * The result list is never null. On a BpmnException the success flag is false, the exception's
     * code and message are copied, and the list holds the paths built before the failure.
     */
    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnPath(BpmnExecutionInfo bpmnExecutionInfo){
        ProcessResult<List<BpmnPath>> pr = new ProcessResult<>();
        ProcessDefinitionEntity pde = null;
        List<BpmnPath> bpmnPathList = new ArrayList<>();
        try {
            pde = this.bpmnTemplateDefSimpleService.retrieveProcessDefinitionEntity(bpmnExecutionInfo.getBpmnType());
            // One formatter is shared by every path built in this call, so start and end times all
            // use the yyyy-MM-dd HH:mm:ss pattern.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Map<String, Object> map = new HashMap<>();
            map.put("ticketId", bpmnExecutionInfo.getTicketId());
            map.put("bpmnType", bpmnExecutionInfo.getBpmnType());
            // Because rows come back ordered by end time, the row at i+1 is the step taken right
            // after row i.
            List<BpmnSimpleTask> taskList = this.bpmnActRuTaskDaoSimple.queryAllNodesByTicketIdAndBpmntypeOrderEndTimeAsc(map);
            if(taskList != null && taskList.size() > 0){
                for(int i=0; i < taskList.size(); i++){
                    BpmnSimpleTask bpmnSimpleTask = taskList.get(i);
                    String currentTaskKey = bpmnSimpleTask.getTaskDefinitionKey();
                    PvmActivity pvmActivity = pde.findActivity(currentTaskKey);
                    // Rows whose task key is not an activity in the definition are skipped and
                    // produce no path.
                    if(pvmActivity != null){
                        String taskName = (String) pvmActivity.getProperty("name");
                        // The activity name from the definition replaces the row's name, and
                        // generateBpmnPath copies it into the path's task name.
                        bpmnSimpleTask.setName(taskName);
                        int taskType = bpmnSimpleTask.getTaskType();
                        // Only user tasks become paths, but other rows still count as the next
                        // step. For rows [userA, gateway, userB], userA's flow is looked up
                        // between userA and the gateway.
                        if (BpmnResultUtil.isUserTask(taskType)) {
                            BpmnPath bpmnPath = generateBpmnPath(bpmnSimpleTask, null, sdf);
                            //查询与此节点相邻的后续节点的连线的名称和连线的id
                            if(i != taskList.size() - 1){
                                BpmnSimpleTask nextBpmnSimpleTask = taskList.get(i+1);
                                String nextTaskKey = nextBpmnSimpleTask.getTaskDefinitionKey();

                                PvmTransition betweenTransition = this.bpmnTemplateDefSimpleService.retrieveSequenceBetween(pde, currentTaskKey, nextTaskKey);
                                if(betweenTransition != null){
                                    // String.valueOf turns a flow without a name property into the
                                    // text "null".
                                    bpmnPath.setSequenceName(String.valueOf(betweenTransition.getProperty("name")));
                                    bpmnPath.setSequenceKey(betweenTransition.getId());
                                }
                            }
                            bpmnPathList.add(bpmnPath);
                        }
                    }

                }
            }
            // Success is reported even when no rows or no user tasks were found.
            pr.setSuccess(true);

        } catch (BpmnException e) {
            pr.setSuccess(false);
            pr.setCode(e.getCode());
            pr.setMessage(e.getMessage());
        }
        pr.setResult(bpmnPathList);
        return pr;
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnPaths(BpmnExecutionInfo bpmnExecutionInfo) {
        printLog();
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnHisNod(BpmnExecutionInfo bpmnExecutionInfo){
        printLog();
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnAllPath(BpmnExecutionInfo bpmnExecutionInfo, String typeQuery){
        printLog();
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryAllProcessHistoryPath(List<Map<String, Object>> listMap, String queryType){
        printLog();
        throw new UnsupportedOperationException();
    }

    @Override
    public ProcessResult<List<BpmnPath>> queryBpmnAllPath_Migration(BpmnExecutionInfo bpmnExecutionInfo, String typeQuery, String year, boolean currentYear){
        printLog();
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the task row's fields into a new path. When an activity instance is also given, its
     * times, execution, instance, key and name are applied afterwards and win. queryBpmnPath
     * always passes null for it.
     */
    private BpmnPath generateBpmnPath(BpmnSimpleTask hiTask, HistoricActivityInstance hiActNode, SimpleDateFormat sdf){
        BpmnPath bpmnPath = new BpmnPath();
        bpmnPath.setBpmnType(hiTask.getProcessDefinitionCategory());
        if(hiTask != null){
            String userId = hiTask.getAssignee();
            bpmnPath.setActionType(hiTask.getDeleteReason());    // 提掉的理由放到了这
            bpmnPath.setAssignee(userId);
            bpmnPath.setDescription(hiTask.getDescription());
            if(hiTask.getEndTime() != null){
                bpmnPath.setEndTime(sdf.format(hiTask.getEndTime()));
            }
            bpmnPath.setExecutionId(hiTask.getExecutionId());
            bpmnPath.setProcInstId(hiTask.getProcessInstanceId());
            if(hiTask.getCreateTime() != null){
                //此处的创建时间就是开始时间
                bpmnPath.setStartTime(sdf.format(hiTask.getCreateTime()));
            }
            bpmnPath.setTaskId(hiTask.getId());
            bpmnPath.setTaskKey(hiTask.getTaskDefinitionKey());
            bpmnPath.setTaskName(hiTask.getName());

            bpmnPath.setComment(hiTask.getMessage());

            // The user name is only looked up when the task has an assignee; otherwise
            // assigneeName stays unset.
            if(userId != null){
                String userName = this.candidateUsersServiceSimple.getUserNameFromUserId(userId);
                bpmnPath.setAssigneeName(userName);
            }

        }
        if(hiActNode != null){
            if(hiActNode.getEndTime() != null){
                bpmnPath.setEndTime(sdf.format(hiActNode.getEndTime()));
            }
            bpmnPath.setExecutionId(hiActNode.getExecutionId());
            bpmnPath.setProcInstId(hiActNode.getProcessInstanceId());
            if(hiActNode.getEndTime() != null){
                bpmnPath.setStartTime(sdf.format(hiActNode.getStartTime()));
            }
            bpmnPath.setTaskKey(hiActNode.getActivityId());
            bpmnPath.setTaskName(hiActNode.getActivityName());
        }

        return bpmnPath;
    }


}
