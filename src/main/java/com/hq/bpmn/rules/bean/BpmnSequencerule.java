/*
 * Maps one condition row of a sequence-flow rule: the rule code, the process definition or
 * template, the flow line, the business form element it tests, the match condition code and the
 * values to compare against. The class only stores these values and does no comparison itself.
 * value1, value2 and value3 are all Strings, so a caller must parse them before comparing them as
 * numbers or dates. matchConditionType and isInclue are Integers and can be null.
 */
package com.hq.bpmn.rules.bean;

/**
 * <p>
 * 连线规则的映射类（同 code 的规则为一组，组内条件取与）
 * </p>
 *
 */
public class BpmnSequencerule {

	/**
	 * 主键
	 */
	private String id;

	/**
	 * 规则编码
	 */
	private String code;

	/**
	 * 规则名称
	 */
	private String name;

	/**
	 * 流程类别
	 */
	private String category;

	/**
	 * 流程定义ID
	 */
	private String procDefId;

	/**
	 * 流程模板ID
	 */
	private String templatedefId;

	/**
	 * 连线标识
	 */
	private String sequenceFlow;

	/**
	 * 业务表单
	 */
	private String businessForm;

	/**
	 * 业务要素
	 */
	private String businessElement;

	/**
	 * 业务要素名称
	 */
	private String businessElementName;

	/**
	 * 匹配条件类型
	 */
	private Integer matchConditionType;

	/**
	 * 匹配条件编码（check、==、>=、<=、!=、>、<、start、end、contain、between 等）
	 */
	private String matchConditionCode;

	/**
	 * 匹配条件名称
	 */
	private String matchConditionName;

	/**
	 * 多选条件
	 */
	private String multiSelectCondition;

	/**
	 * 多选条件名称
	 */
	private String multiSelectConditionName;

	/**
	 * 多选值
	 */
	private String multiSelectValue;

	/**
	 * 是否包含：0 不包含，1 包含
	 */
	private Integer isInclue;

	/**
	 * 规则值1
	 */
	private String value1;

	/**
	 * 规则值2（区间上限）
	 */
	private String value2;

	/**
	 * 规则值3（多选值，以逗号分隔）
	 */
	private String value3;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Rows are grouped by this String as it is stored; nothing here trims it or folds its case, so
	 * "A1" and "a1 " count as different codes.
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public void setProcDefId(String procDefId) {
		this.procDefId = procDefId;
	}

	public String getTemplatedefId() {
		return templatedefId;
	}

	public void setTemplatedefId(String templatedefId) {
		this.templatedefId = templatedefId;
	}

	public String getSequenceFlow() {
		return sequenceFlow;
	}

	public void setSequenceFlow(String sequenceFlow) {
		this.sequenceFlow = sequenceFlow;
	}

	public String getBusinessForm() {
		return businessForm;
	}

	public void setBusinessForm(String businessForm) {
		this.businessForm = businessForm;
	}

	public String getBusinessElement() {
		return businessElement;
	}

	public void setBusinessElement(String businessElement) {
		this.businessElement = businessElement;
	}

	public String getBusinessElementName() {
		return businessElementName;
	}

	public void setBusinessElementName(String businessElementName) {
		this.businessElementName = businessElementName;
	}

	public Integer getMatchConditionType() {
		return matchConditionType;
	}

	public void setMatchConditionType(Integer matchConditionType) {
		this.matchConditionType = matchConditionType;
	}

	/**
	 * Stored as raw text such as ">=" or "between"; nothing here checks it against the known codes
	 * or against matchConditionType.
	 */
	public String getMatchConditionCode() {
		return matchConditionCode;
	}

	public void setMatchConditionCode(String matchConditionCode) {
		this.matchConditionCode = matchConditionCode;
	}

	public String getMatchConditionName() {
		return matchConditionName;
	}

	public void setMatchConditionName(String matchConditionName) {
		this.matchConditionName = matchConditionName;
	}

	public String getMultiSelectCondition() {
		return multiSelectCondition;
	}

	public void setMultiSelectCondition(String multiSelectCondition) {
		this.multiSelectCondition = multiSelectCondition;
	}

	public String getMultiSelectConditionName() {
		return multiSelectConditionName;
	}

	public void setMultiSelectConditionName(String multiSelectConditionName) {
		this.multiSelectConditionName = multiSelectConditionName;
	}

	/**
	 * multiSelectValue and value3 both carry multi-select values, and nothing in this class keeps
	 * them in sync.
	 */
	public String getMultiSelectValue() {
		return multiSelectValue;
	}

	public void setMultiSelectValue(String multiSelectValue) {
		this.multiSelectValue = multiSelectValue;
	}

	/**
	 * Returns null when unset; only 0 and 1 are described for this field, but the setter accepts
	 * any Integer.
	 */
	public Integer getIsInclue() {
		return isInclue;
	}

	public void setIsInclue(Integer isInclue) {
		this.isInclue = isInclue;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	/**
	 * Used with value1 for a between condition, for example value1 "10" and value2 "20" give the
	 * range 10 to 20; whether the two ends are included is not decided here.
	 */
	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	/**
	 * Holds a list such as "A,B,C" as one String; splitting it on commas, and trimming any spaces
	 * around items, is left to the caller.
	 */
	public String getValue3() {
		return value3;
	}

	public void setValue3(String value3) {
		this.value3 = value3;
	}
}
