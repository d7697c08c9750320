/*
 * Groups analysis records into four lists: process-instance rows (PipddeplyAnalyDomain) and task
 * rows (TaskAnalysisDomain), each split into rows to update and rows to insert. Every list starts
 * empty, so the getters return null only if a setter was given null.
 */
package com.hq.bpmn.bpmnanalysis.bean;

import java.util.ArrayList;

public class PiAndTaskListDomain {
	
	private ArrayList<TaskAnalysisDomain> updateTaskData=new ArrayList<TaskAnalysisDomain>();
	
	private ArrayList<PipddeplyAnalyDomain> updatePiData=new ArrayList<PipddeplyAnalyDomain>();
	
	private ArrayList<TaskAnalysisDomain> insertTaskData=new ArrayList<TaskAnalysisDomain>();
	
	private ArrayList<PipddeplyAnalyDomain> insertPiData=new ArrayList<PipddeplyAnalyDomain>();

	public ArrayList<TaskAnalysisDomain> getUpdateTaskData() {
		return updateTaskData;
	}

	/**
	 * Setters keep the caller's list itself, so later changes to that list show through the
	 * getters.
	 */
	public void setUpdateTaskData(ArrayList<TaskAnalysisDomain> updateTaskData) {
		this.updateTaskData = updateTaskData;
	}

	public ArrayList<PipddeplyAnalyDomain> getUpdatePiData() {
		return updatePiData;
	}

	public void setUpdatePiData(ArrayList<PipddeplyAnalyDomain> updatePiData) {
		this.updatePiData = updatePiData;
	}


	public ArrayList<TaskAnalysisDomain> getInsertTaskData() {
		return insertTaskData;
	}

	public void setInsertTaskData(ArrayList<TaskAnalysisDomain> insertTaskData) {
		this.insertTaskData = insertTaskData;
	}

	public ArrayList<PipddeplyAnalyDomain> getInsertPiData() {
		return insertPiData;
	}

	public void setInsertPiData(ArrayList<PipddeplyAnalyDomain> insertPiData) {
		this.insertPiData = insertPiData;
	}
}
