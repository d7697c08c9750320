/*
 * Resolves business tickets and process categories to Activiti process instances and answers the
 * workflow questions built on them: which table and field permissions a user holds, what comment
 * and variables the previous task left, who may claim or operate a task, and where a finished
 * ticket ended. A ticket is located by taking the process definitions of its category (bpmnType)
 * and asking for an instance whose business key is the ticket id; the first match ends the search.
 * Permission methods gather task definition keys and pass them, with a role name, to
 * getProcessBusinessRole, which fills one shared BpmnTaskPrivilege. Other methods suspend an
 * instance and rewrite history rows so that it looks finished, reverse that, or build the list of
 * a user's handled tickets as SQL text or temp-table rows. Results travel in ProcessResult, and
 * each branch sets its own success, code, message and result.
 */
package com.hq.bpmn.unify.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.command.JumpTaskCmd;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.exception.BpmnException;
import com.hq.bpmn.extras.bean.BpmnDelegate;
import com.hq.bpmn.processinstance.bean.BpmnCountersign;
import com.hq.bpmn.processinstance.bean.BpmnDelegateDetail;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnPath;
import com.hq.bpmn.processinstance.bean.BpmnTicketExtend;
import com.hq.bpmn.processinstance.dao.BpmnCountersignDao;
import com.hq.bpmn.processinstance.service.impl.ProcessInstanceServiceImpl;
import com.hq.bpmn.unify.bean.BpmnFieldPrivilege;
import com.hq.bpmn.unify.bean.BpmnFieldSecu;
import com.hq.bpmn.unify.bean.BpmnTablePrivilege;
import com.hq.bpmn.unify.bean.BpmnTableSecu;
import com.hq.bpmn.unify.bean.BpmnTaskPrivilege;
import com.hq.bpmn.unify.bean.BpmnVariable;
import com.hq.bpmn.unify.bean.TicketVariable;
import com.hq.bpmn.unify.dao.BpmnFieldPrivilegeDao;
import com.hq.bpmn.unify.dao.BpmnTablePrivilegeDao;
import com.hq.bpmn.unify.dao.BpmnVariableDao;
import com.hq.bpmn.unify.service.UnifyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.Execution;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that gets processEngine and the template, delegate, identity-link, history-table
 * and table-name collaborators used below from ProcessInstanceServiceImpl, and adds the four DAOs
 * declared here. Apart from these injected collaborators and the logger it keeps no fields, so
 * calls share no per-request state.
 */
@Service
public class UnifyServiceImpl
		extends ProcessInstanceServiceImpl
		implements UnifyService{
	
	Logger logger=Logger.getLogger(UnifyServiceImpl.class);
	
	/**
	 * Reads the variable pool rows of a process definition, looked up by its id in
	 * queryBpmnVariable.
	 */
	@Autowired
	private BpmnVariableDao bpmnVariableDao;
	
	/**
	 * Serves table-permission rows per definition, task key and role, plus the field-name, CSID
	 * and business-table lookups used by the select methods near the end.
	 */
	@Autowired
	private BpmnTablePrivilegeDao bpmnTablePrivilegeDao;
	
	/**
	 * Serves field-permission rows filtered by the same definition, task key and role as the table
	 * rows, plus a tableId.
	 */
	@Autowired
	private BpmnFieldPrivilegeDao bpmnFieldPrivilegeDao;
	
	/**
	 * Finds pending inner countersign rows for a task and assignee, which verifyTaskPrivilege
	 * counts as permission to act on the task.
	 */
	@Autowired
	private BpmnCountersignDao bpmnCountersignDao;

	/**
	 * Setters let the DAOs be assigned directly as well as through field injection.
	 */
	public void setBpmnCountersignDao(BpmnCountersignDao bpmnCountersignDao) {
		this.bpmnCountersignDao = bpmnCountersignDao;
	}

	public void setBpmnVariableDao(BpmnVariableDao bpmnVariableDao) {
		this.bpmnVariableDao = bpmnVariableDao;
	}

	public void setBpmnTablePrivilegeDao(BpmnTablePrivilegeDao bpmnTablePrivilegeDao) {
		this.bpmnTablePrivilegeDao = bpmnTablePrivilegeDao;
	}

	public void setBpmnFieldPrivilegeDao(BpmnFieldPrivilegeDao bpmnFieldPrivilegeDao) {
		this.bpmnFieldPrivilegeDao = bpmnFieldPrivilegeDao;
	}
	
	/**
	 * Returns the variable pool of the process definition behind a ticket. The definition id comes
	 * from the running instance when there is one, otherwise from the ticket's history or from the
	 * narrowed definition query, as traced below.
	 */
	@Override
	public ProcessResult<List<BpmnVariable>> queryBpmnVariable(BpmnExecutionInfo bpmnExecutionInfo) {
		
		ProcessResult<List<BpmnVariable>> pr=new ProcessResult<List<BpmnVariable>>();
		// The category query is kept in a variable because the fallback path narrows it and reads
		// it again after the running-instance search fails.
		ProcessDefinitionQuery processDefinitionQuery =processEngine.getRepositoryService().createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType());
		List<ProcessDefinition> processDefinitions=processDefinitionQuery.list();
		//通过业务ID和流程定义对象获取唯一的流程实例对象
		ProcessInstanceQuery processInstanceQuery=processEngine.getRuntimeService().createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		ProcessInstance processInstance=null;
		for(ProcessDefinition processDefinition:processDefinitions){
			// The same instance query object is reused, so each call replaces the previous
			// definition filter; the loop stops at the first definition that has a running
			// instance for the ticket.
			processInstance=processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(processInstance != null){
				break;
			}
		}
		String processDefinitionId=null;
		if(processInstance != null){
			//获取流程实例定义ID，根据类型
			processDefinitionId=processInstance.getProcessDefinitionId();
		}else if(processDefinitions.size() > 0){
			//通过流程引擎历史查询对象获取该流程实例的所有历史流程实例对象
			HistoricProcessInstanceQuery hisProcessInstanceQuery= processEngine.getHistoryService().createHistoricProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
			//增加过滤功能
			ActivitiHelper activitiHelper = new ActivitiHelper();
			// Fallback path: ActivitiHelper narrows the category query using the template
			// definitions DAO; when nothing is left the call fails with BPM_00060 before any
			// definition id is chosen.
			processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnExecutionInfo.getBpmnType(), processDefinitionQuery, bpmnTemplateDefDao);
			if (processDefinitionQuery.count() < 1) {
				pr.setCode("BPM_00060");
				pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
				pr.setSuccess(false);
				return pr;
			}
			
			// With no historic instance for the ticket, the narrowed query must hold exactly one
			// definition, because Activiti's singleResult throws when several match.
			if(hisProcessInstanceQuery.count()==0){
				processDefinitionId=processDefinitionQuery.singleResult().getId();
			}else{
				//获取查询的流程实例对象集合
				List<HistoricProcessInstance> historicPIs=hisProcessInstanceQuery.list();
				ProcessDefinition processDef = null;
				// The break leaves only the inner loop, so when several historic instances match
				// category definitions, the instance listed last decides processDef. Example:
				// historic instances on definitions d1 and then d2, both in the category, give d2.
				for(HistoricProcessInstance historicProcessInstance : historicPIs){
					for(ProcessDefinition processDefinition : processDefinitions){
						if(historicProcessInstance.getProcessDefinitionId().equals(processDefinition.getId())){
							processDef = processDefinition;
							break;
						}
					}
				}
				
				if(processDef != null){
					processDefinitionId = processDef.getId();
				}else{
					// A ticket whose history lies only under definitions outside the category
					// falls back to the narrowed definition.
					processDefinitionId=processDefinitionQuery.singleResult().getId();
				}
			}
		}
		// processDefinitionId is still null only when the category has no definitions at all; the
		// result then comes back with no success flag, message or result set.
		if(processDefinitionId != null){
			//查出参数列表
			List<BpmnVariable> variables=bpmnVariableDao.selectVariableByProDefId(processDefinitionId);
			pr.setResult(variables);
			pr.setMessage("根据类别查询参数池成功");
			pr.setSuccess(true);
		}
		
		return pr;
		
	}
	
	/**
	 * Merges a JSON array of name/value objects into the caller's param map. A null or empty
	 * string leaves param untouched, and a repeated name keeps the value listed last:
	 * [{"name":"a","value":"x"},{"name":"a","value":"y"}] puts a=y.
	 */
	@Override
	public void queryBpmnParam(String variable, Map<String, Object> param) {
		if (variable != null && variable.length() > 0) {
			JSONArray jsonArray = JSONArray.fromObject(variable);
			TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray,TicketVariable.class);
			List<TicketVariable> variableList = Arrays.asList(array);
			for(TicketVariable ticketVariable:variableList){
				param.put(ticketVariable.getName(), ticketVariable.getValue());
			}
		}	
	}
	/**
	 * Overrides the parent's variable hook with the same JSON format as queryBpmnParam, but
	 * collects the pairs in a fresh map and writes them to the task in a single setVariables call;
	 * a null or empty string writes nothing.
	 */
	@Override
	protected void updateVariable(String taskId, String variable,
			TaskService taskService) {
		if (variable != null && variable.length() > 0) {
			JSONArray jsonArray = JSONArray.fromObject(variable);
			TicketVariable[] array = (TicketVariable[])JSONArray.toArray(jsonArray,TicketVariable.class);
			List<TicketVariable> variableList = Arrays.asList(array);
			Map<String,Object> param=new HashMap<String, Object>();
			for(TicketVariable ticketVariable:variableList){
				param.put(ticketVariable.getName(), ticketVariable.getValue());
			}
			taskService.setVariables(taskId, param);
		}	
	}
	
	/**
	 * Computes, by role, what a user may do on a ticket's running instance. The task keys come
	 * from the instance's active tasks and child executions; the starter, submitter and candidate
	 * checks then each add their role's tables through getProcessBusinessRole into one
	 * BpmnTaskPrivilege.
	 */
	@Override
	public ProcessResult<BpmnTaskPrivilege> queryPriByUserIdAndBpmnTypeAndTicketId(String userId,String bpmnType,String ticketId) {

		ProcessResult<BpmnTaskPrivilege> pr=new ProcessResult<BpmnTaskPrivilege>();

		//获取流程引擎对象
		RepositoryServiceImpl repositoryService = (RepositoryServiceImpl)processEngine.getRepositoryService();
		RuntimeService runtimeService= processEngine.getRuntimeService();

		//通过流程定义Query对象查询当前类型下所有流程定义对象
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery();
		List<ProcessDefinition> processDefinitions = processDefinitionQuery.processDefinitionCategory(bpmnType).list();


		//通过流程定义对象获取当前流程定义的流程实例（启动）
		ProcessInstanceQuery processInstanceQuery = runtimeService.createProcessInstanceQuery();

		//填充业务ID（唯一对应属性）
		processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);
		ProcessInstance processInstance=null;

		for(ProcessDefinition processDefinition : processDefinitions){
			// As in queryBpmnVariable, the reused query takes a new definition filter on each
			// pass, and the first running instance found ends the search.
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();

			if(processInstance != null){
				break;
			}
		}
		
		//如果找不到流程实例,表示业务Key传错了，或者返回结果为NULL
		if(null==processInstance){
			// No running instance is reported without failing: success stays true, with code
			// BPM_00030 and a null result, so callers must check the result as well as the flag.
			pr.setResult(null);
			pr.setCode("BPM_00030");
			pr.setMessage("根据工单号查询不到对应的流程实例，查询不到权限信息");
			pr.setSuccess(true);
			return pr;
		}
		
		//获取流程模板ID
		String proDefId=processInstance.getProcessDefinitionId();
		//获取流程实例ID
		String proInsId=processInstance.getProcessInstanceId();
		
		
		//获取任务引擎对象
		TaskService taskService= processEngine.getTaskService();
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(proInsId).list();
		List<String> taskDefKeys=new ArrayList<String>();
		// Active tasks give their definition keys, and the executions loop below adds the activity
		// ids of child executions (those with a parent). Keys are not de-duplicated, and
		// getProcessBusinessRole runs its queries once per list entry.
		for(Task task : tasks){
			taskDefKeys.add(task.getTaskDefinitionKey());
		}
		
		//取得该流程实例对应的所有执行对象
		List<Execution> executionList = processEngine.getRuntimeService().createExecutionQuery().processInstanceId(proInsId).list();
		
		for(Execution execution : executionList){
			if (execution.getParentId() != null&&execution.getActivityId() != null) {
				taskDefKeys.add(execution.getActivityId());
			}
		}
		
		//创建一个数据表权限对象
		BpmnTaskPrivilege bpmnTaskPrivilege =new BpmnTaskPrivilege();
		
		
		HistoryService historyService=processEngine.getHistoryService();
		//查看是否是发起人
		HistoricProcessInstanceQuery historicProcessInstanceQuery=historyService.createHistoricProcessInstanceQuery();
		// The start user is read from the most recently started historic record of this instance;
		// get(0) needs that list to be non-empty.
		HistoricProcessInstance historicProcessInstance=historicProcessInstanceQuery.processInstanceId(processInstance.getProcessInstanceId()).orderByProcessInstanceStartTime().desc().list().get(0);
		String startUserId=historicProcessInstance.getStartUserId();
		
		// userId must be non-null because it is the receiver of equals. Each role flag is set only
		// when that role produced at least one table row.
		if(userId.equals(startUserId)){
			//具有发起人的权限
			bpmnTaskPrivilege = getProcessBusinessRole(bpmnTaskPrivilege, taskDefKeys, proDefId, "starter", bpmnType);
			if(bpmnTaskPrivilege.getStarterList() != null && bpmnTaskPrivilege.getStarterList().size() > 0){
				bpmnTaskPrivilege.setStarter(true);
			}
		}
		
		//查看是否是提交人
		//获取历史任务实例
		List<HistoricTaskInstance> hisTaskInsList=historyService.createHistoricTaskInstanceQuery().processDefinitionId(proDefId).processInstanceId(proInsId).orderByHistoricTaskInstanceStartTime().desc().list();
		
		// Submitter means the assignee of the second most recently started task, index 1 of the
		// descending list. Example: tasks A, B and C started in that order with C open give [C, B,
		// A], so B's assignee is compared. With fewer than two tasks this check is skipped.
		if(hisTaskInsList != null && hisTaskInsList.size() > 1 && userId.equals(hisTaskInsList.get(1).getAssignee())){
			//提交人权限
			bpmnTaskPrivilege = getProcessBusinessRole(bpmnTaskPrivilege, taskDefKeys, proDefId, "submitter", bpmnType);
			if(bpmnTaskPrivilege.getSubmitterList() != null && bpmnTaskPrivilege.getSubmitterList().size() > 0){
				bpmnTaskPrivilege.setSubmitter(true);
			}
		}
		
		//查看是否是候选人(拥有的权限：候选人权限)
		boolean flag=false;
		//查询当前流程实例下的当前任务
		TaskQuery currentInstanceTaskQuery=taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId());
		
		if(currentInstanceTaskQuery.count()>0){
			List<Task> currentinstanceTasks=currentInstanceTaskQuery.list();

			// Candidate rules per active task: a task with no identity links admits anyone; an
			// assigned task admits only its assignee; an unassigned task with links admits the
			// user when a candidate-user query on that task matches. One admitting task is enough
			// for the whole instance.
			for(Task task:currentinstanceTasks){
				List<IdentityLink> identityLinkList=taskService.getIdentityLinksForTask(task.getId());

				if(identityLinkList.size()==0){
					flag=true;
					continue;
				}
				if(task.getAssignee()!=null){
					if(userId.equals(task.getAssignee())){
						flag=true;
					}
					continue;
				}
								
				//获取该任务上的候选人对象
				TaskQuery condidateUserTaskQuery=taskService.createTaskQuery().taskId(task.getId()).taskCandidateUser(userId);

				if(condidateUserTaskQuery.count()>0){
					flag=true;
				}
			}
		}
		
		if(flag){
			// Candidate privileges use the same key list as the other roles, so they cover all
			// collected task and child-execution keys, not only the task that admitted the user.
			bpmnTaskPrivilege = getProcessBusinessRole(bpmnTaskPrivilege, taskDefKeys, proDefId, "candidater", bpmnType);
			
			if(bpmnTaskPrivilege.getCandidaterList() != null && bpmnTaskPrivilege.getCandidaterList().size() > 0){
				bpmnTaskPrivilege.setCandidater(true);
			}
		}
		
		pr.setResult(bpmnTaskPrivilege);
		pr.setMessage("查询权限信息成功");
		pr.setSuccess(true);
		
		return pr;
	}
	
	
	/**
	 * 封装权限信息（1个发起人多个节点，所以将节点的权限相同的放在表里）
	 */
	private BpmnTaskPrivilege getProcessBusinessRole(BpmnTaskPrivilege taskPrivilege,List<String> taskDefKeys,String proDefId,String runTimeBpmnRole,String bpmnType){
		
		//创建多张表，表中包含多个字段对象的集合，BpmnTablePrivilege数据表权限对象、BpmnFieldPrivilege字段权限对象
		List<BpmnTablePrivilege> tableBpmnTablePrivileges=new ArrayList<BpmnTablePrivilege>();
		
		// The table list is created once before this loop, so it accumulates across task keys and
		// is stored again as the role's list after each key that leaves it non-empty. For starter,
		// taskDefKey is overwritten each time: with keys [k1, k2] where only k1 has tables, the
		// list is non-empty at k2 too, so taskDefKey ends as k2.
		for(String taskDefKey:taskDefKeys){
			Map<String, String> paramMap=new LinkedHashMap<String, String>();
			// A fresh map per key is passed to the table query and then, with tableId added, to
			// the field query for each table.
			paramMap.put("proDefId", proDefId);
			paramMap.put("taskDefKey", taskDefKey);
			paramMap.put("runTimeBpmnRole", runTimeBpmnRole);
			
			
			//获取数据表对象
			List<BpmnTableSecu> tableSecuList=bpmnTablePrivilegeDao.selectTablePrivilege(paramMap);
			
			for(BpmnTableSecu tableSecu:tableSecuList){
				BpmnTablePrivilege tablePrivilege=new BpmnTablePrivilege();
				tablePrivilege.setId(tableSecu.getId());
				tablePrivilege.setTableId(tableSecu.getTableId());
				
				// Display names come from bpmnTableService when it is present; each name is looked
				// up twice, once to test for null and once to store, and stays unset when the
				// lookup gives null.
				if(null!=bpmnTableService&&null!=bpmnTableService.getTableNameByDbName(tableSecu.getTableDBName(), null)){
					tablePrivilege.setTableName(bpmnTableService.getTableNameByDbName(tableSecu.getTableDBName(),null));
				}
				
				tablePrivilege.setTableDBName(tableSecu.getTableDBName());
				tablePrivilege.setCanNotAdd(tableSecu.getCanNotAdd());
				tablePrivilege.setCanNotDelete(tableSecu.getCanNotDelete());
				
				tablePrivilege.setCanNotModify(tableSecu.getCanNotModify());
				tablePrivilege.setCanNotVisible(tableSecu.getCanNotVisble());
				
				// Adding tableId narrows the field query to this table while keeping the
				// definition, key and role filters; the next table in the loop overwrites it.
				paramMap.put("tableId", tableSecu.getTableId());
				
				
				List<BpmnFieldSecu> fieldSecuList=bpmnFieldPrivilegeDao.selectFieldPrivilege(paramMap);

				//创建字段权限对象的集合，用于保存字段权限
				List<BpmnFieldPrivilege> fieldBpmnFieldPrivileges=new ArrayList<BpmnFieldPrivilege>();
				
				for(BpmnFieldSecu fieldSecu:fieldSecuList){
					BpmnFieldPrivilege fieldPrivilege=new BpmnFieldPrivilege();
					fieldPrivilege.setId(fieldSecu.getId());
					fieldPrivilege.setFieldId(fieldSecu.getFieldId());
					
					if(null!=bpmnTableService&&null!=bpmnTableService.getFieldNameByDbName(fieldSecu.getFieldDBName(),tableSecu.getTableId())){
						fieldPrivilege.setFieldName(bpmnTableService.getFieldNameByDbName(fieldSecu.getFieldDBName(),tableSecu.getTableId()));
					}
					
					fieldPrivilege.setFieldDBName(fieldSecu.getFieldDBName());
					
					fieldPrivilege.setCanNotModify(fieldSecu.getCanNotModify());
					fieldPrivilege.setCanNotVisble(fieldSecu.getCanNotVisble());
					fieldPrivilege.setMustFillIn(fieldSecu.getMustFillIn());
					fieldBpmnFieldPrivileges.add(fieldPrivilege);
				}
				
				tablePrivilege.setBpmnFieldPrivilegeList(fieldBpmnFieldPrivileges);
				tableBpmnTablePrivileges.add(tablePrivilege);
			}
			
			// While no table rows have been found, the role's list on taskPrivilege keeps whatever
			// it held before, possibly null, which callers read as no privilege. A role name other
			// than the three listed sets nothing.
			if(tableBpmnTablePrivileges.size()>0){
				if(runTimeBpmnRole.equals("starter")){
					taskPrivilege.setTaskDefKey(taskDefKey);
					taskPrivilege.setProDefId(proDefId);
					taskPrivilege.setStarterList(tableBpmnTablePrivileges);
				}else if(runTimeBpmnRole.equals("candidater")){
					taskPrivilege.setCandidaterList(tableBpmnTablePrivileges);
				}else if(runTimeBpmnRole.equals("submitter")){
					taskPrivilege.setSubmitterList(tableBpmnTablePrivileges);
				}
			}
			
		}
		// The object passed in is the one returned, so callers accumulate several roles on one
		// BpmnTaskPrivilege by passing it back in.
		return taskPrivilege;
	}
	
	/**
	 * Returns the comment text of the task that finished just before the given active task. A task
	 * is on the main line when its execution id equals its process instance id; branch tasks look
	 * first on their own execution and then on the main one. The result is filled only when the
	 * chosen task has exactly one comment; otherwise success is true with a null result.
	 */
	@Override
	public ProcessResult<String> queryPrevTaskCommentByCurrentTaskId(String currentTaskId){
		
		ProcessResult<String> pr=new ProcessResult<String>();
		
		TaskService taskService= processEngine.getTaskService();
		HistoryService historyService=processEngine.getHistoryService();
		
		TaskQuery taskQueryByTaskId=taskService.createTaskQuery().taskId(currentTaskId);
		
		if(taskQueryByTaskId.count()==1){
			Task currentTask=taskQueryByTaskId.singleResult();
			String currentExecutionId=currentTask.getExecutionId();
			String processInstanceId=currentTask.getProcessInstanceId();
			//判断是否是主线
			if(currentExecutionId.equals(processInstanceId)){
				// Main line: the latest finished task of the whole instance by end time, whichever
				// execution it ran on.
				List<HistoricTaskInstance> historicTaskList=historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
				if(historicTaskList.size()<=0){
					pr.setSuccess(false);
					pr.setCode("BPM_00031");
					pr.setMessage("没有任务给该任务发送消息");
					
					return pr;
				}
				// An empty list has already returned with BPM_00031, so index 0 exists here.
				HistoricTaskInstance historicTaskInstance=historicTaskList.get(0);
				List<Comment> commentList=taskService.getTaskComments(historicTaskInstance.getId());

				if(commentList!=null&&commentList.size()==1){
					pr.setResult(commentList.get(0).getFullMessage());
				}
			}else{
				// Branch: the latest finished task on the same execution, so tasks on sibling
				// executions are not considered here.
				List<HistoricTaskInstance> historicTaskByExecIdList=historyService.createHistoricTaskInstanceQuery().executionId(currentExecutionId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
				
				if(historicTaskByExecIdList.size()>0){
		            //获取历史任务实例对象
	                HistoricTaskInstance historicTaskInstance=historicTaskByExecIdList.get(0);
	                //通过任务ID获取评论，并得到一个评论的集合
	                List<Comment> commentList=taskService.getTaskComments(historicTaskInstance.getId());

	            	if(commentList!=null&&commentList.size()==1){
						pr.setResult(commentList.get(0).getFullMessage());
					}
				}else{
					//分支拼接的线
					historicTaskByExecIdList=historyService.createHistoricTaskInstanceQuery().executionId(processInstanceId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
					
					// A branch execution with no finished task falls back to the main execution's
					// latest finished task; if that is empty too the call fails with BPM_00031.
					if(historicTaskByExecIdList.size()<=0){
						pr.setSuccess(false);
						pr.setCode("BPM_00031");
						pr.setMessage("没有任务给该任务发送消息");
						
						return pr;
					}
					HistoricTaskInstance historicTaskInstance=historicTaskByExecIdList.get(0);
					List<Comment> commentList=taskService.getTaskComments(historicTaskInstance.getId());

					if(commentList!=null&&commentList.size()==1){
						pr.setResult(commentList.get(0).getFullMessage());
					}
				}
			}
			pr.setSuccess(true);
			pr.setMessage("获取评论成功");
		}else{
			// A task id that matches no running task, or more than one, fails with a message
			// naming the id.
			pr.setSuccess(false);
			pr.setMessage("请检查，参数任务Id:"+currentTaskId+"的值是否正确！");
		}	
		return pr;
	}
	
	/**
	 * Same lookup as queryPrevTaskCommentByCurrentTaskId, but the caller supplies the execution
	 * and instance ids directly. Historic tasks are not filtered by finished() and are ordered by
	 * start time, so an open task on that execution, if it started last, is the one whose comment
	 * is read.
	 */
	@Override
	public ProcessResult<String> queryPrevTaskCommentByCurrentExecIdAndPiId(String currentExecId,String piId){
		
		ProcessResult<String> pr=new ProcessResult<String>();
		
		TaskService taskService= processEngine.getTaskService();
		HistoryService historyService=processEngine.getHistoryService();
		
		//判断是否是主线
		if(currentExecId.equals(piId)){
			// Main line when the two ids are equal: the latest-started task of the whole instance.
			List<HistoricTaskInstance> historicTaskList=historyService.createHistoricTaskInstanceQuery().processInstanceId(piId).orderByHistoricTaskInstanceStartTime().desc().list();
			if(historicTaskList.size()<=0){
				pr.setSuccess(false);
				pr.setCode("BPM_00031");
				pr.setMessage("没有任务给该任务发送消息");
				
				return pr;
			}
			HistoricTaskInstance historicTaskInstance=historicTaskList.get(0);
			List<Comment> commentList=taskService.getTaskComments(historicTaskInstance.getId());

			if(commentList!=null&&commentList.size()==1){
				pr.setResult(commentList.get(0).getFullMessage());
			}
				
		}else{
			List<HistoricTaskInstance> historicTaskByExecIdList=historyService.createHistoricTaskInstanceQuery().executionId(currentExecId).orderByHistoricTaskInstanceStartTime().desc().list();
			
			if(historicTaskByExecIdList.size()>0){
	            //获取历史任务实例对象
                HistoricTaskInstance historicTaskInstance=historicTaskByExecIdList.get(0);
                //通过任务ID获取评论，并得到一个评论的集合
                List<Comment> commentList=taskService.getTaskComments(historicTaskInstance.getId());

            	if(commentList!=null&&commentList.size()==1){
					pr.setResult(commentList.get(0).getFullMessage());
				}
			}else{
				//分支拼接的线
				historicTaskByExecIdList=historyService.createHistoricTaskInstanceQuery().executionId(piId).orderByHistoricTaskInstanceStartTime().desc().list();
				
				if(historicTaskByExecIdList.size()<=0){
					pr.setSuccess(false);
					pr.setCode("BPM_00031");
					pr.setMessage("没有任务给该任务发送消息");
					
					return pr;
				}
				HistoricTaskInstance historicTaskInstance=historicTaskByExecIdList.get(0);
				List<Comment> commentList=taskService.getTaskComments(historicTaskInstance.getId());

				if(commentList!=null&&commentList.size()==1){
					pr.setResult(commentList.get(0).getFullMessage());
				}
			}
		}	
		
		// Success is set to true even when no single comment was found and the result stays null.
		pr.setSuccess(true);
		pr.setMessage("获取评论成功");
		
		return pr;
	}
	
	
	/**
	 * Builds the permissions for one task: submitter from the historic task's assignee, starter
	 * from the ticket's latest historic instance, candidate from the running task with a
	 * delegation fallback. All roles share actIds, which holds at most the historic and the
	 * current task key.
	 */
	@Override
	public ProcessResult<BpmnTaskPrivilege> queryPrivilege(String taskId,String userId,String bpmnType,String ticketId){

		ProcessResult<BpmnTaskPrivilege> pr=new ProcessResult<BpmnTaskPrivilege>();

		//获取流程引擎对象
		RepositoryService repositoryService = processEngine.getRepositoryService();
		//获取任务引擎对象
		TaskService taskService= processEngine.getTaskService();
		//获取身份引擎对象
		IdentityService identityService = processEngine.getIdentityService();
		//获取历史引擎对象
		HistoryService historyService=processEngine.getHistoryService();
		List<String> actIds = new ArrayList<String>();
		List<BpmnDelegate> bpmnDelegateList = new ArrayList<BpmnDelegate>();
		//创建一个数据表权限对象
		BpmnTaskPrivilege bpmnTaskPrivilege =new BpmnTaskPrivilege();
		//通过任务ID获取当前任务
		Task currentTask = taskService.createTaskQuery().taskId(taskId).singleResult();
		// taskId must exist in history; otherwise historicTask is null and the next line throws.
		HistoricTaskInstance  historicTask = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		if(historicTask.getAssignee() != null && userId.equals(historicTask.getAssignee())){
		//提交人权限
			if(actIds.size() > 0){
				if(!actIds.contains(historicTask.getTaskDefinitionKey())){
					actIds.add(historicTask.getTaskDefinitionKey());
				}
			}else{
				actIds.add(historicTask.getTaskDefinitionKey());
			}
			bpmnTaskPrivilege = getProcessBusinessRole(bpmnTaskPrivilege,actIds,historicTask.getProcessDefinitionId(),"submitter",bpmnType);
			if(bpmnTaskPrivilege.getSubmitterList() != null && bpmnTaskPrivilege.getSubmitterList().size() > 0){
				bpmnTaskPrivilege.setSubmitter(true);
			}
		}
		HistoricProcessInstance hisProcInst = null;
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
		HistoricProcessInstanceQuery processInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(ticketId);
		// Walks the category's definitions and keeps the latest-started historic instance of the
		// ticket under the first definition that has one.
		for(ProcessDefinition processDefinition : pdList){
			List<HistoricProcessInstance> list  = processInstanceQuery.processDefinitionId(processDefinition.getId()).orderByProcessInstanceStartTime().desc().list();
			if (list.size() > 0) {
				hisProcInst = list.get(0);
			}
			if(hisProcInst != null){
				break;
			}
		}
		if(hisProcInst != null && userId.equals(hisProcInst.getStartUserId())){
			if(actIds.size() > 0){
				if(!actIds.contains(historicTask.getTaskDefinitionKey())){
					actIds.add(historicTask.getTaskDefinitionKey());
				}
			}else{
				actIds.add(historicTask.getTaskDefinitionKey());
			}
			// The starter role is loaded with the historic task's key, not the instance's start
			// node, and with the historic instance's definition id.
			bpmnTaskPrivilege = getProcessBusinessRole(bpmnTaskPrivilege,actIds,hisProcInst.getProcessDefinitionId(),"starter",bpmnType);
			if(bpmnTaskPrivilege.getStarterList() != null && bpmnTaskPrivilege.getStarterList().size() > 0){
				bpmnTaskPrivilege.setStarter(true);
			}
		}
		// A task that is no longer running skips the candidate check, so only submitter and
		// starter roles can apply.
		if(currentTask != null){
			// 通过该用户查询任务对象 
			TaskQuery cuTaskQuery = taskService.createTaskQuery().taskId(taskId);
			boolean flag = false;//判断是否有候选人权限
			// 根据候选人查询
			TaskQuery taskCandidateUser = cuTaskQuery.taskCandidateUser(userId);
	
			// The user qualifies as a candidate user, as a member of a candidate group, or as the
			// task's assignee.
			if(taskCandidateUser.count()>0){
				flag = true;
			}else if(taskCandidateUser.count()==0){
				// Group membership comes from the IdentityService; each group is tested with its
				// own task query, and the first matching group stops the loop.
				List<Group> list2 = identityService.createGroupQuery().groupMember(userId).list();
				if(list2 != null && list2.size() >0){
					for(Group group :list2){
						TaskQuery taskCandidateGroup2 = taskService.createTaskQuery().taskId(taskId).taskCandidateGroup(group.getId());
						if(taskCandidateGroup2.count()>0){
							flag = true;
							break;
						}
					}
				}
			}
			if(currentTask.getAssignee() != null && userId.equals(currentTask.getAssignee())){
				flag = true;
			}
			// When the user does not qualify, a delegation active at the current time, with
			// toUserId equal to the user and this bpmnType, swaps userId for the delegating user,
			// and the same three tests run again. Only the first delegation returned is used, and
			// userId stays swapped for the rest of the method.
			if(!flag){
				BpmnDelegate bpmnDelegateTemp = new BpmnDelegate();
				bpmnDelegateTemp.setStartTime(new Date());
				bpmnDelegateTemp.setToUserId(userId);
				bpmnDelegateTemp.setBpmnType(bpmnType);
				
				bpmnDelegateList = bpmnDelegateDao.selectBpmnDelegateByTypeAndToUserIdAndTime(bpmnDelegateTemp);
				if(bpmnDelegateList.size() > 0){
					userId = bpmnDelegateList.get(0).getUserId();
				}
				
				TaskQuery cuTaskQuery1 = taskService.createTaskQuery().taskId(taskId);
				// 根据候选人查询
				TaskQuery taskCandidateUser1 = cuTaskQuery1.taskCandidateUser(userId);
				if(taskCandidateUser1.count()>0){
					flag = true;
				}else if(taskCandidateUser1.count()==0){
					List<Group> list2 = identityService.createGroupQuery().groupMember(userId).list();
					if(list2 != null && list2.size() >0){
						for(Group group :list2){
							TaskQuery taskCandidateGroup2 = taskService.createTaskQuery().taskId(taskId).taskCandidateGroup(group.getId());
							if(taskCandidateGroup2.count()>0){
								flag = true;
								break;
							}
						}
					}
				}
				if(currentTask.getAssignee() != null && userId.equals(currentTask.getAssignee())){
					flag = true;
				}
			}
			if(flag){
				// Candidate privileges use the current task's definition id and the accumulated
				// keys.
				if(actIds.size() > 0 ){
					if(!actIds.contains(currentTask.getTaskDefinitionKey())){
						actIds.add(currentTask.getTaskDefinitionKey());
					}
				}else{
					actIds.add(currentTask.getTaskDefinitionKey());
				}
				bpmnTaskPrivilege = getProcessBusinessRole(bpmnTaskPrivilege,actIds,currentTask.getProcessDefinitionId(),"candidater",bpmnType);
				if(bpmnTaskPrivilege.getCandidaterList() != null && bpmnTaskPrivilege.getCandidaterList().size() > 0){
					bpmnTaskPrivilege.setCandidater(true);
				}
			}
		}
		pr.setResult(bpmnTaskPrivilege);
		pr.setMessage("查询权限信息成功");
		pr.setSuccess(true);
		return pr;
	}
	
	/**
	 * Returns the historic variables recorded against taskId, each wrapped in its own one-entry
	 * map: variables a=1 and b=2 yield [{a=1}, {b=2}]. An empty list fails with a message naming
	 * the task.
	 */
	@Override
	public ProcessResult<List<Map<String,Object>>> queryProcessVariablesByTaskId(String taskId) {
		
		ProcessResult<List<Map<String,Object>>> pr=new ProcessResult<List<Map<String,Object>>>();
		
		List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();

		List<HistoricVariableInstance> list = processEngine.getHistoryService().createHistoricVariableInstanceQuery().taskId(taskId).list();
		

		for (HistoricVariableInstance historicVariableInstance : list) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
			listMap.add(map);
		}
		
		if(listMap!=null&&listMap.size()>0){
			pr.setResult(listMap);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
			pr.setMessage("该任务:"+taskId+",没有相应的流程变量！");
		}
		return pr;
	}
	
	/**
	 * Returns, as one-entry maps, the variables of the task that handed work to the given active
	 * task. taskId must name a running task, otherwise currentTask is null and reading its
	 * execution id throws. Success is true even when no variables are found.
	 */
	@Override
	public ProcessResult<List<Map<String,Object>>> queryPrevTaskProcessVariablesByTaskId(String taskId) {
		
		ProcessResult<List<Map<String,Object>>> pr=new ProcessResult<List<Map<String,Object>>>();
		
		List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
		
		TaskService taskService= processEngine.getTaskService();
		HistoryService historyService=processEngine.getHistoryService();
		
		TaskQuery taskQueryByTaskId=taskService.createTaskQuery().taskId(taskId);
			Task currentTask=taskQueryByTaskId.singleResult();
			String currentExecutionId=currentTask.getExecutionId();
			String processInstanceId=currentTask.getProcessInstanceId();
			
			//判断是否是主线
			if(currentExecutionId.equals(processInstanceId)){
				
				List<HistoricTaskInstance> historicTaskList=historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
				
				if(historicTaskList.size()>0){
					HistoricTaskInstance historicTaskInstance = null;
					//该段代码的目的：把只有提交和驳回的ID取出来；只检查最近结束的一条历史任务
					for(int i=0;i<historicTaskList.size();i++){
						if(JumpTaskCmd.EVENTNAME_TO_REVOKED.equals(historicTaskList.get(i).getDeleteReason())){
							if(i+3 <= historicTaskList.size()){
								historicTaskInstance = historicTaskList.get(i+2);
							}
						}else{
							historicTaskInstance = historicTaskList.get(i);
						}
						break;
					}
					if(historicTaskInstance != null){
						List<HistoricVariableInstance> list = historyService.createHistoricVariableInstanceQuery().taskId(historicTaskInstance.getId()).list();
						for (HistoricVariableInstance historicVariableInstance : list) {
							Map<String,Object> map = new HashMap<String,Object>();
							map.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
							listMap.add(map);
						}
					}
				}
				
			}else{
				//获取第二、三根线上的最后一次历史任务ID
				List<HistoricTaskInstance> historicTaskByExecIdList=historyService.createHistoricTaskInstanceQuery().executionId(currentExecutionId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
				
				if(historicTaskByExecIdList.size()>0){
					HistoricTaskInstance historicTaskInstance = null;
					//该段代码的目的：把只有提交和驳回的ID取出来；只检查最近结束的一条历史任务
					for(int i=0;i<historicTaskByExecIdList.size();i++){
						if(JumpTaskCmd.EVENTNAME_TO_REVOKED.equals(historicTaskByExecIdList.get(i).getDeleteReason()) || JumpTaskCmd.EVENTNAME_TO_BE_RETURNED.equals(historicTaskByExecIdList.get(i).getDeleteReason())){
							if(i+3 <= historicTaskByExecIdList.size()){
								historicTaskInstance = historicTaskByExecIdList.get(i+2);
							}else{
								List<HistoricTaskInstance> list = historyService.createHistoricTaskInstanceQuery().executionId(processInstanceId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
								List<HistoricVariableInstance> list2 = historyService.createHistoricVariableInstanceQuery().taskId(list.get(0).getId()).list();
								for (HistoricVariableInstance historicVariableInstance : list2) {
									Map<String,Object> map = new HashMap<String,Object>();
									map.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
									listMap.add(map);
								}
							}
						}else{
							historicTaskInstance = historicTaskByExecIdList.get(i);
						}
						break;
					}
	                // historicTaskInstance stays null on the fallback path above, so those
	                // variables are not added a second time here.
	                if(historicTaskInstance != null){
	                	List<HistoricVariableInstance> list = historyService.createHistoricVariableInstanceQuery().taskId(historicTaskInstance.getId()).list();
	                	for (HistoricVariableInstance historicVariableInstance : list) {
	                		Map<String,Object> map = new HashMap<String,Object>();
	                		map.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
	                		listMap.add(map);
	                	}
	                }
				}else{
					//获取第一根线上的最后一次历史任务ID
					historicTaskByExecIdList=historyService.createHistoricTaskInstanceQuery().executionId(processInstanceId).finished().orderByHistoricTaskInstanceEndTime().desc().list();
					
					// A branch execution with no finished tasks reads the variables of the latest
					// finished task on the main execution, if there is one.
					if(historicTaskByExecIdList.size()>0){
						List<HistoricVariableInstance> list = historyService.createHistoricVariableInstanceQuery().taskId(historicTaskByExecIdList.get(0).getId()).list();
						for (HistoricVariableInstance historicVariableInstance : list) {
							Map<String,Object> map = new HashMap<String,Object>();
							map.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
							listMap.add(map);
						}
				    }
				}
			}
		pr.setResult(listMap);
		pr.setSuccess(true);
		
		return pr;
	}
	
	/**
	 * Claims taskId for userId. The user qualifies as a candidate user, as someone named in an
	 * active delegation or delegate detail for the task, or as a member of a candidate group.
	 * When the user qualifies, the call removes every candidate user other than userId and every
	 * candidate group.
	 */
	@Override
	public ProcessResult<String> receiveTask(String taskId,String userId){

		ProcessResult<String> pr=new ProcessResult<String>();
		
		// 获取任务引擎对象
		TaskService taskService = processEngine.getTaskService();
		List<IdentityLink> identityLinksForTask = taskService.getIdentityLinksForTask(taskId);
		RepositoryService repositoryService = processEngine.getRepositoryService();
		// bpmnType is the category of the task's definition; taskId must name a running task,
		// otherwise singleResult gives null and getProcessDefinitionId throws.
		ProcessDefinition processDefinition =	repositoryService.createProcessDefinitionQuery().processDefinitionId(taskService.createTaskQuery().taskId(taskId).singleResult().getProcessDefinitionId()).singleResult();
		String bpmnType = "";
		if(processDefinition != null){
			bpmnType = processDefinition.getCategory();
		}
		boolean flag=false;
		List<String> groupIds=new ArrayList<String>();
		List<String> otherUserIds=new ArrayList<String>();
		String toUserIds = "";
		//判断候选人表中的数据，候选人与接收人相同，不抛出异常
		for(IdentityLink identityLink:identityLinksForTask){
			List<BpmnDelegate> bpmnDelegateList = new ArrayList<BpmnDelegate>();
			BpmnDelegate bpmnDelegateTemp = new BpmnDelegate() ;
			Task tk = taskService.createTaskQuery().taskId(taskId).singleResult();
			Date taskDate = tk.getCreateTime();
			bpmnDelegateTemp.setStartTime(taskDate);
			bpmnDelegateTemp.setToUserId(userId);
			bpmnDelegateTemp.setBpmnType(bpmnType);
			bpmnDelegateList = bpmnDelegateDao.selectBpmnDelegateByTypeAndToUserIdAndTime(bpmnDelegateTemp);
			if(bpmnDelegateList.size() > 0){
				for(BpmnDelegate bpmnDelegate : bpmnDelegateList){
					toUserIds = toUserIds + bpmnDelegate.getToUserId()+",";
				}
			}
			BpmnDelegateDetail bpmnDelegateDetail = new BpmnDelegateDetail();
			bpmnDelegateDetail.setTaskId(taskId);
			bpmnDelegateDetail.setToUserId(userId);
			List<BpmnDelegateDetail> delegateDetailList = freeBpmnService.selectDelegateDetailByTaskIdAndToUserId(bpmnDelegateDetail);
			if(delegateDetailList.size() > 0){
				for(BpmnDelegateDetail delegateDetail : delegateDetailList){
					toUserIds = toUserIds + delegateDetail.getToUserId()+",";
				}
			}
			// Other candidate users are collected here and removed only after the caller has
			// claimed the task.
			if(identityLink.getUserId() != null && !userId.equals(identityLink.getUserId())){
				otherUserIds.add(identityLink.getUserId());
				// A link naming another user admits the caller only through a delegation; that
				// user is still queued for removal.
				if(toUserIds != null && !"".equalsIgnoreCase(toUserIds) && toUserIds.contains(userId)){
					flag = true;
				}
			}else if(identityLink.getUserId() != null && userId.equals(identityLink.getUserId())){
				flag = true;
			}
			// A candidate-group link sets flag only when userId belongs to that group or holds a
			// delegation.
			if(identityLink.getGroupId()!=null){
				groupIds.add(identityLink.getGroupId());
				if(processEngine.getIdentityService().createGroupQuery().groupMember(userId).groupId(identityLink.getGroupId()).count() > 0
						|| (!"".equals(toUserIds) && toUserIds.contains(userId))){
					flag = true;
				}
			}
		}
		// When the caller qualifies, candidate groups are removed from both the runtime and the
		// history identity-link tables through the DAO.
		if(flag && groupIds != null && groupIds.size()!=0){
			Map<String,Object> param=new HashMap<String, Object>();
			param.put("groupIds", groupIds);
			param.put("taskId", taskId);
			// The runtime and history candidate-group rows are deleted before the claim below is
			// attempted.
			bpmnActRuIdentityLinkDao.deleteRuCandidateGroupByTaskIdAndGroupIds(param);
			bpmnActRuIdentityLinkDao.deleteHiCandidateGroupByTaskIdAndGroupIds(param);
		}
		
		// 把这个任务分配给相应的负责人
		if(flag){
			// Activiti's claim throws when the task is already assigned to a different user; the
			// candidate-user deletions after it are then not reached, although the group rows are
			// already gone.
			taskService.claim(taskId, userId);
			for(String otherUserId : otherUserIds){
				taskService.deleteCandidateUser(taskId, otherUserId);
			}
			//将历史任务的接收人assignee置空
			Map<String,String> tempMap=new HashMap<String, String>();
			tempMap.put("taskId", taskId);
			tempMap.put("assignee", "");
			bpmnActRuIdentityLinkDao.updateHiTaskInfoByTaskId(tempMap);
			pr.setSuccess(true);
			pr.setMessage("接收成功");
		}else{
			// On refusal the explanation is put into the result, not the message.
			pr.setSuccess(false);
			pr.setResult("该用户不是此任务的候选人 ");
		}
		
		return pr;
	}
	
	/**
	 * 核实当前用户是否拥有操作该任务的权限
	 * @param taskId
	 * @param userId
	 * @return
	 */
	@Override
	public ProcessResult<String> verifyTaskPrivilege(String taskId,String userId){
		
		ProcessResult<String> pr=new ProcessResult<String>();
		Map<String,Object> param=new HashMap<String, Object>();
		//获取任务引擎对象
		TaskService taskService=processEngine.getTaskService();
		TaskQuery taskQuery = taskService.createTaskQuery().taskId(taskId);
		if(taskQuery.count() == 1){
			Task singleResult = taskQuery.singleResult();
			
			param.put("taskId", taskId);
			param.put("assignee", userId);
			// Pending inner countersign rows for this task and user release the claim, putting the
			// task back to unassigned, and grant permission in the check below.
			List<BpmnCountersign> innerCountersignTaskByUserIdList=bpmnCountersignDao.selectWaitingInnerCountersignByUid(param);
			if(innerCountersignTaskByUserIdList.size() > 0){
				//存在待处理的内部会签时，撤销对该任务的接收
				taskService.unclaim(taskId);
			}
			
			// singleResult was read before the unclaim, so the check sees the earlier assignee;
			// the countersign clause admits the user either way. An unassigned task, with a null
			// or empty assignee, admits anyone. Only success is set; result and message are not.
			if (userId.equals(singleResult.getAssignee()) || 
					singleResult.getAssignee() == null || "".equals(singleResult.getAssignee()) ||
					innerCountersignTaskByUserIdList.size() > 0 ) {
				
				pr.setSuccess(true);
			}else{
				//任务检验失败，没有操作权限
				pr.setSuccess(false);
			}
		}else{
			// A task id that matches no running task fails.
			pr.setSuccess(false);
		}
		
		return pr;
	}


	/**
	 * Returns id and name of the task that finished most recently before the given task. On the
	 * main line the candidate is the latest-started finished task of the instance, returned only
	 * when it also ran on the main execution; on a branch it is the latest-started finished task
	 * of that execution. No path in this method sets the success flag, so callers check the
	 * result.
	 */
	@Override
	public ProcessResult<BpmnPath> queryPrevTaskInfoByCurrentTaskId(String currentTaskId) {

		ProcessResult<BpmnPath> pr=new ProcessResult<BpmnPath>();
		TaskService taskService= processEngine.getTaskService();
		HistoryService historyService=processEngine.getHistoryService();

		//通过任务ID获取任务实例对象
		TaskQuery taskQuery=taskService.createTaskQuery().taskId(currentTaskId);

		//如果查询的结果唯一，则进行下一步
		if(taskQuery.count()==1){
			Task currentTask=taskQuery.singleResult();
			
			//获取执行ID.特点：如果在主线上，该执行ID就是流程实例ID
			String executionId=currentTask.getExecutionId();
			String processInstanceId=currentTask.getProcessInstanceId();
				
			//判断是否是主线
			if(executionId.equals(processInstanceId)){
					
				//获取最后一个结束的任务对象的集合
				List<HistoricTaskInstance> list=historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId).finished().orderByHistoricTaskInstanceStartTime().desc().list();

				//判断集合的长度是否大于0
				if(list.size()>0){

					//获取最后一个结束的任务对象	
					HistoricTaskInstance historicTaskInstance=list.get(0);
					
					// A latest finished task that ran on a child execution is not reported for a
					// main-line task; the result stays null.
					if(historicTaskInstance.getExecutionId().equals(historicTaskInstance.getProcessInstanceId())){
						BpmnPath bp = new BpmnPath();
						
						bp.setTaskId(historicTaskInstance.getId());
						bp.setTaskName(historicTaskInstance.getName());
						
						pr.setResult(bp);
					}
					
				}
			}else{
				//获取最后一个结束的任务对象的集合
				List<HistoricTaskInstance> list=historyService.createHistoricTaskInstanceQuery().executionId(executionId).finished().orderByHistoricTaskInstanceStartTime().desc().list();
				
				//判断集合的长度是否大于0
				if(list.size()>0){
	                //获取最后一个结束的任务对象	
	                HistoricTaskInstance historicTaskInstance=list.get(0);

					BpmnPath bp = new BpmnPath();
	                
					bp.setTaskId(historicTaskInstance.getId());
					bp.setTaskName(historicTaskInstance.getName());
					
					pr.setResult(bp);
	            }
			}
		}

		return pr;
	}
	
	/**
	 * Reports who completed a finished ticket and at which node. The first category definition
	 * with a historic instance for the ticket is used; singleResult throws if one definition has
	 * several historic instances with that business key. A running instance fails with BPM_00033,
	 * and no instance at all returns a result with nothing set.
	 */
	@Override
	public ProcessResult<List<BpmnPath>> queryComleteProcInstOfLastTaskInfo(String bpmnType,String ticketId) {
		
		ProcessResult<List<BpmnPath>> pr=new ProcessResult<List<BpmnPath>>();
		List<BpmnPath> bpmnPaths = new ArrayList<BpmnPath>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		HistoryService historyService = processEngine.getHistoryService();
		IdentityService identityService = processEngine.getIdentityService();
		
		List<ProcessDefinition> processDefinitionList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType).list();
		HistoricProcessInstanceQuery hiProcessInstanceQuery = historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKey(ticketId);
		HistoricProcessInstance historicProcessInstance = null;
		for(ProcessDefinition processDefinition : processDefinitionList){
			historicProcessInstance = hiProcessInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(historicProcessInstance != null){
				break;
			}
		}
		
		if (historicProcessInstance != null) {
			if(historicProcessInstance.getEndTime() == null){
				pr.setSuccess(false);
				pr.setCode("BPM_00033");
				pr.setMessage("此工单还没有完结");
			}else{
				String hiProsInstId = historicProcessInstance.getId();
				List<HistoricTaskInstance> historicTaskInstanceList = historyService.createHistoricTaskInstanceQuery().processInstanceId(hiProsInstId).orderByHistoricTaskInstanceEndTime().desc().list();
				List<HistoricActivityInstance> historicActInstanceList = historyService.createHistoricActivityInstanceQuery().processInstanceId(hiProsInstId).orderByHistoricActivityInstanceEndTime().finished().desc().list();

				HistoricTaskInstance historicTaskInstance = null;
				// Assignee: the first task, in descending end-time order, that has a delete
				// reason.
				for(HistoricTaskInstance hi : historicTaskInstanceList){
					if(hi.getDeleteReason()!=null){
						historicTaskInstance = hi;
						break;
					}
				}
				
				HistoricActivityInstance historicActInstance = null;
				// Node: the first finished activity, in descending end-time order, that has an
				// assignee. The two records are chosen independently and need not belong to the
				// same task.
				for(HistoricActivityInstance ha : historicActInstanceList){
					if (ha.getAssignee() != null) {
						historicActInstance = ha;
						break;
					}
				}
				if(historicTaskInstance != null && historicActInstance != null){
					// Both searches above have found an entry here.
					BpmnPath bp = new BpmnPath();
					bp.setAssignee(historicTaskInstance.getAssignee());
					// The display name is the user's first name; an unknown user id leaves it
					// unset.
					User user = identityService.createUserQuery().userId(historicTaskInstance.getAssignee()).singleResult();
					if (user != null) {
						bp.setAssigneeName(user.getFirstName());
					}
					bp.setTaskName(historicActInstance.getActivityName());
					bp.setTaskKey(historicActInstance.getActivityId());
					bpmnPaths.add(bp);
					pr.setSuccess(true);
					pr.setResult(bpmnPaths);
				}else{
					pr.setSuccess(false);
					pr.setCode("BPM_00034");
					pr.setMessage("此工单没有历史任务记录信息");
				}
			}
		}
		
		return pr;
	}
	
	/**
	 * Returns the description of the first definition left after ActivitiHelper narrows the
	 * category with the template definitions DAO; an empty narrowed query fails with BPM_00060.
	 */
	@Override
	public ProcessResult<String> queryBpmnDescriptionByCategory(String bpmnType){
		
		ProcessResult<String> pr=new ProcessResult<String>();
		//获取流程引擎对象
		RepositoryService repositoryService =processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		// 增加过滤功能
		ActivitiHelper activitiHelper = new ActivitiHelper();
		processDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery,
				bpmnTemplateDefDao);
		if (processDefinitionQuery.count() < 1) {
			pr.setCode("BPM_00060");
			pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
			pr.setSuccess(false);
			return pr;
		}
		List<ProcessDefinition> processDefinitions=processDefinitionQuery.list();
		if(processDefinitions.size()>0){
			ProcessDefinition processDefinition = processDefinitions.get(0); 
			String description = processDefinition.getDescription();	
			pr.setResult(description);
			pr.setSuccess(true);
		}else{
			pr.setSuccess(false);
			pr.setCode("BPM_0000");
			pr.setMessage("该流程类型无对应的流程定义");
		}
		return pr;
	}
	
	
	/**
	 * Lists the ids of end events placed directly inside top-level sub-processes of a deployed
	 * definition. Only one level is searched, so end events of sub-processes nested deeper, and
	 * end events outside sub-processes, are not returned. The cast needs the engine's
	 * RepositoryServiceImpl.
	 */
	@Override
	public ProcessResult<List<String>> querySubProcessEndEventList(String processDefinitionId){
		
		ProcessResult<List<String>> pr=new ProcessResult<List<String>>();
		List<String> resultList = new ArrayList<String>();
		
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ProcessDefinitionEntity pde =(ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(processDefinitionId);
		List<ActivityImpl> activities = pde.getActivities();

		for(ActivityImpl activityImpl : activities){
			// The activity's type property tells sub-processes and end events apart.
			if ("subProcess".equals(activityImpl.getProperty("type"))) {
				List<ActivityImpl> activities2 = activityImpl.getActivities();
				for(ActivityImpl activityImpl2 : activities2){
					if(activityImpl2.getProperty("type").equals("endEvent")){
						resultList.add(activityImpl2.getId());
					}
				}				
			}	
		}
		pr.setResult(resultList);
		pr.setSuccess(true);
		
		return pr;
	}
	
	
	
	/**
	 * Makes a running ticket look finished without ending it: the instance is suspended, history
	 * task and activity rows are updated with the user, the current time, delete reason
	 * "completed" and a marker description, and an endEvent history row is inserted and linked to
	 * the historic instance. cancelPretendFinishProcess reverses these steps.
	 */
	@Override
	public ProcessResult<String> pretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr=new ProcessResult<String>();
		pr.setSuccess(false);
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService=processEngine.getRuntimeService();
		// Definitions come newest version first, and the instance search filters by definition
		// key, which matches instances on any version of that key.
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).orderByProcessDefinitionVersion().desc().list();
		
		if(pdList!=null&&pdList.size()>0){
			ProcessInstance pi = null;
			
			for(ProcessDefinition processDefinition:pdList){
				pi=runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId()).processDefinitionKey(processDefinition.getKey()).active().singleResult();
				if(pi!=null)
				{
					break;
				}
			}

			if(pi!=null){
				 /* 
			     * 1.将流程实例对应的流程实例表ACT_RU_EXECUTION中所有的流程实例改成suspend 
			     * 2.将对应的流程任务表ACT_RU_TASK里改成suspend 
			     * 3.将对应历史流程实例表 ACT_HI_PROCINST中 更新
			     * 4.取流程引擎默认的正常结束事件，插入到act_hi_actinst里 
			     * 5.将对应历史流程任务表 ACT_HI_TASKINST 更新
			     * * 6.将历史流程节点表 ACT_HI_ACTINST更新 
			     */ 
					runtimeService.suspendProcessInstanceById(pi.getProcessInstanceId());
					
					// The suspension above sits outside the try, so an exception caught below is
					// reported without resuming the instance within this method.
					Map<String,Object> paramMap=new HashMap<String, Object>();
					paramMap.put("userId", bpmnExecutionInfo.getUserId());
					paramMap.put("piId", pi.getProcessInstanceId());
					paramMap.put("endTime",new Date());
					paramMap.put("deleteReason", "completed");
					paramMap.put("description", "bpmnPretendFinishProcessDescription");
					try{
						bpmnActHiProcinstDao.updateHiActToPretendFinishProcess(paramMap);
						bpmnActHiProcinstDao.updateHiTaskToPretendFinishProcess(paramMap);
						
						ProcessDefinitionEntity pde =(ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pi.getProcessDefinitionId());
						
						List<ActivityImpl> activities = pde.getActivities();
						for(ActivityImpl activityImpl : activities){
							// Only top-level activities whose id starts with "endevent" qualify,
							// and the first one found is used. With none, no end row is inserted
							// and the historic instance is not updated, yet success is still set.
							// The row id is a random UUID with hyphens removed, 32 hex characters.
							if(activityImpl.getId().startsWith("endevent")){
								paramMap.put("id", UUID.randomUUID().toString().replace("-", ""));
								paramMap.put("pdId",pi.getProcessDefinitionId());
								paramMap.put("actId", activityImpl.getId());
								paramMap.put("actName", (String)activityImpl.getProperty("name"));
								paramMap.put("actType","endEvent");
								
								bpmnActHiProcinstDao.insertHiActEndEventInfoToPretendFinishProcess(paramMap);
								paramMap.put("actId", activityImpl.getId());
								bpmnActHiProcinstDao.updateHiProcInstToPretendFinishProcess(paramMap);
								break;
							}
						}
						pr.setSuccess(true);
					}catch(Exception e){
						// DAO failures come back as code BPM_00036 with the exception text as the
						// message and a fixed text as the result.
						pr.setMessage(e.getMessage());
						System.out.println(e.getMessage());
						pr.setCode("BPM_00036");
						pr.setResult("执行sql异常");
					}
				}else{
				// Failures without an exception carry their explanation in the result, not the
				// message.
				pr.setCode("BPM_00035");
				pr.setResult("无运行的流程实例");
		   }
		}else{
		
				pr.setCode("BPM_00029");
				pr.setResult("流程类型无部署的流程模板");
		}
		return pr;
	}
	
	/**
	 * Same steps as pretendFinishProcess, preceded by updateRunTaskToPretendFinishProcess with the
	 * user and instance id. That call runs before the suspension and outside the try, so its
	 * exceptions reach the caller instead of becoming BPM_00036.
	 */
	@Override
	public ProcessResult<String> pretendFinishProcess_Reconstruction(BpmnExecutionInfo bpmnExecutionInfo){
		ProcessResult<String> pr=new ProcessResult<String>();
		pr.setSuccess(false);
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService=processEngine.getRuntimeService();
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).orderByProcessDefinitionVersion().desc().list();
		
		if(pdList!=null&&pdList.size()>0){
			ProcessInstance pi = null;
			
			for(ProcessDefinition processDefinition:pdList){
				pi=runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId()).processDefinitionKey(processDefinition.getKey()).active().singleResult();
				if(pi!=null)
				{
					break;
				}
			}

			if(pi!=null){
				
				Map<String,Object> paramMap2 = new HashMap<String,Object>();
				paramMap2.put("userId", bpmnExecutionInfo.getUserId());
				paramMap2.put("piId", pi.getProcessInstanceId());

				bpmnActHiProcinstDao.updateRunTaskToPretendFinishProcess(paramMap2);
				 /* 
			     * 1.将流程实例对应的流程实例表ACT_RU_EXECUTION中所有的流程实例改成suspend 
			     * 2.将对应的流程任务表ACT_RU_TASK里改成suspend 
			     * 3.将对应历史流程实例表 ACT_HI_PROCINST中 更新
			     * 4.取流程引擎默认的正常结束事件，插入到act_hi_actinst里 
			     * 5.将对应历史流程任务表 ACT_HI_TASKINST 更新
			     * * 6.将历史流程节点表 ACT_HI_ACTINST更新 
			     */
					runtimeService.suspendProcessInstanceById(pi.getProcessInstanceId());
					
					Map<String,Object> paramMap=new HashMap<String, Object>();
					paramMap.put("userId", bpmnExecutionInfo.getUserId());
					paramMap.put("piId", pi.getProcessInstanceId());
					paramMap.put("endTime",new Date());
					paramMap.put("deleteReason", "completed");
					paramMap.put("description", "bpmnPretendFinishProcessDescription");
					try{
						bpmnActHiProcinstDao.updateHiActToPretendFinishProcess(paramMap);
						bpmnActHiProcinstDao.updateHiTaskToPretendFinishProcess(paramMap);
						
						ProcessDefinitionEntity pde =(ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(pi.getProcessDefinitionId());
						
						List<ActivityImpl> activities = pde.getActivities();
						for(ActivityImpl activityImpl : activities){
							if(activityImpl.getId().startsWith("endevent")){
								paramMap.put("id", UUID.randomUUID().toString().replace("-", ""));
								paramMap.put("pdId",pi.getProcessDefinitionId());
								paramMap.put("actId", activityImpl.getId());
								paramMap.put("actName", (String)activityImpl.getProperty("name"));
								paramMap.put("actType","endEvent");
								
								bpmnActHiProcinstDao.insertHiActEndEventInfoToPretendFinishProcess(paramMap);
								paramMap.put("actId", activityImpl.getId());
								bpmnActHiProcinstDao.updateHiProcInstToPretendFinishProcess(paramMap);
								break;
							}
						}
						pr.setSuccess(true);
					}catch(Exception e){
						pr.setMessage(e.getMessage());
						System.out.println(e.getMessage());
						pr.setCode("BPM_00036");
						pr.setResult("执行sql异常");
					}
				}else{
				pr.setCode("BPM_00035");
				pr.setResult("无运行的流程实例");
		   }
		}else{
		
				pr.setCode("BPM_00029");
				pr.setResult("流程类型无部署的流程模板");
		}
		return pr;
	}

	/**
	 * Reverses pretendFinishProcess: reactivates the suspended instance, writes blank user, end
	 * time, delete reason and activity id through the same update methods, deletes the inserted
	 * endEvent rows and restores the historic instance record.
	 */
	@Override
	public ProcessResult<String> cancelPretendFinishProcess(BpmnExecutionInfo bpmnExecutionInfo) {
		ProcessResult<String> pr=new ProcessResult<String>();
		pr.setSuccess(false);
		RepositoryService repositoryService = processEngine.getRepositoryService();
		RuntimeService runtimeService=processEngine.getRuntimeService();
		List<ProcessDefinition> pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		if(pdList!=null&&pdList.size()>0){
			ProcessInstance pi = null;
			// Only the key of the first definition returned for the category is searched, and only
			// a suspended instance matches; an active one gives BPM_00037.
			pi=runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId()).processDefinitionKey(pdList.get(0).getKey()).suspended().singleResult();

			if(pi!=null){

				 /* 
			     * 1.将流程实例对应的流程实例表ACT_RU_EXECUTION中所有的流程实例改成active 
			     * 2.将对应的流程任务表ACT_RU_TASK里改成active 
			     * 3.将对应历史流程实例表 ACT_HI_PROCINST中 更新设置字段为空
			     * 4.删除历史流程节点ACT_HI_ACTINST里的节点类型为endEvent的节点
			     * 5.恢复历史流程实例表 ACT_HI_PROCINST中记录
			     * * 6.将历史流程节点表 ACT_HI_ACTINST更新
			     *  7.将对应历史流程任务表 ACT_HI_TASKINST 更新
			     */ 
				runtimeService.activateProcessInstanceById(pi.getProcessInstanceId());
				
				Map<String,Object> paramMap=new HashMap<String, Object>();
				paramMap.put("userId", "");
				paramMap.put("piId", pi.getProcessInstanceId());
				paramMap.put("endTime","");
				paramMap.put("deleteReason", "");
				paramMap.put("actId", "");
				
				
				// The description is copied from the instance's single task: several tasks make
				// singleResult throw, and no task makes it null so the next line throws.
				Task singleResult = processEngine.getTaskService().createTaskQuery().processInstanceId(pi.getProcessInstanceId()).singleResult();
				
				if (singleResult.getDescription() != null && !"".equals(singleResult.getDescription())) {
					paramMap.put("description",singleResult.getDescription());
				}else{
				paramMap.put("description","");
				}
				try{
					bpmnActHiProcinstDao.updateHiActToPretendFinishProcess(paramMap);
					bpmnActHiProcinstDao.updateHiTaskToPretendFinishProcess(paramMap);
					// The endEvent rows are deleted before the historic instance is restored,
					// reversing the insert-then-update order of pretendFinishProcess.
					bpmnActHiProcinstDao.deleteHiActEndEventInfoByPiId(pi.getProcessInstanceId());
					bpmnActHiProcinstDao.updateHiProcInstToCancelPretendFinishProcess(paramMap);
					pr.setSuccess(true);
				}catch(Exception e){
					pr.setMessage(e.getMessage());
					pr.setCode("BPM_00036");
					pr.setResult("执行sql异常");
				}
			}else{
				pr.setCode("BPM_00037");
				pr.setResult("无挂起流程实例");
		   }
		}else{
		
				pr.setCode("BPM_00029");
				pr.setResult("流程类型无部署的流程模板");
		}
		return pr;
	}
	
	
	/**
	 * 根据表id和字段id查询业务字段名称和表名称
	 * @param data
	 * @return
	 */
	@Override
	public ProcessResult<List<Map<String,Object>>> selectFieldNameByTableIdAndFieldId(String data){
		ProcessResult<List<Map<String,Object>>> pr=new ProcessResult<List<Map<String,Object>>>();
		
		JSONArray json = JSONArray.fromObject(data);
		List<Map<String, String>> paramList = new ArrayList<Map<String,String>>();
		List<Map<String,Object>> selectResult = new ArrayList<Map<String,Object>>();
		if (json.size() > 0) {
			// Each object must carry tableId and fieldId. Example:
			// [{"tableId":"t1","fieldId":"f1"}] becomes one map {tableId=t1, fieldId=f1}, and all
			// pairs go to the DAO in one call. An empty array skips the DAO and fails.
			for(int i=0;i<json.size();i++){
				JSONObject job = (JSONObject) json.get(i);
				String tableId = job.get("tableId").toString();
				String fieldId = job.get("fieldId").toString();
				Map<String,String> temp = new HashMap<String,String>();
				temp.put("tableId", tableId);
				temp.put("fieldId", fieldId);
				paramList.add(temp);
			}
			selectResult = bpmnTablePrivilegeDao.selectFieldNameByTableIdAndFieldId(paramList);
		}
		if (selectResult.size() > 0 ) {
			pr.setSuccess(true);
			pr.setResult(selectResult);
		}else{
			pr.setSuccess(false);
		}
		return pr;
	}
	/**
	 * 根据表名和字段名称查询业务表和字段信息
	 * @param map
	 * @return
	 */
	@Override
	public ProcessResult<List<BpmnTableSecu>> selectBusinessFieldsByTableIdAndField(Map<String, String> map){
		ProcessResult<List<BpmnTableSecu>> pr=new ProcessResult<List<BpmnTableSecu>>();
		List<BpmnTableSecu> selectResult = new ArrayList<BpmnTableSecu>();
		if (null!=map&&map.size()>0) {
			//首先查询对应的CSID，根据表名和字段名
			List<Map<String,String>> csidList = new ArrayList<Map<String,String>>();
			// A failing CSID lookup is printed and treated as no match, so the method fails rather
			// than throwing.
			try {
				csidList = bpmnTablePrivilegeDao.selectCSIDByTableAndFieldName(map);
			} catch (Exception e) {
				System.out.println("获取业务表中字段在平台中相应的基础要素表信息异常！异常信息为："+e.getMessage()+"。此异常不影响程序使用，可忽略不计！");
			}
			if (null!=csidList&&csidList.size()>0) {
				// Only the first CSID row and the first business-table row are used; the keys are
				// the upper-case column names the DAO returns.
				Map<String, String> map2 = csidList.get(0);
				if (map2!=null&&map2.containsKey("CSID")) {
					String csid = map2.get("CSID");
					//根据CSID查找对应的业务表code和name
					Map<String,String> tempMap = new HashMap<String,String>();
					tempMap.put("csid", csid);
					List<Map<String,String>> businessList = bpmnTablePrivilegeDao.selectBusinessTableByCsid(tempMap);
					if (null!=businessList&&businessList.size()>0) {
						String tableCode = businessList.get(0).get("TABLECODE");
						String name = businessList.get(0).get("NAME");
						// The first element is a synthetic BpmnTableSecu carrying the business
						// table code in tableDBName and its name in taskDefKey; the table's field
						// rows follow it.
						BpmnTableSecu tempSecu = new BpmnTableSecu();
						tempSecu.setTableDBName(tableCode);
						tempSecu.setTaskDefKey(name);
						selectResult.add(tempSecu);
						selectResult.addAll(bpmnTablePrivilegeDao.selectBusinessFieldsByTableCode(tableCode));
					}
				}
			}
		}
		if (null!=selectResult&&selectResult.size()>0) {
			pr.setSuccess(true);
			pr.setResult(selectResult);
		}else{
			pr.setSuccess(false);
		}
		return pr;
	}
	
	/**
	 * Reports whether a ticket's running instance is suspended, the state pretendFinishProcess
	 * leaves it in. Success is true when the first task listed for the instance is found again by
	 * a query restricted to suspended tasks; only that first task is checked.
	 */
	@Override
	public ProcessResult<String> isPretendFinishProcessLastHistoryTask(BpmnExecutionInfo bpmnExecutionInfo){
		RepositoryService repositoryService = processEngine.getRepositoryService();
		TaskService taskService = processEngine.getTaskService(); 
		List<ProcessDefinition> processDefinitions=repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnExecutionInfo.getBpmnType()).list();
		ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
		processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(bpmnExecutionInfo.getTicketId());
		String processInstaceId = "";
		ProcessInstance processInstance=null;
		for(ProcessDefinition processDefinition : processDefinitions){
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(processInstance != null){
				processInstaceId = processInstance.getId();
				break;
			}
		}
		List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstaceId).list();
		String taskId =	"";
		for(Task task :taskList){
			taskId = task.getId();
			break;
		}
	
		ProcessResult<String> pr=new ProcessResult<String>();
		pr.setSuccess(false);
		Task task = taskService.createTaskQuery().taskId(taskId).suspended().singleResult();
		if(task !=null){
			pr.setSuccess(true);
		}
		return pr;
		
	}
	/**
	 * Builds SQL text listing the user's completed tasks in the given comma-separated categories
	 * whose work has moved on; each qualifying task becomes one "select ... from dual union" row
	 * with business key, name, task key and description. Success is set to true on both outcomes;
	 * an empty outcome returns a placeholder select with BPM_00038.
	 */
	@Override
	public ProcessResult<String> queryHiTasksByUserAndBpmnType_zhifu(String userId,String bpmnType){
		long r1=0,r3=0,r4=0;
		//获取流程、历史、任务引擎对象
		RepositoryService repositoryService = processEngine.getRepositoryService();
		HistoryService historyService = processEngine.getHistoryService();
		TaskService taskService = processEngine.getTaskService();
		ProcessResult<String> pr= new ProcessResult<String>();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
		List<ProcessDefinition> pdList  =new ArrayList<ProcessDefinition>();
		ProcessDefinitionEntity pde = null;
		HistoricProcessInstance hiPi = null;
		StringBuffer sb = new StringBuffer();
		String [] split = bpmnType.split(",");
		List<String> bpmnTypeList = Arrays.asList(split);
		for(String category:bpmnTypeList){
			pdList.addAll(repositoryService.createProcessDefinitionQuery().processDefinitionCategory(category).list());
		}
		if(pdList != null && pdList.size()>0){
			long s1 = System.currentTimeMillis();
			//通过taskAssignee,taskDeleteReason查询已办任务列表
			List<HistoricTaskInstance> hiTaskList =	historyService.createHistoricTaskInstanceQuery().taskDeleteReason("completed").taskAssignee(userId).list();
			long e1 = System.currentTimeMillis();
			r1 = e1-s1;
			if(hiTaskList != null && hiTaskList.size()>0){
				for(HistoricTaskInstance historicTaskInstance : hiTaskList){
					boolean flag1 = false;
					for(ProcessDefinition processDefinition:pdList){
						if(processDefinition.getId().equals(historicTaskInstance.getProcessDefinitionId())){
							flag1 = true;
							break;
						}
					}
					if (flag1) {
						pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(historicTaskInstance.getProcessDefinitionId());	
						//查询已办任务在正式模板中对应的节点
						ActivityImpl hiTaskActivity = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
						//通过节点查询出分支节点，查询分支节点所对应的目标节点
						List<PvmTransition> outgoingTransitions = hiTaskActivity.getOutgoingTransitions();
						// For each outgoing transition, the running tasks at the destination node
						// in the same instance are checked. A destination with one incoming
						// transition emits a row directly, and a task with several qualifying
						// transitions emits several rows.
						for (PvmTransition pvmTransition : outgoingTransitions) {
							List<Task> currentTaskList =taskService.createTaskQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).taskDefinitionKey(pvmTransition.getDestination().getId()).list();
							if(currentTaskList!=null&&currentTaskList.size()>0){
								Task task = currentTaskList.get(0);
								ActivityImpl ruTaskActivity = pde.findActivity(task.getTaskDefinitionKey());
								List<PvmTransition> incomingTransitions = ruTaskActivity.getIncomingTransitions();
								if(incomingTransitions.size() == 1){
									long s31 = System.currentTimeMillis();
									hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).singleResult();
									long e31 = System.currentTimeMillis();
									r3 += e31-s31;
									sb.append(" select ");
									if (hiPi.getBusinessKey() == null) {
										sb.append(" '' as BUSINESS_KEY_, ");
									} else {
										sb.append(" "+sqlLiteral(hiPi.getBusinessKey())+" as BUSINESS_KEY_, ");
									}
									if (historicTaskInstance.getName() == null) {
										sb.append(" '' as NAME_, ");
									} else {
										sb.append(" "+sqlLiteral(historicTaskInstance.getName())+" as NAME_, ");
									}
									if (historicTaskInstance.getTaskDefinitionKey() == null){
										sb.append(" '' as TASK_DEF_KEY_, ");
									}else{
										sb.append(" "+sqlLiteral(historicTaskInstance.getTaskDefinitionKey())+" as TASK_DEF_KEY_, ");
									}
									if (historicTaskInstance.getDescription() == null) {
										sb.append(" '' as DESCRIPTION_ from dual union");
									} else {
										sb.append(" "+sqlLiteral(historicTaskInstance.getDescription())+" as DESCRIPTION_ from dual union");
									}
								}else{
									// A destination with several incoming transitions emits a row
									// only when, among the instance's completed tasks newest
									// first, the first one whose key is a source of those
									// transitions is this very task. Example: sources A and B with
									// completed tasks [B2, A1, ...]: B2 decides, so A1 emits
									// nothing.
									long s4 = System.currentTimeMillis();
									List<HistoricTaskInstance> hiTaskListByPiId =	historyService.createHistoricTaskInstanceQuery()
											.processInstanceId(task.getProcessInstanceId()).taskDeleteReason("completed").orderByHistoricTaskInstanceEndTime().desc().list();	
									long e4 = System.currentTimeMillis();
									r4 += e4-s4;
									boolean flag = false;
									for(HistoricTaskInstance historicTaskInstance2 : hiTaskListByPiId){
										for (PvmTransition pvmTransition2 : incomingTransitions) {
											if(historicTaskInstance2.getTaskDefinitionKey().equals(pvmTransition2.getSource().getId())){
												if(historicTaskInstance.getId().equals(historicTaskInstance2.getId())){
													long s32 = System.currentTimeMillis();
													hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).singleResult();
													long e32 = System.currentTimeMillis();
													r3 += e32-s32;
													sb.append(" select ");
													if (hiPi.getBusinessKey() == null) {
														sb.append(" '' as BUSINESS_KEY_, ");
													} else {
														sb.append(" "+sqlLiteral(hiPi.getBusinessKey())+" as BUSINESS_KEY_, ");
													}
													if (historicTaskInstance.getName() == null) {
														sb.append(" '' as NAME_, ");
													} else {
														sb.append(" "+sqlLiteral(historicTaskInstance.getName())+" as NAME_, ");
													}
													if (historicTaskInstance.getTaskDefinitionKey() == null){
														sb.append(" '' as TASK_DEF_KEY_, ");
													}else{
														sb.append(" "+sqlLiteral(historicTaskInstance.getTaskDefinitionKey())+" as TASK_DEF_KEY_, ");
													}
													if (historicTaskInstance.getDescription() == null) {
														sb.append(" '' as DESCRIPTION_ from dual union");
													} else {
														sb.append(" "+sqlLiteral(historicTaskInstance.getDescription())+" as DESCRIPTION_ from dual union");
													}
												}
												flag = true;
												break;
											}
										}
										if(flag){
											break;
										}
									}
								}
							}else{
								// No running task at the destination: a row is emitted only when
								// the instance has ended and its latest-ending task has this
								// task's key.
								hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).singleResult();
								if(hiPi!=null&&hiPi.getEndTime()!=null){
									List<HistoricTaskInstance> list =historyService.createHistoricTaskInstanceQuery()
											.processInstanceId(historicTaskInstance.getProcessInstanceId()).orderByHistoricTaskInstanceEndTime().desc().list();
									if(list!=null&&list.size()>0&&list.get(0).getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())){
										sb.append(" select ");
										if (hiPi.getBusinessKey() == null) {
											sb.append(" '' as BUSINESS_KEY_, ");
										} else {
											sb.append(" "+sqlLiteral(hiPi.getBusinessKey())+" as BUSINESS_KEY_, ");
										}
										if (historicTaskInstance.getName() == null) {
											sb.append(" '' as NAME_, ");
										} else {
											sb.append(" "+sqlLiteral(historicTaskInstance.getName())+" as NAME_, ");
										}
										if (historicTaskInstance.getTaskDefinitionKey() == null){
											sb.append(" '' as TASK_DEF_KEY_, ");
										}else{
											sb.append(" "+sqlLiteral(historicTaskInstance.getTaskDefinitionKey())+" as TASK_DEF_KEY_, ");
										}
										if (historicTaskInstance.getDescription() == null) {
											sb.append(" '' as DESCRIPTION_ from dual union");
										} else {
											sb.append(" "+sqlLiteral(historicTaskInstance.getDescription())+" as DESCRIPTION_ from dual union");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		System.out.println("查询历史任务，耗时:"+r1);
		System.out.println("查询历史流程实例工单号信息，耗时:"+ r3);
		System.out.println("多分支遍历最近一次历史任务，耗时:"+ r4);
		String sqlStr = sb.toString();
		pr.setSuccess(true);
		if (sqlStr != null && !"".equals(sqlStr)) {
			// Dropping the last five characters removes the final "union", so "... from dual
			// union" becomes "... from dual ".
			sqlStr = sqlStr.substring(0,sqlStr.length()-5);
			pr.setResult(sqlStr);
		}else{
			pr.setResult("select '' as BUSINESS_KEY_, '' as NAME_, '' as TASK_DEF_KEY_, '' as DESCRIPTION_ from dual");
			pr.setCode("BPM_00038");
			pr.setMessage("没有查询出数据");
		}
		return pr;
	}
	
	/**
	 * 将字符串值写为SQL字符串字面量（单引号成对转义）
	 */
	private static String sqlLiteral(String value){
		// Example: it's becomes 'it''s'. value must be non-null; the callers test for null before
		// calling.
		return "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * 查询已办任务集合，并写入临时表
	 */
	public ProcessResult<String> queryHiTasksByUserAndBpmnType_tempTable2(String userId,String bpmnType){
		long r1=0,r3=0,r4=0;
		// Applies the same selection rules as queryHiTasksByUserAndBpmnType_zhifu, but gathers
		// each row as a map keyed by the four column names, inserts the maps into a temp table,
		// and returns a fixed select over act_hq_hitasks instead of literal SQL.
		List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
		//获取流程、历史、任务引擎对象
		RepositoryService repositoryService = processEngine.getRepositoryService();
		HistoryService historyService = processEngine.getHistoryService();
		TaskService taskService = processEngine.getTaskService();
		ProcessResult<String> pr= new ProcessResult<String>();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
		List<ProcessDefinition> pdList  =new ArrayList<ProcessDefinition>();
		ProcessDefinitionEntity pde = null;
		HistoricProcessInstance hiPi = null;
		String [] split = bpmnType.split(",");
		List<String> bpmnTypeList = Arrays.asList(split);
		for(String category:bpmnTypeList){
			if (pdList == null) {
				pdList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(category).list();
			}else{
				List<ProcessDefinition> listTemp = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(category).list();
				pdList.addAll(listTemp);
			}
		}
		if(pdList != null && pdList.size()>0){
			long s1 = System.currentTimeMillis();
			//通过taskAssignee,taskDeleteReason查询已办任务列表
			List<HistoricTaskInstance> hiTaskList =	historyService.createHistoricTaskInstanceQuery().taskDeleteReason("completed").taskAssignee(userId).list();
			long e1 = System.currentTimeMillis();
			r1 = e1-s1;
			if(hiTaskList != null && hiTaskList.size()>0){
				for(HistoricTaskInstance historicTaskInstance : hiTaskList){
					boolean flag1 = false;
					for(ProcessDefinition processDefinition:pdList){
						if(processDefinition.getId().equals(historicTaskInstance.getProcessDefinitionId())){
							flag1 = true;
							break;
						}
					}
					if (flag1) {
						pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(historicTaskInstance.getProcessDefinitionId());	
						//查询已办任务在正式模板中对应的节点
						ActivityImpl hiTaskActivity = pde.findActivity(historicTaskInstance.getTaskDefinitionKey());
						//通过节点查询出分支节点，查询分支节点所对应的目标节点
						List<PvmTransition> outgoingTransitions = hiTaskActivity.getOutgoingTransitions();
						for (PvmTransition pvmTransition : outgoingTransitions) {
							List<Task> currentTaskList =taskService.createTaskQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).taskDefinitionKey(pvmTransition.getDestination().getId()).list();
							if(currentTaskList!=null&&currentTaskList.size()>0){
								Task task = currentTaskList.get(0);
								ActivityImpl ruTaskActivity = pde.findActivity(task.getTaskDefinitionKey());
								List<PvmTransition> incomingTransitions = ruTaskActivity.getIncomingTransitions();
								if(incomingTransitions.size() == 1){
									long s31  =System.currentTimeMillis();
									hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).singleResult();
									long e31 = System.currentTimeMillis();
									r3 +=(e31-s31);
									Map<String,Object> map = new HashMap<String,Object>();
									if (hiPi.getBusinessKey() == null) {
										map.put("BUSINESS_KEY_", "");
									} else {
										map.put("BUSINESS_KEY_", hiPi.getBusinessKey());
									}
									if (historicTaskInstance.getName() == null) {
										map.put("NAME_", "");
									} else {
										map.put("NAME_", historicTaskInstance.getName());
									}
									if (historicTaskInstance.getTaskDefinitionKey() == null){
										map.put("TASK_DEF_KEY_", "");
									}else{
										map.put("TASK_DEF_KEY_", historicTaskInstance.getTaskDefinitionKey());
									}
									if (historicTaskInstance.getDescription() == null) {
										map.put("DESCRIPTION_", "");
									} else {
										map.put("DESCRIPTION_", historicTaskInstance.getDescription());
									}
									listMap.add(map);
								}else{
									long s4 = System.currentTimeMillis();
									List<HistoricTaskInstance> hiTaskListByPiId =	historyService.createHistoricTaskInstanceQuery()
											.processInstanceId(task.getProcessInstanceId()).taskDeleteReason("completed").orderByHistoricTaskInstanceEndTime().desc().list();	
									long e4 = System.currentTimeMillis();
									r4 += (e4-s4);
									boolean flag = false;
									for(HistoricTaskInstance historicTaskInstance2 : hiTaskListByPiId){
										for (PvmTransition pvmTransition2 : incomingTransitions) {
											if(historicTaskInstance2.getTaskDefinitionKey().equals(pvmTransition2.getSource().getId())){
												if(historicTaskInstance.getId().equals(historicTaskInstance2.getId())){
													long s32 = System.currentTimeMillis();
													hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).singleResult();
													long e32= System.currentTimeMillis();
													r3 +=(e32-s32);
													Map<String,Object> map = new HashMap<String,Object>();
													if (hiPi.getBusinessKey() == null) {
														map.put("BUSINESS_KEY_", "");
													} else {
														map.put("BUSINESS_KEY_", hiPi.getBusinessKey());
													}
													if (historicTaskInstance.getName() == null) {
														map.put("NAME_", "");
													} else {
														map.put("NAME_", historicTaskInstance.getName());
													}
													if (historicTaskInstance.getTaskDefinitionKey() == null){
														map.put("TASK_DEF_KEY_", "");
													}else{
														map.put("TASK_DEF_KEY_", historicTaskInstance.getTaskDefinitionKey());
													}
													if (historicTaskInstance.getDescription() == null) {
														map.put("DESCRIPTION_", "");
													} else {
														map.put("DESCRIPTION_",historicTaskInstance.getDescription());
													}
													listMap.add(map);
												}
												flag = true;
												break;
											}
										}
										if(flag){
											break;
										}
									}
								}
							}else{
								hiPi = historyService.createHistoricProcessInstanceQuery().processInstanceId(historicTaskInstance.getProcessInstanceId()).singleResult();
								if(hiPi!=null&&hiPi.getEndTime()!=null){
									List<HistoricTaskInstance> list =historyService.createHistoricTaskInstanceQuery()
											.processInstanceId(historicTaskInstance.getProcessInstanceId()).orderByHistoricTaskInstanceEndTime().desc().list();
									if(list!=null&&list.size()>0&&list.get(0).getTaskDefinitionKey().equals(historicTaskInstance.getTaskDefinitionKey())){
										Map<String,Object> map = new HashMap<String,Object>();
										if (hiPi.getBusinessKey() == null) {
											map.put("BUSINESS_KEY_", "");
										} else {
											map.put("BUSINESS_KEY_", hiPi.getBusinessKey());
										}
										if (historicTaskInstance.getName() == null) {
											map.put("NAME_", "");
										} else {
											map.put("NAME_", historicTaskInstance.getName());
										}
										if (historicTaskInstance.getTaskDefinitionKey() == null){
											map.put("TASK_DEF_KEY_", "");
										}else{
											map.put("TASK_DEF_KEY_", historicTaskInstance.getTaskDefinitionKey());
										}
										if (historicTaskInstance.getDescription() == null) {
											map.put("DESCRIPTION_", "");
										} else {
											map.put("DESCRIPTION_", historicTaskInstance.getDescription());
										}
										listMap.add(map);
									}
								}
							}
						}
					}
				}
			}
		}
		System.out.println("查询历史任务，耗时:"+r1);
		System.out.println("查询历史流程实例工单号信息，耗时:"+ r3);
		System.out.println("多分支遍历最近一次历史任务，耗时:"+ r4);
		pr.setSuccess(true);
		if (listMap != null && listMap.size() > 0) {
			// All rows go to the temp table in one DAO call; the returned count is only printed.
			int prSize = bpmnActHiProcinstDao.batchInsertHiTasksToTempTable(listMap);
			System.out.println("插入的数量为："+prSize);
			pr.setResult("select BUSINESS_KEY_, NAME_, TASK_DEF_KEY_, DESCRIPTION_ from act_hq_hitasks");
		}else{
			pr.setResult("select '' as BUSINESS_KEY_, '' as NAME_, '' as TASK_DEF_KEY_, '' as DESCRIPTION_ from dual");
			pr.setCode("BPM_00038");
			pr.setMessage("没有查询出数据");
		}
		return pr;
	}
	
	/**
	 * 查询已办流程实例，并写入临时表
	 */
	@Override
	public ProcessResult<String> queryHiTasksByUserAndBpmnType_tempTable(String userId,String bpmnType){
		long r1=0,r2=0,r3=0;
		//获取流程引擎对象
		RepositoryService repositoryService = processEngine.getRepositoryService();
		HistoryService historyService =processEngine.getHistoryService();
		TaskService taskService = processEngine.getTaskService();
		ProcessResult<String> pr= new ProcessResult<String>();
		// Definitions of the listed categories are gathered in a set before any per-definition
		// query runs.
		Set<ProcessDefinition> pdSet = new HashSet<ProcessDefinition>();
		ProcessDefinitionEntity pde = null;
		Vector<String> hiPiId = new Vector<String>();
		ActivitiHelper activitiHelper = new ActivitiHelper();
		RepositoryServiceImpl repositoryServiceImpl = (RepositoryServiceImpl)repositoryService;
		List<String> bpmnTypeList = Arrays.asList(bpmnType.split(","));
		for(String category:bpmnTypeList){
			//查询各流程类型对应的流程定义
			List<ProcessDefinition> processDefinitionList = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(category).list();
			if(processDefinitionList != null && processDefinitionList.size() > 0){
				pdSet.addAll(processDefinitionList);
			}
		}
		for (ProcessDefinition pd:pdSet) {
			//查询当前模板对应的待办任务数量
			String  nativeTaskSql = new StringBuilder().append("select count(*) from act_ru_task rut where rut.proc_def_id_ = '")
					.append(pd.getId()).append("' and rut.task_def_key_ != '").append("startevent_userTask").append("'").toString();
			// Definitions with no running task other than those at key startevent_userTask are
			// skipped before their history is read.
			long count = taskService.createNativeTaskQuery().parameter("sql", nativeTaskSql).count();
			//通过assignee,delete_reason查询已办任务列表
			if(count > 0){
				//排除起始节点startevent_userTask
				long s1 = System.currentTimeMillis();
				// userId is bound as a named parameter; the definition id and the excluded key are
				// written into the text. Only completed tasks of this definition assigned to the
				// user are read.
				String sql = new StringBuilder().append("select * from act_hi_taskinst hiti where hiti.assignee_ = #{userId} and hiti.proc_def_id_ = '")
				.append(pd.getId()).append("' and  hiti.delete_reason_ = 'completed' and hiti.task_def_key_ != '").append("startevent_userTask").append("'").toString();
				List<HistoricTaskInstance> hiTaskList =	 historyService.createNativeHistoricTaskInstanceQuery().parameter("sql", sql).parameter("userId", userId).list();
				System.out.println("历史任务数量："+hiTaskList.size());
				long e1 = System.currentTimeMillis();
				r1 += (e1-s1);
				if(hiTaskList != null && hiTaskList.size()>0){
					//模板任务节点-实例id
					pde = (ProcessDefinitionEntity) repositoryServiceImpl.getDeployedProcessDefinition(pd.getId());
					// Grouping the historic tasks by task key lets each template node be examined
					// once for all of its tasks.
					Map<String , List<HistoricTaskInstance>> hiTasksMap = new HashMap<String , List<HistoricTaskInstance>>();
					for(HistoricTaskInstance historicTaskInstance:hiTaskList){
						if(hiTasksMap.containsKey(historicTaskInstance.getTaskDefinitionKey())){
							hiTasksMap.get(historicTaskInstance.getTaskDefinitionKey()).add(historicTaskInstance);
						}else{
							List<HistoricTaskInstance> hiTaskListTemp = new ArrayList<HistoricTaskInstance>();
							hiTaskListTemp.add(historicTaskInstance);
							hiTasksMap.put(historicTaskInstance.getTaskDefinitionKey(), hiTaskListTemp);
						}
					}
					Set<String> keySet = hiTasksMap.keySet();
					for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
						String taskDefKey =iterator.next();
						ActivityImpl hiTaskActivityImpl = pde.findActivity(taskDefKey);
						// A key missing from the deployed definition is logged with its task count
						// and skipped.
						if (hiTaskActivityImpl == null) {
							System.out.println("部署Id为："+pd.getDeploymentId()+"的模板不存在节点信息（重新部署时删除）："+taskDefKey+",该节点对应的历史任务数："+hiTasksMap.get(taskDefKey).size()+"(条)");
							continue;
						}
						List<PvmTransition> outgoingTransitions = hiTaskActivityImpl.getOutgoingTransitions();
						for(PvmTransition pvmTransition:outgoingTransitions){	
							System.out.println("流程类型："+pd.getCategory()+",当前节点Id："+taskDefKey+",分支："+pvmTransition.getId()+",待办情况");
							//目标节点
							PvmActivity destination = pvmTransition.getDestination();
							// A destination whose name property is "结束" adds the instance id of
							// each historic task at this key without checking running tasks.
							if("结束".equals(destination.getProperty("name"))){
								List<HistoricTaskInstance> list = hiTasksMap.get(taskDefKey);
								for(int i=0,length=list.size();i<length;i++){
									hiPiId.add(list.get(i).getProcessInstanceId());
								}
							}else{
								//普通节点，查询目标节点上挂起状态为激活的待办任务
								long s2 = System.currentTimeMillis();
								// Otherwise the running tasks at the destination with
								// suspension_state_ 1 are read, and each pair of historic and
								// running task in the same instance adds that instance id.
								// Duplicates are kept: two historic tasks and one running task in
								// instance p add p twice.
								String sql1 = "select * from act_ru_task rut where rut.task_def_key_ = '"+destination.getId()+"' and rut.proc_def_id_ = '"+pd.getId()+"'"
								+" and rut.suspension_state_ = 1 ";
								List<Task> currentTaskList =taskService.createNativeTaskQuery().parameter("sql", sql1).list();
								System.out.println("此分支待办数量："+currentTaskList.size());
								long e2 = System.currentTimeMillis();
								r2 += e2-s2;
								if(currentTaskList!=null&&currentTaskList.size()>0){
									//该节点的历史任务
									List<HistoricTaskInstance> list =hiTasksMap.get(taskDefKey);
									long s3 = System.currentTimeMillis();
									for(int i=0,lengthW = list.size();i<lengthW;i++){
										for(int j=0,lengthN = currentTaskList.size();j<lengthN;j++){
											if(list.get(i).getProcessInstanceId().equals(currentTaskList.get(j).getProcessInstanceId())){
												hiPiId.add(list.get(i).getProcessInstanceId());
											}
										}
									}
									long e3 = System.currentTimeMillis();
									r3 += (e3-s3);
								}
							}
						}
					}
				}
			}
		}
		pr.setSuccess(true);
		if (hiPiId != null && hiPiId.size() > 0) {
			List<List<String>> targetCollection = new ArrayList<List<String>>();
			// ActivitiHelper.setCollectionCapacitySet, given capacity 512, fills targetCollection
			// with id lists, and each list goes to its own batch insert; the printed total sums
			// the returned counts. list.get(0) needs each list to be non-empty.
			activitiHelper.setCollectionCapacitySet(512, hiPiId, targetCollection);
			int prSize = 0;
			for(List<String> list : targetCollection){
				prSize += bpmnActHiProcinstDao.batchInsertHiTasksTicketidToTempTable(list);
				System.out.println("===============随机获取临时表插入的一条实例Id："+list.get(0));
			}
			System.out.println("插入的数量为："+prSize);
			pr.setResult("select BUSINESS_KEY_, NAME_, TASK_DEF_KEY_, DESCRIPTION_ from act_hq_hitasks");
		}else{
			pr.setResult("select '' as BUSINESS_KEY_, '' as NAME_, '' as TASK_DEF_KEY_, '' as DESCRIPTION_ from dual");
			pr.setCode("BPM_00038");
			pr.setMessage("没有查询出数据");
		}
		System.out.println("查询历史任务（userId、bpmnType）耗时:"+r1+" 毫秒！");
		System.out.println("查询待办任务（destinationNodeId、bpmnType）耗时:"+r2+" 毫秒！");
		System.out.println("匹配已办任务耗时："+r3+" 毫秒！");
		System.out.println("查询结果数量："+hiPiId.size());
		return pr;
	}

	/**
	 * Returns id, key and version of the single definition left after ActivitiHelper narrows the
	 * category; singleResult throws when several remain. The success branch leaves the flag unset,
	 * and failure sets it to false with a message.
	 */
	@Override
	public ProcessResult<BpmnTicketExtend> queryBpmnProcessDefinitionInfo(
			String bpmnType) throws BpmnException {
		ProcessResult<BpmnTicketExtend> pr=new ProcessResult<BpmnTicketExtend>();
		RepositoryService repositoryService=processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery()
				.processDefinitionCategory(bpmnType);
		ActivitiHelper activitiHelper = new ActivitiHelper();
		ProcessDefinitionQuery filterProcessDefinitionQuery = activitiHelper.filterProcessDefinitionQuery(bpmnType,
				processDefinitionQuery, bpmnTemplateDefDao);
		if (filterProcessDefinitionQuery.count() > 0) {
			ProcessDefinition pd = filterProcessDefinitionQuery.singleResult();
			BpmnTicketExtend bpmnTicketExtend=new BpmnTicketExtend();
			bpmnTicketExtend.setBpmnType(bpmnType);
			bpmnTicketExtend.setProcDefId(pd.getId());
			bpmnTicketExtend.setProcDefKey(pd.getKey());
			bpmnTicketExtend.setProcDefVersion(pd.getVersion());
			pr.setResult(bpmnTicketExtend);
		}else{
			pr.setSuccess(false);
			pr.setMessage("流程类型:"+bpmnType+"，无部署状态流程定义模板或处于禁用状态！");
		}
		return pr;
	}

	/**
	 * Sets each entry of variables on the ticket's running instance, one setVariable call per key.
	 * success becomes true inside the loop, so an empty map leaves it unset; a ticket without a
	 * running instance fails with a message naming it.
	 */
	@Override
	public ProcessResult<String> changeVariablesInfo(String bpmnType,String ticketId,Map<String,Object> variables){
		ProcessResult<String> pr=new ProcessResult<String>();
		RepositoryService repositoryService = processEngine.getRepositoryService();
		ProcessDefinitionQuery processDefinitionQuery = repositoryService.createProcessDefinitionQuery().processDefinitionCategory(bpmnType);
		List<ProcessDefinition> processDefinitions=processDefinitionQuery.list();
		ProcessInstanceQuery processInstanceQuery = processEngine.getRuntimeService().createProcessInstanceQuery();
		processInstanceQuery = processInstanceQuery.processInstanceBusinessKey(ticketId);
		ProcessInstance processInstance=null;
		for(ProcessDefinition processDefinition : processDefinitions){
			processInstance = processInstanceQuery.processDefinitionId(processDefinition.getId()).singleResult();
			if(processInstance != null){
				break;
			}
		}
		RuntimeService runtimeService = processEngine.getRuntimeService();
		if(processInstance != null){
			Set<String> keySet  =variables.keySet();
			for(String key:keySet){
				runtimeService.setVariable(processInstance.getId(), key, variables.get(key));
				pr.setSuccess(true);
			}
		}else{
			pr.setMessage("该工单号: "+ticketId+" 无对应的流程实例！");
			pr.setSuccess(false);
		}
		return pr;
	}

}
