package com.hq.bpmn.common.util;

import org.activiti.bpmn.converter.BpmnXMLConverter;

/**
 * 将 BpmnModel 转换为 BPMN 2.0 XML（convertToXML 给出 UTF-8 编码的字节）
 */
public class HqBpmnXMLConverter extends BpmnXMLConverter {
}
