/*
 * Contract for checking a BPMN model and returning the problems found.
 */
package com.hq.bpmn.common.util.validation;

import com.hq.bpmn.exception.BpmnException;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;

public interface Validator {
	public List<ValidationError>  validate(BpmnModel bpmnModel) throws BpmnException ;
}
