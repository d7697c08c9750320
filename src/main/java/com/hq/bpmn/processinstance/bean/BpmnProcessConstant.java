package com.hq.bpmn.processinstance.bean;

import com.hq.bpmn.common.bean.BpmnSystemParam;

/**
 * 流程常量类：BPMN_DATABASE_TYPE 与 BpmnSystemParam 中的是同一个值，由启动配置设置
 */
public class BpmnProcessConstant extends BpmnSystemParam {
}
