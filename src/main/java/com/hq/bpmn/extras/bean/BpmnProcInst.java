package com.hq.bpmn.extras.bean;

/**
 * <p>
 * 流程实例信息（流程实例查询的结果行，属性同 BpmnProcInstInfo）
 * </p>
 *
 */
public class BpmnProcInst extends BpmnProcInstInfo {
}
