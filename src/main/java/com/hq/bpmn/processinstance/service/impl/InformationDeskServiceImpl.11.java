package com.hq.bpmn.processinstance.service.impl;
import com.hq.bpmn.processinstance.bean.BpmnBatchCompleteResult;
import com.hq.bpmn.processinstance.bean.BpmnSequenceExtend;
import com.hq.bpmn.processinstance.bean.BpmnSequenceIdentityLink;
import com.hq.bpmn.processinstance.dao.BpmnSequenceExtendDao;
import com.hq.bpmn.processinstance.dao.BpmnSequenceIdentityLinkDao;
import com.hq.bpmn.processinstance.service.InformationDeskService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.javax.el.ExpressionFactory;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.task.NativeTaskQuery;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.support.WebApplicationObjectSupport;

@Service
public class InformationDeskServiceImpl extends WebApplicationObjectSupport implements InformationDeskService {
	@Autowired
	protected ProcessEngine processEngine;
	@Autowired
	protected BpmnSequenceExtendDao bpmnSequenceExtendDao;
	@Autowired
	private BpmnSequenceIdentityLinkDao bpmnSequenceIdentityLinkDao;

	/**
	 * Finds the user's waiting tasks for the given business keys. For each task it picks the first
	 * outgoing transition that passes the identity and condition checks, and groups the task under
	 * that transition's destination. When isReturnNextNodeInfo is set, it also records a result
	 * per ticket in batchCompleteResultList.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> BatchQueryWaitTaskList(String errorNum,String businessKey,String userId,List<String> strValList,TaskService taskService,long r1,long r2,long r3
			,ProcessDefinitionEntity pdeEnable,ProcessDefinitionEntity pde,List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdList,List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdList
			,List<BpmnSequenceExtend> sequenceExtendsByBatTraAndPdIdListEnable,List<BpmnSequenceIdentityLink> sequenceIdentityByPdIdListEnable
			,Map<PvmTransition,BpmnSequenceExtend> outgoingTransitionAndSequenceExtendMap
			,Map<String, Object> variablesMap,String bpmnBatchTransition,RepositoryService repositoryService,RuntimeService runtimeService
			,SimpleContext context, ExpressionFactory factory, BpmnBatchCompleteResult completeResult, String prMessage, boolean prSuccess, boolean isReturnNextNodeInfo
			,Map<PvmActivity,List<Task>> destinationNodeAndOldWaitingTaskListOfMap,List<BpmnBatchCompleteResult> batchCompleteResultList) {
		Map<String,Object> map = new HashMap<String,Object>();
		// For example, ['A1', 'B2'] becomes 'A1', 'B2'.
		businessKey = strValList.toString().replace("[", "").replace("]", "");
		// totail is the caller's own list, not a copy, so the removals below also shrink
		// strValList for the caller.
		List<String> totail = strValList;
		long s3= System.currentTimeMillis() ;
		
		// Builds one named parameter per key. For example, 3 keys give "#{businessKey0},
		// #{businessKey1}, #{businessKey2}".
		StringBuilder businessKeyPlaceholders = new StringBuilder();
		for (int i = 0; i < strValList.size(); i++) {
			if (i > 0) {
				businessKeyPlaceholders.append(", ");
			}
			businessKeyPlaceholders.append("#{businessKey").append(i).append("}");
		}
		// The business key is selected as owner_, so Task.getOwner() returns the ticket's business
		// key here. Distinct is needed because the identity-link join can match one task through
		// several user or group links.
		String sql = "select distinct rut.id_, rut.rev_ ,rut.execution_id_ ,rut.proc_inst_id_,rut.proc_def_id_,rut.name_,\n" + 
				"rut.parent_task_id_,rut.description_,rut.task_def_key_,rue.business_key_ as owner_,rut.assignee_,\n" + 
				"rut.delegation_,rut.priority_,rut.create_time_,rut.due_date_,rut.suspension_state_\n" + 
				" \tfrom act_ru_task rut \n" + 
				" \tinner join act_ru_execution rue \n" + 
				" \ton rut.proc_inst_id_ = rue.id_ \n" + 
				" \tinner join act_ru_identitylink ruil \n" + 
				" \ton rut.id_ = ruil.task_id_ \n" + 
				" \twhere rue.business_key_ in (" + businessKeyPlaceholders + ") \n" + 
				" \tand (ruil.user_id_ = #{userId} or exists \n" + 
				"     \t(select idm.group_id_ \n" + 
				"       \t from act_id_membership idm \n" + 
				"       \twhere idm.user_id_ = #{userId} \n" + 
				"        \t and idm.group_id_ = ruil.group_id_))\n";
		NativeTaskQuery nativeTaskQuery = taskService.createNativeTaskQuery().parameter("sql", sql).parameter("userId", userId);
		for (int i = 0; i < strValList.size(); i++) {
			nativeTaskQuery.parameter("businessKey" + i, unquoteBusinessKey(strValList.get(i)));
		}
		List<Task> waitingTaskList = nativeTaskQuery.list();
		long e3= System.currentTimeMillis();
		// r1, r2, r3, prMessage and prSuccess are local copies. Only the totals and errorNum reach
		// the caller, through the returned map.
		r3 += e3-s3;
		if(waitingTaskList != null){
			if(waitingTaskList.size() >= 1){
				for(int k=0;k<waitingTaskList.size();k++) {//得到前台任务数据
					BpmnBatchCompleteResult tempCompleteResult = new BpmnBatchCompleteResult();
					PvmActivity destinationNode = null;
					boolean verifySequenceCondition = true;
					boolean verifySequenceIdentityLink = true;
					Task waitingTask = waitingTaskList.get(k);
					// Keys in strValList carry single quotes, e.g. 'A1', while owner_ holds the
					// bare key A1, so the quotes are added back before removing. After the loop,
					// totail holds only keys with no waiting task.
					totail.remove("'"+waitingTask.getOwner()+"'");
					String waitingTaskPdId = waitingTask.getProcessDefinitionId();
					long s1 = System.currentTimeMillis();
					if(waitingTaskPdId.equals(pdeEnable.getId())) {
						if(pde==null) {
							pde = pdeEnable;
							// Appends into the caller's lists. The reassignments below and at
							// 117-118 only rebind the local parameters.
							sequenceExtendsByBatTraAndPdIdList.addAll(sequenceExtendsByBatTraAndPdIdListEnable);
							sequenceIdentityByPdIdList.addAll(sequenceIdentityByPdIdListEnable);
						}else if(!waitingTaskPdId.equals(pde.getId())) {
							pde = pdeEnable;
							// Fresh copies, so later changes never touch the Enable lists.
							sequenceExtendsByBatTraAndPdIdList = new ArrayList<BpmnSequenceExtend>();
							for(BpmnSequenceExtend bpmnSequenceExtend:sequenceExtendsByBatTraAndPdIdListEnable) {
								sequenceExtendsByBatTraAndPdIdList.add(bpmnSequenceExtend);
							}
							sequenceIdentityByPdIdList = new ArrayList<BpmnSequenceIdentityLink>();
							for(BpmnSequenceIdentityLink bpmnSequenceIdentityLink:sequenceIdentityByPdIdListEnable) {
								sequenceIdentityByPdIdList.add(bpmnSequenceIdentityLink);
							}
							
						}
					}else {
						// The definition and its sequence rows are reloaded only when the process
						// definition id differs from the previous task's.
						if(pde==null || !waitingTaskPdId.equals(pde.getId())) {
							pde = (ProcessDefinitionEntity) ((RepositoryServiceImpl)repositoryService).getDeployedProcessDefinition(waitingTaskPdId);
							Map<String, String> tempSqlCondition = new HashMap<String, String>();
							tempSqlCondition.put("processDefinitionId", waitingTaskPdId);
							tempSqlCondition.put("bathCompleteVariable", bpmnBatchTransition);
							sequenceExtendsByBatTraAndPdIdList = this.bpmnSequenceExtendDao.selectBpmnSequencesByIdAndBath(tempSqlCondition);
							sequenceIdentityByPdIdList = this.bpmnSequenceIdentityLinkDao.selectSequenceIdentityByPdId(waitingTaskPdId);	
						}
					}
					long e1 = System.currentTimeMillis();
					r1 += e1-s1;
					ActivityImpl findActivity = pde.findActivity(waitingTask.getTaskDefinitionKey());//提交任务页面的节点名称
					List<PvmTransition> outgoingTransitions =  findActivity.getOutgoingTransitions();
					for(PvmTransition outgoingTransition:outgoingTransitions){
						for(BpmnSequenceExtend bpmnSequenceExtend:sequenceExtendsByBatTraAndPdIdList){
							if(outgoingTransition.getId().equals( bpmnSequenceExtend.getSequenceKey())){
								// This caller-supplied map is never cleared here, so transitions
								// stored for earlier waiting tasks stay in it and are tested again
								// for later tasks.
								outgoingTransitionAndSequenceExtendMap.put(outgoingTransition, bpmnSequenceExtend);
							}	
						}
					}
					if(!outgoingTransitionAndSequenceExtendMap.isEmpty()){
						Set<PvmTransition> keySet = outgoingTransitionAndSequenceExtendMap.keySet();
						Iterator<PvmTransition> iterator =keySet.iterator();
						// The first transition that passes both checks wins, in the map's
						// iteration order.
						while(iterator.hasNext()) {
							PvmTransition outgoingTransition = iterator.next();
							String conditionText = (String)outgoingTransition.getProperty("conditionText");//获取顺序流的线上条件的配置
							if(!(sequenceIdentityByPdIdList==null)){
								if(sequenceIdentityByPdIdList.size()>0){
									// The flags are set once per task, not per transition. A
									// transition with no condition, or an empty identity list,
									// keeps the previous transition's result.
									verifySequenceIdentityLink = verifySequenceIdentityLink(userId, outgoingTransition.getId(), sequenceIdentityByPdIdList);
								}
							}
							if(!(conditionText==null) && !"".equals(conditionText)){
								Map<String, Object> variables = runtimeService.getVariables(waitingTask.getProcessInstanceId());
								variables.put("bpmnTransitionId", outgoingTransition.getId());
								// Caller variables are applied last, so they override process
								// variables and bpmnTransitionId.
								variables.putAll(variablesMap);
								verifySequenceCondition = verifySequenceCondition(conditionText, variables, factory, context,
										waitingTask.getProcessInstanceId(), waitingTask.getOwner(), userId);//验证线上条件是否满足
							}
							if(verifySequenceIdentityLink&&verifySequenceCondition){//判断线上条件和线上权限否满足
								destinationNode = outgoingTransition.getDestination();//得到目标节点
								BpmnSequenceExtend bpmnSequenceExtend = outgoingTransitionAndSequenceExtendMap.get(outgoingTransition);
								if(bpmnSequenceExtend.isNeedComment()==true){//判断当前线是否需要备注信息
									Object comment;
									Set<String> variablesKeySet = variablesMap.keySet();
									Iterator iterator1 = variablesKeySet.iterator();
									while(iterator1.hasNext()){
										String variableKey = (String) iterator1.next();
										if("bpmnComment".equals(variableKey)){
											comment = variablesMap.get(variableKey);
											taskService.addComment(waitingTask.getId(), null, (String)comment);
											break;
										}
									}
								}
								break;
							}
							continue;
						}
						if(!(destinationNode==null)){//判断是否满足线上条件和线上权限的条件
							if(destinationNodeAndOldWaitingTaskListOfMap.containsKey(destinationNode)) {//判断目标节点如果存在节点
								destinationNodeAndOldWaitingTaskListOfMap.get(destinationNode).add(waitingTask);//获取list直接添加 
							}else{//否则重新分配内存
								List<Task> oldWaitingTaskList = new ArrayList<Task>();
								oldWaitingTaskList.add(waitingTask);
								destinationNodeAndOldWaitingTaskListOfMap.put(destinationNode, oldWaitingTaskList);
							}
							if(isReturnNextNodeInfo){//判断是否需要返回进入的下一个节点信息
								String destinationNodeId = destinationNode.getId();
								// Any id starting with "endevent" is reported as "endEvent".
								if (destinationNodeId.startsWith("endevent")) {
									destinationNodeId = "endEvent";
									prMessage="流程已经结束！";
								}else{
									prMessage="流程正在运行中！";
								}
								long sb = System.currentTimeMillis();
								if ("back".equals(bpmnBatchTransition)) {
									List<HistoricTaskInstance> list = this.processEngine.getHistoryService()
											.createHistoricTaskInstanceQuery()
											.processInstanceId(waitingTask.getProcessInstanceId())
											.taskDeleteReason("completed")
											.orderByHistoricTaskInstanceEndTime()
											.desc().list();
									List<PvmTransition> incomingTransitions = destinationNode.getIncomingTransitions();
									String prevHiTaskUserId = "";
									
									// Completed tasks are scanned newest first. The assignee of
									// the latest one whose definition is a source of an incoming
									// transition is kept. A null assignee also stops the scan.
									for (int i=0,u= list.size(); i < u; i++) {
										for (PvmTransition pvmTransition : incomingTransitions) {
											if (list.get(i).getTaskDefinitionKey().equals(pvmTransition.getSource().getId())) {
												prevHiTaskUserId = list.get(i).getAssignee();
												break;
											}
										}
										if (!"".equals(prevHiTaskUserId)) {
											// completeResult is shared across all waiting tasks,
											// so the last task processed sets this value.
											completeResult.setPrevHiTaskUserId(prevHiTaskUserId);
											break;
										}
									}
								}
								long se = System.currentTimeMillis();
								r2 += (se-sb);
								tempCompleteResult.setTicketId(waitingTask.getOwner());
								tempCompleteResult.setSuccess(true);
								tempCompleteResult.setTaskKey(destinationNodeId);
								tempCompleteResult.setTaskName((String) destinationNode.getProperty("name"));
								tempCompleteResult.setDescription((String) destinationNode.getProperty("documentation"));
								tempCompleteResult.setMessage(prMessage);
								batchCompleteResultList.add(tempCompleteResult);
							}
						}else{
							prSuccess = false;
							prMessage="线上条件或线上权限不满足";
						}
						
					}else{
						prSuccess = false;
						prMessage="线上的批量处理类型与传参的批处理类型不匹配";
					}
					
				}
				// Keys left in totail are reported together as one failed result.
				if(totail.size()>0 && isReturnNextNodeInfo){
					BpmnBatchCompleteResult tempCompleteResult = new BpmnBatchCompleteResult();
					prMessage = "用户：" + userId + "，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！";
					errorNum=totail.toString();
					tempCompleteResult.setTicketId(totail.toString());
					tempCompleteResult.setSuccess(false);
					tempCompleteResult.setCode("BPM_00014");
					tempCompleteResult.setMessage(prMessage);
					batchCompleteResultList.add(tempCompleteResult);
				}
			}else if(waitingTaskList.size() == 0){
					prSuccess = false;
					prMessage = "用户：" + userId + "，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！";
					errorNum=totail.toString();
					if(!prSuccess && isReturnNextNodeInfo){
						completeResult.setSuccess(false);
						completeResult.setCode("BPM_00014");
						completeResult.setMessage(prMessage);
						batchCompleteResultList.add(completeResult);
					}
			}
		}else{
			if(isReturnNextNodeInfo){
				completeResult.setSuccess(false);
				completeResult.setCode("BPM_00014");
				completeResult.setMessage("用户：" + userId + "，无权限处理单据为（"+totail.toString()+"）的待办数据，该工单无待办信息！");
				errorNum=totail.toString();
				batchCompleteResultList.add(completeResult);
			}
		}

		// Elapsed milliseconds: r11 for loading definitions, r22 for the "back" history lookup,
		// r33 for the task query.
		map.put("r11", r1);
		map.put("r22", r2);
		map.put("r33", r3);
		map.put("errorNum", errorNum);
		return map;
	}

	/**
	 * Strips one pair of surrounding single quotes. For example, 'A1' gives A1, '' gives an empty
	 * string, and a lone ' is returned as is.
	 */
	private static String unquoteBusinessKey(String value) {
		if (value != null && value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

}
