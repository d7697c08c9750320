/*
 * Records the outcome of completing one task in a batch: ticket id, success flag, code, message,
 * and the task's key, name and description. One factory builds it from a BpmnSimpleTask and an
 * error code, and decides success by whether the code is null. The other looks the task key up in
 * a process definition to fill the name and description, then returns the result inside a
 * one-element list. toString renders the bean properties through BeanUtils.describe.
 */
package com.hq.bpmn.processinstance.bean;

import com.hq.bpmn.processinstance.bean.simple.BpmnSimpleTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.apache.commons.beanutils.BeanUtils;

public class BpmnBatchCompleteResult {

    /**
     * Ticket business key; both factories fill it from a business key.
     */
    private String ticketId;
    private boolean success;
    /**
     * Error code; the task-based factory treats null as success.
     */
    private String code;
    private String message;
    private String taskKey;
    private String taskName;
    private String description;
    // 前一个节点的userId
    private String prevHiTaskUserId;
    // 审核结束时间
    private Date endAuditTime;

    public Date getEndAuditTime() {
        return endAuditTime;
    }

    public void setEndAuditTime(Date endAuditTime) {
        this.endAuditTime = endAuditTime;
    }

    public String getPrevHiTaskUserId() {
        return prevHiTaskUserId;
    }

    public void setPrevHiTaskUserId(String prevHiTaskUserId) {
        this.prevHiTaskUserId = prevHiTaskUserId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 创建 BpmnBatchCompleteResult
     */
    public static BpmnBatchCompleteResult createBpmnBatchCompleteResult(
            BpmnSimpleTask bpmnSimpleTask, String errorCode, String message) {
        // When the task is null these locals stay null, so the result carries only success, code
        // and message.
        BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
        String businesskey = null;
        String taskKey = null;
        String description = null;
        if (bpmnSimpleTask != null) {
            businesskey = bpmnSimpleTask.getBusinesskey();
            taskKey = bpmnSimpleTask.getTaskDefinitionKey();
            description = bpmnSimpleTask.getDescription();
        }
        // success
        if (errorCode != null) {
            // Success depends only on errorCode: "E01" gives false and null gives true, whatever
            // the message holds.
            bpmnBatchCompleteResult.setSuccess(false);
        } else {
            bpmnBatchCompleteResult.setSuccess(true);
        }
        bpmnBatchCompleteResult.setTicketId(businesskey);
        bpmnBatchCompleteResult.setCode(errorCode);

        // taskName, prevHiTaskUserId and endAuditTime are not set by this factory and stay null.
        bpmnBatchCompleteResult.setTaskKey(taskKey);
        bpmnBatchCompleteResult.setMessage(message);
        bpmnBatchCompleteResult.setDescription(description);
        return bpmnBatchCompleteResult;
    }

    /**
     * Unlike the first factory, success is taken as given rather than derived from code, and the
     * single result is placed in a new list.
     */
    public static List<BpmnBatchCompleteResult> createBpmnBatchCompleteResult(
            ReadOnlyProcessDefinition processDefinition, String taskKey, String code, String message,
            String businesskey, boolean success) {
        // taskKey must name an activity in this definition, because the node is read below without
        // a null check.
        PvmActivity destinationNode = processDefinition.findActivity(taskKey);
        BpmnBatchCompleteResult bpr = new BpmnBatchCompleteResult();
        bpr.setSuccess(success);
        bpr.setTicketId(businesskey);
        bpr.setCode(code);
        bpr.setMessage(message);

        bpr.setTaskKey(taskKey);
        // The activity's "name" property becomes the task name.
        String name = (String) destinationNode.getProperty("name");
        bpr.setTaskName(name);
        String description;

        description = (String) destinationNode.getProperty("documentation");
        // Description is set only when the "documentation" property exists; otherwise it stays
        // null.
        if (description != null) {
            bpr.setDescription(description);
        }
        List<BpmnBatchCompleteResult> list = new ArrayList<BpmnBatchCompleteResult>();
        list.add(bpr);
        return list;
    }

    @Override
    public String toString() {
        // Prints the property map from BeanUtils.describe; if reflection fails, the stack trace is
        // printed and an empty string is returned instead of throwing.
        try {
            return BeanUtils.describe(this).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
