/*
 * Carries a template record's id, its deployment key and its deployment state as plain get/set
 * properties, so these three values can travel together while process template deployment is being
 * initialised.
 */
package com.hq.bpmn.h2.bean;

/**
 * 部署流程模板初始化过程中的 参数传递
 */
public class DeploymentArgumentTransport {
    private String Id; //主键id
    private String deploymentBusiId; //流程部署时 存入ACT_RE_DEPLOYMENT 中的key

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getDeploymentBusiId() {
        return deploymentBusiId;
    }

    public void setDeploymentBusiId(String deploymentBusiId) {
        this.deploymentBusiId = deploymentBusiId;
    }

    public String getDeploymentState() {
        return deploymentState;
    }

    public void setDeploymentState(String deploymentState) {
        this.deploymentState = deploymentState;
    }

    private String deploymentState; // 流程部署状态
}
