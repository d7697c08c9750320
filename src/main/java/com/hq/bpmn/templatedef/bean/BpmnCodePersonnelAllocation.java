/*
 * Maps one personnel-allocation entry under a type id: a name, the previous and next steps, the
 * handler expression for each step, and an order number. The expressions are kept as opaque
 * Strings and are not parsed or evaluated here. Unlike BpmnCode, orderId here is a String, so
 * ordering by it as text puts "10" before "9" unless it is converted to a number first.
 */
package com.hq.bpmn.templatedef.bean;

/**
 * 人员分配的映射类
 */
public class BpmnCodePersonnelAllocation {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 类型ID
	 */
	private String typeId;

	/**
	 * 名称
	 */
	private String name;

	/**
	 * 上一步
	 */
	private String prevStep;

	/**
	 * 上一步的处理人表达式
	 */
	private String prevStepExpression;

	/**
	 * 下一步
	 */
	private String nextStep;

	/**
	 * 下一步的处理人表达式
	 */
	private String nextStepExpression;

	/**
	 * 顺序号
	 */
	private String orderId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrevStep() {
		return prevStep;
	}

	public void setPrevStep(String prevStep) {
		this.prevStep = prevStep;
	}

	public String getPrevStepExpression() {
		return prevStepExpression;
	}

	public void setPrevStepExpression(String prevStepExpression) {
		this.prevStepExpression = prevStepExpression;
	}

	public String getNextStep() {
		return nextStep;
	}

	public void setNextStep(String nextStep) {
		this.nextStep = nextStep;
	}

	public String getNextStepExpression() {
		return nextStepExpression;
	}

	public void setNextStepExpression(String nextStepExpression) {
		this.nextStepExpression = nextStepExpression;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
}
