/*
 * Holds the extra settings attached to one sequence of a process definition: whether a comment is
 * needed, which panel to open, candidate users and groups, fields for batch completion, display
 * and sort values, flags about the next and freedom nodes, and the dynamic buttons. It has no
 * logic; each field is read and written through its own accessor pair. Boolean flags sit beside
 * separate comma-separated id strings, and nothing here keeps a flag and its string in step.
 */
package com.hq.bpmn.processinstance.bean;

import java.util.List;

public class BpmnSequenceExtend {
    // 主键id
    private String id;

    // 流程定义id,act_re_procdef的id_
    private String processDefinitionId;

    // 流程序列编号
    private String sequenceKey;

    // 是否需要审批意见
    private boolean needComment;

    // 打开的面板/页面url
    private String openPanel;

    // 可选办理人员
    private boolean candidateUsers;

    // 可选办理人员id 多个id逗号分割
    private String candidateUser;
    /**
     * Stored independently of candidateUser and candidateGroup; no code here builds it from them.
     */
    private String candidateUserAndGroup;

    // 可选办理组
    private boolean candidateGroups;

    // 可选办理组id 多个id逗号分割
    private String candidateGroup;

    // 批量处理时需要填写的字段
    private String bathCompleteVariable;

    // 序列类型
    private String sequenceType;

    // 序列名称
    private String sequenceName;

    // 序列排序编号
    private String sequenceSortNumber;

    // 显示类型
    private String showType;

    // 下一步是否是结束节点
    private boolean isConnectionEndEvent;

    // 流程中是否存在自由节点
    private boolean isConnectionFreedomNode;

    // 是否开启所有流程中的用户（包含跳转后的节点）
    private boolean isEnabledAllUser;

    // 序列的动态按钮
    private List<BpmnTaskButtonExtend> bpmnTaskButtonExtend;

    /**
     * The field is named isEnabledAllUser but the accessors are
     * isEnabledAllUser/setEnabledAllUser, so JavaBeans introspection and bean-mapping tools see
     * the property as "enabledAllUser".
     */
    public boolean isEnabledAllUser() {
        return isEnabledAllUser;
    }

    public void setEnabledAllUser(boolean enabledAllUser) {
        isEnabledAllUser = enabledAllUser;
    }

    /**
     * Same naming pattern: the bean property is "connectionFreedomNode".
     */
    public boolean isConnectionFreedomNode() {
        return isConnectionFreedomNode;
    }

    public void setConnectionFreedomNode(boolean connectionFreedomNode) {
        isConnectionFreedomNode = connectionFreedomNode;
    }

    /**
     * Same naming pattern: the bean property is "connectionEndEvent".
     */
    public boolean isConnectionEndEvent() {
        return isConnectionEndEvent;
    }

    public void setConnectionEndEvent(boolean connectionEndEvent) {
        isConnectionEndEvent = connectionEndEvent;
    }

    public String getCandidateUserAndGroup() {
        return candidateUserAndGroup;
    }

    public void setCandidateUserAndGroup(String candidateUserAndGroup) {
        this.candidateUserAndGroup = candidateUserAndGroup;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    /**
     * Kept as text, so comparing two values as strings puts "10" before "9".
     */
    public String getSequenceSortNumber() {
        return sequenceSortNumber;
    }

    public void setSequenceSortNumber(String sequenceSortNumber) {
        this.sequenceSortNumber = sequenceSortNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(String processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public String getSequenceKey() {
        return sequenceKey;
    }

    public void setSequenceKey(String sequenceKey) {
        this.sequenceKey = sequenceKey;
    }

    /**
     * The value is stored as a raw string; no parsing of the field list happens here.
     */
    public String getBathCompleteVariable() {
        return bathCompleteVariable;
    }

    public void setBathCompleteVariable(String bathCompleteVariable) {
        this.bathCompleteVariable = bathCompleteVariable;
    }

    /**
     * Setting this flag neither fills nor clears candidateUser.
     */
    public boolean isCandidateUsers() {
        return candidateUsers;
    }

    public void setCandidateUsers(boolean candidateUsers) {
        this.candidateUsers = candidateUsers;
    }

    /**
     * Likewise independent of candidateGroup.
     */
    public boolean isCandidateGroups() {
        return candidateGroups;
    }

    public void setCandidateGroups(boolean candidateGroups) {
        this.candidateGroups = candidateGroups;
    }

    public String getOpenPanel() {
        return openPanel;
    }

    public void setOpenPanel(String openPanel) {
        this.openPanel = openPanel;
    }

    public boolean isNeedComment() {
        return needComment;
    }

    public void setNeedComment(boolean needComment) {
        this.needComment = needComment;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(String sequenceType) {
        this.sequenceType = sequenceType;
    }

    public String getCandidateUser() {
        return candidateUser;
    }

    public void setCandidateUser(String candidateUser) {
        this.candidateUser = candidateUser;
    }

    public String getCandidateGroup() {
        return candidateGroup;
    }

    public void setCandidateGroup(String candidateGroup) {
        this.candidateGroup = candidateGroup;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this object.
     */
    public List<BpmnTaskButtonExtend> getBpmnTaskButtonExtend() {
        return bpmnTaskButtonExtend;
    }

    public void setBpmnTaskButtonExtend(List<BpmnTaskButtonExtend> bpmnTaskButtonExtend) {
        this.bpmnTaskButtonExtend = bpmnTaskButtonExtend;
    }
}
