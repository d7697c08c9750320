package com.hq.bpmn.processinstance.service.impl;

import com.hq.bpmn.common.bean.ProcessResult;
import com.hq.bpmn.common.util.ActivitiHelper;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnProcess;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.dao.BpmnInfomationDeskServiceDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.service.CandidateUsersService;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import com.hq.bpmn.processinstance.service.ProcessInstanceService;
import com.hq.bpmn.templatedef.dao.BpmnTemplateDefDao;
import com.hq.bpmn.unify.bean.TicketVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.Group;
import org.activiti.engine.identity.User;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.javax.el.ValueExpression;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.ReadOnlyProcessDefinition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.task.Task;
import org.activiti.engine.task.TaskQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

/**
 * Information desk service. batchCompleteBpmnTask completes, for one user and one process type,
 * the waiting task of each ticket along the line picked by the batch flag.
 */
@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {

    @Autowired
	protected ProcessEngine processEngine;
    
    @Autowired
    protected BpmnSequenceExtendDao bpmnSequenceExtendDao;

    @Autowired
    @Qualifier("processInstanceServiceImpl")
    private ProcessInstanceService processInstanceService;

    @Autowired
    private BpmnInfomationDeskServiceDao bpmnInfomationDeskServiceDao;

    @Autowired
	protected BpmnTemplateDefDao bpmnTemplateDefDao;
    
    @Autowired
    @Qualifier("candidateUsersServiceImpl")
    protected CandidateUsersService candidateUsersService;
    
    @Autowired
    private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;

    /**
     * 信息台批量处理任务
     * @param userId 当前登录人
     * @param bpmnType 工单类型(流程类型)
     * @param ticketVariableMap key工单号 value环境变量集合
     * @param bpmnBatchTransition 批量处理标识key
     * @param isContainSuccessInfo 是否需要批量处理成功的任务信息(false时,结果集成功的任务只包含工单信息)
     * @return 批量处理结果
     */
    private ProcessResult<List<BpmnBatchCompleteResult>> batchCompleteBpmnTask(String userId, String bpmnType, 
    		Map<String, List<TicketVariable>> ticketVariableMap, String bpmnBatchTransition, boolean isContainSuccessInfo)  {
    	// Per-ticket results, filled by filterOutOfPrivilege and by the loop below.
    	List<BpmnBatchCompleteResult> list = new ArrayList<>();
    	//进行参数校验
    	ProcessResult<List<BpmnBatchCompleteResult>> pr = validateParam(userId, bpmnType, ticketVariableMap, bpmnBatchTransition);
    	// On a validation failure, pr already carries the error code and is returned as it is.
    	if(!pr.isSuccess()){
    		return pr;
    	}
    	//验证是否有可处理流程图
    	//取出当前bpmnType的最新部署版本
    	ProcessDefinitionQuery processDefinitionQuery = processEngine.getRepositoryService().createProcessDefinitionQuery().
        processDefinitionCategory(bpmnType);
        ActivitiHelper activitiHelper = new ActivitiHelper();
        activitiHelper.filterProcessDefinitionQuery(bpmnType, processDefinitionQuery, bpmnTemplateDefDao);
    	// A disabled template, or a type with no definitions, leaves the filtered query empty.
    	if(processDefinitionQuery.count()<1){
    		pr.setCode("BPM_00060");
    		pr.setMessage("模板处于禁用状态或该流程类型没有流程定义");
    		pr.setSuccess(false);
    		return pr;
    	}
        // Activiti's singleResult throws when more than one definition matches, so the filter
        // above must leave at most one.
        ProcessDefinition processDefinition = processDefinitionQuery.singleResult();
        if (processDefinition == null) {
        	pr.setCode("BPM_0003");
    		pr.setMessage("该流程类型无启用流程版本");
    		pr.setSuccess(false);
    		return pr;
		}
        //查询N条线的环境变量
        Map<String,String> seqparam =new HashMap<>();
        // Lines are looked up by the chosen definition id together with the batch flag.
        seqparam.put("processDefinitionId", processDefinition.getId());
        seqparam.put("bathCompleteVariable", bpmnBatchTransition);
        List<BpmnSequenceExtend> bpmnSequenceExtends = bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(seqparam);
        // Without any line for this flag and definition, the whole batch fails before any task is
        // touched.
        if(bpmnSequenceExtends.size()<1){
        	pr.setCode("BPM_0008");
    		pr.setMessage("流程定义无对应连接线");
    		pr.setSuccess(false);
    		return pr;
        }
        Map<String,Object> param = new HashMap<>();
        param.put("bpmnType", bpmnType);
        param.put("userId", userId);
        //目前，将批量处理的工单号分成1000一组进行查询
        Set<String> ticketIdsSet = ticketVariableMap.keySet();//注意：顺序可能会变
        // The key set is copied into a list, so the grouping leaves the map untouched, and
        // filterOutOfPrivilege below still gets the full key set.
        ticketIdsSet = transformToThousandTicketIds(new ArrayList<>(ticketIdsSet));
        param.put("ticketIds", ticketIdsSet);
        //查询当前用户等待任务，批量处理所有可处理等待任务
        List<Map<String, Object>> waitingTaskList = bpmnInfomationDeskServiceDao.selectWaitingTasksByTickets(param);
        //处理流程实例权限外异常返回信息
        filterOutOfPrivilege(list, waitingTaskList, ticketVariableMap.keySet());
        //循环批量处理任务，处理工单环境变量信息
        TaskService taskService = processEngine.getTaskService();
        // One query object serves the whole loop; each pass sets the task id again before
        // singleResult.
        TaskQuery taskQuery = taskService.createTaskQuery();
    	for(Map<String, Object> waitingTask : waitingTaskList){
    		Map<String, Object> variables = new HashMap<>();
    		String ticketId = (String) waitingTask.get("BUSINESSKEY");
    		String taskId = (String)waitingTask.get("TASKID");
    		Task task = taskQuery.taskId(taskId).singleResult();
    		
    		//查询任务出线
    		List<BpmnSequenceExtend> taskOutSequenceExtendList = queryTaskOutSequenceExtend(task, bpmnSequenceExtends);
    		// A task with no batch line for this flag is left untouched and reported for its
    		// ticket as BPM_00014.
    		if(taskOutSequenceExtendList.size()>0){
    			// The task is assigned to the current user before any line is evaluated or the
    			// task is completed.
    			taskService.setAssignee(task.getId(), userId);
    			//计算执行的connectLine
    			RuntimeService runtimeService = processEngine.getRuntimeService();
    			RepositoryServiceImpl repositoryService  = (RepositoryServiceImpl) processEngine.getRepositoryService();
    			ReadOnlyProcessDefinition processDefinitionEntity = repositoryService.getDeployedProcessDefinition(task.getProcessDefinitionId());
    			PvmActivity pvmActivity = processDefinitionEntity.findActivity(task.getTaskDefinitionKey());
    			// 判断sequenceFlow权限
    			String sequenceId = taskOutSequenceExtendList.get(0).getSequenceKey();
    			BpmnSequenceExtend sequenceExtendCandidate = taskOutSequenceExtendList.get(0);
    			boolean isContainSequenceFlowCandidate = false;
    			int oneSequence = 0;
    			// Counts how many of the task's batch lines this user may take, either by user id
    			// or through a group the user belongs to. The inner loop stops at the first
    			// matching link, so each line adds at most one. With exactly one permitted line,
    			// its key becomes sequenceId and no condition is evaluated.
    			for (BpmnSequenceExtend bpmnSequenceExtend : taskOutSequenceExtendList) {
    				HashMap<String, Object> param2 = new HashMap<String, Object>();
		            param2.put("processDefinitionId",task.getProcessDefinitionId());
		            param2.put("sequenceKey",bpmnSequenceExtend.getSequenceKey());
		            List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList=bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param2);
		            for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : bpmnSequenceIdentityList) {
						if(userId.equals(bpmnSequenceIdentityLink.getUserId())&&userId!=null){
							oneSequence ++;
							sequenceId = bpmnSequenceExtend.getSequenceKey();
							break;
						}
						if (bpmnSequenceIdentityLink.getGroupId()!=null){
				    		User singleResult = processEngine.getIdentityService().createUserQuery().memberOfGroup(bpmnSequenceIdentityLink.getGroupId()).userId(userId).singleResult();
							if(singleResult!=null){
								oneSequence ++;
								sequenceId = bpmnSequenceExtend.getSequenceKey();
								break;
							}
						}
						if(oneSequence>1){
							break;
						}
					}
	            }
	            // With no permitted line or more than one, conditions decide. For each permitted
	            // line, every outgoing transition of the task's activity is tested, and the first
	            // one whose condition is true wins. The winner is that transition's id, which need
	            // not be the line being checked.
	            if(oneSequence!=1){
	            	for (BpmnSequenceExtend bpmnSequenceExtend : taskOutSequenceExtendList) {
		    			HashMap<String, Object> param2 = new HashMap<String, Object>();
			            param2.put("processDefinitionId",task.getProcessDefinitionId());
			            param2.put("sequenceKey",bpmnSequenceExtend.getSequenceKey());
			            List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList = bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param2);
			            if(bpmnSequenceIdentityList == null || bpmnSequenceIdentityList.size() == 0)
			            	continue;
			            for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : bpmnSequenceIdentityList) {
							if(userId.equals(bpmnSequenceIdentityLink.getUserId())&&userId!=null){
								// variables is still empty at this point, so the context holds
								// only the process variables.
								Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
								variables2.putAll(variables);
				    			List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
				    			for (PvmTransition pvmTransition:pvmTransitionList) {
			    	    			String conditionText = (String) pvmTransition.getProperty("conditionText");
			    	    			ExpressionFactory factory = new ExpressionFactoryImpl();
			   		                SimpleContext context = new SimpleContext();
									if (null != conditionText && !"".equals(conditionText)) {
			   		                // 将runtime的环境变量和临时变量传入表达式过滤条件
			   		                if(!variables2.isEmpty() && variables2.size()>0){
			   		                    Iterator<String> iterator = variables2.keySet().iterator();
			   		                    String key;
			   		                    Object obj;
			   		                    while (iterator.hasNext()) {
			   		                        key = iterator.next();
			   		                        obj = variables2.get(key);
			   		                        if(null != obj){
			   		                            // Each variable is bound under its own name. Except
			   		                            // for bpmnTransitionId and keys containing "H___Q",
			   		                            // it is also bound in lower and upper case, so a
			   		                            // variable ticketType is reachable as ticketType,
			   		                            // tickettype and TICKETTYPE.
			   		                            context.setVariable(key,factory.createValueExpression(obj, obj.getClass()));
			   		                            
			   		                            if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
			   		                            	if (!key.toLowerCase().equals(key)) {
								                        context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
								                    }
			   					                 	if (!key.toUpperCase().equals(key)) {
			   					                 		context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
			   					                 	}
			   		                            }
			   		                        }
			   		                    }
			   		                }try {
			   		                	// The condition is coerced to boolean. A parse error, an
			   		                	// unknown variable or a failed coercion throws, and the
			   		                	// catch moves on to the next transition.
			   		                	ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
											boolean setUniformVariableResult = (boolean)e.getValue(context);
				   		                if(setUniformVariableResult){
				   		                	sequenceExtendCandidate = bpmnSequenceExtend;
				   		                	sequenceId = pvmTransition.getId();
											isContainSequenceFlowCandidate = true;
											break;
				   		                }
				   		            } catch (Exception e) {
										continue;
									}
			   				     	}
			   					}
				            }
							if (bpmnSequenceIdentityLink.getGroupId()!=null){
					    		User singleResult = processEngine.getIdentityService().createUserQuery().memberOfGroup(bpmnSequenceIdentityLink.getGroupId()).userId(userId).singleResult();
								if(singleResult!=null){
									Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
									variables2.putAll(variables);
					    			List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
					    			for (PvmTransition pvmTransition:pvmTransitionList) {
				    	    			String conditionText = (String) pvmTransition.getProperty("conditionText");
				    	    			ExpressionFactory factory = new ExpressionFactoryImpl();
				   		                SimpleContext context = new SimpleContext();
										if (null != conditionText && !"".equals(conditionText)) {
				   		                // 将runtime的环境变量和临时变量传入表达式过滤条件
				   		                if(!variables2.isEmpty() && variables2.size()>0){
				   		                    Iterator<String> iterator = variables2.keySet().iterator();
				   		                    String key;
				   		                    Object obj;
				   		                    while (iterator.hasNext()) {
				   		                        key = iterator.next();
				   		                        obj = variables2.get(key);
				   		                        if(null != obj){
				   		                            context.setVariable(key,factory.createValueExpression(obj, obj.getClass()));
				   		                            
				   		                            if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
				   		                            	if (!key.toLowerCase().equals(key)) {
									                        context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
									                    }
				   					                 	if (!key.toUpperCase().equals(key)) {
				   					                 		context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
				   					                 	}
				   		                            }
				   		                        }
				   		                    }
				   		                }try {
				   		                	ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
											boolean setUniformVariableResult = (boolean)e.getValue(context);
					   		                if(setUniformVariableResult){
												sequenceExtendCandidate = bpmnSequenceExtend;
					   		                	sequenceId = pvmTransition.getId();
												isContainSequenceFlowCandidate = true;
												break;
					   		                }
					   		            } catch (Exception e) {
											continue;
										}
				   		            }
				   		        	}
				            	}
							}
						}
						if(isContainSequenceFlowCandidate){
							break;
						}
					}
		        } else {
		        	// Exactly one permitted line: its key already sits in sequenceId, and the
		        	// condition pass is skipped.
		        	isContainSequenceFlowCandidate = true;
		        }
	            //工单实例环境变量-参数集合
    			queryExecutionBpmnParam(variables, sequenceExtendCandidate, ticketVariableMap.get(ticketId));
    			//任务实例处理前事件处理
    			processInstanceService.executionPreAction(variables, taskService,userId,task.getProcessInstanceId(),task.getId());
    			
    			BpmnProcess bpmnProcess= new BpmnProcess();
    			bpmnProcess.setProcessDefinitionId(task.getProcessDefinitionId());
    			bpmnProcess.setTaskId(task.getId());
    			bpmnProcess.setProcessInstanceId(task.getProcessInstanceId());
    			// 当前用户所属组
    			List<Group> list2 = processEngine.getIdentityService().createGroupQuery().groupMember(userId).list();
    			// 设置用SQL判断后，正式进行线的判断条件
    			Map<String, Object> variables2 = runtimeService.getVariables(task.getProcessInstanceId());
    			variables2.putAll(variables);
    			List<PvmTransition> pvmTransitionList = pvmActivity.getOutgoingTransitions();
    			// This is filled only when no line was settled above. It keeps the activity's
    			// outgoing transitions that are also batch lines for this flag, in the activity's
    			// own order. A transition that appears twice among the lines is added twice.
    			List<PvmTransition> pvmTransitionList1 = new ArrayList<>();
    			for (PvmTransition pvmTransition : pvmTransitionList) {
    				for (BpmnSequenceExtend bpmnSequenceExtend : bpmnSequenceExtends) {
						if(bpmnSequenceExtend.getSequenceKey().equals(pvmTransition.getId())){
							if(!isContainSequenceFlowCandidate){
								pvmTransitionList1.add(pvmTransition);
							}
						}
					}
    			}
    			// 进行处理中中继点或可处理出线设置
    			if(pvmTransitionList1!=null && pvmTransitionList1.size()>0){
    				for (PvmTransition pvmTransition:pvmTransitionList1) {
    					// Exposes the transition under test to its own condition as
    					// bpmnTransitionId.
    					variables2.put("bpmnTransitionId", pvmTransition.getId());
    					boolean isBreak = false;
    					// 出线是否是中继点
    					if("exclusiveGateway".equals((String)pvmTransition.getDestination().getProperty("type"))){
						    List<PvmTransition> exclusiveGatewayOutgoingTransitions = pvmTransition.getDestination().getOutgoingTransitions();
						    for (PvmTransition pvmTransition2 : exclusiveGatewayOutgoingTransitions) {
								HashMap<String, Object> param1 = new HashMap<String, Object>();
					            param1.put("processDefinitionId",task.getProcessDefinitionId());
					            param1.put("sequenceKey",pvmTransition2.getId());
					            // 中继点出线权限验证
					            List<BpmnSequenceIdentityLink> bpmnSequenceIdentityList=bpmnSequenceIdentityLinkDao.selectSequenceIdentityByIdAndKey(param1);
					            if(bpmnSequenceIdentityList != null && bpmnSequenceIdentityList.size() != 0) {
						            for (BpmnSequenceIdentityLink bpmnSequenceIdentityLink : bpmnSequenceIdentityList) {
										if(userId.equals(bpmnSequenceIdentityLink.getUserId())&&userId!=null){
											variables.put("bpmnTransitionId", pvmTransition2.getId());
											isBreak = true;
											break;
										}
										if (bpmnSequenceIdentityLink.getGroupId()!=null){
								    		User singleResult = processEngine.getIdentityService().createUserQuery().memberOfGroup(bpmnSequenceIdentityLink.getGroupId()).userId(userId).singleResult();
											if(singleResult!=null){
												variables.put("bpmnTransitionId", pvmTransition2.getId());
												isBreak = true;
												break;
											}
										}
									}
					            }
					            if(isBreak){
					            	break;
					            }
							}
						}
    					String conditionText = (String) pvmTransition.getProperty("conditionText");
    					String stringPrevTransactorRole ="prevTransactorRole";
    					String stringPrevTransactorDept ="prevTransactorDept";
    					// prevTransactorRole and prevTransactorDept are set only when the
    					// condition names them. The value is the id of the user's first group
    					// whose id appears in the condition text, of type "2" for role and "1" for
    					// dept. Both maps receive it: variables2 for the evaluation below and
    					// variables for task completion.
    					if(list2.size()>0&&!list2.isEmpty()&&conditionText!=null&&!conditionText.isEmpty()){
        					if(conditionText.contains(stringPrevTransactorRole)){
        						for (Group group : list2) {
    		            			if ("2".equals(group.getType())&& conditionText.contains(group.getId())) {
    		            				variables.put(stringPrevTransactorRole, group.getId());
    		            				variables2.put(stringPrevTransactorRole, group.getId());
    		            				break;
    		            			}
    		            		}
        					}
        					if(conditionText.contains(stringPrevTransactorDept)){
        						for (Group group : list2) {
    		            			if ("1".equals(group.getType())&& conditionText.contains(group.getId())) {
    		            				variables.put(stringPrevTransactorDept, group.getId());
    		            				variables2.put(stringPrevTransactorDept, group.getId());
    		            				break;
    		            			}
    		            		}
        					}
        				}
    					ExpressionFactory factory = new ExpressionFactoryImpl();
		                SimpleContext context = new SimpleContext();
    					if (null != conditionText && !"".equals(conditionText)) {
		                // 将runtime的环境变量和临时变量传入表达式过滤条件
		                if(!variables2.isEmpty() && variables2.size()>0){
		                    Iterator<String> iterator = variables2.keySet().iterator();
		                    String key;
		                    Object obj;
		                    while (iterator.hasNext()) {
		                        key = iterator.next();
		                        obj = variables2.get(key);
		                        if(null != obj){
		                            context.setVariable(key,factory.createValueExpression(obj, obj.getClass()));
		                            
		                            if (!key.contains("H___Q") && !"bpmnTransitionId".equals(key)) {
		                            	if (!key.toLowerCase().equals(key)) {
			                        		context.setVariable(key.toLowerCase(), factory.createValueExpression(obj, obj.getClass()));
			                    		}
		                            	if (!key.toUpperCase().equals(key)) {
		                            		context.setVariable(key.toUpperCase(), factory.createValueExpression(obj, obj.getClass()));
		                            	}
		                            }
		                        }
		                    }
		                }try {
		                	ValueExpression e = factory.createValueExpression(context, conditionText, boolean.class);
							boolean setUniformVariableResult = (boolean)e.getValue(context);
			                // The first transition whose condition holds wins. If none holds,
			                // sequenceId keeps its earlier value, which defaults to the first
			                // batch line of the task.
			                if(setUniformVariableResult) {
			                	sequenceId = pvmTransition.getId();
			                	break;
			                }
			            } catch (Exception e) {
							continue;
						}
		            }
    				}
    			}
                // Whichever path chose it, sequenceId reaches the engine as bpmnTransitionId and
                // replaces any value set from a gateway exit above.
                variables.put("bpmnTransitionId",sequenceId);
                //===================设置变量环境结束============================
                
                PvmTransition pvmTransition = pvmActivity.findOutgoingTransition(sequenceId);
                ActivityImpl destinationPvmActivity = (ActivityImpl) pvmTransition.getDestination();
                // A destination whose id starts with "subprocess" gets its candidate users as a
                // list. For destination subprocess2 and candidates "u1,u2", the variable
                // subprocess2_subProcessList is [u1, u2]. An empty candidate string gives a list
                // with one empty entry.
                if (destinationPvmActivity.getId().startsWith("subprocess")) {
                	// 子流程候选人列表写入环境变量
                	List<String> subprocessList = new ArrayList<>();
					String userStr = candidateUsersService.getCandidateUserByTaskKeyAndUserId(bpmnProcess.getProcessDefinitionId(), bpmnProcess.getProcessInstanceId(), bpmnProcess.getTaskId(), userId, ticketId, destinationPvmActivity.getId(), false);
					for (int i = 0; i < userStr.split(",").length; i++) {
						subprocessList.add(userStr.split(",")[i]);
					}
					variables.put(destinationPvmActivity.getId()+"_"+"subProcessList",subprocessList);
				}
                
                //完成任务 
                taskService.complete(task.getId(),variables);
                //==================处理任务实例完成后的事件处理==========================
                processInstanceService.executionPostAction(bpmnProcess, destinationPvmActivity, taskService, ticketId, bpmnType, userId, task.getTaskDefinitionKey());
                if(isContainSuccessInfo) {
                	//完成当前任务后，查询此工单实例下任务实例
                    Task nextTask = (Task) taskService.createTaskQuery().executionId(task.getExecutionId()).singleResult();
                    if(nextTask != null){
                        BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                        bpmnBatchCompleteResult.setTicketId(ticketId);
                        bpmnBatchCompleteResult.setSuccess(true);
                        bpmnBatchCompleteResult.setTaskKey(nextTask.getTaskDefinitionKey());
                        bpmnBatchCompleteResult.setTaskName(nextTask.getName());
                        bpmnBatchCompleteResult.setDescription(nextTask.getDescription());
                        list.add(bpmnBatchCompleteResult);
                    } else {
                    	List<Task> sameProcessInstOtherTaskList = taskService.createTaskQuery().
                        		processInstanceId(task.getProcessInstanceId()).orderByTaskCreateTime().desc().list();
                        if(sameProcessInstOtherTaskList.size()>0) {
                        	nextTask = sameProcessInstOtherTaskList.get(0);
                        	BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                            bpmnBatchCompleteResult.setTicketId(ticketId);
                            bpmnBatchCompleteResult.setSuccess(true);
                            bpmnBatchCompleteResult.setTaskKey(nextTask.getTaskDefinitionKey());
                            bpmnBatchCompleteResult.setTaskName(nextTask.getName());
                            bpmnBatchCompleteResult.setDescription(nextTask.getDescription());
                            list.add(bpmnBatchCompleteResult);
                        } else {
                            BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                            String endEventDescription = null;
                            String endEventName = null;
                            PvmActivity pvmActivity2 = pvmTransition.getDestination();
                            if(pvmActivity2.getId().startsWith("endevent")) {
                            	endEventDescription = (String) pvmActivity2.getProperty("documentation");
                            	endEventName =  (String) pvmActivity2.getProperty("name");
							}
                            bpmnBatchCompleteResult.setTicketId(ticketId);
                            bpmnBatchCompleteResult.setSuccess(true);
                            bpmnBatchCompleteResult.setTaskKey("endEvent");
                            bpmnBatchCompleteResult.setTaskName(endEventName);
                            bpmnBatchCompleteResult.setDescription(endEventDescription);
                            bpmnBatchCompleteResult.setMessage("流程已经结束！");
                            list.add(bpmnBatchCompleteResult);
                        }
                    }
                }else{
                	 // Without success info, a successful ticket carries only its id and the
                	 // success flag.
                	 BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
                     bpmnBatchCompleteResult.setTicketId(ticketId);
                     bpmnBatchCompleteResult.setSuccess(true);
                 	list.add(bpmnBatchCompleteResult);
                }
    		} else {//单个任务实例错误，返回错误
    			BpmnBatchCompleteResult bpmnBatchCompleteResult = new BpmnBatchCompleteResult();
    			bpmnBatchCompleteResult.setTicketId(ticketId);
    			bpmnBatchCompleteResult.setSuccess(false);
    			bpmnBatchCompleteResult.setCode("BPM_00014");
    			bpmnBatchCompleteResult.setMessage("流程实例无处理权限");
    			list.add(bpmnBatchCompleteResult);
    		}
    	}
    	// Once validation and the definition checks pass, the batch as a whole reports success.
    	// Each ticket's outcome, including failures, sits in the result list.
    	pr.setResult(list);
    	pr.setSuccess(true);
        return pr;
    }

}
