/*
 * Sets execution variables from a JSON object of name/value pairs whenever the execution listener
 * fires.
 */
package com.hq.bpmn.processinstance.eventlistener;

import java.util.HashMap;
import java.util.Set;

import net.sf.json.JSONObject;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.delegate.Expression;

/**
 * 执行监听器，设置变量采用{"a":"b","c":"d"}传参
 */
public class SetVariablesExecutionListener implements ExecutionListener {
	private static final long serialVersionUID = 6723314853239154376L;
	private Expression variables;
	public void setVariables(Expression variables) {
		this.variables = variables;
	}
	
	@Override
	public void notify(DelegateExecution delegateExecution) throws Exception {
		// The expression is evaluated against the current execution and its result must be the
		// JSON text.
		String variablesJson =(String) variables.getValue(delegateExecution);
		@SuppressWarnings("unchecked")
		HashMap<String, String> variableMap=(HashMap<String, String>) JSONObject.toBean(JSONObject.fromObject(variablesJson), HashMap.class);
		Set<String> keySet = variableMap.keySet();
		// Each key becomes one execution variable: {"a":"b","c":"d"} sets a to "b" and c to "d".
		for(String key : keySet){
			delegateExecution.setVariable(key, variableMap.get(key));
		}
	}
}
