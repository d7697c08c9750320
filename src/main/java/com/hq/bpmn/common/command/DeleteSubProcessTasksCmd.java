/*
 * Removes a sub-process execution tree. It first collects the given execution id and every
 * descendant id, parent before children. Then, for each collected execution, it deletes the
 * runtime tasks and their historic task rows, deletes the execution with cascade, and calls the
 * DAO to update history activity rows for that execution id. It always returns null.
 */
package com.hq.bpmn.common.command;

import com.hq.bpmn.processinstance.dao.BpmnActHiProcinstDao;

import java.util.ArrayList;
import java.util.List;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;

/**
 * 递归删除子流程下面的所有task
 * 
 */
public class DeleteSubProcessTasksCmd implements Command<Comment> {

    protected String executionId;
    protected BpmnActHiProcinstDao bpmnActHiProcinstDao;

    public DeleteSubProcessTasksCmd(String executionId,
    		BpmnActHiProcinstDao bpmnActHiProcinstDao) {
        this.executionId = executionId;
        this.bpmnActHiProcinstDao = bpmnActHiProcinstDao;
    }

    @Override
    public Comment execute(CommandContext commandContext) {
    	ExecutionEntity processInst = Context
                .getCommandContext()
                .getExecutionEntityManager()
                .findExecutionById(executionId);
    	List<String> list=new ArrayList<String>();
    	findExecutionIdRecursion(list, processInst);
    	// Runs once, with a fixed argument, before any execution is touched.
    	bpmnActHiProcinstDao.deleteHistoricActivityInstance("01");
    	for (String ruExecutionId : list) {
	    	ExecutionEntity executionEntity = Context
	                .getCommandContext()
	                .getExecutionEntityManager()
	                .findExecutionById(ruExecutionId);
	        if (executionEntity == null) {
	            // Thrown if any collected id no longer resolves to an execution when its turn
	            // comes. This stops the remaining deletions.
	            throw new ActivitiObjectNotFoundException("No process instance found for id '" + ruExecutionId + "'", ProcessInstance.class);
	        }
	        List<TaskEntity> tasks = Context
	                .getCommandContext()
	                .getTaskEntityManager()
	                .findTasksByExecutionId(executionEntity.getId());
	        for (TaskEntity task : tasks) {
	            // Deletes the runtime task with an empty reason and cascade set to true. The
	            // historic task row is then removed by id.
	            Context.getCommandContext().getTaskEntityManager().deleteTask(task, "", true);
	            Context.getCommandContext().getHistoricTaskInstanceEntityManager().deleteHistoricTaskInstanceById(task.getId());
	        }
	        executionEntity.deleteCascade("");
	        bpmnActHiProcinstDao.updateHisActivityInstanceNullByExeID(ruExecutionId);
    	}
        return null;
    }
    
    /**
     * Depth-first, pre-order walk. Given A with children B and C, where B has child D, the list
     * becomes A, B, D, C, following the order the manager returns children. A null or empty child
     * list ends that branch.
     */
    private void findExecutionIdRecursion(List<String> executionIds,ExecutionEntity executionEntity) {
    	executionIds.add(executionEntity.getId());
    	List<ExecutionEntity> executionEntityList = Context.getCommandContext().getExecutionEntityManager().findChildExecutionsByParentExecutionId(executionEntity.getId());
        if (executionEntityList==null||executionEntityList.size()==0) {
                return;
        }
        for(ExecutionEntity executionInst:executionEntityList){
            findExecutionIdRecursion(executionIds, executionInst);
        }
    }
}
