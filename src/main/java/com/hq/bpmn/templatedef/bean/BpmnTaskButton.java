/*
 * Mutable bean describing one custom button on a task of a process definition: the definition and
 * task it belongs to, the button's key and name, a processor expression, its order and a launch
 * type. Every field is a String with a matching getter and setter that keep the field's snake_case
 * name, and nothing is validated or defaulted.
 */
package com.hq.bpmn.templatedef.bean;

public class BpmnTaskButton {
	
	private String id;  //id（主键)
	private String process_definition_id;/*流程定义id*/
	private String task_key;	/*环节key*/
	private String button_key;   /*定制按钮key*/
	private String button_name; /*定制按钮名称*/
	private String processor_expression; /*处理人表达式*/
	private String button_order;   /*按钮排序*/
	private String lunch_type;  /*启流程类型：1、按钮启流程，2、环节标题启流程*/
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getProcess_definition_id() {
		return process_definition_id;
	}
	public void setProcess_definition_id(String process_definition_id) {
		this.process_definition_id = process_definition_id;
	}
	public String getTask_key() {
		return task_key;
	}
	public void setTask_key(String task_key) {
		this.task_key = task_key;
	}
	public String getButton_key() {
		return button_key;
	}
	public void setButton_key(String button_key) {
		this.button_key = button_key;
	}
	public String getButton_name() {
		return button_name;
	}
	public void setButton_name(String button_name) {
		this.button_name = button_name;
	}
	public String getProcessor_expression() {
		return processor_expression;
	}
	public void setProcessor_expression(String processor_expression) {
		this.processor_expression = processor_expression;
	}
	/**
	 * Order is kept as text, so numeric sorting needs a conversion first; compared as strings,
	 * "10" would sort before "2".
	 */
	public String getButton_order() {
		return button_order;
	}
	public void setButton_order(String button_order) {
		this.button_order = button_order;
	}
	public String getLunch_type() {
		return lunch_type;
	}

	public void setLunch_type(String lunch_type) {
		this.lunch_type = lunch_type;
	}
	
	
	
}
