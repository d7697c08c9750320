/*
 * Carries the input for one step on a ticket: node key, business key, operator, variables packed
 * into one "key|value,key2|value2," string, and the destination node for batch jumps.
 */
package com.hq.bpmn.processinstance.bean;

/**
 * All values are stored as given; nothing here splits the variable string or checks the keys.
 */
public class BpmnExecutionInfo {
    private String bpmnType;// 节点Key
    private String ticketId;//单据businesskey
    private String variable;//变量 key|value,key2|value2,
    private String userId;//操作人
    private String destinationKey;//批量跳转时候的下一节点

    public String getDestinationKey() {
        return destinationKey;
    }

    public void setDestinationKey(String destinationKey) {
        this.destinationKey = destinationKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getBpmnType() {
        return bpmnType;
    }

    public void setBpmnType(String bpmnType) {
        this.bpmnType = bpmnType;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
