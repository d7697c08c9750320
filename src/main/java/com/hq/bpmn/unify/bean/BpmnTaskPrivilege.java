/*
 * Gathers the table privileges for one task definition key within one process definition. They are
 * split into three lists for starter, submitter and candidate, each with a boolean telling whether
 * that role applies. The class only stores these values, and nothing here ties a flag to its list.
 */
package com.hq.bpmn.unify.bean;

import java.util.List;

public class BpmnTaskPrivilege {
	private String taskDefKey;

	private String proDefId;
	
	/**
	 * The three flags start false explicitly, which matches the Java default, so a new object
	 * claims no role until a setter runs.
	 */
	private boolean isStarter = false;
	private boolean isSubmitter = false;
	private boolean isCandidater = false;

	private List<BpmnTablePrivilege> starterList; // 业务角色
	
	private List<BpmnTablePrivilege> submitterList; // 运行时业务角色
	
	private List<BpmnTablePrivilege> candidaterList; // 运行时业务角色
	
	public String getTaskDefKey() {
		return taskDefKey;
	}

	public void setTaskDefKey(String taskDefKey) {
		this.taskDefKey = taskDefKey;
	}

	public String getProDefId() {
		return proDefId;
	}

	public void setProDefId(String proDefId) {
		this.proDefId = proDefId;
	}

	public List<BpmnTablePrivilege> getStarterList() {
		return starterList;
	}

	public void setStarterList(List<BpmnTablePrivilege> starterList) {
		this.starterList = starterList;
	}

	public List<BpmnTablePrivilege> getSubmitterList() {
		return submitterList;
	}

	public void setSubmitterList(List<BpmnTablePrivilege> submitterList) {
		this.submitterList = submitterList;
	}

	public List<BpmnTablePrivilege> getCandidaterList() {
		return candidaterList;
	}

	public void setCandidaterList(List<BpmnTablePrivilege> candidaterList) {
		this.candidaterList = candidaterList;
	}

	public boolean isStarter() {
		return isStarter;
	}

	/**
	 * Named setStarter and isStarter, so JavaBeans tools see a property called starter, not
	 * isStarter; the same holds for the other two flags.
	 */
	public void setStarter(boolean isStarter) {
		this.isStarter = isStarter;
	}

	public boolean isSubmitter() {
		return isSubmitter;
	}

	public void setSubmitter(boolean isSubmitter) {
		this.isSubmitter = isSubmitter;
	}

	public boolean isCandidater() {
		return isCandidater;
	}

	public void setCandidater(boolean isCandidater) {
		this.isCandidater = isCandidater;
	}

}
