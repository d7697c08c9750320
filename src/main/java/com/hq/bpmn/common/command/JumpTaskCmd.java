/*
 * An Activiti command that moves one execution from its current activity straight to a chosen
 * destination activity without following outgoing flows. It loads the execution, stores the given
 * variables on it and marks the current activity as its position. It then fires each of its open
 * tasks' complete listeners and deletes that task with the jump reason. Finally it records the
 * activity end in history and starts the destination activity. It must run through a command
 * executor, because it reads `Context.getCommandContext()` as well as the context passed in.
 */
package com.hq.bpmn.common.command;

import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.task.Comment;

/**
 * 用户任务时点任务
 */
public class JumpTaskCmd implements Command<Comment>{
	
	//只做跳转事件不带评论
	public static String EVENTNAME_COMPLETE = "jump";//点跳转(正常跳转)
	/**
	 * The "returned" and "revoked" values are the same strings that BpmnResultUtil.isReturn tests
	 * for as a delete reason.
	 */
	public static String EVENTNAME_TO_REVOKED = "revoked";//撤销
	public static String EVENTNAME_TO_BE_RETURNED = "returned";//回退
	public static String EVENTNAME_TO_BE_RU_SUPPLEMENT = "ru_supplement";//补录
	public static String EVENTNAME_TO_BE_HI_SUPPLEMENT = "hi_supplement";//补录(历史任务参与人增加)
	
	/**
	 * Used twice: to load the execution and to find every task still attached to it.
	 */
	protected String executionId;
	
	protected ActivityImpl desActivity;
	
	protected Map<String, Object> paramvar;
	
	/**
	 * Set as both event source and activity before the history end is recorded, so that end is
	 * logged against this activity.
	 */
	protected ActivityImpl currentActivity;
	
	/**
	 * Passed to deleteTask as the delete reason of each removed task.
	 */
	protected String jumpTaskReason;
	
	//5个参数
	public JumpTaskCmd(String executionId, ActivityImpl desActivity, Map<String, Object> paramvar, ActivityImpl currentActivity, String jumpTaskReason) {
		this.executionId = executionId;
		this.desActivity = desActivity;
		this.paramvar = paramvar;
		this.currentActivity = currentActivity;
		this.jumpTaskReason = jumpTaskReason;
	}
	
	/**
	 * Order matters: variables and position are set before tasks are completed, so listeners see
	 * them. History is closed before executeActivity starts the new node.
	 */
	@Override
	public Comment execute(CommandContext commandContext) {
		
		//获取执行实例
		ExecutionEntity executionEntity = Context.getCommandContext().getExecutionEntityManager().findExecutionById(executionId);
		
		//流程变量
		executionEntity.setVariables(paramvar);
		//当前事件
		executionEntity.setEventSource(currentActivity);
		//当前事件
		executionEntity.setActivity(currentActivity);
		//获取当前任务
		List<TaskEntity> taskList = Context.getCommandContext().getTaskEntityManager().findTasksByExecutionId(executionId);
		// Each task fires its complete listeners before deletion, so listeners run while the task
		// still exists.
		for(TaskEntity taskEntity : taskList){
			//发布任务完成事件
			taskEntity.fireEvent(TaskListener.EVENTNAME_COMPLETE);
			//删除任务
			Context.getCommandContext().getTaskEntityManager().deleteTask(taskEntity, this.jumpTaskReason, false);
		}
		//离开的节点在历史中结束
		commandContext.getHistoryManager().recordActivityEnd(executionEntity);
		//跳转
		executionEntity.executeActivity(desActivity);
		// No comment is created, so callers always receive null.
		return null;
	}
}
