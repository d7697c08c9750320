package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.processinstance.bean.BpmnExecutionInfo;
import com.hq.bpmn.processinstance.bean.BpmnTicket;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.service.BpmnTableService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that starts process instances for business tickets and returns one ticket record
 * for each task the new instance is waiting on.
 */
@Service
public class ProcessInstanceServiceImpl implements ProcessInstanceService {

	@Autowired
	protected ProcessEngine processEngine;

	
	@Autowired
	protected BpmnTableService bpmnTableService;

	
    /**
     * 启动流程实例，校验开始节点的分支条件，并为后续任务生成工单
     */
    private ProcessResult<List<BpmnTicket>> startProcessInstanceWithNextTask(BpmnExecutionInfo bpmnExecutionInfo,String processDefinitionId) {
        ProcessResult<List<BpmnTicket>> pr = new ProcessResult<>();
        RuntimeService runtimeService = processEngine.getRuntimeService();
        IdentityService identityService = processEngine.getIdentityService();
        // A ticket id may start each process definition only once, because it is used as the
        // business key; a second start for the same pair returns code BPM_0002 before anything is
        // created.
        long processInstNum = runtimeService.createProcessInstanceQuery().processInstanceBusinessKey(bpmnExecutionInfo.getTicketId()).processDefinitionId(processDefinitionId).count();
        if(processInstNum > 0){
            pr.setMessage("该流程类型工单号已经创建流程实例");
            pr.setCode("BPM_0002");
            pr.setSuccess(false);
            return pr;
        }
        Map<String, Object> param = this.queryStartBpmnParam(bpmnExecutionInfo);
        // Activiti records the authenticated user as the instance's start user, so this has to be
        // set before the start call below.
        identityService.setAuthenticatedUserId(bpmnExecutionInfo.getUserId());
        ProcessInstance processInstance = runtimeService.startProcessInstanceById(processDefinitionId, bpmnExecutionInfo.getTicketId(), param);
        if (null != processInstance)
        {
            String piId = processInstance.getProcessInstanceId();
            // The cast to the implementation class gives the parsed definition, whose activities
            // and transitions can be inspected.
            ProcessDefinitionEntity pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)processEngine.getRepositoryService()).getDeployedProcessDefinition(processDefinitionId);
            ActivityImpl findActivity = pde.findActivity("startevent_userTask");
            List<PvmTransition> outgoingTransitionsList = findActivity.getOutgoingTransitions();
            // The branch check runs only when the node after the start event can lead more than
            // one way; with a single outgoing transition the instance goes straight to task
            // creation.
            if(outgoingTransitionsList.size()>1){
                boolean isMatchCondition = false;
                for (PvmTransition pvmTransition : outgoingTransitionsList)
                {
                    boolean flag = false;
                    String conditionText = (String) pvmTransition.getProperty("conditionText");
                    /**获取流程发起岗位作为分支条件**/
                    if (conditionText.contains("prevTransactorRole") || conditionText.contains("prevTransactorDept"))
                    {
                        // Group type "2" supplies prevTransactorRole and type "1" supplies
                        // prevTransactorDept. Only the first of the user's groups whose id appears
                        // in the condition is used, and it is stored both in param and on the
                        // instance.
                        List<Group> prevGroupList = identityService.createGroupQuery().groupMember(bpmnExecutionInfo.getUserId()).list();
                        boolean flag1 = true;
                        for (Group group : prevGroupList)
                        {
                            if ("2".equals(group.getType()) && conditionText.contains(group.getId()))
                            {
                                param.put("prevTransactorRole", group.getId());
                                runtimeService.setVariable(piId, "prevTransactorRole", group.getId());
                                flag1 = false;
                                break;
                            }
                            if ("1".equals(group.getType()) && conditionText.contains(group.getId()))
                            {
                                param.put("prevTransactorDept", group.getId());
                                runtimeService.setVariable(piId, "prevTransactorDept", group.getId());
                                flag1 = false;
                                break;
                            }
                        }
                        flag = flag1;
                    }
                    // Splits the condition into its and/or clauses so that each clause can be
                    // scanned for business-table references.
                    String[] b = conditionText.split(" and | or ");
                    for (int i = 0; i < b.length; i++)
                    {
                        if (!"".equals(b[i].trim()))
                        {
                            //条件中含有+-*/运算时，先按数字和运算符拆分，再查找业务字段
                            if (b[i].trim().contains("+") || b[i].trim().contains("-") || b[i].trim().contains("*") || b[i].trim().contains("/"))
                            {
                                // These pieces only decide whether the clause references a table
                                // field at all; the split below works on the whole clause.
                                String[] tempArray = b[i].trim().split("\\d+|\\+|\\-|\\*|\\/");
                                for (int j = 0; j < tempArray.length; j++)
                                {
                                    String express = tempArray[j].trim();
                                    if (express.indexOf("H___Q") <= -1)
                                    {
                                        continue;
                                    }
                                    // H___Q separates the parts of a reference. For example
                                    // "${T_ORDERH___QAMOUNTH___Q > 100}" splits into "${T_ORDER",
                                    // "AMOUNT" and " > 100}", which is three parts: the table and
                                    // field are read for the current ticket id. Four parts put a
                                    // business field name first, and five parts put a business
                                    // table and a business field first. In both cases the lookup
                                    // value comes from param under the upper-case key, then the
                                    // lower-case key. If neither key is present, the method
                                    // returns a failure.
                                    String[] expressArray = b[i].trim().split("H___Q");
                                    String tablePart = null, fieldPart = null, busField = null, busTableName = null;
                                    String whereCondition = bpmnExecutionInfo.getTicketId();
                                    if (expressArray.length == 3)//普通BPM工单业务表数据
                                    {
                                        tablePart = expressArray[0];
                                        fieldPart = expressArray[1];
                                    }
                                    else if (expressArray.length == 4)//外部业务表数据
                                    {
                                        tablePart = expressArray[1];
                                        fieldPart = expressArray[2];
                                        busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                        Object object = param.get(busField.toUpperCase());
                                        if (object == null)
                                        {
                                            object = param.get(busField.toLowerCase());
                                        }
                                        if (object == null)
                                        {
                                            pr.setSuccess(false);
                                            pr.setMessage("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
                                            return pr;
                                        }
                                        whereCondition = object.toString();
                                    }
                                    else if (expressArray.length == 5)//跨域关联业务数据
                                    {
                                        busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                        tablePart = expressArray[2];
                                        fieldPart = expressArray[3];
                                        busField = expressArray[1];
                                        Object object = param.get(busField.toUpperCase());
                                        if (object == null)
                                        {
                                            object = param.get(busField.toLowerCase());
                                        }
                                        if (object == null)
                                        {
                                            pr.setSuccess(false);
                                            pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
                                            return pr;
                                        }
                                        whereCondition = object.toString();
                                    }
                                    // The $ { ! ( ) characters are removed so the leading
                                    // expression syntax does not become part of the table name,
                                    // for example "${T_ORDER" becomes "T_ORDER".
                                    String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    String fieldName = fieldPart;
                                    String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
                                    // The variable name repeats the reference as it is written in
                                    // the condition, such as "T_ORDERH___QAMOUNTH___Q", so the
                                    // identifier in the expression resolves to the looked-up
                                    // value. The value is also stored on the instance so later
                                    // evaluations can see it.
                                    if(bpmnExecutionInfo.getTicketId().equals(whereCondition)){
                                    	param.put(tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    	if (piId != null)
                                    	{
                                    		runtimeService.setVariable(piId, tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    	}	
                                    }else{
                                    	if(expressArray.length==5){
                                    		param.put(busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		if (piId != null)
                                    		{
                                    			runtimeService.setVariable(piId, busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		}
                                    	}else{
                                    		param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		if (piId != null)
                                    		{
                                    			runtimeService.setVariable(piId, busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
                                    		}
                                    		
                                    	}
                                    }
                                    
                                }
                            }
                            else
                            {
                                // This is the same reference handling as above, for a clause that
                                // contains no arithmetic.
                                String express = b[i].trim();
                                if (express.indexOf("H___Q") <= -1)
                                {
                                    continue;
                                }
                                String[] expressArray = b[i].trim().split("H___Q");
                                String tablePart = null, fieldPart = null,  busField = null, busTableName = null;
        						String whereCondition = bpmnExecutionInfo.getTicketId();
                                if (expressArray.length == 3)
                                {
                                	tablePart = expressArray[0];
                                    fieldPart = expressArray[1];
                                }
                                else if (expressArray.length == 4)
                                {
                                    tablePart = expressArray[1];
                                    fieldPart = expressArray[2];
                                    busField = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    Object object = param.get(busField.toUpperCase());
        							if (object == null) {
        								object = param.get(busField.toLowerCase());
        							}
        							if (object == null) {
        								pr.setSuccess(false);
        								pr.setMessage("业务数据没有传入属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
        								return pr;
        							}
                                    whereCondition = object.toString();
                                }
                                else if (expressArray.length == 5)
                                {
                                	busTableName = expressArray[0].replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                    tablePart = expressArray[2];
                                    fieldPart = expressArray[3];
                                    busField = expressArray[1];
                                    Object object = param.get(busField.toUpperCase());
        							if (object == null) {
        								object = param.get(busField.toLowerCase());
        							}
        							if (object == null) {
        								pr.setSuccess(false);
        								pr.setMessage("业务数据没有传入业务表(" + busTableName + ")的属性:" + busField + "对应的值,请检查业务系统传入工作流的参数！");
        								return pr;
        							}
                                    whereCondition = object.toString();
                                }
                                
                                String tableName = tablePart.replace("$", "").replace("{", "").replace("!", "").replace("(", "").replace(")", "");
                                String fieldName =  fieldPart;
        						String bpmnFiledValueByTicketId = bpmnTableService.getBpmnFiledValueByDbName(tableName, fieldName, whereCondition);
        						
        						if(bpmnExecutionInfo.getTicketId().equals(whereCondition)){
        							param.put(tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        							if (piId != null) {
        								runtimeService.setVariable(piId, tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        							}	
        						}else{
        							if(expressArray.length==5){
        								param.put(busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								if (piId != null)
        								{
        									runtimeService.setVariable(piId, busTableName + "H___Q" + busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								}
        							}else{
        								param.put(busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								if (piId != null)
        								{
        									runtimeService.setVariable(piId, busField + "H___Q" + tableName + "H___Q" + fieldName + "H___Q", bpmnFiledValueByTicketId);
        								}
        								
        							}
        						}
                            }
                        }
                    }
                    Iterator<String> iterator = param.keySet().iterator();
                    ExpressionFactory factory = new ExpressionFactoryImpl();
                    SimpleContext context = new SimpleContext();
                    while (iterator.hasNext())
                    {
                        String key = iterator.next();
                        Object obj = param.get(key);
                        if (null == obj)
                        {
                            // A null value becomes an empty string, because the value expression
                            // needs a concrete class.
                            obj = "";
                        }
                        context.setVariable(key, factory.createValueExpression(obj, obj.getClass()));
                        // Plain parameters are also registered in lower and upper case so a
                        // condition can use either spelling. Field-reference keys and
                        // bpmnTransitionId are registered only under their exact names.
                        if(!key.contains("H___Q") && !"bpmnTransitionId".equals(key)){
                        	if (!key.toLowerCase().equals(key))
                            {
                                context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
                            }
                            if (!key.toUpperCase().equals(key))
                            {
                                context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
                            }	
                        }
                    }
                    // The transition's condition text is evaluated as a boolean with the collected
                    // values. The first transition that evaluates to true ends the check; the
                    // engine chooses the real path itself when the start task is completed.
                    ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
                    try
                    {
                        boolean result = (Boolean) e.getValue(context);
                        if (result)
                        {
                            isMatchCondition = true;
                            break;
                        }
                        else
                        {
                            continue;
                        }
						
                    }
                    catch (Exception e1)
                    {
                        // An evaluation error is returned as the failure message, and the instance
                        // started above is left as it is.
                        String message = e1.getMessage();
                        pr.setSuccess(false);
                        pr.setMessage(message);
                        return pr;
                    }
                }
                // If no outgoing condition matches, the start is reported as failed with code
                // BPM_00010.
                if (!isMatchCondition)
                {
                    pr.setSuccess(false);
                    pr.setMessage("流程实例发布失败");
                    pr.setCode("BPM_00010");
                    return pr;
                }
            }
            List<BpmnTicket> bpmnTicketList = new ArrayList<>();
            TaskService taskService = processEngine.getTaskService();
            List<Task> taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
            // When the query finds no tasks, the tasks held on the started execution object are
            // used instead. A failed cast or read is returned as an error.
            if(taskList.size()==0){
            	try {
            		ExecutionEntity exe = (ExecutionEntity) processInstance;
                    List<TaskEntity> taskListE = exe.getTasks();
                    taskList.addAll(taskListE);
				} catch (Exception e) {
					pr.setSuccess(false);
	                pr.setMessage(e.getMessage());
	                return pr;
				}
            	
            }
            boolean hasStarteventUserTask = false,isInnerNodeTask = false;
            for (Task task : taskList) {
            	// The start user task is assigned to the initiator and completed at once. param is
            	// passed both as task-local variables and as completion variables, so the engine
            	// routes with the same values that were checked above.
            	if("startevent_userTask".equals(task.getTaskDefinitionKey())){
            		taskService.setAssignee(task.getId(), bpmnExecutionInfo.getUserId());
            		taskService.setVariablesLocal(task.getId(), param);
            		taskService.complete(task.getId(), param);
            		hasStarteventUserTask = true;
            	}
			}
            if(hasStarteventUserTask){
            	// After completion the tasks are queried again to find the node the instance moved
            	// on to.
            	taskList = taskService.createTaskQuery().processInstanceId(processInstance.getProcessInstanceId()).list();
            	for (Task task : taskList) {
                	if("startevent_userTask".equals(task.getTaskDefinitionKey())){
                		isInnerNodeTask = true;
                		break;
                	}
    			}
            	// If nothing is found, or the start task still appears, the execution's own task
            	// list replaces the query result. It is replaced only when that list is non-null.
            	if(taskList.size()==0 || isInnerNodeTask){
            		try {
                		ExecutionEntity exe = (ExecutionEntity) processInstance;
                        List<TaskEntity> taskListE = exe.getTasks();
                        if(taskListE!=null){
                        	taskList.clear();
                        	taskList.addAll(taskListE);
                        }
    				} catch (Exception e) {
    					pr.setSuccess(false);
    	                pr.setMessage(e.getMessage());
    	                return pr;
    				}
                	
                }
            }
            
            // One ticket record is built for each current task, and identities are added for that
            // task. The task object is passed only when the fallback for a remaining start task
            // was taken; otherwise null is passed.
            for (Task task : taskList)
            {
                BpmnTicket bpmnTicket = new BpmnTicket();
                bpmnTicket.setProcInstId(processInstance.getId());
                bpmnTicket.setBpmnType(bpmnExecutionInfo.getBpmnType());
                bpmnTicket.setStateKey(task.getTaskDefinitionKey());
                bpmnTicket.setState(task.getName());
                bpmnTicket.setDescription(task.getDescription());
                bpmnTicket.setTicketId(bpmnExecutionInfo.getTicketId());
                bpmnTicketList.add(bpmnTicket);
                if(isInnerNodeTask){
                	addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(), bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(),task,bpmnExecutionInfo.getUserId());
                }else{
                	addProcessTaskIdentity(processInstance.getId(), task.getTaskDefinitionKey(), bpmnExecutionInfo.getTicketId(), bpmnExecutionInfo.getBpmnType(),null,bpmnExecutionInfo.getUserId());
                }
            }

            pr.setResult(bpmnTicketList);
            pr.setMessage("流程实例发布成功");
            pr.setSuccess(true);

        }
        else
        {
            // Reached only when the engine returned no instance.
            pr.setMessage("流程实例发布失败");
            pr.setCode("BPM_00010");
            pr.setSuccess(false); 
        }
        return pr;
    }

}
